package com.lorsaro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import utils.Utils;

/**
 * Home screen: the main fragments in a pager under a strip of tabs, and a menu to the user's local
 * videos, sounds and settings. Shows the unread notification count on its tab.
 */
public class MainActivity extends ActionBarActivity {

	/** Tabs in page order. */
	private static final int[] TAB_IDS = { R.id.tab_feeds, R.id.tab_explore, R.id.tab_sounds, R.id.tab_collage,
			R.id.tab_notifications, R.id.tab_profile, R.id.tab_uploads };
	private static final int TAB_NOTIFICATIONS = 4;

	private ViewPager mViewPager;

	/** Sent by GcmIntentService when a notification arrives while the app is in front. */
	private BroadcastReceiver newNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationsFragment.hasNewNotification = true;
			if (mViewPager.getCurrentItem() == TAB_NOTIFICATIONS) {
				// the shown list reloads now; otherwise it reloads when its tab is next shown
				getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_main + ":"
						+ TAB_NOTIFICATIONS).setUserVisibleHint(true);
			} else {
				String nb = Utils.getData(MainActivity.this, "datanbnotifications");
				Utils.setData(MainActivity.this, "datanbnotifications", String.valueOf(nb == null ? 1 : Integer.valueOf(nb) + 1));
				showNotificationCount();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager) findViewById(R.id.viewpager_main);
		// FragmentPagerAdapter gives the shown page setUserVisibleHint(true), which Explore,
		// Notifications and the sounds list load on.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new FeedsFragment();
				case 1:
					return new ExploreFragment();
				case 2:
					return new ListCategoryActivity();
				case 3:
					return new ListOfCollageActivity();
				case 4:
					return new NotificationsFragment();
				case 5:
					return new UserProfileFragment();
				default:
					return new ListSoundFragment().newInstance(Utils.getUserInfo(MainActivity.this).getUsername());
				}
			}

			@Override
			public int getCount() {
				return TAB_IDS.length;
			}
		});
		// Every page is kept built, so a tab can jump to any page whose view already exists.
		mViewPager.setOffscreenPageLimit(TAB_IDS.length - 1);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < TAB_IDS.length; i++) {
					((TextView) findViewById(TAB_IDS[i])).setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
				}
				if (position == TAB_NOTIFICATIONS) {
					Utils.setData(MainActivity.this, "datanbnotifications", "0");
					showNotificationCount();
				}
			}
		});
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int position = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(newNotificationReceiver, new IntentFilter("NEW_NOTIFICATION"));
		showNotificationCount();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(newNotificationReceiver);
	}

	private void showNotificationCount() {
		String nb = Utils.getData(this, "datanbnotifications");
		((TextView) findViewById(R.id.tab_notifications)).setText(getString(R.string.tab_notifications)
				+ (nb == null || nb.equals("0") ? "" : " (" + nb + ")"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_my_videos:
			startActivity(new Intent(this, MyVideosGridActivity.class));
			return true;
		case R.id.action_my_sounds:
			startActivity(new Intent(this, MyAudioListActivity.class));
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// the pages' own items (profile, search) go on to their fragments
		return super.onOptionsItemSelected(item);
	}
}
