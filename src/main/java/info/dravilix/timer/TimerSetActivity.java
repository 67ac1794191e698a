/*
 * Lets the user choose the timer length that the widget's start button uses. onCreate builds a
 * TimerDialog over a MyWindow and shows it, then fills it from the hour, minute and second in
 * default shared preferences, or 0:05:00 when none are saved. Through TimeSaver the dialog calls
 * saveTime to store the values and push the new text to the widget. A voice recognition result is
 * parsed into the same dialog. TimerStart reads these same three keys, so key names and defaults
 * must match.
 */
package info.dravilix.timer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

public class TimerSetActivity extends Activity implements TimeSaver {

	private SharedPreferences settings;
	private TimerDialog timeSet;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater mLayoutInflater = (LayoutInflater)this.getSystemService
		(Context.LAYOUT_INFLATER_SERVICE);
		DialogInterface myWindow = new MyWindow(this);
		timeSet = new TimerDialog(mLayoutInflater, this, this, myWindow);
        // settings must be assigned before setTimeText reads it.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        timeSet.set();
        
        setTimeText();
	}
	
	@Override
	public void saveTime(final long hour, final long minute, final long second){
		final SharedPreferences.Editor ed = settings.edit();
		ed.putLong("hour", hour);
		ed.putLong("minute", minute);
		ed.putLong("second", second);
		// commit writes synchronously, so the next start press sees the new length.
		ed.commit();
		
		final CharSequence text = Timer.getTimeText(hour, minute, second);
		// The widget shows the same text as the saved length.
		TimerWidget.updateMe(this, text);
	}
	
	private void setTimeText(){
		setTimeText(getHour(), getMinute(), getSecond());
	}


	private long getSecond() {
		return settings.getLong("second", 0);
	}


	private long getMinute() {
		// The 5-minute default matches the one in TimerStart.
		return settings.getLong( "minute", 5);
	}


	private long getHour() {
		return settings.getLong( "hour", 0);
	}
	
	@Override
    public void setTimeText(final long hour, final long minute, final long second) {
		timeSet.set(hour, minute, second);
    }
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only an OK voice recognition result is parsed into the dialog.
		if(requestCode == TimerActivity.VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			TimerActivity.parseText(data, this, timeSet, this);
		}
		// super is called for every result, including ones not handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
