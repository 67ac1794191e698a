/*
 * Repeats the expiry notification on a schedule while holding a partial wake lock. onCreate builds
 * one notification from preferences and posts this Runnable to a Handler. Each run reposts the
 * same notification every interval until the repeat count runs out or the static stop flag is set,
 * then cancels the notification and stops the service. The count, interval and flag are static and
 * are shared with FinishActivity through setRepeat and stop.
 */
package info.dravilix.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class NotificationService extends Service implements Runnable {
	private NotificationManager mNoticationManager;
	private PowerManager.WakeLock wakeLock;
	private String contentString;
	private Notification notification;
	private Handler handler;
	/**
	 * Hold the remaining repeats and the delay in ms. setRepeat sets them, and they are shared
	 * across instances.
	 */
	private static int number, interval;
	private static final int TIMER_EXPIRED = -1;
	private static boolean stop = false;

	@Override
	public void onCreate() {
		super.onCreate();
		
		contentString = getString(R.string.timerhasexpired);
		
		handler = new Handler();
		
		mNoticationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		PowerManager mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Keeps the CPU awake so the delayed posts fire; the lock is released in onDestroy.
		wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
		wakeLock.acquire();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		notification = new Notification();
		// Passing -1 as the id makes setNotificationSettings skip the LED settings.
		FinishActivity.setNotificationSettings(this, settings, notification, TIMER_EXPIRED);
		notification.icon = R.drawable.timer;
		
		notification.when = System.currentTimeMillis();
		
		NotificationService.setRepeat(settings, this);
		
		PendingIntent contentIntenet = PendingIntent.getActivity(this, TIMER_EXPIRED, new Intent(this, TimerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this,
				getString(R.string.app_name), contentString, contentIntenet);
		startRun();
		Log.i(getClass().getSimpleName(), "start run");
	}
	
	public static void setRepeat(SharedPreferences settings, Context context) {
		// The defaults are 5 repeats and 30 s, which gives an interval of 30000 ms.
		number = Integer.parseInt(settings.getString(context.getString(R.string.REPEATCOUNT), "5"));
		interval = 1000 * Integer.parseInt(settings.getString(context.getResources().getString(R.string.REPEATINTERVAL), "30"));
	}
	
	private void startRun(){
		stop = false;
		handler.removeCallbacks(this);
		handler.postDelayed(this, interval);
	}
	
	private void endRun() {
		stop = true;
		handler.removeCallbacks(this);
		mNoticationManager.cancel(TIMER_EXPIRED);
	}
	
    public void run() {
    	// With a count of 5, runs 1 to 5 see 4 down to 0 and notify. Run 6 sees -1, so it cancels
    	// the notification and stops the service.
    	number--;
    	if (number >= 0 && !stop) {
    		mNoticationManager.notify(TIMER_EXPIRED, notification);
            handler.postDelayed(this, interval);
    	} else {
    		mNoticationManager.cancel(TIMER_EXPIRED);
    		stopSelf();
    	}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		endRun();
		
		wakeLock.release();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public static void stop() {
		stop = true;
	}
}
