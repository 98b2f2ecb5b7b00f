/* Stand-in for Cocos2d-x's Lua bridge: the Lua VM is not here, so each call is logged under TAG as
 * "functionId:value", which is what the Lua function would receive. */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "LuaBridge";

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, luaFunctionId + ":" + value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, "release:" + luaFunctionId);
		return 0;
	}
}
