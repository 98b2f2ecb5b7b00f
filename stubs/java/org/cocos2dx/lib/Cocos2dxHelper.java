/* Stand-in for the Java side of Cocos2d-x's helper (the engine is not rebuilt here): only the
 * members the project calls. Background music is a flag; the network type goes to the Lua log. */
package org.cocos2dx.lib;

import android.content.Intent;
import android.util.Log;

public class Cocos2dxHelper {
	public static String exitTitleText;
	public static String exitMessageText;
	public static String okText;
	public static String cancelText;
	public static int okTextSize;

	public static String breakpadPath;
	public static boolean backgroundMusicPlaying = false;

	public static void nativeSetUpBreakpadPath(String path) {
		breakpadPath = path;
	}

	// How the game reaches its AlarmReceiver: 1 stops, 2 schedules the reminders.
	public static void sendAlarm(int type) {
		Cocos2dxActivity.getInstance().sendBroadcast(
				new Intent("com.belberio.theskylight.AlarmReceiver").putExtra("alarm_extra", type));
	}

	public static void notifyNetworkType(int type) {
		Log.i(Cocos2dxLuaJavaBridge.TAG, "networkType:" + type);
	}

	public static boolean isBackgroundMusicPlaying() {
		return backgroundMusicPlaying;
	}

	public static void pauseBackgroundMusic() {
		backgroundMusicPlaying = false;
	}

	public static void resumeBackgroundMusic() {
		backgroundMusicPlaying = true;
	}
}
