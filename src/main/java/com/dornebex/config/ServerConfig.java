package com.dornebex.config;

/** The SDK server's address, ending in "/", read from the manifest by SDKEntry.initSDK. */
public class ServerConfig {
	public static String baseUrl;
}
