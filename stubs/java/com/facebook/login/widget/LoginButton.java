// Stand-in for the Facebook SDK 4.x (not the real SDK): no sign-in service is contacted. A click succeeds
// with the profile named by the system property "lorsaro.facebook.profile", or fails when none is set.
package com.facebook.login.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginButton extends Button {

	private FacebookCallback<LoginResult> mCallback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (TextUtils.isEmpty(getText())) {
			setText("Log in with Facebook");
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
	}

	/** The stand-in login grants whatever is asked. */
	public void setReadPermissions(List<String> permissions) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	private void logIn() {
		if (mCallback == null) {
			return;
		}
		String profile = System.getProperty(GraphRequest.PROFILE_PROPERTY);
		if (TextUtils.isEmpty(profile)) {
			mCallback.onError(new FacebookException("Connection Failure"));
			return;
		}
		String userId;
		try {
			userId = new JSONObject(profile).getString("id");
		} catch (JSONException e) {
			mCallback.onError(new FacebookException("Invalid profile: " + e.getMessage()));
			return;
		}
		AccessToken token = new AccessToken("fbtoken-" + userId, userId);
		AccessToken.setCurrentAccessToken(token);
		mCallback.onSuccess(new LoginResult(token));
	}
}
