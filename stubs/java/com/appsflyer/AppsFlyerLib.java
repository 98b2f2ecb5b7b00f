/* Stand-in for the AppsFlyer SDK (ad attribution service, not reached from here): it logs the
 * events it is given and sends nothing. */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyer";
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void init(Context context, String devKey) {
		Log.i(TAG, "init " + devKey);
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i(TAG, "event " + eventName + " " + eventValues);
	}
}
