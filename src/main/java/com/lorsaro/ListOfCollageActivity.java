/*
 * Shows the available collage frames in a grid. LoadFramesAsync parses a JSON array from an app
 * asset into CollageItem objects, each holding its frame fields and one ImageInfo per entry of its
 * images array, then sets a GridCollageAdapter over them. Tapping a frame first checks the
 * reported free memory, then opens a dialog of lengths. Each length starts CollageActivity with
 * its own MAX_TIME and the chosen item serialized by Gson, while the sounds option passes the item
 * to AddSoundActivity instead.
 */
package com.lorsaro;

import adapter.GridCollageAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yixia.camera.videocollagemodel.CollageItem;
import com.yixia.camera.videocollagemodel.ImageInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Utils;

public class ListOfCollageActivity extends Fragment {


    private GridView gridView;
    private GridCollageAdapter gridAdapter;
    /**
     * Replaced on each load in onPreExecute. Grid positions index it, since the adapter is built
     * over this same list.
     */
    private ArrayList<CollageItem> collageItemsArrayList;
    AlertDialog alertDialog;
    
    public ListOfCollageActivity() {

	}
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.activity_grid_collage, null);
    	view.requestLayout();
    	
    	gridView = (GridView) view.findViewById(R.id.gridFrameCollage);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {

            	// The value from Utils.CheckAvailableFreeMemory must be above 150 (200 minus 50)
            	// to continue; otherwise an alert asking to free space is shown.
            	if(Utils.CheckAvailableFreeMemory()>(200-50))
            	{
            		clickDone(position);
            	}
            	else {
            		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
            		bld.setTitle("Memory Full");
            		bld.setMessage("Please clear up some space on your phone");
            		bld.setNeutralButton("OK", null);           		
            		bld.create().show();
            	}
            	
            }
        });
        
        // Load the collage async
        new LoadFramesAsync().execute();
    	
    	return view;
    }
    
    /**
     * pos is the tapped grid position and indexes collageItemsArrayList.
     */
    private void clickDone( final int pos) {
    	  

		  final CharSequence[] items = {
				  "6 Seconds" ,
				  "15 Seconds",
				  "30 Seconds",
				  "Pre-recorded sounds",
				  "Cancel"};

		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		  builder.setItems(items, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int item) {
				  // Choices are matched by their label text, so any change to a label in items
				  // must also be made in these comparisons.
				  if (items[item].equals("6 Seconds")) {
					  
					  Intent i = new Intent(getActivity(),
								CollageActivity.class);
					  
					  Gson gson = new Gson();
					  // The three length options differ only in the MAX_TIME value they send:
					  // 6100, 15000 or 30000.
					  i.putExtra("MAX_TIME", 6100);	
					  String collageObject = gson.toJson(collageItemsArrayList.get(pos));
					  i.putExtra("collageObject", collageObject);
					  startActivity(i);
					  dialog.dismiss();
					  
				  } else if (items[item].equals("15 Seconds")) {
					  Intent i = new Intent(getActivity(), CollageActivity.class);
					  Gson gson = new Gson();
					  i.putExtra("MAX_TIME", 15000);
					  String collageObject = gson.toJson(collageItemsArrayList.get(pos));
					  i.putExtra("collageObject", collageObject);
					  startActivity(i);
					  dialog.dismiss();
					  
				  } else if (items[item].equals("30 Seconds")) {
					  Intent i = new Intent(getActivity(), CollageActivity.class);
					  Gson gson = new Gson();
					  i.putExtra("MAX_TIME", 30000);
					  String collageObject = gson.toJson(collageItemsArrayList.get(pos));
					  i.putExtra("collageObject", collageObject);
					  startActivity(i);
					  dialog.dismiss();
					  
				  } else if (items[item].equals("Pre-recorded sounds")) {
					   // This option sends the same serialized item but no MAX_TIME, and goes to
					   // AddSoundActivity.
					   Gson gS = new Gson();
					   String catObject = gS.toJson(collageItemsArrayList.get(pos));
					   Intent i = new Intent(getActivity(), AddSoundActivity.class);
					   i.putExtra("collageObject", catObject);
					   startActivity(i);
					   dialog.dismiss();
					  
				  } else if (items[item].equals("Cancel")) {
					   // Cancel only closes the dialog without starting anything.
					   dialog.dismiss(); 
				  }
			  }
		  });
		  builder.setTitle("Select Video Length");
		  builder.show();
	  }
  
    // Load the collage files
    private class LoadFramesAsync extends AsyncTask<Void, String, Boolean> {
        protected void onPreExecute() {
            // Created on the UI thread before the background fill, so a reload starts from an
            // empty list.
            collageItemsArrayList = new ArrayList<CollageItem>();
        }

        protected Boolean doInBackground(Void... params) {
            JSONArray m_jArry;
            try {
                // The whole asset is read as one JSON array, and any failure to read or parse it
                // lands in the outer catch, which returns false.
                m_jArry = new JSONArray(Utils.loadJSONFromAsset(getActivity()));
                try{
                    for (int i = 0; i < m_jArry.length(); i++) {
                        JSONObject jo_inside = m_jArry.getJSONObject(i);

                        String frames_ID = jo_inside.getString("id");
                        String frames_path = jo_inside.getString("path");
                        // Frame fields are kept as the strings the JSON gives; only the slot
                        // coordinates are converted.
                        String frames_nbofimages = jo_inside.getString("nbofimages");
                        String frames_width = jo_inside.getString("imageWidth");
                        String frames_height = jo_inside.getString("imageHeight");

                        JSONArray m_jArryimages = jo_inside.getJSONArray("images");
                        ArrayList<ImageInfo> arrImages = new ArrayList<ImageInfo>();
                        
                        for (int k = 0; k < m_jArryimages.length(); k++){

                            JSONObject json_images = m_jArryimages.getJSONObject(k);
                            // x and y are read as strings and parsed, so "10" and "20" give
                            // Point(10, 20). Non-integer text throws NumberFormatException, which
                            // the outer handler catches.
                            Point myPoint = new Point(Integer.valueOf(json_images.getString("x")),Integer.valueOf(json_images.getString("y")));
                            ImageInfo imgObj = new ImageInfo(json_images.getString("width"), json_images.getString("height"), json_images.getString("position"), myPoint);
                            arrImages.add(imgObj);
                        }
                        
                        CollageItem mCollageItem = new CollageItem(frames_ID, "false", frames_path, frames_nbofimages,frames_width,frames_height,arrImages);
                        collageItemsArrayList.add(mCollageItem);

                    }
                } catch (JSONException e) {
                    // A missing key or wrong type ends parsing with false. Items already added
                    // stay in the list, but the grid is not filled.
                    e.printStackTrace();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {

            // On failure only a toast is shown, so the grid stays without an adapter.
            if (result) {

                gridAdapter = new GridCollageAdapter(getActivity(), collageItemsArrayList);
                gridView.setAdapter(gridAdapter);
                gridAdapter.notifyDataSetChanged();

            } else {
                // error
                Toast.makeText(getActivity(), "An Error occurred", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
