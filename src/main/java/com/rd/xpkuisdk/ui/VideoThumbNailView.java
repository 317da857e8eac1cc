/*
 * Keeps the thumbnail strip as an ordered list of segments, each holding a timeline span, the
 * matching span of clip time, a pixel rectangle and the thumbnail pieces it draws. calculateLayout
 * rebuilds a single segment covering the whole strip, and it must run first, since splitAt finds
 * no segment in an empty list. setThumbnailData and splitAt then cut segments in two.
 * removeSegment shifts the later segments left. onDraw paints each segment's pieces, darkens the
 * dragged segment and draws a white divider at each inner boundary.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.ClipFrame;
import com.rd.xpkuisdk.model.TimelineSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * The split timeline: the clip's thumbnail strip cut into segments. Splitting cuts the segment
 * under a time in two; removing a segment closes the gap, so the timeline always runs from 0 to
 * the sum of its segments.
 */
public class VideoThumbNailView extends VideoThumbNailAlterView {
    private final ArrayList<TimelineSegment> segments = new ArrayList<TimelineSegment>();
    private final Paint paint = new Paint();
    private TimelineSegment draggedSegment;

    public VideoThumbNailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Also makes the whole clip the one segment. */
    @Override
    public int[] calculateLayout(boolean scrollable, EnhanceVideoEditor editor, int padding, VideoObject clip) {
        // size[0] is the strip's width and size[1] its height, as the whole segment's rectangle
        // uses them.
        int[] size = super.calculateLayout(scrollable, editor, padding, clip);
        segments.clear();
        TimelineSegment whole = new TimelineSegment(0, editor.getDuration(), clip.getStartTime(), clip.getEndTime(),
                new Rect(0, 0, size[0], size[1]));
        for (int i = 0; i < frameTimes.length; i++) {
            // The last thumbnail is clipped to the strip's width: with frameWidth 50 and width
            // 120, frame 2 gets right = 120, a 20-pixel source and destination 100..120.
            int right = Math.min(size[0], (i + 1) * frameWidth);
            whole.getFrames().add(new ClipFrame(frameTimes[i], new Rect(0, 0, right - i * frameWidth, frameHeight),
                    new Rect(i * frameWidth, 0, right, frameHeight)));
        }
        segments.add(whole);
        // Any earlier dragged segment is no longer in the list.
        draggedSegment = null;
        return size;
    }

    /** The editor's clip start times (event 201): the timeline is cut at each of them. */
    public void setThumbnailData(int[] clipStarts) {
        if (clipStarts != null) {
            for (int time : clipStarts) {
                splitAt(time);
            }
        }
    }

    public List<TimelineSegment> getSegments() {
        return segments;
    }

    public int getDuration() {
        int duration = 0;
        for (TimelineSegment segment : segments) {
            duration += segment.getDuration();
        }
        return duration;
    }

    public Rect getLastRect() {
        return segments.isEmpty() ? new Rect() : new Rect(segments.get(segments.size() - 1).getRect());
    }

    public TimelineSegment getSegmentAt(int x) {
        for (int i = 0; i < segments.size(); i++) {
            Rect rect = segments.get(i).getRect();
            // Ranges are half-open so that a boundary belongs to the later segment, but the last
            // segment also takes its right edge, so x at the very end still finds a segment.
            if (x >= rect.left && (x < rect.right || (i == segments.size() - 1 && x == rect.right))) {
                return segments.get(i);
            }
        }
        return null;
    }

    public TimelineSegment getSegmentAtTime(int time) {
        for (int i = 0; i < segments.size(); i++) {
            TimelineSegment segment = segments.get(i);
            if (time >= segment.getStartTime()
                    && (time < segment.getEndTime() || (i == segments.size() - 1 && time == segment.getEndTime()))) {
                return segment;
            }
        }
        return null;
    }

    public int getPositionForTime(int time, TimelineSegment segment) {
        Rect rect = segment.getRect();
        // Linear mapping, with the product computed in long to avoid int overflow; Math.max(1,
        // ...) stops a zero-length segment from dividing by zero. For example, span 1000..3000 on
        // pixels 100..500 maps time 2000 to 100 + 1000*400/2000 = 300.
        return rect.left + (int) ((long) (time - segment.getStartTime()) * rect.width() / Math.max(1, segment.getDuration()));
    }

