/*
 * Lets an existing user sign in with a username and password, then opens MainActivity with the
 * session data the server returns. The submit button and the keyboard's Done action both lead to
 * onSubmitBtnClick, which checks that both trimmed fields are non-empty and then starts
 * signInAsyncTask. The task registers for push messaging and posts the credentials and push id on
 * a background thread. It then parses the JSON reply on the UI thread, and on success stores the
 * user, device, feed, follow and notification data before replacing the task stack with
 * MainActivity. A screen-view hit is sent to analytics in both onStart and onStop.
 */
package com.lorsaro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class SignInActivity extends ActionBarActivity {
    /**
     * Bound in onCreate and read twice: once to validate in onSubmitBtnClick and again inside the
     * background task to build the request.
     */
    EditText editUsername, editPass;
    Button btn_signin;
    /**
     * Assigned again on every sign-in attempt, from the background thread.
     */
    private GoogleCloudMessaging gcm;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_screen);

		getSupportActionBar().hide();

        editUsername = (EditText)findViewById(R.id.editUsername);
        editPass = (EditText)findViewById(R.id.editPassword);
        btn_signin = (Button)findViewById(R.id.btn_signin);

        // Done hides the keyboard and then runs the same submit path as the button; returning true
        // for every action consumes the event even when it isn't Done.
        editPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editPass.getWindowToken(), 0);
                    onSubmitBtnClick();
                }
                return true;
            }

        });

        btn_signin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSubmitBtnClick();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((GoogleTracks) getApplication()).getTracker(
                GoogleTracks.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Record Video");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Get tracker.
        Tracker t = ((GoogleTracks) getApplication()).getTracker(
                GoogleTracks.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Record Video");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Both fields are checked before deciding, so an empty username and an empty password each
     * show their own error at once; a value of only spaces trims to empty and counts as missing.
     */
    private void onSubmitBtnClick(){
        boolean isOk=true;
        String uernameTxt = editUsername.getText().toString().trim();
        String passTxt = editPass.getText().toString().trim();
        if(TextUtils.isEmpty(uernameTxt)){
            editUsername.setError(getString(R.string.field_empty));
            isOk=false;
        }
        if(TextUtils.isEmpty(passTxt)){
            editPass.setError(getString(R.string.field_empty));
            isOk=false;
        }
        if(isOk) {
            new signInAsyncTask().execute();
        }
    }

    /**
     * Takes no input and yields the raw JSON response text, which onPostExecute parses on the UI
     * thread.
     */
    private class signInAsyncTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        /**
         * Filled in the background so that onPostExecute stores exactly the password that was
         * sent.
         */
        String passTxt;
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SignInActivity.this,"", getString(R.string.please_wait), true);

        }
        @Override
        protected String doInBackground(Void... params) {
            // When offline no request is made, and a small JSON object with "response" set to
            // "false" goes down the same onPostExecute path, so Utils.handleObjectData decides how
            // that case is reported.
            boolean haveCnx=Utils.isOnline();
            String responseString=null;
            String pushid=null;
            if(haveCnx) {
                try {
                    // A registration IOException is only logged; pushid then stays null, is still
                    // posted as login_pushid, and isn't saved.
                    gcm = GoogleCloudMessaging.getInstance(SignInActivity.this);
                    pushid = gcm.register("YOUR_GCM_SENDER_ID");
                    Utils.setData(SignInActivity.this, "pushid", pushid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String usernameTxt = editUsername.getText().toString().trim();
                passTxt = editPass.getText().toString().trim();

                HttpConnection httpCnx = new HttpConnection(SignInActivity.this);
                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("login_username", usernameTxt));
                postParameters.add(new BasicNameValuePair("login_password", passTxt));
                postParameters.add(new BasicNameValuePair("login_pushid", pushid));



                responseString = httpCnx.doPost("https://api.example/api/v1/user/login", postParameters);
            }
            else
            {
                responseString = "{\"response\":\"false\"}";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // The isShowing check keeps dismiss from running on a dialog that is no longer shown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                JSONObject jObj=new JSONObject(result);
                // The error code is examined only when Utils.handleObjectData accepts the response
                // object.
                boolean isOk=Utils.handleObjectData(SignInActivity.this,jObj);
                if(isOk) {
                    JSONObject error = jObj.getJSONObject("error");
                    String code = error.isNull("code") ? "" : error.getString("code");
                    // Any code other than "0", including a null code that becomes "", is reported
                    // as a wrong username or password.
                    if (!code.equals("0")) {
                        Utils.showToast(SignInActivity.this, getString(R.string.wrong_username_password));
                    } else {
                        // The values are written one after another, so if a later key such as
                        // "videos" is missing, the JSONException is caught below after the earlier
                        // values are already stored, and MainActivity isn't opened.
                        Utils.setData(SignInActivity.this, "is_logged_in", "1");
                        JSONObject data = jObj.getJSONObject("data");
                        Utils.setData(SignInActivity.this, "password", passTxt);
                        JSONObject userObj = data.getJSONObject("user");
                        Utils.setUserInfo(SignInActivity.this, userObj);
                        JSONObject deviceObj = data.getJSONObject("device");
                        Utils.setDeviceInfo(SignInActivity.this, deviceObj);
                        JSONArray videoFollowingFeeds = data.getJSONArray("videos");
                        Utils.setData(SignInActivity.this, "datafollowingsvideos", videoFollowingFeeds.toString());
                        JSONArray soundCategories = data.getJSONArray("soundscategories");
                        Utils.setData(SignInActivity.this, "datasoundscategories", soundCategories.toString());
                        JSONArray followings = data.getJSONArray("follows");
                        Utils.setData(SignInActivity.this, "datafriends", followings.toString());
                        String nbNotifications = data.getString("notifications");
                        Utils.setData(SignInActivity.this, "datanbnotifications", nbNotifications);
                        Intent i = new Intent(SignInActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK clears the back stack, so Back from
                        // MainActivity doesn't return to this screen.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
