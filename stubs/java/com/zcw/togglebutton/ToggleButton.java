// Stand-in for com.zcw.togglebutton (not the real library): a switch that flips on click and draws its
// state in two colours.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {

	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	private static final int ON_COLOR = Color.parseColor("#4ebb7f");
	private static final int OFF_COLOR = Color.parseColor("#dadbda");

	private boolean mToggleOn = false;
	private OnToggleChanged mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	/**
	 * This stub reads no custom colour attributes from attrs and flips the knob without animation,
	 * unlike the library, which takes its colours from XML attributes and animates the switch.
	 */
	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mToggleOn = !mToggleOn;
				invalidate();
				if (mListener != null) {
					mListener.onToggle(mToggleOn);
				}
			}
		});
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(mToggleOn ? ON_COLOR : OFF_COLOR);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		// The white knob sits right when on, left when off.
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(mToggleOn ? w - r : r, r, r * 0.85f, mPaint);
	}
}
