/*
 * Grid adapter that shows collage items, loading each item's image from the app's assets folder by
 * its relative path with Picasso, reusing rows through a small view holder.
 */
package adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lorsaro.R;
import com.yixia.camera.videocollagemodel.CollageItem;

import java.util.ArrayList;

public class GridCollageAdapter extends ArrayAdapter<CollageItem> {

    private Activity context;
    private ArrayList<CollageItem> collageItemsArrayList;

    public GridCollageAdapter(Activity context, ArrayList<CollageItem> feedsArray) {
        // Only the layout id goes to the superclass; count and items come from
        // collageItemsArrayList through the overrides below.
        super(context, R.layout.row_collage_image);
        this.context = context;
        this.collageItemsArrayList = feedsArray;
    }

    @Override
    public int getCount(){
        return collageItemsArrayList.size();
    }

    @Override
    public CollageItem getItem(int position){
        return collageItemsArrayList.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row;
        GridCollageAdapter.ViewHolder viewHolder;

        if (convertView == null) {
            row = context.getLayoutInflater().inflate(R.layout.row_collage_image, parent, false);
            viewHolder = new GridCollageAdapter.ViewHolder();

            viewHolder.imgThumbnail = (ImageView) row.findViewById(R.id.ivRowCollage);

            row.setTag(viewHolder);
        }
        else {
            row = convertView;
            viewHolder = (GridCollageAdapter.ViewHolder) row.getTag();
        }

        final CollageItem item = collageItemsArrayList.get(position);

        try {
            Picasso.with(context).load(Uri.parse("file:///android_asset/" + item.getPath())).noPlaceholder().resize(0, 300).tag(context).into(viewHolder.imgThumbnail);
        } catch (Exception e) {
            // If building the request throws, the trace is printed and the row is still returned.
            e.printStackTrace();
        }

        return row;
    }

    static class ViewHolder {
        ImageView imgThumbnail;
    }
}
