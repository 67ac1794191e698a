/*
 * Raises the end-of-timer alert and arms the alarm that triggers it. schedule packs a timer's id,
 * name and end time into a broadcast aimed at this receiver and registers it with AlarmManager for
 * that wall-clock time, while stop cancels such a broadcast. When the alarm fires, onReceive may
 * open FinishActivity with the same extras, then posts an auto-cancelling notification that opens
 * TimerActivity when tapped. The timer id serves as the request code and the notification id, so
 * each timer has its own alarm and notification.
 */
package info.dravilix.timer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TimerFinish extends BroadcastReceiver {
	static final String TIMER_NAME="name";
	public static final String TIME="time";
	public static final String ID="id";
	private CharSequence contentString;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		contentString = context.getString(R.string.timerhasexpired);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The popup preference counts as on when it has never been set.
		if(settings.getBoolean(context.getString(R.string.POPUP), true))
		{
			Intent finishIntent = new Intent(context, FinishActivity.class);
			finishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Forwarding every extra lets FinishActivity read the same id, name and end time.
			finishIntent.putExtras(intent.getExtras());
			context.startActivity(finishIntent);
		}
		
		Notification n = new Notification();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		// Missing extras fall back to id 0 and the current time.
		long id = intent.getLongExtra(ID, 0);
		String name = intent.getStringExtra(TIMER_NAME);
		long time = intent.getLongExtra(TIME, System.currentTimeMillis());
		
		FinishActivity.setNotificationSettings(context, settings, n, id);

		// A null or empty name is replaced by the default name built from the id.
		if(name == null ||  name.equals(""))
			name = Timer.getDefaultName(id, context);
    	
        // Icon colour is picked from the timer id
    	n.icon = Timer.colors[(int) id%Timer.colors.length];
    	n.tickerText = name;
    	// The timestamp is the scheduled end time, not the moment the broadcast arrived.
    	n.when = time;

        // The PendingIntent to launch our activity if the user selects this notification
        final PendingIntent contentIntenet = PendingIntent.getActivity(context, (int)id,
                new Intent(context, TimerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    	// The title is the timer name and the body is the expired message.
    	n.setLatestEventInfo(context, name, contentString, contentIntenet);
		
		NotificationManager mNoticationManager =
        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Posting under the timer's id replaces any earlier notification for the same timer.
		mNoticationManager.notify((int)id, n);	
	}


	public static PendingIntent schedule(final Context context, final long id, final long time, final String timerName) {
		final Intent intent = new Intent(context, TimerFinish.class);
		intent.putExtra(TimerFinish.ID, id);
	    intent.putExtra(TimerFinish.TIMER_NAME, timerName);
	    intent.putExtra(TimerFinish.TIME, time);
	    
	    // FLAG_CANCEL_CURRENT drops any pending broadcast with the same request code, so
	    // rescheduling an id replaces its alarm; the returned intent is what stop needs.
	    final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		final AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // RTC_WAKEUP takes absolute epoch milliseconds and wakes the device if it is asleep.
	    mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	    
	    return pendingIntent;
	}


	public static void stop(final Context context, final PendingIntent pendingIntent) {
		// A null intent is ignored, so callers can pass one for a timer that was never scheduled.
		if(pendingIntent != null){
			final AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	mAlarmManager.cancel(pendingIntent);
		}
	}
}
