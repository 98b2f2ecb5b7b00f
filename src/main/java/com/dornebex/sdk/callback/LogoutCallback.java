/*
 * SDKEntry.logOut calls Failed when no account is logged in, and Success otherwise.
 */
package com.dornebex.sdk.callback;

public interface LogoutCallback {
	void onLogoutSuccess();

	void onLogoutFailed();
}
