// Stand-in for the Facebook SDK 4.x (not the real SDK): the token of the current (stand-in) login.
package com.facebook;

public final class AccessToken {

	private static AccessToken sCurrentAccessToken;

	private final String mToken;
	private final String mUserId;

	public AccessToken(String token, String userId) {
		mToken = token;
		mUserId = userId;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		sCurrentAccessToken = accessToken;
	}

	public String getToken() {
		return mToken;
	}

	public String getUserId() {
		return mUserId;
	}
}
