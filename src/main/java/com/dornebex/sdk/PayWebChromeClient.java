/*
 * Replaces the WebView's own alert dialog with a short toast.
 */
package com.dornebex.sdk;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dornebex.util.ToastUtil;

/** Shows the payment page's alert() text as a toast. */
public class PayWebChromeClient extends WebChromeClient {
	private final Activity activity;

	public PayWebChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		ToastUtil.show(activity, message);
		// The page's script stays blocked in alert() until the result is confirmed. Returning true
		// stops WebView from showing its own dialog as well.
		result.confirm();
		return true;
	}
}
