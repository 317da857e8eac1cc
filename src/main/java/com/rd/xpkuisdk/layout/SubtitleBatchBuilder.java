/*
 * Turns the editor session's subtitle entries into timeline effects, one SubtitleEffectsObject per
 * entry, each placed by scaling the entry's left and top ratios to the layout size. buildEffects
 * does this at once, using image paths already stored on the entries. layout instead renders each
 * changed entry's text to a cached PNG on a background task before building its effect. layout and
 * its tasks share the effects list and the completed map, and they change both while holding the
 * builder's lock. finish reports through the callback once no index in completed is false, and
 * when any task ran it also writes the builder's entry list back to the session.
 */
package com.rd.xpkuisdk.layout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.EditorSession;
import com.rd.xpkuisdk.data.SubtitleStyleStore;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.model.TextStyle;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.BackgroundRunner;
import com.rd.xpkuisdk.ui.WordRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SubtitleBatchBuilder {

    /**
     * Canvas size. It is passed to the renderer and used to turn each entry's center ratio into a
     * pixel offset. It is separate from the layout size, which positions and sizes the effects.
     */
    private int width, height;
    /**
     * These are static, so every instance shares them. A layout call reuses earlier effects only
     * when the previous call, from any instance, used the same size.
     */
    private static int lastLayoutWidth = 0, lastLayoutHeight = 0;
    private ArrayList<SubtitleEffectsObject> effects = new ArrayList<>();
    /**
     * Maps an index in the session list to whether that entry's effect is ready. finish reports
     * only when no value here is false.
     */
    private HashMap<Integer, Boolean> completed = new HashMap<>();
    /**
     * Entries from the previous layout, looked up by id to decide reuse. Tasks write their updated
     * entry back into this list at the same index.
     */
    private ArrayList<WordInfo> wordInfos = new ArrayList<>();
    private Context context;

    public SubtitleBatchBuilder(Context context, ArrayList<WordInfo> wordInfos, int width, int height) {
        this.context = context;
        this.wordInfos = wordInfos;
        this.width = width;
        this.height = height;
    }

    /**
     * 按 id 查找已有的字幕信息
     *
     * @param id 字幕 id
     * @return 找不到时为 null
     */
    private WordInfo findWordInfo(int id) {
        // Linear search through the stored list. With duplicate ids, the first match wins.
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
     * 同步获取字幕特效集合
     *
     * @param layoutWidth  屏幕的宽度
     * @param layoutHeight 屏幕的高度
     * @return 特效集合
     */
    public ArrayList<SubtitleEffectsObject> buildEffects(int layoutWidth, int layoutHeight) {
        // This reuses the shared effects list, so a list returned earlier is cleared and refilled
        // here. Nothing is rendered: each entry's current image path, width and height are used as
        // they stand.
        effects.clear();
        ArrayList<WordInfo> wordInfos = EditorSession.getInstance().getSubtitles();
        int size = wordInfos.size();
        completed.clear();
        if (0 == size) {
            return effects;
        }
        for (int i = 0; i < size; i++) {
            WordInfo wordInfo = wordInfos.get(i);
            // Drops effects left from earlier calls, so the entry ends up holding only the one
            // effect added below.
            wordInfo.resetEffects();
            WordGroup wordGroup = SubtitleStyleStore.getInstance().getGroup(wordInfo.getStyleId());
            TextStyle style = wordGroup.getTextStyle();
            // Example: leftRatio 0.25 with layoutWidth 1080 gives left 270.0. With a width of 200,
            // the rect then spans x from 270 to 470.
            wordInfo.setLeft(Double.valueOf(wordInfo.getLeftRatio() * layoutWidth));
            wordInfo.setTop(Double.valueOf(wordInfo.getTopRatio() * layoutHeight));
            SubtitleEffectsObject effect = new SubtitleEffectsObject(wordInfo.getImagePath(), wordInfo.getWidth(), wordInfo.getHeight());
            // Start and end are truncated to int before they become the timeline range.
            int fromTime = (int) wordInfo.getStart();
            int toTime = (int) wordInfo.getEnd();
            effect.setTimelineRange(fromTime, toTime);
            effect.setScale(100, 100);
            Rect rect = new Rect(wordInfo.getLeft().intValue(), wordInfo.getTop().intValue(), (int) (wordInfo.getLeft() + wordInfo.getWidth()), (int) (wordInfo.getTop() + wordInfo.getHeight()));
            effect.setRects(rect, rect, layoutWidth, layoutHeight);
            effects.add(effect);
            wordInfo.addEffect(effect);
            // The guard stops set from throwing when the session holds more entries than the
            // builder's list. Such extra entries are not copied in.
            if (i < this.wordInfos.size())
                this.wordInfos.set(i, wordInfo);
        }
        return effects;
    }

    /*================================== 异步方法 ======================================*/

    /**
     * @param layoutWidth  屏幕的宽度
     * @param layoutHeight 屏幕的高度
     * @param callback  全部完成后的回调
     */
    public synchronized void layout(int layoutWidth, int layoutHeight, SubtitleLayoutCallback callback) {
        // Unchanged entries are filled in at once, and the rest are rendered by background tasks
        // that each call finish. If the session has no subtitles, the callback runs right away
        // with an empty list.
        effects.clear();
        ArrayList<WordInfo> wordInfos = EditorSession.getInstance().getSubtitles();
        int size = wordInfos.size();
        completed.clear();
        if (0 == size) {
            callback.onComplete(effects);
            return;
        }
        // Checked before the static size is overwritten. Two calls in a row at 1080x1920 let the
        // second reuse; a 720x1280 call between them forces every entry to re-render.
        boolean canUse = lastLayoutWidth == layoutWidth && lastLayoutHeight == layoutHeight;
        lastLayoutWidth = layoutWidth;
        lastLayoutHeight = layoutHeight;

        boolean changed = false;
        for (int i = 0; i < size; i++) {
            completed.put(i, false);
            WordInfo wordInfo = wordInfos.get(i);
            WordInfo current = findWordInfo(wordInfo.getId());
            // Reuse needs all three: the same layout size, an entry equal to the stored entry with
            // its id, and that stored entry not flagged as changed.
            if (canUse && wordInfo.equals(current) && !current.isChanged()) {//不需要改变
                effects.addAll(wordInfo.getEffects());
                completed.put(i, true);
                changed = false;
            } else {
                wordInfo.resetEffects();
                // The task gets the layout size here; it reads the canvas size from the builder.
                BackgroundRunner.execute(new SubtitleLayoutTask(i, wordInfo, layoutWidth, layoutHeight, callback));
                changed = true;
            }
        }

        // If every entry was reused, this reports at once. Otherwise an index is still false, and
        // the task that completes last reports instead.
        finish(callback, changed);
    }

    /**
     * Renders one entry, sizes and places it, then records its effect and tries to report, all
     * under the builder's lock.
     */
    private class SubtitleLayoutTask implements Runnable {

        private SubtitleEffectsObject effect;
        private WordInfo wordInfo;
        /**
         * These hold the layout size and shadow the builder's canvas fields, which run reaches
         * through SubtitleBatchBuilder.this.
         */
        private int width, height;
        private int index;
        private WordRenderer renderer;
        private SubtitleLayoutCallback callback;

        public SubtitleLayoutTask(int index, WordInfo wordInfo, int width, int height, SubtitleLayoutCallback callback) {
            this.index = index;
            this.wordInfo = wordInfo;
            this.width = width;
            this.height = height;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Center ratios scale to the canvas, not the layout. For example, a center x of 0.5 on
            // a 1024-wide canvas gives offsetX 512.
            int offsetX = (int) (wordInfo.getCenter()[0] * SubtitleBatchBuilder.this.width);
            int offsetY = (int) (wordInfo.getCenter()[1] * SubtitleBatchBuilder.this.height);

            WordGroup wordGroup = SubtitleStyleStore.getInstance().getGroup(wordInfo.getStyleId());
            TextStyle style = wordGroup.getTextStyle();
            String framePath = null;
            // Takes the path of the group's first frame; a group with no frames leaves it null.
            // The same value goes to the renderer and is stored on the entry.
            if (wordGroup.frames.size() > 0) {
                framePath = wordGroup.frames.valueAt(0).path;
            }
            // An empty font on the entry, or a text color of -1, falls back to the style's value.
            renderer = new WordRenderer(context, wordInfo.getText(), TextUtils.isEmpty(wordInfo.getFont()) ? style.getFont() : wordInfo.getFont(),
                    wordInfo.getTextColor() == -1 ? style.getTextColor() : wordInfo.getTextColor(), wordInfo.getStrokeColor(),
                    wordInfo.getStrokeWidth(), new Point(SubtitleBatchBuilder.this.width, SubtitleBatchBuilder.this.height),
                    new Point(offsetX, offsetY), wordInfo.getShadowColor(), wordInfo.getFramePath(), wordGroup, framePath);
            //获取渲染好的字幕图片
            String file = FileUtils.getCachePath("word_" + index, "png");
            // The file name depends only on the index, so an entry at the same position gets the
            // same path on every layout.
            renderer.setOutputPath(file);
            wordInfo.setImagePath(file);
            wordInfo.setFramePath(framePath);
            renderer.render();
            // A changed entry always takes its size from the ratios. Otherwise only a width or
            // height still equal to 100 is replaced; for example, widthRatio 0.3 at layout width
            // 1000 gives 300.
            if (wordInfo.isChanged()) {
                wordInfo.setWidth((int) (wordInfo.getWidthRatio() * width));
                wordInfo.setHeight((int) (wordInfo.getHeightRatio() * height));
            } else {
                if (wordInfo.getWidth() == 100)
                    wordInfo.setWidth((int) (wordInfo.getWidthRatio() * width));
                if (wordInfo.getHeight() == 100)
                    wordInfo.setHeight((int) (wordInfo.getHeightRatio() * height));
            }
            wordInfo.setLeft(Double.valueOf(wordInfo.getLeftRatio() * width));
            wordInfo.setTop(Double.valueOf(wordInfo.getTopRatio() * height));
            /**
             * 生成特效
             */
            effect = new SubtitleEffectsObject(wordInfo.getImagePath(), wordInfo.getWidth(), wordInfo.getHeight());
            int fromTime = (int) wordInfo.getStart();
            int toTime = (int) wordInfo.getEnd();
            effect.setTimelineRange(fromTime, toTime);
            effect.setScale(100, 100);
            Rect rect = new Rect(wordInfo.getLeft().intValue(), wordInfo.getTop().intValue(), (int) (wordInfo.getLeft() + wordInfo.getWidth()), (int) (wordInfo.getTop() + wordInfo.getHeight()));
            effect.setRects(rect, rect, this.width, this.height);
            // effects is filled in completion order, one task at a time; a task reports only once
            // layout has returned, so that the callback runs once, with every entry.
            synchronized (SubtitleBatchBuilder.this) {
                effects.add(effect);
                wordInfo.addEffect(effect);
                if (index < wordInfos.size())
                    wordInfos.set(index, wordInfo);
                completed.put(index, true);
                finish(callback, true);
            }
        }
    }

    /**
     * Called from layout and from each task, always with the builder's lock held. It reports only
     * when every recorded index is true, and pushes the list back to the session only when changed
     * is true.
     */
    private void finish(SubtitleLayoutCallback callback, boolean changed) {
        boolean ok = true;
        for (Map.Entry<Integer, Boolean> entry : completed.entrySet()) {
            if (!entry.getValue()) {
                ok = false;
                break;
            }
        }
        if (ok) {
            if (changed)
                EditorSession.getInstance().setSubtitles(wordInfos);
            callback.onComplete(effects);
        }
    }
}
