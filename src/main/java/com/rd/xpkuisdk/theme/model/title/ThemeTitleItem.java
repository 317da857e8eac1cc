package com.rd.xpkuisdk.theme.model.title;

import android.graphics.RectF;

import com.rd.xpkuisdk.theme.model.ThemeInfo;

/**
 * A title of a theme: its text, shown by the picture imagePath over the video from start to end
 * (ms), in rect (fractions of the frame), with its text size for a frame 640 pixels wide (scale).
 */
public class ThemeTitleItem {
    private final ThemeInfo theme;
    private final int index;
    private String text;
    private final float scale;
    private final int start;
    private final int end;
    private final RectF rect;
    private final String imagePath;

    public ThemeTitleItem(ThemeInfo theme, int index, String text, float scale, int start, int end, RectF rect,
                          String imagePath) {
        this.theme = theme;
        this.index = index;
        // Only the text can change; saveTheme writes it into the configuration at index, so index
        // must be the title's place in "titles".
        this.text = text;
        this.scale = scale;
        this.start = start;
        this.end = end;
        this.rect = rect;
        this.imagePath = imagePath;
    }

    /** The theme the title belongs to. */
    public ThemeInfo getTheme() {
        return theme;
    }

    /** Its place among the theme's titles. */
    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getScale() {
        return scale;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public RectF getRect() {
        // The rect itself, not a copy: changing it moves the title where it is drawn and found.
        return rect;
    }

    public String getImagePath() {
        return imagePath;
    }
}
