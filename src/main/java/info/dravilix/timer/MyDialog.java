/*
 * Implements DialogInterface by forwarding each call to a Dialog created in the constructor;
 * getDialog returns that same instance.
 */
package info.dravilix.timer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class MyDialog implements DialogInterface {
	private Dialog dialog;

	public MyDialog(Context context) {
		dialog = new Dialog(context);	
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public Window getWindow() {
		return dialog.getWindow();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void setContentView(View dView) {
		dialog.setContentView(dView);
	}

	/**
	 * The StringBuilder is passed on as a CharSequence title.
	 */
	public void setTitle(StringBuilder string) {
		dialog.setTitle(string);
	}
	
	public Dialog getDialog() {
		return dialog;
	}

}
