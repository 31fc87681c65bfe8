package custom;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lorsaro.R;

/**
 * Styles a #hashtag in a text. Nothing in the app searches by tag, so a tap does nothing.
 */
public class Hashtag extends ClickableSpan {

	protected Context context;

	public Hashtag(Context context) {
		this.context = context;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(context.getResources().getColor(R.color.feed_tag));
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget) {
	}
}
