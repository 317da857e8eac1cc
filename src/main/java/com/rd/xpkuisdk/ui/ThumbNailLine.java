package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;

/**
 * The strip of video frames inside a timeline, with the items (voice-over clips, doodles, words)
 * laid over it at their times. The strip is contentWidth pixels for the video's duration and is
 * drawn getPadding pixels in from each end, where the handles of an item at an end show. A tap on
 * an item makes it current; the current item can be moved, or stretched by its ends.
 */
public class ThumbNailLine extends View {
    /**
     * What a drag moves is decided by where the finger goes down on the current item.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;
    private static final int DRAG_WHOLE = 3;
    /** The shortest an item can be made by stretching its ends, in ms. */
    private static final int MIN_ITEM_DURATION = 100;

    /**
     * This padding is also how near an end the finger must go down to grab that end. The handles
     * are half of it wide.
     */
    private final int padding = CoreUtils.dpToPixel(12);
    /**
     * Each frame stands for one second and is square, so the strip is frameSize pixels per 1000
     * ms.
     */
    private final int frameSize = CoreUtils.dpToPixel(40);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Items are drawn in list order, so the last one is on top. A tap searches from the end to
     * pick that topmost one.
     */
    private ArrayList<ThumbLineItem> items = new ArrayList<ThumbLineItem>();
    private ThumbLineListener listener;
    private Bitmap[] frames;
    private int contentWidth;
    private int duration;
    private int startOffset;
    private int endOffset;
    private int scrollOffset;
    private boolean itemMovable;
    private boolean itemSelectable;
    private boolean scrollable = true;
    private boolean adding;
    /**
     * -1 means no item is current.
     */
    private int currentId = -1;
    private ThumbLineItem dragItem;
    private int dragMode = DRAG_NONE;
    private float downX;
    private int downStart;
    private int downEnd;
    private boolean moved;

    public ThumbNailLine(Context context) {
        this(context, null);
    }

