package custom;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Shows one FeedContextMenu at a time, in a popup below the view that opened it.
 */
public class FeedContextMenuManager {

	private static FeedContextMenuManager instance;

	private PopupWindow popupWindow;

	public static FeedContextMenuManager getInstance() {
		if (instance == null) {
			instance = new FeedContextMenuManager();
		}
		return instance;
	}

	private FeedContextMenuManager() {
	}

	public void toggleContextMenuFromView(View openingView, int feedItem, FeedContextMenu.OnFeedContextMenuItemClickListener listener) {
		if (popupWindow == null) {
			showContextMenuFromView(openingView, feedItem, listener);
		} else {
			hideContextMenu();
		}
	}

	private void showContextMenuFromView(View openingView, int feedItem, FeedContextMenu.OnFeedContextMenuItemClickListener listener) {
		FeedContextMenu contextMenuView = new FeedContextMenu(openingView.getContext());
		contextMenuView.bindToItem(feedItem);
		contextMenuView.setOnFeedMenuItemClickListener(listener);

		popupWindow = new PopupWindow(contextMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets Back and a touch outside close the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupWindow = null;
			}
		});
		popupWindow.showAsDropDown(openingView);
	}

	public void hideContextMenu() {
		if (popupWindow != null) {
			PopupWindow window = popupWindow;
			popupWindow = null;
			window.dismiss();
		}
	}

	// The list also reports (0,0) after some layouts; only a real scroll closes the menu.
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		if (dx != 0 || dy != 0) {
			hideContextMenu();
		}
	}
}
