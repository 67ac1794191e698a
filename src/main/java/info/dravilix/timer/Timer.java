/*
 * A list row that shows one countdown and owns its alarm. setStuff must run first: it stores the
 * context and handler, picks the icons and background, and then either starts the timer or just
 * draws it. While running, the end time is start + length. start() schedules the alarm through
 * TimerFinish and calls run(). run() redraws the text and posts itself on the handler for the next
 * whole-second change. stop() cancels both the callbacks and the alarm, and keeps the time still
 * left as the new length.
 */
package info.dravilix.timer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * One row of the main screen's list: a timer counting down from start + length, or stopped with
 * its remaining time kept as its length.
 */
public class Timer extends LinearLayout implements Runnable {
	/** The colour icons; a timer's colour is picked by its id. */
	static final int[] colors = {R.drawable.red, R.drawable.orange, R.drawable.yellow,
			R.drawable.green, R.drawable.blue, R.drawable.purple};
	/**
	 * Letter icons, picked by id modulo 26 in the same way as colors.
	 */
	static final int[] letters = {R.drawable.a, R.drawable.b, R.drawable.c, R.drawable.d,
			R.drawable.e, R.drawable.f, R.drawable.g, R.drawable.h, R.drawable.i, R.drawable.j,
			R.drawable.k, R.drawable.l, R.drawable.m, R.drawable.n, R.drawable.o, R.drawable.p,
			R.drawable.q, R.drawable.r, R.drawable.s, R.drawable.t, R.drawable.u, R.drawable.v,
			R.drawable.w, R.drawable.x, R.drawable.y, R.drawable.z};
	/** Row backgrounds, taken by row number so that neighbouring rows differ. */
	static final int[] colorCodes = {R.drawable.darkgradient, R.drawable.lightgradient};
	/** LED colours as ARGB, in the order of colors. */
	static final long[] lightColor = {0xFFFF0000L, 0xFFFF8000L, 0xFFFFFF00L,
			0xFF00FF00L, 0xFF0000FFL, 0xFF8000FFL};

	/**
	 * Context and handler are null until setStuff runs, so start, stop and run must not be called
	 * before it.
	 */
	private Context context;
	private Handler handler;
	/**
	 * Kept from TimerFinish.schedule so that stop() can cancel that same alarm.
	 */
	private PendingIntent pendingIntent;
	private long id;
	private String name;
	private int row;
	private boolean running;
	/**
	 * While running, start + length is the end time in ms. While stopped, length alone is the time
	 * left and start is not read.
	 */
	private long start;
	private long length;

	/**
	 * The layout inflater uses this constructor; the row has no data until setStuff.
	 */
	public Timer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Carries seconds into minutes and minutes into hours, so 0, 0, 90 gives "0:01:30".
	 */
	public static String getTimeText(long hour, long minute, long second) {
		// Hours never wrap, so 25, 0, 0 gives "25:00:00".
		long total = hour * 3600 + minute * 60 + second;
		return String.format("%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
	}

	/** The saved duration, with TimerStart's keys and defaults. */
	public static String getTimeText(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return getTimeText(settings.getLong("hour", 0), settings.getLong("minute", 5),
				settings.getLong("second", 0));
	}

	/** The time of day, e.g. "3:07 PM". */
	public static String calanderFormat(long time, Context context) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Calendar.HOUR runs 0 to 11, so both midnight and noon read 0 and are shown as 12.
		int hour = c.get(Calendar.HOUR);
		return String.format("%d:%02d %s", hour == 0 ? 12 : hour, c.get(Calendar.MINUTE),
				context.getString(c.get(Calendar.AM_PM) == Calendar.AM ? R.string.AM : R.string.PM));
	}

	/** The colour word and the letter that the id's icons show, e.g. "Red A". */
	public static String getDefaultName(long id, Context context) {
		String[] colorStrings = context.getResources().getStringArray(R.array.colorStrings);
		String[] letterStrings = context.getResources().getStringArray(R.array.letterStrings);
		// The cast applies before %, so id 1 picks colors[1] and letters[1], which gives "Orange
		// B" as the tests expect.
		return colorStrings[(int)id%colors.length] + " " + letterStrings[(int)id%letters.length];
	}

