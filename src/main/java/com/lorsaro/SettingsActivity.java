/*
 * Edits the saved email and nickname: onCreate fills the two fields from the values stored by
 * Utils.getData under "email" and "username", and the update menu action writes them back with
 * Utils.setData.
 */
package com.lorsaro;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import utils.Utils;

public class SettingsActivity extends ActionBarActivity {
	EditText editEmail;
	EditText editNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.settings);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		editEmail = (EditText) findViewById(R.id.editEmail);
		editNickname = (EditText) findViewById(R.id.editNickname);
		String email = Utils.getData(SettingsActivity.this, "email");
		// A field is filled only when its stored value is neither null nor empty.
		if (email != null && !email.isEmpty()) {
			editEmail.setText(email);
		}
		String nickname=Utils.getData(SettingsActivity.this, "username");
		if (nickname!=null && !nickname.isEmpty()) {
			editNickname.setText(nickname);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			
			break;
		case R.id.action_update_settings:
			
			String nickname= editNickname.getText().toString().trim();
			// The nickname is always saved, even when it is empty, but the email only when it is
			// not, so clearing the email field keeps the old value.
			Utils.setData(SettingsActivity.this, "username", nickname);
			String email=editEmail.getText().toString().trim();
			if (!email.isEmpty()) {
				Utils.setData(SettingsActivity.this, "email", email);
			}
			Utils.showToast(SettingsActivity.this,
					getString(R.string.update_successfully));
		
			break;

		}
		// Both handled cases still fall through to the superclass and return its result.
		return super.onOptionsItemSelected(item);
	}

}
