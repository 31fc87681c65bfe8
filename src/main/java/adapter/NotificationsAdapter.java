/*
 * Shows a list of notifications in a RecyclerView, each row with the sender's avatar, a text whose
 * @-mentions are tappable, a date, and either a video thumbnail or a follow button. Rows slide and
 * fade in the first time they appear, until the first enter animation finishes. Avatar and
 * thumbnail taps go to a registered listener, with the row position read back from the view's tag.
 * A follow tap flips the stored state and icon at once, then a background task posts to the
 * server. On its result the task either undoes the change or updates the locally stored following
 * count and friends list.
 */
package adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.lorsaro.R;

import custom.RoundedTransformation;
import custom.UserTag;

import java.util.ArrayList;

import model.NotificationVudvid;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class NotificationsAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    private Context context;
    /**
     * The caller's list, kept by reference; view tags and follow tasks hold indexes into it, so it
     * must keep its order while a follow request is running.
     */
    private ArrayList<NotificationVudvid> notificationArrayList;
    /**
     * Pixel size of the fab-size dimension, used as the square target size for both the avatar and
     * the thumbnail.
     */
    private int avatarSize;
    private int itemsCount = 0;
    /**
     * Highest position that has started the enter animation; starting at -1 lets position 0
     * animate.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Elapsed-realtime stamp of the last accepted follow tap; a tap within 1000 ms of it is
     * dropped.
     */
    private long mLikeLastClickTime = 0L;
    /**
     * Set when any enter animation ends, after which no row animates again, including rows never
     * shown before.
     */
    private boolean animationsLocked = false;
    /**
     * When true, each row's start delay grows by 20 ms per position.
     */
    private boolean delayEnterAnimation = true;

    /**
     * Optional receiver of avatar and thumbnail taps; while it is null those taps do nothing.
     */
    private OnNotificationItemClickListener onNotificationItemClickListener;


    public NotificationsAdapter(Context context, ArrayList<NotificationVudvid> _notificationArrayList) {
        this.context = context;
        notificationArrayList = _notificationArrayList;
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.btn_fab_size);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        runEnterAnimation(viewHolder.itemView, position);
        NotificationViewHolder holder = (NotificationViewHolder) viewHolder;

        String description = notificationArrayList.get(position).getText();

        // Both visibilities are set on every bind because recycled rows keep the state of their
        // previous item.
        if (notificationArrayList.get(position).getStatus() == NotificationVudvid.NotificationStatus.FOLLOWING) {
            holder.ivVideoImage.setVisibility(View.GONE);
            holder.followingUser.setVisibility(View.VISIBLE);
        } else {
            holder.ivVideoImage.setVisibility(View.VISIBLE);
            holder.followingUser.setVisibility(View.GONE);
        }

        // Each pair is used as start and end offsets of a UserTag span; the end is exclusive, so a
        // pair {3, 7} covers characters 3 to 6.
        ArrayList<int[]> calloutSpans = Utils.getSpans(description, '@');
        SpannableString notificationContent = new SpannableString(description);

        for(int i=0; i<calloutSpans.size(); i++) {
            int[] span = calloutSpans.get(i);
            int calloutStart = span[0];
            int calloutEnd = span[1];
            notificationContent.setSpan(
                    new UserTag(context),
                    calloutStart,
                    calloutEnd,
                    0);
        }

        // LinkMovementMethod is what lets clickable spans in the text receive taps.
        holder.tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        holder.tvDescription.setText(notificationContent);

        holder.tvDate.setText(notificationArrayList.get(position).getDate());

        // A user already followed gets the unfollow icon, and anyone else gets the follow icon.
        if (notificationArrayList.get(position).isiFollow()) {
            holder.followingUser.setImageResource(R.drawable.notification_unfollow_selector);
        } else {
            holder.followingUser.setImageResource(R.drawable.notification_follow_selector);
        }

        String imgPath = notificationArrayList.get(position).getUserPhoto();
        // Loads only when a path is present; the placeholder shows while loading, and in place of
        // a recycled row's avatar when there is none.
        if(!imgPath.isEmpty()) {
            Picasso.with(context)
                    .load(imgPath)
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_profile)
                    .resize(avatarSize, avatarSize)
                    .transform(new RoundedTransformation())
                    .into(holder.ivUserAvatar);
        } else {
            Picasso.with(context).cancelRequest(holder.ivUserAvatar);
            holder.ivUserAvatar.setImageResource(R.drawable.ic_default_profile);
        }

        String videoImgPath = notificationArrayList.get(position).getVideoImage();
        if(!videoImgPath.isEmpty()) {
            Picasso.with(context)
                    .load(videoImgPath)
                    .centerCrop()
                    .placeholder(R.drawable.ic_video_loader)
                    .resize(avatarSize, avatarSize)
                    .into(holder.ivVideoImage);
        }

        // All three views share this adapter as their listener and carry the bound position in
        // their tag, which onClick reads back; tags are reset on every bind so a recycled view
        // points to its current row.
        holder.ivUserAvatar.setOnClickListener(this);
        holder.ivUserAvatar.setTag(position);

        holder.followingUser.setOnClickListener(this);
        holder.followingUser.setTag(position);

        holder.ivVideoImage.setOnClickListener(this);
        holder.ivVideoImage.setTag(position);
    }

    @SuppressLint("NewApi")
    private void runEnterAnimation(View view, int position) {
        // Once locked, every later bind shows rows in place with no animation.
        if (animationsLocked) return;

        // Only positions past the highest animated one animate, so scrolling back does not replay
        // it. For position 5 with the delay on, the row starts 100 px lower and transparent, waits
        // 20 * 5 = 100 ms, then settles over 300 ms.
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            view.setTranslationY(100);
            view.setAlpha(0.f);
            view.animate()
                    .translationY(0)
                    .alpha(1.f)
                    .setStartDelay(delayEnterAnimation ? 20 * position : 0)
                    .setInterpolator(new DecelerateInterpolator(2.f))
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The first animation to finish locks all further ones.
                            animationsLocked = true;
                        }
                    })
                    .start();
        }
    }

    @Override
    public int getItemCount() {
        return notificationArrayList.size();
    }

    /**
     * Redraws every row from the current list contents.
     */
    public void updateItems() {
        itemsCount = getItemCount();
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

        // The tapped view is told apart by its id, since all three views share this one listener.
        int viewId = view.getId();

        if (R.id.ivUserAvatar == viewId) {

            if (onNotificationItemClickListener != null) {
                // The tag is the position stored in onBindViewHolder.
                onNotificationItemClickListener.onUserImageClick(view, (int) view.getTag());
            }

        } else if (R.id.followingUser == viewId) {

            // Ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - mLikeLastClickTime < 1000) {
                return;
            }
            mLikeLastClickTime = SystemClock.elapsedRealtime();

            // The follow state and icon flip at once, before the request; onPostExecute reverts
            // them if the request fails.
            final int pos = (int) view.getTag();
            boolean isfollowing = notificationArrayList.get(pos).isiFollow();
            String userID = notificationArrayList.get(pos).getUserid();

            // The clicked view is itself the follow icon, and findViewById on a view returns that
            // view when its own id matches.
            ImageView followingUser = (ImageView) view.findViewById(R.id.followingUser);

            if (isfollowing) {
                followingUser.setImageResource(R.drawable.notification_follow_selector);
                notificationArrayList.get((int) view.getTag()).setiFollow(false);
                // Both actions post the same request with only follow_id; the action string only
                // decides what onPostExecute undoes or records.
                new ActionAsyncTask("unfollow", pos, userID, view).execute();
            } else {
                followingUser.setImageResource(R.drawable.notification_unfollow_selector);
                notificationArrayList.get(pos).setiFollow(true);
                new ActionAsyncTask("follow", pos, userID, view).execute();
            }

        } else if (R.id.ivVideoImage == viewId) {

            if (onNotificationItemClickListener != null) {
                onNotificationItemClickListener.onVideoImageClick(view, (int) view.getTag());
            }

        }
    }

    //======================= follow/unfollow action =======================\\

    private class ActionAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Values captured at tap time; position indexes the adapter's list, and view is the icon
         * to change when the result comes back.
         */
        String action;
        int position;
        String userFollowId;
        View view;

        private ActionAsyncTask(String _action, int _position, String _userFollowId, View _view) {
            this.action = _action;
            this.position = _position;
            this.userFollowId = _userFollowId;
            this.view = _view;
        }

        protected void onPreExecute() {}

        /**
         * Runs off the main thread. When offline no request is made, and a fixed JSON reply with
         * response set to false is returned instead.
         */
        protected String doInBackground(String... args) {

            String responseString;

            if (Utils.isOnline()) {

                HttpConnection httpCnx = new HttpConnection(context);
                ArrayList<NameValuePair> postParameters = new ArrayList<>();
                postParameters.add(new BasicNameValuePair("follow_id", userFollowId));

                responseString = httpCnx.doPost("https://app.example/api/v1/user/follow", postParameters);

            } else {
                responseString = "{\"response\":\"false\"}";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                JSONObject jObj = new JSONObject(result);
                // Offline or a failed call fails the check and has no error object; it is reverted
                // below like an error code.
                boolean isOk = Utils.handleObjectData(context, jObj);
                JSONObject error = isOk ? jObj.getJSONObject("error") : new JSONObject();
                // A missing code gives an empty string, which is not "0", so it takes the failure
                // path; an error object with code "0" is the only success.
                String code = error.isNull("code") ? "" : error.getString("code");

                if (!code.equals("0")) {

                    // Request failed: revert the follow state and icon
                    if (isOk) Utils.showToast(context, context.getString(R.string.error_occurred));

                    // Undoes what onClick set: a failed follow goes back to not followed and a
                    // failed unfollow back to followed.
                    ImageView followingUser = (ImageView) view.findViewById(R.id.followingUser);
                    if (action.equals("follow")) {
                        notificationArrayList.get(position).setiFollow(false);
                        followingUser.setImageResource(R.drawable.notification_follow_selector);
                    } else {
                        notificationArrayList.get(position).setiFollow(true);
                        followingUser.setImageResource(R.drawable.notification_unfollow_selector);
                    }

                } else {

                    if (action.equals("unfollow")) {

                        // The following count is stored as a string; it is decremented but never
                        // below zero.
                        int nbFollowing = Integer.valueOf(Utils.getData(context, "nbfollowings"));
                        if (nbFollowing > 0)
                            nbFollowing--;

                        Utils.setData(context, "nbfollowings", String.valueOf(nbFollowing));

                        // The stored friends list is a JSON array whose elements are read as
                        // strings and parsed into objects with an "id" field.
                        String str_friends = Utils.getData(context, "datafriends");

                        if (str_friends != null) {

                            try {

                                JSONArray feedsArr = new JSONArray(str_friends);

                                for (int i = 0; i < feedsArr.length(); i++) {

                                    String jsonStr = feedsArr.getString(i);
                                    JSONObject fObj = new JSONObject(jsonStr);
                                    String uid = fObj.getString("id");

                                    // Removes only the first friend whose id matches this
                                    // notification's sender.
                                    if (notificationArrayList.get(position).getUserid().equals(uid)) {
                                        feedsArr.remove(i);
                                        break;
                                    }
                                }

                                // The array is written back even when no entry matched.
                                Utils.setData(context, "datafriends", feedsArr.toString());

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    } else if (action.equals("follow")) {

                        // Incremented with no upper bound.
                        int nbFollowing = Integer.valueOf(Utils.getData(context, "nbfollowings"));
                        nbFollowing++;

                        Utils.setData(context, "nbfollowings", String.valueOf(nbFollowing));

                        String str_friends = Utils.getData(context, "datafriends");

                        try {

                            // The new entry uses the same fields as stored friends, with an empty
                            // tid and iFollow set to "true"; putting at index length appends it at
                            // the end.
                            JSONArray objArr = new JSONArray(str_friends);
                            JsonObject temp = new JsonObject();
                            temp.addProperty("tid", "");
                            temp.addProperty("id", notificationArrayList.get(position).getUserid());
                            temp.addProperty("fullName", notificationArrayList.get(position).getFullName());
                            temp.addProperty("username", notificationArrayList.get(position).getUsername());
                            temp.addProperty("photo", notificationArrayList.get(position).getUserPhoto());
                            temp.addProperty("iFollow", "true");
                            objArr.put(objArr.length(), temp);

                            String jsonStr = objArr.toString().trim();
                            Utils.setData(context, "datafriends", jsonStr);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    // Rebinds every row after a success so each one reflects the list's current
                    // follow state.
                    notifyDataSetChanged();
                }

            } catch (Exception e) {
                // A reply that is not valid JSON, or a failed lookup, is only logged, and the
                // state set in onClick stays as it is.
                e.printStackTrace();
            }

        }

    }

    //======================= ViewHolder =======================\\

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {

        /**
         * Child views are looked up once for each inflated row, so binding does not search the
         * layout again.
         */
        ImageView ivUserAvatar;
        ImageView ivVideoImage;
        ImageView followingUser;
        TextView tvDate;
        TextView tvDescription;

        public NotificationViewHolder(View view) {
            super(view);

            ivUserAvatar = (ImageView) view.findViewById(R.id.ivUserAvatar);
            ivVideoImage = (ImageView) view.findViewById(R.id.ivVideoImage);
            followingUser = (ImageView) view.findViewById(R.id.followingUser);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvDescription = (TextView) view.findViewById(R.id.tvDescription);

        }
    }

    //======================= Listener =======================\\

    public interface OnNotificationItemClickListener {
        /**
         * Positions come from the view tags, so they are the positions the rows were last bound
         * at.
         */
        void onUserImageClick(View view, int position);
        void onVideoImageClick(View view, int position);
    }

    /**
     * Replaces any earlier listener; passing null turns avatar and thumbnail taps off.
     */
    public void setOnNotificationItemClickListener(final OnNotificationItemClickListener _onNotificationItemClickListener) {
        this.onNotificationItemClickListener = _onNotificationItemClickListener;
    }
}
