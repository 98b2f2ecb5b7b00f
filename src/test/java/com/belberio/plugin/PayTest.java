/*
 * Robolectric tests of the pay flow, from Lua's Sdk.pay through PayActivity and its payment page,
 * against the server that Game.start launches. Each test logs in first, so orders can carry a real
 * uid. order waits until PayActivity has either toasted a refusal or loaded the payment page.
 */
package com.belberio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dornebex.payment.DefaultPayChannel;
import com.dornebex.sdk.PayActivity;
import com.dornebex.sdk.PayJsBridge;
import com.sdk.thirdproject.R;
import com.zendaren.expedition.syzg.apken.Game;
import com.zendaren.expedition.syzg.apken.clientapp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Lua messages are logged as "<function id>:<text>", so this prefix picks out the answers sent
	 * to SdkTest's callback id.
	 */
	private static final String LUA = SdkTest.LUA + ":";
	private clientapp game;
	private String uid;

	@Before
	public void start() {
		game = Game.start();
		Sdk.setCallback(SdkTest.LUA);
		// Field 1 of Lua's login answer is the uid.
		uid = SdkTest.login(game)[1];
	}

	/** Lua's Sdk.pay, then the PayActivity it starts, once pay_ini has answered. */
	private PayActivity order(String payer, String price) {
		Sdk.pay(payer, "guest" + payer, "r9", "Hero", "12", "s1", "North", "G-77", price, "Gems", "gems_60");
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), started.getComponent().getClassName());
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, started).setup().get();
		// pay_ini answers asynchronously: a refusal shows a toast and no page, and an accepted
		// order loads the page. Waiting for either one lets both tests use this helper.
		Game.await(() -> ShadowToast.shownToastCount() > 0
				|| shadowOf((WebView) pay.findViewById(R.id.pay_webview)).getLastLoadedUrl() != null);
		return pay;
	}

	/** The payment page's Pay button, as its script calls the bridge. */
	private static void tapPay(PayActivity pay) {
		WebView page = pay.findViewById(R.id.pay_webview);
		// The tap is only valid once the accepted order's page is loaded. It then calls the "sdk"
		// bridge the way the page's script does.
		assertEquals("file:///android_asset/html/en/payment.html", shadowOf(page).getLastLoadedUrl());
		((PayJsBridge) shadowOf(page).getJavascriptInterface("sdk")).pay();
	}

	@Test
	public void unpaidThenPaidOrderAnswersLua() {
		PayActivity pay = order(uid, "6.00");
		tapPay(pay);
		assertEquals(LUA + "ERROR|PAY|" + DefaultPayChannel.CODE_UNPAID + "|unpaid", Game.awaitLua(LUA));
		// After the unpaid result, PayActivity finishes itself.
		assertTrue(pay.isFinishing());

		// Clearing the log keeps awaitLua from matching the first order's ERROR message.
		ShadowLog.clear();
		DefaultPayChannel.setPaid(true);
		try {
			tapPay(order(uid, "6.00"));
		} finally {
			// Resetting in finally keeps the static paid flag from leaking into later tests, even
			// if the order throws.
			DefaultPayChannel.setPaid(false);
		}
		assertEquals(LUA + "MESSAGE|PAY|6.00", Game.awaitLua(LUA));
	}

	@Test
	public void refusedOrderShowsTheServersReason() {
		order("12345", "6.00");
		// 12345 is not the logged-in uid, so pay_ini is refused and the server's reason becomes
		// the toast.
		assertEquals("unknown uid", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		order(uid, "0");
		assertEquals("bad pay_money", ShadowToast.getTextOfLatestToast());
		// SdkTest.login cleared the log, so an empty log proves the refused orders sent Lua
		// nothing.
		assertTrue(Game.lua().isEmpty());
	}
}
