/*
 * After the device boots, calls TimerFinish.schedule again for each stored timer that is running
 * and not expired at the current time.
 */
package info.dravilix.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class TimerBoot extends BroadcastReceiver {

	private static final String ACTION = "android.intent.action.BOOT_COMPLETED";
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(ACTION)) {
			long curTime = System.currentTimeMillis();
			MyDatabase database = new MyDatabase(context);
			database.open();
			Cursor c = database.getAllNonExpiredTimers(curTime);
		    while(c.moveToNext()) {
		    	long id = c.getLong(c.getColumnIndex("_id"));
		    	// Finish time is start plus length, both in milliseconds. For example, start
		    	// 1,000,000 and length 300,000 give 1,300,000.
		    	long finish = c.getLong(c.getColumnIndex("time")) + c.getLong(c.getColumnIndex("start"));
		    	if(c.getInt(c.getColumnIndex("run"))==1) {
		    		TimerFinish.schedule(context, id, finish, c.getString(c.getColumnIndex("name")));
		    	}
		    }
		    c.close();
		    database.close();
		}
		
	}
}
