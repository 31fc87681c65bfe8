/*
 * Shows a splash layout, waits one second, then asks the server to initialise and picks the next
 * screen from the reply and local flags. When the reply is accepted the language list is stored. A
 * user logged in both on the server and locally gets feed, sound, follow, notification and user
 * data saved and goes to MainActivity. Others go to SignupOptionsActivity if "isfirstime" has been
 * stored, and otherwise to WelcomeTourActivity. The splash then finishes itself.
 */
package com.lorsaro;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class SplashScreenActivity extends ActionBarActivity{
	
	/**
	 * Back is ignored while this is true; PrefetchData clears it only when the device is offline.
	 */
	private boolean disableBackbtn = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen_layout);
		getSupportActionBar().setTitle(getString(R.string.please_wait));
		
		// The one-second delay keeps the splash visible before the request starts.
		new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
            	new PrefetchData().execute();
            }
		}, 1000);
		
	}
	/*
	 * To disable back btn in splash screen
	 * 
	*/
	@Override
	public void onBackPressed() {
		if(!disableBackbtn){
			super.onBackPressed();
			super.finish();
		}
	}
	private class PrefetchData extends AsyncTask<Void, Void, String> {
		
		
	    //before making http calls    
	    @Override
	    protected void onPreExecute() {
	        
	    }
	    @Override
	    protected String doInBackground(Void... arg0) {
	    	String responseString=null;
	    	if(Utils.isOnline()){
	    		
	    		
	    		
	    		HttpConnection httpCnx = new HttpConnection(SplashScreenActivity.this);		        
		        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		        
		        //Do some Network Request
		        responseString=httpCnx.doPost("https://lorsaro.example/api/v1/user/initialize",postParameters);
	    	}else{
	    		// Offline, back becomes usable and a local reply with response "false" is parsed
	    		// instead of a server answer, so onPostExecute never gets null.
	    		disableBackbtn = false;
	    		responseString = "{\"response\":\"false\"}";
	    	}
	    	return responseString;
	    }
	    @Override
	    protected void onPostExecute(String result) {
	        //process message
	    	try {
				JSONObject jObj = new JSONObject(result);
				boolean isOk = Utils.handleObjectData(SplashScreenActivity.this, jObj);
				if(isOk){
						JSONObject data = jObj.getJSONObject("data");
						JSONArray languages = data.getJSONArray("language");
						Utils.setData(SplashScreenActivity.this, "datalanguages", languages.toString());
						// isLoggedIn is read as text; Boolean.valueOf gives true only for "true"
						// in any letter case, and anything else gives false.
						boolean isloggedin = Boolean.valueOf(jObj.getString("isLoggedIn"));
						String is_local_loggedin = Utils.getData(SplashScreenActivity.this, "is_logged_in");
						// Both the server's session and the local "is_logged_in" key, set at
						// login, must be present to skip the login screens.
						if(isloggedin && is_local_loggedin != null){
							JSONArray videoFollowingFeeds = data.getJSONArray("videos");
							Utils.setData(SplashScreenActivity.this, "datafollowingsvideos", videoFollowingFeeds.toString());
							JSONArray soundCategories = data.getJSONArray("soundscategories");
							Utils.setData(SplashScreenActivity.this, "datasoundscategories", soundCategories.toString());
							JSONArray follows = data.getJSONArray("follows");
							Utils.setData(SplashScreenActivity.this, "datafriends", follows.toString());
							String nbNotifications = data.getString("notifications");
							Utils.setData(SplashScreenActivity.this, "datanbnotifications", nbNotifications);
							Utils.setUserInfo(SplashScreenActivity.this, data.getJSONObject("user"));
							Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
							SplashScreenActivity.this.startActivity(i);
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}else{
							
							// Any stored value, whatever it is, counts as having seen the tour.
							String is_firstTime = Utils.getData(SplashScreenActivity.this, "isfirstime");
							if(is_firstTime != null){
								Intent i = new Intent(SplashScreenActivity.this, SignupOptionsActivity.class);
								SplashScreenActivity.this.startActivity(i);
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							}else{
								Intent i = new Intent(SplashScreenActivity.this, WelcomeTourActivity.class);
								SplashScreenActivity.this.startActivity(i);
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							}
							
						}
						// Finishes only when the reply was accepted; a rejected reply or a JSON
						// error leaves the splash open.
						SplashScreenActivity.this.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    }
	 }
}
