package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.xpkuisdk.R;

import java.util.ArrayList;

/**
 * The rows of the pickers' folder (bucket) popup: first "all videos" (videos), or "all photos"
 * and "album" (photos), then the names of the list it is given, which the picker fills.
 */
public class BucketAdapter extends BaseAdapter {
    private final Context context;
    /**
     * This is the picker's list itself, not a copy, so names it adds show up the next time the
     * rows are counted.
     */
    private final ArrayList<String> names;
    private final int[] firstRows;

    public BucketAdapter(Context context, ArrayList<String> names, boolean videos) {
        this.context = context;
        this.names = names;
        // The fixed rows come before the names, so name i is at position firstRows.length + i; for
        // photos, position 2 is names.get(0).
        firstRows = videos ? new int[]{R.string.bucket_all_videos}
                : new int[]{R.string.bucket_all_photos, R.string.bucket_camera};
    }

    @Override
    public int getCount() {
        return firstRows.length + names.size();
    }

    @Override
    public String getItem(int position) {
        return position < firstRows.length ? context.getString(firstRows[position])
                : names.get(position - firstRows.length);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row is cast directly, so the root of bucket_list_item has to be a TextView.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.bucket_list_item, parent, false);
        }
        view.setText(getItem(position));
        return view;
    }
}
