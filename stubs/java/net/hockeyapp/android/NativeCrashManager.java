/* Stand-in for HockeyApp's native-dump helper, which the served HockeySDK lacks and whose service
 * can't be reached from here: it logs each dump it would send and deletes nothing. */
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class NativeCrashManager {
	public static void handleDumpFiles(Activity activity, String identifier) {
		File[] dumps = new File(Constants.FILES_PATH).listFiles();
		if (dumps == null) {
			return;
		}
		for (File dump : dumps) {
			if (dump.getName().endsWith(".dmp")) {
				Log.i("NativeCrashManager", "would send " + dump.getName() + " for " + identifier);
			}
		}
	}
}
