/*
 * Immutable holder for the four strings SDKEntry.login reads from the server's JSON reply ("uid",
 * "uname", "time", "token"). The constructor sets every field once, and the getters only read them
 * afterwards.
 */
package com.dornebex.login;

/** The account the SDK's server logged in. */
public class LoginResult {
	private final String uid;
	private final String uname;
	private final String timeStamp;
	private final String token;

	public LoginResult(String uid, String uname, String timeStamp, String token) {
		this.uid = uid;
		this.uname = uname;
		this.timeStamp = timeStamp;
		this.token = token;
	}

	public String getUid() {
		return uid;
	}

	public String getUname() {
		return uname;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getToken() {
		return token;
	}
}
