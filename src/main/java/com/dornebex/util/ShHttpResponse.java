/*
 * Base class for async HTTP handlers. Constructing one shows a loading dialog, and respond
 * dismisses it. A status-200 body's ret and msg go to onSuccess; any other status, or a body that
 * cannot be parsed, goes to onError.
 */
package com.dornebex.util;

import android.app.Activity;

import com.dornebex.loading.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShHttpResponse implements AsyncHttp.OnAsyncResponse {
	
	abstract public void onSuccess(int ret, String msg);
	abstract public void onError(int code, String msg);


	public ShHttpResponse(Activity act, String loading) {
		LoadingDialog.show(act, loading);
	}
	
	
	@Override
	public void respond(String data, int state, String error) {
		LoadingDialog.dismiss();
		if (state == 200) {
			try {
				JSONObject json = new JSONObject(data);
				onSuccess(json.getInt("ret"), json.getString("msg"));
			} catch (JSONException e) {
				e.printStackTrace();
				onError(state, e.toString());
			}
		} else {
			onError(state, error);
		}
	}

}
