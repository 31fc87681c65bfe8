/*
 * Lets the user change their password: the save menu action checks the three fields against each
 * other and against the copy kept through Utils.getData under "password", and only if every check
 * passes starts EditPasswordAsyncTask. The task shows a blocking progress dialog, posts the old
 * and new passwords from a background thread, then parses the JSON reply on the UI thread. A "0"
 * error code writes the new password back under the same key and closes the screen. onStart and
 * onStop each send an analytics screen view under the same screen name.
 */
package com.lorsaro;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class EditPasswordActivity extends ActionBarActivity {

    /**
     * Bound in onCreate and read twice: by the save validation in onOptionsItemSelected and again
     * by the task's doInBackground.
     */
    EditText oldPassword;
    EditText newPassword;
    EditText confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.change_password)); // set the top title
        actionBar.setDisplayShowTitleEnabled(true); // show the title element
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        actionBar.setDisplayHomeAsUpEnabled(true);    // show backButton

        actionBar.setHomeButtonEnabled(true);        // make backButton is clickable

        // inputs
        oldPassword = (EditText) findViewById(R.id.oldPassword);
        newPassword = (EditText) findViewById(R.id.newPassword);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);

    }

    /**
     * Sends one screen view each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((GoogleTracks) getApplication()).getTracker(
                GoogleTracks.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Edit Password Activity");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends a second screen view with the same name, so each visible period produces two hits.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Get tracker.
        Tracker t = ((GoogleTracks) getApplication()).getTracker(
                GoogleTracks.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Edit Password Activity");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save_menu resource supplies the action_save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow just closes the screen; the save item validates and may start the upload.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_save:
                // Values are trimmed, so a field holding only spaces counts as empty, and " abc "
                // is compared as "abc".
                final String oldPasswordTxt = oldPassword.getText().toString().trim();
                final String newPasswordTxt = newPassword.getText().toString().trim();
                final String confirmPasswordTxt = confirmPassword.getText().toString().trim();

                // Checks run in a fixed order and break at the first failure, so only one error
                // shows per tap; with the old field empty and the confirmation mismatched, only
                // the old-field error appears.
                if(TextUtils.isEmpty(oldPasswordTxt)){
                    oldPassword.setError(getString(R.string.field_empty));
                    break;
                }

                if(TextUtils.isEmpty(newPasswordTxt)){
                    newPassword.setError(getString(R.string.field_empty));
                    break;
                }

                if(TextUtils.isEmpty(confirmPasswordTxt)){
                    confirmPassword.setError(getString(R.string.field_empty));
                    break;
                }

                // Compares against the locally stored password before any request is made; the
                // server checks again and answers with code "1005" on mismatch.
                if(!oldPasswordTxt.equals(Utils.getData(this,"password"))){
                    oldPassword.setError(getString(R.string.password_old_not_match));
                    break;
                }

                if(!confirmPasswordTxt.equals(newPasswordTxt)){
                    confirmPassword.setError(getString(R.string.password_new_confirm_not_match));
                    break;
                }

                // No arguments are passed; the task reads the field texts again itself.
                new EditPasswordAsyncTask().execute();

                break;

        }
        // Both cases break out of the switch and fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }




    /**
     * The String parameters are unused; the result is the raw response text that onPostExecute
     * parses.
     */
    private class EditPasswordAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        /**
         * Set in doInBackground and kept so onPostExecute can store it once the server confirms.
         */
        String newPwdTxt;

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts; the final true makes it
            // indeterminate.
            progressDialog = ProgressDialog.show(EditPasswordActivity.this, "", getString(R.string.please_wait), true);
        }

        @Override
        protected String doInBackground(String... params) {

            String oldPwdTxt = oldPassword.getText().toString().trim();
            newPwdTxt = newPassword.getText().toString().trim();

            String responseString = "";

            // When offline, a small JSON reply is built locally so onPostExecute takes the same
            // Utils.handleObjectData path without a network call.
            if(!Utils.isOnline()) {
                responseString = "{\"response\":\"false\"}";
            } else{

                HttpConnection httpCnx = new HttpConnection(EditPasswordActivity.this);


                // Form fields sent to the server: the trimmed old password as old_password and the
                // new one as password.
                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("old_password", oldPwdTxt));
                postParameters.add(new BasicNameValuePair("password", newPwdTxt));

                String newURL = "https://videoapp.example/api/v1/user/changePassword";
                responseString = httpCnx.doPost(newURL, postParameters);

            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {

            // The null and isShowing checks keep dismiss from running on a dialog that was never
            // shown or is already closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                JSONObject jObj =   new JSONObject(result);
                // The "error" object is read only when handleObjectData returns true;
                // getJSONObject throws JSONException if the reply has none, which lands in the
                // catch below.
                boolean isOk = Utils.handleObjectData(EditPasswordActivity.this, jObj);
                if(isOk){
                    JSONObject error = jObj.getJSONObject("error");
                    // A null code becomes "", which falls through to the generic error toast.
                    String code = error.isNull("code") ? "" : error.getString("code");
                    if(code.equals("1005")) // --- old password not match
                    {
                        Utils.showToast(EditPasswordActivity.this, getString(R.string.password_old_not_match));
                    }
                    else if(code.equals("0")){
                        // Only on code "0" is the stored password replaced, so the local check in
                        // onOptionsItemSelected matches the new value next time.
                        Utils.setData(EditPasswordActivity.this, "password", newPwdTxt);
                        finish();
                    }
                    else{
                        Utils.showToast(EditPasswordActivity.this, getString(R.string.error_occurred));
                    }
                }

            } catch (JSONException e) {
                // Parse failures are only logged; the dialog is already gone and the screen stays
                // open without a message.
                e.printStackTrace();
            }

        }

    }



}
