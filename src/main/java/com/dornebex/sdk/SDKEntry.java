/*
 * initSDK copies the game id, channel id and server URL from the manifest meta-data into the
 * static SDKSettings and ServerConfig fields. It must run first, because login, uploadUserInfo and
 * pay build their requests from those fields. login posts the device's ids to api/login.php and
 * keeps the parsed LoginResult in this instance's account field, which logOut, showUserCenter and
 * uploadUserInfo then read. pay passes its callback through CallbackHolder and its order map
 * through the Intent to PayActivity. Server replies reach these handlers on the main thread
 * through AsyncHttp.
 */
package com.dornebex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dornebex.config.CallbackHolder;
import com.dornebex.config.ServerConfig;
import com.dornebex.loading.LoadingDialog;
import com.dornebex.login.LoginResult;
import com.dornebex.sdk.callback.ExitCallback;
import com.dornebex.sdk.callback.InitCallback;
import com.dornebex.sdk.callback.LoginCallback;
import com.dornebex.sdk.callback.LogoutCallback;
import com.dornebex.sdk.callback.PayCallback;
import com.dornebex.util.AsyncHttp;
import com.dornebex.util.ResourceUtil;
import com.dornebex.util.SDKSettings;
import com.dornebex.util.SerializableMap;
import com.dornebex.util.ShHttpResponse;
import com.dornebex.util.ToastUtil;
import com.dornebex.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** The channel SDK: init from the manifest's meta-data, guest login on its server, role reports, pay. */
public class SDKEntry {
	private static final String TAG = "SDKEntry";
	private static final String META_GAME_ID = "sdk_game_id";
	private static final String META_CHANNEL_ID = "sdk_channel_id";
	private static final String META_SERVER_URL = "sdk_server_url";

	/**
	 * Null until a login succeeds, and null again after logOut. Only this instance holds it, so
	 * the game must keep and reuse the entry that initSDK returns.
	 */
	private LoginResult account;

	/**
	 * An entry is returned even when init fails. Missing keys are gathered and named together: if
	 * only sdk_server_url is absent, the callback gets onInitFailed(1, "missing meta-data:
	 * [sdk_server_url]").
	 */
	public static SDKEntry initSDK(Activity activity, boolean landscape, InitCallback callback, boolean debug) {
		SDKEntry entry = new SDKEntry();
		Bundle meta;
		try {
			meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// A lookup failure leaves every static setting unchanged and reports through
			// onInitError, not onInitFailed.
			callback.onInitError(e.toString());
			return entry;
		}
		SDKSettings.gameId = metaValue(meta, META_GAME_ID);
		SDKSettings.channelId = metaValue(meta, META_CHANNEL_ID);
		ServerConfig.baseUrl = metaValue(meta, META_SERVER_URL);
		ArrayList<String> missing = new ArrayList<String>();
		if (SDKSettings.gameId == null) {
			missing.add(META_GAME_ID);
		}
		if (SDKSettings.channelId == null) {
			missing.add(META_CHANNEL_ID);
		}
		if (ServerConfig.baseUrl == null) {
			missing.add(META_SERVER_URL);
		}
		if (missing.isEmpty()) {
			callback.onInitSuccess(0, "ok");
		} else {
			callback.onInitFailed(1, "missing meta-data: " + missing);
		}
		return entry;
	}

	private static String metaValue(Bundle meta, String key) {
		// An app with no meta-data gives a null Bundle. Values are read as Object and turned into
		// strings because a numeric manifest value such as 1001 is stored as an Integer, not a
		// String.
		Object value = meta == null ? null : meta.get(key);
		return value == null ? null : value.toString();
	}

