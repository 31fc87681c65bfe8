/*
 * Lists the sounds for one category, passed in as JSON, and opens the recording screen for a
 * tapped sound. Category "0" shows local sounds: on first run it copies the bundled .wav assets to
 * external storage and saves their list as JSON, and after that it reads that JSON back. Any other
 * category is fetched from the server page by page as the list scrolls to its end, with minId as
 * the paging cursor and loadingMore blocking overlapping requests. Remote sounds are downloaded
 * into the shared sounds folder before the recording screen opens. All loaded rows live in
 * arr_sound, which each adapter wraps and every task appends to.
 */
package com.lorsaro;

import AsyncTask.SoundHistoryLogAsyncTask;

import adapter.ListSoundAdapter;
import adapter.ListSoundAdapter.Action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;

import model.Category;
import model.InstaFeed;
import model.Sound;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import utils.HttpConnection;
import utils.Utils;

/**
 * Implements the adapter callback so play and stop taps on a row come back here through
 * itemPressed.
 */
public class ListSoundActivity extends ActionBarActivity implements ListSoundAdapter.SoundRowAdapterCallback{

	
	InstaFeed  instaObject;
	public static ListView lvSounds;
	ArrayList<Sound> arr_sound = new ArrayList<Sound>();
	public static MediaPlayer mp;
	ListSoundAdapter adapter;
	/**
	 * Paging cursor holding the id of the last sound received; "-1" means no page has arrived yet
	 * or the last page was empty, and scroll paging then stays off.
	 */
	private String maxId="";
	/**
	 * True while a server page request is running, so repeated onScroll calls do not start a
	 * second request.
	 */
	private boolean loadingMore=false; 
	/**
	 * Index of the row whose status is PLAY, or -1 when none is.
	 */
	private int posRow=-1;
	private String minId="-1";
	/**
	 * Created on the main thread with the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_list);
		
		lvSounds=(ListView)findViewById(R.id.list);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Create your video");
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);		
		lvSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// Local sounds are already on the device, so the recording screen opens at once
				// with the sound serialized as JSON and the folder path.
				if(arr_sound.get(position).getIslocal()){
					Gson gsonConverter = new Gson();
					String soundObject = gsonConverter.toJson(arr_sound.get(position));
					Intent i=new Intent();
					i.putExtra("soundObject", soundObject);
					i.putExtra("folderpath", Environment.getExternalStorageDirectory().toString()+"/"+"Lorsaro"+"/sounds/");
					i.setClass(getApplication(), Recording.class);
					startActivity(i);
				}else{
					String audioFile = Environment.getExternalStorageDirectory().toString()+"/"+"Lorsaro"+"/sounds/"+Utils.getFileNameFromUrl(arr_sound.get(position).getPath());
					File myFile = new File(audioFile);
					// A remote sound counts as cached when a file with its URL's file name is in
					// the sounds folder; otherwise it is downloaded first, and the task opens the
					// recording screen itself when done.
					if(!myFile.exists()){
						downloadAudioAsyncTask audioDownloadAsyncTask = new downloadAudioAsyncTask(arr_sound.get(position).getPath(), position);
						audioDownloadAsyncTask.execute();
					}else{
						Gson gsonConverter = new Gson();
						String soundObject = gsonConverter.toJson(arr_sound.get(position));
						Intent i=new Intent();
						i.putExtra("soundObject", soundObject);
						i.putExtra("folderpath", Environment.getExternalStorageDirectory().toString()+"/"+"Lorsaro"+"/sounds/");
						i.setClass(getApplication(), Recording.class);
						startActivity(i);
					}
				}
				
			}
		});
		
		// The category arrives as a Gson-serialized JSON string, and its catid picks which loader
		// runs below.
		String gson= getIntent().getStringExtra("categoryObject");
   	 	Gson gsonConverter= new Gson();
   	 	final Category categoryObj = gsonConverter.fromJson(gson, Category.class);
   	 	

   	 	lvSounds.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				view.requestLayout();
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// For example first=10 and visible=5 with total=15 means the last row is on
				// screen, so the next page is asked for.
				int lastInScreen = firstVisibleItem + visibleItemCount;
	            // Paging runs only for server categories and only after a first page has set
	            // minId.
	            if((lastInScreen == totalItemCount) && !(loadingMore) && !categoryObj.getCatid().equals("0") && !minId.equals("-1")){
	            	LoadDynamicSoundPlayer ldsp = new LoadDynamicSoundPlayer(categoryObj.getCatid());
	                ldsp.execute();
		       }
			}
		});
		
		findViewById(R.id.create_audio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListSoundActivity.this,AddSoundActivity.class);
				intent.putExtra("redirectToRecordVideo", true);
				startActivity(intent);
			}
		});
		findViewById(R.id.search_sound).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListSoundActivity.this,SearchSoundActivity.class);
				startActivity(intent);				
			}
		});
		
		
   	 	if(categoryObj.getCatid().equals("0")){
   	 		LoadFreeSoundPlayer ldsp = new LoadFreeSoundPlayer();
        	ldsp.execute();
   	 	}else{
   	 		LoadDynamicSoundPlayer ldsp = new LoadDynamicSoundPlayer(categoryObj.getCatid());
        	ldsp.execute();
   	 	}
	}
	
	/**
	 * Downloads one remote sound into the sounds folder, then opens the recording screen for the
	 * row at lvPosition.
	 */
	private class downloadAudioAsyncTask extends AsyncTask<Void, String, Boolean> {
		ProgressDialog progressDialog;
   		String urlPath;
   		int lvPosition;

