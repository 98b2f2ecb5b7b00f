package com.dornebex.util;

/** The game's ids, read from the manifest by SDKEntry.initSDK. */
public class SDKSettings {
	public static String gameId;
	public static String channelId;
}
