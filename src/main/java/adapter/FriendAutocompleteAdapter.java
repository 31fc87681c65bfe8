/*
 * Adapter for an autocomplete drop-down of friends, showing each friend's nickname and a small
 * round photo. It keeps the full source list and a filtered list, and count, items and row views
 * all read from the filtered one. getFilter returns a filter, created once, that keeps friends
 * whose nickname contains the typed text, ignoring case, and then swaps in the filtered list.
 * Observer registration and notification both go through the adapter's own DataSetObservable in
 * place of the base class's. For that reason all four observer methods have to stay overridden
 * together, or observers registered in one place would never hear notifications sent from the
 * other.
 */
package adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lorsaro.R;

import custom.RoundedTransformation;

import java.util.ArrayList;
import java.util.List;

import model.Friend;

public class FriendAutocompleteAdapter extends BaseAdapter implements ListAdapter,Filterable {

    /**
     * Source list for filtering; at the start, mFilteredFriendList refers to this same list
     * object.
     */
    private List<Friend> mFriendList;
    private LayoutInflater mInflater;
    private DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * List shown to the AdapterView; each filter result replaces it.
     */
    private List<Friend> mFilteredFriendList;
    private ArrayList<String> mStringFilterList;
    private FriendFilter valueFilter;
    private class Holder {
        TextView nameTv;
        ImageView userImageView;
    }
    Context context;
    /**
     * Neither list is copied, so both fields point at the caller's list until the first filter
     * result is published.
     */
    public FriendAutocompleteAdapter(List<Friend> friendList, Context _context) {
        mFriendList = friendList;
        mFilteredFriendList = friendList;
        context = _context;
        mInflater = LayoutInflater.from(context);
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }
    public boolean hasStableIds(){
        return false;
    }
    public int getItemViewType(int position){
        return 0;
    }
    public int getViewTypeCount(){
        return 1;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }

    public int getCount() {
        return mFilteredFriendList.size();
    }

    public Friend getItem(int position) {
        return mFilteredFriendList.get(position);
    }
    /**
     * The position is used as the id, and hasStableIds is false, so ids shift whenever the
     * filtered list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder viewHolder;
        if (convertView == null) {
            viewHolder = new Holder();
            convertView = mInflater.inflate(R.layout.row_autocomplete_friend, null);
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.txt_username);
            viewHolder.userImageView = (ImageView) convertView.findViewById(R.id.ivUserImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Holder) convertView.getTag();
        }

        // A null photo path would throw here; an empty one shows the default picture.
        String imgPath = getItem(position).getPhoto();
        // An empty photo path skips the load; the recycled view drops its pending load and shows
        // the default picture.
        if(!imgPath.isEmpty()) {
            // The photo is cropped to a 30 by 30 pixel square and then rounded.
            Picasso.with(context)
                    .load(imgPath)
                    .placeholder(R.drawable.ic_default_profile)
                    .centerCrop()
                    .resize(30, 30)
                    .transform(new RoundedTransformation())
                    .into(viewHolder.userImageView);
        } else {
            Picasso.with(context).cancelRequest(viewHolder.userImageView);
            viewHolder.userImageView.setImageResource(R.drawable.ic_default_profile);
        }
        viewHolder.nameTv.setText(getItem(position).getNickname());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on the first call and reused, so later calls share one filter.
        if (valueFilter == null) {

            valueFilter = new FriendFilter();
        }

        return valueFilter;
    }

    private class ValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<Friend> filterList = new ArrayList<Friend>();
                for (int i = 0; i < mFriendList.size(); i++) {
                    // Case-sensitive match of the raw constraint against the nickname.
                    if ((mFriendList.get(i).getNickname()).contains(constraint)) {
                        Friend contacts = mFriendList.get(i);

                        filterList.add(contacts);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mFriendList.size();
                results.values = mFriendList;
            }
            return results;

        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFriendList = (ArrayList<Friend>) results.values;
            notifyDataSetChanged();
        }
    }
    private class FriendFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            // Filter runs this on a worker thread; a null or empty constraint gives back the whole
            // source list.
            if (constraint != null && constraint.length() != 0){
                // Lower-cased with the default locale, so "An" matches the nickname "JoAnna".
                String lastToken = constraint.toString().toLowerCase();
                final int count = mFriendList.size();
                final List<Friend> newValues = new ArrayList<Friend>();
                for (int i = 0; i < count; i++){
                    final Friend value = mFriendList.get(i);
                    if (value.getNickname().toLowerCase().contains(lastToken))
                        newValues.add(value);
                }
                filterResults.values = newValues;
                filterResults.count = newValues.size();
            }
            else{
                filterResults.values = mFriendList;
                filterResults.count = mFriendList.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Runs on the UI thread. When the constraint is empty the source list itself comes
            // back here, so the cast needs the caller's list to be an ArrayList.
            mFilteredFriendList = (ArrayList<Friend>) filterResults.values;
            // With no matches, observers get notifyInvalidated in place of notifyChanged.
            if(filterResults.count > 0){
                notifyDataSetChanged();
            }else{
                notifyDataSetInvalidated();
            }

        }
    }

}
