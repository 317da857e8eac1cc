package com.rd.xpkuisdk.model;

import android.graphics.RectF;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One subtitle or word effect: its time range on the timeline, its style and text, and where and
 * how big it is on the video frame. The panels keep the geometry as fractions of the preview
 * (center, leftRatio, topRatio, widthRatio, heightRatio); the builders turn them into pixels of
 * the video (left, top, width, height) and keep the pictures they made (imagePath, effects).
 * A change made with a setter marks the word changed until resetEditState, so that the builders
 * make its pictures again.
 */
public class WordInfo {
    private int id;
    private long start;
    private long end;
    private int styleId;
    private String text = "";
    private String font;
    private int textColor = -1;
    private int strokeColor;
    private float strokeWidth;
    private int shadowColor;
    private float wordSize = 1.0F;
    private RectF effectParam;
    private float[] center = {0.5F, 0.5F};
    private int rotateAngle;
    private float textScale = 1.0F;
    private double leftRatio;
    private double topRatio;
    private double widthRatio;
    private double heightRatio;
    private int wordWidth;
    private int wordHeight;
    private float textSize;
    private int textGravity;
    /**
     * Boxed, so a null may be set, and getLeft then gives null.
     */
    private Double left = 0.0;
    private Double top = 0.0;
    private int width = 100;
    private int height = 100;
    private String imagePath;
    private String framePath;
    /**
     * True from the start, so a new word has its pictures made at least once.
     */
    private boolean changed = true;
    private ArrayList<SubtitleEffectsObject> effects = new ArrayList<SubtitleEffectsObject>();

    public WordInfo() {
    }

    public WordInfo(WordInfo other) {
        restore(other);
        // restore always sets changed, so the copy takes the other's flag afterwards.
        changed = other.changed;
        // A new list holding the same effect objects: adding to or resetting the copy's list
        // leaves the other's alone.
        effects = new ArrayList<SubtitleEffectsObject>(other.effects);
    }

    public WordInfo copy() {
        return new WordInfo(this);
    }

    /**
     * Takes every value of the other word (not its pictures), as when an edit is given up.
     */
    public void restore(WordInfo other) {
        id = other.id;
        start = other.start;
        end = other.end;
        styleId = other.styleId;
        text = other.text;
        font = other.font;
        textColor = other.textColor;
        strokeColor = other.strokeColor;
        strokeWidth = other.strokeWidth;
        shadowColor = other.shadowColor;
        wordSize = other.wordSize;
        // effectParam is shared with the other word. center is cloned, so later changes to one
        // word's centre values stay in that word.
        effectParam = other.effectParam;
        center = other.center.clone();
        rotateAngle = other.rotateAngle;
        textScale = other.textScale;
        leftRatio = other.leftRatio;
        topRatio = other.topRatio;
        widthRatio = other.widthRatio;
        heightRatio = other.heightRatio;
        wordWidth = other.wordWidth;
        wordHeight = other.wordHeight;
        textSize = other.textSize;
        textGravity = other.textGravity;
        left = other.left;
        top = other.top;
        width = other.width;
        height = other.height;
        imagePath = other.imagePath;
        framePath = other.framePath;
        // Always marked changed, so the restored word's pictures are made again.
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    /** The word as it is now counts as unchanged. */
    public void resetEditState() {
        changed = false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        // Setting the id does not mark the word changed.
        this.id = id;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
        changed = true;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
        changed = true;
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
        changed = true;
    }

    /** The word's own text; empty: the style's. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        changed = true;
    }

    /** The font file; empty: the style's. */
    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
        changed = true;
    }

