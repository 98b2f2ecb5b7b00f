/* Stand-in for the Java side of the Cocos2d-x engine's activity (the engine is not rebuilt here):
 * only the members the project calls. There is no GL thread: GL-thread work runs on the UI thread. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sContext = null;

	public boolean isSdkInited = false;

	public static Cocos2dxActivity getInstance() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
