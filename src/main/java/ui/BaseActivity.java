package ui;

import android.app.ProgressDialog;
import android.support.v7.app.ActionBarActivity;

import com.google.gson.Gson;
import com.yixia.camera.model.MediaObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Base of the video recorder screen: a progress dialog and saving of the recording's state.
 */
public class BaseActivity extends ActionBarActivity {

	private ProgressDialog mProgressDialog;

	public void showProgress(String title, String message) {
		hideProgress();
		mProgressDialog = ProgressDialog.show(this, title, message, true);
	}

	public void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/** Writes the recording's state as JSON to <output directory>/<key>.obj. */
	public boolean saveMediaObject(MediaObject mediaObject) {
		File file = new File(mediaObject.getOutputDirectory(), mediaObject.getKey() + ".obj");
		try {
			FileWriter writer = new FileWriter(file);
			writer.write(new Gson().toJson(mediaObject));
			writer.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
