/*
 * Binds Feed items to item_feed rows and routes taps. Video taps go to the
 * OnVideoItemClickListener with the row's holder, other taps go to the OnFeedItemClickListener
 * with the bound position, and the like button starts a background request. A successful like
 * reply updates the Feed in place, rebinds only that row's like views through the PAYLOAD_LIKE
 * payload, and tells the Explore and user grids by index. The list is held by reference, so
 * changes to it reach the rows only after updateItems or another notify call.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.lorsaro.ExploreFragment;
import com.lorsaro.R;
import com.lorsaro.UserGridVideoFragment;

import custom.RoundedTransformation;

import java.util.ArrayList;
import java.util.List;

import model.Feed;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

/**
 * Video feed rows. Playing is left to the OnVideoItemClickListener, which drives the row through
 * CellFeedViewHolder. Likes are sent from here; the result is broadcast as
 * "action.likeUnlikeVideo" so the Explore and user grids holding the same video update their lists.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.CellFeedViewHolder> {

	public enum Action {PLAY, STOP}

	// Payload of a like update: only the like views are rebound, so a playing video keeps playing.
	private static final String PAYLOAD_LIKE = "like";

	private Context context;
	private ArrayList<Feed> feedArrayList;
	private int avatarSize;
	private OnFeedItemClickListener onFeedItemClickListener;
	private OnVideoItemClickListener onVideoItemClickListener;

	// The opening screen's position and tag are not needed: a like finds its video in each grid by id.
	public FeedAdapter(Context context, ArrayList<Feed> feedArrayList, int positionVideoInArray, String menuType) {
		this.context = context;
		this.feedArrayList = feedArrayList;
		avatarSize = context.getResources().getDimensionPixelSize(R.dimen.feed_avatar_size);
	}

	@Override
	public CellFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_feed, parent, false);
		return new CellFeedViewHolder(view);
	}

	@Override
	public void onBindViewHolder(CellFeedViewHolder holder, int position, List<Object> payloads) {
		// Payloads come only from notifyItemChanged(index, PAYLOAD_LIKE) here; an empty list means
		// a full bind, which also resets the video views.
		if (payloads.isEmpty()) {
			onBindViewHolder(holder, position);
		} else {
			bindLikes(holder, feedArrayList.get(position));
		}
	}

	@Override
	public void onBindViewHolder(final CellFeedViewHolder holder, final int position) {
		final Feed feed = feedArrayList.get(position);

		holder.tvUsername.setText("@" + feed.getUsername());
		holder.tvFullname.setText(feed.getFullname());
		holder.tvCaption.setText(feed.getComment());
		holder.tvCreated.setText(feed.getCreated());

		String picture = feed.getPicture();
		// Recycled rows keep their old image, so the empty case sets the default explicitly
		// instead of skipping Picasso.
		if (picture != null && !picture.isEmpty()) {
			Picasso.with(context)
					.load(picture)
					.centerCrop()
					.placeholder(R.drawable.ic_default_profile)
					.resize(avatarSize, avatarSize)
					.transform(new RoundedTransformation())
					.into(holder.ivUserProfile);
		} else {
			holder.ivUserProfile.setImageResource(R.drawable.ic_default_profile);
		}

		// A URL, or a file:// URI for local recordings.
		String videoImage = feed.getVideoimage();
		if (videoImage != null && !videoImage.isEmpty()) {
			Picasso.with(context).load(videoImage).placeholder(R.drawable.default_loader_big)
					.error(R.drawable.default_loader_big).fit().centerCrop().into(holder.ivVideoImage);
		} else {
			holder.ivVideoImage.setImageResource(R.drawable.default_loader_big);
		}

		// A recycled row shows its thumbnail; the listener switches it to the player.
		holder.videoImageSection.setVisibility(View.VISIBLE);
		holder.videoSection.setVisibility(View.INVISIBLE);
		holder.progressBar.setVisibility(View.INVISIBLE);

		// Local recordings have no owner, likes or comments.
		if (feed.isLocal()) {
			holder.userSection.setVisibility(View.GONE);
			holder.actionsSection.setVisibility(View.GONE);
		} else {
			holder.userSection.setVisibility(View.VISIBLE);
			holder.actionsSection.setVisibility(View.VISIBLE);
			holder.tvComments.setText(feed.getTotalcomments() + " " + context.getString(R.string.feed_comments));
			bindLikes(holder, feed);
		}

		// One listener serves both the thumbnail and the player, so a tap on either reaches
		// onVideoClick with this holder; each click listener here reports the position captured at
		// bind time.
		View.OnClickListener videoClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onVideoItemClickListener != null) {
					onVideoItemClickListener.onVideoClick(holder, position);
				}
			}
		};
		holder.videoImageSection.setOnClickListener(videoClick);
		holder.videoSection.setOnClickListener(videoClick);

		View.OnClickListener userClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onFeedItemClickListener != null) {
					onFeedItemClickListener.onUserClick(v, position);
				}
			}
		};
		holder.ivUserProfile.setOnClickListener(userClick);
		holder.tvUsername.setOnClickListener(userClick);
		holder.tvFullname.setOnClickListener(userClick);

		holder.tvComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onFeedItemClickListener != null) {
					onFeedItemClickListener.onCommentsClick(v, position);
				}
			}
		});
		holder.tvLikes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onFeedItemClickListener != null) {
					onFeedItemClickListener.onLikersClick(v, position);
				}
			}
		});
		holder.btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onFeedItemClickListener != null) {
					onFeedItemClickListener.onMoreClick(v, position);
				}
			}
		});
		holder.btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new request is sent per tap, and the server toggles, so two quick taps send
				// two toggles.
				new likeVideoAsyncTask(feed).execute();
			}
		});

		// Autoplay happens once (the player screen sets it), after the row is laid out.
		if (feed.isAutoplay()) {
			// Cleared before posting so that any later bind of this feed does not queue a second
			// autoplay.
			feed.setAutoplay(false);
			// Posting on itemView queues the call on the main thread, so onVideoClick runs only
			// after this bind has returned.
			holder.itemView.post(new Runnable() {
				@Override
				public void run() {
					if (onVideoItemClickListener != null) {
						onVideoItemClickListener.onVideoClick(holder, position);
					}
				}
			});
		}
	}

	/**
	 * Shared by the full bind and the payload bind; the colour follows feed.isiLike() and the text
	 * shows the total_likes string as received.
	 */
	private void bindLikes(CellFeedViewHolder holder, Feed feed) {
		holder.tvLikes.setText(feed.getTotallikes() + " " + context.getString(R.string.likes));
		holder.btnLike.setTextColor(context.getResources().getColor(feed.isiLike() ? R.color.feed_like_on : R.color.feed_like_off));
	}

	@Override
	public int getItemCount() {
		return feedArrayList.size();
	}

	/**
	 * Redraws every row, which also puts playing rows back to their thumbnail; animated does not
	 * change what is done.
	 */
	public void updateItems(boolean animated) {
		notifyDataSetChanged();
	}

	public void setOnFeedItemClickListener(OnFeedItemClickListener onFeedItemClickListener) {
		this.onFeedItemClickListener = onFeedItemClickListener;
	}

	public void setOnVideoItemClickListener(OnVideoItemClickListener onVideoItemClickListener) {
		this.onVideoItemClickListener = onVideoItemClickListener;
	}

	/**
	 * Likes or unlikes (the server toggles) and applies the reply's state and count.
	 */
	private class likeVideoAsyncTask extends AsyncTask<Void, Void, String> {
		/**
		 * The Feed captured at bind time; the reply is applied to this object even if the row has
		 * since been rebound to another item.
		 */
		Feed feed;

		likeVideoAsyncTask(Feed _feed) {
			feed = _feed;
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseString;
			// Offline, no request is made and a canned reply goes through the same parsing as a
			// server reply.
			if (!Utils.isOnline()) {
				responseString = "{\"response\":\"false\"}";
			} else {
				HttpConnection httpCnx = new HttpConnection(context);
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("video_id", feed.getId()));
				// Sends video_id only; the parsing below reads error.code and, on code "0",
				// data.iLike and data.total_likes.
				responseString = httpCnx.doPost("https://videoapp.example/api/v1/video/likeVideo", postParameters);
			}
			return responseString;
		}

		/**
		 * Tells the screen with that tag (menuType) the index of this video in its list. Its
		 * receiver moves the count by one, so only an item still in the other state is sent.
		 */
		private void broadcastLike(String menuType, ArrayList<Feed> list, boolean iLike) {
			// A null list sends nothing. Each entry with this id whose like state differs gets its
			// own broadcast. For example, if the video is at index 3 of
			// ExploreFragment.arrayListFeed with iLike false and the reply is true, the broadcast
			// carries PositionVideoInArray 3 and status "like".
			for (int i = 0; list != null && i < list.size(); i++) {
				if (list.get(i).getId().equals(feed.getId()) && list.get(i).isiLike() != iLike) {
					Intent intent = new Intent("action.likeUnlikeVideo");
					intent.putExtra("menuType", menuType);
					intent.putExtra("PositionVideoInArray", i);
					intent.putExtra("status", iLike ? "like" : "unlike");
					context.sendBroadcast(intent);
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jObj = new JSONObject(result);
				if (Utils.handleObjectData(context, jObj)) {
					JSONObject error = jObj.getJSONObject("error");
					String code;
					// A null code becomes an empty string, which is not "0" and so leads to the
					// error toast.
					if (error.isNull("code")) {
						code = "";
					} else {
						code = error.getString("code");
					}

					if (code.equals("0")) {
						JSONObject data = jObj.getJSONObject("data");
						// Boolean.valueOf gives true only for "true" in any letter case; any other
						// text counts as unliked.
						boolean iLike = Boolean.valueOf(data.getString("iLike"));
						feed.setiLike(iLike);
						feed.setTotallikes(data.getString("total_likes"));

						// indexOf compares with Feed.equals; -1 means the feed is no longer in
						// this list and no row is refreshed.
						int index = feedArrayList.indexOf(feed);
						if (index != -1) {
							notifyItemChanged(index, PAYLOAD_LIKE);
						}

						broadcastLike("ExploreFragment", ExploreFragment.arrayListFeed, iLike);
						broadcastLike("UserGridVideoFragment", UserGridVideoFragment.arrayListFeed, iLike);
					} else {
						Utils.showToast(context, context.getString(R.string.error_occurred));
					}
				}
			} catch (JSONException e) {
				// A malformed reply or a missing error or data object ends here with no change; a
				// missing total_likes ends here after iLike has already been set.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up each row view once. The video views are public and reachable by listeners outside
	 * this package; the rest are package-private.
	 */
	public static class CellFeedViewHolder extends RecyclerView.ViewHolder {
		public View videoImageSection;
		public View videoSection;
		public View progressBar;
		public VideoView videoPlayer;

		View userSection;
		View actionsSection;
		ImageView ivUserProfile;
		ImageView ivVideoImage;
		TextView tvUsername;
		TextView tvFullname;
		TextView tvCaption;
		TextView tvCreated;
		TextView btnLike;
		TextView tvLikes;
		TextView tvComments;
		View btnMore;

		public CellFeedViewHolder(View view) {
			super(view);
			videoImageSection = view.findViewById(R.id.videoImageSection);
			videoSection = view.findViewById(R.id.videoSection);
			progressBar = view.findViewById(R.id.progressBar);
			videoPlayer = (VideoView) view.findViewById(R.id.videoPlayer);

			userSection = view.findViewById(R.id.llFeedUser);
			actionsSection = view.findViewById(R.id.llFeedActions);
			ivUserProfile = (ImageView) view.findViewById(R.id.ivFeedUserProfile);
			ivVideoImage = (ImageView) view.findViewById(R.id.ivFeedVideoImage);
			tvUsername = (TextView) view.findViewById(R.id.tvFeedUsername);
			tvFullname = (TextView) view.findViewById(R.id.tvFeedFullname);
			tvCaption = (TextView) view.findViewById(R.id.tvFeedCaption);
			tvCreated = (TextView) view.findViewById(R.id.tvFeedCreated);
			btnLike = (TextView) view.findViewById(R.id.btnFeedLike);
			tvLikes = (TextView) view.findViewById(R.id.tvFeedLikes);
			tvComments = (TextView) view.findViewById(R.id.tvFeedComments);
			btnMore = view.findViewById(R.id.btnFeedMore);
		}
	}

	/**
	 * Each method gets the tapped view and the adapter position the row was bound at.
	 */
	public interface OnFeedItemClickListener {
		public void onCommentsClick(View v, int position);

		public void onUserClick(View v, int position);

		public void onMoreClick(View v, int position);

		public void onLikersClick(View v, int position);
	}

	/**
	 * Gets the holder as well as the position, so the listener can drive videoPlayer and the
	 * section views directly.
	 */
	public interface OnVideoItemClickListener {
		public void onVideoClick(CellFeedViewHolder holder, int position);
	}
}
