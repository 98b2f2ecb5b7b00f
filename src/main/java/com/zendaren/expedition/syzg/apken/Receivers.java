/*
 * Two broadcast receivers for a Cocos2d-x game. AlarmReceiver manages local reminder
 * notifications: an alarm_extra of 2 schedules every entry in the static alarmMap, 1 cancels them
 * along with the shown notification, and 3 shows the text of the entry named by show_type.
 * Scheduled alarms carry alarm_extra 3 and the map key as show_type. Some trigger times depend on
 * values stored in the theskylightPrefsFile preferences. ConnectionReceiver reports the active
 * network type, or -1, to the engine while its activity exists.
 */
package com.zendaren.expedition.syzg.apken;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Receivers {

	public static class AlarmReceiver extends BroadcastReceiver {

		public static final String SHOW_TYPE = "show_type";

		public static final String TAG = "theskylight.AlarmReceiver";

		/**
		 * Keyed by show type 1 to 5. Each Alarm keeps its text id and its last scheduled
		 * PendingIntent, which stopPush needs in order to cancel it. Because the map is static, it
		 * is shared across the process.
		 */
		private static HashMap<Integer, Alarm> alarmMap = new HashMap<Integer, Alarm>();
		/**
		 * Opaque green in ARGB, used for the notification light together with the on and off times
		 * below.
		 */
		private static final int LED_COLOR = 0xFF00FF00;
	    private static final int LED_ON_MS = 300;     //亮的时间
		private static final int LED_OFF_MS = 1000; //灭的时间
		static {
			alarmMap.put(1, new Alarm((int) AlarmManager.INTERVAL_DAY, R.string.alarm_text_1));
			alarmMap.put(2, new Alarm((int) AlarmManager.INTERVAL_DAY, R.string.alarm_text_2));
			alarmMap.put(3, new Alarm(0, R.string.alarm_text_3));
			alarmMap.put(4, new Alarm(0, R.string.alarm_text_4));
			alarmMap.put(5, new Alarm((int) AlarmManager.INTERVAL_DAY, R.string.alarm_text_5));
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of 1 means an intent without alarm_extra cancels all reminders; values
			// other than 1 to 3 are ignored.
			int alarmType = intent.getIntExtra("alarm_extra", 1);
			switch (alarmType) {
			case 1:
				stopPush(context);
				break;
			case 2:
				startPush(context);
				break;
			case 3:
				showNotification(context, intent.getIntExtra(SHOW_TYPE, 0));
				break;
			}
		}

		/**
		 * For each entry, computes the next trigger in local time and registers a broadcast
		 * PendingIntent whose request code is the show type. FLAG_CANCEL_CURRENT cancels any
		 * earlier intent with the same code before the new one is made.
		 */
		public static void startPush(Context context) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Iterator<Map.Entry<Integer, Alarm>> iter = alarmMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, Alarm> entry = iter.next();
				PendingIntent intentPending = null;
				long triggerAtMillis = 0;
				int showType = entry.getKey();
				Alarm alarm = entry.getValue();
				Calendar calendar = Calendar.getInstance();
				// The calendar and the current time are taken fresh for each entry.
				long current = System.currentTimeMillis();
				calendar.setTimeInMillis(current);
				Intent alarmIntent = new Intent("com.belberio.theskylight.AlarmReceiver").putExtra(SHOW_TYPE, showType);
				alarmIntent.putExtra("alarm_extra", 3);
				switch (showType) {
				case 1: {
					intentPending = PendingIntent.getBroadcast(context, showType, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
					// Next 15:00: at 14:59 it fires today, and at 15:00 or later it moves to
					// tomorrow. Milliseconds are not cleared, so the current millisecond part is
					// kept.
					if (hourOfDay >= 15) {
						calendar.add(Calendar.DATE, 1);
					}
					calendar.set(Calendar.HOUR_OF_DAY, 15);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					triggerAtMillis = calendar.getTimeInMillis();
					}
					break;
				case 2:
					intentPending = PendingIntent.getBroadcast(context, showType, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
					int min = calendar.get(Calendar.MINUTE);
					// Next 19:30: at 19:29 it stays today, while at 19:30 or 20:05 it moves to
					// tomorrow.
					if (hourOfDay > 19 || (min >= 30 && hourOfDay == 19)) {
						calendar.add(Calendar.DATE, 1);
					}
					calendar.set(Calendar.HOUR_OF_DAY, 19);
					calendar.set(Calendar.MINUTE, 30);
					calendar.set(Calendar.SECOND, 0);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				case 3:
					// From 09:00 on, this schedules 09:00 tomorrow; before 09:00, it schedules
					// 09:00 today only if arena_times is positive.
					if (calendar.get(Calendar.HOUR_OF_DAY) >= 9)
					{
						calendar.add(Calendar.DATE, 1);
						calendar.set(Calendar.HOUR_OF_DAY, 9);
					}
					else
					{
						int arenaTimes = getIntegerForKey(context, "arena_times", 0);
						if (arenaTimes > 0)
						{
							calendar.set(Calendar.HOUR_OF_DAY, 9);
						}
						else
						{
							// Leaves the switch with intentPending still null, so type 3 is not
							// scheduled in this pass.
							break;
						}
					}
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					intentPending = PendingIntent.getBroadcast(context, showType, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				case 4:
					// The stored value is treated as seconds since the epoch and scaled to
					// milliseconds. A result of 0, or any time not after now, schedules nothing.
					triggerAtMillis = (long) getManorMinTime(context) * 1000;
					if (triggerAtMillis > current) {
						intentPending = PendingIntent.getBroadcast(context, showType, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					}
					break;
				case 5:
						intentPending =
						PendingIntent.getBroadcast(context, showType, alarmIntent, PendingIntent
										.FLAG_CANCEL_CURRENT);
					// Next 12:00, moving to tomorrow from 12:00 onward.
					if (calendar.get(Calendar.HOUR_OF_DAY) >= 12)
					{
						calendar.add(Calendar.DATE, 1);
					}
					calendar.set(Calendar.HOUR_OF_DAY, 12);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					triggerAtMillis = calendar.getTimeInMillis();
					break;
				}
				if (intentPending != null) {
					alarm.intent = intentPending; // 事件列表保存intent
					// Types 1, 2 and 5 repeat daily from their first trigger; types 3 and 4 fire
					// once and need another startPush to be set again.
					if (showType == 1 || showType == 2 || showType == 5) {
						am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, intentPending);
					} else {
						am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, intentPending);
					}
				}
			}
		}

		public static void stopPush(Context context) {
			NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notifyMgr != null) {
				// Id 0 is the only id that showNotification uses, so this removes whichever
				// reminder is showing.
				notifyMgr.cancel(0);
			}
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				Iterator<Map.Entry<Integer, Alarm>> iter = alarmMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Integer, Alarm> entry = iter.next();
					Alarm alarm = entry.getValue();
					if (alarm.intent != null) {
						am.cancel(alarm.intent);
						// Clearing the reference lets a later stopPush skip entries that are no
						// longer scheduled.
						alarm.intent = null;
					}
				}
			}
		}

		private static void showNotification(Context context, int showType) {
			Alarm alarm = alarmMap.get(showType);
			if (alarm != null) {
				CharSequence text = context.getString(alarm.resId);
				// Tapping the notification opens clientapp.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, clientapp.class), 0);
				Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
				notification.ledARGB = LED_COLOR;
				notification.ledOnMS = LED_ON_MS;
				notification.ledOffMS = LED_OFF_MS;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.setLatestEventInfo(context, context.getString(R.string.app_name), text, contentIntent);
				NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notifyMgr != null) {
					// The id is always 0, so a new reminder replaces the one already shown.
					notifyMgr.notify(0, notification);
				}
			}
		}
		public static int getIntegerForKey(Context context, String key, int def) {
			SharedPreferences settings = context.getSharedPreferences("theskylightPrefsFile", Context.MODE_PRIVATE);
			return settings.getInt(key, def);
		}

		public static String getStringForKey(Context context, String key, String def) {
			SharedPreferences settings = context.getSharedPreferences("theskylightPrefsFile", Context.MODE_PRIVATE);
			return settings.getString(key, def);
		}

        /**
         * Returns the smallest nonzero value among manor_cd1 to manor_cd3, or 0 when all are 0.
         * For example, 0, 500 and 300 give min 500 at i=2 and then 300 at i=3.
         */
        public static int getManorMinTime(Context context){
            int min = getIntegerForKey(context, "manor_cd1", 0);
            for (int i = 2; i <= 3; ++i) {
            	int time = getIntegerForKey(context, "manor_cd" + i, 0);
            	if (time != 0 && (min == 0 || time < min))
                {
            		min = time;
            	}
            }
            return min;
        }
		
		private static class Alarm {

			public PendingIntent intent = null;
			public int period = 0;
			public int resId = 0;

			public Alarm(int period, int resId) {
				this.period = period;
				this.resId = resId;
			}
		}
	}

	public static class ConnectionReceiver extends BroadcastReceiver {

		public static final String TAG = "theskylight.ConnectionReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager mgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// ni is null when there is no active network.
			NetworkInfo ni = mgr.getActiveNetworkInfo();
			Log.d(TAG, String.format("network change %s Activity %s",
					Boolean.toString(ni == null),
					Boolean.toString(null != Cocos2dxActivity.getInstance())));
			
			// The engine is notified only while its activity instance exists; otherwise the change
			// is only logged.
			if (null != Cocos2dxActivity.getInstance()) {
				if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
					// A connected network reports its ConnectivityManager type; any other state
					// reports -1.
					Cocos2dxHelper.notifyNetworkType(ni.getType());
				} else {
					Cocos2dxHelper
							.notifyNetworkType(-1);
				}
			}
		}
	}
}
