/*
 * Robolectric checks of the game activity clientapp. They cover what starting it sets up, how
 * restartApp and openUrl relaunch through an alarm before ending the process, and makeText's
 * toast.
 */
package com.zendaren.expedition.syzg.apken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.ExceptionHandler;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.SpeechHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientappTest {

	@Test
	public void startSetsUpTheGame() {
		clientapp game = Game.start();
		// Idling the main looper lets work posted during start run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(clientapp.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// m_bound is expected to be true once the looper has run.
		assertTrue(game.m_bound);
		assertEquals(Constants.FILES_PATH + "/", Cocos2dxHelper.breakpadPath);
		// The default uncaught-exception handler must be the imported ExceptionHandler, and the
		// engine's breakpad path must be that library's files path plus "/".
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		// The first entry under the "cb_init" tag must be "success".
		assertEquals("success", ShadowLog.getLogsForTag("cb_init").get(0).msg);
		assertTrue(SpeechHelper.getInstance() != null);
	}

	@Test
	public void restartAndOpenUrlRelaunchThroughAlarmThenEndTheProcess() {
		clientapp game = Game.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));

		clientapp.restartApp();
		ShadowAlarmManager.ScheduledAlarm relaunch = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, relaunch.getType());
		assertEquals(clientapp.class.getName(),
				shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
		// After arming the alarm, restartApp is expected to end the app's own process, and the
		// alarm then relaunches the game.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Clearing the kill record makes the next wasKilled check prove that openUrl ends the
		// process too.
		ShadowProcess.clearKilledProcesses();
		clientapp.openUrl("http://example.org/notice");
		Intent browse = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://example.org/notice", browse.getDataString());
		assertNull(browse.getComponent()); // no stock browser here: any browser opens it
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void makeTextShowsAToast() {
		Game.start().makeText("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}
}
