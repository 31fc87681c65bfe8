package custom;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import adapter.FriendAutocompleteAdapter;
import android.app.Activity;
import android.widget.MultiAutoCompleteTextView;
import model.Friend;

@RunWith(RobolectricTestRunner.class)
public class SpaceTokenizerTest {

	// The comment box as CommentsActivity sets it up: picking a friend replaces the word being
	// typed by the friend's text (Friend.toString) and a space, leaving the rest as it was.
	@Test
	public void pickedMentionReplacesOnlyTheTypedWord() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MultiAutoCompleteTextView box = new MultiAutoCompleteTextView(activity);
		activity.setContentView(box);
		List<Friend> friends = new ArrayList<Friend>();
		friends.add(new Friend("1", "Bob D", "@bob", "http://h/b.jpg"));
		friends.add(new Friend("2", "Alice M", "@alice", null));
		box.setTokenizer(new SpaceTokenizer());
		box.setThreshold(2);
		box.setAdapter(new FriendAutocompleteAdapter(friends, activity));
		box.requestFocus();

		box.setText("nice one @a");
		box.setSelection(box.length());
		box.append("l");
		for (int i = 0; i < 250 && box.getAdapter().getCount() != 1; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("@alice", box.getAdapter().getItem(0).toString());
		box.showDropDown();
		ShadowLooper.idleMainLooper();
		box.setListSelection(0);
		box.performCompletion();
		assertEquals("nice one @alice ", box.getText().toString());
	}
}
