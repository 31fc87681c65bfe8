package utils;

import android.content.Context;

/**
 * Unit and number conversions.
 */
public class ConvertToUtils {

	public static int dipToPX(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// 0 when the text is not a number.
	public static int toInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
