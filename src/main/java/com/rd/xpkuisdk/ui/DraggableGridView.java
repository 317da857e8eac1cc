package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose items are reordered by dragging: a long press picks an item up, each move over
 * another item moves it there (through its adapter's DragListener), and lifting the finger ends
 * the drag. A parent that takes the touches over may carry the drag on with updateDragPosition.
 */
public class DraggableGridView extends GridView {

    /** Kept by the adapter, which moves its items. */
    public interface DragListener {
        /**
         * Called once for each cell the dragged item enters; oldPosition is the item's index
         * before the move.
         */
        void onItemMove(int oldPosition, int newPosition);

        void onItemSelected(int index);
    }

    public interface DragStartListener {
        void onDragStart(int position, View view);

        void onDragEnd();
    }

    protected DragListener dragListener;
    private DragStartListener dragStartListener;
    private int dragIndex = -1;

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on a cell with no item, or on a grid whose adapter is no
                // DragListener, starts no drag and goes unhandled.
                int index = toItemIndex(position);
                if (index < 0 || dragListener == null) {
                    return false;
                }
                // Set before the callbacks, so a callback that calls updateDragPosition already
                // finds a drag running.
                dragIndex = index;
                dragListener.onItemSelected(index);
                if (dragStartListener != null) {
                    dragStartListener.onDragStart(index, view);
                }
                return true;
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Only an adapter that is a DragListener makes items draggable; any other adapter clears
        // the one set before.
        dragListener = adapter instanceof DragListener ? (DragListener) adapter : null;
    }

    public void setDragStartListener(DragStartListener listener) {
        dragStartListener = listener;
    }

    /** The item a grid cell shows, -1 for a cell with none. */
    protected int toItemIndex(int position) {
        return position;
    }

    /** Called after the dragged item has moved to index. */
    protected void onItemMoved(int index) {
    }

    /** Moves the dragged item to the item under x, y of this grid. */
    public void updateDragPosition(int x, int y) {
        // With no drag running (none started, or already ended), moves are ignored.
        if (dragIndex < 0) {
            return;
        }
        int position = pointToPosition(x, y);
        // A point over a gap between cells gives INVALID_POSITION and moves nothing.
        int index = position == INVALID_POSITION ? -1 : toItemIndex(position);
        if (index >= 0 && index != dragIndex) {
            // One move per cell entered: dragging item 2 over cell 5 calls onItemMove(2, 5), and
            // the dragged item is then at 5.
            dragListener.onItemMove(dragIndex, index);
            dragIndex = index;
            dragListener.onItemSelected(index);
            onItemMoved(index);
        }
    }

    public void endDrag() {
        dragIndex = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragIndex = -1; // a drag a parent took over (and ended) is over
        }
        // While a drag runs, every event is consumed, so the grid neither scrolls nor clicks.
        if (dragIndex < 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                updateDragPosition((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                endDrag();
                if (dragStartListener != null) {
                    dragStartListener.onDragEnd();
                }
                break;
        }
        return true;
    }
}
