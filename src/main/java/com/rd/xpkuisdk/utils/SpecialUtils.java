package com.rd.xpkuisdk.utils;

import android.graphics.Color;
import android.graphics.RectF;
import android.util.SparseArray;

import com.rd.xpkuisdk.model.GlyphFrame;
import com.rd.xpkuisdk.model.TextStyle;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.model.WordSpan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The rules shared by the subtitle and word-effect panels: how long a new word lasts, what a style
 * package holds, which picture of an animation shows at a time.
 */
public class SpecialUtils {
    /** A new word lasts this long, or what is left of the video when that is shorter. */
    private static final int DEFAULT_DURATION = 2000;

    public enum StyleType {
        special, subtitle
    }

    public static int getDefaultDuration(int total) {
        // For example, a total of 1500 gives 1500 and a total of 5000 gives 2000. A negative total
        // comes back as it is.
        return Math.min(DEFAULT_DURATION, total);
    }

    /**
     * Reads the style package in dir (its config.json) into the style: its text style, size, centre,
     * text area, animation length, pictures (files in dir) by time and parts. Keys: text, textColor,
     * font (a file in dir), strokeColor, strokeWidth, shadowColor, textMode, wordSize, center [x,y],
     * textArea [l,t,r,b], duration, frames [{time, pic}], segments [{start, end}]. A package that
     * cannot be read leaves the style as it was.
     */
    public static void loadConfig(File dir, WordGroup group) {
        String text = DirectoryUtils.readFile(new File(dir, "config.json").getPath());
        if (text == null) {
            return;
        }
        try {
            JSONObject config = new JSONObject(text);
            // A missing font key gives no font path.
            String font = config.optString("font");
            group.setTextStyle(new TextStyle(config.optString("text"), color(config, "textColor", Color.WHITE),
                    font.length() > 0 ? new File(dir, font).getPath() : "", color(config, "strokeColor", 0),
                    (float) config.optDouble("strokeWidth", 0), color(config, "shadowColor", 0)));
            // A missing textMode or duration reads as 0.
            group.textMode = config.optInt("textMode");
            group.defaultWordSize = (float) config.optDouble("wordSize", 1.0);
            JSONArray center = config.optJSONArray("center");
            if (center != null) {
                // getDouble throws on a short array or a value that is not a number. The catch
                // then leaves the later fields unread, while those set above stay set.
                group.defaultCenter = new float[]{(float) center.getDouble(0), (float) center.getDouble(1)};
            }
            JSONArray area = config.optJSONArray("textArea");
            if (area != null) {
                group.defaultEffectParam = new RectF((float) area.getDouble(0), (float) area.getDouble(1),
                        (float) area.getDouble(2), (float) area.getDouble(3));
            }
            group.duration = config.optInt("duration");
            SparseArray<GlyphFrame> frames = new SparseArray<GlyphFrame>();
            JSONArray list = config.optJSONArray("frames");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject frame = list.getJSONObject(i);
                // Keyed by time, so of two frames with the same time only the last is kept.
                // SparseArray keeps its keys sorted, which getFrame relies on.
                frames.put(frame.getInt("time"), new GlyphFrame(frame.getInt("time"),
                        new File(dir, frame.getString("pic")).getPath()));
            }
            group.frames = frames;
            ArrayList<WordSpan> segments = new ArrayList<WordSpan>();
            list = config.optJSONArray("segments");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject span = list.getJSONObject(i);
                segments.add(new WordSpan(span.getInt("start"), span.getInt("end")));
            }
            group.segments = segments;
        } catch (JSONException e) {
            // Only JSONException is caught here. A bad colour string makes Color.parseColor throw
            // IllegalArgumentException out to the caller.
            ErrorLogger.log("style config " + dir + ": " + e);
        }
    }

    private static int color(JSONObject config, String key, int fallback) {
        String value = config.optString(key);
        // Takes #RRGGBB, #AARRGGBB or a colour name. For example, #80FF0000 is red at about half
        // opacity.
        return value.length() > 0 ? Color.parseColor(value) : fallback;
    }

    /** The picture showing at time ms of the animation: the last one starting at or before it. */
    public static GlyphFrame getFrame(int time, SparseArray<GlyphFrame> frames) {
        GlyphFrame found = null;
        // The keys ascend, so the loop stops at the first frame after time. With frames at 0, 100
        // and 200, a time of 150 gives the frame at 100.
        for (int i = 0; i < frames.size() && frames.keyAt(i) <= time; i++) {
            found = frames.valueAt(i);
        }
        // A time before the first frame gives the first frame; an empty array gives null.
        return found != null || frames.size() == 0 ? found : frames.valueAt(0);
    }

    /**
     * The styles as the device keeps them: their entries in the server's list, whether they are
     * downloaded and where.
     */
    public static String toJson(ArrayList<WordGroup> styles) {
        JSONArray array = new JSONArray();
        try {
            for (WordGroup style : styles) {
                // put with a null value removes the key, so a null caption or localPath is left
                // out of the entry.
                array.put(new JSONObject().put("name", style.name).put("caption", style.caption)
                        .put("timeunix", style.timeUnix).put("index", style.index)
                        .put("downloaded", style.downloaded).put("localPath", style.localPath));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /** The styles kept by toJson (empty for null), the downloaded ones with their packages read. */
    public static ArrayList<WordGroup> fromJson(String text, StyleType category) {
        ArrayList<WordGroup> styles = new ArrayList<WordGroup>();
        try {
            // A null text reads as an empty list.
            JSONArray array = new JSONArray(text != null ? text : "[]");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                WordGroup style = new WordGroup();
                style.name = item.getString("name");
                // The id comes from the name, so two styles with the same name get the same id.
                style.id = style.name.hashCode();
                style.caption = item.optString("caption");
                style.timeUnix = item.optLong("timeunix");
                style.index = item.optInt("index");
                style.category = category;
                style.downloaded = item.optBoolean("downloaded");
                // Null when the key is missing. A downloaded style with no path then makes new
                // File throw a NullPointerException, which is not caught.
                style.localPath = item.optString("localPath", null);
                if (style.downloaded) {
                    loadConfig(new File(style.localPath), style);
                }
                styles.add(style);
            }
        } catch (JSONException e) {
            // A bad entry stops the loop; the styles read before it are still returned.
            ErrorLogger.log("styles: " + e);
        }
        return styles;
    }

    /** The same words, in the same order. */
    public static boolean isSameList(ArrayList<WordInfo> list, ArrayList<WordInfo> other) {
        // Compares with WordInfo.equals, item by item. list must not be null; a null other gives
        // false.
        return list.equals(other);
    }
}
