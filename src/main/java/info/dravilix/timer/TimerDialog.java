/*
 * Builds the duration picker: three TimeSetter fields for hours, minutes and seconds, an optional
 * voice button and an OK button. Each setter step calls set() so the title shows the current
 * H:MM:SS. OK hands the chosen time to the TimeSaver, first raising a zero duration to one second;
 * set(hr, min, sec) applies the same rule.
 */
package info.dravilix.timer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class TimerDialog{
	private TimeSetter hourSetter;
	private TimeSetter minuteSetter;
	private TimeSetter secondSetter;
	private DialogInterface dialog;
	private View dView;
	private LayoutInflater mLayoutInflater;
	private Activity tActivity;
	private TimeSaver saver;
	/**
	 * setView must run first, because the setters it creates are used at the end of this
	 * constructor. requestFeature is called before setContentView, as Android requires.
	 */
	public TimerDialog(LayoutInflater mLayoutInflater, Activity timerActivity, TimeSaver s, DialogInterface d) {
		tActivity = timerActivity;
		saver = s;
		this.mLayoutInflater = mLayoutInflater;
		dialog = d;
		setView();
		Window w = dialog.getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(dView);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		ImageButton speakButton = (ImageButton) dView.findViewById(R.id.voicesetdialog);
	    PackageManager pm = timerActivity.getPackageManager();
	    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

	    // The voice button is hidden when no installed activity handles ACTION_RECOGNIZE_SPEECH.
	    // Its result returns to the activity under VOICE_RECOGNITION_REQUEST_CODE.
	    if (activities.size() != 0) 
	    {
	        speakButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		          
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, tActivity.getString(R.string.examplelongstr));
	      
					tActivity.startActivityForResult(intent, TimerActivity.VOICE_RECOGNITION_REQUEST_CODE);
				}
	        	
	        });
	    }
	    else
	    {
	        speakButton.setVisibility(View.GONE);
	    }
		Button ok = (Button) dView.findViewById(R.id.dialogokbutton);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before the values are read, saved and shown in the
				// activity.
				dialog.dismiss();
		    	long hr = hourSetter.getTime();
				long min = minuteSetter.getTime();
				long sec = secondSetter.getTime();
				if(hr == 0 && min == 0 && sec == 0){
					sec = 1;
				}
				saver.saveTime(hr, min, sec);
				saver.setTimeText(hr, min, sec);
			}
		});
		hourSetter.set();
		minuteSetter.set();
		secondSetter.set();
	}
	private void setView() {
        dView = mLayoutInflater.inflate(R.layout.newdialog, null);
        ImageButton hourDown = (ImageButton) dView.findViewById(R.id.HourDown);
        ImageButton minuteDown = (ImageButton) dView.findViewById(R.id.MinuteDown);
        ImageButton secondDown = (ImageButton) dView.findViewById(R.id.SecondDown);
        ImageButton hourUp = (ImageButton) dView.findViewById(R.id.HourUp);
        ImageButton minuteUp = (ImageButton) dView.findViewById(R.id.MinuteUp);
        ImageButton secondUp = (ImageButton) dView.findViewById(R.id.SecondUp);
        TextView hourText = (TextView) dView.findViewById(R.id.HourText);
        TextView minuteText = (TextView) dView.findViewById(R.id.MinuteText);
        TextView secondText = (TextView) dView.findViewById(R.id.SecondText);
        // One handler drives the repeat callbacks of all three setters.
        Handler handler = new Handler(); //on the UI thread
        
        hourSetter = new TimeSetter(hourUp, hourDown, this, 0, hourText, handler, true);
        minuteSetter = new TimeSetter(minuteUp, minuteDown, this, 0, minuteText, handler, false);
        secondSetter = new TimeSetter(secondUp, secondDown, this, 0, secondText, handler, false);
	}
	public Dialog getDialog() {
		return dialog.getDialog();
	}
	/**
	 * Total in milliseconds. For example, 1 h 2 min 3 s gives 3,600,000 + 120,000 + 3,000 =
	 * 3,723,000.
	 */
	public long getTime() {
		return 		hourSetter.getTime() * 60l * 60l * 1000l + 
					minuteSetter.getTime() * 60l * 1000l +
					secondSetter.getTime() * 1000l;
	}
	/**
	 * Normalizes before showing: negative seconds and minutes become 0, and overflow carries
	 * upward, so 0 h 0 min 90 s becomes 0:01:30. Hours are held within 0..96.
	 */
	public void set(long hr, long min, long sec){
		sec = Math.max(0, sec);
		min = Math.max(0, min);
		
		min += sec/60;
		sec = sec%60;
		hr += min/60;
		min = min%60;
		
		hr = Math.min(hr, 96);
		hr = Math.max(0, hr);
		
		if(hr==0&&min==0&&sec==0) {
			sec=1;
		}
		hourSetter.setNum(hr);
		minuteSetter.setNum(min);
		secondSetter.setNum(sec);
		set();
	}
	/**
	 * Rebuilds the title from the three setters, padding minutes and seconds to two digits, e.g.
	 * "<time label>: 1:05:09".
	 */
	public void set() {
		int hr = (int) hourSetter.getTime();
		int min = (int) minuteSetter.getTime();
		int sec = (int) secondSetter.getTime();
		StringBuilder string = new StringBuilder(tActivity.getString(R.string.time));
		string.append(": ");
		string.append(hr).append(":");
		if(min < 10){
			string.append('0');
		}
		string.append(min).append(":");
		if(sec < 10){
			string.append('0');
		}
		string.append(sec);
		dialog.setTitle(string);
	}
	public boolean isShowing() {
		return dialog.isShowing();
	}
	public View getView() {
		return dView;
	}
}
