/*
 * Offers three ways in: a Facebook login button, an email signup screen and a sign-in screen. On
 * Facebook success the token is stored, a Graph "me" request fills the profile fields, and only
 * then CheckIfFbUserExistAsyncTask posts the Facebook id to the server. A known user gets the
 * reply's user, device, feed and notification data saved through Utils and lands in MainActivity
 * on a fresh task. An unknown one is sent to SignUpActivity with the profile fields as extras. The
 * fields are shared state, written by the Graph callback on the main thread before the task reads
 * them.
 */
package com.lorsaro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class SignupOptionsActivity extends ActionBarActivity{
	
	/**
	 * Routes login activity results to the Facebook button's callback; without this forwarding,
	 * onSuccess and onError are never called.
	 */
	CallbackManager callbackManager;
	/**
	 * Filled from the Graph reply in onCompleted and read later by the task, both for the server
	 * post and for the signup extras; optional fields become empty strings, not null.
	 */
	String fbid = null, fullname = null, email = null, gender = null, language = null;
	String profilePic = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		// The SDK is initialised before setContentView because the layout holds a LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.signup_option_layout);

		// Only logs an existing token; it does not skip this screen.
		if(AccessToken.getCurrentAccessToken() != null){
			Log.e("user", "loggdein");
		}
		LoginButton loginButton = (LoginButton) findViewById(R.id.fb_login_button);
		loginButton.setReadPermissions(Arrays.asList("basic_info", "email"));
	    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
	        @Override
	        public void onSuccess(LoginResult loginResult) {
	        	// The raw token string is kept under "fbaccesstoken" before the profile request,
	        	// so it is stored even if that request fails.
	        	String fbAccessToken = loginResult.getAccessToken().getToken();
	        	Utils.setData(SignupOptionsActivity.this, "fbaccesstoken", fbAccessToken);
	            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),new GraphRequest.GraphJSONObjectCallback() {
	                @Override
	                public void onCompleted(JSONObject object, GraphResponse response) {
	                	// A failed request gives no object: the user stays here, as after a login error.
	                	if (object == null) {
	                		Utils.showToast(SignupOptionsActivity.this, "Connection Failure, please try again!");
	                		return;
	                	}
	                    Log.e("Object", object.toString());
	                	try {
	                		fbid = object.getString("id");
							fullname = object.getString("name");
							email = object.isNull("email") ? "" : object.getString("email");
							gender = object.isNull("gender") ? "" : object.getString("gender");
							// Keeps only the language part of the locale, e.g. "fr_FR" becomes
							// "fr"; a locale without an underscore is kept whole.
							language = object.isNull("locale") ? "" : object.getString("locale").split("_")[0];
							// The picture URL is built from the id alone, so no extra request is
							// needed for it.
							profilePic = "https://graph.facebook.com/"+fbid+"/picture?type=large";
						} catch (JSONException e) {
							e.printStackTrace();
						}
	                	// Started only after the fields are set, because the task posts fbid and
	                	// may pass the other fields on to signup.
	                	new CheckIfFbUserExistAsyncTask().execute();
	                }
	            });
	            Bundle parameters = new Bundle();
	            // Names each field the callback reads from the reply.
	            parameters.putString("fields", "id,name,email,gender,locale");
	            request.setParameters(parameters);
	            // Runs off the main thread; onCompleted runs on it once the Graph response arrives.
	            request.executeAsync();
	        }

	        @Override
	        public void onCancel() {
	        }

	        @Override
	        public void onError(FacebookException exception) {
	        	Utils.showToast(SignupOptionsActivity.this, "Connection Failure, please try again!");
	        	exception.printStackTrace();
	        }
	    });
		findViewById(R.id.signup_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignupOptionsActivity.this, SignUpActivity.class);
		    	startActivity(intent);
			}
		});
		findViewById(R.id.login_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignupOptionsActivity.this, SignInActivity.class);
		    	startActivity(intent);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the Facebook login result back to the callback registered in onCreate.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Asks the server whether this Facebook id already has an account and routes accordingly; a
	 * modal progress dialog covers the screen while it runs.
	 */
	private class CheckIfFbUserExistAsyncTask extends AsyncTask<Void, Void, String> {
	    ProgressDialog progressDialog;
	    @Override
	    protected void onPreExecute() {
	    	progressDialog = ProgressDialog.show(SignupOptionsActivity.this, "", SignupOptionsActivity.this.getString(R.string.please_wait), true);
	    }
	    @Override
	    protected String doInBackground(Void... params) {
	    	String responseString=null;
	    	// Offline, nothing is sent and null is returned, which onPostExecute treats as no
	    	// reply.
	    	if(Utils.isOnline()){
	    		try {
					// Registers for push messages first; a failure is only logged, the login post
					// still goes ahead, and on success the id is stored under "pushid".
					GoogleCloudMessaging gcm  = GoogleCloudMessaging.getInstance(SignupOptionsActivity.this);
					String pushid = gcm.register("YOUR_GCM_SENDER_ID");
					Utils.setData(SignupOptionsActivity.this, "pushid", pushid);
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		HttpConnection httpCnx = new HttpConnection(SignupOptionsActivity.this);		        
		        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		        // Only the Facebook id is sent; the reply says whether it belongs to an existing
		        // user.
		        postParameters.add(new BasicNameValuePair("facebook_id",fbid));
		        //Do some Network Request
		        responseString=httpCnx.doPost("https://lorsaro.example/api/v1/user/facebooklogin",postParameters);
	    		
	    	}
	    	return responseString;
	    }
	    @Override
	    protected void onPostExecute(String result) {
	        //process message
	    	if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
	    	}
	    	// No response when offline
	    	if (result == null)
	    		return;
	    	JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				// Utils.handleObjectData decides whether the reply may be used; when it returns
				// false nothing else happens here.
				boolean isOk = Utils.handleObjectData(SignupOptionsActivity.this, jObj);
				if(isOk){
					String isUserExist = jObj.isNull("isUserExist") ? "" : jObj.getString("isUserExist");
					// The value is compared as lower-case text, so "true" and "TRUE" both count; a
					// missing value becomes "" and leads to signup.
					if(isUserExist.toLowerCase().equals("true")){
						JSONObject data = jObj.getJSONObject("data");
						// Marks the local session as logged in; SplashScreenActivity checks this
						// key on the next start.
						Utils.setData(SignupOptionsActivity.this, "is_logged_in", "1");
			    		Utils.setUserInfo(SignupOptionsActivity.this, data.getJSONObject("user"));
			    		Utils.setDeviceInfo(SignupOptionsActivity.this, data.getJSONObject("device"));
			    		// Each list is saved as its JSON text under the same keys
			    		// SplashScreenActivity writes for a logged-in start.
			    		JSONArray videoFollowingFeeds = data.getJSONArray("videos");
			            Utils.setData(SignupOptionsActivity.this,"datafollowingsvideos",videoFollowingFeeds.toString());
			            JSONArray soundCategories = data.getJSONArray("soundscategories");
			            Utils.setData(SignupOptionsActivity.this,"datasoundscategories",soundCategories.toString());
			            JSONArray followings = data.getJSONArray("follows");
			            Utils.setData(SignupOptionsActivity.this,"datafriends",followings.toString());
			            String nbNotifications = data.getString("notifications");
			            Utils.setData(SignupOptionsActivity.this,"datanbnotifications",nbNotifications);
						
			            Intent i = new Intent(SignupOptionsActivity.this, MainActivity.class);
	                    // Clearing the task removes this screen and any earlier ones from the back
	                    // stack, so back from MainActivity does not return here.
	                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}else{
						// An unknown Facebook user goes to signup with the Graph profile fields
						// passed as extras under these keys.
						Intent i = new Intent(SignupOptionsActivity.this, SignUpActivity.class);
		                Bundle bundle = new Bundle();
		                bundle.putString("facebook_id", fbid);
						bundle.putString("fullname", fullname);
						bundle.putString("email", email);
						bundle.putString("gender", gender);
						bundle.putString("language", language);
						bundle.putString("profilePic", profilePic);
						i.putExtras(bundle);
						startActivity(i);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						// Closes this screen behind signup.
						finish();
					}
				}
			} catch (JSONException e) {
				// A reply missing any expected key ends here with only a stack trace, leaving the
				// user on this screen.
				e.printStackTrace();
			}
			
	    		
	    }
	 }
}
