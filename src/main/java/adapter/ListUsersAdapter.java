/*
 * Binds VudvidUser rows with a handle, full name, rounded avatar and, when enabled, a
 * follow/unfollow button. A tap flips the user's isFollowing flag and the button at once, then
 * ActionAsyncTask posts the user id to the server. The same request goes out for either action. On
 * failure the task flips the flag and button back. On success it updates the stored following
 * count and the cached friends JSON under "datafriends". The list type given to the constructor
 * ("following", "followers", "likers" or "search") decides whether the user is removed from the
 * shown list, dropped from that cache or appended to it.
 */
package adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.lorsaro.R;

import custom.RoundedTransformation;

import java.util.ArrayList;

import model.User;
import model.VudvidUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

// create adapter for listview
public class ListUsersAdapter extends ArrayAdapter<VudvidUser> {

	private Activity context;
	/**
	 * A single field shared by every getView call; each bind overwrites it, and the click handlers
	 * work from the tapped view rather than from this holder.
	 */
	ViewHolder holder = null;
	private ArrayList<VudvidUser> usersArrayList;
	private int avatarSize;
	/**
	 * When false, no row shows the follow button.
	 */
	private boolean showBtns;
	/**
	 * Chooses how a successful follow or unfollow updates the shown list and the friends cache.
	 */
	private String type;
	
	public ListUsersAdapter(Activity context,
			ArrayList<VudvidUser> arrayUsersList, String _type, boolean _showBtns) {
		// The layout id only matters to ArrayAdapter's own getView, which is overridden; the rows
		// inflate row_user instead.
		super(context, R.layout.row_sound);
		this.context = context;
		this.usersArrayList = arrayUsersList; 
		this.type = _type;
		this.showBtns = _showBtns;
        // Avatars are resized to this square pixel size before rounding.
        this.avatarSize = this.context.getResources().getDimensionPixelSize(R.dimen.btn_fab_size);
	}

	@Override
	public int getCount() {
		return usersArrayList.size();
	}

	@Override
	public VudvidUser getItem(int position) {
		return usersArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			// get layout from inflater XML contains a TextView & ImageView
			convertView = LayoutInflater.from(context).inflate(R.layout.row_user, null);

			// create a new "Holder" with subviews
			holder = new ViewHolder();
			holder.txtUsername = (TextView) convertView.findViewById(R.id.tvUsername);
			holder.txtFullname = (TextView) convertView.findViewById(R.id.tvFullname);
			holder.btnFollow = (Button) convertView.findViewById(R.id.btnFollow);
			holder.ivAvatarImage = (ImageView) convertView.findViewById(R.id.ivAvatarImage);
			

			// hang onto this holder for future recyclage
			convertView.setTag(holder);
		} else {

			// skip all the expensive inflation/findViewById and just get the holder you already made
			holder = (ViewHolder) convertView.getTag();
		}
		
        holder.txtUsername.setText("@"+getItem(position).getUsername());
		holder.txtFullname.setText(getItem(position).getFullName());
		String ImgPath = usersArrayList.get(position).getPhoto();
		// getPhoto() must not return null; an empty path shows the placeholder instead.
		if (!ImgPath.isEmpty()) {
			Picasso.with(context)
	        .load(ImgPath)
	        .centerCrop()
	        .placeholder(R.drawable.ic_default_profile)
	        .resize(avatarSize, avatarSize)
	        .transform(new RoundedTransformation())
	        .into(holder.ivAvatarImage);
		} else {
			Picasso.with(context).cancelRequest(holder.ivAvatarImage);
			holder.ivAvatarImage.setImageResource(R.drawable.ic_default_profile);
		}
        
