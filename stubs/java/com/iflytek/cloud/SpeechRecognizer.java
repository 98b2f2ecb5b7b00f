/* Stand-in for iFlytek's speech recognizer: neither its service nor a microphone can be had here.
 * hear() hands it what the microphone would hear; each word becomes a recognised word, and the
 * recording written on stop is silence as long as the session listened. */
package com.iflytek.cloud;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
	private static final int ERROR_NO_MATCH = 10118;
	private static String heard = "";

	private final HashMap<String, String> params = new HashMap<String, String>();
	private RecognizerListener listener;
	private long startedAt;

	/** What the microphone hears in the next session, words separated by spaces. */
	public static void hear(String words) {
		heard = words.trim();
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			listener.onInit(0);
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public int startListening(RecognizerListener l) {
		listener = l;
		startedAt = System.currentTimeMillis();
		l.onBeginOfSpeech();
		l.onVolumeChanged(Math.min(30, heard.length()));
		return 0;
	}

	public void stopListening() {
		RecognizerListener l = listener;
		if (l == null) {
			return;
		}
		listener = null;
		l.onEndOfSpeech();
		String words = heard;
		heard = "";
		try {
			writeRecording();
			if (words.isEmpty()) {
				l.onError(new SpeechError(ERROR_NO_MATCH, "No speech was heard."));
				return;
			}
			JSONArray ws = new JSONArray();
			for (String word : words.split("\\s+")) {
				ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
			}
			l.onResult(new RecognizerResult(new JSONObject().put("ws", ws).toString()), true);
		} catch (IOException e) {
			l.onError(new SpeechError(20001, "Recording not written: " + e.getMessage()));
		} catch (JSONException e) {
			l.onError(new SpeechError(20002, e.getMessage()));
		}
	}

	// 16-bit PCM at sample_rate: silence for the time the session listened.
	private void writeRecording() throws IOException {
		String path = params.get("asr_audio_path");
		if (path == null) {
			return;
		}
		String rate = params.get("sample_rate");
		long samples = (System.currentTimeMillis() - startedAt) * Integer.parseInt(rate == null ? "16000" : rate) / 1000;
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(new byte[(int) samples * 2]);
		} finally {
			out.close();
		}
	}

	public void cancel() {
		listener = null;
	}

	public boolean destroy() {
		cancel();
		return true;
	}
}
