/*
 * Shows each Category's name in a row_category row. getView reuses convertView when one is given
 * and inflates only when it is null. It then sets the name from the same list that was passed to
 * the ArrayAdapter.
 */
package adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorsaro.R;

import java.util.ArrayList;

import model.Category;

/**
 * Sound categories for a ListView, one name per row, in list order.
 */
public class ListCategoryAdapter extends ArrayAdapter<Category> {

	private FragmentActivity context;
	private ArrayList<Category> categories;

	public ListCategoryAdapter(FragmentActivity context, ArrayList<Category> categories) {
		super(context, R.layout.row_category, categories);
		this.context = context;
		this.categories = categories;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = context.getLayoutInflater().inflate(R.layout.row_category, parent, false);
		}
		((TextView) row.findViewById(R.id.tvCategoryName)).setText(categories.get(position).getName());
		return row;
	}
}
