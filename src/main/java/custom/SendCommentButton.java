/*
 * Routes its own clicks to OnSendClickListener by registering itself as the click listener in
 * init. It shows one of two labels, chosen by setCurrentState. The Sent label is reverted by a
 * posted runnable, which is cancelled whenever the state changes or the view detaches.
 */
package custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lorsaro.R;

/**
 * The comment Send button. STATE_DONE shows "Sent" for a moment, then it goes back to Send.
 */
public class SendCommentButton extends Button implements View.OnClickListener {

	public static final int STATE_SEND = 0;
	public static final int STATE_DONE = 1;

	private static final long RESET_STATE_DELAY_MILLIS = 2000;

	private OnSendClickListener onSendClickListener;

	private Runnable revertStateRunnable = new Runnable() {
		@Override
		public void run() {
			setCurrentState(STATE_SEND);
		}
	};

	public SendCommentButton(Context context) {
		super(context);
		init();
	}

	public SendCommentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setCurrentState(STATE_SEND);
		// Registered through super; if a caller later calls setOnClickListener, this registration
		// is replaced and the send listener is no longer called.
		super.setOnClickListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops the pending revert so the button is not changed after it leaves the window.
		removeCallbacks(revertStateRunnable);
		super.onDetachedFromWindow();
	}

	public void setCurrentState(int state) {
		// Cancelling first means two STATE_DONE calls in a row restart the 2-second delay rather
		// than queue two reverts.
		removeCallbacks(revertStateRunnable);
		if (state == STATE_DONE) {
			setText(R.string.feed_comment_sent);
			postDelayed(revertStateRunnable, RESET_STATE_DELAY_MILLIS);
		} else {
			// Any state other than STATE_DONE shows the Send label, not only STATE_SEND.
			setText(R.string.feed_comment_send);
		}
	}

	public void setOnSendClickListener(OnSendClickListener onSendClickListener) {
		this.onSendClickListener = onSendClickListener;
	}

	@Override
	public void onClick(View v) {
		if (onSendClickListener != null) {
			onSendClickListener.onSendClickListener(v);
		}
	}

	public interface OnSendClickListener {
		public void onSendClickListener(View v);
	}
}
