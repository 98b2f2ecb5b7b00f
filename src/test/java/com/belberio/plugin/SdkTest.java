/*
 * Robolectric tests that call the game's Java Sdk entry points as Lua would and read the answers
 * Lua receives. Those answers are logged as "<function id>:<fields joined by |>", and
 * Game.awaitLua runs the main looper until one appears. Game.start brings up the game with the
 * local SdkServer, so login and role reports make real HTTP requests. PayTest reuses login and
 * LUA.
 */
package com.belberio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dornebex.config.ServerConfig;
import com.dornebex.server.SdkServer;
import com.zendaren.expedition.syzg.apken.Game;
import com.zendaren.expedition.syzg.apken.clientapp;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	/**
	 * The Lua function id passed to Sdk.setCallback; it prefixes every answer.
	 */
	static final int LUA = 7;
	private clientapp game;

	@Before
	public void start() {
		game = Game.start();
		Sdk.setCallback(LUA);
	}

	/** Logs this device in through Sdk as Lua does; returns the fields of Lua's answer. */
	static String[] login(Context context) {
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a device id, the server answers "no device id", as
		// loginIsRefusedWithoutDeviceIdAndFailsWithoutServer checks.
		shadowOf(phone).setDeviceId("356938035643809");
		Sdk.login();
		String[] fields = Game.awaitLua(LUA + ":").split("\\|");
		// Clearing the log makes the caller's next awaitLua wait for a new message instead of
		// matching this login answer.
		ShadowLog.clear();
		return fields;
	}

	@Test
	public void loginAnswersLuaWithTheAccount() {
		String[] fields = login(game);
		assertEquals(LUA + ":SUCCESS", fields[0]);
		assertEquals("guest" + fields[1], fields[2]);
		// The time field is in seconds and must be within 5 of now.
		assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(fields[3]), 5);
		// The token must be 32 lowercase hex digits.
		assertTrue(fields[4].matches("[0-9a-f]{32}"));
	}

	@Test
	public void loginIsRefusedWithoutDeviceIdAndFailsWithoutServer() {
		Sdk.login();
		assertEquals(LUA + ":ERROR|LOGIN|1|no device id", Game.awaitLua(LUA + ":"));

		ShadowLog.clear();
		// Nothing listens on port 1 of localhost, so the request fails inside AsyncHttp instead of
		// getting a server answer.
		ServerConfig.baseUrl = "http://127.0.0.1:1/";
		Sdk.login();
		// A transport error carries no code, so the code field holds a blank.
		assertTrue(Game.awaitLua(LUA + ":").startsWith(LUA + ":ERROR|LOGIN| |"));
	}

	@Test
	public void logoutForgetsTheAccountOnce() {
		login(game);
		Sdk.logout();
		assertEquals(LUA + ":LOGOUT", Game.awaitLua(LUA + ":"));
		ShadowLog.clear();
		Sdk.logout();
		// The first logout cleared the account, so the second one takes the failure branch.
		assertEquals(LUA + ":ERROR|LOGOUT| |Logout failed.", Game.awaitLua(LUA + ":"));
	}

	@Test
	public void userCenterShowsTheAccountOrAsksToLogIn() {
		Sdk.enterPlatform();
		assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
		String uid = login(game)[1];
		Sdk.enterPlatform();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The user-center text is formatted from the account's uname and uid.
		assertEquals("Name: guest" + uid + "\nID: " + uid, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void roleReportIsKeptByTheServer() {
		String uid = login(game)[1];
		Sdk.submitLoginGameRole(1, "r9", "Hero", "12", "s1", "North", "100", "3");
		// A role report sends Lua no answer, so the test polls the server's stored role until it
		// arrives.
		Game.await(() -> SdkServer.role(uid).containsKey("role_id"));
		Map<String, String> role = SdkServer.role(uid);
		assertEquals("Hero", role.get("role_name"));
		assertEquals("12", role.get("role_level"));
		assertEquals("North", role.get("server_name"));
	}

	@Test
	public void eventsGoToAppsFlyer() {
		Sdk.events("level_up", "12");
		// Index 1 is the second entry logged under that tag.
		assertEquals("event level_up {level_up=12}", ShadowLog.getLogsForTag("AppsFlyer").get(1).msg);
	}

	@Test
	public void openWebStartsAViewIntent() {
		Sdk.openWeb("http://example.org/news");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/news", view.getDataString());
	}
}
