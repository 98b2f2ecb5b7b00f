/*
 * Drives SpeechHelper through start, stop and cancel actions against the iFlytek and Lua-bridge
 * stubs, and checks playback through ShadowMediaPlayer. Each test starts the game and registers
 * Lua function 11 for results and 12 for volume. What a session hears is set beforehand with
 * SpeechRecognizer.hear.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.iflytek.cloud.SpeechRecognizer;
import com.zendaren.expedition.syzg.apken.Game;
import com.zendaren.expedition.syzg.apken.clientapp;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpeechHelperTest {
	private clientapp game;

	@Before
	public void start() {
		game = Game.start();
		SpeechHelper.setResultFunc(11);
		SpeechHelper.setVolumeFunc(12);
	}

	/**
	 * The main looper has to be idled so that work SpeechHelper posts for the action runs before
	 * the assertions.
	 */
	private static void action(int action) {
		SpeechHelper.setSpeachAction(action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordingGivesTheHeardTextToLua() throws Exception {
		Cocos2dxHelper.backgroundMusicPlaying = true;
		SpeechRecognizer.hear("hello world");
		action(1);
		assertFalse(Cocos2dxHelper.isBackgroundMusicPlaying());
		// The stub reports volume as min(30, length of the heard text); "hello world" has 11
		// characters, so the message is "12:11".
		assertEquals("12:11", Game.awaitLua("12:"));
		// The stub writes silence for as long as the session listened, so sleeping sets a lower
		// bound on the file size. At 8000 samples per second and 2 bytes per sample, 1100 ms gives
		// at least 1100 × 8 × 2 = 17600 bytes.
		Thread.sleep(1100);
		action(2);
		// The stub returns each space-separated word as its own entry, and the result joins them
		// with no space.
		assertEquals("11:helloworld|2", Game.awaitLua("11:"));
		assertEquals("helloworld", SpeechHelper.getResultText());
		File recording = new File(SpeechHelper.getAudioPath());
		assertTrue(recording.length() >= 1100 * 8000 / 1000 * 2);
		assertTrue(Cocos2dxHelper.isBackgroundMusicPlaying());
	}

	@Test
	public void cancelledRecordingGivesNoResultAndUnheardSpeechAnEmptyOne() {
		// Music that was off at the start has to stay off after the session, unlike the first
		// test, where it is resumed.
		Cocos2dxHelper.backgroundMusicPlaying = false;
		SpeechRecognizer.hear("hello");
		action(1);
		// Action 3 cancels, so the stub drops its listener and stopping later yields neither a
		// result nor an error.
		action(3);
		assertTrue(Game.lua().stream().noneMatch(message -> message.startsWith("11:")));
		// With nothing heard, the stub reports error 10118 instead of a result, yet Lua still gets
		// a result call with empty text.
		SpeechRecognizer.hear("");
		action(1);
		action(2);
		assertEquals("11:|0", Game.awaitLua("11:"));
		assertFalse(Cocos2dxHelper.isBackgroundMusicPlaying());
	}

	@Test
	public void playbackReportsItsEndOrStopsOnTheSamePath() throws Exception {
		String voice = new File(game.getFilesDir(), "voice.amr").getAbsolutePath();
		// The registered media is 1000 ms long with no preparation delay, so completion fires once
		// the looper has advanced 1000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		SpeechHelper.setPlayEndFunc(13);
		SpeechHelper.playVoice(voice);
		assertTrue(Game.lua().stream().noneMatch(message -> message.startsWith("13:")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("13:", Game.awaitLua("13:"));

		ShadowLog.clear();
		SpeechHelper.playVoice(voice);
		// Starting a new playback has to leave the finished first player in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// A play call for the path that is already playing stops it, and the end is reported at
		// once, with no time advanced.
		SpeechHelper.playVoice(voice);
		assertEquals("13:", Game.awaitLua("13:"));
	}
}
