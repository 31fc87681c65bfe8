/*
 * Builds the menu from a layout inside a vertical LinearLayout and forwards each button tap to one
 * listener, together with the bound item index. bindToItem and setOnFeedMenuItemClickListener must
 * be called before taps mean anything: until then a tap passes -1, or is dropped.
 */
package custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsaro.R;

/**
 * The Report / Cancel menu of a feed item. FeedContextMenuManager shows it in a popup.
 */
public class FeedContextMenu extends LinearLayout {

	/**
	 * Stays -1 until bindToItem is called, and is passed to the listener as is.
	 */
	private int feedItem = -1;
	private OnFeedContextMenuItemClickListener onItemClickListener;

	public FeedContextMenu(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.feed_menu_background));
		// attachToRoot true puts the layout's views inside this view, so the findViewById calls
		// below find the buttons.
		LayoutInflater.from(context).inflate(R.layout.view_feed_context_menu, this, true);

		findViewById(R.id.btnFeedMenuReport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap before a listener is set does nothing.
				if (onItemClickListener != null) {
					onItemClickListener.onReportClick(feedItem);
				}
			}
		});
		findViewById(R.id.btnFeedMenuCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					onItemClickListener.onCancelClick(feedItem);
				}
			}
		});
	}

	public void bindToItem(int feedItem) {
		this.feedItem = feedItem;
	}

	public void setOnFeedMenuItemClickListener(OnFeedContextMenuItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Both calls get the index read at tap time, so a later bindToItem changes what an already
	 * built menu reports.
	 */
	public interface OnFeedContextMenuItemClickListener {
		public void onReportClick(int feedItem);

		public void onCancelClick(int feedItem);
	}
}
