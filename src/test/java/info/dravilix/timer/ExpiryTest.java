/*
 * Runs the app under Robolectric through each expiry path: the notification and its settings, the
 * finish screen that gathers expiries, the repeat service and its stop, and alarm restore at boot.
 * A timer is started by dragging out of the main screen's top bar. expire() then moves the paused
 * main looper clock to the alarm's trigger time and fires the alarm as the system would. Helpers
 * and the clock come from MainScreenTest. Each test starts with an empty database and empty
 * preferences, so the first timer gets id 1.
 */
package info.dravilix.timer;

import static info.dravilix.timer.MainScreenTest.idle;
import static info.dravilix.timer.MainScreenTest.image;
import static info.dravilix.timer.MainScreenTest.now;
import static info.dravilix.timer.MainScreenTest.storeTimer;
import static info.dravilix.timer.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What happens when a timer started on the main screen ends. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Starts a timer on the main screen, lets its time pass and fires its alarm as the system would. */
	private void startAndExpire() {
		// setup() takes the activity through create, start and resume. idle(0) then runs anything
		// it posted before the drag.
		TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
		idle(0);
		MainScreenTest.drag(activity);
		expire();
	}

	private void expire() {
		// The clock must reach the trigger time before firing, or the row would not yet count as
		// finished. Math.max guards against a trigger time that already lies in the past.
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		idle(Math.max(0, alarm.triggerAtTime - now()));
		shadowOf(alarms).fireAlarm(alarm);
		// Lets the broadcast and whatever it posts run before the caller checks the results.
		idle(0);
	}

	private ActivityController<FinishActivity> finishScreen() {
		// Fails the test unless the next started activity is FinishActivity. It returns a
		// controller built from that same intent.
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(FinishActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(FinishActivity.class, started).setup();
	}

	@Test
	public void expiryPostsTheNotificationWithTheSettings() {
		startAndExpire();
		// Notifications are keyed by timer id. The first timer has id 1, so it carries colors[1]
		// and the default name "Orange B".
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals(Timer.colors[1], n.icon);
		assertEquals("Orange B", n.tickerText.toString());
		assertEquals("Orange B", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Timer has expired", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals((int) 4278250239L, n.ledARGB);
		assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
	}

	@Test
	public void notificationSettingsRules() {
		settings.edit().putString(context.getString(R.string.LIGHTCOLOR), "0")
				.putString(context.getString(R.string.RINGTONE), "content://ring/1")
				.putBoolean(context.getString(R.string.VIBRATE), false).commit();
		Notification n = new Notification();
		// With id 8 the light colour comes from lightColor[8 % 6], that is lightColor[2].
		FinishActivity.setNotificationSettings(context, settings, n, 8);
		assertEquals((int) Timer.lightColor[8 % Timer.lightColor.length], n.ledARGB);
		assertEquals("content://ring/1", n.sound.toString());
		// Vibration is off and a ringtone URI is set, so neither DEFAULT_SOUND nor DEFAULT_VIBRATE
		// is used.
		assertEquals(0, n.defaults);

		// a ring volume of 0 silences it; a negative id (the repeat) leaves the light alone
		Settings.System.putInt(context.getContentResolver(), Settings.System.VOLUME_RING, 0);
		n = new Notification();
		FinishActivity.setNotificationSettings(context, settings, n, -1);
		assertNull(n.sound);
		assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);

		// With the sound and light settings turned off, a nonzero ring volume still gives no sound
		// and no lights.
		settings.edit().putBoolean(context.getString(R.string.LIGHT), false)
				.putBoolean(context.getString(R.string.SOUND), false).commit();
		Settings.System.putInt(context.getContentResolver(), Settings.System.VOLUME_RING, 5);
		n = new Notification();
		FinishActivity.setNotificationSettings(context, settings, n, 3);
		assertNull(n.sound);
		assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
	}

	@Test
	public void finishScreenListsEachExpiryAndClosesOnTap() {
		startAndExpire();
		ActivityController<FinishActivity> controller = finishScreen();
		LinearLayout list = (LinearLayout) controller.get().findViewById(R.id.finishLayout);
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals(Timer.colors[1], image(row, R.id.color));
		assertEquals(Timer.letters[1], image(row, R.id.letter));
		assertTrue(text(row, R.id.topText).matches("Expired \\d+:\\d\\d (AM|PM)"));
		assertEquals("Orange B", text(row, R.id.bottomText));

		// A second drag creates timer id 2, named "Yellow C". Passing its finish intent to the
		// open screen through newIntent appends a second row instead of opening another screen.
		MainScreenTest.drag(Robolectric.buildActivity(TimerActivity.class).setup().get());
		expire();
		Intent second = shadowOf(context).getNextStartedActivity();
		controller.newIntent(second);
		assertEquals(2, list.getChildCount());
		assertEquals("Yellow C", text(list.getChildAt(1), R.id.bottomText));

		// A tap anywhere on the list closes the finish screen.
		list.performClick();
		assertTrue(controller.get().isFinishing());

		// With the popup off, no activity is started, but the third timer's notification (id 3) is
		// still posted.
		settings.edit().putBoolean(context.getString(R.string.POPUP), false).commit();
		startAndExpire();
		assertNull(shadowOf(context).getNextStartedActivity());
		assertNotNull(shadowOf(notifications).getNotification(3));
	}

	@Test
	public void repeatPostsAgainCountTimesAndStopsWithTheScreen() {
		// Interval "10" works out to 10000 ms of clock: nothing is posted at 9000 ms, and a post
		// appears at 10000 ms.
		settings.edit().putBoolean(context.getString(R.string.REPEAT), true)
				.putString(context.getString(R.string.REPEATCOUNT), "2")
				.putString(context.getString(R.string.REPEATINTERVAL), "10").commit();
		startAndExpire();
		ActivityController<FinishActivity> screen = finishScreen();
		Intent service = shadowOf(context).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		ServiceController<NotificationService> repeat =
				Robolectric.buildService(NotificationService.class, service).create();
		// Clearing the expiry notification ensures that any notification found with id -1 comes
		// from the repeat service.
		notifications.cancelAll();
		idle(9000);
		assertNull(shadowOf(notifications).getNotification(-1));
		idle(1000);
		assertEquals(R.drawable.timer, shadowOf(notifications).getNotification(-1).icon);
		// Cancelling after each check shows whether the next interval posts again. After two posts
		// the count is used up and the service stops itself.
		notifications.cancel(-1);
		idle(10000);
		assertNotNull(shadowOf(notifications).getNotification(-1));
		idle(10000);
		assertNull(shadowOf(notifications).getNotification(-1));
		assertTrue(shadowOf(repeat.get()).isStoppedBySelf());

		// a new run is ended by closing the finish screen
		repeat = Robolectric.buildService(NotificationService.class, service).create();
		screen.pause().stop();
		assertEquals(NotificationService.class.getName(),
				shadowOf(context).getNextStoppedService().getComponent().getClassName());
		idle(10000);
		assertNull(shadowOf(notifications).getNotification(-1));
	}

	@Test
	public void bootSetsAlarmsForRunningUnexpiredTimersOnly() {
		// Three stored timers are checked: one running and due in a minute, one running that ended
		// 4 s ago, and one stopped. Only the first gets an alarm at boot, and that alarm carries
		// its id.
		long now = now();
		long running = storeTimer(context, 60000, now, true);
		storeTimer(context, 1000, now - 5000, true);
		storeTimer(context, 60000, now, false);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(now + 60000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		Intent fired = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(running, fired.getLongExtra(TimerFinish.ID, -1));
	}
}
