/*
 * Static helpers: the device id sent at login, UTF-8 form encoding for AsyncHttp, and the
 * lowercase-hex MD5 and unwrapped Base64 of a string's UTF-8 bytes.
 */
package com.dornebex.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// When this returns null, AsyncHttp leaves the imei field out of the login form.
		return tm.getDeviceId();
	}

	public static String toURLEncoded(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only wraps the checked
			// exception in an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	public static String getMD5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// Masking lifts the byte to 0..255, so each byte prints as two hex digits. The
				// 16-byte digest gives 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getBase64(String text) {
		try {
			// NO_WRAP keeps the encoded text on one line with no inserted newlines.
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
