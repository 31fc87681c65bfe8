/*
 * Shows the signed-in user's own profile from locally stored user data: it fills the header names
 * and counts and embeds a grid of that user's videos. Tapping the avatar opens a dialog to take a
 * camera photo or pick a gallery image. The result comes back through onActivityResult, matched by
 * the request code that selectImage passed. The image is then shown as a circular avatar and its
 * file path is handed to an upload task. The options menu opens profile editing or, after
 * confirmation, runs logoutAsyncTask, which posts the logout and then wipes local session data.
 */
package com.lorsaro;

import AsyncTask.UploadProfilePictureAsyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.User;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

import utils.CircleTransformation;
import utils.ExifUtil;
import utils.HttpConnection;
import utils.Utils;

public class UserProfileFragment extends Fragment {

	public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";

	/**
	 * One shared decelerating curve, so every header element eases in the same way.
	 */
	private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

	private View vUserDetails;
	private View vUserStats;
	private View vUserProfileRoot;
	private ImageView ivUserProfilePhoto;
	/**
	 * Pixel size read from a dimension resource in onCreateView and used as both width and height
	 * for every avatar resize, so it must be set before any image is loaded.
	 */
	private int avatarSize;

	private TextView followersNb, followingNb, postNb;
	private TextView txtFullname, txtUsername;
	private Button btnEditProfile;
	
	private User me;
	private LinearLayout lvFollowers, lvFollowing;
	/**
	 * When true, animateUserProfileHeader does nothing at all.
	 */
	private boolean lockedAnimations = false;

