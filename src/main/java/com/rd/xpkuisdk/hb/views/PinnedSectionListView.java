/*
 * After the rows are drawn, dispatchDraw finds the nearest pinned row at or above the first
 * visible position. It builds that row's view from the adapter and draws it over the top of the
 * list. The view is passed back for reuse while the same section stays pinned, and it is shifted
 * up once the next pinned row reaches it.
 */
package com.rd.xpkuisdk.hb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose section rows (the view types its adapter pins) stay at the top while their
 * section scrolls under them, pushed away by the next one.
 */
public class PinnedSectionListView extends ListView {
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        // Nothing is pinned with another adapter, with no rows on screen, or when the first
        // position is past the end.
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0 || first >= adapter.getCount()) {
            return;
        }
        PinnedSectionListAdapter sections = (PinnedSectionListAdapter) adapter;
        int section = first;
        // Walks back from the first visible row to the header of its section.
        while (section >= 0 && !sections.isItemViewTypePinned(adapter.getItemViewType(section))) {
            section--;
        }
        // No header above, or the header is itself the first row and fully in view, so the list's
        // own row is enough.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= 0)) {
            return;
        }
        // The old view is handed back as the convert view only when the same section is pinned
        // again.
        pinnedView = adapter.getView(section, section == pinnedPosition ? pinnedView : null, this);
        pinnedPosition = section;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        int offset = 0;
        for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
            if (sections.isItemViewTypePinned(adapter.getItemViewType(first + i))) {
                // With a pinned height of 40 and the next header's top at 25, the offset is -15,
                // so the pinned header is pushed up 15 px. A top of 60 gives 0.
                offset = Math.min(0, getChildAt(i).getTop() - pinnedView.getMeasuredHeight());
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
