// Stand-in for the Facebook SDK 4.x (not the real SDK): logging out forgets the current token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

	private static LoginManager sInstance;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