    /** Cuts the segment under the time in two there; a time on a segment's edge cuts nothing. */
    public void splitAt(int time) {
        TimelineSegment segment = getSegmentAtTime(time);
        // Rejecting edge times guarantees a positive duration, so the division at the next step is
        // safe and neither half is empty.
        if (segment == null || time <= segment.getStartTime() || time >= segment.getEndTime()) {
            return;
        }
        int x = getPositionForTime(time, segment);
        // The clip time scales the same way: clip 5000..9000 over timeline 0..2000 at time 500
        // gives 5000 + 4000*500/2000 = 6000.
        int clipTime = segment.getClipStart() + (int) ((long) (segment.getClipEnd() - segment.getClipStart())
                * (time - segment.getStartTime()) / segment.getDuration());
        Rect rect = segment.getRect();
        TimelineSegment first = new TimelineSegment(segment.getStartTime(), time, segment.getClipStart(), clipTime,
                new Rect(rect.left, rect.top, x, rect.bottom));
        TimelineSegment second = new TimelineSegment(time, segment.getEndTime(), clipTime, segment.getClipEnd(),
                new Rect(x, rect.top, rect.right, rect.bottom));
        // Pieces wholly left of x go to the first half and pieces wholly right of it to the
        // second; a piece straddling x is cut in both.
        for (ClipFrame frame : segment.getFrames()) {
            if (frame.dst.right <= x) {
                first.getFrames().add(frame);
            } else if (frame.dst.left >= x) {
                second.getFrames().add(frame);
            } else {
                // The source is cut at the same offset as the destination, which holds while
                // source and destination widths match, as calculateLayout builds them: dst
                // 100..150, src 0..50 and x 120 give cut 20.
                int cut = frame.src.left + x - frame.dst.left;
                first.getFrames().add(new ClipFrame(frame.time, new Rect(frame.src.left, frame.src.top, cut, frame.src.bottom),
                        new Rect(frame.dst.left, frame.dst.top, x, frame.dst.bottom)));
                second.getFrames().add(new ClipFrame(frame.time, new Rect(cut, frame.src.top, frame.src.right, frame.src.bottom),
                        new Rect(x, frame.dst.top, frame.dst.right, frame.dst.bottom)));
            }
        }
        // Replacing in place, then inserting after, keeps the list in time order.
        int index = segments.indexOf(segment);
        segments.set(index, first);
        segments.add(index + 1, second);
        invalidate();
    }

    /** The times where one segment ends and the next begins. */
    public int[] getSplitPoints() {
        // n segments give n - 1 points; an empty list gives an empty array.
        int[] points = new int[Math.max(0, segments.size() - 1)];
        for (int i = 1; i < segments.size(); i++) {
            points[i - 1] = segments.get(i).getStartTime();
        }
        return points;
    }

    public void removeSegment(TimelineSegment segment) {
        int index = segments.indexOf(segment);
        if (index < 0) {
            return;
        }
        segments.remove(index);
        for (int i = index; i < segments.size(); i++) {
            // Every later segment moves back by the removed one's duration and pixel width,
            // closing the gap.
            segments.get(i).shift(-segment.getDuration(), -segment.getRect().width());
        }
        if (draggedSegment == segment) {
            draggedSegment = null;
        }
        invalidate();
    }

    public void setDraggedSegment(TimelineSegment segment) {
        draggedSegment = segment;
        invalidate();
    }

    public TimelineSegment getDraggedSegment() {
        return draggedSegment;
    }

    public void clear() {
        segments.clear();
        draggedSegment = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < segments.size(); i++) {
            TimelineSegment segment = segments.get(i);
            for (ClipFrame frame : segment.getFrames()) {
                drawFrame(canvas, frame.time, frame.src, frame.dst);
            }
            Rect rect = segment.getRect();
            if (segment == draggedSegment) {
                // A translucent black overlay marks the dragged segment.
                paint.setColor(0x99000000);
                canvas.drawRect(rect, paint);
            }
            if (i > 0) {
                paint.setColor(0xffffffff);
                // A 4-pixel white divider centred on the left edge of each segment after the
                // first.
                canvas.drawRect(rect.left - 2, rect.top, rect.left + 2, rect.bottom, paint);
            }
        }
    }
}
