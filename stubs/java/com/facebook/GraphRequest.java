// Stand-in for the Facebook SDK 4.x (not the real SDK): the "me" request answers the profile JSON named by
// the system property "lorsaro.facebook.profile", keeping only the requested "fields".
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	/** JSON profile of the signed-in user, e.g. {"id":"123","name":"Jane Doe","email":"jane@x.example"}. */
	public static final String PROFILE_PROPERTY = "lorsaro.facebook.profile";

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public GraphResponse executeAndWait() {
		GraphResponse response;
		String profile = System.getProperty(PROFILE_PROPERTY);
		if (mAccessToken == null || profile == null || profile.length() == 0) {
			response = new GraphResponse(null);
		} else {
			try {
				JSONObject me = new JSONObject(profile);
				String fields = mParameters.getString("fields");
				if (fields != null) {
					JSONObject filtered = new JSONObject();
					for (String field : fields.split(",")) {
						String name = field.trim();
						if (me.has(name)) {
							filtered.put(name, me.get(name));
						}
					}
					me = filtered;
				}
				response = new GraphResponse(me);
			} catch (JSONException e) {
				response = new GraphResponse(null);
			}
		}
		if (mCallback != null) {
			mCallback.onCompleted(response.getJSONObject(), response);
		}
		return response;
	}

	/** As the SDK's: runs the request on a background thread and calls back on the main thread. */
	public void executeAsync() {
		final GraphRequest request = new GraphRequest(mAccessToken, null);
		request.setParameters(mParameters);
		new android.os.AsyncTask<Void, Void, GraphResponse>() {
			@Override
			protected GraphResponse doInBackground(Void... params) {
				return request.executeAndWait();
			}

			@Override
			protected void onPostExecute(GraphResponse response) {
				if (mCallback != null) {
					mCallback.onCompleted(response.getJSONObject(), response);
				}
			}
		}.execute();
	}
}