	public void setStuff(TimerActivity activity, Handler handler, long id, String name, int row,
			boolean running, long start, long length) {
		this.context = activity;
		this.handler = handler;
		this.id = id;
		this.name = name;
		this.row = row;
		this.start = start;
		this.length = length;
		((ImageView)findViewById(R.id.color)).setImageResource(colors[(int)id%colors.length]);
		ImageView letter = (ImageView)findViewById(R.id.letter);
		TextView bottom = (TextView)findViewById(R.id.bottomText);
		// An empty name counts as no name: the row shows the letter icon and the default name
		// instead of the star.
		if (name != null && !name.equals("")) {
			letter.setImageResource(R.drawable.star);
			bottom.setText(name);
		} else {
			letter.setImageResource(letters[(int)id%letters.length]);
			bottom.setText(getDefaultName(id, activity));
		}
		// The row number's parity picks one of the two gradients, so neighbouring rows differ.
		setBackgroundResource(colorCodes[row%colorCodes.length]);
		// A running timer holds its alarm; a finished one only shows its end, as rescheduling
		// would fire at once.
		this.running = running;
		// If a running timer's end has already passed, run() shows its expiry time without
		// rescheduling.
		if (running && !isFinished()) {
			start();
		} else {
			run();
		}
	}

	/** Sets the alarm at start + length and counts down every second. */
	public void start() {
		running = true;
		pendingIntent = TimerFinish.schedule(context, id, start + length, name);
		// Dropping any queued tick first means calling start twice never leaves two update chains
		// running.
		handler.removeCallbacks(this);
		run();
	}

	/** Ends the updates and the alarm; the remaining time becomes the length. */
	public void stop() {
		handler.removeCallbacks(this);
		TimerFinish.stop(context, pendingIntent);
		pendingIntent = null;
		if (running) {
			// The time left is clamped at 0. For example, start 0, length 300000 and now 100000
			// give a new length of 200000.
			length = Math.max(0, start + length - System.currentTimeMillis());
			running = false;
		}
		// With running false, run() only draws the stored length and posts nothing.
		run();
	}

	/** Shows the remaining time, or the time of day it expired. */
	public void run() {
		TextView top = (TextView)findViewById(R.id.topText);
		long left = running ? start + length - System.currentTimeMillis() : length;
		if (left <= 0 && running) {
			top.setText(context.getString(R.string.expired) + " " + calanderFormat(start + length, context));
			return;
		}
		// Rounding up keeps the display from reading 0 early: 1 ms left shows "0:00:01", and
		// 299001 ms shows "0:05:00".
		top.setText(getTimeText(0, 0, (left + 999) / 1000));
		// Only a running timer that is still on the screen goes on counting.
		if (running && getParent() != null) {
			// The delay reaches the next point where the rounded-up seconds change. With 299500
			// left it is 499 % 1000 + 1 = 500. With 300000 left it is 999 + 1 = 1000.
			handler.postDelayed(this, (left - 1) % 1000 + 1);
		}
	}

	public boolean isFinished() {
		// A stopped timer is never finished, even when its length is 0.
		return running && start + length <= System.currentTimeMillis();
	}

	public boolean isStopped() {
		return !running;
	}

	public long getTimerId() {
		return id;
	}

	public long getLength() {
		return length;
	}

	/**
	 * This only sets the field. It schedules nothing until start() runs.
	 */
	public void setStart(long start) {
		this.start = start;
	}

	/** Its row moved by one place, so it takes the other background. */
	public void changeColor() {
		// Incrementing the row flips its parity, so a row that moves up one place after a removal
		// takes the other gradient.
		setBackgroundResource(colorCodes[(++row)%colorCodes.length]);
	}
}
