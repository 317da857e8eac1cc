package com.rd.xpkuisdk.model;

/**
 * How a style writes its text: the text it shows when the word has none, its colour, font file
 * (empty: the system's), outline and shadow.
 */
public class TextStyle {
    private final String text;
    private final int textColor;
    private final String font;
    private final int strokeColor;
    private final float strokeWidth;
    private final int shadowColor;

    /**
     * All values are fixed here. A word's own text, font and colour live in WordInfo, which falls
     * back to these when they are empty or -1.
     */
    public TextStyle(String text, int textColor, String font, int strokeColor, float strokeWidth, int shadowColor) {
        this.text = text;
        this.textColor = textColor;
        this.font = font;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.shadowColor = shadowColor;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getFont() {
        return font;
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
}
