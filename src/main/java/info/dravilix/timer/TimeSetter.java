/*
 * Keeps one number of the duration picker (hours, or minutes or seconds), shows it in a TextView
 * and changes it with an up and a down button. A tap steps the value once. Holding a button
 * repeats the step every 100 ms until release or a wrap to zero. Each step also refreshes the
 * owning TimerDialog's title.
 */
package info.dravilix.timer;

import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class TimeSetter {
	private long num;
	private TextView text;
	private Handler handler;
	private boolean hour;
	private TimerDialog timerDialog;
	
	public TimeSetter(ImageButton up, ImageButton down, TimerDialog timerDialog, long init, TextView tv, Handler hand, boolean hour) {
		num = init;
		text = tv;
		handler = hand;
		this.hour = hour;
		this.timerDialog = timerDialog;
		
		ButtonListener upListen = new ButtonListener(up, true);
		ButtonListener downListen = new ButtonListener(down, false);
		
		up.setOnTouchListener(upListen);
		down.setOnTouchListener(downListen);
		up.setOnLongClickListener(upListen);
		down.setOnLongClickListener(downListen);
	}
	
	public void set() {
		// Minute and second fields are padded to two digits, so 7 shows as "07". The hour field is
		// not padded.
		if(hour || num >= 10){
			text.setText(num+"");
		}else{
			text.setText("0"+num);
		}
	}
	
	public long getTime() {
		return num;
	}
	
	public void setNum(long n) {
		num = n;
		set();
	}
	
	private class ButtonListener implements Runnable, View.OnTouchListener, View.OnLongClickListener {
		private ImageButton button;
		private boolean up;
		public ButtonListener(ImageButton bu, boolean upOrDown) {
			button = bu;
			up = upOrDown;
		}
		
		/**
		 * Steps by one and wraps: hours cycle through 0..95, minutes and seconds through 0..59, so
		 * 59 up gives 0 and 0 down gives 59. It returns false on reaching 0, which makes a held
		 * button stop there.
		 */
		private boolean increment() {
			if(up) {
				num++;
			}else {
				num--;
			}
			if(hour) {
				if(num >= 96) {
					num = 0;
				}
				if(num < 0) {
					num = 95;
				}
			}else {
				if(num >= 60) {
					num = 0;
				}
				if(num < 0) {
					num = 59;
				}
			}
			
			timerDialog.set();
			TimeSetter.this.set();
			
			return num != 0;
		}
		public void run() {
			if(button.isPressed() && increment()) {
				handler.postDelayed(this, 100);//keep pressing
			}
		}
		
		/**
		 * Returning false leaves the event to the button, which lets it still detect the long
		 * press that starts repeating.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				increment();
			}else if(event.getAction() == MotionEvent.ACTION_UP) {
				//stop incrementing
				handler.removeCallbacks(this);
			}
			return false;
		}
		
		public boolean onLongClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			handler.post(this);
			return true;
		}
		
	}

}
