package com.dornebex.pay;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/** A way to pay an order that PayActivity has opened. */
public interface PayChannel {
	void pay(HashMap<String, Object> map, Activity activity);

	void handleActivityResult(int requestCode, int resultCode, Intent data);

	void onDestroy();
}
