/*
 * Runs a first-launch tour: a pager of pages from WelcomeTourPageAdapter with a line indicator,
 * and a finish button that appears once the last page is reached. Finishing stores a seen flag and
 * moves on to the signup options.
 */
package com.lorsaro;

import adapter.WelcomeTourPageAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.viewpagerindicator.LinePageIndicator;

import utils.Utils;

public class WelcomeTourActivity extends ActionBarActivity {
	WelcomeTourPageAdapter mWelcomeTourPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	LinePageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcometour_main);

		// Hide the action bar.
		getSupportActionBar().hide();

		mWelcomeTourPagerAdapter = new WelcomeTourPageAdapter();

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		indicator = (LinePageIndicator) findViewById(R.id.welcomeindicator);

		mViewPager.setAdapter(mWelcomeTourPagerAdapter);
		indicator.setViewPager(mViewPager);
		// Keeps the indicator drawn above the pager pages where the two overlap.
		indicator.bringToFront();

		initButton();

	}

	private void initButton() {
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Starts at 0, is updated by onPageSelected and is read by onPageScrolled.
			int selectedIndex = 0;
			@Override
			public void onPageSelected(int position) {
				 selectedIndex = position;

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Reveal the finish button once the last page is reached
		        if (selectedIndex == mWelcomeTourPagerAdapter.getCount() - 1) {
		        	findViewById(R.id.btn_finish_tour).setVisibility(View.VISIBLE);
		        }
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});


		
		findViewById(R.id.btn_finish_tour).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is stored before leaving, and finish() removes the tour from the back
				// stack.
				Utils.setData(WelcomeTourActivity.this, "isfirstime", "no");
				
				Intent i = new Intent(WelcomeTourActivity.this, SignupOptionsActivity.class);
				startActivity(i);

				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				WelcomeTourActivity.this.finish();
			}
		});
	}

}
