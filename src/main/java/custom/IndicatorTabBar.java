/*
 * Builds one equal-width TextView per name and tracks the selected one by child index, which
 * equals the pager page index. The pager should be set before initView so that its current page is
 * highlighted; without a pager, tab 0 is highlighted. A tab tap only moves the pager, and
 * highlighting follows when the caller's page listener calls setTabSelected.
 */
package custom;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsaro.R;

import java.util.List;

/**
 * A row of tab labels over a ViewPager. A tap only moves the pager; the page listener
 * (set by the caller) calls setTabSelected.
 */
public class IndicatorTabBar extends LinearLayout {

	private int maxColumn = 1;
	private ViewPager mViewPager;

	public IndicatorTabBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public IndicatorTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	// Number of tabs that share the bar's width.
	public void setMaxColumn(int maxColumn) {
		this.maxColumn = maxColumn;
		// Example: maxColumn 4 with three tabs of weight 1 gives each tab a quarter of the width
		// and leaves a quarter empty.
		setWeightSum(maxColumn);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
	}

	public void initView(List<String> tabNames) {
		// Clears earlier tabs, so calling initView again with new names does not append to the old
		// ones.
		removeAllViews();
		// 12dp converted to pixels; for example, density 2.0 gives 24 px.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);

		for (int i = 0; i < tabNames.size(); i++) {
			// Copied into a final local because the click listener captures it, and the loop
			// variable keeps changing.
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(tabNames.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mViewPager is read at tap time, so calling setViewPager after initView still
					// makes the taps work.
					if (mViewPager != null) {
						mViewPager.setCurrentItem(index);
					}
				}
			});
			// Width 0 with weight 1 shares the bar's space evenly among the tabs.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}

		setTabSelected(mViewPager != null ? mViewPager.getCurrentItem() : 0);
	}

	public void setTabSelected(int position) {
		// Every child is cast to TextView, so only views added by initView may sit in this bar; a
		// position out of range clears all highlights.
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			boolean selected = (i == position);
			tab.setSelected(selected);
			tab.setTextColor(getResources().getColor(selected ? R.color.feed_tab_text_selected : R.color.feed_tab_text));
			tab.setBackgroundColor(selected ? getResources().getColor(R.color.feed_tab_background_selected) : Color.TRANSPARENT);
		}
	}
}
