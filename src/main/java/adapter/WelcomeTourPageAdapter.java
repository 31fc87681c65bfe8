/*
 * Builds each page as a TextView in instantiateItem and adds it to the ViewPager. The view itself
 * is returned as the page key, so isViewFromObject is an identity check and destroyItem removes
 * that same view.
 */
package adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsaro.R;

/**
 * The pages of the welcome tour: a line of text on a coloured background each.
 */
public class WelcomeTourPageAdapter extends PagerAdapter {

	/**
	 * Parallel to COLORS by page index; getCount uses this array's length, so COLORS needs at
	 * least as many entries.
	 */
	private static final int[] TEXTS = {R.string.welcome_page_1, R.string.welcome_page_2, R.string.welcome_page_3};
	private static final int[] COLORS = {R.color.welcome_page_1, R.color.welcome_page_2, R.color.welcome_page_3};

	public WelcomeTourPageAdapter() {
	}

	@Override
	public int getCount() {
		return TEXTS.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TextView page = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.welcome_page, container, false);
		page.setText(TEXTS[position]);
		page.setBackgroundColor(container.getResources().getColor(COLORS[position]));
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
