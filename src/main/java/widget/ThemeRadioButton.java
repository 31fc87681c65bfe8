package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * One filter choice of the recorder's filter bar (root of view_radio_item).
 */
public class ThemeRadioButton extends RadioButton {

	public ThemeRadioButton(Context context) {
		super(context);
	}

	public ThemeRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThemeRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
