/*
 * Starts a timer from the widget using the length saved by TimerSetActivity. It converts the
 * stored hour, minute and second to milliseconds and stores a new timer in MyDatabase with that
 * length and the current time. It then schedules TimerFinish for start plus length and shows a
 * toast naming the timer and its duration.
 */
package info.dravilix.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class TimerStart extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		long hour = settings.getLong( "hour", 0);
		long minute = settings.getLong( "minute", 5);
		long second = settings.getLong( "second", 0);
		// With the defaults of 0 h, 5 min and 0 s this gives 300000 ms.
		long length = hour*3600000 + minute*60000 + second*1000;
		long timer = System.currentTimeMillis();
		MyDatabase db = new MyDatabase(context);
		db.open();
		long id = db.createTimer(length, timer);
		db.close();
		// An empty name makes TimerFinish fall back to the default name.
		TimerFinish.schedule(context, id, length+timer, "");
		
		StringBuilder text = new StringBuilder(Timer.getDefaultName(id, context)).append(' ').append(context.getString(R.string.willlastfor)).append(' ');
		// Only non-zero parts are appended, so 1 h 0 min 30 s shows only the hour and second
		// parts.
		if(hour > 0)
		{
			text.append(hour).append(' ').append(context.getString(R.string.hour));
			plural(hour, text);
		}
		if(minute > 0)
		{
			text.append(minute).append(' ').append(context.getString(R.string.minute));
			plural(minute, text);
		}	
		if(second > 0)
		{
			text.append(second).append(' ').append(context.getString(R.string.second));
			plural(second, text);
		}	
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}


	/**
	 * Counts other than 1 get a plural "s". For example, 2 appends "s " and 1 appends only a
	 * space.
	 */
	private void plural(long i, StringBuilder text) {
		if(i!=1)
			text.append("s ");
		else
			text.append(' ');
	}
}