	private long profileHeaderAnimationStartTime = 0;
	/**
	 * Holds the last decoded or resized picked image; only its null check decides whether an
	 * upload starts.
	 */
	private Bitmap bitmapImg = null;
	/**
	 * Written when the camera option is chosen and read again on the camera result to rebuild the
	 * same external storage path that was given to the camera app.
	 */
	private String imageName = "";
	private final int[] my_ICONS = {R.drawable.tab1_selector, R.drawable.tab2_selector};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_user_profile, container, false);
		
		// Without this call, onCreateOptionsMenu is not invoked for this fragment.
		setHasOptionsMenu(true);

		// Loaded first because the video grid and every header field below read from it.
		me = Utils.getUserInfo(getActivity());
		getFragmentManager().beginTransaction().replace(R.id.fragmentVideos, new UserGridVideoFragment().newInstance(me.getUsername())).commit();
		

		lvFollowers = (LinearLayout) view.findViewById(R.id.lvfollowers);
		lvFollowing = (LinearLayout) view.findViewById(R.id.lvfollowing);
		
		txtFullname = (TextView) view.findViewById(R.id.txtFullname);
		txtUsername = (TextView) view.findViewById(R.id.txtUsername);
		postNb = (TextView) view.findViewById(R.id.postNb);
		followersNb = (TextView) view.findViewById(R.id.followersNb);
		followingNb = (TextView) view.findViewById(R.id.followingNb);
		
		// On this own-profile screen the follow button is hidden and the edit button shown in its
		// place.
		view.findViewById(R.id.btnFollow).setVisibility(View.GONE);
		ivUserProfilePhoto = (ImageView) view.findViewById(R.id.ivUserProfilePhoto);
		vUserDetails = view.findViewById(R.id.vUserDetails);
		btnEditProfile = (Button) view.findViewById(R.id.btnEditProfile);
		btnEditProfile.setVisibility(View.VISIBLE);
		vUserStats = view.findViewById(R.id.vUserStats);
		vUserProfileRoot = view.findViewById(R.id.header);

		avatarSize = getActivity().getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);
		
		postNb.setText(me.getPosts());
		followersNb.setText(me.getNbfollowers());
		followingNb.setText(me.getNbfollowings());
		txtUsername.setText("@" + me.getUsername());
		txtFullname.setText(me.getFullname());
		// With an empty photo string the layout's default image stays. Otherwise Picasso shows the
		// placeholder while loading, then crops to an avatarSize square and rounds it with
		// CircleTransformation.
		if(!me.getPhoto().equals("")){
			Picasso.with(getActivity()).load(me.getPhoto()).placeholder(R.drawable.ic_profile_white)
		      .resize(avatarSize, avatarSize).centerCrop().transform(new CircleTransformation()).into(ivUserProfilePhoto);
		}
		
		ivUserProfilePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});
		
		btnEditProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EditProfileActivity.class);
				startActivity(intent);
			}
		});
		
		lvFollowers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the list only when the stored count parses to more than zero, so "0" does
				// nothing. The username sent comes from the stored "username" entry, not from me.
				if (Integer.valueOf(me.getNbfollowers()) > 0) {
					Intent intent = new Intent(getActivity(), ListUsersActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("type", "followers");
					bundle.putString("username", Utils.getData(getActivity(), "username"));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		// Same rule as the followers row, with type "following" and the following count.
		lvFollowing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Integer.valueOf(me.getNbfollowings()) > 0) {
					Intent intent = new Intent(getActivity(), ListUsersActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("type", "following");
					bundle.putString("username", Utils.getData(getActivity(), "username"));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		return view;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads the stored user so counts and names changed elsewhere, such as after posting or
		// editing the profile, appear when returning here.
		me = Utils.getUserInfo(getActivity());
		
		txtUsername.setText("@" + me.getUsername());
		txtFullname.setText(me.getFullname());
		followingNb.setText(me.getNbfollowings());
		postNb.setText(me.getPosts());
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.user_profile_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch falls through to return true, so any item, even an unknown one, is reported
		// as handled.
		switch (item.getItemId()) {
			case R.id.action_edit_profile:
				Intent intent = new Intent(getActivity(), EditProfileActivity.class);
				startActivity(intent);
				break;
			case R.id.action_logout:
				// Logout needs confirmation: only the positive button starts logoutAsyncTask, and
				// the null listener on the negative button just dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle("");
				builder.setMessage(R.string.are_u_sure_logout);
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						new logoutAsyncTask().execute();
					}
				});
				builder.setNegativeButton(getString(R.string.no), null);
				AlertDialog dialog = builder.create();
				dialog.show();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Each view starts shifted up by its own current height. A view not yet laid out has height 0
	 * and does not slide.
	 */
	private void animateUserProfileHeader() {
		if (!lockedAnimations){
			profileHeaderAnimationStartTime = System.currentTimeMillis();

			vUserProfileRoot.setTranslationY(-vUserProfileRoot.getHeight());
			ivUserProfilePhoto.setTranslationY(-ivUserProfilePhoto.getHeight());
			vUserDetails.setTranslationY(-vUserDetails.getHeight());
			vUserStats.setAlpha(0);

			// Each slide lasts 300 ms; the avatar starts 100 ms after the header and the details
			// 200 ms after it. The stats fade starts at 400 ms and ends at 600 ms. A
			// ViewPropertyAnimator runs without an explicit start(), so the first three chains
			// play as well.
			vUserProfileRoot.animate().translationY(0).setDuration(300).setInterpolator(INTERPOLATOR);
			ivUserProfilePhoto.animate().translationY(0).setDuration(300).setStartDelay(100).setInterpolator(INTERPOLATOR);
			vUserDetails.animate().translationY(0).setDuration(300).setStartDelay(200).setInterpolator(INTERPOLATOR);
			vUserStats.animate().alpha(1).setDuration(200).setStartDelay(400).setInterpolator(INTERPOLATOR).start();
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		// Camera result: the path is rebuilt from imageName exactly as in selectImage. The file is
		// displayed at once, and the sampled decode (bounds 1200 by 700) serves only as a
		// readability check before the original file path is uploaded.
		if (requestCode == 215 && resultCode == Activity.RESULT_OK) {
			String imageCameraPath = Environment.getExternalStorageDirectory().toString() + File.separator + imageName;
			File filePic = new File(imageCameraPath);
			Picasso.with(getActivity()).load(filePic).resize(avatarSize, avatarSize).centerCrop().transform(new CircleTransformation()).into(ivUserProfilePhoto);
			bitmapImg = Utils.decodeSampledBitmapFromFile(imageCameraPath, 1200, 700);
			if (bitmapImg != null) {
				new UploadProfilePictureAsyncTask(getActivity(), imageCameraPath).execute();
			}
		}  else if (requestCode == 205 && resultCode == Activity.RESULT_OK) {
			
			// Gallery result: the picked item is resolved to a file path and decoded at full size.
			String imagePath = Utils.getBitmapFromCameraData(data, getActivity());
			
			Bitmap bMap = BitmapFactory.decodeFile(imagePath);
			// An image that cannot be read from its path, such as a cloud-only one, changes nothing.
			if (bMap == null) {
				return;
			}
			// The width is fixed at 500 and the height keeps the ratio. For example, 4000 by 3000
			// gives 1.333, and 500 / 1.333 rounds to 375.
			float aspectRatio = bMap.getWidth() / (float) bMap.getHeight();
			int width = 500;
			int height = Math.round(width / aspectRatio);
	        
			Bitmap out = Bitmap.createScaledBitmap(bMap, width, height, false);
			// The original path is passed so ExifUtil can work from the source file, while the
			// bitmap rotated is the scaled one.
			out = ExifUtil.rotateBitmap(imagePath, out);
	
	        // A fixed name, so each pick overwrites the previous resized file.
	        File resizedFile = new File(Environment.getExternalStorageDirectory(),"image_resize"+".png");
	        try{
	            OutputStream fOut = new BufferedOutputStream(new FileOutputStream(resizedFile));
	            out.compress(Bitmap.CompressFormat.PNG, 90, fOut);
	            fOut.flush();
	            fOut.close();
	            // Both bitmaps are recycled once written, and out stays non-null. The check below
	            // therefore only records whether writing succeeded, because the catch sets out to
	            // null and skips display and upload.
	            bMap.recycle();
	            out.recycle();
	        }catch(Exception e){e.printStackTrace(); out = null;}
			bitmapImg = out;
			if (bitmapImg != null) {
				// Loads from the written file, since the bitmap in memory has already been
				// recycled.
				Picasso.with(getActivity()).load(resizedFile).resize(avatarSize, avatarSize).centerCrop().transform(new CircleTransformation()).into(ivUserProfilePhoto);
				new UploadProfilePictureAsyncTask(getActivity(), resizedFile.getAbsolutePath()).execute();
			}
		}
	}
	

	/**
	 * Inner, non-static task whose callbacks call the fragment's getActivity, so the fragment must
	 * still be attached when they run.
	 */
	public class logoutAsyncTask extends AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String responseString;
			if (!Utils.isOnline()) {
				// The same fallback body is used offline and on any exception, so onPostExecute
				// parses it like a server reply and leaves the decision to Utils.handleObjectData.
				responseString = "{\"response\":\"false\"}";
			} else {
				try {
					HttpConnection httpCnx = new HttpConnection(getActivity());
					ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					// Posts with an empty parameter list.
					responseString = httpCnx.doPost("https://app-backend.example/api/v1/user/logout", postParameters);
				} catch (Exception ex) {
					ex.printStackTrace();
					responseString = "{\"response\":\"false\"}";
				}
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any exception in parsing or in the steps below is printed, and nothing else happens.
			try {
				JSONTokener jsonTokener = new JSONTokener(result);
				JSONObject jsonObject = new JSONObject(jsonTokener);
				boolean isOk = Utils.handleObjectData(getActivity(), jsonObject);
				if (isOk) {

					
					// A separate try, so a failure in the Facebook logout or in clearing
					// loginPrefs still lets the local wipe and redirect go ahead.
					try {
						FacebookSdk.sdkInitialize(getActivity()
								.getApplicationContext());
						LoginManager.getInstance().logOut();
						SharedPreferences preferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.clear();
						editor.commit();
						
					} catch (Exception ex) {ex.printStackTrace();}

					
					// This code is to retain the datalanguages but clear the rest of the data
					String languages = Utils.getData(getActivity(), "datalanguages");
					// The languages value must be read before this call, which would remove it
					// along with everything else.
					Utils.clearAllData(getActivity());
					Utils.setData(getActivity(), "datalanguages", languages);
					
					// go back to login page
					Intent myintent = new Intent(getActivity(), SignupOptionsActivity.class);
					// These flags clear the existing task, so Back cannot return to the profile
					// after logout.
					myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(myintent);

				} else {
					Utils.showToast(getActivity(), getActivity().getString(R.string.error_occurred));
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private void selectImage() {

		// The choice is matched below by comparing labels, so both entries must stay distinct
		// strings.
		final CharSequence[] items = {getString(R.string.profile_take_photo), getString(R.string.profile_from_gallery)};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.change_profile));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		        
		    	if (items[item].equals(getString(R.string.profile_take_photo))) {

		            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            // A timestamp name with one-second resolution, so two shots in the same second
		            // would share one file.
		            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		            imageName = sdf.format(new Date()) + ".jpg";
		            intent.putExtra(MediaStore.EXTRA_OUTPUT,
		                    Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + imageName)));
		            // The camera writes straight to the file given in EXTRA_OUTPUT, and
		            // onActivityResult reads it back under code 215.
		            startActivityForResult(intent, 215);

		        } else if (items[item].equals(getString(R.string.profile_from_gallery))) {

		            // The gallery picker, wrapped in a chooser and answered under code 205.
		            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		            intent.setType("image/*");
		            startActivityForResult(Intent.createChooser(intent, getString(R.string.change_profile)), 205);
		        }
		    }
		});
		builder.show();
	}



}
