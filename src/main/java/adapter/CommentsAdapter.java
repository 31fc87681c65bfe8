/*
 * Shows comments in a RecyclerView. Each row's text is the username with an '@' in front, then the
 * comment, with spans laid over hashtags and @-mentions, and a round avatar loaded by Picasso.
 * Rows slide and fade in the first time each position is bound, with a delay that grows with
 * position. Any enter animation that finishes locks out later ones. Avatar clicks and row long
 * clicks reach the adapter, which finds the row's current position through the holder stored in
 * each view's tag and passes it to the registered OnCommentItemClickListener. The list grows
 * either by appending one comment or by putting a batch of comments in front.
 */
package adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lorsaro.R;

import custom.Hashtag;
import custom.RoundedTransformation;
import custom.UserTag;

import java.util.ArrayList;

import model.Comment;

import utils.Utils;

/**
 * Binds comments to rows. The adapter itself listens for avatar clicks and row long clicks, and
 * reads the row's holder, and so its current position, back from each view's tag.
 */
public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private ArrayList<Comment> commentArrayList;
    /**
     * Pixel size of the btn_fab_size dimension, used as both the width and the height of the
     * resized avatar.
     */
    private int avatarSize;
    private int itemsCount = 0;
    /**
     * Highest position that has run its enter animation; it starts at -1 so that position 0
     * animates first.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Once true, runEnterAnimation returns at once; it is set through the setter or by the end of
     * any enter animation.
     */
    private boolean animationsLocked = false;
    /**
     * When true, each row waits 20 ms times its position before animating, so position 5 starts
     * after 100 ms.
     */
    private boolean delayEnterAnimation = true;
    private OnCommentItemClickListener onCommentItemClickListener;

    public CommentsAdapter(Context context, ArrayList<Comment> commentArrayList) {
        this.context = context;
        // The caller's list is kept as given, so addItem appends to that same list, while addItems
        // replaces this field with a new list.
        this.commentArrayList = commentArrayList;
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.btn_fab_size);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_comment, viewGroup, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Runs on every bind, but the position check inside stops a row from animating again when
        // the user scrolls back to it.
        runEnterAnimation(viewHolder.itemView, i);
        final CommentViewHolder holder = (CommentViewHolder) viewHolder;
        // Example: user "ann" and comment "nice #sun" give "@ann nice #sun", so the username gets
        // a callout span like any mention.
        String commentsText = "@" + commentArrayList.get(i).getUsername() + " " + commentArrayList.get(i).getComment();
        ArrayList<int[]> hashtagSpans = Utils.getSpans(commentsText, '#');
        ArrayList<int[]> calloutSpans = Utils.getSpans(commentsText, '@');
        // hashtag span start and end index
        int hashTagStart, hashTagEnd;

        // callout span start and end index
        int calloutStart, calloutEnd;

        SpannableString commentsContent = new SpannableString(commentsText);
        // Each int[] holds a start at index 0 and an end at index 1, used as the setSpan bounds.
        for (int j = 0; j < hashtagSpans.size(); j++) {
            int[] span = hashtagSpans.get(j);

            hashTagStart = span[0];
            hashTagEnd = span[1];
            commentsContent.setSpan(new Hashtag(context), hashTagStart, hashTagEnd, 0);
        }

        for (int k = 0; k < calloutSpans.size(); k++) {
            int[] span = calloutSpans.get(k);

            calloutStart = span[0];
            calloutEnd = span[1];
            commentsContent.setSpan(new UserTag(context), calloutStart, calloutEnd, 0);
        }
        // Lets the TextView pass taps on to any clickable spans set above.
        holder.tvComment.setMovementMethod(LinkMovementMethod.getInstance());
        holder.tvComment.setText(commentsContent);
        holder.tvDate.setText(commentArrayList.get(i).getCreated_time());

        // A null path would throw on isEmpty, so comments without an image must carry an empty
        // string.
        String imgPath = commentArrayList.get(i).getImagePath();
        // An empty path skips the load; the recycled view drops its pending load and shows the
        // default avatar.
        if (!imgPath.isEmpty()) {
            // The image is cropped to a square of avatarSize and then rounded; the placeholder
            // shows while it loads.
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

        // One adapter instance is the listener for every row, so onClick tells rows apart only by
        // view id and tag.
        holder.ivUserAvatar.setOnClickListener(this);
        // The holder is stored because views are recycled and rows move when comments are inserted.
        // onClick and onLongClick read its current adapter position back.
        holder.ivUserAvatar.setTag(holder);

        // The row's long click goes to onLongClick, which checks the llRowItem id.
        holder.flRowItem.setOnLongClickListener(this);
        holder.flRowItem.setTag(holder);
    }

    @SuppressLint("NewApi")
    private void runEnterAnimation(View view, int position) {
        if (animationsLocked) return;

        // Only positions past the highest one animated so far run the animation, so scrolling
        // downward animates each new row once.
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            // The row starts 100 px below its place and fully transparent, then eases into place
            // over 300 ms.
            view.setTranslationY(100);
            view.setAlpha(0.f);
            view.animate()
                    .translationY(0)
                    .alpha(1.f)
                    .setStartDelay(delayEnterAnimation ? 20 * (position) : 0)
                    .setInterpolator(new DecelerateInterpolator(2.f))
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The first enter animation to finish sets the lock, so rows bound for
                            // the first time after that appear without animating.
                            animationsLocked = true;
                        }
                    })
                    .start();
        }
    }

    @Override
    public int getItemCount() {
        return commentArrayList.size();
    }

    // Updates the comment list item count
    public void updateItems() {
        itemsCount = getItemCount();
        // Rebinds every visible row; lastAnimatedPosition is not reset, so rows that have already
        // animated do not animate again.
        notifyDataSetChanged();
    }

    // Insert a new item to the comment list
    public ArrayList<Comment> addItem(Comment newComment) {
        commentArrayList.add(newComment);
        // The new comment takes the last index; with 4 comments before, the insert is reported at
        // index 4.
        notifyItemInserted(getItemCount() - 1);
        return commentArrayList;
    }

    // Add more data to the comment list
    public ArrayList<Comment> addItems(ArrayList<Comment> newComments){
        ArrayList<Comment> TempCommentArrayList = commentArrayList;
        // A new list is built with the batch first and the old comments after it. Example: 3 old
        // and 2 new give new at positions 0 to 1 and old at 2 to 4. The returned list is the new
        // one.
        commentArrayList = new ArrayList<Comment>();
        commentArrayList.addAll(newComments);
        commentArrayList.addAll(TempCommentArrayList);
        // new comments are placed at the start of the list
        notifyItemRangeInserted(0, newComments.size());
        return commentArrayList;
    }

    // Disable animation for RecyclerView
    public void setAnimationsLocked(boolean animationsLocked) {
        // Unlocking does not reset lastAnimatedPosition, so only positions beyond it animate
        // again.
        this.animationsLocked = animationsLocked;
    }

    // Delay animation for RecyclerView
    public void setDelayEnterAnimation(boolean delayEnterAnimation) {
        this.delayEnterAnimation = delayEnterAnimation;
    }

    @Override
    public void onClick(View view) {
        // Only the avatar id is handled; clicks from other views are ignored.
        switch (view.getId()) {
            case R.id.ivUserAvatar:
                // getAdapterPosition may give RecyclerView.NO_POSITION (-1) while the row is being
                // removed; the value is passed on as it is.
                if (onCommentItemClickListener != null) {
                    // The tag was set in onBindViewHolder to the row's holder.
                    onCommentItemClickListener.onUserImageClick(view, ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition());
                }
                break;
        }
    }

    // Handle on long click for each comment item
    @Override
    public boolean onLongClick(View view) {
        // Returning true tells Android that the long click was handled; views with any other id
        // return false.
        boolean consumed = true;
        switch (view.getId()) {
            case R.id.llRowItem:
                if (onCommentItemClickListener != null) {
                    onCommentItemClickListener.onRowClick(view, ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition());
                }
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    /**
     * Looks up the row's views once, when the row is inflated, so that binding does not search the
     * layout again.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView ivUserAvatar;
        TextView tvComment;
        TextView tvDate;
        FrameLayout flRowItem;
        public CommentViewHolder(View view) {
            super(view);
            ivUserAvatar = (ImageView) view.findViewById(R.id.ivUserAvatar);
            tvComment = (TextView) view.findViewById(R.id.tvComment);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            // The FrameLayout is found under the llRowItem id, the same id that onLongClick
            // checks.
            flRowItem = (FrameLayout) view.findViewById(R.id.llRowItem);
        }
    }

    /**
     * Both callbacks get the clicked view and the row's adapter position at the time of the click.
     */
    public static interface OnCommentItemClickListener {
        public void onUserImageClick(View view, int position);
        public void onRowClick(View view, int position);
    }

    /**
     * Passing null turns the callbacks off; the click handlers check for null before calling them.
     */
    public void setOnCommentItemClickListener(OnCommentItemClickListener listener) {
        onCommentItemClickListener = listener;
    }
}
