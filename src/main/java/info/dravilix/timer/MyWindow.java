/*
 * Implements DialogInterface on top of an Activity: dismissing finishes the activity, and content
 * and title go to its own window.
 */
package info.dravilix.timer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

public class MyWindow implements DialogInterface {
	private Activity activity;
	public MyWindow(Activity activity) {
		this.activity = activity;
	}
	public void dismiss() {
		activity.finish();
	}

	public Window getWindow() {
		return activity.getWindow();
	}

	public boolean isShowing() {
		return true;
	}

	public void setContentView(View dView) {
		activity.setContentView(dView);
	}

	public void setTitle(StringBuilder string) {
		activity.setTitle(string);
	}
	/**
	 * No Dialog exists here, so callers of this implementation receive null.
	 */
	public Dialog getDialog() {
		return null;
	}

}
