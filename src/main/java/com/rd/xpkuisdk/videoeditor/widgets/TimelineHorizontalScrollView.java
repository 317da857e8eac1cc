package com.rd.xpkuisdk.videoeditor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.rd.lib.utils.CoreUtils;

/**
 * The editors' timeline: a strip of contentWidth pixels standing for duration milliseconds, laid
 * out by its callers startPadding pixels after the timeline's start, so that the time under the
 * timeline's play line is the scroll offset turned into time (getProgress).
 */
public class TimelineHorizontalScrollView extends HorizontalScrollView {
    /** How long the timeline stands still before a run of scrolls counts as ended. */
    private static final int SCROLL_END_DELAY = 100;

    public interface OnTimelineLongPressListener {
        /** x, y: where the finger rests, in the timeline's own coordinates. */
        void onLongPress(int x, int y);
    }

    private ScrollListener scrollListener;
    private ScrollStateListener scrollStateListener;
    private OnTimelineLongPressListener longPressListener;
    private final GestureDetector gestureDetector;
    private boolean scrollEnabled = true;
    private boolean editMode;
    /**
     * Half the screen width, so by default the play line sits mid-screen on a full-width timeline.
     */
    private int startPadding = CoreUtils.getMetrics().widthPixels / 2;
    private int contentWidth;
    private int duration;
    /**
     * Who made the latest scroll: set by scrollToPosition, reset to false on every touch down.
     */
    private boolean appScroll;
    private int[] splitPoints = new int[0];
    private boolean snapToSplitPoints;
    /**
     * True from a run's begin until scrollEndCheck reports its end.
     */
    private boolean scrolling;
    /**
     * The finger is down: from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean touching;
    /**
     * The finger moved the timeline during this touch; ScrollStateListener.onScrollEnd is sent
     * only then.
     */
    private boolean dragging;
    /**
     * Posted anew on every scroll change, so it runs only after SCROLL_END_DELAY ms without one.
     */
    private final Runnable scrollEndCheck = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
            if (scrollListener != null) {
                scrollListener.onScrollEnd(TimelineHorizontalScrollView.this, getScrollX(), getScrollY(), appScroll);
            }
        }
    };

    public TimelineHorizontalScrollView(Context context) {
        this(context, null);
    }

    public TimelineHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Long presses outside edit mode are dropped.
                if (editMode && longPressListener != null) {
                    longPressListener.onLongPress((int) e.getX(), (int) e.getY());
                }
            }
        });
    }

    /** false: the finger cannot scroll the timeline (the app still can). */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setScrollStateListener(ScrollStateListener listener) {
        scrollStateListener = listener;
    }

    public void setOnTimelineLongPressListener(OnTimelineLongPressListener listener) {
        longPressListener = listener;
    }

    /** In edit mode a long press is reported to the long-press listener. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /** Where the content starts, from the timeline's start: the play line's place. */
    public void setStartPadding(int padding) {
        startPadding = padding;
    }

    public int getStartPadding() {
        return startPadding;
    }

    /** The space after the content; its callers lay it out, the timeline keeps none. */
    public void setEndPadding(int padding) {
    }

    public void setContentWidth(int width) {
        contentWidth = width;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** The time in ms under the play line. */
    public int getProgress() {
        // No content width yet: progress 0, which also keeps the division below from dividing by
        // zero.
        if (contentWidth <= 0) {
            return 0;
        }
        // In long so the product cannot overflow int. Width 2000 px, 60,000 ms, offset 500 gives
        // 15,000 ms. Clamped, so an offset past the content reads as its end.
        return (int) Math.max(0, Math.min(duration, (long) getScrollX() * duration / contentWidth));
    }

    /** Scrolls, as the app, to put the time in ms under the play line. */
    public void setProgress(int ms) {
        // Without a duration nothing moves. Inverse of getProgress: 15,000 ms on 2000 px for
        // 60,000 ms gives x 500.
        if (duration > 0) {
            scrollToPosition((int) ((long) ms * contentWidth / duration), true);
        }
    }

    /**
     * Scrolls to the offset x. appScroll: the listeners are told the app made the scroll. While
     * the finger holds the timeline the app's scrolls are left out.
     */
    public void scrollToPosition(int x, boolean appScroll) {
        // The finger wins: an app scroll during a touch is dropped, not kept for later.
        if (!touching) {
            // Set before scrollTo, which calls onScrollChanged at once, so the listeners see this
            // value.
            this.appScroll = appScroll;
            scrollTo(x, 0);
        }
    }

    /**
     * The times in ms where the content is cut into pieces. snap: a finger that lifts near one
     * (finishScroll) leaves the play line exactly on it, at the start of the next piece.
     */
    public void setSplitPoints(int[] times, boolean snap) {
        // The array is kept as given, so later changes by the caller reach finishScroll; with snap
        // on it must not be null.
        splitPoints = times;
        snapToSplitPoints = snap;
    }

    /** Stops the fling the finger left, so the timeline rests where the finger lifted. */
    public void finishScroll() {
        // The fling stops first, so the offset read below is where the timeline rests and no fling
        // carries it off a snapped point.
        smoothScrollBy(0, 0);
        if (snapToSplitPoints && duration > 0) {
            for (int time : splitPoints) {
                // Split time to offset: 30,000 ms on 2000 px for 60,000 ms gives x 1000.
                int x = (int) ((long) time * contentWidth / duration);
                // Within 8 dp; the first point in the array that is close enough wins, not the
                // nearest.
                if (Math.abs(x - getScrollX()) <= CoreUtils.dpToPixel(8)) {
                    // false: this counts as the finger's scroll, so listeners still move the
                    // player to the point.
                    scrollToPosition(x, false);
                    break;
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            // From a touch on, every scroll counts as the finger's, even one an app scroll began.
            appScroll = false;
        }
        // Fed every event, even with scrolling disabled, so long presses still work.
        gestureDetector.onTouchEvent(ev);
        // The scroll view's own drag and fling handling runs while touching is still true.
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Cleared before onScrollEnd, because finishScroll called from it scrolls through
            // scrollToPosition, which ignores scrolls while touching.
            touching = false;
            if (dragging) {
                dragging = false;
                if (scrollStateListener != null) {
                    scrollStateListener.onScrollEnd();
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Disabled: the view neither takes the drag from its children nor scrolls itself;
        // scrollToPosition still works.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only changes while the finger is down count as a drag; the fling after the lift and app
        // scrolls do not.
        if (touching && scrollStateListener != null) {
            if (!dragging) {
                dragging = true;
                scrollStateListener.onScrollStart();
            }
            scrollStateListener.onScrollMove();
        }
        // Every change, the finger's or the app's, feeds the begin, progress and end run.
        if (scrollListener != null) {
            if (!scrolling) {
                scrolling = true;
                scrollListener.onScrollBegin(this, l, t, appScroll);
            } else {
                scrollListener.onScrollProgress(this, l, t, appScroll);
            }
        }
        // Restarts the wait, so the end comes SCROLL_END_DELAY ms after the last change.
        removeCallbacks(scrollEndCheck);
        postDelayed(scrollEndCheck, SCROLL_END_DELAY);
    }
}
