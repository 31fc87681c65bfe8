/*
 * Grid adapter for video feeds that shows each feed's thumbnail with the username hidden. Tapping
 * a cell starts PlayVideoActivity with the cell's position, the menu type given to the constructor
 * and the whole Feed serialized to JSON with Gson.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.lorsaro.PlayVideoActivity;
import com.lorsaro.R;

import java.util.ArrayList;

import model.Feed;

public class GridVideoAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<Feed> feedArrayList;
    /**
     * Passed unchanged to the player as the "menuType" extra.
     */
    private String menuType;

    public GridVideoAdapter(Activity context, ArrayList<Feed> feedsArray, String _menuType) {
        this.context = context;
        this.feedArrayList = feedsArray;
        this.menuType = _menuType;
    }

    @Override
    public int getCount(){
        return feedArrayList.size();
    }

    @Override
    public Feed getItem(int position){
        return feedArrayList.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row;
        ViewHolder viewHolder;

        if (convertView == null) {
            row = context.getLayoutInflater().inflate(R.layout.row_grid, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtUsername = (TextView) row.findViewById(R.id.txtUsername);
            viewHolder.imgThumbnail = (ImageView) row.findViewById(R.id.imgThumbnail);
            viewHolder.linearLayoutGrid = (LinearLayout) row.findViewById(R.id.linearLayoutGrid);
            row.setTag(viewHolder);
        }
        else {
            row = convertView;
            viewHolder = (ViewHolder) row.getTag();
        }

        final Feed item = feedArrayList.get(position);

        // The username view is hidden for every cell.
        viewHolder.txtUsername.setVisibility(View.GONE);
        viewHolder.imgThumbnail.setTag(item.getVideoimage());
        viewHolder.imgThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An empty thumbnail URL skips the load; a null one would throw.
        if(!item.getVideoimage().isEmpty()) {
            // fit() scales the image to the view's measured size; the same drawable serves as both
            // placeholder and error image.
            Picasso.with(context).load(item.getVideoimage()).placeholder(R.drawable.default_loader_big).error(R.drawable.default_loader_big).fit().tag(context).into(viewHolder.imgThumbnail);
        }

        // A new listener is set on each bind and captures this bind's feed and position, so a
        // recycled cell opens the feed it now shows.
        viewHolder.linearLayoutGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Gson gson = new Gson();
                // The receiving activity has to read "feedObject" back into the same Feed class.
                String feedJson = gson.toJson(item);
                Intent intent = new Intent();
                // The player reads these values under the keys "PositionVideoInArray", "menuType"
                // and "feedObject".
                intent.putExtra("PositionVideoInArray", position);
                intent.putExtra("menuType", menuType);
                intent.putExtra("feedObject", feedJson);
                intent.setClass(context, PlayVideoActivity.class);
                context.startActivity(intent);

            }
        });

        return row;
    }

    static class ViewHolder {
        ImageView imgThumbnail;
        TextView txtUsername;
        LinearLayout linearLayoutGrid;
    }
}
