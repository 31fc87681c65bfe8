/*
 * Recovers the tapped name from this span's own start and end in the TextView's text and drops a
 * leading @. It then opens UserProfileActivity with a user built from only that name, passed as
 * Gson JSON.
 */
package custom;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorsaro.UserProfileActivity;

import model.VudvidUser;

import utils.Utils;

/**
 * Styles an @username in a text; a tap opens that user's profile (not one's own, as in the feed).
 */
public class UserTag extends Hashtag {

	public UserTag(Context context) {
		super(context);
	}

	@Override
	public void onClick(View widget) {
		// The widget must be a TextView whose text is Spanned; any other widget throws
		// ClassCastException here.
		Spanned text = (Spanned) ((TextView) widget).getText();
		String username = text.subSequence(text.getSpanStart(this), text.getSpanEnd(this)).toString().trim();
		if (username.startsWith("@")) {
			username = username.substring(1);
		}

		// An empty name, or the signed-in user's own name, opens nothing.
		if (!username.isEmpty() && !Utils.getUserInfo(context).getUsername().equals(username)) {
			// Only the username is set; the ids are null and the other fields are empty or "0".
			VudvidUser vUser = new VudvidUser(null, null, "", username, "", "0", "0", "0", false);
			Intent i = new Intent(context, UserProfileActivity.class);
			i.putExtra("vUserObject", new Gson().toJson(vUser));
			context.startActivity(i);
		}
	}
}
