/*
 * Registers a new account from a form with nickname, full name, email, password and confirmation,
 * plus an optional profile picture. The picture can come from the camera, from the gallery, or
 * from a Facebook profile URL passed in the launch extras together with the name, email and
 * Facebook id. onSubmitBtnClick validates the fields and starts registrationAsyncTask. That task
 * registers for push messaging, posts the form, and, if no picture was picked, downloads the
 * Facebook one. imagePath is the state they share: onActivityResult or the background task sets
 * it, and onPostExecute uploads it after a successful registration before storing the same session
 * data as sign-in and opening MainActivity. Language names and ids read from the stored
 * "datalanguages" JSON fill an adapter.
 */
package com.lorsaro;

import AsyncTask.UploadProfilePictureAsyncTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CircleTransformation;
import utils.ExifUtil;
import utils.HttpConnection;
import utils.Utils;

public class SignUpActivity extends ActionBarActivity {
    EditText editNickname, editEmail, editPass,editRetypePass, editFullName;
    ImageView user_picture;
    Button btn_signup;
    private DatePicker datePicker;
    private Calendar calendar;
    private int year, month, day;
    /**
     * Holds the decoded picture chosen in onActivityResult.
     */
    private Bitmap bitmapImg=null;

    /**
     * Request codes used to tell camera results from gallery results in onActivityResult.
     */
    protected static final int TAKE_PHOTO_REQUEST = 215;
    private static final int SELECT_IMAGE_REQUEST = 205;
    private ArrayAdapter<CharSequence> langAdapter;
    /**
     * Parallel to langNamesList: the id at index i belongs to the name at index i.
     */
    private List<String> langIdsList;
    private List<CharSequence> langNamesList;
    /**
     * Timestamped file name set when the camera is chosen; onActivityResult rebuilds the same path
     * from it to find the photo.
     */
    private String imageName;
    /**
     * Pixel size from the dimension resource, used for every circular avatar preview.
     */
    private int avatarSize;
    /**
     * Starts as "" and is posted as facebook_id; it's replaced only when launch extras are
     * present.
     */
    private String facebook_id="";
    private GoogleCloudMessaging gcm;
    /**
     * Stays null until a picture is chosen or downloaded; the profile picture is uploaded only
     * when it isn't null.
     */
    private String imagePath=null;
    private String facebookProfilePic=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_screen);
        getSupportActionBar().hide();

        editFullName = (EditText)findViewById(R.id.editFullName);
        editEmail = (EditText)findViewById(R.id.editEmail);
        editNickname = (EditText)findViewById(R.id.editNickname);
        editPass = (EditText)findViewById(R.id.editPass);
        editRetypePass = (EditText)findViewById(R.id.editRetypePass);

        user_picture = (ImageView)findViewById(R.id.user_picture);
        btn_signup = (Button)findViewById(R.id.btn_signup);
        avatarSize =  getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);

        langNamesList=new ArrayList<CharSequence>();
        langIdsList=new ArrayList<String>();
        try {
            // Entries are added inside the loop, so a parse error partway through keeps the
            // languages read before it; a null id or name is stored as "".
            JSONArray langJsonArr=new JSONArray(Utils.getData(SignUpActivity.this, "datalanguages"));
            for(int i=0; i < langJsonArr.length(); i++) {

                JSONObject langObj = langJsonArr.getJSONObject(i);
                String lang_id=langObj.isNull("id") ? "" : langObj.getString("id");
                String lang_name=langObj.isNull("name") ? "" : langObj.getString("name");
                langNamesList.add(lang_name);
                langIdsList.add(lang_id);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        langAdapter=new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item,langNamesList);
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Bundle bundle=getIntent().getExtras();

        // Extras mean the screen was opened with Facebook data, so the form is prefilled and the
        // Facebook picture is loaded as a circular avatar with the default picture as placeholder.
        if(bundle!=null) {
            editFullName.setText(bundle.getString("fullname"));
            editEmail.setText(bundle.getString("email"));
            facebookProfilePic=bundle.getString("profilePic");
            facebook_id=bundle.getString("facebook_id");
            Picasso.with(SignUpActivity.this)
                    .load(facebookProfilePic)
                    .placeholder(R.drawable.ic_cprofile_pic)
                    .resize(avatarSize, avatarSize).centerCrop()
                    .transform(new CircleTransformation())
                    .into(user_picture);
        }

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

        btn_signup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSubmitBtnClick();
            }
        });

        user_picture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage();
            }
        });


    }

    // Shows the date picker dialog
    public void setDate(View view) {
        // Opens the dialog that onCreateDialog builds for id 999.
        showDialog(999);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 999 builds a dialog; any other id returns null.
        if (id == 999) {
            return new DatePickerDialog(this,
                    myDateListener, year, month, day);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view,
                              int year, int month, int day) {
            // DatePicker months are zero-based, so month 2 (March) becomes "03"; day 5 becomes
            // "05".
            String mMonth = String.format("%02d", month + 1).trim();
            String mDay = String.format("%02d", day).trim();
            showDate(year, mMonth, mDay);
        }
    };

    private void showDate(int year, String month, String day) {

    }


    /**
     * The focused view's keyboard is hidden first. Each field group is then checked independently,
     * so several errors can show together, while within the nickname and password groups only the
     * first failing rule is reported.
     */
    private void onSubmitBtnClick(){
        View view = SignUpActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        boolean isOk=true;
        String nicknameTxt = editNickname.getText().toString().trim();
        String emailTxt = editEmail.getText().toString().trim();
        String passTxt = editPass.getText().toString().trim();
        String confimrPassTxt = editRetypePass.getText().toString().trim();
        String fullname = editFullName.getText().toString().trim();
        if(TextUtils.isEmpty(nicknameTxt)){
            editNickname.setError(getString(R.string.field_empty));
            isOk=false;
        }else if (Utils.containsWhiteSpace (nicknameTxt)){
            editNickname.setError(getString(R.string.white_space));
            isOk=false;
        }else if(!nicknameTxt.matches(".*[a-z]+.*")) {
            editNickname.setError(getString(R.string.username_no_characters));
            isOk=false;
    }
        if(TextUtils.isEmpty(fullname)){
            editFullName.setError(getString(R.string.field_empty));
            isOk=false;
        }
        if(TextUtils.isEmpty(emailTxt)){
            editEmail.setError(getString(R.string.field_empty));
            isOk=false;
        }
        if(TextUtils.isEmpty(passTxt)){
            editPass.setError(getString(R.string.field_empty));
            isOk=false;
        }else if(!confimrPassTxt.equals(passTxt)){
            isOk=false;
            editRetypePass.setError(getString(R.string.password_not_match));
        }

        if(isOk) {
            new registrationAsyncTask().execute();
        }
    }



    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera app wrote the photo to the file named in EXTRA_OUTPUT, so the same path is
        // rebuilt from imageName and used for both the preview and the decoded bitmap.
        if (requestCode == TAKE_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            imagePath = Environment.getExternalStorageDirectory() + File.separator + imageName;
            File filePic = new File(imagePath);
            Picasso.with(SignUpActivity.this)
                    .load(filePic).placeholder(R.drawable.ic_cprofile_pic)
                    .resize(avatarSize, avatarSize).centerCrop()
                    .transform(new CircleTransformation())
                    .into(user_picture);
            bitmapImg=Utils.decodeSampledBitmapFromFile(imagePath, 1200,700);
        }else if (requestCode == SELECT_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            // If the picked file can't be decoded, the method returns and any earlier imagePath is
            // kept.
            String picked= Utils.getBitmapFromCameraData(data,this);
            Bitmap bMap = BitmapFactory.decodeFile(picked);
            if(bMap==null)
                return;
            imagePath=picked;
            // The width is fixed at 500 and the height keeps the aspect ratio: a 1000x800 image
            // gives ratio 1.25 and height 400.
            float aspectRatio = bMap.getWidth()/
                    (float) bMap.getHeight();
            int width = 500;
            int height = Math.round(width / aspectRatio);

            Bitmap out = Bitmap.createScaledBitmap(bMap, width, height, false);

            // imagePath still names the original file here, so the rotation is read from its EXIF
            // data; it switches to the resized file only on the next lines.
            out = ExifUtil.rotateBitmap(imagePath, out);
            // Every gallery pick writes to the same image_resize.png in external storage,
            // overwriting the previous one; imagePath then points at that file for the upload.
            File resizedFile = new File(Environment.getExternalStorageDirectory(),"image_resize.png");
            imagePath=resizedFile.getAbsolutePath();

            try {
                OutputStream fOut = new BufferedOutputStream(new FileOutputStream(resizedFile));
                // PNG is lossless, so Android ignores the quality value 90 for this format.
                out.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.flush();
                fOut.close();
                bMap.recycle();
                out.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bitmapImg=out;
            if(bitmapImg!=null)
            {
                // The preview is loaded from the file just written rather than from the bitmap in
                // memory.
                Picasso.with(SignUpActivity.this)
                        .load(resizedFile)
                        .placeholder(R.drawable.ic_cprofile_pic)
                        .resize(avatarSize, avatarSize).centerCrop()
                        .transform(new CircleTransformation())
                        .into(user_picture);
            }
        }
    }

    private void selectImage() {
        final CharSequence[] items = { getString(R.string.profile_take_photo), getString(R.string.profile_from_gallery) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.change_profile));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The chosen option is matched by its label text against the same string resources
                // used to build the items.
                if (items[item].equals(getString(R.string.profile_take_photo))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    imageName = sdf.format(new Date()) + ".jpg";
                    // EXTRA_OUTPUT makes the camera app write the full-size image to this file
                    // instead of returning a thumbnail in the result intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory() + File.separator + imageName)));
                    startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                } else if (items[item].equals(getString(R.string.profile_from_gallery))) {
                    // Picks from the shared images collection through a chooser titled with the
                    // change-profile string.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent,
                            getString(R.string.change_profile)), SELECT_IMAGE_REQUEST);
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((GoogleTracks) getApplication()).getTracker(
                GoogleTracks.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Sign up Activity");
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
        t.setScreenName("Sign up Activity");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Returns the raw response text; passTxt is captured in the background so the stored password
     * matches the one that was posted.
     */
    private class registrationAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        String passTxt;
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SignUpActivity.this,"", getString(R.string.please_wait), true);

        }
        @Override
        protected String doInBackground(String... params) {
            String responseString;
            String pushid=null;
            // Unlike sign-in, there is no connectivity check here and the push id isn't saved; on
            // an IOException pushid stays null and is still posted as register_pushid.
            try {
                gcm = GoogleCloudMessaging.getInstance(SignUpActivity.this);
                pushid = gcm.register("YOUR_GCM_SENDER_ID");
            } catch (IOException e) {
                e.printStackTrace();
            }
            String usernameTxt = editNickname.getText().toString().trim();
            String emailTxt = editEmail.getText().toString().trim();
            passTxt = editPass.getText().toString().trim();
            String fullname = editFullName.getText().toString().trim();

            HttpConnection httpCnx = new HttpConnection(SignUpActivity.this);
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("register_email", emailTxt));
            postParameters.add(new BasicNameValuePair("register_password", passTxt));
            postParameters.add(new BasicNameValuePair("fullName", fullname));
            postParameters.add(new BasicNameValuePair("register_username", usernameTxt));
            postParameters.add(new BasicNameValuePair("facebook_id", facebook_id));
            postParameters.add(new BasicNameValuePair("register_pushid", pushid));
            responseString = httpCnx.doPost("https://api.example/api/v1/user/create", postParameters);
            // Only when no camera or gallery picture was chosen, the Facebook picture is
            // downloaded and saved to internal storage. Setting imagePath in doInBackground is
            // seen by onPostExecute, because AsyncTask publishes background results to the UI
            // thread.
            if(imagePath==null && facebookProfilePic!=null) {
                Bitmap btmp = Utils.DownloadFacebookImage(facebookProfilePic);
                imagePath= Utils.saveToInternalSorage(SignUpActivity.this, btmp);
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Unlike sign-in, the dialog is dismissed without checking whether it is still
            // showing.
            progressDialog.dismiss();
            try {
                JSONObject jObj = new JSONObject(result);
                boolean isOk = Utils.handleObjectData(SignUpActivity.this,jObj);
                if(isOk) {

                    // "data" is read before the code is checked, so a response without a data
                    // object ends in the catch below whatever its error code.
                    JSONObject data = jObj.getJSONObject("data");
                    JSONObject error=jObj.getJSONObject("error");
                    String code=error.isNull("code") ? "" : error.getString("code");
                    // Code "1000" is shown as an existing-username error on the nickname field,
                    // "1001" as an existing-email error on the email field, "0" is success, and
                    // any other code, including a missing one, shows a generic error toast.
                    if(code.equals("1000")) {
                        editNickname.setError(getString(R.string.exist_username));
                    }else if(code.equals("1001")) {
                        editEmail.setError(getString(R.string.exist_email));
                    }else if(code.equals("0")) {
                        // On success the same keys as sign-in are written, in order, so a missing
                        // key stops the chain in the JSONException catch with the earlier values
                        // already stored.
                        Utils.setData(SignUpActivity.this, "is_logged_in", "1");
                        Utils.setData(SignUpActivity.this, "password", passTxt);
                        JSONObject userObj=data.getJSONObject("user");
                        Utils.setUserInfo(SignUpActivity.this, userObj);
                        JSONObject deviceObj=data.getJSONObject("device");
                        Utils.setDeviceInfo(SignUpActivity.this, deviceObj);
                        JSONArray videoFollowingFeeds=data.getJSONArray("videos");
                        Utils.setData(SignUpActivity.this, "datafollowingsvideos", videoFollowingFeeds.toString());
                        JSONArray soundCategories=data.getJSONArray("soundscategories");
                        Utils.setData(SignUpActivity.this, "datasoundscategories", soundCategories.toString());
                        JSONArray followings=data.getJSONArray("follows");
                        Utils.setData(SignUpActivity.this, "datafriends", followings.toString());
                        String nbNotifications=data.getString("notifications");
                        Utils.setData(SignUpActivity.this, "datanbnotifications", nbNotifications);
                        // The upload is started before MainActivity is launched and runs
                        // separately, with this activity as its context.
                        if(imagePath!=null)
                            new UploadProfilePictureAsyncTask(SignUpActivity.this, imagePath).execute();
                        Intent myintent = new Intent(SignUpActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK removes the sign-up screen from the back stack.
                        myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        startActivity(myintent);
                    }else{
                        Utils.showToast(SignUpActivity.this, getString(R.string.error_occurred));
                    }
                }

            } catch (JSONException error) {
                error.printStackTrace();
            }

        }
    }
}
