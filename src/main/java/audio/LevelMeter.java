/*
 * Holds one level and redraws on each change. setLevel clamps the value and invalidates the view;
 * onDraw paints the background over the full size, then the level bar from the left. Every
 * constructor runs init, so the paints exist before any draw.
 */
package audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Live microphone level while recording: a bar filled from the left in proportion to the level.
 */
public class LevelMeter extends View {

	private float mLevel;
	private Paint mLevelPaint;
	private Paint mBackgroundPaint;

	public LevelMeter(Context context) {
		super(context);
		init();
	}

	public LevelMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LevelMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mLevelPaint = new Paint();
		mLevelPaint.setColor(Color.rgb(0x33, 0xcc, 0x66));
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.rgb(0x30, 0x30, 0x30));
	}

	/** Level from 0 (silence) to 1 (full scale). */
	public void setLevel(float level) {
		mLevel = Math.max(0f, Math.min(1f, level));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		canvas.drawRect(0, 0, width, height, mBackgroundPaint);
		// The bar width scales with the level, e.g. a view 200 px wide at 0.25 fills 50 px.
		canvas.drawRect(0, 0, width * mLevel, height, mLevelPaint);
	}
}
