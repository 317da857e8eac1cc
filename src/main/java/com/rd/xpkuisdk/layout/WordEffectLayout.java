/*
 * Lays out the session's animated word effects. Each entry's style frames are rendered to cached
 * PNGs and placed as short timeline effects, one per frame slot, collected into one WordRange per
 * entry. layout reuses an entry's earlier effects when the size and the entry match; otherwise it
 * starts a WordLayoutTask on a background thread. Each task picks a timing scheme from the style's
 * span count. With two or three spans, a first span plays once, then a second span loops and, with
 * three spans, a third span is either pinned to the entry end or follows the first. Any other
 * count loops the whole frame sequence. ranges and completed are shared and changed under the
 * layout's lock, and finish reports once no index is pending.
 */
package com.rd.xpkuisdk.layout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.EditorSession;
import com.rd.xpkuisdk.manager.SpecialStyleManager;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.model.WordRange;
import com.rd.xpkuisdk.model.TextStyle;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.model.GlyphFrame;
import com.rd.xpkuisdk.model.WordSpan;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.BackgroundRunner;
import com.rd.xpkuisdk.ui.WordRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WordEffectLayout {

    /**
     * Canvas size for the renderer and for center offsets. The constructor always replaces these
     * defaults.
     */
    private int width = 1024, height = 1024;
    /**
     * These are static, so every instance of this class shares them.
     */
    private static int lastLayoutWidth = 0, lastLayoutHeight = 0;

    /**
     * Maps an index to whether that entry's range is ready. layout sets an entry for each current
     * index but never clears the map.
     */
    private HashMap<Integer, Boolean> completed = new HashMap<>();
    private ArrayList<WordInfo> wordInfos = new ArrayList<>();
    /**
     * One WordRange per entry, spanning its start to end and holding that entry's frame effects.
     */
    private ArrayList<WordRange> ranges = new ArrayList<>();
    private Context context;

    public WordEffectLayout(Context context, ArrayList<WordInfo> wordInfos, int width, int height) {
        this.context = context;
        this.wordInfos = wordInfos;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the first entry in the stored list with the given id, or null if there is none.
     */
    private WordInfo findWordInfo(int id) {
        WordInfo wordInfo = null;
        for (int i = 0, size = wordInfos.size(); i < size; i++) {
            WordInfo info = wordInfos.get(i);
            if (info.getId() == id) {
                wordInfo = info;
                break;
            }
        }
        return wordInfo;
    }

    /**
     * The layout width and height are passed to the task, and results are
     * reused only when both match the previous call.
     */
    public synchronized void layout(int layoutWidth, int layoutHeight, LayoutCallback callback) {
        // An empty session list reports an empty ranges list at once. A reused entry gets a fresh
        // WordRange wrapped around its stored effects.
        ranges.clear();
        ArrayList<WordInfo> wordInfos = EditorSession.getInstance().getWordEffects();
        int size = wordInfos.size();
        if (0 == size) {
            callback.onComplete(ranges);
            return;
        }
        // Compared before the static size is overwritten, so only a repeat of the previous size
        // allows reuse.
        boolean canUse = lastLayoutWidth == layoutWidth && lastLayoutHeight == layoutHeight;
        lastLayoutWidth = layoutWidth;
        lastLayoutHeight = layoutHeight;

        boolean changed = false;
        for (int i = 0; i < size; i++) {
            completed.put(i, false);
            WordInfo wordInfo = wordInfos.get(i);
            WordInfo current = findWordInfo(wordInfo.getId());
            // Reuse needs all three: the same layout size, equality with the stored entry of the
            // same id, and that stored entry not flagged as changed.
            if (canUse && wordInfo.equals(current) && !current.isChanged()) {
                WordRange wordRange = new WordRange((int) wordInfo.getStart(), (int) wordInfo.getEnd());
                wordRange.addEffects(wordInfo.getEffects());
                ranges.add(wordRange);
                completed.put(i, true);
                changed = false;
            } else {
                wordInfo.resetEffects();
                // A task reports only once this call has returned (both hold the layout's lock), so
                // it cannot report before every entry is counted, nor after this call has reported.
                BackgroundRunner.execute(new WordLayoutTask(i, wordInfo, layoutWidth, layoutHeight, callback));
                changed = true;
            }
        }

        // This reports only if every entry was reused; otherwise the task that completes last
        // reports.
        finish(callback, changed);
    }

    private class WordLayoutTask implements Runnable {

        private SubtitleEffectsObject effect;
        private WordInfo wordInfo;
        private int layoutWidth, layoutHeight;
        /**
         * How long each frame stays on screen, and the step between frame start times. It stays at
         * 100 unless the style has at least two frames.
         */
        private int spacing = 100;      // 默认间隔
        private WordRenderer renderer;
        private LayoutCallback callback;
        private int index;
        /**
         * Built from the truncated start and end; run adds every effect it creates to it.
         */
        private WordRange range;

        /**
         * layoutWidth and layoutHeight scale the size and
         * position ratios and are passed with each rect.
         */
        public WordLayoutTask(int index, WordInfo wordInfo, int layoutWidth, int layoutHeight, LayoutCallback callback) {
            this.index = index;
            this.wordInfo = wordInfo;
            this.layoutWidth = layoutWidth;
            this.layoutHeight = layoutHeight;
            this.callback = callback;
            range = new WordRange((int) this.wordInfo.getStart(), (int) this.wordInfo.getEnd());
        }

        @Override
        public void run() {
            // Offsets use the builder's canvas size, while the size and position below use the
            // layout size.
            int offsetX = (int) (wordInfo.getCenter()[0] * width);
            int offsetY = (int) (wordInfo.getCenter()[1] * height);
            // A changed entry always re-derives its size from the ratios. Otherwise only a width
            // or height still equal to 100 is replaced.
            if (wordInfo.isChanged()) {
                wordInfo.setWidth((int) (wordInfo.getWidthRatio() * layoutWidth));
                wordInfo.setHeight((int) (wordInfo.getHeightRatio() * layoutHeight));
            } else {
                if (wordInfo.getWidth() == 100)
                    wordInfo.setWidth((int) (wordInfo.getWidthRatio() * layoutWidth));
                if (wordInfo.getHeight() == 100)
                    wordInfo.setHeight((int) (wordInfo.getHeightRatio() * layoutHeight));
            }
            wordInfo.setLeft(Double.valueOf(wordInfo.getLeftRatio() * layoutWidth));
            wordInfo.setTop(Double.valueOf(wordInfo.getTopRatio() * layoutHeight));

            // Styles for word effects come from SpecialStyleManager, not from the subtitle style
            // store.
            WordGroup wordGroup = SpecialStyleManager.getInstance().getStyle(wordInfo.getStyleId());
            Rect rect = new Rect(wordInfo.getLeft().intValue(), wordInfo.getTop().intValue(), (int) (wordInfo.getLeft() + wordInfo.getWidth()), (int) (wordInfo.getTop() + wordInfo.getHeight()));
            TextStyle style = wordGroup.getTextStyle();

            // The frame interval is taken from the time gap between the first two frames; a style
            // of one frame keeps the default. A zero gap makes the divisions below fail.
            if (wordGroup.frames.size() > 1)
                spacing = wordGroup.frames.valueAt(1).time - wordGroup.frames.valueAt(0).time;

            // Read only by the looping branch, which handles styles without two or three spans.
            int duration = (int) (wordInfo.getEnd() - wordInfo.getStart());
            // Two or three spans select the segmented schedule; any other span count loops all
            // frames.
            if (wordGroup.segments.size() == 2 || wordGroup.segments.size() == 3) {
                WordSpan first = wordGroup.segments.get(0);

                // 先走支点一排显示的属性
                int count = (int) (first.getDuration() / spacing);
                for (int i = 0; i < count; i++) {

                    GlyphFrame frame = wordGroup.frames.valueAt(i);
                    if (null == frame)
                        continue;

                    renderer = createRenderer(wordInfo, style, wordGroup, frame, offsetX, offsetY);
                    // The j_m_ part keeps first-span file names apart from the names the other
                    // spans use for the same entry and frame.
                    String file = FileUtils.getCachePath("word_" + index + "j_m_" + i + "_" + first.getStart(), "png");
                    renderer.setOutputPath(file);
                    renderer.render();

                    File f1 = new File(file);
                    // A frame whose render left no file is skipped, which leaves its time slot
                    // empty.
                    if (!f1.exists()) {
                        continue;
                    }

                    effect = new SubtitleEffectsObject(file, wordInfo.getWidth(), wordInfo.getHeight());

                    int startTime = (int) wordInfo.getStart() + spacing * i;
                    // Slots starting at or after the entry end are dropped. A kept slot may run up
                    // to one spacing past the end.
                    if (startTime < wordInfo.getEnd()) {
                        int lastTime = startTime + spacing;
                        effect.setTimelineRange(startTime, lastTime);
                        effect.setRects(rect, rect, layoutWidth, layoutHeight);
                        wordInfo.addEffect(effect);
                        range.addEffect(effect);
                    }
                }

                // The time when the first span ends and the second phase begins.
                int second1Time = (int) (wordInfo.getStart() + first.getDuration());
                //<- 第二次显示开始时间
                if (second1Time < wordInfo.getEnd()) {
                    if (wordGroup.segments.size() == 2) {
                        int duration2 = (int) (wordInfo.getEnd() - second1Time);

                        int repeat2;
                        WordSpan second = wordGroup.segments.get(1);
                        int from2 = second.getStart() / spacing;
                        int len2 = second.getDuration();

                        // Example: start 0, end 3000, first span 1000, second span starting at
                        // 1000 with length 500, spacing 100. Then duration2 is 2000, repeat2 is 4,
                        // from2 is 10 and to2 is 15, so frame 12 shows at 1200, 1700, 2200 and
                        // 2700.
                        repeat2 = (int) Math.ceil((duration2 + 0.0) / len2);
                        int to2 = from2 + len2 / spacing;
                        // The frame-list size also bounds this loop, so a span reaching past the
                        // last frame is cut short.
                        for (int i = from2; i < to2 && i < wordGroup.frames.size(); i++) {
                            GlyphFrame frame = wordGroup.frames.valueAt(i);
                            if (null == frame) {
                                continue;
                            }
                            renderer = createRenderer(wordInfo, style, wordGroup, frame, offsetX, offsetY);
                            String file = FileUtils.getCachePath("word_" + index + "j_" + (i) + "begin_" + second.getStart(), "png");
                            renderer.setOutputPath(file);
                            renderer.render();

                            File f2 = new File(file);
                            if (!f2.exists()) {
                                continue;
                            }

                            // Each rendered file is reused for every repeat. Only copies that
                            // start before the entry end are kept.
                            for (int j = 0; j < repeat2; j++) {
                                effect = new SubtitleEffectsObject(file, wordInfo.getWidth(), wordInfo.getHeight());
                                int startTime2 = second1Time + spacing * (i - from2) + len2 * j;
                                if (startTime2 < wordInfo.getEnd()) {
                                    int lastTime2 = startTime2 + spacing;
                                    effect.setTimelineRange(startTime2, lastTime2);
                                    effect.setRects(rect, rect, layoutWidth, layoutHeight);
                                    wordInfo.addEffect(effect);
                                    range.addEffect(effect);
                                }
                            }
                        }
                    } else if (wordGroup.segments.size() == 3) {
                        // end逐个显示 -> begin逐个显示 ->begin+middle逐个显示
                        WordSpan third = wordGroup.segments.get(2);
                        // When the third span fits in the time left, it is pinned to end exactly
                        // at the entry end and the second span loops in the time before it.
                        if (third.getDuration() <= wordInfo.getEnd() - second1Time) {
                            //end + 支点栏

                            // end
                            int from3 = third.getStart() / spacing;
                            // Frame indices for the third span come from its start and end divided
                            // by spacing.
                            int to3 = third.getEnd() / spacing;

                            // Example: end 3000 and a third span of 500 put its first frame at
                            // 2500 and the next at 2600.
                            int startTime3 = (int) (wordInfo.getEnd() - third.getDuration());
                            for (int i = from3; i < to3; i++) {
                                GlyphFrame frame = wordGroup.frames.valueAt(i);
                                if (null == frame)
                                    continue;

                                renderer = createRenderer(wordInfo, style, wordGroup, frame, offsetX, offsetY);
                                String file = FileUtils.getCachePath("word_" + index + "j_" + (i) + "begin_" + first.getStart(), "png");
                                renderer.setOutputPath(file);
                                renderer.render();

                                File f2 = new File(file);
                                if (!f2.exists())
                                    continue;

                                effect = new SubtitleEffectsObject(file, wordInfo.getWidth(), wordInfo.getHeight());

                                int startSiTime1 = spacing * (i - from3) + startTime3;
                                if (startSiTime1 < wordInfo.getEnd()) {
                                    int lastSiTime1 = startSiTime1 + spacing;
                                    effect.setTimelineRange(startSiTime1, lastSiTime1);
                                    effect.setRects(rect, rect, layoutWidth, layoutHeight);
                                    wordInfo.addEffect(effect);
                                    range.addEffect(effect);
                                }
                            }

                            // begin逐个显示
                            int endTime3 = (int) (wordInfo.getEnd() - third.getDuration());

                            WordSpan second = wordGroup.segments.get(1);
                            int length2 = second.getDuration();
                            int from2 = second.getStart() / spacing;
                            // The second span loops only from second1Time up to where the third
                            // span starts. With start 0, a first span of 1000 and endTime3 of
                            // 2500, a 500-long second span repeats 3 times.
                            int repeat2 = (int) Math.ceil((endTime3 - second1Time + 0.0) / length2);
                            int end = length2 / spacing + from2;

                            for (int i = from2; i < end; i++) {
                                GlyphFrame frame = wordGroup.frames.valueAt(i);
                                if (null == frame)
                                    continue;

                                renderer = createRenderer(wordInfo, style, wordGroup, frame, offsetX, offsetY);
                                String file = FileUtils.getCachePath("word_" + index + "j_" + (i) + "begin_" + second.getStart(), "png");
                                renderer.setOutputPath(file);
                                renderer.render();

                                File f2 = new File(file);
                                if (!f2.exists())
                                    continue;

                                for (int j = 0; j < repeat2; j++) {
                                    effect = new SubtitleEffectsObject(file, wordInfo.getWidth(), wordInfo.getHeight());
                                    int startTime2 = second1Time + spacing * (i - from2) + length2 * j;
                                    // Compared against endTime3, not the entry end, so no
                                    // second-span slot starts inside the third span's time.
                                    if (startTime2 < endTime3) {
                                        int lastTime2 = startTime2 + spacing;
                                        effect.setTimelineRange(startTime2, lastTime2);
                                        effect.setRects(rect, rect, layoutWidth, layoutHeight);
                                        wordInfo.addEffect(effect);
                                        range.addEffect(effect);
                                    }
                                }
                            }

                        } else {
                            // begin + 支点 -> end
                            int startThirdTime = (int) (wordInfo.getStart() + first.getDuration());
                            // Here the third span begins where the first ends. For example, with
                            // end 1300, a first span ending at 1000 and spacing 100, count3 is 3,
                            // so frames from3 to from3+2 show at 1000, 1100 and 1200.
                            int from3 = third.getStart() / spacing;
                            // The third span's frames that fit in the time left follow the first
                            // span; an index past the frame list is skipped.
                            int count3 = (int) ((wordInfo.getEnd() - startThirdTime) / spacing);

                            int size2 = wordGroup.frames.size();
                            for (int i = from3; i < from3 + count3; i++) {

                                if (i >= size2)
                                    continue;

                                GlyphFrame frame = wordGroup.frames.valueAt(i);
                                if (null == frame)
                                    continue;

                                renderer = createRenderer(wordInfo, style, wordGroup, frame, offsetX, offsetY);
                                String file = FileUtils.getCachePath("word_" + index + "j_" + (i) + "begin_" + first.getStart(), "png");
                                renderer.setOutputPath(file);
                                renderer.render();

                                File f2 = new File(file);
                                if (!f2.exists())
                                    continue;

                                effect = new SubtitleEffectsObject(file, wordInfo.getWidth(), wordInfo.getHeight());

                                int startSiTime1 = spacing * (i - from3) + startThirdTime;
                                if (startSiTime1 < wordInfo.getEnd()) {
                                    int lastSiTime1 = startSiTime1 + spacing;
                                    effect.setTimelineRange(startSiTime1, lastSiTime1);
                                    effect.setRects(rect, rect, layoutWidth, layoutHeight);
                                    wordInfo.addEffect(effect);
                                    range.addEffect(effect);
                                }
                            }
                        }
                    }
                }

            } else {
                // 无分段：全部帧按周期循环显示
                int repeat = (int) Math.ceil((duration + 0.0) / wordGroup.duration);
                // The whole sequence loops every wordGroup.duration. For example, a duration of
                // 2500 with a group duration of 1000 gives repeat 3, so frame 4 with spacing 100
                // is placed at start+400, start+1400 and start+2400.
                int count = wordGroup.frames.size();
                for (int i = 0; i < count; i++) {

                    GlyphFrame frame = wordGroup.frames.valueAt(i);
                    if (null == frame)
                        continue;

                    renderer = createRenderer(wordInfo, style, wordGroup, frame, offsetX, offsetY);
                    String file = FileUtils.getCachePath("word_" + index + "j_" + i, "png");
                    renderer.setOutputPath(file);
                    renderer.render();

                    File f = new File(file);
                    if (!f.exists())
                        continue;

                    for (int j = 0; j < repeat; j++) {
                        effect = new SubtitleEffectsObject(file, wordInfo.getWidth(), wordInfo.getHeight());

                        // Slot start is the frame's offset within one cycle plus whole cycles.
                        // Starts at or after the entry end are dropped.
                        int startTime = (int) wordInfo.getStart() + spacing * i + wordGroup.duration * j;
                        if (startTime < wordInfo.getEnd()) {
                            int lastTime = spacing + startTime;
                            effect.setTimelineRange(startTime, lastTime);
                            effect.setRects(rect, rect, layoutWidth, layoutHeight);
                            wordInfo.addEffect(effect);
                            range.addEffect(effect);
                        }
                    }
                }
            }
            // ranges is filled in completion order, not entry order, one task at a time.
            synchronized (WordEffectLayout.this) {
                // set has no size guard here, so index must be below the size of the builder's
                // list or set throws.
                ranges.add(range);
                wordInfos.set(index, wordInfo);
                completed.put(index, true);
                finish(callback, true);
            }
        }
    }

    /**
     * Builds a renderer for one frame. It uses the entry text, the entry font (or the style's if
     * empty), the entry text color (or the style's if -1), the builder's canvas size, and this
     * frame's image path.
     */
    private WordRenderer createRenderer(WordInfo wordInfo, TextStyle style, WordGroup wordGroup, GlyphFrame frame, int offsetX, int offsetY) {
        return new WordRenderer(context, wordInfo.getText(), TextUtils.isEmpty(wordInfo.getFont()) ? style.getFont() : wordInfo.getFont(),
                wordInfo.getTextColor() == -1 ? style.getTextColor() : wordInfo.getTextColor(), wordInfo.getStrokeColor(),
                wordInfo.getStrokeWidth(), new Point(width, height),new Point(offsetX, offsetY), wordInfo.getShadowColor(), wordInfo.getFramePath(), wordGroup, frame.path);
    }

    /**
     * Runs with the layout's lock held. It reports only when no index in completed is false, and
     * when changed is true it also pushes the builder's list back to the session as its word
     * effects.
     */
    private void finish(LayoutCallback callback, boolean changed) {
        boolean ok = true;
        for (Map.Entry<Integer, Boolean> entry : completed.entrySet()) {
            if (!entry.getValue()) {
                ok = false;
                break;
            }
        }
        if (ok) {
            if (changed)
                EditorSession.getInstance().setWordEffects(wordInfos);

            callback.onComplete(ranges);
        }
    }

}
