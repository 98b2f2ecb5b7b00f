/*
 * Gives the page's script a pay() call that reaches PayActivity on the UI thread.
 */
package com.dornebex.sdk;

import android.webkit.JavascriptInterface;

/** The payment page's "sdk" object. */
public class PayJsBridge {
	private final PayActivity activity;

	public PayJsBridge(PayActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void pay() {
		// JavascriptInterface methods run on a WebView background thread, so the activity work
		// must be posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startPay();
			}
		});
	}
}
