package com.dornebex.loading;

import android.app.Activity;
import android.app.ProgressDialog;

/** The SDK's one progress dialog, shown while a request is out. */
public class LoadingDialog {
	private static ProgressDialog dialog;

	public static void show(Activity activity, String message) {
		dismiss();
		dialog = ProgressDialog.show(activity, null, message, true, false);
	}

	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