	public void login(Activity activity, final LoginCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("game_id", SDKSettings.gameId);
		params.put("channel_id", SDKSettings.channelId);
		params.put("imei", Utils.getImei(activity));
		// The text is looked up by name in the host app, so the app must define the string
		// shsdk_login_ing.
		String loading = activity.getString(ResourceUtil.getStringId(activity, "shsdk_login_ing"));
		// The first argument only names the request thread.
		AsyncHttp.doPostAsync(1, ServerConfig.baseUrl + "api/login.php", params, new ShHttpResponse(activity, loading) {
			@Override
			public void onSuccess(int ret, String msg) {
				// A nonzero ret is the server's refusal and is passed on with its text, for
				// example ret 1 with "no device id". On ret 0, msg is parsed as the account JSON.
				if (ret != 0) {
					callback.onLoginFailed(ret, msg);
					return;
				}
				try {
					JSONObject json = new JSONObject(msg);
					// Any missing key throws JSONException before the assignment, so account keeps
					// its old value. Setting account before the callback lets the game call
					// showUserCenter or uploadUserInfo inside onLoginSuccess.
					account = new LoginResult(json.getString("uid"), json.getString("uname"),
							json.getString("time"), json.getString("token"));
					callback.onLoginSuccess(0, account);
				} catch (JSONException e) {
					callback.onLoginError(e.toString());
				}
			}

			@Override
			public void onError(int code, String msg) {
				// Only the message reaches the game; the code is not passed on.
				callback.onLoginError(msg);
			}
		});
	}

	public void logOut(Activity activity, LogoutCallback callback) {
		// Logging out only forgets the local account and sends no request, so a second call in a
		// row reports onLogoutFailed.
		if (account == null) {
			callback.onLogoutFailed();
		} else {
			account = null;
			callback.onLogoutSuccess();
		}
	}

	public void showUserCenter(Activity activity) {
		if (account == null) {
			ToastUtil.show(activity, activity.getString(ResourceUtil.getStringId(activity, "shsdk_login_first")));
			return;
		}
		// shsdk_user_center_info is formatted with uname and then uid. SdkTest expects the text
		// "Name: guest<uid>\nID: <uid>".
		new AlertDialog.Builder(activity)
				.setTitle(ResourceUtil.getStringId(activity, "shsdk_user_center"))
				.setMessage(activity.getString(ResourceUtil.getStringId(activity, "shsdk_user_center_info"),
						account.getUname(), account.getUid()))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public void uploadUserInfo(int type, Activity activity, String roleID, String roleName, String roleLevel,
			String zoneID, String zoneName, String gold, String vipLevel) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Before login, uid is null, and AsyncHttp leaves null values out of the form. The game
		// gets no callback for this report; the outcome only goes to the log.
		params.put("uid", account == null ? null : account.getUid());
		params.put("type", String.valueOf(type));
		params.put("role_id", roleID);
		params.put("role_name", roleName);
		params.put("role_level", roleLevel);
		params.put("server_id", zoneID);
		params.put("server_name", zoneName);
		params.put("gold", gold);
		params.put("vip_level", vipLevel);
		// 3 only names the request thread.
		AsyncHttp.doPostAsync(3, ServerConfig.baseUrl + "api/role.php", params, new AsyncHttp.OnAsyncResponse() {
			@Override
			public void respond(String data, int state, String error) {
				try {
					// The || stops at a non-200 status, so the body is parsed only on a 200
					// answer. A body that is not JSON or has no "ret" field lands in the catch
					// below.
					if (state != 200 || new JSONObject(data).getInt("ret") != 0) {
						Log.w(TAG, "role report not kept: " + (state != 200 ? error : data));
					}
				} catch (JSONException e) {
					Log.w(TAG, "role report: " + e);
				}
			}
		});
	}

	public void pay(HashMap<String, Object> map, PayCallback callback, Activity activity) {
		// Only one pay callback is held at a time. A second pay before PayActivity answers
		// replaces the first callback.
		CallbackHolder.setCallback(callback);
		// Intent extras need a Serializable value, so the map is wrapped in SerializableMap. Its
		// values must be Serializable too, or the Intent cannot be marshalled.
		activity.startActivity(new Intent(activity, PayActivity.class).putExtra("map", new SerializableMap(map)));
	}

	public void exitGame(Activity activity, ExitCallback callback) {
		// This SDK has no exit page of its own.
		callback.onExit(true);
	}

	public void sdkOnDestroy(Activity activity) {
		// Closes any loading dialog still open when the game's activity is destroyed.
		LoadingDialog.dismiss();
	}

	// Lifecycle and activity results: this SDK has nothing to do in them.
	public void sdkOnStart(Activity activity) {
	}

	public void sdkOnResume(Activity activity) {
	}

	public void sdkOnPause(Activity activity) {
	}

	public void sdkOnStop(Activity activity) {
	}

	public void handleResult(int requestCode, int resultCode, Intent data) {
	}
}
