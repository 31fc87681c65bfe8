/*
 * Paints a background across the whole view, then one bar per part of the MediaObject handed to
 * setData. Each bar's width is its share of getMaxDuration, and a GAP-pixel break follows it.
 * setData triggers the redraw.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.yixia.camera.model.MediaObject;

import java.util.List;

/**
 * Recording progress bar: each recorded part as a segment of the full width, which stands for
 * the maximum duration. A part marked for removal is drawn in red.
 */
public class ProgressView extends View {

	private static final int GAP = 2;

	private Paint mProgressPaint;
	private Paint mRemovePaint;
	private Paint mBackgroundPaint;
	private MediaObject mMediaObject;

	public ProgressView(Context context) {
		super(context);
		init();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mProgressPaint = new Paint();
		mProgressPaint.setColor(Color.rgb(0x33, 0xcc, 0x66));
		mRemovePaint = new Paint();
		mRemovePaint.setColor(Color.rgb(0xe5, 0x39, 0x35));
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.rgb(0x30, 0x30, 0x30));
	}

	public void setData(MediaObject mMediaObject) {
		this.mMediaObject = mMediaObject;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		canvas.drawRect(0, 0, width, height, mBackgroundPaint);
		// Before setData is called, only the background is drawn.
		if (mMediaObject == null) {
			return;
		}
		int maxDuration = mMediaObject.getMaxDuration();
		List<MediaObject.MediaPart> parts = mMediaObject.getMediaParts();
		float left = 0;
		for (MediaObject.MediaPart part : parts) {
			// For example, with width 600 and max duration 10000, a part of 2500 spans 150 px and
			// the next part starts at 152.
			float right = left + (float) part.getDuration() * width / maxDuration;
			// The total can exceed the maximum, so the last bar is clipped to the view's edge.
			if (right > width) {
				right = width;
			}
			canvas.drawRect(left, 0, right, height, part.remove ? mRemovePaint : mProgressPaint);
			// a dark gap marks where the next part starts
			left = right + GAP;
			// Once the next start is past the edge, later parts have no room, so drawing stops.
			if (left >= width) {
				break;
			}
		}
	}
}
