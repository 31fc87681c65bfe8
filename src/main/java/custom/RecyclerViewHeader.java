package custom;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A header view for a RecyclerView. The app only declares fields of this type.
 */
public class RecyclerViewHeader extends RelativeLayout {

	public RecyclerViewHeader(Context context) {
		super(context);
	}
}
