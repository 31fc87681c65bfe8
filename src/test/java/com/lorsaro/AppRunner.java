package com.lorsaro;

import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's start here, where Robolectric is the host (see README): launches SplashScreenActivity against the
 * backend replacement, performs the steps of -Dsteps (separated by ';'), and after each prints the screen and saves
 * target/screens/NN.png. Steps: click:ID, type:ID=TEXT, menu:ID, row:ID=N, longrow:ID=N, page:ID=N
 * (swipe a ViewPager to page N), child:ID=N (click the Nth clickable child), hold:ID=SECONDS (press and hold),
 * enter:ID (the keyboard's action key), refresh:ID (pull to refresh), end:ID (scroll to the last row), pick:FILE
 * (answer the camera or gallery that the app opened), push:KEY=VALUE,... (a GCM message), home, notification (tap
 * the last one), restart (launch again, keeping stored data), back, wait:SECONDS.
 * ID is a view's id name; ID@N is the Nth shown view with that id; `dialog` is the shown dialog's list, and
 * button1, button2 its buttons; `popup` is the list of the shown popup window. Not a test: a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

	@Test
	public void run() throws Exception {
		if (System.getProperty("lorsaro.server") == null) {
			AppDriver.startBackend(System.getProperty("data", "stubs/sample/data.json"));
		}
		AppDriver.registerMedia();
		// the phone's free storage (1 GB), which the collage screens check
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
		AppDriver app = new AppDriver();
		app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		String[] steps = System.getProperty("steps", "wait:2").split(";");
		show(app, 0, "start");
		for (int i = 0; i < steps.length; i++) {
			String step = steps[i].trim();
			String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
			String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
			String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
			String id = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
			if (app.current() == null && !verb.equals("restart")) {
				throw new IllegalStateException("the app closed: only restart can follow, not " + step);
			}
			if (verb.equals("click")) {
				app.click(id);
			} else if (verb.equals("type")) {
				app.type(id, value);
			} else if (verb.equals("menu")) {
				app.menu(id);
			} else if (verb.equals("row") || verb.equals("longrow")) {
				app.row(id, Integer.parseInt(value), verb.equals("longrow"));
			} else if (verb.equals("child")) {
				app.clickChild(id, Integer.parseInt(value));
			} else if (verb.equals("hold")) {
				app.hold(id, (int) (Double.parseDouble(value) * 10));
			} else if (verb.equals("page")) {
				app.page(id, Integer.parseInt(value));
			} else if (verb.equals("enter")) {
				app.enter(id);
			} else if (verb.equals("refresh")) {
				app.refresh(id);
			} else if (verb.equals("end")) {
				app.scrollToEnd(id);
			} else if (verb.equals("pick")) {
				app.pick(arg);
			} else if (verb.equals("push")) {
				app.push(arg);
			} else if (verb.equals("home")) {
				app.home();
			} else if (verb.equals("notification")) {
				app.notification();
			} else if (verb.equals("restart")) {
				app.restart();
			} else if (verb.equals("back")) {
				app.back();
			} else if (verb.equals("wait")) {
				app.settle(Math.max(1, (int) (Double.parseDouble(arg) * 10)));
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			show(app, i + 1, step);
		}
	}

	private static void show(AppDriver app, int n, String step) throws Exception {
		System.out.println("-- step " + n + ": " + step);
		System.out.print(app.screen());
		app.png(new File(String.format("target/screens/%02d.png", n)));
	}
}
