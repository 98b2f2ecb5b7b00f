package com.dornebex.config;

import com.dornebex.sdk.callback.PayCallback;

/** Hands the pay callback from SDKEntry.pay to PayActivity. */
public class CallbackHolder {
	private static PayCallback callback;

	public static void setCallback(PayCallback payCallback) {
		callback = payCallback;
	}

	public static PayCallback getCallback() {
		return callback;
	}
}