   		File audioFile;
		String soundsFolder =  Environment.getExternalStorageDirectory()+"/Lorsaro/sounds/";

   		public downloadAudioAsyncTask(String _url, int _lvPosition) {
   			this.urlPath = _url;
   			this.lvPosition=_lvPosition;
   		}
		@Override
		protected void onPreExecute() {
			this.progressDialog = ProgressDialog.show(ListSoundActivity.this, "", getString(R.string.Downloading_sound_wait), true);
		}

		@Override
		protected Boolean doInBackground(Void... v) { 
			String audioName = Utils.getFileNameFromUrl(urlPath);
			audioFile = new File(soundsFolder+audioName);
			boolean success=false;
			
			// The folder is created first, since the file cannot be created or written inside a
			// missing directory.
			File direct = new File(Environment.getExternalStorageDirectory()+"/Lorsaro", "sounds");

			if(!direct.exists()) {
			      direct.mkdirs();
			}
			try {
				if(!audioFile.exists()){
					 audioFile.createNewFile();
				}
				URL u = new URL(urlPath);
				InputStream stream = u.openStream();
				FileOutputStream fos = new FileOutputStream(audioFile);
				// copied as it comes: a reply may not give its length
				Utils.copy(stream, fos);
				success=true;
			} catch(FileNotFoundException e) {
				success=false;
			} 
			catch (IOException e) {
				success=false;
			}
			if(!success){
				audioFile.delete(); // else the next tap would take the empty or partial file for the sound
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (this.progressDialog!=null && this.progressDialog.isShowing()){
				this.progressDialog.dismiss();
			}
			if(result){
				Gson gsonConverter = new Gson();
				String soundObject = gsonConverter.toJson(arr_sound.get(lvPosition));
				
				Intent i=new Intent();
				i.putExtra("soundObject", soundObject);
				i.putExtra("folderpath", Environment.getExternalStorageDirectory().toString()+"/"+"Lorsaro"+"/sounds/");
				i.setClass(getApplication(), Recording.class);
				startActivity(i);
			}else{
				Utils.showToast(ListSoundActivity.this,getString(R.string.error_occurred));
			}
		}
	}
	@Override
	public void itemPressed(Action action,int position) {
		if(action==Action.PLAY){
			if(posRow!=-1){
				arr_sound.get(posRow).setStatus(Action.STOP);
			}
			posRow=position;
			arr_sound.get(position).setStatus(Action.PLAY);
			//write the soundhistorylog
			if(!arr_sound.get(position).getIslocal()){
				SoundHistoryLogAsyncTask soundAsycnTask = new  SoundHistoryLogAsyncTask(this,arr_sound.get(position).getSoundId());
			}
		}else if (action==Action.STOP){
			posRow=-1;
			arr_sound.get(position).setStatus(Action.STOP);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Loads the local sound list, copying assets on first use and reading the saved JSON
	 * afterwards.
	 */
	private class LoadFreeSoundPlayer extends AsyncTask<Void, String, Boolean> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			this.progressDialog = ProgressDialog.show(ListSoundActivity.this, "", getString(R.string.loading_sound), true);
		}

		@Override
		protected Boolean doInBackground(Void... v) { 
			
			boolean result = false;
			String audioVersion = Utils.getData(ListSoundActivity.this, "audioversion");
			try {
				// The copy branch runs only when no "audioversion" is stored; any stored value
				// leads to reading the saved list.
				if(audioVersion==null && audioVersion!="v1"){
					AssetManager mngr = getApplication().getAssets();
					String root = Environment.getExternalStorageDirectory().toString()+"/"+"Lorsaro"+"/sounds";
					result= copyAssetFolder(mngr, "audio", root);
				}else{
					loadAudioSounds();
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (this.progressDialog!=null && this.progressDialog.isShowing()){
				this.progressDialog.dismiss();
			}
			if(result){
				// The version is stored only after success, so a failed copy is tried again on the
				// next visit.
				Utils.setData(ListSoundActivity.this, "audioversion","v1");
				adapter=new ListSoundAdapter(ListSoundActivity.this, arr_sound);
				adapter.setCallback(ListSoundActivity.this);
				lvSounds.setAdapter(adapter);
			}else{
				Toast.makeText(ListSoundActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches one page of sounds for a category from the server and appends it to arr_sound.
	 */
	private class LoadDynamicSoundPlayer extends AsyncTask<Void, String, String> {
		
		ProgressDialog progressDialog;
		private String categoryId;
		
		public LoadDynamicSoundPlayer(String _categoryID){
			this.categoryId=_categoryID;
		}
		@Override
		protected void onPreExecute() {
			this.progressDialog = ProgressDialog.show(ListSoundActivity.this, "", getString(R.string.please_wait), true);
			loadingMore=true;
		}

		@Override
		protected String doInBackground(Void... v) { 
			String result = "";
			// Offline or failed requests yield a JSON string shaped like a failed server reply, so
			// onPostExecute handles every outcome through the same parsing path.
			if(!Utils.isOnline()){
				result="{\"response\":\"false\"}";
			}else{
				try{
					String response = "";	
					HttpConnection httpCnx = new HttpConnection(ListSoundActivity.this);
					
					ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					
					// After the first page, the last id received goes along as sound_id; for
					// example, if the previous page ended with id 42, this request sends
					// sound_id=42.
					if(!minId.equals("-1")){
						postParameters.add(new BasicNameValuePair("sound_id",minId));
					}
					
					postParameters.add(new BasicNameValuePair("category_id",categoryId));
					
					response = httpCnx.doPost("https://sounds.example/api/v1/sound/getSoundsPerCategory",postParameters);
					result=response;
			    }catch (Exception ex) {
			    	ex.printStackTrace();
			    	result ="{\"response\":\"false\"}"; 
		        }
			}
	        return  result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (this.progressDialog!=null && this.progressDialog.isShowing()){
				this.progressDialog.dismiss();
			}
			try{
				JSONTokener jsonTokener = new JSONTokener(result);
				JSONObject jsonObject = new JSONObject(jsonTokener);
				boolean isOk =Utils.handleObjectData(ListSoundActivity.this, jsonObject);
				if(isOk){
					JSONObject data = jsonObject.getJSONObject("data");
					JSONArray jArray = data.getJSONArray("sounds");
					// An empty page resets the cursor, which turns off further scroll paging.
					if((jArray.length())==0){
						minId="-1";
					}
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						Sound cat = new Sound(json_data.getString("id"), json_data.getString("path"), json_data.getString("title"),json_data.getString("uploadedby"),false,Action.STOP);
						arr_sound.add(cat);
						// The last sound of the page becomes the cursor for the next request.
						if(i==(jArray.length()-1)){
							minId=json_data.getString("id");
						}
					 }
					// The adapter is rebuilt over the whole list, so the first visible row and its
					// pixel offset are saved first and restored afterwards to keep the scroll
					// position.
					adapter = new ListSoundAdapter(ListSoundActivity.this,arr_sound);
					adapter.setCallback(ListSoundActivity.this);
					int index = lvSounds.getFirstVisiblePosition();
					View v = lvSounds.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();

					lvSounds.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					lvSounds.setSelectionFromTop(index, top);
				}
			}catch(Exception ex){
				ex.printStackTrace();
				Toast.makeText(ListSoundActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
				}
			// Cleared after success or error, so paging can resume.
			loadingMore=false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The up arrow in the action bar just closes this screen.
	        case android.R.id.home:
	        	finish();
	            break;
	        default:
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads the list saved by copyAssetFolder, but only when arr_sound is empty, so a second call
	 * adds no duplicates. A JSON error leaves whatever rows were already added, and the list is
	 * returned as is.
	 */
	private ArrayList<Sound> loadAudioSounds(){
		if(arr_sound.size()==0){
			String jsonTxt = Utils.readFromFile(getApplicationContext().getFilesDir().getAbsolutePath()+"/sounds_"+"v1"+".json");
			JSONArray objArr;
			try {
				objArr = new JSONObject(jsonTxt).getJSONArray("mediasounds");
				for (int i = 0; i < objArr.length(); i++) {
					JSONObject soundObj = objArr.getJSONObject(i);
					// Saved entries hold only title and path, so id "0", the user name and the
					// local flag are filled in here.
					Sound mysound = new Sound("0",soundObj.getString("path"),soundObj.getString("title"),"sample_user",true,Action.STOP);
					arr_sound.add(mysound);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arr_sound;
	}
	
	/**
	 * Builds {"mediasounds":[{"title":...,"path":...}, ...]}, the shape loadAudioSounds reads
	 * back; other Sound fields are dropped.
	 */
	public JSONObject makJsonObject(ArrayList<Sound> arr) throws JSONException
	{   
	  JSONArray jsonArray = new JSONArray(); 
	  for(int i=0; i<arr.size();i++){
		  JSONObject obj = new JSONObject();
		  try{
			  obj.put("title", arr.get(i).getTitle());
			  obj.put("path",arr.get(i).getPath());
			}catch (JSONException e) {
				e.printStackTrace();
			}
		  jsonArray.put(obj);	  
	  }    
	  JSONObject finalobject = new JSONObject();
	  finalobject.put("mediasounds", jsonArray);
	  return finalobject;
	}

	
	/*copyAssetFolder*/
	private boolean copyAssetFolder(AssetManager assetManager,
			String fromAssetPath, String toPath) {
		boolean isMoved =false;
		
		try {
			// Files in the asset folder whose names do not contain ".wav" are skipped.
			String[] files = assetManager.list(fromAssetPath);
			new File(toPath).mkdirs();
			isMoved = true;
			for (String filename : files) {
				if(filename.contains(".wav")){
					// The stored name uses hyphens for spaces and lower case, while the title
					// keeps the original: "Big Drum.wav" becomes path "big-drum.wav" with title
					// "Big Drum".
					String newfilename= filename.replace(" ", "-");
					newfilename= newfilename.toLowerCase();
					if (!new File(fromAssetPath+"/"+filename).exists()){
						// The &= makes a single failed copy turn the whole result false.
						isMoved &= Utils.copyAsset(assetManager, fromAssetPath+"/"+filename,toPath+"/"+newfilename);
					}
					String title=filename.replace(".wav", "");
					Sound	sound = new Sound("0",newfilename,title,"sounds.example",true,Action.STOP);
					arr_sound.add(sound);
				}
			}
			try {
				JSONObject obj = makJsonObject(arr_sound);
				
				// The saved list goes to app-internal storage, named to match the "v1" version key
				// stored on success.
				File myJsonFile = new File(getApplicationContext().getFilesDir().getAbsolutePath()+"/sounds_"+"v1"+".json");
				if(!myJsonFile.exists()){
					myJsonFile.createNewFile();
				}else{
					PrintWriter writer = new PrintWriter(getApplicationContext().getFilesDir().getAbsolutePath()+"/sounds_"+"v1"+".json");
					writer.close();
	 			}
				// With append set to false, the JSON replaces any earlier content of the file.
				BufferedWriter bw = new BufferedWriter(new FileWriter(myJsonFile,false));
				bw.write(obj.toString());
				bw.close();
			} catch (IOException e) {
				isMoved = false; // later visits read this list instead of copying
				e.printStackTrace();
			}
		} catch (Exception e) {
			isMoved = false;
			e.printStackTrace();
		}
		return isMoved;
	}
	/**
	 * Redraws the list from a background thread by posting the redraw to mHandler, since the
	 * adapter must be touched on the UI thread.
	 */
	public void updateListView(){
		Thread t = new Thread(new Runnable() {
			@Override
		    public void run() {
				try {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mp != null && mp.isPlaying()) {
				mp.stop();
				mp.release();
				mp = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Both start and stop send a screen view hit for this screen through the app's tracker.
		Tracker t = ((GoogleTracks) getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);
		t.setScreenName("List Sound Activity");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker t = ((GoogleTracks) getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);
		t.setScreenName("List Sound Activity");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
