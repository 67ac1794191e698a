/*
 * Runs the main screen under Robolectric and holds the shared helpers that ExpiryTest also uses.
 * idle() moves the paused main looper clock and runs due tasks. drag() and press() fake finger
 * gestures. storeTimer, firstStored and countTimers read and write MyDatabase directly. The tests
 * cover the duration dialog, voice entry, starting, pausing, removing and clearing timers, and how
 * names and icons are shown. Row 0 is always the newest timer.
 */
package info.dravilix.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	private ActivityController<TimerActivity> controller;

	/**
	 * Keeps the controller so that tests can later pause and resume the same activity.
	 */
	private TimerActivity open() {
		controller = Robolectric.buildActivity(TimerActivity.class).setup();
		idle(0);
		return controller.get();
	}

	/**
	 * In paused looper mode this also moves the clock that now() returns, so timers see the time
	 * pass.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A press on the top bar that is dragged out of it, as a finger would. */
	static void drag(Activity activity) {
		// Every event shares one timestamp. The press starts inside the bar and moves 50 px and
		// then 90 px below its bottom edge before release, which is the gesture that starts a
		// timer.
		View bar = activity.findViewById(R.id.TopBar);
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, bar.getHeight() + 50, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, bar.getHeight() + 90, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, bar.getHeight() + 90, 0));
	}

	/** A tap on a button that reacts to the press itself. */
	static void press(View button) {
		// Sends raw down and up events instead of performClick, because the step buttons react to
		// the touch itself.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * A click on the top bar opens the duration dialog. idle(0) lets it show before the latest
	 * dialog is read.
	 */
	static Dialog openDialog(Activity activity) {
		activity.findViewById(R.id.TopBar).performClick();
		idle(0);
		return ShadowDialog.getLatestDialog();
	}

	/** The app's clock: Robolectric's, which idle() moves on. */
	static long now() {
		return ShadowSystem.currentTimeMillis();
	}

	/** A speech recognizer on the device. */
	static void addRecognizer(Context context) {
		// Registers a resolve entry so that lookups for the speech intent find an activity. That
		// makes the voice button appear on screens opened afterwards.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "speech";
		recognizer.activityInfo.name = "speech.Recognizer";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
	}

	/**
	 * createTimer stores a running timer. For a stopped one, db.stop records the length as the
	 * time left.
	 */
	static long storeTimer(Context context, long length, long start, boolean running) {
		MyDatabase db = new MyDatabase(context).open();
		long id = db.createTimer(length, start);
		if (!running) {
			db.stop(id, length);
		}
		db.close();
		return id;
	}

	/** The first stored timer's start, length and running flag. */
	static long[] firstStored(Context context) {
		MyDatabase db = new MyDatabase(context).open();
		Cursor c = db.getAllTimers();
		c.moveToFirst();
		// Indices: [0] start, [1] the "time" column (the length), [2] the run flag as 0 or 1.
		long[] row = {c.getLong(c.getColumnIndex("start")), c.getLong(c.getColumnIndex("time")),
				c.getInt(c.getColumnIndex("run"))};
		c.close();
		db.close();
		return row;
	}

	static int countTimers(Context context) {
		MyDatabase db = new MyDatabase(context).open();
		Cursor c = db.getAllTimers();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private LinearLayout rows(Activity activity) {
		return (LinearLayout) activity.findViewById(R.id.TimerLayout);
	}

	private Timer row(Activity activity, int i) {
		return (Timer) rows(activity).getChildAt(i);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int image(View view, int id) {
		// Returns the drawable's resource id, so icons can be compared with Timer.colors and
		// Timer.letters.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf(alarms).getScheduledAlarms();
	}

	@Test
	public void openShowsDurationInstructionsWallpaperAndTimersNewestFirst() {
		// Two stopped timers are stored and the newer one must be listed first. The default
		// duration reads 0:05:00 because minute defaults to 5.
		long now = now();
		long older = storeTimer(context, 60000, now, false);
		long newer = storeTimer(context, 120000, now, false);
		TimerActivity activity = open();
		assertEquals("0:05:00", text(activity.getWindow().getDecorView(), R.id.TimerSetText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.instruct).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.background).getVisibility());
		assertEquals(newer, row(activity, 0).getTimerId());
		assertEquals(older, row(activity, 1).getTimerId());
		assertEquals("0:02:00", text(row(activity, 0), R.id.topText));

		// Only hour is changed, so the minute default still applies: "2:05:00". With the
		// instructions off the view is GONE. With the wallpaper off the view is INVISIBLE.
		settings.edit().putBoolean(context.getString(R.string.INSTRUCT), false)
				.putBoolean(context.getString(R.string.WALLPAPER), false).putLong("hour", 2).commit();
		activity = open();
		assertEquals("2:05:00", text(activity.getWindow().getDecorView(), R.id.TimerSetText));
		assertEquals(View.GONE, activity.findViewById(R.id.instruct).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.background).getVisibility());
	}

	@Test
	public void dialogStepsHoldsAndSavesTheDuration() {
		// Creates a widget so the test can check that saving the duration also updates its text.
		int widget = shadowOf(android.appwidget.AppWidgetManager.getInstance(context))
				.createWidget(TimerWidget.class, R.layout.widget);
		TimerActivity activity = open();
		Dialog dialog = openDialog(activity);
		assertTrue(dialog.isShowing());
		// From 0:05:00: hour up gives 1, minute down gives 4, and second down from 0 gives 59
		// without borrowing a minute, so the title reads 1:04:59.
		press(dialog.findViewById(R.id.HourUp));
		press(dialog.findViewById(R.id.MinuteDown));
		press(dialog.findViewById(R.id.SecondDown));
		assertEquals("Time: 1:04:59", shadowOf(dialog).getTitle().toString());

		// held: the press steps once, the long press then repeats every 100 ms until released
		View secondUp = dialog.findViewById(R.id.SecondUp);
		long now = SystemClock.uptimeMillis();
		secondUp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(1000);
		secondUp.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		// Whatever count the hold reached is what OK must save, and what both the screen and the
		// widget must then show.
		long second = Long.parseLong(((TextView) dialog.findViewById(R.id.SecondText)).getText().toString());
		assertTrue("held button repeats: " + second, second > 2);

		dialog.findViewById(R.id.dialogokbutton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, settings.getLong("hour", -1));
		assertEquals(4, settings.getLong("minute", -1));
		assertEquals(second, settings.getLong("second", -1));
		String shown = Timer.getTimeText(1, 4, second);
		assertEquals(shown, text(activity.getWindow().getDecorView(), R.id.TimerSetText));
		View widgetView = shadowOf(android.appwidget.AppWidgetManager.getInstance(context)).getViewFor(widget);
		assertEquals(shown, text(widgetView, R.id.time));
	}

	@Test
	public void zeroDurationIsSavedAsOneSecond() {
		// Stored as 0:00:01, then stepped down to 0:00:00. The dialog shows zero, but OK saves and
		// shows one second.
		settings.edit().putLong("minute", 0).putLong("second", 1).commit();
		TimerActivity activity = open();
		Dialog dialog = openDialog(activity);
		press(dialog.findViewById(R.id.SecondDown));
		assertEquals("Time: 0:00:00", shadowOf(dialog).getTitle().toString());
		dialog.findViewById(R.id.dialogokbutton).performClick();
		assertEquals(1, settings.getLong("second", -1));
		assertEquals("0:00:01", text(activity.getWindow().getDecorView(), R.id.TimerSetText));
	}

	@Test
	public void voiceResultSetsTheDurationAndNonsenseToasts() {
		// With no recognizer installed the voice button is GONE.
		TimerActivity activity = open();
		assertEquals(View.GONE, openDialog(activity).findViewById(R.id.voicesetdialog).getVisibility());

		addRecognizer(context);
		activity = open();
		View speak = openDialog(activity).findViewById(R.id.voicesetdialog);
		assertEquals(View.VISIBLE, speak.getVisibility());
		speak.performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

		// The phrase "1 hour 30 minutes" parses to 1, 30 and 0 and is saved.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("1 hour 30 minutes")));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
		assertEquals(1, settings.getLong("hour", -1));
		assertEquals(30, settings.getLong("minute", -1));
		assertEquals(0, settings.getLong("second", -1));
		// The shown duration changes only after pause and resume, where the screen rereads the
		// settings.
		controller.pause().resume();
		assertEquals("1:30:00", text(activity.getWindow().getDecorView(), R.id.TimerSetText));

		// A phrase that cannot be parsed only shows a toast quoting it, and the saved minutes stay
		// at 30.
		heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("ten minutes")));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
		assertEquals("I heard, \"ten minutes\"", ShadowToast.getTextOfLatestToast());
		assertEquals(30, settings.getLong("minute", -1));
	}

	@Test
	public void dragOutOfTheBarStartsATimerWithItsAlarm() {
		// One drag makes one row, one stored timer and one alarm 300000 ms after the drag.
		TimerActivity activity = open();
		long before = now();
		drag(activity);
		assertEquals(1, rows(activity).getChildCount());
		Timer timer = row(activity, 0);
		assertEquals(1, countTimers(context));
		assertEquals(1, alarms().size());
		assertEquals(before + 300000, alarms().get(0).triggerAtTime);
		assertEquals("0:05:00", text(timer, R.id.topText));
		// After 61000 ms, 239000 ms are left. That rounds up to 239 s and shows "0:03:59".
		idle(61000);
		assertEquals("0:03:59", text(timer, R.id.topText));

		// The next drag puts a timer with a higher id at the top.
		drag(activity);
		assertEquals(2, rows(activity).getChildCount());
		assertTrue(row(activity, 0).getTimerId() > timer.getTimerId());
	}

	@Test
	public void tapPausesAndResumesATimer() {
		TimerActivity activity = open();
		drag(activity);
		Timer timer = row(activity, 0);
		// A tap at 100000 ms pauses the timer. It cancels the alarm, stores run 0 and keeps about
		// 200000 ms as the length (within 100 ms).
		idle(100000);
		timer.performClick();
		assertTrue(timer.isStopped());
		assertEquals(0, alarms().size());
		long[] row = firstStored(context);
		assertEquals(0, row[2]);
		assertEquals(200000, row[1], 100);
		idle(50000);
		// While paused the display holds still at 200 s, "0:03:20", even though 50 s pass.
		assertEquals("0:03:20", text(timer, R.id.topText));

		// Resuming keeps the length, sets start to the current time and schedules the alarm at
		// start + length.
		long before = now();
		timer.performClick();
		assertFalse(timer.isStopped());
		long[] again = firstStored(context);
		assertEquals(1, again[2]);
		assertEquals(row[1], again[1]);
		assertTrue(again[0] >= before);
		assertEquals(again[0] + again[1], alarms().get(0).triggerAtTime);

		// a running timer loaded when the screen opens pauses the same way
		activity = open();
		assertEquals(1, alarms().size());
		row(activity, 0).performClick();
		assertEquals(0, alarms().size());
	}

	@Test
	public void longPressOrTapOnAFinishedTimerRemovesIt() {
		TimerActivity activity = open();
		drag(activity);
		drag(activity);
		drag(activity);
		// Of three timers, the newest is removed by a long press. The bottom row moves up one
		// place, so its background must change, and the two rows left must still differ.
		Timer bottom = row(activity, 2);
		int bottomColour = background(bottom);
		assertTrue(row(activity, 0).performLongClick());
		assertEquals(2, rows(activity).getChildCount());
		assertEquals(2, countTimers(context));
		assertEquals(2, alarms().size());
		assertTrue(background(bottom) != bottomColour);
		assertTrue(background(row(activity, 0)) != background(row(activity, 1)));

		// After 300000 ms the remaining timers are finished and show "Expired ". A tap on a
		// finished row deletes it from the screen and from the database.
		idle(300000);
		Timer finished = row(activity, 0);
		assertTrue(finished.isFinished());
		assertTrue(text(finished, R.id.topText).startsWith("Expired "));
		finished.performClick();
		assertEquals(1, rows(activity).getChildCount());
		assertEquals(1, countTimers(context));
	}

	@Test
	public void menuTogglesExpiredAndClearsThem() {
		long now = now();
		// This timer ended about an hour ago, so it is hidden until "Show expired" is picked.
		// Picking it stores "toggle" as false, and picking again hides the timer.
		storeTimer(context, 1000, now - 3600000, true);
		TimerActivity activity = open();
		assertEquals(0, rows(activity).getChildCount());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Show expired", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals("Hide expired", menu.getItem(0).getTitle().toString());
		assertFalse(settings.getBoolean("toggle", true));
		assertEquals(1, rows(activity).getChildCount());

		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals("Show expired", menu.getItem(0).getTitle().toString());
		assertEquals(0, rows(activity).getChildCount());

		// clear: the finished row, the hidden expired one; the running one stays
		drag(activity);
		idle(300000);
		drag(activity);
		assertEquals(2, rows(activity).getChildCount());
		activity.onOptionsItemSelected(menu.findItem(R.id.clearexpired));
		assertEquals(1, rows(activity).getChildCount());
		assertFalse(row(activity, 0).isFinished());
		assertEquals(1, countTimers(context));
	}

	@Test
	public void namedTimerShowsItsNameAndUnnamedItsDefault() {
		long now = now();
		// The named timer is stored second, so it is listed first, with the star icon in place of
		// its letter.
		long plain = storeTimer(context, 60000, now, true);
		long named = storeTimer(context, 60000, now, true);
		MyDatabase db = new MyDatabase(context).open();
		db.setName(named, "Tea");
		db.close();
		TimerActivity activity = open();
		Timer tea = row(activity, 0);
		assertEquals("Tea", text(tea, R.id.bottomText));
		assertEquals(R.drawable.star, image(tea, R.id.letter));
		Timer other = row(activity, 1);
		assertEquals(Timer.getDefaultName(plain, context), text(other, R.id.bottomText));
		assertEquals("Orange B", Timer.getDefaultName(1, context));
		assertEquals(Timer.colors[(int) plain % Timer.colors.length], image(other, R.id.color));
		assertEquals(Timer.letters[(int) plain % Timer.letters.length], image(other, R.id.letter));

		// Fires only the named timer's alarm, after its minute has passed, so its notification
		// title and finish row must use "Tea".
		for (ScheduledAlarm alarm : alarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getLongExtra(TimerFinish.ID, -1) == named) {
				idle(60000);
				shadowOf(alarms).fireAlarm(alarm);
			}
		}
		idle(0);
		assertEquals("Tea", shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification((int) named).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent finish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		View finished = ((LinearLayout) Robolectric.buildActivity(FinishActivity.class, finish).setup().get()
				.findViewById(R.id.finishLayout)).getChildAt(0);
		assertEquals("Tea", text(finished, R.id.bottomText));
		assertEquals(R.drawable.star, image(finished, R.id.letter));
	}
}
