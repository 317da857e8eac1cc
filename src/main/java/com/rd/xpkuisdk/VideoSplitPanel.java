/*
 * Drives a panel for splitting one video clip. setSource prepares an EnhanceVideoEditor for the
 * clip on a background runner, then posts it to loadHandler, which sizes the thumbnail timeline
 * inside a horizontal scroll view. Scroll offsets in pixels are mapped to clip times through the
 * segments held by the thumbnail view; these update the "+time" label and are reported through
 * EditorCallback. The split button cuts the segment under the scroll position, a long press drags
 * a segment onto the trash view to delete it, and confirm turns the remaining segments into
 * VideoObjects with time ranges. The editing and scrollSyncEnabled flags decide which scroll
 * events are forwarded, and reset clears the segments and hides the panel.
 */
package com.rd.xpkuisdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.model.ClipFrame;
import com.rd.xpkuisdk.model.TimelineSegment;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.utils.BackgroundRunner;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.ToastUtils;
import com.rd.xpkuisdk.utils.EditConstants;
import com.rd.xpkuisdk.utils.GuideState;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.ui.DraggedView;
import com.rd.xpkuisdk.ui.PriviewLayout;
import com.rd.xpkuisdk.ui.PriviewLinearLayout;
import com.rd.xpkuisdk.ui.TipAnimator;
import com.rd.xpkuisdk.ui.VideoThumbNailView;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollListener;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollStateListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import java.util.ArrayList;

public class VideoSplitPanel {
    /**
     * Message code the background job in setSource uses to hand the prepared editor to
     * loadHandler.
     */
    private final int MSG_LOAD_TIMELINE = 6;
    private Context context;
    private View rootView;
    private LinearLayout timelineLayout;
    private TimelineHorizontalScrollView scrollView;
    private VideoThumbNailView thumbnailView;
    private FrameLayout draggedLayout;
    private DraggedView trashView;
    private PriviewLinearLayout previewContent;
    private PriviewLayout previewLayout;
    private View splitLayout;
    private TextView endTimeText;
    private TextView progressText;
    /**
     * Set from the payload of editor event type 201 while the editor prepares, then passed to
     * thumbnailView.setThumbnailData when the timeline loads.
     */
    private int[] editorSizes;
    /**
     * Read once in the constructor from the current orientation; in landscape the timeline's right
     * padding is measured from sibling views instead of the screen width.
     */
    private boolean landscape;
    private EditorCallback editorCallback;
    /**
     * The clip being split, set by setSource; every VideoObject built by getVideoObjects is
     * constructed from it.
     */
    private VideoObject clip;
    /**
     * Total duration in ms from the prepared editor; the split handler uses it only before the
     * first split, to keep the cursor at least minSplitMs from either end.
     */
    private int durationMs;

