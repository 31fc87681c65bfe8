/*
 * Shows a collage frame from the app's assets scaled to the screen width, and overlays each of its
 * slots with a tap area, a plus icon and, for multi-slot frames, a number badge. Tapping a slot
 * starts a recorder screen or copies another slot's video, and results are kept in the static
 * arrVideoItem map keyed by 0-based slot index. onResume turns the static isVideoTranscoding,
 * videoImageFinal, thumbnailVideo and mIndex into a map entry and redraws every video view. Once
 * each slot has a video the done item appears, and a background task runs FFmpeg to join the
 * videos and add the frame, then opens PlayRecordedVideo.
 */
package com.lorsaro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.yixia.camera.FFMpegUtils;
import com.yixia.camera.videocollagemodel.CollageItem;
import com.yixia.camera.videocollagemodel.ImageInfo;
import com.yixia.camera.videocollagemodel.VideoItem;

import custom.DynamicImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import utils.Utils;

import widget.CustomVideoView;

public class CollageActivity extends ActionBarActivity{

	private CollageItem mCollageObject;
	private DynamicImageView imgCollage;
	private RelativeLayout mainIv,mainVideoView;
	DisplayMetrics outMetrics;
	/**
	 * Slot index to its video, public and static so it outlives this activity; onDestroy replaces
	 * it with an empty map.
	 */
	public static HashMap<Integer,VideoItem> arrVideoItem =  new HashMap<Integer,VideoItem>();
	public static String videoImageFinal = "",thumbnailVideo = "";
	/**
	 * Slot that the next duplicate or returned recording is stored under.
	 */
	public static int mIndex;
	private MenuItem doneMenu;
	AlertDialog alertDialog;
	/**
	 * 1-based slot labels offered in the duplicate list; oclickListener subtracts 1 to get the map
	 * key back.
	 */
	String[] videoIds;
	private int maxTimeRecord;
	private String audioPath = "";
	public static boolean isVideoTranscoding = false;
	boolean isFromAudio = false;
	/**
	 * Frame pixels per screen pixel, set when the frame image loads; every slot position and size
	 * is divided by it.
	 */
	public static double ratio;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collage);
		mainIv = (RelativeLayout) findViewById(R.id.mainIv);
		mainVideoView = (RelativeLayout) findViewById(R.id.mainVideoView);
		imgCollage = (DynamicImageView) findViewById(R.id.imgCollage);
		Display display = getWindowManager().getDefaultDisplay();
		outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.app_name));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		 Gson gson = new Gson();
		 String strObj = getIntent().getStringExtra("collageObject");
		 mCollageObject = gson.fromJson(strObj, CollageItem.class);
		 // Defaults to 15000 when the caller passes no MAX_TIME; it is forwarded unchanged to the
		 // recorder.
		 maxTimeRecord = getIntent().getIntExtra("MAX_TIME", 15000);
		 
		 // With an audioPath extra, recording goes to the audio-aware recorder and only slot 0's
		 // video keeps its sound.
		 if(getIntent().getExtras().containsKey("audioPath")){
			 isFromAudio = true;
			audioPath = getIntent().getExtras().getString("audioPath");
		 }
		 // The bitmap is decoded only to read the frame's pixel size for the scale calculation.
		 final Bitmap bmp = Utils.getBitmapFromAssets(mCollageObject.getPath(),this);
		 
	     final double imageWidth = bmp.getWidth();
	     final double imageHeight = bmp.getHeight();
	     // Slot overlays are built only in onSuccess, so if the image fails to load, onError
	     // leaves the frame with no tappable slots.
	     Picasso.with(this).load(Uri.parse("file:///android_asset/"+mCollageObject.getPath())).noPlaceholder().noFade()
			.tag(this).into(imgCollage, new Callback() {
				@Override 
				public void onSuccess() {
					
					double Screenwidth = outMetrics.widthPixels;
					// ratio works out to imageWidth / screenWidth; e.g. a 1080-wide frame on a
					// 720-pixel screen gives 1.5, so a slot at x=300 that is 540 wide becomes
					// margin 200 and width 360.
					double newImageHeight  = (imageHeight * Screenwidth)/imageWidth;
					 ratio = (imageHeight)/(newImageHeight);
					 
					final ArrayList<ImageInfo> arrInfo = mCollageObject.getArrImages();
					for(int i=0;i<arrInfo.size();i++){
						final ImageInfo imgInfo = arrInfo.get(i);
						
						ImageView iv = new ImageView(CollageActivity.this);
						iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus));
						iv.setTag(i);
						iv.bringToFront();
						// The click area covers the slot: its width and its height.
						LayoutParams clickAreaParams = new LayoutParams((int)((Double.valueOf(imgInfo.getWidth()))/ratio), (int)((Double.valueOf(imgInfo.getHeight()))/ratio));
						// An invisible view the size of the slot takes the clicks, so the whole
						// slot responds, not just the icon.
						View myView = new View(CollageActivity.this);
						clickAreaParams.topMargin = (int)(imgInfo.getStartingPoint().y/ratio);
						clickAreaParams.leftMargin = (int)(imgInfo.getStartingPoint().x/ratio);
						
						if(Integer.valueOf(mCollageObject.getNbOfImages()) > 1){
							LayoutParams paramTxtview = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
							TextView txtView = new TextView(CollageActivity.this);
							txtView.setText(i+1+"");
							txtView.setTextColor(Color.WHITE);
							txtView.setBackgroundColor(Color.RED);
							txtView.setPadding(15, 15, 15, 15);
							txtView.setGravity(Gravity.CENTER);
							paramTxtview.topMargin = (int)(imgInfo.getStartingPoint().y/ratio);
							paramTxtview.leftMargin = (int)(imgInfo.getStartingPoint().x/ratio); 
							mainIv.addView(txtView,paramTxtview);
						}
						
						LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						// Slot centre in screen pixels; e.g. a 360x360 slot at (200,100) gives
						// (380,280), and the icon's margins become 340,240 after the 40-pixel
						// shift.
						int leftMarginPos = (int)(Double.valueOf(imgInfo.getWidth())/2/ratio) + (int)(imgInfo.getStartingPoint().x/ratio);
						int topMarginPos = (int)(Double.valueOf(imgInfo.getHeight())/2/ratio) + (int)(imgInfo.getStartingPoint().y/ratio);
						params.topMargin = topMarginPos -40;
						params.leftMargin = leftMarginPos -40; 
						mainIv.addView(iv, params);
						mainIv.addView(myView,clickAreaParams);
						// Copied to a final local so each click listener keeps its own slot index.
						final int imageIndex = i;
						myView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The choice dialog only appears when some video already exists
								// and the frame has several slots; otherwise the tap goes straight
								// to recording.
								if(arrVideoItem.size() >0 && Integer.valueOf(mCollageObject.getNbOfImages()) > 1){
									final CharSequence[] items = {"Record New Video","Duplicate Video", "Cancel"};

									AlertDialog.Builder builder = new AlertDialog.Builder(CollageActivity.this);
									builder.setItems(items, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int item) {
											// Choices are matched by their exact text, so the
											// labels in items and these comparisons must change
											// together.
											if (items[item].equals("Record New Video")) {
												Intent i = new Intent();

												if (isFromAudio) {
													i.putExtra("audioPath",
															audioPath);
													i
															.setClass(
																	getApplication(),
																	MediaRecorderWithAudioActivity.class);
												} else {
													i
															.setClass(
																	getApplication(),
																	MediaRecorderActivity.class);
												}

												// The recorder receives the slot index, time limit
												// and scale so its result can be matched to this
												// slot.
												i.putExtra("index", imageIndex);
												i.putExtra("MAX_TIME",
														maxTimeRecord);
												i.putExtra("ratio", ratio);
												startActivity(i);
												dialog.dismiss();
											} else if (items[item]
													.equals("Duplicate Video")) {
												mIndex = imageIndex;
												// Only the other slots' videos can be duplicated
												videoIds = new String[arrVideoItem
														.containsKey(imageIndex) ? arrVideoItem
														.size() - 1 : arrVideoItem
														.size()];
												Set<Integer> keyIntArr = arrVideoItem
														.keySet();
												int m = 0;
												for (Integer k : keyIntArr) {
													if (k != imageIndex) {
														videoIds[m] = (k + 1)
																+ "";
														m++;
													}
												}

												// With no other slot to copy from, no list is shown
												// and the dialog simply closes.
												if (videoIds.length > 0) {
													alertDialog = Utils
															.DialogListview(
																	CollageActivity.this,
																	getLayoutInflater(),
																	videoIds,
																	"Select Video Number",
																	oclickListener);
												}
												dialog.dismiss();
											} else if (items[item]
													.equals("Cancel")) {
												dialog.dismiss();
											}
										}
									});
									builder.show();	
								}else{
									Intent i = new Intent();

									if (isFromAudio) {
										i.putExtra("audioPath",
												audioPath);
										i
												.setClass(
														getApplication(),
														MediaRecorderWithAudioActivity.class);
									} else {
										i
												.setClass(
														getApplication(),
														MediaRecorderActivity.class);
									}

									i.putExtra("index", imageIndex);
									i.putExtra("MAX_TIME",
											maxTimeRecord);
									i.putExtra("ratio", ratio);
									startActivity(i);
								}
							}
						});
					}
				}

				@Override
				public void onError() {

				}
			});
			mainIv.bringToFront();
			
	}
	
	/**
	 * Copies the chosen slot's image, video and size into a new item bound to slot mIndex's layout
	 * info, replacing any video that slot had.
	 */
	private android.widget.AdapterView.OnItemClickListener oclickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  // Old video views are cleared here, and loadAllVideoView clears them again before
			  // rebuilding all of them.
			  mainVideoView.removeAllViews();
			  mainVideoView.removeAllViewsInLayout();
			  int videoId = Integer.valueOf(videoIds[position]) - 1;
			  VideoItem mVideo = new VideoItem(arrVideoItem.get(videoId).getImage(),arrVideoItem.get(videoId).getVideo(),
					  arrVideoItem.get(videoId).getImageWidth(),arrVideoItem.get(videoId).getImageHeight(),mCollageObject.getArrImages().get(mIndex));
			  arrVideoItem.put(mIndex, mVideo);
		      // The done item appears only when the number of filled slots equals the frame's slot
		      // count.
		      if(arrVideoItem.size() == Integer.valueOf(mCollageObject.getNbOfImages())){
		    	  doneMenu.setVisible(true);
				}
		      loadAllVideoView();
			  alertDialog.dismiss();
		}
	};
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_collage, menu);
		// Kept so the done item can be shown later once every slot is filled.
		doneMenu = menu.findItem(R.id.action_done);
		return super.onCreateOptionsMenu(menu);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_done:
				// A new task is started on each press, since an AsyncTask instance can run only
				// once.
				new FFmpegVideoCollageAsync().execute();
				break;
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static state would otherwise carry this collage's videos and flags into the next
		// CollageActivity.
		arrVideoItem = new HashMap<Integer,VideoItem>();
		videoImageFinal = "";
		thumbnailVideo = "";
		mIndex = -1;
		isVideoTranscoding = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A pending result is stored under mIndex, and the flag is cleared so the same result is
		// not added twice on a later resume.
		if(isVideoTranscoding){
			VideoItem mVideo = new VideoItem(videoImageFinal,thumbnailVideo, mCollageObject.getImageWidth(),
					mCollageObject.getImageHeight(), mCollageObject.getArrImages().get(mIndex));
			arrVideoItem.put(mIndex, mVideo);
			if(arrVideoItem.size() == Integer.valueOf(mCollageObject.getNbOfImages())){
				doneMenu.setVisible(true);
			}
			isVideoTranscoding = false;
		}
		// Runs on every resume, so recordings and copies show as playing video in their slots.
		loadAllVideoView();
	}
	
	private void loadAllVideoView() {
		// Returns at once while the map is empty, as on the first resume before ratio has been
		// set.
		if (arrVideoItem.size() > 0) {
			mainVideoView.removeAllViews();
			Set<Integer> keyIntArr = arrVideoItem.keySet();
			// Every video is rebuilt from the map each time, so views never pile up from one
			// refresh to the next.
			for (final Integer i : keyIntArr) {
				ImageInfo imgInfo = mCollageObject.getArrImages().get(i);
				final int videoIndex = i;
				int leftMarginPos = (int) (imgInfo.getStartingPoint().x / ratio);
				int topMarginPos = (int) (imgInfo.getStartingPoint().y / ratio);
				Uri uri = Uri.fromFile(new File(arrVideoItem.get(i).getVideo()));
					CustomVideoView vidview = new CustomVideoView(this);
					vidview.setTag(i);
				 
				int width = (int) (Double.valueOf(imgInfo.getWidth()) / ratio);
				int height = (int) (Double.valueOf(imgInfo.getHeight()) / ratio);
				vidview.setMinimumWidth(width);
				vidview.setMinimumHeight(height);
				vidview.setVideoURI(uri);
				LayoutParams params = new LayoutParams(width, height);
				params.topMargin = topMarginPos;
				params.leftMargin = leftMarginPos;
				vidview.setLayoutParams(params);
				vidview.start();
				vidview.setOnPreparedListener(new OnPreparedListener() {
				    @Override
				    public void onPrepared(MediaPlayer mp) {
				        // In audio mode only slot 0 plays sound, so the other clips are muted.
				        if(isFromAudio && videoIndex != 0)
					        mp.setVolume(0, 0);
				        // Looping keeps every slot playing continuously while the user fills the
				        // others.
				        mp.setLooping(true);
				    }
				});
				mainVideoView.addView(vidview, params);
				if(Integer.valueOf(mCollageObject.getNbOfImages()) > 1){
					LayoutParams paramTxtview = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					TextView txtView = new TextView(this);
					txtView.setText(i+1+"");
					txtView.setTextColor(Color.WHITE);
					txtView.setBackgroundColor(Color.RED);
					txtView.setPadding(15, 15, 15, 15);
					txtView.setGravity(Gravity.CENTER);
					paramTxtview.topMargin = topMarginPos;
					paramTxtview.leftMargin = leftMarginPos; 
					mainVideoView.addView(txtView,paramTxtview);
				}
			}
			mainVideoView.bringToFront();
		}
	}


	/**
	 * Shows a blocking progress dialog, builds the collage on a worker thread, then opens the
	 * player or shows an error toast.
	 */
	private class FFmpegVideoCollageAsync extends AsyncTask<Void,String,Boolean>{
		ProgressDialog progressDialog;
	    String imagePath,finalVersion;
	    String path ;
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(CollageActivity.this, "",
	                "Please Wait", true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try{
		    	 path =  Environment.getExternalStorageDirectory().toString() + "/" + "Lorsaro"+"/Videos/";
		    	 	// The image and video names share one millisecond-timestamp base, so the pair
		    	 	// can be matched.
		    	 	finalVersion = System.currentTimeMillis()+"";
		    		imagePath = finalVersion + ".jpg";
		    		finalVersion = finalVersion + ".mp4";
				    AssetManager assetManager = getAssets();
				    File framePic = new File(path + mCollageObject.getPath());
					// The frame asset is copied to storage only if it is not there yet, since
					// FFmpeg reads it from a file path.
					if (!framePic.exists()) {
						Utils.copyAsset(assetManager, mCollageObject.getPath(), path + mCollageObject.getPath());
					}
					
					    // Joins the slot videos into one output using the frame's size and slot
					    // count; the frame is added only if this step succeeds.
					    boolean success = FFMpegUtils.videoCollageFrame(arrVideoItem,finalVersion,
			    			     mCollageObject.getImageWidth(), mCollageObject.getImageHeight(),path,mCollageObject.getNbOfImages());
			
						if(success){
							result = FFMpegUtils.addFrameToVideo(finalVersion, framePic.getAbsolutePath(), path);
							if(result){
								// The working folder is cleared only after both FFmpeg steps
								// succeed.
								Utils.deleteContents(path);
							}
						}
						
					} catch(Exception e){
						e.printStackTrace();
						// Any exception ends the task with result still false, which leads to the
						// error toast.
						return result;
				    }

			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed first so the dialog is gone whether the work succeeded or failed.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(result){
					mainVideoView.removeAllViews();
					Intent i = new Intent(CollageActivity.this,PlayRecordedVideo.class);
					i.putExtra("imagePath", path + imagePath);
					i.putExtra("path",  path + finalVersion);
					startActivity(i);
					// The collage screen closes after handing off, so Back from the player does
					// not return to a spent collage.
					finish();
				
			}else{
					Utils.showToast(CollageActivity.this,"An Error occured!");
			}
		}
		
	}

}
