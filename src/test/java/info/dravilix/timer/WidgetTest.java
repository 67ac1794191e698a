/*
 * Drives the home-screen widget through Robolectric's widget host: widgets are created from
 * TimerWidget, their duration text read, their views clicked to check which activity starts, the
 * TimerStart broadcast sent, and the duration edited in TimerSetActivity by buttons and by voice.
 * The duration lives in the default shared preferences, and firstStored gives the first timer row
 * as start, duration and flag.
 */
package info.dravilix.timer;

import static info.dravilix.timer.MainScreenTest.firstStored;
import static info.dravilix.timer.MainScreenTest.idle;
import static info.dravilix.timer.MainScreenTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget, its start button and its duration editor. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);

	/**
	 * Each call creates a new widget and returns its view.
	 */
	private View widget() {
		return shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(TimerWidget.class, R.layout.widget));
	}

	private static String time(View widget) {
		return ((TextView) widget.findViewById(R.id.time)).getText().toString();
	}

	@Test
	public void widgetShowsTheDurationAndLeadsToItsScreens() {
		// Only the hour is seeded; the minute defaults to 5, so the widget shows 1:05:00 and a
		// start stores 3,900,000 ms.
		settings.edit().putLong("hour", 1).commit();
		View widget = widget();
		assertEquals("1:05:00", time(widget));
		widget.findViewById(R.id.time).performClick();
		assertEquals(TimerSetActivity.class.getName(),
				shadowOf(context).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.app).performClick();
		assertEquals(TimerActivity.class.getName(),
				shadowOf(context).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.start).performClick();
		// Runs the work queued by the start click before the stored row is read.
		idle(0);
		assertEquals(3900000, firstStored(context)[1]);
	}

	@Test
	public void startStoresATimerSetsItsAlarmAndToasts() {
		context.sendBroadcast(new Intent(context, TimerStart.class));
		idle(0);
		long[] stored = firstStored(context);
		// With no settings the default of 5 minutes gives 300,000 ms.
		assertEquals(300000, stored[1]);
		assertEquals(1, stored[2]);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set to fire at start plus duration.
		assertEquals(stored[0] + stored[1], shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		// Each start names its timer anew, "Orange B" then "Yellow C", and the toast keeps a
		// trailing space.
		assertEquals("Orange B will last for 5 minutes ", ShadowToast.getTextOfLatestToast());

		settings.edit().putLong("hour", 1).putLong("minute", 1).putLong("second", 30).commit();
		context.sendBroadcast(new Intent(context, TimerStart.class));
		idle(0);
		// One unit is written in the singular, 30 in the plural.
		assertEquals("Yellow C will last for 1 hour 1 minute 30 seconds ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editorSavesTheDurationUpdatesTheWidgetAndCloses() {
		// The widget is made before the editor so saving has one to refresh; its view is kept to
		// see the new text.
		int id = shadowOf(widgets).createWidget(TimerWidget.class, R.layout.widget);
		View widget = shadowOf(widgets).getViewFor(id);
		Activity editor = Robolectric.buildActivity(TimerSetActivity.class).setup().get();
		idle(0);
		assertEquals("Time: 0:05:00", shadowOf(editor.getWindow()).getTitle().toString());
		assertEquals("05", ((TextView) editor.findViewById(R.id.MinuteText)).getText().toString());
		// One press makes 6 minutes; OK saves it, refreshes the widget and finishes the editor.
		press(editor.findViewById(R.id.MinuteUp));
		editor.findViewById(R.id.dialogokbutton).performClick();
		assertEquals(6, settings.getLong("minute", -1));
		assertEquals("0:06:00", time(widget));
		assertTrue(editor.isFinishing());

		MainScreenTest.addRecognizer(context);
		editor = Robolectric.buildActivity(TimerSetActivity.class).setup().get();
		editor.findViewById(R.id.voicesetdialog).performClick();
		Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("90 seconds")));
		shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, heard);
		// "90 seconds" is saved as 90 seconds without carrying; only the widget and the field show
		// it as 1:30.
		assertEquals(90, settings.getLong("second", -1));
		assertEquals("0:01:30", time(widget));
		assertEquals("30", ((TextView) editor.findViewById(R.id.SecondText)).getText().toString());

		// the host may rebuild the widget from the last update alone; its taps must still work
		shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(id);
		// Clears earlier launches so the assertion sees only the click on the rebuilt view.
		shadowOf(context).clearNextStartedActivities();
		shadowOf(widgets).getViewFor(id).findViewById(R.id.time).performClick();
		assertEquals(TimerSetActivity.class.getName(),
				shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}
}
