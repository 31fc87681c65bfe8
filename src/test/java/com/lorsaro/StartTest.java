package com.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheSplashUnderGoogleTracks() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lorsaro");
		assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication() instanceof GoogleTracks);
		SplashScreenActivity splash = new AppDriver().start(SplashScreenActivity.class, launch);
		assertEquals(splash.getString(R.string.please_wait), splash.getSupportActionBar().getTitle());
	}
}