    public ThumbNailLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(CoreUtils.dpToPixel(12));
    }

    public void setListener(ThumbLineListener listener) {
        this.listener = listener;
    }

    /**
     * Grabs one frame for each second of the editor's video into the strip.
     *
     * @param startPadding where the strip starts in its timeline (the timeline's start padding)
     * @return the strip's width and height in pixels
     */
    public int[] buildThumbs(EnhanceVideoEditor editor, int startPadding) {
        // The old frames are freed before new ones are made, so a rebuild does not keep both sets.
        recycle();
        startOffset = startPadding;
        duration = editor.getDuration();
        // The multiplication is done in long so that a long video's ms times pixels does not
        // overflow int. For example, 10500 ms at 120 px per frame gives 1260 px.
        contentWidth = (int) ((long) duration * frameSize / 1000);
        // The count rounds up. For example, 1260 / 120 = 10.5 gives 11 frames, and the last one is
        // clipped at the strip's end.
        int count = (contentWidth + frameSize - 1) / frameSize;
        frames = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            frames[i] = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
            // Frame i is grabbed at i seconds, never past the duration.
            editor.grabFrame(Math.min(i * 1000, duration), frames[i]);
        }
        invalidate();
        return new int[]{contentWidth, frameSize};
    }

    /** The space before and after the strip, in pixels. */
    public int getPadding() {
        return padding;
    }

    /** How far the timeline shows past its play line, in pixels: frames beyond it are not drawn. */
    public void setEndOffset(int offset) {
        endOffset = offset;
        invalidate();
    }

    /** The timeline's scroll offset. */
    public void setScrollOffset(int offset) {
        scrollOffset = offset;
        invalidate();
    }

    /** The strip's width in pixels, as a float for pixels-per-ms sums. */
    public float getThumbWidth() {
        return contentWidth;
    }

    public void setItemMovable(boolean movable) {
        itemMovable = movable;
    }

    public void setItemSelectable(boolean selectable) {
        itemSelectable = selectable;
    }

    /** false: the line keeps every touch it gets, and the timeline does not scroll under it. */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /** While an item is being added, the items are not tapped or moved. */
    public void setAdding(boolean adding) {
        this.adding = adding;
    }

    public void setItems(ArrayList<ThumbLineItem> list) {
        // The list is copied but its items are shared, so moving an item here changes the caller's
        // item too.
        items = new ArrayList<ThumbLineItem>(list);
        currentId = -1;
        invalidate();
    }

    public void addItem(int start, int end, String text, int id) {
        ThumbLineItem item = new ThumbLineItem(start, end, id);
        item.text = text;
        // An id already in use is not checked. Lookups by id find the first item with it.
        items.add(item);
        invalidate();
    }

    public void updateItem(int id, int start, int end) {
        ThumbLineItem item = findItem(id);
        if (item != null) {
            item.start = start;
            item.end = end;
            invalidate();
        }
    }

    public void setItemText(int id, String text) {
        ThumbLineItem item = findItem(id);
        if (item != null) {
            item.text = text;
            invalidate();
        }
    }

    public void removeItem(int id) {
        ThumbLineItem item = findItem(id);
        if (item != null) {
            items.remove(item);
        }
        // The selection is cleared even when no item had the id.
        if (currentId == id) {
            currentId = -1;
        }
        invalidate();
    }

    public void clearAll() {
        items.clear();
        currentId = -1;
        invalidate();
    }

    /** {start, end} in ms, or null. */
    public int[] getItemTime(int id) {
        ThumbLineItem item = findItem(id);
        return item != null ? new int[]{item.start, item.end} : null;
    }

    /** The item's end in ms, or -1. */
    public int getItemEnd(int id) {
        ThumbLineItem item = findItem(id);
        return item != null ? item.end : -1;
    }

    /** {left, right} of the item in the line's pixels, or null. */
    public int[] getItemPosition(int id) {
        ThumbLineItem item = findItem(id);
        // The strip is drawn padding pixels in, so the item's positions are shifted by that.
        return item != null ? new int[]{padding + timeToX(item.start), padding + timeToX(item.end)} : null;
    }

    /** The current item's id, or -1. */
    public int getCurrentItemId() {
        return currentId;
    }

    public void selectItem(int id) {
        // Selecting an id that is not on the line clears the selection.
        currentId = findItem(id) != null ? id : -1;
        invalidate();
    }

    public void clearSelection() {
        currentId = -1;
        invalidate();
    }

    /** Frees the frames; the items stay. */
    public void recycle() {
        if (frames != null) {
            for (Bitmap frame : frames) {
                frame.recycle();
            }
            // onDraw skips a null array, so the items still draw without frames.
            frames = null;
        }
    }

    private ThumbLineItem findItem(int id) {
        for (ThumbLineItem item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private int timeToX(int time) {
        // Long again, for the same overflow. For example, time 5250 in 10500 ms over 1260 px gives
        // 630 px.
        return duration > 0 ? (int) ((long) time * contentWidth / duration) : 0;
    }

    private int xToTime(float x) {
        return contentWidth > 0 ? (int) (x * duration / contentWidth) : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(padding, 0, padding + contentWidth, height, paint);
        if (frames != null) {
            // left is the strip position at the timeline's visible left edge. Frames wholly before
            // it are skipped, and when endOffset is set, so are frames starting further than
            // endOffset past it.
            int left = scrollOffset - startOffset;
            for (int i = 0; i < frames.length; i++) {
                int x = i * frameSize;
                if (!frames[i].isRecycled() && x + frameSize >= left && (endOffset <= 0 || x <= left + endOffset)) {
                    canvas.save();
                    // The clip keeps the last, partial frame from spilling past the strip's end.
                    canvas.clipRect(padding, 0, padding + contentWidth, height);
                    canvas.drawBitmap(frames[i], padding + x, 0, null);
                    canvas.restore();
                }
            }
        }
        for (ThumbLineItem item : items) {
            boolean current = item.id == currentId;
            int left = padding + timeToX(item.start);
            int right = padding + timeToX(item.end);
            paint.setColor(current ? 0xccff8c00 : 0x884a90e2);
            canvas.drawRect(left, 0, right, height, paint);
            if (current) {
                paint.setColor(Color.WHITE);
                // Handles sit just outside the item's ends, in the line's padding when the item
                // touches an end of the strip.
                canvas.drawRect(left - padding / 2, 0, left, height, paint);
                canvas.drawRect(right, 0, right + padding / 2, height, paint);
            }
            if (item.text != null && item.text.length() > 0) {
                paint.setColor(Color.WHITE);
                canvas.drawText(item.text, left + 4, height - 6, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // x is in strip coordinates: 0 is the video's start.
        float x = event.getX() - padding;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                moved = false;
                dragMode = DRAG_NONE;
                // Only the current item can be dragged, and none while adding.
                dragItem = adding ? null : findItem(currentId);
                if (itemMovable && dragItem != null) {
                    int left = timeToX(dragItem.start);
                    int right = timeToX(dragItem.end);
                    // The start is tested first, so on an item narrower than the grab distance,
                    // the start end wins.
                    if (Math.abs(x - left) <= padding) {
                        dragMode = DRAG_START;
                    } else if (Math.abs(x - right) <= padding) {
                        dragMode = DRAG_END;
                    } else if (x > left && x < right) {
                        dragMode = DRAG_WHOLE;
                    }
                    downStart = dragItem.start;
                    downEnd = dragItem.end;
                }
                // This keeps the timeline from taking the gesture as a scroll, both while dragging
                // and when the line does not scroll.
                if (dragMode != DRAG_NONE || !scrollable) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode != DRAG_NONE) {
                    // The delta is measured from the down point, not the last move, so rounding
                    // does not pile up over many moves.
                    moveItem(xToTime(x - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A touch that moved an item reports the change and does not select.
                // onItemsChanged comes only after a real move.
                if (moved) {
                    if (listener != null) {
                        listener.onItemsChanged();
                    }
                } else if (itemSelectable && !adding) {
                    int time = xToTime(x);
                    // Searching from the end picks the topmost item. A tap outside every item
                    // changes nothing and reports nothing.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        ThumbLineItem item = items.get(i);
                        if (time >= item.start && time <= item.end) {
                            currentId = item.id;
                            invalidate();
                            if (listener != null) {
                                listener.onItemClick(true, item.id);
                            }
                            break;
                        }
                    }
                }
                dragMode = DRAG_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (moved && listener != null) {
                    listener.onItemsChanged();
                }
                dragMode = DRAG_NONE;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Moves the dragged item (or the dragged end) by delta ms from where the finger went down. */
    private void moveItem(int delta) {
        int start = downStart;
        int end = downEnd;
        if (dragMode == DRAG_START) {
            // The start stays in 0..end − 100. For example, with start 1000, end 1500 and delta
            // 600, the start stops at 1400.
            start = Math.max(0, Math.min(downStart + delta, end - MIN_ITEM_DURATION));
        } else if (dragMode == DRAG_END) {
            // The end stays in start + 100..duration.
            end = Math.min(duration, Math.max(downEnd + delta, start + MIN_ITEM_DURATION));
        } else {
            // Both ends shift together, so the length is kept. For example, start 500, end 2000
            // and delta −800 become 0..1500.
            delta = Math.max(-downStart, Math.min(delta, duration - downEnd));
            start += delta;
            end += delta;
        }
        // Listeners hear only of actual changes, not of every move event.
        if (start != dragItem.start || end != dragItem.end) {
            dragItem.start = start;
            dragItem.end = end;
            moved = true;
            invalidate();
            if (listener != null) {
                listener.onItemMoved(dragItem.id, start, end);
            }
        }
    }
}
