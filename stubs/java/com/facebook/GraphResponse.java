// Stand-in for the Facebook SDK 4.x (not the real SDK): the answer of a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject mObject;

	GraphResponse(JSONObject object) {
		mObject = object;
	}

	/** Null when the request failed. */
	public JSONObject getJSONObject() {
		return mObject;
	}
}