		if (showBtns) {
			User usr = Utils.getUserInfo(this.context);
			// The compare ignores case, so the signed-in user's own row never gets a follow
			// button.
			if (!getItem(position).getUsername().toLowerCase().equals(usr.getUsername().toLowerCase())) {
				holder.btnFollow.setVisibility(View.VISIBLE);
				boolean isfollowing = usersArrayList.get(position).isFollowing();	
				if (isfollowing) {
					holder.btnFollow.setBackground(context.getResources().getDrawable(R.drawable.btn_small_following));
					holder.btnFollow.setText(context.getString(R.string.unfollow));
				} else {
					holder.btnFollow.setBackground(context.getResources().getDrawable(R.drawable.btn_small_unfollow));
					holder.btnFollow.setText(context.getString(R.string.follow));
				}	
				holder.btnFollow.setTag(position);
			} else {
				holder.btnFollow.setVisibility(View.GONE);
			}
			// The toggle is optimistic: the model and button flip at once, and ActionAsyncTask
			// reverts them if the request fails.
			holder.btnFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
	                // The flag is read at tap time, so it reflects any earlier optimistic flip or
	                // revert.
	                boolean isfollowing = usersArrayList.get(position).isFollowing();
	                String userID = usersArrayList.get(position).getId();
	                // Since v is the button itself, findViewById returns that same button.
	                Button btn = (Button) v.findViewById(R.id.btnFollow);
	                if (isfollowing) {
	                	btn.setBackground(context.getResources().getDrawable(R.drawable.btn_small_unfollow));
	                	btn.setText(context.getString(R.string.follow));
	                	usersArrayList.get(position).setFollowing(false);
						// The tapped view goes with the task so a failed request can restore this
						// same button.
						new ActionAsyncTask("unfollow", position, userID, v).execute();	                	                	                
	                } else {
	                	btn.setBackground(context.getResources().getDrawable(R.drawable.btn_small_following));
	                	btn.setText(context.getString(R.string.unfollow));
	                	usersArrayList.get(position).setFollowing(true);
	                    new ActionAsyncTask("follow", position, userID, v).execute();
	                }	
				}
	        });
		} else {
			holder.btnFollow.setVisibility(View.GONE);
		}
		
        return convertView;
	}

	private class ActionAsyncTask extends AsyncTask<String, Void, String> {
		
		String action;
		int position;
		String userFollowId;
		View view;
		/**
		 * Captured at construction so a later removal finds this user by reference, even if
		 * positions have shifted.
		 */
		VudvidUser user;

		private ActionAsyncTask(String _action, int _position, String _userFollowId, View _view) {
			this.action = _action;
			this.position = _position;
			this.user = usersArrayList.get(_position);
			this.userFollowId = _userFollowId;
			this.view = _view;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String responseString = "";			
			if (Utils.isOnline()) {
				HttpConnection httpCnx = new HttpConnection(context);	        
		        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();  
		        postParameters.add(new BasicNameValuePair("follow_id", this.userFollowId));
		        String url = "https://api.example/api/v1/user/follow";
		        // The server is told only the id; the action string matters only for the local
		        // updates after the reply.
		        responseString = httpCnx.doPost(url, postParameters);
			} else {
				// A canned body stands in for the reply when offline, so onPostExecute still runs
				// and reverts the change.
				responseString = "{\"response\":\"false\"}";
			}
	        return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jObj = new JSONObject(result);
		        boolean isOk = Utils.handleObjectData(context, jObj);
		    		// Offline or a failed call fails the check and has no error object. A missing or
		    		// null code becomes "", which counts as failure; only "0" is success.
		    		JSONObject error = isOk ? jObj.getJSONObject("error") : new JSONObject();
		    		String code = error.isNull("code")?"":error.getString("code");
		        	if (!code.equals("0")) {
		        		// request failed: revert the follow state
	        	    	if (isOk) Utils.showToast(context, context.getString(R.string.error_occurred));
		                // The view passed in is the button, so this returns the button itself.
		                Button btn = (Button) view.findViewById(R.id.btnFollow);
	        			if (action.equals("follow")) {
		                	user.setFollowing(false);
		                	btn.setBackground(context.getResources().getDrawable(R.drawable.btn_small_unfollow));
		                	btn.setText(context.getString(R.string.follow));
	        			} else {
		                	user.setFollowing(true);
		                	btn.setBackground(context.getResources().getDrawable(R.drawable.btn_small_following));
		                	btn.setText(context.getString(R.string.unfollow));
	        			}
		        	} else {
	        			// The count is stored as a string. Unfollow from "3" saves "2", and from
	        			// "0" it stays "0". A missing or non-numeric value throws, and the outer
	        			// catch then skips the cache updates and the refresh.
	        			int nbFollowing = 0;
						if (action.equals("unfollow")) {
							nbFollowing = Integer.valueOf(Utils.getData(context, "nbfollowings"));
							if (nbFollowing > 0) nbFollowing--;
							Utils.setData(context, "nbfollowings", String.valueOf(nbFollowing));
		        		} else if (action.equals("follow")) {
							nbFollowing = Integer.valueOf(Utils.getData(context, "nbfollowings"));
							nbFollowing++;
							Utils.setData(context, "nbfollowings", String.valueOf(nbFollowing));
		        		}
	        			
	        			// In the following list an unfollowed user leaves both the shown rows and
	        			// the cache, which is rewritten from what remains.
	        			if (type.equals("following") && action.equals("unfollow")) {
							// remove the unfollowed user from the list
							usersArrayList.remove(user);
							Gson gSon = new Gson();
							String followings = gSon.toJson(usersArrayList);
							Utils.setData(context, "datafriends", followings);
						} else if (type.equals("followers") && action.equals("unfollow")
								|| type.equals("likers") && action.equals("unfollow")
								|| type.equals("search") && action.equals("unfollow")) {
							// The cache is rebuilt without every entry whose id matches this user.
							// A null cache is left alone.
							String str_friends = Utils.getData(context, "datafriends");
							if (str_friends != null) {
								try {
									JSONArray feedsArr = new JSONArray(str_friends);
						            JSONArray output = new JSONArray();
									int len = feedsArr.length();
									for( int i = 0; i < len; i++ ){
										// Each element is read as a string and parsed again, so
										// entries stored either as objects or as JSON text are
										// accepted.
										String jsonStr = feedsArr.getString(i);
										JSONObject fObj = new JSONObject(jsonStr);
										String uid = fObj.getString("id");
										if(!user.getId().equals(uid)) {
								            try {
												output.put(feedsArr.get(i));
											} catch (JSONException e) {
												throw new RuntimeException(e);
											}
										}
									}
									Utils.setData(context, "datafriends", output.toString());
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
		        		} else if (type.equals("followers") && action.equals("follow")
								|| type.equals("likers") && action.equals("follow")
								|| type.equals("search") && action.equals("follow")) {
							String str_friends = Utils.getData(context, "datafriends");		
							try {
								JSONArray objArr = new JSONArray(str_friends);
								// The new cache entry carries the same fields the other entries
								// are read by, with iFollow stored as the string "true".
								JsonObject temp = new JsonObject();
                                temp.addProperty("tid", user.getTid());
								temp.addProperty("id", user.getId());
								temp.addProperty("fullName", user.getFullName());
								temp.addProperty("username", user.getUsername());
								temp.addProperty("photo", user.getPhoto());
								temp.addProperty("iFollow", "true");

								// Appending at the current length adds the entry at the end of the
								// array.
								objArr.put(objArr.length(), temp);		
								String jsonStr = objArr.toString().trim();
								Utils.setData(context, "datafriends", jsonStr);
							} catch (Exception e) {
								e.printStackTrace();
							}
	        			}					
						// Redraws the rows, including when a user was just removed from the list.
						notifyDataSetChanged();
		        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	private class ViewHolder {		
		TextView txtUsername;
		TextView txtFullname;
		Button btnFollow;
		ImageView ivAvatarImage;
	}
}
