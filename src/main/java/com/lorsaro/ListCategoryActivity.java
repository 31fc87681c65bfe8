/*
 * Lists sound categories. A background task fills arr_categories with a fixed "Free Vines" entry
 * with id "0", followed by the eleven categories parsed from an embedded JSON string, then sets a
 * ListCategoryAdapter over it. Tapping a row serializes that Category with Gson and opens
 * ListSoundActivity with it as "categoryObject". The two buttons open AddSoundActivity with
 * redirectToRecordVideo set to true, or SearchSoundActivity.
 */
package com.lorsaro;

import adapter.ListCategoryAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import model.Category;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ListCategoryActivity extends Fragment {

	/**
	 * Row positions index this list directly, so once it is loaded, position 0 is the Free Vines
	 * entry.
	 */
	private ArrayList<Category> arr_categories = new ArrayList<Category>();
	ListCategoryAdapter adapter;
	ListView lvCategories;

	
	public ListCategoryActivity() {

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sound_list, null);
		view.requestLayout();
		// The fragment instance, and with it arr_categories, survives configuration changes, while
		// each new view reloads the list through LoadCategories.
		setRetainInstance(true);
		
		
		lvCategories = (ListView) view.findViewById(R.id.list);

		lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Gson gS = new Gson();
				String catObject;
				// Rows exist only after onPostExecute sets the adapter, so a tap always finds the
				// list filled.
				catObject = gS.toJson(arr_categories.get(position));
				
				Intent i = new Intent();
				i.putExtra("categoryObject", catObject);
				i.setClass(getActivity(), ListSoundActivity.class);
				startActivity(i);
			}
		});

		view.findViewById(R.id.create_audio).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(), AddSoundActivity.class);
				intent.putExtra("redirectToRecordVideo", true);
				startActivity(intent);
			}
		});
		view.findViewById(R.id.search_sound).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchSoundActivity.class);
				startActivity(intent);
			}
		});
		new LoadCategories().execute();
		return view;
	}


	

	// Load the sound categories
	private class LoadCategories extends AsyncTask<Void, String, Boolean> {
		ProgressDialog	progressDialog;
		
		protected void onPreExecute() {
			// Modal wait dialog shown on the UI thread; onPostExecute dismisses it if it is still
			// showing.
			progressDialog =
					ProgressDialog.show(getActivity(), "", 
							getString(R.string.please_wait), true);
		}

		protected Boolean doInBackground(Void... params) {

			// the first category will be Free Vines, it won't be in the JSON file; a view made again
			// for the retained instance loads the list anew rather than adding to it
			arr_categories.clear();
			arr_categories.add(new Category("0","Free Vines"));
			
			try {
				
				// Both branches leave an empty categories.json in the app's files directory: a
				// missing file is created, and opening a PrintWriter on an existing one truncates
				// it. The categories come from the string below, not from this file.
				File myJsonFile = new File (getActivity().getApplicationContext().getFilesDir().getAbsolutePath() +"/categories.json");
				
				//Check whether the JSON file exists
				if (!myJsonFile.exists()) {
					myJsonFile.delete();
					myJsonFile.createNewFile();
				}else {
					PrintWriter writer = new PrintWriter(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() +"/categories.json");
					writer.close();
				}
				
				String json =	"{\"Categories\":[{\"categoryName\":\"Animals\",\"categoryId\":\"1\"},{\"categoryName\":\"Best Vines\",\"categoryId\":\"2\"},{\"categoryName\":\"Cars\",\"categoryId\":\"3\"},{\"categoryName\":\"Commercials\",\"categoryId\":\"4\"},{\"categoryName\":\"Duet\",\"categoryId\":\"5\"},{\"categoryName\":\"Food\",\"categoryId\":\"6\"},{\"categoryName\":\"Funny\",\"categoryId\":\"7\"},{\"categoryName\":\"Game\",\"categoryId\":\"8\"},{\"categoryName\":\"Love\",\"categoryId\":\"9\"},{\"categoryName\":\"Movies\",\"categoryId\":\"10\"},{\"categoryName\":\"Music\",\"categoryId\":\"11\"}]}";
				JSONTokener jsonTokener = new JSONTokener(json);
				JSONObject JSO = new JSONObject(jsonTokener);
				JSONArray jArray = JSO.getJSONArray("Categories");
				// Entries are added in array order after Free Vines, each built from its
				// categoryId and categoryName.
				for (int i = 0; i < jArray.length(); i++){
					
					JSONObject json_data = jArray.getJSONObject(i);
					Category cat = new Category(json_data.getString("categoryId"),json_data.getString("categoryName"));
					arr_categories.add(cat);
				}
			}
			catch (Exception ex) {
				// An exception stops the loop, keeping whatever categories were already added.
				// True is still returned, so that partial list is shown.
				ex.printStackTrace();
			}

			return true;
		}
		
		

		protected void onPostExecute(Boolean result) {
			if (progressDialog != null   && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			adapter = new ListCategoryAdapter(getActivity(), arr_categories);

			lvCategories.setAdapter(adapter);
			if (!result) {
				Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
        
            // The home button closes the hosting activity; other items go to the default handling.
            case android.R.id.home:
            	getActivity().finish();
                result = true;
                break;

           
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
	
}
