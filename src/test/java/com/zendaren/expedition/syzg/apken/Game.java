package com.zendaren.expedition.syzg.apken;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dornebex.server.SdkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android starts its launcher activity, with the SDK server stand-in running. */
public final class Game {
	private Game() {
	}

	public static clientapp start() {
		try {
			SdkServer.start(SdkServer.PORT);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), clientapp.class.getName());
		return Robolectric.buildActivity(clientapp.class, launcher).create().start().resume().get();
	}

	/** What Lua has received so far, as the Lua bridge stand-in logs it. */
	public static List<String> lua() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper until Lua has received a message starting with prefix; returns it. */
	public static String awaitLua(String prefix) {
		String[] found = new String[1];
		await(() -> {
			for (String message : lua()) {
				if (message.startsWith(prefix)) {
					found[0] = message;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static void await(BooleanSupplier condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out; log: " + lua(), System.nanoTime() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
