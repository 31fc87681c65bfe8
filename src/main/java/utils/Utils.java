package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorsaro.GoogleTracks;
import com.lorsaro.UnderMaintenaceActivity;

import model.User;

/**
 * Static helpers: the app's stored data (one SharedPreferences file), the server reply
 * envelope, dialogs, files and images.
 */
public class Utils {

	// Not "loginPrefs": the logout clears that file before it reads datalanguages from this one.
	private static final String PREFS_NAME = "lorsaroPrefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/* ---------- stored data ---------- */

	public static String getData(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	// A null value removes the key.
	public static void setData(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void clearAllData(Context context) {
		prefs(context).edit().clear().commit();
	}

	// Stores the server's user object under the keys getUserInfo reads.
	public static void setUserInfo(Context context, JSONObject user) {
		setData(context, "id", user.optString("id"));
		setData(context, "username", user.optString("username"));
		setData(context, "fullname", user.optString("fullName"));
		setData(context, "email", user.optString("email"));
		setData(context, "birthday", user.optString("birthday"));
		setData(context, "photo", user.optString("photo"));
		setData(context, "posts", count(user.optString("posts")));
		setData(context, "nbfollowers", count(user.optString("followers")));
		setData(context, "nbfollowings", count(user.optString("following")));
		setData(context, "language", user.optString("language"));
	}

	// Counts are read with Integer.valueOf, so anything else is stored as "0".
	private static String count(String value) {
		try {
			return String.valueOf(Integer.parseInt(value.trim()));
		} catch (Exception e) {
			return "0";
		}
	}

	public static void setDeviceInfo(Context context, JSONObject device) {
		setData(context, "device", device.toString());
	}

	public static User getUserInfo(Context context) {
		return new User(get(context, "id", ""), get(context, "username", ""),
				get(context, "fullname", ""), get(context, "email", ""),
				get(context, "birthday", ""), get(context, "photo", ""),
				get(context, "posts", "0"), get(context, "nbfollowers", "0"),
				get(context, "nbfollowings", "0"));
	}

	private static String get(Context context, String key, String def) {
		String value = getData(context, key);
		return value == null ? def : value;
	}

	/* ---------- network and server replies ---------- */

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) GoogleTracks.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// {"response":"maintenance"} opens the maintenance screen; {"response":"false"} stands for offline or
	// a failed call: tell the user. Both return false.
	public static boolean handleObjectData(Context context, JSONObject jObj) {
		if ("maintenance".equals(jObj.optString("response", null))) {
			context.startActivity(new Intent(context, UnderMaintenaceActivity.class));
			return false;
		}
		if ("false".equals(jObj.optString("response", null))) {
			showToast(context, "Connection problem, please try again");
			return false;
		}
		return true;
	}

	// Callable from any thread.
	public static void showToast(final Context context, final String message) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& process.processName.equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/* ---------- text ---------- */

	public static boolean containsWhiteSpace(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isWhitespace(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	// True when the text is empty or only whitespace.
	public static boolean isWhitespace(String text) {
		return text.trim().length() == 0;
	}

	// {start, end} of each token that starts with prefix and runs up to whitespace.
	public static ArrayList<int[]> getSpans(String body, char prefix) {
		ArrayList<int[]> spans = new ArrayList<int[]>();
		int i = 0;
		while (i < body.length()) {
			if (body.charAt(i) == prefix) {
				int end = i + 1;
				while (end < body.length() && !Character.isWhitespace(body.charAt(end))) {
					end++;
				}
				if (end > i + 1) {
					spans.add(new int[] { i, end });
				}
				i = end;
			} else {
				i++;
			}
		}
		return spans;
	}

	public static String getFileNameFromUrl(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static int generateNumber(int digits) {
		int min = (int) Math.pow(10, digits - 1);
		return min + new Random().nextInt(9 * min);
	}

	/* ---------- dialogs and screen ---------- */

	// Builds, shows and returns a titled list dialog; the row index is the array index.
	public static AlertDialog DialogListview(Context context, LayoutInflater inflater, String[] items,
			String title, AdapterView.OnItemClickListener listener) {
		ListView listView = new ListView(context);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		listView.setOnItemClickListener(listener);
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(listView).create();
		dialog.show();
		return dialog;
	}

	public static void alert(String message, Context context) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/* ---------- files ---------- */

	public static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
		try {
			InputStream in = assetManager.open(fromAssetPath);
			File out = new File(toPath);
			if (out.getParentFile() != null) {
				out.getParentFile().mkdirs();
			}
			copy(in, new FileOutputStream(out));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Copies the stream to its end, whether or not its length is known; both are closed.
	public static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			in.close();
			out.close();
		}
	}

	// The stream's contents as UTF-8 text; the stream is closed.
	static String readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	// The file's contents, or "" when it cannot be read.
	public static String readFromFile(String path) {
		try {
			return readAll(new FileInputStream(path));
		} catch (Exception e) {
			return "";
		}
	}

	// The collage frames list.
	public static String loadJSONFromAsset(Context context) {
		try {
			return readAll(context.getAssets().open("frames.json"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Free space on external storage, in MB.
	public static long CheckAvailableFreeMemory() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes() / (1024 * 1024);
	}

	// Removes a collage's intermediates from the videos folder: every sub-folder (recorded clips,
	// copied frames) and every file except the *.mp4 videos and the thumbnails named after them.
	public static void deleteContents(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				deleteRecursive(file);
			} else if (!name.toLowerCase().endsWith(".mp4") && !hasVideo(dir, name)) {
				file.delete();
			}
		}
	}

	private static boolean hasVideo(String dir, String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 && new File(dir, name.substring(0, dot) + ".mp4").exists();
	}

	private static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	/* ---------- images ---------- */

	// Never null: a 1x1 bitmap stands in when the asset cannot be decoded.
	public static Bitmap getBitmapFromAssets(String path, Context context) {
		Bitmap bitmap = null;
		try {
			InputStream in = context.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap != null ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight
				&& options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	// The file path of the image picked from the gallery.
	public static String getBitmapFromCameraData(Intent data, Context context) {
		Uri uri = data.getData();
		String path = null;
		String[] columns = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(columns[0]));
			}
			cursor.close();
		}
		return path != null ? path : uri.getPath();
	}

	public static Bitmap DownloadFacebookImage(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Saves the bitmap as imageDir/profile.jpg in the app's private storage; returns its path.
	public static String saveToInternalSorage(Context context, Bitmap bitmap) {
		File directory = new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE);
		File file = new File(directory, "profile.jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}
}
