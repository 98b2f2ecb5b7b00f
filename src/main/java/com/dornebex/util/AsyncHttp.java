/*
 * Each call starts its own thread. That thread URL-encodes the params into a form body, POSTs it
 * with 10-second connect and read timeouts, and reads the whole reply body. It then posts exactly
 * one respond call to a Handler on the main looper, so callers such as SDKEntry and its
 * ShHttpResponse handlers can touch the UI inside respond. tag only names the thread.
 */
package com.dornebex.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Posts a form on a background thread and answers on the main thread. */
public class AsyncHttp {

	public interface OnAsyncResponse {
		/** state is the HTTP status, or -1 when no answer came; error then says why. */
		void respond(String data, int state, String error);
	}

	public static void doPostAsync(final int tag, final String url, final HashMap<String, String> params,
			final OnAsyncResponse response) {
		// The Handler is bound to the main looper rather than to the calling thread, so replies
		// land on the UI thread whichever thread called.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread("AsyncHttp-" + tag) {
			@Override
			public void run() {
				String data = null;
				int state = -1;
				String error = null;
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, String> param : params.entrySet()) {
						// Null values are dropped, not sent as "null": {uid=null, type=1} posts
						// just "type=1". HashMap gives no fixed pair order.
						if (param.getValue() != null) {
							form.append(form.length() == 0 ? "" : "&").append(Utils.toURLEncoded(param.getKey()))
									.append("=").append(Utils.toURLEncoded(param.getValue()));
						}
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					state = conn.getResponseCode();
					// From status 400 up, the body comes on the error stream, where getInputStream
					// would throw. getErrorStream can return null, which the loop treats as an
					// empty body.
					InputStream in = state < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; in != null && (n = in.read(buf)) > 0;) {
						body.write(buf, 0, n);
					}
					data = body.toString("UTF-8");
					// A non-200 answer still hands over its body as data, with state set and an
					// error text such as "HTTP 500".
					if (state != 200) {
						error = "HTTP " + state;
					}
				} catch (Exception e) {
					// A failure before the status is read leaves state at -1 and data null. A
					// failure while reading the body keeps the status but leaves data null.
					error = e.toString();
				}
				// The anonymous Runnable can only capture final locals, so the results are copied
				// first.
				final String d = data;
				final int s = state;
				final String err = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						response.respond(d, s, err);
					}
				});
			}
		}.start();
	}
}
