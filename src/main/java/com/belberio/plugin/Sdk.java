/*
 * Connects the Lua game scripts to a platform SDK for init, login, logout, payment, user center
 * and exit, and to AppsFlyer for event tracking. initSdk must run first, because it stores the
 * activity and the SDK entry in static fields that the other SDK and activity methods dereference.
 * Lua registers one function with setCallback, and SDK callbacks report back through luacallback
 * as pipe-separated strings posted to the GL thread. Login, logout, user center and pay post their
 * SDK calls to the UI thread, while role upload, exit and the lifecycle forwarders call the SDK on
 * the caller's thread.
 */
package com.belberio.plugin;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.dornebex.login.LoginResult;
import com.dornebex.sdk.SDKEntry;
import com.dornebex.sdk.callback.ExitCallback;
import com.dornebex.sdk.callback.InitCallback;
import com.dornebex.sdk.callback.LoginCallback;
import com.dornebex.sdk.callback.LogoutCallback;
import com.dornebex.sdk.callback.PayCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Sdk {
	// 主Activity
	static Cocos2dxActivity _context = null;
	/**
	 * Set by initSdk from SDKEntry.initSDK and null until then, so any method that uses it needs
	 * initSdk to have run.
	 */
	static SDKEntry sdk;
	/**
	 * Lua function handle passed to Cocos2dxLuaJavaBridge; 0 means no callback is registered, and
	 * luacallback then only logs.
	 */
	private static int _luaCallback = 0;

	/**
	 * 是否SDK已经初始化
	 */
	static boolean isSdkInited = false;

	/**
	 * 初始化SDK.
	 * 
	 * @param context
	 *            参数为Cocos2dxActivity的实例
	 * @param savedInstanceState
	 *            未使用
	 * @return
	 */
	public static boolean initSdk(Cocos2dxActivity context,
			Bundle savedInstanceState) {
		
		// Stored first because initSDK and the AppsFlyer init below both read _context.
		_context = context;
		// Texts for the engine's exit dialog, fixed in English here.
		Cocos2dxHelper.exitTitleText = "Exit game";
		Cocos2dxHelper.exitMessageText = "Exit game?";
		Cocos2dxHelper.okText = "OK";
		Cocos2dxHelper.cancelText = "Cancel";
		Cocos2dxHelper.okTextSize = 20;
		
		// isSdkInited is written only by these callbacks: true on success, false on failure or
		// error. The true that initSdk returns does not depend on it.
		sdk = SDKEntry.initSDK(_context, true, new InitCallback() {

			@Override
			public void onInitSuccess(int code, String msg) {
				Log.e("cb_init","success");
				isSdkInited = true;
			}

			@Override
			public void onInitFailed(int code, String msg) {
				Log.e("cb_init","failed:"+code+","+msg);
				isSdkInited = false;
			}

			@Override
			public void onInitError(String error) {
				Log.e("cb_init","Error:"+error);
				isSdkInited = false;
			}
		}, true);

		AppsFlyerLib.getInstance().init(_context, "YOUR_APPSFLYER_DEV_KEY");
		
		return true;
	}

	/**
	 * 从AndroidManifest.xml中获取的android:value参数
	 * 
	 * @param key
	 *            android:name的值
	 * @return
	 */
	private static String getApiInfo(String key) {
		String apiInfo = null;
		try {
			ApplicationInfo appInfo = _context.getPackageManager().getApplicationInfo(
					_context.getPackageName(), PackageManager.GET_META_DATA);
			// Reads one meta-data value from the application entry; a NameNotFoundException is
			// logged and gives null.
			apiInfo = appInfo.metaData.get(key).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return apiInfo;
	}

	/**
	 * 返回支持的功能,有多种时用|来分隔<br>
	 * 如:login|pay
	 * 
	 * @return
	 */
	public static String getSupportList() {
		// Uses the same pipe separator as the luacallback messages.
		return "login|pay";
	}

	/**
	 * 无需加载JNI库
	 */
	public static void loadLibrary() {
	}

	/**
	 * 设置回调,最后使用luacallback函数来返回结果
	 * 
	 * @param luaCallback
	 *            具体的回调函数
	 */
    public static void setCallback(int luaCallback) {
        _luaCallback = luaCallback;
    }

    /**
	 * 回调函数
	 * 
	 * @param message
	 *            返回给lua的字符串
	 */
    public static void luacallback(final String message) {
    	// Messages sent before setCallback are dropped after logging.
    	if (_luaCallback == 0) {
    		Log.e("cb_luacallback","luacallback is not init");
		} else {
	    	// The Lua call is posted to the GL thread, since the engine drives its Lua state from
	    	// that thread rather than from the thread the SDK callback comes in on.
	    	_context.runOnGLThread(new Runnable() {
	
	            @Override
	            public void run() {
	            	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaCallback,message);
	            }
	        });
		}
    }

	/**
	 * 显示平台工具栏,不做处理
	 */
	public static void showToolBar() {
		// The posted task is empty, so this call shows nothing.
		_context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	/**
	 * 进入平台用户中心
	 */
	public static void enterPlatform() {
		_context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdk.showUserCenter(_context);
			}
		});
	}

	public static void login() {
		// The SDK login flow starts on the UI thread, and its result reaches Lua only through
		// luacallback.
		_context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdk.login(_context, new LoginCallback() {
					
					@Override
					public void onLoginSuccess(int code, LoginResult loginResult) {
						// A success callback with a nonzero code sends nothing to Lua. With code
						// 0, uid 1001, name u1, timestamp t1 and token abc, Lua gets
						// SUCCESS|1001|u1|t1|abc.
						if (code == 0) {
							String uid = loginResult.getUid();
							String uname = loginResult.getUname();
							String timeStamp = loginResult.getTimeStamp();
							String token = loginResult.getToken();
							luacallback("SUCCESS|"+uid+"|"+uname+"|"+timeStamp+"|"+token);
						}
					}
					
					@Override
					public void onLoginFailed(int code, String msg) {
						// Failures carry the SDK code, e.g. ERROR|LOGIN|-1|cancel. Errors have no
						// code, so that field is a single space.
						luacallback("ERROR|LOGIN|"+code+"|"+msg);
					}

					@Override
					public void onLoginError(String msg) {
						luacallback("ERROR|LOGIN| |"+msg);
					}
				});
			}
		});
	}

	public static void logout() {
		_context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sdk.logOut(_context, new LogoutCallback() {
					
					@Override
					public void onLogoutSuccess() {
						// Lua gets a bare LOGOUT on success, and an ERROR|LOGOUT message with a
						// blank code on failure.
						luacallback("LOGOUT");
					}
					
					@Override
					public void onLogoutFailed() {
						luacallback("ERROR|LOGOUT| |Logout failed.");
					}
				});
			}
		});
	}

	/**
	 * 传递角色信息,用于上报userID
	 * 
	 * @param type
	 *            上报类型
	 * @param roleID
	 *            角色ID
	 * @param roleName
	 *            角色名称
	 * @param roleLevel
	 *            等级
	 * @param zoneID
	 *            区域ID
	 * @param zoneName
	 *            区域名称
	 * @param gold
	 *            元宝
	 * @param vipLevel
	 *            VIP等级
	 */
    public static void submitLoginGameRole(int type, String roleID, String roleName, String roleLevel, String zoneID, String zoneName, String gold, String vipLevel) {
    	// Unlike login and pay, this runs on the calling thread, and type is passed to the SDK
    	// unchanged.
    	sdk.uploadUserInfo(type, _context, roleID, roleName, roleLevel, zoneID, zoneName, gold, vipLevel);

    }

	/**
	 * 支付
	 * 
	 * @param uid
	 *            用户ID
	 * @param uname
	 *            用户名
	 * @param roleID
	 *            角色ID
	 * @param roleName
	 *            角色名称
	 * @param roleLV
	 *            角色等级
	 * @param zoneID
	 *            区域ID
	 * @param zoneName
	 *            区域名称
	 * @param orderNo
	 *            订单号
	 * @param price
	 *            价格
	 * @param productName
	 *            产品名称
	 * @param productID
	 *            内购ID
	 */
    public static void pay(String uid, String uname, String roleID, String roleName, String roleLV, String zoneID, String zoneName, final String orderNo, final String price, String productName, String productID) {

    	// The arguments are copied into the SDK parameter map on the UI thread. orderNo and price
    	// are also read later inside the pay callback.
    	_context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoAo7n3y6l8H3B5edE1L6cbYlTnpNXTllnCtcBvf2Uban+2AQcOqRZTYB7moE3wYgJj5c1nDFZypg+czY+GZZXMN0XD0udB7LjyAxU8Cs7KtXXiHncrTcn5CS3fHg+1VsdCskTWE1xMXpRrT4QbTL+Sgcxjr9HScpL0ierg1rhMjpYik9WM6CGf1kge85TFYBKKxfyvhZvgmMnT1Z41GQeIpc/5OUO8lDrcrvBmnf9wuUgeqiSlTpRCC0GKe/MyPfKNrDdvfz7ojmi85RlajUuRYP3dU6c+SMZF2kXSsUXWUI0wNaFA6js//rdea4dpQ0EeZVr+Im4muRimYrVwUDmQIDAQAB";
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("uid", uid);
				map.put("uname", uname);
				map.put("role_id", roleID);
				map.put("role_name", roleName);
				map.put("role_level", roleLV);
				map.put("server_id", zoneID);
				map.put("server_name", zoneName);
				// The order number is sent twice, as game_no and ext, and productName fills three
				// description keys.
				map.put("game_no", orderNo);
				map.put("pay_money", price);
				map.put("order_desc", productName);
				map.put("order_name", productName);
				map.put("product_name", productName);
				map.put("rsa", rsa);
				map.put("productId", productID);
				map.put("ext", orderNo);

		    	sdk.pay(map, new PayCallback() {
					
					@Override
					public void onPaySuccess(int code, String msg) {
						// Success reports only the price, e.g. MESSAGE|PAY|6 for price 6, and not
						// the order number.
						luacallback("MESSAGE|PAY|"+price);
					}
					
					@Override
					public void onPayFailed(int code, String msg) {
						luacallback("ERROR|PAY|"+code+"|"+msg);
					}

					@Override
					public void onPayError(String msg) {
						luacallback("ERROR|PAY| |"+msg);
					}
				},_context);
			}
		});

    }

	/**
	 * 打开web页面
	 * 
	 * @param url
	 *            链接地址
	 */
	public static void openWeb(String url) {
		// Runs on the calling thread. If no installed app handles the URI, startActivity throws
		// ActivityNotFoundException to the caller.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		_context.startActivity(intent);
		
	}
	
	
	/**
	 * 事件统计
	 */
    public static void events(String eventName,String eventValue) {
        Log.e("cb_events", eventName);
    	
		// The event goes out with a one-entry map keyed by its own name, e.g. events(level_up, 5)
		// tracks level_up with {level_up=5}.
		Map<String, Object> ev = new HashMap<String, Object>();
		ev.put(eventName, eventValue);
		AppsFlyerLib.getInstance().trackEvent(_context,eventName,ev);
    	
    }

	/**
	 * 退出页面
	 */
    public static void exitGame() {
    	sdk.exitGame(_context, new ExitCallback() {
			
			@Override
			public void onExit(boolean needExit) {
				// The activity is finished only when the SDK reports that the game should exit;
				// otherwise it keeps running.
				if(needExit){
					_context.finish();
				}
			}
		});
    }

    public static void onNewIntent(Intent intent) {

    }

    public static void onResume() {
    	// Each lifecycle forwarder passes the stored activity, so initSdk must have run before the
    	// activity calls them.
    	sdk.sdkOnResume(_context);
    }

    public static void onPause() {
    	sdk.sdkOnPause(_context);
    }

    public static void onDestroy() {
    	// After the SDK teardown, the process is ended one second later instead of at once.
    	sdk.sdkOnDestroy(_context);
    	// 延迟1秒后结束进程
    	Timer timer = new Timer();
		// A Handler built without a Looper argument binds to the calling thread's Looper, so
		// System.exit runs on that thread and not on the Timer's background thread.
		Handler handler = new Handler() {
            public void handleMessage(final Message msg) {
                    switch (msg.what) {
                    case 1:
                    		Log.e("cb_end","end");		
                    		System.exit(0);
                            break;
                    default:
                            break;
                    }
                    super.handleMessage(msg);
            }
		};
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
                message.what = 1;
				// What 1 is the only case the handler acts on.
				handler.sendMessage(message);
			}
		};
		// The delay is in milliseconds, so 1000 gives the one-second wait.
		timer.schedule(task, 1000);
    }

    public static void onStart() {
    	sdk.sdkOnStart(_context);
    }

    public static void onStop() {
    	sdk.sdkOnStop(_context);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Hands activity results to the SDK unchanged.
    	sdk.handleResult(requestCode, resultCode, data);
    }	
	
}
