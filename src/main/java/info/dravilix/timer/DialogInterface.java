/*
 * Dialog-like operations, implemented both by a wrapped Dialog and by an Activity-backed window.
 */
package info.dravilix.timer;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

public interface DialogInterface {
	void dismiss();
	Window getWindow();
	boolean isShowing();
	void setContentView(View dView);
	void setTitle(StringBuilder title);
	Dialog getDialog();
}
