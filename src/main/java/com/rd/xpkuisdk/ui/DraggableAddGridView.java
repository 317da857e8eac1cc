/*
 * Lays the part edit's clips out as one grid row of cells: clips at even positions, the gap after
 * every clip but the last at odd positions, then an add cell and a sort cell. An internal adapter
 * builds these cells, taking clip views from the media adapter and gap icons from the AddItem
 * list. An observer on the media adapter re-runs refresh, which sizes the row to the cell count.
 * The single click listener set in the constructor routes each tap by the kind of cell.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.musiclist.GridBaseAdapter;

import java.util.ArrayList;

/**
 * The part edit's clip strip, one row: each clip, the gap (transition) between it and the next,
 * and at the end the add and sort menu cells. Clip cells come from the media adapter and are
 * reordered by dragging; a gap or a menu cell tells the AddItemListener.
 */
public class DraggableAddGridView extends DraggableGridView {

    public interface AddItemListener {
        /** The gap after clip position. */
        void onAddItemClick(int position);

        /** 1 add media, 2 sort. */
        void onMenuClick(int type);

        /** A drag moved the selected clip to position. */
        void onItemsChanged(ArrayList<AddItem> items, int position);
    }

    private GridBaseAdapter mediaAdapter;
    private ArrayList<AddItem> items;
    private AddItemListener addItemListener;
    private OnItemClickListener itemClickListener;
    private boolean spMode;
    private int itemWidth;
    private int itemHeight;
    /**
     * The gap index drawn as selected, -1 for none; a gap tap sets it and clearSelection resets
     * it.
     */
    private int selectedGap = -1;

    /**
     * Registered on the media adapter in setAdapter, so adding or removing a clip there resizes
     * the row without a call from outside.
     */
    private final DataSetObserver mediaObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }
    };

    private final BaseAdapter cells = new BaseAdapter() {
        @Override
        public int getCount() {
            // With n clips there are 2n-1 clip and gap cells plus two menu cells: 3 clips give 7
            // cells, with add and sort at positions 5 and 6; no clips give only the two menu
            // cells.
            return firstMenuCell() + 2;
        }

        @Override
        public Object getItem(int position) {
            int index = toItemIndex(position);
            return index >= 0 ? mediaAdapter.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Three view types mean the grid hands back only a recycled view of the same kind, so
            // the casts of convertView below match what this method made.
            return position >= firstMenuCell() ? 2 : position % 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == 0) {
                // Clip cells come from the media adapter by clip index, so cell 4 shows clip 2.
                return mediaAdapter.getView(position / 2, convertView, parent);
            }
            if (type == 1) {
                ImageView gap = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                int gapIndex = position / 2;
                // Gap g sits between clips g and g+1, so it shows items[g+1], the transition
                // before clip g+1; a missing entry, or type 0 or -1, shows the add icon.
                AddItem item = items != null && gapIndex + 1 < items.size() ? items.get(gapIndex + 1) : null;
                boolean hasTransition = item != null && item.type != 0 && item.type != -1;
                gap.setImageResource(hasTransition ? R.drawable.edit_item_transition
                        : spMode ? R.drawable.sp_edit_item_add : R.drawable.edit_item_add);
                gap.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                gap.setSelected(gapIndex == selectedGap);
                return gap;
            }
            TextView menu = convertView != null ? (TextView) convertView : new TextView(getContext());
            menu.setGravity(Gravity.CENTER);
            menu.setText(position == firstMenuCell() ? R.string.add_media : R.string.sort_media);
            return menu;
        }
    };

    public DraggableAddGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The grid's own click listener is used here; outside listeners are set through
        // setItemClickListener and setAddItemListener.
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int firstMenu = firstMenuCell();
                if (position >= firstMenu) {
                    if (addItemListener != null) {
                        // Menu cells map to 1 and 2: with firstMenu 5, a tap on cell 6 sends 2,
                        // sort.
                        addItemListener.onMenuClick(position - firstMenu + 1);
                    }
                } else if (position % 2 == 1) {
                    selectedGap = position / 2;
                    cells.notifyDataSetChanged();
                    if (addItemListener != null) {
                        addItemListener.onAddItemClick(selectedGap);
                    }
                } else if (itemClickListener != null) {
                    // The outside listener receives the clip index, not the cell position.
                    itemClickListener.onItemClick(parent, view, position / 2, id);
                }
            }
        });
    }

    private int clipCount() {
        return mediaAdapter != null ? mediaAdapter.getMediaCount() : 0;
    }

    private int firstMenuCell() {
        return Math.max(0, 2 * clipCount() - 1);
    }

    @Override
    protected int toItemIndex(int position) {
        // Gaps and menu cells give -1; only even cells before the menus map to a clip index.
        return position < firstMenuCell() && position % 2 == 0 ? position / 2 : -1;
    }

    @Override
    protected void onItemMoved(int index) {
        if (addItemListener != null) {
            addItemListener.onItemsChanged(items, index);
        }
    }

    /** Shows the media adapter's clips, with the gaps and menu cells between and after them. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter != mediaAdapter) {
            if (mediaAdapter != null) {
                mediaAdapter.unregisterDataSetObserver(mediaObserver);
            }
            // The adapter must be a GridBaseAdapter; any other type fails this cast.
            mediaAdapter = (GridBaseAdapter) adapter;
            mediaAdapter.registerDataSetObserver(mediaObserver);
        }
        // The grid always shows the internal cells; the given adapter only supplies clip views
        // and, when it implements DragListener, the drag listener.
        super.setAdapter(cells);
        dragListener = adapter instanceof DragListener ? (DragListener) adapter : null;
        refresh();
    }

    /** The gaps: items[i] is the one before clip i. */
    public void setItems(ArrayList<AddItem> items) {
        this.items = items;
        refresh();
    }

    public void setSpMode(boolean spMode) {
        this.spMode = spMode;
        cells.notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setAddItemListener(AddItemListener listener) {
        addItemListener = listener;
    }

    /** The cells' size, from two dimension resources. */
    public void setItemSize(int widthRes, int heightRes) {
        itemWidth = getResources().getDimensionPixelSize(widthRes);
        itemHeight = getResources().getDimensionPixelSize(heightRes);
        refresh();
    }

    /** Lays the row out again for the cells there are now. */
    public void refresh() {
        int count = cells.getCount();
        // Giving the grid as many columns as cells keeps everything in one row; 7 cells with
        // itemWidth 100 px make the row 700 px wide.
        setNumColumns(count);
        if (itemWidth > 0) {
            setColumnWidth(itemWidth);
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.width = count * itemWidth;
                params.height = itemHeight;
                setLayoutParams(params);
            }
        }
        cells.notifyDataSetChanged();
    }

    /** In a scroll view the row is measured unbounded: it keeps the width refresh gives it. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && params.width > 0) {
            // Inside a scroll view the width spec does not bound the grid, so the width set by
            // refresh is applied exactly.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void clearSelection() {
        selectedGap = -1;
        cells.notifyDataSetChanged();
    }

    /** Scrolls the row to clip position. */
    public void scrollToPosition(int position) {
        if (getParent() instanceof HorizontalScrollView) {
            ((HorizontalScrollView) getParent()).smoothScrollTo(2 * position * itemWidth, 0);
        } else {
            smoothScrollToPosition(2 * position);
        }
    }
}
