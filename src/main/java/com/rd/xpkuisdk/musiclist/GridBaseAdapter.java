package com.rd.xpkuisdk.musiclist;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;

/**
 * An adapter over a list of media objects, for the clip grids.
 */
public abstract class GridBaseAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    protected ArrayList<MediaObject> items = new ArrayList<MediaObject>();

    public GridBaseAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaObject getItem(int position) {
        // Throws for a position outside the list; getMedia returns null instead.
        return items.get(position);
    }

    /**
     * The id is the position, so ids change when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The item at position, or null when there is none (a late message for a changed list). */
    public MediaObject getMedia(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The items that are clips. */
    public int getMediaCount() {
        return items.size();
    }

    /** The list itself: changes to it show at the next notifyDataSetChanged. */
    public ArrayList<MediaObject> getItems() {
        return items;
    }

    public void addItem(MediaObject item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * position must lie from 0 to the size, as ArrayList.add requires.
     */
    public void insertItem(int position, MediaObject item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    public void removeItem(MediaObject item) {
        // Removes the first equal item; the list is refreshed even when nothing was removed.
        items.remove(item);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