    /**
     * Receives the end of the drag that onLongPress starts on trashView: a cancel only restores
     * touch and clears the marked segment, while a drop also deletes that segment.
     */
    private DraggedView.DragListener dragCallback = new DraggedView.DragListener() {
        @Override
        public void onDragCancel() {
            // Hides the drag overlay and hands touch back to the preview, undoing what onLongPress
            // turned off.
            if (VideoSplitPanel.this.draggedLayout.getVisibility() == View.VISIBLE) {
                VideoSplitPanel.this.draggedLayout.setVisibility(View.GONE);
            }
            thumbnailView.setDraggedSegment(null);
            previewLayout.setInterceptTouch(false);
            previewContent.setTouchEnabled(true);
        }

        @Override
        public void onDrop() {
            // onLongPress marks the segment with setDraggedSegment; a null here means nothing was
            // marked, so nothing is removed.
            TimelineSegment draggedSegment = thumbnailView.getDraggedSegment();
            if (draggedSegment != null) {
                thumbnailView.removeSegment(draggedSegment);
            }
            // The end label now shows the thumbnail view's total duration, which is shorter by the
            // removed segment's length.
            endTimeText.setText(TimeFormat.format(thumbnailView.getDuration(), true, true));
            if (VideoSplitPanel.this.draggedLayout.getVisibility() == View.VISIBLE) {
                VideoSplitPanel.this.draggedLayout.setVisibility(View.GONE);
            }
            previewLayout.setInterceptTouch(false);
            previewContent.setTouchEnabled(true);
            if (thumbnailView.getSegments().size() < 0) {
                handleBack();
            } else {
                // layoutTimeline shrinks the scroll content to the new right edge of the last
                // segment before any position is read.
                layoutTimeline();
                // The 200 ms delay lets the relayout settle so getScrollX reflects the shortened
                // timeline; the editor then gets the new segment list and the clip time under the
                // cursor.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int positionToTime = positionToTime(scrollView.getScrollX());
                        editorCallback.onConfirmAt(getVideoObjects(), positionToTime);
                        updateTimeLabel(scrollView.getScrollX());
                    }
                }, 200L);
            }
        }
    };
    /**
     * Screen metrics; two-thirds of the width sets the widest preview window used by the
     * long-press handler and buildPreview.
     */
    private DisplayMetrics metrics = CoreUtils.getMetrics();
    /**
     * Handler built with the no-argument constructor is bound to the looper of the thread that
     * creates the panel, so the timeline layout below runs there and not on the background runner.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_TIMELINE:
                    // Default end padding is half the screen width, for example 540 px on a 1080
                    // px wide screen.
                    int rightPad = CoreUtils.getMetrics().widthPixels / 2;
                    if (landscape) {
                        View previewState = rootView.findViewById(R.id.split_PlayerState);
                        previewState.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editorCallback.onStopScroll();
                            }
                        });
                        // In landscape the padding is half the gap between the player-state view's
                        // right edge and the end label's left edge, minus 10 dp; edges at 200 and
                        // 800 give 300 px less 10 dp.
                        rightPad = (rootView.findViewById(R.id.tvEnd).getLeft() - previewState.getRight()) / 2 - CoreUtils.dpToPixel(10);
                    }
                    scrollView.setEndPadding(rightPad);
                    EnhanceVideoEditor editor = (EnhanceVideoEditor) msg.obj;
                    durationMs = editor.getDuration();
                    // calculateLayout returns the strip width in sizes[0] and its height in
                    // sizes[1]; the width also becomes the scrollable content width.
                    int[] sizes = thumbnailView.calculateLayout(true, editor, scrollView.getStartPadding(), clip);
                    scrollView.setContentWidth(sizes[0]);
                    scrollView.setDuration(editor.getDuration());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizes[0], sizes[1]);
                    params.setMargins(scrollView.getStartPadding(), 0, rightPad, 0);
                    thumbnailView.setLayoutParams(params);
                    // The outer layout must be as wide as the strip plus both margins, so the
                    // whole strip and its padding on each side can be scrolled.
                    FrameLayout.LayoutParams longParams = new FrameLayout.LayoutParams(params.width + params.leftMargin + params.rightMargin, params.height);
                    longParams.setMargins(0, 10, 0, 0);
                    timelineLayout.setLayoutParams(longParams);
                    thumbnailView.refresh();
                    thumbnailView.setThumbnailData(editorSizes);
                    // The guide dialog appears only while GuideState reports it is needed; tapping
                    // it marks the guide done and shows a drag-to-split tip over the thumbnails.
                    if (GuideState.needSplitGuide()) {
                        DialogUtils.showGuide(context, false, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GuideState.onSplitGuideDone();
                                TipAnimator.show(thumbnailView, false, true, Gravity.BOTTOM, true, -80, new TipAnimator.AnimationEndCallback() {
                                    @Override
                                    public void onAnimationEnd() {
                                        GuideState.onSplitGuideDone();
                                    }
                                }, R.string.drag_for_split, 0.5);
                            }
                        });
                    }
                    break;
            }
        }
    };
    /**
     * All three phases turn x into a clip time and refresh the label in the same way; they differ
     * only in the callback sent when sync is on: begin sends onPositionChanged, progress sends
     * onSeekTo, end sends onSelectSegment.
     */
    private ScrollListener scrollListener = new ScrollListener() {
        @Override
        public void onScrollBegin(View view, int x, int y, boolean appScroll) {
            // Only scrolls made by the finger, and only while editing, update the label.
            // The editor hears about them only when scroll sync is on.
            if (!appScroll && editing) {
                int positionAt = positionToTime(x);
                updateTimeLabel(x);
                if (scrollSyncEnabled) {
                    editorCallback.onPositionChanged(positionAt);
                }
            }
        }

        @Override
        public void onScrollProgress(View view, int x, int y, boolean appScroll) {
            if (!appScroll && editing) {
                int timeAt = positionToTime(x);
                updateTimeLabel(x);
                if (scrollSyncEnabled) {
                    editorCallback.onSeekTo(timeAt);
                }
            }
        }

        @Override
        public void onScrollEnd(View view, int x, int y, boolean appScroll) {
            if (!appScroll && editing) {
                int timeAt = positionToTime(x);
                updateTimeLabel(x);
                if (scrollSyncEnabled) {
                    editorCallback.onSelectSegment(timeAt);
                }
            }
        }
    };
    /**
     * Stays false until setSource turns it on, so the scroll callbacks above and onScrollStart
     * notify the editor only after a source is set.
     */
    private boolean scrollSyncEnabled = false;

    /**
     * Finds every child view by id in rootView, so the layout passed in must contain all of them,
     * then wires the buttons, the scroll listeners and the long-press drag.
     */
    public VideoSplitPanel(Context context, View rootView, final EditorCallback callback) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else {
            landscape = false;
        }
        editing = false;
        this.rootView = rootView;
        this.context = context;
        editorCallback = callback;
        timelineLayout = (LinearLayout) this.rootView.findViewById(R.id.timeline_media);
        scrollView = (TimelineHorizontalScrollView) this.rootView.findViewById(R.id.priview_edit_split);
        scrollView.setScrollEnabled(true);
        scrollView.setFadingEdgeLength(0);
        scrollView.setHorizontalFadingEdgeEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        thumbnailView = (VideoThumbNailView) this.rootView.findViewById(R.id.split_videoview);
        draggedLayout = (FrameLayout) this.rootView.findViewById(R.id.thelinearDraggedLayout);
        trashView = (DraggedView) this.rootView.findViewById(R.id.dragged_info_trash_View);
        previewContent = (PriviewLinearLayout) this.rootView.findViewById(R.id.the_priview_layout_content);
        previewLayout = (PriviewLayout) this.rootView.findViewById(R.id.mroot_priview_layout);
        splitLayout = this.rootView.findViewById(R.id.split_layout);
        endTimeText = (TextView) this.rootView.findViewById(R.id.tvEnd);
        progressText = (TextView) this.rootView.findViewById(R.id.split_item_progress);
        // splitClickListener is a field initialiser, and those run before the constructor body, so
        // it is already set here even though it is declared further down.
        this.rootView.findViewById(R.id.prepare_split).setOnClickListener(splitClickListener);
        View.OnClickListener confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before any split there are no segments and getVideoObjects returns an empty
                // list, so confirming at that point calls onCancel instead of onConfirm.
                ArrayList<VideoObject> videos = getVideoObjects();
                if (videos != null && videos.size() >= 1) {
                    callback.onConfirm(videos);
                } else {
                    callback.onCancel();
                }
                // Both outcomes end with reset, which clears the segments and hides the panel.
                reset();
            }
        };
        this.rootView.findViewById(R.id.public_menu_sure).setOnClickListener(confirmClickListener);
        this.rootView.findViewById(R.id.public_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCancel();
                reset();
            }
        });
        scrollView.setScrollListener(scrollListener);
        // These state callbacks do not check editing; onScrollMove always reports the position,
        // while onScrollStart reports only when sync is on.
        scrollView.setScrollStateListener(new ScrollStateListener() {
            @Override
            public void onScrollStart() {
                if (scrollSyncEnabled) {
                    callback.onStartScroll();
                    updateTimeLabel(scrollView.getScrollX());
                }
            }

            @Override
            public void onScrollMove() {
                int offsetX = scrollView.getScrollX();
                updateTimeLabel(offsetX);
                int timeAt = positionToTime(offsetX);
                callback.onPositionChanged(timeAt);
            }

            @Override
            public void onScrollEnd() {
                updateTimeLabel(scrollView.getScrollX());
                scrollView.finishScroll();
            }
        });
        // A long press starts a drag that can delete a segment. It needs at least two segments,
        // since the last one cannot be deleted and a toast says so; with no segments the press
        // does nothing.
        scrollView.setOnTimelineLongPressListener(new TimelineHorizontalScrollView.OnTimelineLongPressListener() {
            @Override
            public void onLongPress(int x, int y) {
                int pressX;
                TimelineSegment target;
                Bitmap previewBitmap;
                int previewX;
                Rect editRect;
                int index = 0;
                int i = 0;
                if (hasSegments()) {
                    trashView.setDragListener(dragCallback);
                    int segmentCount = thumbnailView.getSegments().size();
                    if (segmentCount > 1) {
                        callback.onSelectSegment(scrollView.getProgress());
                        // While the drag runs, the preview stops taking touches and the preview
                        // layout intercepts them; onDragCancel and onDrop turn both back.
                        previewContent.setTouchEnabled(false);
                        previewLayout.setInterceptTouch(true);
                        // Press position made relative to the content start by removing the start
                        // padding.
                        int clickXrel = x - scrollView.getStartPadding();
                        int clickYrel = x - scrollView.getStartPadding();
                        // find the segment under the pressed position
                        while (true) {
                            if (i >= segmentCount) {
                                // The loop ends with a null target when the press lies outside
                                // every segment, and no drag is started.
                                target = null;
                                break;
                            }
                            index = i;
                            target = thumbnailView.getSegments().get(index);
                            editRect = target.getRect();
                            // Segment rects are in content coordinates, so subtracting the scroll
                            // offset puts them in the visible frame; a rect starting at 900 with a
                            // scroll of 600 starts at 300 on screen.
                            int editLeft = editRect.left - scrollView.getScrollX();
                            int editRight = editRect.right - scrollView.getScrollX();
                            if (editLeft < clickXrel && clickYrel < editRight) {
                                break;
                            }
                            i = index + 1;
                        }
                        if (target != null) {
                            draggedLayout.setVisibility(View.VISIBLE);
                            // Content x of the left edge of the visible window.
                            int visibleLeft = (-scrollView.getStartPadding())
                                    + scrollView.getScrollX();
                            Rect targetRect = target.getRect();
                            // fixedRect covers the visible window with 2 px of slack on each side
                            // and 5 px above and below; it is used to test whether the whole
                            // segment is on screen.
                            Rect fixedRect = new Rect(visibleLeft - 2, targetRect.top - 5, visibleLeft + CoreUtils.getMetrics().widthPixels + 2, targetRect.bottom + 5);
                            // Content x where the preview bitmap starts; by default the segment's
                            // own start.
                            int windowStart = thumbnailView.getPositionForTime(target.getStartTime(), target);
                            // A segment wider than two-thirds of the screen is previewed through a
                            // window that wide, placed around the press. On a 1080 px screen the
                            // window is 720; a press on the right half at content x 2000, in a
                            // segment ending at 2400, gives 2000 - 720 = 1280.
                            if (target.getRect().width() > (metrics.widthPixels / 3) * 2) {
                                int mid = metrics.widthPixels / 2;
                                int scrolledX = scrollView.getScrollX() + x;
                                if (x > mid) {
                                    pressX = scrolledX;
                                    windowStart = Math.min(pressX, target.getRect().right) - ((metrics.widthPixels / 3) * 2);
                                } else {
                                    pressX = scrolledX;
                                    // On the left half the window is centred on the press, not
                                    // left of the segment start and not past its right end minus
                                    // the window. For a segment 1000..3000 and a press at 1200,
                                    // max(1000, 840) is 1000 and min(1000, 2280) is 1000.
                                    windowStart = Math.min(Math.max(target.getRect().left, pressX - (((metrics.widthPixels / 3) * 2) / 2)), target.getRect().right - ((metrics.widthPixels / 3) * 2));
                                }
                            }
                            // When the whole segment fits on screen, the image is placed at the
                            // segment's on-screen left edge; otherwise it is offset from the press
                            // by the window start, never below 0.
                            if (fixedRect.left < targetRect.left && targetRect.right < fixedRect.right) {
                                previewX = (targetRect.left - scrollView.getScrollX()) + scrollView.getStartPadding();
                                previewBitmap = buildPreview(windowStart, target);
                            } else {
                                int translate = x - windowStart;
                                if (translate < 0) {
                                    translate = 0;
                                }
                                previewX = translate;
                                previewBitmap = buildPreview(windowStart, target);
                            }
                            int[] scrollLocation = new int[2];
                            scrollView.getLocationOnScreen(scrollLocation);
                            int[] previewLocation = new int[2];
                            View previewRoot = rootView.findViewById(R.id.rlPreview);
                            previewRoot.getLocationOnScreen(previewLocation);
                            // Vertical offset of the scroll view inside rlPreview, so the drag
                            // image starts level with the timeline.
                            final int previewTop = scrollLocation[1] - previewLocation[1];
                            thumbnailView.setDraggedSegment(target);
                            final int centerY = previewRoot.getHeight() / 2;
                            final Bitmap dragBitmap = previewBitmap;
                            final int dragX = previewX;
                            // The drag starts 200 ms later, giving the overlay made visible above
                            // time to lay out; the image spans dragX to dragX plus its width and
                            // previewTop to previewTop plus its height.
                            trashView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    trashView.setPreviewCenterY(centerY);
                                    trashView.startDrag(dragBitmap, dragX, previewTop, dragX + dragBitmap.getWidth(), previewTop + dragBitmap.getHeight());
                                }
                            }, 200);
                            return;
                        }
                        return;
                    }
                    ToastUtils.showToast(scrollView.getContext(), R.string.last_split_cannt_del);
                }
            }
        });
    }

    /**
     * Draws the segment's frames into one bitmap of thumbnail height and of width min(two-thirds
     * of the screen, sum of frame source widths), shifted left by scrollX so that content x
     * becomes bitmap x 0. Frames whose bitmap is null or recycled are skipped and stay
     * transparent.
     */
    private Bitmap buildPreview(int scrollX, TimelineSegment segment) {
        int height = EditConstants.thumbnailHeight;
        ArrayList<ClipFrame> frames = segment.getFrames();
        int totalWidth = 0;
        for (int i = 0; i < frames.size(); i++) {
            totalWidth += frames.get(i).src.width();
        }
        int width = Math.min((metrics.widthPixels / 3) * 2, totalWidth);
        Bitmap stripBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stripBitmap);
        Rect dst = new Rect();
        int frameCount = frames.size();
        for (int i = 0; i < frameCount; i++) {
            ClipFrame frame = frames.get(i);
            Bitmap frameBitmap = thumbnailView.getThumbnail(frame.time);
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                dst.set(frame.dst.left - scrollX, frame.dst.top, frame.dst.right - scrollX, frame.dst.bottom);
                // A frame starting at or past the bitmap width is not drawn; one crossing the
                // right edge loses the same number of pixels from its destination and its source.
                // With width 720 and a frame at 700..780, crop is 60 and it is drawn at 700..720.
                if (dst.left < width) {
                    if (dst.right > width) {
                        int crop = dst.right - width;
                        dst.set(dst.left, dst.top, dst.right - crop, dst.bottom);
                        canvas.drawBitmap(frameBitmap, new Rect(frame.src.left, frame.src.top, frame.src.right - crop, frame.src.bottom), dst, null);
                    } else {
                        canvas.drawBitmap(frameBitmap, frame.src, dst, null);
                    }
                }
            }
        }
        canvas.save();
        return stripBitmap;
    }

    /**
     * Resizes the timeline after the segments change: the content width is the last segment's
     * right edge, the end margin is half the screen width in any orientation, and the outer layout
     * spans the width plus both margins.
     */
    private void layoutTimeline() {
        Rect lastRect = thumbnailView.getLastRect();
        scrollView.setContentWidth(lastRect.right);
        scrollView.setDuration((int) thumbnailView.getDuration());
        DisplayMetrics metrics = CoreUtils.getMetrics();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lastRect.right, EditConstants.thumbnailHeight);
        params.setMargins(scrollView.getStartPadding(), 0, metrics.widthPixels / 2, 0);
        thumbnailView.setLayoutParams(params);
        FrameLayout.LayoutParams longParams = new FrameLayout.LayoutParams(params.width + params.leftMargin + params.rightMargin, params.height);
        longParams.setMargins(0, 3, 0, 0);
        timelineLayout.setLayoutParams(longParams);
    }

    /**
     * The label shows time from the start of the segment under positionX, not from the start of
     * the clip; with no segments it uses the scroll view's own progress, and a position outside
     * every segment shows 0.
     */
    private void updateTimeLabel(int positionX) {
        int ss = 0;
        if (hasSegments()) {
            TimelineSegment current = thumbnailView.getSegmentAt(positionX);
            if (current != null) {
                ss = offsetInSegment(current, positionX);
            }
        } else {
            ss = scrollView.getProgress();
        }
        setProgressText(ss);
    }

    private void setProgressText(int ii) {
        progressText.setText("+" + TimeFormat.formatDuration(ii));
    }

    /**
     * Same lookup as updateTimeLabel, but returns time on the clip: the offset inside the segment
     * plus that segment's start time.
     */
    private int positionToTime(int positionX) {
        int ss = 0;
        if (hasSegments()) {
            TimelineSegment cc = thumbnailView.getSegmentAt(positionX);
            if (cc != null) {
                ss = timeInSegment(cc, positionX);
            }
        } else {
            ss = scrollView.getProgress();
        }
        return ss;
    }

    private int timeInSegment(TimelineSegment tlsc, int positionX) {
        // Adds the segment start to the offset; with a start of 6000 ms, the 2000 ms offset from
        // the example below gives 8000 ms.
        int ii = offsetInSegment(tlsc, positionX) + tlsc.getStartTime();
        return (int) Math.max(ii, Math.min(ii, tlsc.getEndTime()));
    }

    private int offsetInSegment(TimelineSegment tlsc, int positionX) {
        // Fraction of the segment's rect crossed, times its duration; the + 0.0 forces
        // floating-point division. For a rect 100..500, a duration of 4000 ms and x 300, this is
        // 0.5 × 4000 = 2000 ms.
        int ii = (int) ((positionX - tlsc.getRect().left + 0.0) / tlsc.getRect().width() * tlsc.getDuration());
        return (int) Math.max(ii, Math.min(ii, tlsc.getDuration()));
    }

    /**
     * Builds one VideoObject per segment from clip and gives it the segment's clip start and end
     * as its time range; with no segments the list is empty.
     */
    public ArrayList<VideoObject> getVideoObjects() {
        ArrayList<VideoObject> output = new ArrayList<VideoObject>();
        int segmentCount = thumbnailView.getSegments().size();
        for (int i = 0; i < segmentCount; i++) {
            TimelineSegment segment = thumbnailView.getSegments().get(i);
            VideoObject v = new VideoObject(clip);
            v.setTimeRange(segment.getClipStart(), segment.getClipEnd());
            output.add(v);
        }
        return output;
    }

    public void setScrollSyncEnabled(boolean enable) {
        scrollSyncEnabled = enable;
    }

    /**
     * If a drag overlay is showing, only the drag is cancelled and false is returned; otherwise
     * the whole panel is reset and true is returned.
     */
    public boolean handleBack() {
        boolean reset = true;
        previewContent.setTouchEnabled(true);
        if (draggedLayout.getVisibility() == View.VISIBLE) {
            dragCallback.onDragCancel();
            reset = false;
        } else {
            reset();
        }
        return reset;
    }

    /**
     * Leaves edit mode and scrolls back to 0; scrollSyncEnabled is left unchanged.
     */
    private void reset() {
        thumbnailView.clear();
        splitLayout.setVisibility(View.GONE);
        previewContent.setTouchEnabled(true);
        scrollView.scrollToPosition(0, true);
        editing = false;
    }

    private boolean hasSegments() {
        return thumbnailView.getSegments().size() >= 1;
    }

    /**
     * True from setSource until reset; scrollListener ignores all scrolls while it is false.
     */
    private boolean editing;

    public boolean isEditing() {
        return editing;
    }

    /**
     * Shows the panel and starts loading; c.media is cast to VideoObject. The timeline itself is
     * laid out later, when loadHandler receives MSG_LOAD_TIMELINE.
     */
    public void setSource(VideoOb c) {
        splitLayout.setVisibility(View.VISIBLE);
        clip = (VideoObject) c.media;
        endTimeText.setText("" + TimeFormat.format(clip.getDuration(), true, true));
        setScrollSyncEnabled(true);
        editing = true;
        scrollView.setEditMode(true);
        setProgressText(0);
        BackgroundRunner.execute(new Runnable() {
            @Override
            public void run() {
                // The editor is created, given the clip and prepared on the background runner, and
                // only then posted to loadHandler.
                EnhanceVideoEditor editor = new EnhanceVideoEditor(splitLayout.getContext());
                editor.setEditorListener(new EnhanceVideoEditor.EditorListener() {
                    @Override
                    public boolean onEditorEvent(EnhanceVideoEditor editor, int type, int ii, Object obj) {
                        if (type == 201) {
                            if (obj != null) {
                                // Only event type 201 with a non-null payload is kept, as an int
                                // array; every event returns false.
                                editorSizes = (int[]) (int[])obj;
                            }
                        }
                        return false;
                    }
                });
                editor.addMedia(clip);
                editor.prepare(true);
                loadHandler.sendMessage(loadHandler.obtainMessage(MSG_LOAD_TIMELINE, editor));
            }
        });
    }

    /**
     * 设置当前时间位置
     *
     * @param ii 时间
     */
    public void setProgress(final int ii) {
        // With segments, the segment is found by time, the label shows ii minus its start (never
        // below 0), and the view scrolls to the matching pixel. For a start of 6000, a duration of
        // 4000, a rect of 100..500 and ii 7000, the position is 100 + 0.25 × 400 = 200.
        if (thumbnailView.getSegments().size() > 0) {
            TimelineSegment cc = thumbnailView.getSegmentAtTime(ii);
            if (cc != null) {
                setProgressText(Math.max(ii - cc.getStartTime(), 0));
                int oPos = (int) ((ii - cc.getStartTime() + 0.0) / cc.getDuration() * cc.getRect()
                        .width());
                int pos = cc.getRect().left + oPos;
                scrollView.scrollToPosition(pos, true);
            }

        } else {
            // Before any split, the scroll view maps the time to a position itself.
            scrollView.setProgress(ii);
            setProgressText(ii);
        }
    }

    public void resetPosition() {
        scrollView.scrollToPosition(0, true);
        setProgressText(0);
    }

    /**
     * Splits at the current scroll position; minSplitMs is the shortest piece allowed on either
     * side of the cut.
     */
    private View.OnClickListener splitClickListener = new View.OnClickListener() {
        final int minSplitMs = 200;

        @Override
        public void onClick(View v) {
            // onSelectSegment(-1) is sent on every tap, before any check.
            editorCallback.onSelectSegment(-1);
            if (hasSegments()) {
                int selected = scrollView.getScrollX();
                TimelineSegment timelineSegment = thumbnailView.getSegmentAt(selected);
                if (timelineSegment != null) {
                    // Converted to time inside the segment. A 0..1000 ms segment cut at 150 is
                    // refused, because both pieces must be longer than 200 ms.
                    int splitPtLogical = positionToTime(selected);
                    splitPtLogical -= timelineSegment.getStartTime();
                    if (splitPtLogical < 0) {
                        splitPtLogical = 0;
                    }
                    if (splitPtLogical > minSplitMs && timelineSegment.getEndTime() - timelineSegment.getStartTime() - splitPtLogical > minSplitMs) {
                        // Clip time recomputed from the pixel fraction plus the segment start, the
                        // same sum as timeInSegment; this is the time that is split and reported.
                        int timelineSourcePos = (int) (timelineSegment.getDuration() * ((selected - timelineSegment.getRect().left + 0.0) / timelineSegment.getRect().width()) + timelineSegment.getStartTime());
                        thumbnailView.splitAt(timelineSourcePos);
                        scrollView.setSplitPoints(thumbnailView.getSplitPoints(), true);
                        editorCallback.onConfirmAt(getVideoObjects(), timelineSourcePos);
                        setProgressText(0);
                        layoutTimeline();
                    } else {
                        ToastUtils.showToast(context, R.string.split_duration_too_low);
                    }
                } else
                    ToastUtils.showToast(context, R.string.split_check_video_length);
            } else {
                // Before the first split the cursor time comes from the scroll progress and the
                // bounds are inclusive; with a duration of 10000, a cursor at 9850 leaves 150 ms
                // and is refused.
                long cursorMs = scrollView.getProgress();
                if (cursorMs >= minSplitMs && durationMs - cursorMs >= minSplitMs) {
                    int splitMs = (int) cursorMs;
                    thumbnailView.splitAt(splitMs);
                    scrollView.setSplitPoints(thumbnailView.getSplitPoints(), true);
                    editorCallback.onConfirmAt(getVideoObjects(), splitMs);
                    setProgressText(0);
                    layoutTimeline();
                } else {
                    ToastUtils.showToast(context, R.string.split_duration_too_low);
                }
            }
        }
    };

    /**
     * What the panel reports to its host; every position argument is a time in milliseconds on the
     * clip.
     */
    interface EditorCallback {
        void onCancel();

        void onSelectSegment(int positionMs);

        void onConfirm(ArrayList<VideoObject> videos);

        void onConfirmAt(ArrayList<VideoObject> videos, int positionMs);

        void onStopScroll();

        void onPositionChanged(int positionMs);

        void onStartScroll();

        void onSeekTo(int positionMs);
    }
}
