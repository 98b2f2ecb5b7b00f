/* Stand-in for the store billing behind the SDK's pay channel, which can't be had here. It answers
 * unpaid; only a test's own call to setPaid makes it answer paid. Either way the pay page closes. */
package com.dornebex.payment;

import android.app.Activity;
import android.content.Intent;

import com.dornebex.pay.PayChannel;
import com.dornebex.sdk.callback.PayCallback;

import java.util.HashMap;

public class DefaultPayChannel implements PayChannel {
	public static final int CODE_UNPAID = 1;
	private static boolean paid = false;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	@Override
	public void pay(HashMap<String, Object> map, Activity activity) {
		PayCallback callback = (PayCallback) map.get("callback");
		if (paid) {
			callback.onPaySuccess(0, (String) map.get("sdkOrderNo"));
		} else {
			callback.onPayFailed(CODE_UNPAID, "unpaid");
		}
		activity.finish();
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDestroy() {
	}
}
