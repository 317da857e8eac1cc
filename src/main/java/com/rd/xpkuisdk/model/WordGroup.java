package com.rd.xpkuisdk.model;

import android.graphics.RectF;
import android.util.SparseArray;

import com.rd.xpkuisdk.utils.SpecialUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A style of subtitles or word effects: its entry in the server's list (name, caption = the
 * package's address, timeUnix = its version) and, once its package is downloaded into localPath,
 * what the package's config says (SpecialUtils.loadConfig).
 */
public class WordGroup {
    public boolean downloaded;
    /** The name's hash. */
    public int id;
    public String name;
    public String caption;
    public long timeUnix;
    public SpecialUtils.StyleType category;
    /** The place in the server's list. */
    public int index;
    /** The package's folder, ending in "/". */
    public String localPath;
    /**
     * 1.0 is also what WordInfo holds for a size not yet set.
     */
    public float defaultWordSize = 1.0F;
    /** Where the text goes on the frame picture, in fractions of the picture (null: all of it). */
    public RectF defaultEffectParam;
    /** Where a new word's centre goes, in fractions of the video frame. */
    public float[] defaultCenter = {0.5F, 0.5F};
    /** The animation's pictures by their time. */
    public SparseArray<GlyphFrame> frames = new SparseArray<GlyphFrame>();
    public List<WordSpan> segments = new ArrayList<WordSpan>();
    /** The animation's length in ms: it loops by this. */
    public int duration;
    /** 0: the word shows the style's text; else no text. */
    public int textMode;
    private TextStyle textStyle;

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
    }
}
