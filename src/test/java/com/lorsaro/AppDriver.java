package com.lorsaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;

/**
 * Drives the app under Robolectric as a user would: it starts an activity, follows each activity that the app
 * starts or finishes (with results), and finds views by their id names. Shared by AppRunner and the job tests.
 */
public class AppDriver {

	public static BackendServer backend;

	private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final ArrayList<Integer> requestCodes = new ArrayList<Integer>();
	private final java.util.HashSet<Activity> stopped = new java.util.HashSet<Activity>();
	private int external = -1;
	private Intent externalIntent;
	// the app's processes while it is in the background (home), to give back when it comes to the front
	private java.util.List<ActivityManager.RunningAppProcessInfo> inFront;

	/** Starts the backend replacement in-process on a free port with that data file, and points the app at it. */
	public static BackendServer startBackend(String dataFile) throws java.io.IOException {
		if (backend != null) {
			backend.stop();
		}
		backend = BackendServer.start(0, dataFile);
		System.setProperty("lorsaro.server", "http://127.0.0.1:" + backend.getPort());
		return backend;
	}

	/** Lets every media source play: Robolectric's MediaPlayer needs to know each source. */
	public static void registerMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
	}

	public AppDriver() {
		// Robolectric loads the framework's progress drawable class only through the application's resources;
		// once loaded, activities' progress bars find it too.
		new android.widget.ProgressBar(RuntimeEnvironment.getApplication());
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
	}

	/**
	 * The phone's media store, which Android asks to scan the file that an app of SDK 23 gives a camera to write:
	 * its uri stays the file's.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		stack.add(controller);
		requestCodes.add(-1);
		settle(5);
		return controller.get();
	}

	/** Signs in as a returning user does: splash, sign-up options, sign-in, then MainActivity. */
	public void signIn(String username, String password) {
		utils.Utils.setData(RuntimeEnvironment.getApplication(), "isfirstime", "no");
		start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		if (!waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof SignupOptionsActivity;
			}
		})) {
			throw new AssertionError("no sign-up options");
		}
		click("login_link");
		type("editUsername", username);
		type("editPassword", password);
		click("btn_signin");
		if (!waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof MainActivity;
			}
		})) {
			throw new AssertionError("not signed in");
		}
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper (its clock included) and background work for some rounds, following the screens. */
	public void settle(int rounds) {
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			follow();
			if (current() != null) {
				scroll(current().getWindow().getDecorView());
			}
		}
		// the app's requests (AsyncTasks) are answered before the screen is read, however slow the machine
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
			follow();
		}
		shadowOf(Looper.getMainLooper()).idle();
		follow();
	}

	/** Robolectric draws no frames, so pagers' smooth scrolls are stepped here. */
	private static void scroll(View v) {
		if (v instanceof android.support.v4.view.ViewPager) {
			v.computeScroll();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				scroll(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** Waits (up to 10 s of real time) until the condition holds, following the screens meanwhile. */
	public boolean waitFor(java.util.concurrent.Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			settle(1);
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return true;
				}
			} catch (Exception | AssertionError e) {
				// not yet
			}
		}
		return false;
	}

	private void follow() {
		Activity top = current();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null) {
			int requestCode = -1;
			if (top != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
				if (forResult != null) {
					requestCode = forResult.requestCode;
				}
			}
			if (next.getComponent() == null) {
				// another app's screen (camera, gallery): pick() answers it
				external = requestCode;
				externalIntent = next;
				return;
			}
			toFront();
			if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				while (!stack.isEmpty()) {
					pop();
				}
			} else if (top != null && !top.isFinishing() && stopped.add(top)) {
				// covered: paused and stopped, as Android does
				stack.get(stack.size() - 1).pause().stop();
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				stack.add(Robolectric.buildActivity(cls, next).setup());
				requestCodes.add(requestCode);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no activity for " + next, e);
			}
			// its first frame (where AppCompat builds the options menu) comes at once, as on a phone
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// screens that finished beneath the top go without a result
		for (int i = stack.size() - 2; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				stopped.remove(stack.get(i).get());
				stack.remove(i).destroy();
				requestCodes.remove(i);
			}
		}
		boolean uncovered = false;
		while (!stack.isEmpty() && current().isFinishing()) {
			Activity finished = current();
			int requestCode = requestCodes.get(requestCodes.size() - 1);
			pop();
			if (current() != null) {
				// the screen below comes back: restarted, given the result, then resumed
				if (stopped.remove(current())) {
					stack.get(stack.size() - 1).restart();
					uncovered = true;
				}
				if (requestCode >= 0) {
					ShadowActivity shadow = shadowOf(finished);
					shadowOf(current()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
				}
			}
		}
		if (uncovered && current() != null && !current().isFinishing()) {
			stack.get(stack.size() - 1).resume();
		}
		// the screen in front has the window focus, which a field's suggestions need to show
		if (current() != null && inFront == null && !current().hasWindowFocus()) {
			stack.get(stack.size() - 1).windowFocusChanged(true);
		}
	}

	private void pop() {
		ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
		requestCodes.remove(requestCodes.size() - 1);
		try {
			if (stopped.remove(controller.get())) {
				controller.destroy();
			} else {
				controller.pause().stop().destroy();
			}
		} catch (RuntimeException e) {
			// already gone
		}
	}

	private ArrayList<View> roots() {
		ArrayList<View> roots = new ArrayList<View>();
		android.widget.PopupWindow popup = popup();
		if (popup != null) {
			roots.add(popup.getContentView());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			roots.add(dialog.getWindow().getDecorView());
		}
		roots.add(current().getWindow().getDecorView());
		return roots;
	}

	/** The shown popup window (a row's menu, the suggestions under a field), or null. */
	private static android.widget.PopupWindow popup() {
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	/** The first list, grid or recycler view in that view. */
	private static View list(View v) {
		if (v instanceof AdapterView || v instanceof RecyclerView) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The shown view with that id name (app ids first, then android ids); "name@N" is the Nth such view; "dialog"
	 * is the list of the shown dialog (its buttons are button1, button2), "popup" the list of the shown popup window.
	 */
	public View view(String idName) {
		if (idName.equals("popup")) {
			return list(popup().getContentView());
		}
		if (idName.equals("dialog")) {
			android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
			return dialog.getListView() != null ? dialog.getListView() : shadowOf(dialog).getView();
		}
		int nth = 0;
		if (idName.contains("@")) {
			nth = Integer.parseInt(idName.substring(idName.indexOf('@') + 1));
			idName = idName.substring(0, idName.indexOf('@'));
		}
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		int id = res.getIdentifier(idName, "id", "com.lorsaro");
		if (id == 0) {
			id = res.getIdentifier(idName, "id", "android");
		}
		ArrayList<View> found = new ArrayList<View>();
		for (View root : roots()) {
			collect(root, id, found);
		}
		if (found.size() <= nth) {
			throw new AssertionError("no shown view " + idName + " on " + current().getClass().getSimpleName());
		}
		return found.get(nth);
	}

	/** Shown and on screen (a pager's other pages are laid out beside it). */
	private static boolean onScreen(View v) {
		return v.isShown() && (v.getWidth() == 0 || v.getGlobalVisibleRect(new android.graphics.Rect()));
	}

	private static void collect(View v, int id, ArrayList<View> found) {
		if (!onScreen(v)) {
			return;
		}
		if (v.getId() == id) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), id, found);
			}
		}
	}

	public void click(String idName) {
		View v = view(idName);
		if (!v.performClick()) {
			v.callOnClick();
		}
		settle(5);
	}

	/** Clicks the Nth child of that view which takes clicks (views without ids, such as the collage's slots). */
	public void clickChild(String idName, int n) {
		ViewGroup group = (ViewGroup) view(idName);
		ArrayList<View> clickable = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).hasOnClickListeners()) {
				clickable.add(group.getChildAt(i));
			}
		}
		clickable.get(n).performClick();
		settle(5);
	}

	/** Holds a finger on that view for some tenths of a second of the app's clock. */
	public void hold(String idName, int tenths) {
		View v = view(idName);
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		settle(tenths);
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		settle(5);
	}

	/** Types into that field as a keyboard does: it takes the focus and the cursor ends after the text. */
	public void type(String idName, String text) {
		TextView field = (TextView) view(idName);
		field.requestFocus();
		field.setText("");
		field.append(text);
		settle(1);
	}

	public void menu(String idName) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.lorsaro");
		Activity activity = current();
		MenuItem item = null;
		View bar = activity.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
		if (bar instanceof Toolbar) {
			item = ((Toolbar) bar).getMenu().findItem(id);
		}
		if (item == null || !item.isVisible()) {
			throw new AssertionError("no menu item " + idName + " on " + activity.getClass().getSimpleName());
		}
		((Toolbar) bar).getMenu().performIdentifierAction(id, 0);
		settle(5);
	}

	/** Picks row N of a list, grid or recycler view. */
	public void row(String idName, int n, boolean longPress) {
		View v = view(idName);
		if (v instanceof RecyclerView) {
			RecyclerView rv = (RecyclerView) v;
			rv.scrollToPosition(n);
			settle(1);
			View item = rv.findViewHolderForAdapterPosition(n).itemView;
			if (longPress) {
				item.performLongClick();
			} else {
				item.performClick();
			}
		} else {
			AdapterView<?> list = (AdapterView<?>) v;
			View child = list.getChildAt(n - list.getFirstVisiblePosition());
			long itemId = list.getAdapter().getItemId(n);
			if (longPress) {
				if (list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, child, n, itemId);
				} else if (child != null) {
					child.performLongClick();
				}
			} else if (!list.performItemClick(child, n, itemId)) {
				child.performClick(); // a row that handles its own clicks
			}
		}
		settle(5);
	}

	/** Swipes a ViewPager to page N. */
	public void page(String idName, int n) {
		((android.support.v4.view.ViewPager) view(idName)).setCurrentItem(n);
		settle(5);
	}

	/** Pulls a SwipeRefreshLayout down: its spinner shows and its refresh listener runs. */
	public void refresh(String idName) throws Exception {
		android.support.v4.widget.SwipeRefreshLayout layout = (android.support.v4.widget.SwipeRefreshLayout) view(idName);
		java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		layout.setRefreshing(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		settle(10);
	}

	/** Scrolls a list, grid or recycler view to its last row. */
	public void scrollToEnd(String idName) {
		View v = view(idName);
		if (v instanceof RecyclerView) {
			((RecyclerView) v).smoothScrollToPosition(((RecyclerView) v).getAdapter().getItemCount() - 1);
		} else {
			((android.widget.AbsListView) v).setSelection(((android.widget.AbsListView) v).getCount() - 1);
		}
		settle(10);
	}

	/** Answers the other app that the app opened for a result with that file: the camera copies it to the path that
	 * the app asked for, the gallery hands on its uri. */
	public void pick(String file) throws java.io.IOException {
		File picked = new File(file).getAbsoluteFile();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(externalIntent.getAction())) {
			Uri output = externalIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Files.copy(picked.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			shadowOf(current()).callOnActivityResult(external, Activity.RESULT_OK, null);
		} else {
			shadowOf(current()).callOnActivityResult(external, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		}
		settle(5);
	}

	/** The keyboard's action key on that field. */
	public void enter(String idName) {
		TextView field = (TextView) view(idName);
		field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		settle(5);
	}

	/**
	 * A GCM message with those extras ("KEY=VALUE,..."), delivered as the push service delivers it: the RECEIVE
	 * broadcast to GcmBroadcastReceiver, which starts GcmIntentService.
	 */
	public void push(String extras) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (String extra : extras.split(",")) {
			gcm.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
		}
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(gcm, null);
		settle(1);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		settle(5);
	}

	private static ActivityManager activityManager() {
		return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The home button: the screen in front is stopped and the app's process is in the background. */
	public void home() {
		inFront = new ArrayList<ActivityManager.RunningAppProcessInfo>(activityManager().getRunningAppProcesses());
		shadowOf(activityManager()).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		if (stopped.add(current())) {
			stack.get(stack.size() - 1).pause().stop();
		}
		settle(5);
	}

	private void toFront() {
		if (inFront != null) {
			shadowOf(activityManager()).setProcesses(inFront);
			inFront = null;
		}
	}

	/** The notification that the app posted last, or null. */
	private static StatusBarNotification lastNotification() {
		StatusBarNotification[] shown = shadowOf(notificationManager()).getActiveNotifications();
		return shown.length == 0 ? null : shown[shown.length - 1];
	}

	/** Taps the notification that the app posted last, which goes away when it cancels itself. */
	public void notification() throws PendingIntent.CanceledException {
		StatusBarNotification last = lastNotification();
		if ((last.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			notificationManager().cancel(last.getTag(), last.getId());
		}
		last.getNotification().contentIntent.send();
		settle(5);
	}

	/** Closes every screen and launches the app again from the launcher; what it stored stays. */
	public void restart() {
		while (!stack.isEmpty()) {
			pop();
		}
		toFront();
		start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	public void back() {
		current().onBackPressed();
		settle(5);
	}

	/**
	 * The screen as text: activity, action-bar title, shown views (of a popup and a dialog too) with id names, texts
	 * and errors, the notification that the app posted last, the last intent that went to another app and the latest
	 * toast.
	 */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity activity = current();
		if (activity == null) {
			out.append("== the app closed\n");
		} else if (inFront != null) {
			out.append("== the home screen: the app is in the background\n");
		} else {
			out.append("== ").append(activity.getClass().getSimpleName());
			if (activity instanceof AppCompatActivity) {
				ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
				if (bar != null && bar.getTitle() != null) {
					out.append(" \"").append(bar.getTitle()).append('"');
				}
			}
			out.append('\n');
			for (View root : roots()) {
				dump(root, out, "  ");
			}
		}
		StatusBarNotification last = lastNotification();
		if (last != null) {
			Bundle extras = last.getNotification().extras;
			out.append("  notification: \"").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
					.append(extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
		}
		if (externalIntent != null) {
			// a chooser is shown by what it offers to share
			Intent sent = Intent.ACTION_CHOOSER.equals(externalIntent.getAction())
					? (Intent) externalIntent.getParcelableExtra(Intent.EXTRA_INTENT) : externalIntent;
			out.append("  to another app: ").append(sent.getAction());
			for (Object part : new Object[] { sent.getType(), sent.getParcelableExtra(Intent.EXTRA_STREAM) }) {
				if (part != null) {
					out.append(' ').append(part);
				}
			}
			if (sent.getStringExtra(Intent.EXTRA_TEXT) != null) {
				out.append(" \"").append(sent.getStringExtra(Intent.EXTRA_TEXT)).append('"');
			}
			out.append('\n');
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	private static void dump(View v, StringBuilder out, String indent) {
		if (!onScreen(v)) {
			return;
		}
		String name = null;
		if (v.getId() > 0) {
			try {
				name = v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				name = null;
			}
		}
		CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
		CharSequence error = v instanceof TextView ? ((TextView) v).getError() : null;
		if (name != null || (text != null && text.length() > 0) || error != null) {
			out.append(indent).append(v.getClass().getSimpleName());
			if (name != null) {
				out.append(" #").append(name);
			}
			if (text != null && text.length() > 0) {
				out.append(" \"").append(text).append('"');
			}
			if (error != null) {
				out.append(" error: \"").append(error).append('"');
			}
			if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
				out.append(" rows=").append(((AdapterView<?>) v).getAdapter().getCount());
			}
			if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
				out.append(" rows=").append(((RecyclerView) v).getAdapter().getItemCount());
			}
			out.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), out, indent + " ");
			}
		}
	}

	/** Saves the screen (and a shown dialog over it) as a PNG, while the app is in front. */
	public void png(File file) throws Exception {
		if (current() == null || inFront != null) {
			return;
		}
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		file.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
