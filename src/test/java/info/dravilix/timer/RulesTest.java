/*
 * Checks the rules beneath the screens through Robolectric: spoken durations are fed back as
 * recognizer results and read out of the default shared preferences, the timer dialog normalises
 * and bounds hours, minutes and seconds, its up and down buttons wrap, and the database queries
 * sort stored timers. Helpers from MainScreenTest open the dialog, press buttons, advance the
 * clock and store timer rows. Each test builds its own activity, and the voice helper empties the
 * settings before every result so a refused phrase leaves nothing saved.
 */
package info.dravilix.timer;

import static info.dravilix.timer.MainScreenTest.idle;
import static info.dravilix.timer.MainScreenTest.now;
import static info.dravilix.timer.MainScreenTest.press;
import static info.dravilix.timer.MainScreenTest.storeTimer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules that the screens rest on: voice parsing, the dialog's carry and wrap, the queries. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same store the activity saves durations to, so tests seed it before building an activity
	 * and read results from it afterwards.
	 */
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * The open dialog's voice button; the voice test sets it before calling heard, which would
	 * fail on a null field otherwise.
	 */
	private View speak;

	/**
	 * Clicks the voice button, answers the recognition request it started with the given
	 * alternatives, and reports the saved duration as "h:m:s" or "refused" when nothing was saved.
	 */
	private String heard(TimerActivity activity, String... alternatives) {
		speak.performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList(alternatives)));
		// Toast and settings are reset before the result arrives so only this result's effects are
		// seen; a leftover "hour" from an earlier phrase would mask a refusal.
		ShadowToast.reset();
		settings.edit().clear().commit();
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result);
		// Only "hour" is checked, so an accepted phrase must write all three keys, zero hours
		// included, as "0:0:45" shows.
		if (!settings.contains("hour")) {
			return "refused";
		}
		return settings.getLong("hour", -1) + ":" + settings.getLong("minute", -1) + ":" + settings.getLong("second", -1);
	}

	@Test
	public void voiceTakesUnitsInOrderAndRefusesTheRest() {
		MainScreenTest.addRecognizer(context);
		TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
		speak = MainScreenTest.openDialog(activity).findViewById(R.id.voicesetdialog);
		assertEquals("2:5:10", heard(activity, "2 hours 5 minutes 10 seconds"));
		assertEquals("0:0:45", heard(activity, "45 seconds"));
		assertEquals("1:0:30", heard(activity, "1 hour 30 seconds"));
		// "to" is taken as two, giving 1 hour 2 minutes.
		assertEquals("1:2:0", heard(activity, "1 hour to minutes"));
		// Units must run hours, minutes, seconds; reversed order is refused, as is "won" for a
		// number, and the refused text is toasted in quotes.
		assertEquals("refused", heard(activity, "5 minutes 1 hour"));
		assertEquals("refused", heard(activity, "won hour"));
		assertEquals("I heard, \"won hour\"", ShadowToast.getTextOfLatestToast());
		// every alternative is tried: the last that parses wins, the others toast
		assertEquals("0:3:0", heard(activity, "4 minutes", "three", "3 minutes"));
		assertEquals("I heard, \"three\"", ShadowToast.getTextOfLatestToast());
		// Both alternatives parse, and the later one replaces all three fields: no hour from "1
		// hour" survives.
		assertEquals("0:5:0", heard(activity, "1 hour", "5 minutes"));
	}

	@Test
	public void dialogCarriesCapsAndNeverHoldsZero() {
		Activity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
		// Built directly, with the activity as its TimeSaver, so set can be checked apart from the
		// button flow.
		TimerDialog dialog = new TimerDialog(activity.getLayoutInflater(), activity, (TimeSaver) activity, new MyDialog(activity));
		// Overflow carries upward: 125 s is 2 min 5 s, 75 + 2 is 77 min or 1 h 17 min, so the
		// title reads 1:17:05 and getTime gives 4,625,000 ms.
		dialog.set(0, 75, 125);
		assertEquals("Time: 1:17:05", shadowOf(dialog.getDialog()).getTitle().toString());
		assertEquals((3600 + 17 * 60 + 5) * 1000, dialog.getTime());
		// Hours are capped at 96:00:00 rather than wrapped.
		dialog.set(200, 0, 0);
		assertEquals("Time: 96:00:00", shadowOf(dialog.getDialog()).getTitle().toString());
		// Zero and negative times are both lifted to one second.
		dialog.set(0, 0, 0);
		assertEquals("Time: 0:00:01", shadowOf(dialog.getDialog()).getTitle().toString());
		dialog.set(-3, -5, -5);
		assertEquals("Time: 0:00:01", shadowOf(dialog.getDialog()).getTitle().toString());
	}

	private static String field(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void settersWrapAndAHeldButtonStopsAtTheWrap() {
		// Seeded before the activity is built so the dialog opens at 58 minutes, two steps short
		// of the minute wrap.
		settings.edit().putLong("minute", 58).commit();
		TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
		Dialog dialog = MainScreenTest.openDialog(activity);
		// Hours run 0 to 95: down from the opening 0 wraps to 95, up from 95 back to 0, shown
		// without padding.
		press(dialog.findViewById(R.id.HourDown));
		assertEquals("95", field(dialog, R.id.HourText));
		press(dialog.findViewById(R.id.HourUp));
		assertEquals("0", field(dialog, R.id.HourText));
		// Seconds wrap between 0 and 59 and are shown with two digits.
		press(dialog.findViewById(R.id.SecondDown));
		assertEquals("59", field(dialog, R.id.SecondText));
		press(dialog.findViewById(R.id.SecondUp));
		assertEquals("00", field(dialog, R.id.SecondText));

		// Holding MinuteUp for 3 s repeats the step, 58 to 59 to 00, and the repeat stops at the
		// wrap instead of running on.
		View minuteUp = dialog.findViewById(R.id.MinuteUp);
		long now = SystemClock.uptimeMillis();
		minuteUp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(3000);
		minuteUp.dispatchTouchEvent(MotionEvent.obtain(now, now + 3000, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("00", field(dialog, R.id.MinuteText));
	}

	/**
	 * Collects the row ids of every row and closes the cursor, so each query result is read once.
	 */
	private Set<Long> ids(Cursor c) {
		Set<Long> ids = new HashSet<>();
		while (c.moveToNext()) {
			ids.add(c.getLong(c.getColumnIndex(MyDatabase.KEY_ROWID)));
		}
		c.close();
		return ids;
	}

	@Test
	public void queriesTellExpiredFromStopped() {
		long now = now();
		// Four rows: a minute started now, one-second timers that ended an hour and 25 hours ago,
		// and one as old with the last flag false.
		long running = storeTimer(context, 60000, now, true);
		long expired = storeTimer(context, 1000, now - 3600000, true);
		long old = storeTimer(context, 1000, now - 25 * 3600000L, true);
		long stopped = storeTimer(context, 1000, now - 25 * 3600000L, false);
		MyDatabase db = new MyDatabase(context).open();
		// At now only the running minute and the flagged-false row count as live; getAllTimers
		// still lists the hour-old one but drops the 25-hour one.
		assertEquals(new HashSet<>(Arrays.asList(running, stopped)), ids(db.getAllNonExpiredTimers(now)));
		assertEquals(new HashSet<>(Arrays.asList(running, expired, stopped)), ids(db.getAllTimers()));
		// removeOld also deletes the hour-old row: read at time 0, only the two kept rows remain.
		db.removeOld(now);
		assertEquals(new HashSet<>(Arrays.asList(running, stopped)), ids(db.getAllNonExpiredTimers(0)));
		db.remove(running);
		// Restarted for 500 ms from now, the row is live at now + 499 and gone at now + 500, so a
		// timer ends exactly at start plus duration.
		db.restart(stopped, 500, now);
		assertEquals(new HashSet<>(Arrays.asList(stopped)), ids(db.getAllNonExpiredTimers(now + 499)));
		assertEquals(new HashSet<Long>(), ids(db.getAllNonExpiredTimers(now + 500)));
		db.close();
	}
}
