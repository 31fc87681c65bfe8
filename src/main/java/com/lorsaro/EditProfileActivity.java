/*
 * Shows the stored profile (full name, username, email, birthday, language) for editing and sends
 * changes to the server. onCreate fills the fields from Utils.getUserInfo, builds parallel lists
 * of language names and ids from the JSON stored under "datalanguages", and binds the names to the
 * spinner. The spinner listener records the chosen position, which the upload maps back to an id.
 * Email and password are edited in separate activities, and onResume reloads the email so a change
 * made there shows on return. The birthday comes from a managed date dialog with id 999. The save
 * action validates the name fields and starts EditProfileAsyncTask, which on code "0" also stores
 * the values locally.
 */
package com.lorsaro;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class EditProfileActivity extends ActionBarActivity {

    EditText editFullName;
    EditText editUsername;
    /**
     * A TextView, not an EditText: the email is not typed here, and tapping it opens
     * EditEmailActivity.
     */
    TextView editEmail;
    EditText editBirthday;
    Spinner edit_spinner_languages;
    TextView changePasword;
    ImageView changeBirthday;

    /**
     * Parallel lists: index i in both describes the same language, and a spinner position indexes
     * straight into langIdsList.
     */
    private List<CharSequence> langNamesList;
    private List<String> langIdsList;

    private ArrayAdapter<CharSequence> langAdapter;
    /**
     * Starts at 0 and is updated only by the spinner listener; doInBackground reads it to pick the
     * language id.
     */
    private int spinnerPoisitionSelected = 0;

    /**
     * year, month and day are seeded with today's date in onCreate and used only as the picker's
     * initial date; month is zero-based as Calendar returns it.
     */
    private Calendar calendar ;
    private int year;
    private int month;
    private int day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.edit_profile)); // set the top title
        actionBar.setDisplayShowTitleEnabled(true); // show the title element
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        actionBar.setDisplayHomeAsUpEnabled(true);    // show backButton

        actionBar.setHomeButtonEnabled(true);        // make backButton is clickable


        changeBirthday = (ImageView) findViewById(R.id.changeBirthday);
        editFullName = (EditText) findViewById(R.id.editFullName);
        editUsername = (EditText) findViewById(R.id.editNickname);
        editEmail = (TextView) findViewById(R.id.editEmail);
        editBirthday = (EditText) findViewById(R.id.editBirthday);
        edit_spinner_languages = (Spinner) findViewById(R.id.edit_spinner_languages);
        changePasword = (TextView) findViewById(R.id.changePasword);

        // Fills the editable fields from the locally stored user; the email set here is replaced
        // again in onResume.
        User user = utils.Utils.getUserInfo(EditProfileActivity.this);
        editFullName.setText(user.getFullname());
        editUsername.setText(user.getUsername());
        editEmail.setText(user.getEmail());
        editBirthday.setText(user.getBirthday());

        // The picker starts at today's date, not at the stored birthday.
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        langNamesList = new ArrayList<CharSequence>();
        langIdsList = new ArrayList<String>();

        try {

            // Each entry contributes its id and name, with null values stored as "". If parsing
            // fails partway, the entries read so far are kept and the spinner is still built from
            // them.
            JSONArray langJsonArr =  new JSONArray(utils.Utils.getData(this, "datalanguages"));
            for(int i = 0; i < langJsonArr.length(); i++){

                JSONObject langObj = langJsonArr.getJSONObject(i);

                String lang_id = langObj.isNull("id") ? "" : langObj.getString("id");
                String lang_name = langObj.isNull("name") ? "" : langObj.getString("name");

                langNamesList.add(lang_name);
                langIdsList.add(lang_id);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        langAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item,langNamesList);
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edit_spinner_languages.setAdapter(langAdapter);
        // Selects the position whose id equals the stored language id; with ids ["1","2"] and a
        // stored "2", position 1 is selected.
        edit_spinner_languages.setSelection(langIdsList.indexOf(Utils.getData(this, "language")));

        editEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditProfileActivity.this, EditEmailActivity.class);
                startActivity(i);
                // Replaces the default activity transition with a fade for the opened screen.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        changePasword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditProfileActivity.this, EditPasswordActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // The calendar icon and the birthday field both open the same date picker.
        changeBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(v);
            }
        });

        editBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(v);
            }
        });

        edit_spinner_languages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is kept; SaveBtnAction and the task use it later.
                spinnerPoisitionSelected = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    public void setDate(View view) {
        // showDialog makes the activity call onCreateDialog for id 999 the first time and reuse
        // the same dialog afterwards, so the initial date is fixed when the dialog is first built.
        showDialog(999);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 999 gets a dialog; any other id returns null.
        if (id == 999) {
            return new DatePickerDialog(this,
                    myDateListener, year, month, day);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // the picker's month is zero-based
            String mMonth = String.format("%02d",(month+1)).trim();
            // Both parts are zero-padded to two digits: picking 5 March 2001 arrives as month 2,
            // becomes "03" and "05", and shows as "2001-03-05".
            String mDay = String.format("%02d",day).trim();

            showDate(year, mMonth, mDay);
        }
    };

    /**
     * The text written here is what doInBackground later sends as the birthday.
     */
    private void showDate(int year, String month, String day) {
        editBirthday.setText(new StringBuilder()
                .append(year).append("-")
                .append(month).append("-")
                .append(day));
    }

    @Override
    public void onResume(){
        super.onResume();

        // Runs after onCreate as well as on return from EditEmailActivity, so the email shown
        // always comes from the "email" key rather than from getUserInfo.
        editEmail.setText(utils.Utils.getData(this, "email"));

    }

    /**
     * Unlike the password screen, every check runs and isOk accumulates the result, so the name
     * and username fields can both show errors at once.
     */
    private void SaveBtnAction(){

        boolean isOk = true;

        final String fullnameTxt = editFullName.getText().toString().trim();
        final String nicknameTxt = editUsername.getText().toString().trim();

        if(TextUtils.isEmpty(fullnameTxt)){
            editFullName.setError(getString(R.string.field_empty));
            isOk = false;
        }

        // The username checks form a chain: empty first, then whitespace, then the letter rule, so
        // only one username error shows.
        if(TextUtils.isEmpty(nicknameTxt)){
            editUsername.setError(getString(R.string.field_empty));
            isOk = false;
        }
        else if(Utils.containsWhiteSpace(nicknameTxt)){
            editUsername.setError(getString(R.string.white_space));
            isOk = false;
        } else if(!nicknameTxt.matches(".*[a-z]+.*")){
            editUsername.setError(getString(R.string.username_no_characters));
            isOk = false;
        }

        if(isOk){
            new EditProfileAsyncTask().execute();
        }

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
        t.setScreenName("Edit Profile Activity");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends a second screen view under the same name when the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Get tracker.
        Tracker t = ((GoogleTracks) getApplication()).getTracker(
                GoogleTracks.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Edit Profile Activity");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save_menu resource supplies the action_save item that triggers SaveBtnAction.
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
                SaveBtnAction();
                break;

        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * The fields hold the values read in doInBackground so onPostExecute can store exactly what
     * was sent.
     */
    private class EditProfileAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        String fullnameTxt;
        String usernameTxt;
        String birthdatTxt;
        String langId;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(EditProfileActivity.this, "", getString(R.string.please_wait), true);
        }

        @Override
        protected String doInBackground(String... params) {

            fullnameTxt = editFullName.getText().toString().trim();
            usernameTxt = editUsername.getText().toString().trim();
            birthdatTxt = editBirthday.getText().toString().trim();
            // Maps the spinner position to its language id; this needs langIdsList to hold an
            // entry at that position when saving.
            langId = langIdsList.get(spinnerPoisitionSelected);

            String responseString = "";

            // When offline, a small JSON reply is built locally so onPostExecute takes the same
            // Utils.handleObjectData path.
            if(!Utils.isOnline()) {
                responseString = "{\"response\":\"false\"}";
            } else{

                HttpConnection httpCnx = new HttpConnection(EditProfileActivity.this);

                // Form fields sent to the server: birthday, language_id, fullName and
                // new_username.
                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("birthday", birthdatTxt));
                postParameters.add(new BasicNameValuePair("language_id", langId));
                postParameters.add(new BasicNameValuePair("fullName", fullnameTxt));
                postParameters.add(new BasicNameValuePair("new_username", usernameTxt));

                String newURL = "https://videoapp.example/api/v1/user/editProfile";
                responseString = httpCnx.doPost(newURL, postParameters);

            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            try {
                JSONObject jObj =   new JSONObject(result);
                // The "error" object is read only when handleObjectData returns true; a missing
                // one makes getJSONObject throw into the catch below.
                boolean isOk = Utils.handleObjectData(EditProfileActivity.this, jObj);
                if(isOk){
                    JSONObject error = jObj.getJSONObject("error");
                    String code = error.isNull("code") ? "" : error.getString("code");
                    if(code.equals("1000")) // --- username already exists
                    {
                       Utils.showToast(EditProfileActivity.this, getString(R.string.exist_username));
                    }else if(code.equals("0")){
                        Utils.showToast(EditProfileActivity.this, getString(R.string.update_successfully));
                        Utils.setData(EditProfileActivity.this, "username", usernameTxt);
                        Utils.setData(EditProfileActivity.this, "birthday", birthdatTxt);
                        Utils.setData(EditProfileActivity.this, "fullname", fullnameTxt);
                        Utils.setData(EditProfileActivity.this, "language", langId);
                        Utils.showToast(EditProfileActivity.this, getString(R.string.update_successfully));
                    }
                    else{
                        // Any other code, including a null one read as "", shows the generic error
                        // toast.
                        Utils.showToast(EditProfileActivity.this, getString(R.string.error_occurred));
                    }
                }

            } catch (JSONException e) {
                // Parse failures are only logged; the dialog has already been dismissed and no
                // message is shown.
                e.printStackTrace();
            }

        }

    }






}
