package com.dornebex.sdk;

import android.app.Activity;

import com.dornebex.util.ShHttpResponse;

/** The pay_ini answer for PayActivity; a failed request shows like a refused order. */
public class PayLoadingResponse extends ShHttpResponse {
	private final PayActivity payActivity;

	public PayLoadingResponse(PayActivity payActivity, Activity act, String loading) {
		super(act, loading);
		this.payActivity = payActivity;
	}

	@Override
	public void onSuccess(int ret, String msg) {
		payActivity.onPayIniResult(ret, msg);
	}

	@Override
	public void onError(int code, String msg) {
		payActivity.onPayIniResult(code, msg);
	}
}
