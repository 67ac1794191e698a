/*
 * Stores timers in one SQLite table holding length, start time, a running flag and an optional
 * name, with times in milliseconds. Callers must call open() before any query or update, because
 * every method uses the writable handle it sets, and call close() afterwards. A timer counts as
 * live while start + length is in the future or while it is not running. removeOld deletes only
 * running timers that are past their end.
 */
package info.dravilix.timer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabase {
	
	//database constants
	private static final String TIMER_TABLE_NAME = "timer";
	public static final String DATABASE_NAME = "TIMER_DATABASE";
	public static final String KEY_START = "start";
	public static final String KEY_LENGTH = "time";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_RUNNING = "run";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context context;

	//constructor
	public MyDatabase(Context context){
		this.context = context;
	}
	
	//open the database so we can read and write to it
	public MyDatabase open() throws SQLiteException{
		mDbHelper = new DatabaseHelper(context);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close(){
		mDbHelper.close();
	}
	
	//Create a timer with 
	//Time -- how long the timer lasts
	//Start -- time it was started
	//returns -1 for failed
	public long createTimer(long time, long start) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LENGTH, time);
		initialValues.put(KEY_START, start);
		initialValues.put(KEY_RUNNING, true);
		return mDb.insert(TIMER_TABLE_NAME, null, initialValues);
	}
	
	//Return a cursor over the list of timers
	public Cursor getAllNonExpiredTimers(long currentTime) {
		// Example: start 1000, length 500 and currentTime 1200 give 1500 > 1200, so the row is
		// returned. Stopped rows are returned whatever their times.
		return mDb.query(TIMER_TABLE_NAME, new String[] {KEY_ROWID, KEY_LENGTH, KEY_START, KEY_RUNNING, KEY_NAME},
				KEY_START + " + " + KEY_LENGTH + " > " + currentTime + " or not " + KEY_RUNNING, null, null, null, null);
	}
	
	//Return a cursor over the list of timers
	public Cursor getAllTimers() {
		// Uses the same filter with the cutoff moved back by 24*60*60*1000 = 86,400,000 ms, so
		// timers that ended within the last day are also returned.
		return mDb.query(TIMER_TABLE_NAME, new String[] {KEY_ROWID, KEY_LENGTH, KEY_START, KEY_RUNNING, KEY_NAME},
				KEY_START + " + " + KEY_LENGTH + " > " + (System.currentTimeMillis() - 24*60*60*1000) + " or not " + KEY_RUNNING, null, null, null, null);
	}
	
	public void removeOld(long currentTime) {
		// Deletes only running rows that are past their end; a stopped timer whose start + length
		// lies in the past is kept.
		mDb.delete(TIMER_TABLE_NAME, KEY_START + " + " + KEY_LENGTH + 
				" < " + currentTime + " and " + KEY_RUNNING, null);
	}
	
	public void remove(long id) {
		mDb.delete(TIMER_TABLE_NAME, KEY_ROWID + " = " + id, null);
	}
	
	public void stop(long id, long length) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_RUNNING, false);
		cv.put(KEY_LENGTH, length);
		mDb.update(TIMER_TABLE_NAME, cv, KEY_ROWID + " = " + id, null);
	}
	
	public void setName(long id, String name) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_NAME, name);
		mDb.update(TIMER_TABLE_NAME, cv, KEY_ROWID + " = " + id, null);
	}
	
	/**
	 * Overwrites length and start and sets running again, so the row matches the live filter
	 * above.
	 */
	public void restart(long id, long length, long startTime) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_LENGTH, length);
		cv.put(KEY_START, startTime);
		cv.put(KEY_RUNNING, true);
		mDb.update(TIMER_TABLE_NAME, cv, KEY_ROWID + " = " + id, null);		
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final int DATABASE_VERSION = 7;
		private static final String TIMER_TABLE_CREATE = 
				"CREATE TABLE "+ TIMER_TABLE_NAME + "(" +
				KEY_ROWID + " integer primary key autoincrement, " +
				KEY_LENGTH + " BIGINT not null, " +
				KEY_START + " BIGINT not null, " +
				KEY_RUNNING + " boolean, " +
				KEY_NAME + " VARCHAR" +
				");";

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			//creates the database
			db.execSQL(TIMER_TABLE_CREATE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any version change discards all stored timers and recreates the table.
			db.execSQL("DROP TABLE IF EXISTS " + TIMER_TABLE_NAME);
			onCreate(db);
		}

	}
}
