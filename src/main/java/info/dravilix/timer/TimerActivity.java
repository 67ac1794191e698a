/*
 * Main screen that lists countdown timers stored in a database and lets the user create, pause,
 * resume and delete them. The default duration is kept in shared preferences and shown in the top
 * bar and the widget. It is edited through TimerDialog or by voice via parseText. Tapping the bar
 * opens the dialog, and dragging out of it creates and starts a timer at once. On each resume the
 * Timer views in timerLayout and the timers list are rebuilt together from the database, in
 * opposite order.
 */
package info.dravilix.timer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class TimerActivity extends Activity implements TimeSaver{
	/**
	 * onActivityResult tells this request code apart from PREFERNCES, which is Menu.FIRST (1).
	 */
	public static final int VOICE_RECOGNITION_REQUEST_CODE=0;
    private TimerDialog timerDialog;
    private LayoutInflater mLayoutInflater;
    /**
     * Only grows. Each displayTimer call passes its next value to the new Timer.
     */
    private int numRow;
    private LinearLayout timerLayout;
    /**
     * Timers in the order they were added. Each view is inserted at the top of timerLayout, so
     * index 0 here is the bottom-most view.
     */
    private ArrayList<Timer> timers;
    private MyDatabase database;
    private TextView timerSetText;
    /**
     * Starts true and turns false for good once the reflective wallpaper lookup fails. It is also
     * passed to Preferences.
     */
    private boolean validAPI = true;
    private static final String EXP_TOGGLE = "toggle";
    /**
     * True means expired timers are hidden. It is persisted under EXP_TOGGLE and defaults to true.
     */
    private boolean toggleExpiredShow;
    private SharedPreferences settings;
    private ImageView background;
    private Handler handler;
    public static final int SET_TIMER = 0;
    public static final int SET_NAME = 2;
    static final String MINUTE = "minute";
    static final String HOUR = "hour";
    static final String SECOND = "second";
    public static final int MENU = Menu.FIRST;
    private static final int PREFERNCES = Menu.FIRST;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timer);
        
        timerLayout = (LinearLayout) findViewById(R.id.TimerLayout);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        timerSetText = (TextView) findViewById(R.id.TimerSetText);
        database = new MyDatabase(this);
        timers = new ArrayList<Timer>();
        mLayoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        handler = new Handler();
        timerDialog = new TimerDialog(mLayoutInflater, this, this, new MyDialog(this));
        toggleExpiredShow = settings.getBoolean(EXP_TOGGLE, true);
        background = (ImageView) findViewById(R.id.background);
        timerLayout.setFocusable(false);
        timerLayout.setFocusableInTouchMode(false);
        setIntruction();
        
        View topBar = findViewById(R.id.TopBar);
        topBar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(SET_TIMER);
			}
        });
        
        // dragging out of the top bar starts a timer; further events of that gesture are consumed
        topBar.setOnTouchListener(new OnTouchListener() {
        	// Set once start() has run for the current gesture, so one drag creates at most one
        	// timer. It is cleared on each ACTION_DOWN.
        	boolean created = false;
        	Rect bounds = new Rect();
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					created = false;
				}
				if(!created) {
					v.getDrawingRect(bounds);
					// getDrawingRect is in the view's own coordinates, like event.getX/getY, so
					// this detects the finger leaving the bar.
					if(!bounds.contains((int)event.getX(), (int)event.getY())) {
						v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        				created = true;
						start();
					}
				}else {
					// Consuming the rest of the gesture keeps the view from seeing the release as
					// a tap, so the dialog does not also open.
					return true;
				}
				return false;
			} 
        });
    }
    /**
     * Builds a Timer view for each cursor row. When toggleExpiredShow is set, only timers not
     * expired at the current time are loaded. The database is opened just for this read and closed
     * afterwards.
     */
    private void showTimers() {
    	long curTime = System.currentTimeMillis();
    	Cursor c;
    	database.open();
    	if(toggleExpiredShow) {
    		c = database.getAllNonExpiredTimers(curTime);
    	}else {
    		c = database.getAllTimers();
    	}
	    while(c.moveToNext()) {
	    	displayTimer(	c.getLong(c.getColumnIndex("_id")),
	    					c.getLong(c.getColumnIndex("time")),
	    					c.getLong(c.getColumnIndex("start")),
	    					c.getInt(c.getColumnIndex("run"))==1,
	    					c.getString(c.getColumnIndex("name")));
	    }
	    c.close();
	    database.close();
    }
    public void onResume() {
    	super.onResume();
    	setTimeText();
    	numRow += timers.size(); //make sure its atleast until all current timers are implemented
    	// Every old view and entry is dropped before showTimers reloads them, so no timer appears
    	// twice.
    	for(Timer t: timers) {
    		timerLayout.removeView(t);
    	}
    	timers.clear();
    	showTimers();
    	setBackground();
    }
    /**
     * Reaches WallpaperManager by reflection, so the class is never linked directly. On any
     * failure validAPI becomes false and later calls skip the lookup. The image is visible only
     * when the WALLPAPER preference (default true) is on and the lookup worked.
     */
    private void setBackground() {
    	if(validAPI) {
	    	Class<?> wallpaper;
			try {
				wallpaper = Class.forName("android.app.WallpaperManager");
				Method m = wallpaper.getMethod("getInstance", Context.class);
		    	Method d = wallpaper.getMethod("getDrawable");
				Object o = m.invoke(null, this);
				Drawable draw = (Drawable) d.invoke(o);
	    		background.setImageDrawable(draw);
	    		background.setScaleType(ScaleType.CENTER);
	    		validAPI = true;
			} catch (Exception e) {
				validAPI = false;
			}
    	}
    	if(settings.getBoolean(getString(R.string.WALLPAPER), true) && validAPI) {
    		background.setVisibility(View.VISIBLE);
    	}else {
    		background.setVisibility(View.INVISIBLE);
    	}
    }
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch(id) {
		case SET_TIMER:
			dialog = timerDialog.getDialog();
			break;
    	}
    	return dialog;
    }
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mymenu, menu);
	    MenuItem item = menu.getItem(0);
	    // The item offers the opposite of the current state: while expired timers are hidden it
	    // reads "show expired".
	    if(toggleExpiredShow) {
		    item.setTitle(getString(R.string.showexpired));
	    }else {
		    item.setTitle(getString(R.string.hideexpired));
	    }
	    return true;
	}
	 public boolean onOptionsItemSelected(MenuItem item) {
		 boolean handled = true;
	    // Handle item selection
	    switch (item.getItemId()) {
        case R.id.toggleexpired:
                SharedPreferences.Editor editor = settings.edit();
                toggleExpiredShow = !toggleExpiredShow;
                editor.putBoolean(EXP_TOGGLE, toggleExpiredShow);
                editor.commit();
                if(toggleExpiredShow) {
                	item.setTitle(getString(R.string.showexpired));
                	// hideExpired removes finished views in place. showExpired reloads everything
                	// from the database to bring expired rows back.
                	hideExpired();
                }else {
                	item.setTitle(getString(R.string.hideexpired));
                	showExpired();
                }
        	break;
        case R.id.clearexpired:
        	// The i-- makes up for removeTimer shifting later entries down one place. Without it,
        	// the entry after each removed timer would be skipped.
        	for(int i = 0; i < timers.size(); i++) {
        		Timer t = timers.get(i);
        		if(t.isFinished()) {
        			removeTimer(t);
        			i--;
        		}
        	}
        	database.open();
        	database.removeOld(System.currentTimeMillis());
        	database.close();
        	break;
    	case R.id.settings:
        	startPreferences();
        	break;
    	default:
    			handled = super.onOptionsItemSelected(item);
    	break;
	    }
	    return handled;
	}
	 
	 private void hideExpired() {
		 Iterator<Timer> i = timers.iterator();
		 while(i.hasNext()) {
			 Timer t = i.next();
			 if(t.isFinished()) {
				 timerLayout.removeView(t);
				 // The index is taken before removal and points at the entry added just before t.
				 // Every earlier entry then gets changeColor, walking down to index 0.
				 int index = timers.lastIndexOf(t)-1;
	    		 i.remove();
	    		 while(index >= 0 && index < timers.size()) {
	    			 timers.get(index--).changeColor();
	    		 }
			 }
		 }
	 }
	 /**
	  * Clears every view and entry, then reloads under the current filter, so nothing is listed
	  * twice.
	  */
	 private void showExpired() {
		 Iterator<Timer> i = timers.iterator();
		 while(i.hasNext()) {
			 timerLayout.removeView(i.next());
			 i.remove();
		 }
		 showTimers();
	 }
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A voice result updates the default time. A Preferences result re-reads whether to show
		// the instructions.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			parseText(data, this, timerDialog, this);
		}else if(requestCode == PREFERNCES && resultCode == RESULT_OK) {
			setIntruction();
		}
		super.onActivityResult(requestCode, resultCode, data);
	 }
	 /**
	  * Turns speech results into a duration. In each result, " to ", " ate ", " for " and " won "
	  * become digits, but only between spaces. The result must then match optional "N <hour>", "N
	  * <minute>" and "N <second>" parts in that order, using the resource unit words with an
	  * optional plural s. Every valid result saves and applies its time, so the last valid one
	  * wins. Each invalid result shows a toast with what was heard.
	  */
	 public static void parseText(Intent data, TimeSaver t, TimerDialog d, Context context) {
		 ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		 for(String s: matches) {
			 long hour = 0;
			 long minute = 0;
			 long second = 0;
			 String hourstr = context.getString(R.string.hour);
			 String minutestr = context.getString(R.string.minute);
			 String secondstr = context.getString(R.string.second);
			 s = s.replaceAll("\\sto\\s", " 2 ");
			 s = s.replaceAll("\\sate\\s", " 8 ");
			 s = s.replaceAll("\\sfor\\s", " 4 ");
			 s = s.replaceAll("\\swon\\s", " 1 ");
			 if(s.matches("(\\s*\\d+\\s+"+hourstr+"s?)?(\\s*\\d+\\s+"+minutestr+"s?)?(\\s*\\d+\\s+"+secondstr+"s?)?")) {
				 // Example "2 <hour>s 5 <second>s": the split before the hour word yields "2", and
				 // replaceFirst strips "2 <hour>s ". The later tests then see "5 <second>s",
				 // giving hour 2, minute 0, second 5.
				 if(s.matches("\\s*\\d+\\s+"+hourstr+"s?.*")) {
					 hour = Long.parseLong(s.split("\\s*"+hourstr+"s?")[0]);
					 s = s.replaceFirst("\\s*\\d+\\s+"+hourstr+"s?\\s", "");
				 }
				 if(s.matches(".*\\s*\\d+\\s+"+minutestr+"s?.*")) {
					 minute = Long.parseLong(s.split("\\s*"+minutestr+"s?")[0]);
					 s = s.replaceFirst("\\s*\\d+\\s+"+minutestr+"s?\\s", "");
				 }
				 if(s.matches(".*\\s*\\d+\\s+"+secondstr+"s?")) {
					 second = Long.parseLong(s.split("\\s*"+secondstr+"s?")[0]);
				 }
				 t.saveTime(hour, minute, second);
				 d.set(hour, minute, second);
			 }else {
				 Toast.makeText(context, context.getString(R.string.iheard)+", \""+s+"\"", Toast.LENGTH_LONG).show();
			 }
		 }
	 }
	 private void setIntruction() {
		 View instruct = findViewById(R.id.instruct);
		 if(settings.getBoolean(getString(R.string.INSTRUCT), true)){
			 instruct.setVisibility(View.VISIBLE);
		 }else {
			 instruct.setVisibility(View.GONE);
		 }
	 }
	 /**
	  * Passes validAPI as the "api" extra and waits for a result under PREFERNCES.
	  */
	 private void startPreferences() {
		 Intent intent = new Intent(this, Preferences.class);
		 intent.putExtra("api", validAPI);
		 startActivityForResult(intent, PREFERNCES);
	 }
	 /**
	  * Stores a new running timer of the dialog's current length in milliseconds, starting now. It
	  * is shown and started only if createTimer returned an id other than -1.
	  */
	 private void start() {
		long length = timerDialog.getTime();
		long start = System.currentTimeMillis();
		database.open();
		long id = database.createTimer(length, start);
		database.close();
		if(id != -1) {
			displayTimer(id, length, start, true, null).start();
		}
	 }
	private void setTimeText() {
		setTimeText(getHour(), getMinute(), getSecond());
	}
	private long getSecond() {
		return settings.getLong(SECOND, 0);
	}
	private long getMinute() {
		// With nothing saved, the default duration is 5 minutes.
		return settings.getLong(MINUTE, 5);
	}
	private long getHour() {
		return settings.getLong(HOUR, 0);
	}
	/**
	 * Pushes the time into the dialog first, then shows the text from Timer.getTimeText in the top
	 * bar and the widget.
	 */
	public void setTimeText(long hour, long minute, long second) {
		timerDialog.set(hour, minute, second);

    	CharSequence text = Timer.getTimeText(this);
		timerSetText.setText(text);
    	TimerWidget.updateMe(this, text);
	}
	/**
	 * Stores the default duration under the keys that getHour, getMinute and getSecond read back.
	 */
	public void saveTime(long hour, long minute, long second) {
		SharedPreferences.Editor mEditor = settings.edit();
		mEditor.putLong(HOUR, hour);
		mEditor.putLong(MINUTE, minute);
		mEditor.putLong(SECOND, second);
		mEditor.commit();
	}
	/**
	 * Adds the view at the top of timerLayout but at the end of timers, and gives it the next
	 * numRow value. It also wires tap and long-press handling.
	 */
	private Timer displayTimer(long id, long length, long start, boolean running, String name) {
		Timer t = (Timer) mLayoutInflater.inflate(R.layout.singletimer, null);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		t.setAnimation(animation);
		timerLayout.addView(t, 0);
		t.setStuff(this, handler, id, name, ++numRow, running, start, length);
		timers.add(t);
		t.setOnClickListener(new TimerClicks());
		t.setOnLongClickListener(new TimerLongClick());
		t.setFocusable(false);
		return t;
	}
	/**
	 * A tap deletes a finished timer. Otherwise it toggles: a running timer is stopped and its
	 * length stored, and a stopped one is restarted with now saved as its new start.
	 */
	class TimerClicks implements OnClickListener{
		public void onClick(View v) {
			Timer timer = (Timer)v;
			if(timer.isFinished()) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    		    removeTimer(timer);
			}else {
				database.open();
				if(!timer.isStopped()) {
					timer.stop();
					database.stop(timer.getTimerId(), timer.getLength());
				}else {
					long time = System.currentTimeMillis();
					timer.setStart(time);
					timer.start();
					database.restart(timer.getTimerId(), timer.getLength(), time);
				}
				database.close();
			}
		}
	}
	
	class TimerLongClick implements OnLongClickListener{

		/**
		 * A long press deletes a timer whatever its state.
		 */
		public boolean onLongClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			((Timer)v).stop();
			removeTimer((Timer)v);
			return true;
		}
		
	}
	/**
	 * Stops the timer, deletes its row and removes its view, then calls changeColor on every entry
	 * added before it. The index is taken before timers.remove, since afterwards lastIndexOf would
	 * return -1.
	 */
	private void removeTimer(Timer timer) {
		timer.stop();
		database.open();
		database.remove(timer.getTimerId());
		database.close();
		timerLayout.removeView(timer);
		int index = timers.lastIndexOf(timer)-1;
		timers.remove(timer);
		while(index >= 0 && index < timers.size()) {
			timers.get(index--).changeColor();
		}
	}

    
}
