package com.rd.xpkuisdk.musiclist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rd.xpkuisdk.model.FilterModel;

import java.util.ArrayList;

/**
 * The items of an effect list (transition styles, the clips and their transitions, themes), shown
 * in a row by a HorizontalListViewEx. One item is the current one and checked; items are found by
 * their ids ("positions"), among those that can be chosen.
 */
public class TransitionAdapter {
    public interface OnStyleSelectListener {
        /** position: the id of the item tapped. */
        void onItemSelected(int position);
    }

    private final ArrayList<FilterModel> items = new ArrayList<FilterModel>();
    private FilterModel current;
    private OnStyleSelectListener listener;
    private LinearLayout container;

    /**
     * Views stay in the row until the next refresh or attach.
     */
    public void clear() {
        items.clear();
        current = null;
    }

    public void add(FilterModel item) {
        item.setAdapter(this);
        items.add(item);
    }

    /** Shows the items in the list's row again; the first that can be chosen is current if none is. */
    public void refresh() {
        // A current item that was removed is dropped; selectPosition only finds selectable items,
        // so with none current stays null.
        if (current == null || !items.contains(current)) {
            current = null;
            for (FilterModel item : items) {
                if (item.isSelectable()) {
                    selectPosition(item.getId());
                    break;
                }
            }
        }
        if (container != null) {
            container.removeAllViews();
            for (FilterModel item : items) {
                View view = item.getView();
                // A view can have only one parent, so it is taken from the one it is in before
                // being added.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view);
            }
        }
    }

    /** The row the items are shown in (HorizontalListViewEx.setListAdapter). */
    public void attach(LinearLayout container) {
        this.container = container;
        refresh();
    }

    public void setItemTitle(int position, int titleRes) {
        FilterModel item = find(position);
        if (item != null) {
            item.setTitle(item.getView().getContext().getString(titleRes));
        }
    }

    /** The item at this index of the list, null past its ends. */
    public FilterModel get(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public ArrayList<FilterModel> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    /** Checks the item of this id and unchecks the others. */
    public void setChecked(int position) {
        // find only sees selectable items: an unknown id, or one of an item that cannot be chosen,
        // unchecks them all.
        FilterModel item = find(position);
        for (FilterModel other : items) {
            if (other.isChecked() && other != item) {
                other.setChecked(false);
            }
        }
        if (item != null) {
            item.setChecked(true);
        }
    }

    /** Makes the item the current one. */
    public void setSelectedItem(FilterModel item) {
        current = item;
    }

    /** Checks the item of this id and makes it the current one, without telling the listener. */
    public void selectPosition(int position) {
        setChecked(position);
        // An id not found leaves no current item.
        setSelectedItem(find(position));
    }

    /** The id of the current item, -1 when there is none. */
    public int getCurrentPosition() {
        return current != null ? current.getId() : -1;
    }

    public FilterModel getCurrentItem() {
        return current;
    }

    public void setOnStyleSelectListener(OnStyleSelectListener listener) {
        this.listener = listener;
    }

    /** A tap on an item: it becomes the current one, then it and the listener are told. */
    public void onItemClick(FilterModel item) {
        // Current is set before the item and listener run, so getCurrentPosition already gives the
        // tapped id there.
        selectPosition(item.getId());
        item.onItemChosen();
        if (listener != null) {
            listener.onItemSelected(item.getId());
        }
    }

    private FilterModel find(int position) {
        for (FilterModel item : items) {
            // With two items of one id the first wins.
            if (item.isSelectable() && item.getId() == position) {
                return item;
            }
        }
        return null;
    }
}
