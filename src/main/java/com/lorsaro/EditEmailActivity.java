/*
 * Edits the signed-in user's email. The field is prefilled from the locally stored "email". Save
 * sends the trimmed text to the server only if it differs from the stored value. On success the
 * value is stored locally and the screen closes.
 */
package com.lorsaro;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class EditEmailActivity extends ActionBarActivity {

	EditText editMyEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_email);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.email));
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		editMyEmail = (EditText)findViewById(R.id.editMyEmail);
		editMyEmail.setText(Utils.getData(this, "email"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			String newEmail = editMyEmail.getText().toString().trim();
			if (!newEmail.equals(Utils.getData(this, "email"))) {
				new EditEmailAsyncTask().execute();
			}

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the new email and stores it locally once the server reports code "0".
	 */
	private class EditEmailAsyncTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;

		String newEmail;
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(EditEmailActivity.this, "", getString(R.string.please_wait), true);
		}
		@Override
		protected String doInBackground(String... params) {
			String responseString;
			if (!Utils.isOnline()) {
				responseString = "{\"response\":\"false\"}";
			} else {
				// newEmail is set only on the online path. The offline reply lacks an "error"
				// object, so it never reaches the success branch that stores newEmail.
				newEmail = editMyEmail.getText().toString().trim();

				HttpConnection httpCnx = new HttpConnection(EditEmailActivity.this);
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

				postParameters.add(new BasicNameValuePair("new_email", newEmail));
				responseString = httpCnx.doPost("https://api.example/api/v1/user/changeEmail", postParameters);
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			try {
				JSONObject jObj = new JSONObject(result);
				boolean isOk = Utils.handleObjectData(EditEmailActivity.this, jObj);
				if (isOk) {
					JSONObject error = jObj.getJSONObject("error");
					String code = "";
					if (error.isNull("code")) {
						code = "";
					} else {
						code = error.getString("code");
					}
					// A null code becomes "", which is treated as failure like any code other than
					// "0".
					if (!code.equals("0")) {
						Utils.showToast(EditEmailActivity.this, getString(R.string.error_occurred));
					} else {
						Utils.showToast(EditEmailActivity.this, getString(R.string.update_successfully));
						// Updating the stored value makes the next comparison in
						// onOptionsItemSelected use the new email.
						Utils.setData(EditEmailActivity.this, "email", newEmail);
                        finish();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Utils.showToast(EditEmailActivity.this, getString(R.string.error_occurred));
			}
		}
	}
}
