/*
 * Main Cocos2d-x activity of the game; its native code is loaded from the game library when the
 * class is initialized. onCreate sets up crash-dump handling, sensor landscape orientation and
 * keep-screen-on, stores itself in the static s_instance used by the static helpers, binds
 * LocalService, and initializes the channel Sdk and SpeechHelper. Lifecycle events and activity
 * results are forwarded to Sdk, and activity results also go to ImagePickerHelper. restartApp and
 * openUrl schedule an activity launch 300 ms ahead and then kill the process, so the launch
 * happens in a fresh process.
 */
package com.zendaren.expedition.syzg.apken;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.belberio.plugin.Sdk;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.NativeCrashManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.ImagePickerHelper;
import org.cocos2dx.lib.SpeechHelper;

public class clientapp extends Cocos2dxActivity {
	public static String phoneModel;
	private static final String HOCKEYAPP_ID = "YOUR_HOCKEYAPP_APP_ID"; 

	public static final int ANDROID_BUILD_GINGERBREAD = Build.VERSION_CODES.GINGERBREAD;
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	/**
	 * Set in onCreate; the static helpers read it, so they depend on onCreate having run.
	 */
	public static clientapp s_instance;

	public static String getPhoneModel() {
		return phoneModel;
	}

	/**
	 * The alarm is held by the system, so it still fires after the process is killed and starts
	 * this activity again.
	 */
	public static void restartApp() {
		AlarmManager am = (AlarmManager) s_instance.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, PendingIntent
				.getActivity(s_instance, 0, new Intent(s_instance, s_instance.getClass()), 0));
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void openUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Prefers the stock browser; if that component does not resolve, the component is cleared
        // so that any app handling ACTION_VIEW for the URI can open it.
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        if (s_instance.getPackageManager().resolveActivity(intent, 0) == null) {
            intent.setComponent(null);
        }
        AlarmManager am = (AlarmManager) s_instance.getSystemService(Context.ALARM_SERVICE);
		// The URL is opened through the same delayed alarm and process kill as restartApp, so the
		// game exits.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, PendingIntent
				.getActivity(s_instance, 0, intent, 0));
		android.os.Process.killProcess(android.os.Process.myPid());
	 }
	
	public void makeText(final String content) {
		// Posts to the UI thread, where the Toast must be shown, so this method can be called from
		// any thread.
		s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(s_instance, content, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static String UploadAvatar(int index, int quality, int width, int height, int byteslimit, int luaFunctionId) {
		return ImagePickerHelper.UploadAvatar(index, quality, width, height, byteslimit, luaFunctionId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Crash paths are set before super.onCreate, so native dumps go under the HockeyApp files
    	// directory from the moment the engine starts.
    	Constants.loadFromContext(this);
    	Cocos2dxHelper.nativeSetUpBreakpadPath(Constants.FILES_PATH + "/"); 
    	NativeCrashManager.handleDumpFiles(this, HOCKEYAPP_ID);
		super.onCreate(savedInstanceState);
		
		// SENSOR_LANDSCAPE is requested only on Gingerbread or later, where that constant exists.
		if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
			this.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		s_instance = this;
		phoneModel = android.os.Build.MODEL;

		Intent intent = new Intent(this, LocalService.class);
		m_serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				m_bound = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				m_bound = false;
			}
		};
		// BIND_AUTO_CREATE creates LocalService if needed and keeps it running while this activity
		// stays bound.
		bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE);
		
		/*渠道SDK*/
		isSdkInited = Sdk.initSdk(this, savedInstanceState);
		new SpeechHelper(this);
		
	}
	
	/**
	 * Static, so it holds the connection of the most recently created instance.
	 */
	private static ServiceConnection m_serviceConnection;
	boolean m_bound = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens an exit confirmation instead of closing the activity, and returning true
		// consumes the key. Other keys return false without calling the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getInstance());
            builder.setTitle(Cocos2dxHelper.exitTitleText);
            builder.setMessage(Cocos2dxHelper.exitMessageText);
            builder.setPositiveButton(Cocos2dxHelper.okText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Cocos2dxHelper.sendAlarm(2);
					/*渠道SDK*/
                    Sdk.exitGame();
                }
            });
            
            builder.setNegativeButton(Cocos2dxHelper.cancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
            
            return true;
         }
         else {
             return false;
         }
	}

	@Override
	protected void onDestroy() {
		// The service is unbound before super.onDestroy, while Sdk.onDestroy runs after it.
		if (m_serviceConnection != null) {
			unbindService(m_serviceConnection);
			m_bound = false;
		}
		SpeechHelper.doDestroy();
		/*渠道SDK*/
		super.onDestroy();
		Sdk.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CrashManager.register(this, HOCKEYAPP_ID);
		/*渠道SDK*/
		Sdk.onResume();
		
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		/*渠道SDK*/
		Sdk.onPause();
	}
	
	@Override
	protected void onStart() {
	    // Sdk hears start and stop before the superclass does, but resume and pause after it.
	    Sdk.onStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
		Sdk.onStop();
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result goes to Sdk and ImagePickerHelper, then to the superclass.
		Sdk.onActivityResult(requestCode, resultCode, data);
		ImagePickerHelper.onActivityResult(requestCode, resultCode, data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	static {
		// Loads the native game library when the class is first initialized, before any instance
		// exists.
		System.loadLibrary("game");
	}
}
