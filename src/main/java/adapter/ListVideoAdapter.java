/*
 * Binds InstaFeed items into rows showing a handle, date, description, a profile picture and a
 * video thumbnail, the two images loaded by Picasso. Tapping a row's video button serializes that
 * item with Gson and opens PlayVideoActivity with the JSON under the "instaObject" extra. Rows are
 * recycled through the static ViewHolder kept as each row's tag.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.lorsaro.PlayVideoActivity;
import com.lorsaro.R;

import java.util.ArrayList;

import model.InstaFeed;

public class ListVideoAdapter extends ArrayAdapter<InstaFeed> {
	private Activity context;
	private ArrayList<InstaFeed> instagramImageArrayList;

	public ListVideoAdapter(Activity context,
			ArrayList<InstaFeed> arrayInstaList) {
		// The superclass gets no list, so the count and items below come from the list kept here.
		super(context, R.layout.row_autocomplete_friend);
		this.context = context;
		this.instagramImageArrayList = arrayInstaList;
	}

	@Override
	public int getCount() {
		return instagramImageArrayList.size();
	}

	@Override
	public InstaFeed getItem(int position) {
		return instagramImageArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		// Recycled rows reuse the holder in their tag and skip inflation and the view lookups.
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(
					R.layout.row_autocomplete_friend, parent, false);
			holder = new ViewHolder();
			holder.txtUsername = (TextView) row.findViewById(R.id.txtUsername); // Username
			holder.txtDescription = (TextView) row.findViewById(R.id.txtDescription); // Feed Description
			holder.txtDate = (TextView) row.findViewById(R.id.txtDate); // Date
			holder.videoView = (VideoView) row.findViewById(R.id.videoView);
			holder.imgPhoto = (ImageView) row.findViewById(R.id.imgPhoto);
			holder.imgProfilePic = (ImageView) row.findViewById(R.id.imgProfilePic);	
			holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
			holder.videoButtonController = (ImageView) row.findViewById(R.id.videoBtn);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// Made final so the click listener sends the item this row was last bound to.
		final InstaFeed item = instagramImageArrayList.get(position);
		holder.txtUsername.setText("@" + item.getUsername());
		holder.txtDate.setText(item.getCreated());
		holder.txtDescription.setText(item.getDescription());
		// "".equals is used so a null picture does not throw here; only a non-empty picture is
		// loaded, and an empty one shows the default picture instead of the recycled row's.
		if (!"".equals(item.getPicture())) {
			Picasso.with(context)
			.load(item.getPicture())
			.placeholder(R.drawable.ic_default_profile)
			.error(R.drawable.ic_default_profile)
			.fit()
			.tag(context)
			.into(holder.imgProfilePic);
		} else {
			Picasso.with(context).cancelRequest(holder.imgProfilePic);
			holder.imgProfilePic.setImageResource(R.drawable.ic_default_profile);
		}
		// The thumbnail is always requested; a black image fills the view while it loads and if it
		// fails.
		Picasso.with(context)
		.load(item.getVideoimage())
		.placeholder(R.drawable.black)
		.error(R.drawable.black)	
		.fit()
		.tag(context)
		.into(holder.imgPhoto);
		
		holder.videoButtonController.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Gson gS = new Gson();    	    	
		        String instaObject = gS.toJson(item);
				Intent i = new Intent();
				// The receiving activity has to read the extra by this key and parse it as an
				// InstaFeed.
				i.putExtra("instaObject", instaObject);
				i.setClass(context, PlayVideoActivity.class);
				context.startActivity(i);	
			}
		});

		return row;
	}
	
	private static class ViewHolder {
		TextView txtUsername;
		TextView txtDescription;
		TextView txtDate;
		VideoView videoView;
		ImageView imgPhoto;
		ImageView imgProfilePic;
		ProgressBar progressBar;
		ImageView videoButtonController;
	}
}
