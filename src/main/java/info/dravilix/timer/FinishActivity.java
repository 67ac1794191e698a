/*
 * Shows a screen that lists expired timers. Each incoming intent adds one row with a colour, an
 * icon, the expiry time and a name, and any tap or key press closes the screen. If repeat alerts
 * are enabled it starts NotificationService, and when the screen stops it halts that service.
 * setNotificationSettings applies the vibrate, sound and LED preferences to a Notification, and
 * NotificationService uses it too.
 */
package info.dravilix.timer;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FinishActivity extends Activity implements View.OnClickListener {
	static String contentString;
	private LinearLayout layout;
	private LayoutInflater mLayoutInflater;
	private SharedPreferences settings;
	/**
	 * Counts the rows added so far. It is incremented before use, so row backgrounds cycle through
	 * Timer.colorCodes starting at index 1.
	 */
	private int numRow;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		contentString = getString(R.string.timerhasexpired);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.finish);
		
		layout = (LinearLayout)findViewById(R.id.finishLayout);
		mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout.setOnClickListener(this);
		
		addTimer(getIntent());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	addTimer(intent);
    }

	/**
	 * Reads the extras id (default 0), name, and time (default now). A non-empty name gets the
	 * star icon; otherwise the row shows the letter icon chosen by id and a default name.
	 */
	private void addTimer(Intent intent) {
		if (settings.getBoolean(getString(R.string.REPEAT), false)) {
			Intent serviceIntent = new Intent(this, NotificationService.class);
			startService(serviceIntent);
		}
		
		// Resets the static repeat count and interval shared with NotificationService, so each new
		// expiry restarts the count of remaining repeats.
		NotificationService.setRepeat(settings, this);
		
    	long id = intent.getLongExtra("id", 0);
    	String name = intent.getStringExtra("name");
    	long time = intent.getLongExtra("time", System.currentTimeMillis());
		
    	View v = mLayoutInflater.inflate(R.layout.singlefinishedtimer, null);
		layout.addView(v, layout.getChildCount());
		
		ImageView imageLetter = (ImageView)v.findViewById(R.id.letter);
		ImageView imageColor = (ImageView)v.findViewById(R.id.color);
		// The index is id modulo the array length, so id 7 with six entries picks entry 1.
		imageColor.setImageResource(Timer.colors[(int)id%Timer.colors.length]);
		v.setBackgroundResource(Timer.colorCodes[(++numRow)%Timer.colorCodes.length]);
		TextView textTop = (TextView)v.findViewById(R.id.topText);
		textTop.setText(new StringBuilder(getString(R.string.expired)).append(' ').append(Timer.calanderFormat(time, this)).toString());
		if (name != null && !name.equals("")) {
			imageLetter.setImageResource(R.drawable.star);
		} else {
			imageLetter.setImageResource(Timer.letters[(int)id%Timer.letters.length]);
		}
		if (name == null || name.equals("")) {
			name = Timer.getDefaultName(id, this);
		}
		TextView textBot = (TextView)v.findViewById(R.id.bottomText);
		textBot.setText(name);
	}
	
	/**
	 * Always adds auto-cancel, then vibration, sound and LED settings taken from preferences.
	 * Lights are skipped when id is negative, and NotificationService passes -1.
	 */
	public static void setNotificationSettings(Context context, SharedPreferences settings, Notification notification, long id) {
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if (settings.getBoolean(context.getString(R.string.VIBRATE), true)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
    	// Sound is added only when the ring volume is above zero; 5 is used only when that setting
    	// is absent.
    	int volume = Settings.System.getInt(context.getContentResolver(), Settings.System.VOLUME_RING, 5);
		if (settings.getBoolean(context.getResources().getString(R.string.SOUND), true)
				&& volume > 0) {
			String ringtone = settings.getString(context.getString(R.string.RINGTONE), "");
			if (!ringtone.equals("")) {
				notification.sound = Uri.parse(ringtone);
			} else {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		}
		
		if (id >= 0) {
			if (settings.getBoolean(context.getResources().getString(R.string.LIGHT), true)) {
				// The colour is stored as a string and parsed as a long so values above
				// Integer.MAX_VALUE still parse. The int cast below keeps the low 32 bits as ARGB.
				long color = Long.parseLong(settings.getString(context.getResources().getString(R.string.LIGHTCOLOR), "4278250239")); //make sure type is long not int
				if (color == 0) {
					color = Timer.lightColor[(int)id%Timer.lightColor.length];
				}
				notification.ledARGB = (int)color;
				notification.ledOnMS = 1000;
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
		}
	}

	public void onClick(View v) {
		finish();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	finish();
		return true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Sets the service's static stop flag before stopping it, so a pending repeat callback
		// posts no further notification.
		NotificationService.stop();
		Intent intent = new Intent(this, NotificationService.class);
		stopService(intent);
		if (!isFinishing()) {
			finish();
		}
	}

}
