/*
 * Robolectric tests of the game's reminder alarms, back-key exit dialog and network broadcasts.
 * Reminders are told apart by the "show_type" extra of each alarm's PendingIntent. The tests
 * expect types 1, 2 and 5 to repeat daily, type 3 to fire once, and type 4 to follow the manor
 * times. The at helper starts the game, shifts the default time zone so local time is exactly the
 * given hour, and stores arena tries and manor times in the game's preferences before the alarms
 * are computed.
 */
package com.zendaren.expedition.syzg.apken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private static final long HOUR = 3600_000L;
	private static final long DAY = 24 * HOUR;
	private clientapp game;

	/**
	 * Starts the game with the arena and manor settings given, in a time zone where it is now
	 * exactly hour:00 (app code reads the real clock). Returns now.
	 */
	private long at(int hour, int arenaTimes, long... manorSeconds) {
		game = Game.start();
		long now = System.currentTimeMillis();
		// Worked example: if it is 13:20 UTC now and hour is 8, then 8:00 minus 13:20 is -5:20,
		// and floorMod makes that 18:40.
		long offset = Math.floorMod(hour * HOUR - now, DAY);
		// Offsets over 12 hours are folded back: 18:40 becomes -5:20, and 13:20 UTC minus 5:20
		// reads as 8:00 local.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "game"));
		// The manor times are epoch seconds, stored as manor_cd1, manor_cd2 and so on in order.
		SharedPreferences.Editor prefs = game.getSharedPreferences("theskylightPrefsFile", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < manorSeconds.length; i++) {
			prefs.putInt("manor_cd" + (i + 1), (int) manorSeconds[i]);
		}
		// commit writes synchronously, so the values are stored before any alarm is computed.
		prefs.putInt("arena_times", arenaTimes).commit();
		return now;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
	}

	private Map<Integer, ScheduledAlarm> scheduled() {
		Map<Integer, ScheduledAlarm> byType = new HashMap<>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// An alarm without the extra maps to key 0. Two alarms with the same type keep only
			// the last one.
			byType.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("show_type", 0), alarm);
		}
		return byType;
	}

	@Test
	public void backKeyOkSchedulesRemindersAndExits() {
		// A manor time 5400 seconds (1.5 hours) from now.
		long manor = System.currentTimeMillis() / 1000 + 5400;
		// 8:00 local, one arena try left, and manor times of manor + 60, manor and 0.
		long eight = at(8, 1, manor + 60, manor, 0);
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Exit game", shadowOf(dialog).getTitle().toString());
		assertEquals("Exit game?", shadowOf(dialog).getMessage().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Map<Integer, ScheduledAlarm> byType = scheduled();
		// From 8:00, type 1 is expected at 15:00, type 2 at 19:30, type 3 at 9:00, type 5 at
		// 12:00, and type 4 at the earlier manor time. Each is checked to within one second.
		assertEquals(eight + 7 * HOUR, byType.get(1).getTriggerAtMs(), 1000);
		assertEquals(eight + 11 * HOUR + HOUR / 2, byType.get(2).getTriggerAtMs(), 1000);
		assertEquals(eight + HOUR, byType.get(3).getTriggerAtMs(), 1000);
		assertEquals(manor * 1000, byType.get(4).getTriggerAtMs(), 1000);
		assertEquals(eight + 4 * HOUR, byType.get(5).getTriggerAtMs(), 1000);
		for (int daily : new int[] {1, 2, 5}) {
			assertEquals(AlarmManager.INTERVAL_DAY, byType.get(daily).getIntervalMs());
		}
		// Type 3 fires once, while types 1, 2 and 5 repeat every day.
		assertEquals(0, byType.get(3).getIntervalMs());
		// Confirming the dialog finishes the activity.
		assertTrue(game.isFinishing());
	}

	@Test
	public void backKeyCancelKeepsPlaying() {
		game = Game.start();
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(game.isFinishing());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void arenaAndManorRemindersFollowTheirRules() {
		// 10:00 local, one arena try, and a single manor time already a minute past.
		long ten = at(10, 1, System.currentTimeMillis() / 1000 - 60);
		// Asks the app to schedule its reminders.
		Cocos2dxHelper.sendAlarm(2);
		shadowOf(Looper.getMainLooper()).idle();
		Map<Integer, ScheduledAlarm> byType = scheduled();
		assertEquals(ten + DAY - HOUR, byType.get(3).getTriggerAtMs(), 1000); // past 9:00: the next day at 9:00
		assertNull(byType.get(4)); // harvest time passed
		assertEquals(ten + 2 * HOUR, byType.get(5).getTriggerAtMs(), 1000);

		// sendAlarm(1) clears the alarms again, as firedReminderNotifiesAndStopCancelsAll checks,
		// so the second round starts empty.
		Cocos2dxHelper.sendAlarm(1);
		shadowOf(Looper.getMainLooper()).idle();
		long manor = System.currentTimeMillis() / 1000 + 600;
		// A fresh game at 8:00 with no arena tries and manor times 0 and manor.
		at(8, 0, 0, manor);
		Cocos2dxHelper.sendAlarm(2);
		shadowOf(Looper.getMainLooper()).idle();
		byType = scheduled();
		assertNull(byType.get(3)); // before 9:00 with no arena tries left
		assertEquals(manor * 1000, byType.get(4).getTriggerAtMs()); // the first field is free
		// Only types 1, 2, 4 and 5 are scheduled.
		assertEquals(4, byType.size());
	}

	@Test
	public void firedReminderNotifiesAndStopCancelsAll() throws Exception {
		game = Game.start();
		Cocos2dxHelper.sendAlarm(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Fires type 2's PendingIntent by hand, as AlarmManager would.
		scheduled().get(2).operation.send(game, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// The reminder is expected as notification id 0, with alarm_text_2 as its ticker and a
		// content intent that reopens clientapp.
		Notification shown = shadowOf(manager).getNotification(0);
		assertEquals(game.getString(R.string.alarm_text_2), shown.tickerText.toString());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(clientapp.class.getName(), open.getComponent().getClassName());

		Cocos2dxHelper.sendAlarm(1);
		shadowOf(Looper.getMainLooper()).idle();
		// sendAlarm(1) removes the shown notification as well as every scheduled alarm.
		assertNull(shadowOf(manager).getNotification(0));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void networkChangeTellsTheEngineItsType() {
		game = Game.start();
		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("networkType:" + ConnectivityManager.TYPE_WIFI, Game.awaitLua("networkType:"));

		// With no active network, the reported type is expected to be -1.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// The earlier wifi message already matches the prefix "networkType:", so the test reads
		// the newest message instead of waiting on the prefix.
		assertEquals("networkType:-1", Game.lua().get(Game.lua().size() - 1));
	}
}
