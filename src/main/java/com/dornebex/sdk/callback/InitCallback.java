/*
 * initSDK sends 0 "ok", 1 with the missing keys, or an exception text.
 */
package com.dornebex.sdk.callback;

public interface InitCallback {
	void onInitSuccess(int code, String msg);

	void onInitFailed(int code, String msg);

	void onInitError(String error);
}