    /** -1: the style's colour. */
    public int getTextColor() {
        return textColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    /** The outline and shadow, as a subtitle style gives them. */
    public void setOutline(int strokeColor, float strokeWidth, int shadowColor) {
        // All three are set at once, so one call marks the word changed.
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.shadowColor = shadowColor;
        changed = true;
    }

    /** 1.0: not set yet (the style's size is taken). */
    public float getWordSize() {
        return wordSize;
    }

    public void setWordSize(float wordSize) {
        this.wordSize = wordSize;
        changed = true;
    }

    /** Where the text goes on the frame picture (null: the style's place). */
    public RectF getEffectParam() {
        return effectParam;
    }

    /** The centre on the frame, in fractions of its width and height; 0.5: not placed yet. */
    public float[] getCenter() {
        return center;
    }

    public void setCenter(float[] center) {
        // The array is kept as given; writing into it later does not mark the word changed.
        this.center = center;
        changed = true;
    }

    public int getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
        changed = true;
    }

    public float getTextScale() {
        return textScale;
    }

    /** The left edge on the frame, in fractions of its width. */
    public double getLeftRatio() {
        return leftRatio;
    }

    public void setLeftRatio(double leftRatio) {
        this.leftRatio = leftRatio;
        changed = true;
    }

    public double getTopRatio() {
        return topRatio;
    }

    public void setTopRatio(double topRatio) {
        this.topRatio = topRatio;
        changed = true;
    }

    /** The width on the frame, in fractions of its width. */
    public double getWidthRatio() {
        return widthRatio;
    }

    public void setWidthRatio(double widthRatio) {
        this.widthRatio = widthRatio;
        changed = true;
    }

    public double getHeightRatio() {
        return heightRatio;
    }

    public void setHeightRatio(double heightRatio) {
        this.heightRatio = heightRatio;
        changed = true;
    }

    /** The text's own size in the preview, in pixels. */
    public void setWordWidth(int wordWidth) {
        // This setter and those of the layout and picture results below do not mark the word
        // changed, so storing what a builder made does not ask for another build.
        this.wordWidth = wordWidth;
    }

    public void setWordHeight(int wordHeight) {
        this.wordHeight = wordHeight;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextGravity(int textGravity) {
        this.textGravity = textGravity;
    }

    /** The left edge in pixels of the video, as last laid out. */
    public Double getLeft() {
        return left;
    }

    public void setLeft(Double left) {
        this.left = left;
    }

    public Double getTop() {
        return top;
    }

    public void setTop(Double top) {
        this.top = top;
    }

    /** The width in pixels of the video, as last laid out; 100 until then. */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** The picture of a subtitle, as last made. */
    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** The frame picture the subtitle's picture was made on. */
    public String getFramePath() {
        return framePath;
    }

    public void setFramePath(String framePath) {
        this.framePath = framePath;
    }

    public ArrayList<SubtitleEffectsObject> getEffects() {
        return effects;
    }

    /**
     * Locked together with resetEffects. resetEffects puts in a new list instead of clearing, so a
     * list got earlier from getEffects keeps its effects.
     */
    public synchronized void addEffect(SubtitleEffectsObject effect) {
        effects.add(effect);
    }

    public synchronized void resetEffects() {
        effects = new ArrayList<SubtitleEffectsObject>();
    }

    /** The same word in the same place, time, style and look. */
    @Override
    public boolean equals(Object o) {
        // Ignores textScale, effectParam, the pixel layout, the pictures and the changed flag:
        // words that differ only there are equal.
        if (!(o instanceof WordInfo)) {
            return false;
        }
        WordInfo w = (WordInfo) o;
        return id == w.id && start == w.start && end == w.end && styleId == w.styleId
                && TextUtils.equals(text, w.text) && TextUtils.equals(font, w.font) && textColor == w.textColor
                && strokeColor == w.strokeColor && strokeWidth == w.strokeWidth && shadowColor == w.shadowColor
                && wordSize == w.wordSize && Arrays.equals(center, w.center) && rotateAngle == w.rotateAngle
                && leftRatio == w.leftRatio && topRatio == w.topRatio
                && widthRatio == w.widthRatio && heightRatio == w.heightRatio;
    }

    @Override
    public int hashCode() {
        // Only the id, which equal words always share.
        return id;
    }
}
