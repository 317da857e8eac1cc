package com.rd.xpkuisdk.theme.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.rd.http.MD5;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.theme.model.title.ThemeTitleItem;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A downloaded theme: the folder it was unpacked to, holding its configuration
 * (&lt;folder&gt;.json: "theme" name, "effect" id, "duration" of its opening in ms, optional "music"
 * file, "titles" each with "text", "size", "start", "end", "rect" [l,t,r,b] and "image", the
 * picture its text is drawn on), its
 * pictures and icon.png.
 */
public class ThemeInfo {
    private int id;
    private String name;
    private String path;
    private int effectId;
    private int effectDuration;
    private String music;
    private final ArrayList<ThemeTitleItem> titles = new ArrayList<ThemeTitleItem>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The theme's folder, ending in a separator. */
    public void setPath(String path) {
        this.path = path;
    }

    public String getDir() {
        return path;
    }

    /** The name of the folder's own file with this extension (".json": the configuration). */
    public String getFileName(String ext) {
        // File drops the trailing separator, so the folder "/a/beach/" gives "beach" and
        // "beach.json".
        return new File(path).getName() + ext;
    }

    public String getIconPath() {
        return path + "icon.png";
    }

    public int getEffectId() {
        return effectId;
    }

    public int getEffectDuration() {
        return effectDuration;
    }

    /** Reads the configuration; false when it cannot be read. */
    public boolean load() {
        String config = DirectoryUtils.readFile(path + getFileName(".json"));
        if (config == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(config);
            // "theme" and each title's fields are required and one missing gives false; "effect"
            // and "duration" default to 0, "music" to null.
            name = json.getString("theme");
            effectId = json.optInt("effect");
            effectDuration = json.optInt("duration");
            music = json.optString("music", null);
            // On a failure partway, titles holds those read before it.
            titles.clear();
            JSONArray array = json.optJSONArray("titles");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject title = array.getJSONObject(i);
                JSONArray rect = title.getJSONArray("rect");
                // The title's index is its place in the "titles" array, which saveTheme writes
                // back to; "image" is relative to the folder.
                titles.add(new ThemeTitleItem(this, i, title.getString("text"), (float) title.getDouble("size"),
                        title.getInt("start"), title.getInt("end"), new RectF((float) rect.getDouble(0),
                        (float) rect.getDouble(1), (float) rect.getDouble(2), (float) rect.getDouble(3)),
                        path + title.getString("image")));
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The theme's sound (its music), to play with the video. */
    public List<MediaObject> getMediaObjects() {
        ArrayList<MediaObject> objects = new ArrayList<MediaObject>();
        // "music" is relative to the folder; with no music, or no object made for it, the list is
        // empty.
        MediaObject sound = music != null ? EnhanceVideoEditor.createMediaObject(path + music) : null;
        if (sound != null) {
            objects.add(sound);
        }
        return objects;
    }

    /** The theme's titles as pictures over the video, each in its time range. */
    public List<MediaObject> getPreviewObjects() {
        ArrayList<MediaObject> objects = new ArrayList<MediaObject>();
        for (ThemeTitleItem title : titles) {
            String picture = drawTitle(title);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the picture's size, not its pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picture, options);
            SubtitleEffectsObject object = new SubtitleEffectsObject(picture, options.outWidth, options.outHeight);
            object.setTimelineRange(title.getStart(), title.getEnd());
            object.setFitScreen(true);
            objects.add(object);
        }
        return objects;
    }

    /**
     * The title's picture with its text drawn in its rect, drawn once into a file named after all
     * that the drawing takes (the theme's picture, the title's size, rect and text: an edited title
     * is a new picture); the theme's own picture when it cannot be drawn.
     */
    private String drawTitle(ThemeTitleItem title) {
        File image = new File(title.getImagePath());
        String path = FileUtils.getCachePath(MD5.getMD5(image.getAbsolutePath() + "|" + image.length() + "|"
                + image.lastModified() + "|" + title.getScale() + "|" + title.getRect() + "|" + title.getText())
                + "_" + name + "_title" + title.getIndex() + "_" + Integer.toHexString(title.getText().hashCode()), "png");
        if (new File(path).exists()) {
            return path;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Canvas draws only into a mutable bitmap.
        options.inMutable = true;
        Bitmap picture = BitmapFactory.decodeFile(title.getImagePath(), options);
        if (picture == null) {
            return title.getImagePath();
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Size is given for a 640 pixel frame: scale 32 on a 1280 pixel picture gives 64 pixels.
        paint.setTextSize(title.getScale() * picture.getWidth() / 640);
        RectF rect = title.getRect();
        // rect is in fractions: (0.1, 0.8, 0.9, 0.9) on 1280 by 720 centers the text at x 640, y
        // 612; ascent is negative, so subtracting half of ascent plus descent puts the glyphs'
        // middle on that line.
        new Canvas(picture).drawText(title.getText(), rect.centerX() * picture.getWidth(),
                rect.centerY() * picture.getHeight() - (paint.ascent() + paint.descent()) / 2, paint);
        boolean written;
        try {
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality 100 is ignored.
            written = picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            written = false;
        }
        if (written) {
            return path;
        }
        new File(path).delete(); // a part-written picture is not found again
        return title.getImagePath();
    }

    /**
     * The title shown at this time of a video this long, or null; area (when given) is set to where
     * it is in the frame.
     */
    public ThemeTitleItem getTitleAt(int time, int duration, RectF area) {
        for (ThemeTitleItem title : titles) {
            // From start up to but not including the end, cut at the video's duration; with
            // overlapping titles the first listed wins.
            if (time >= title.getStart() && time < Math.min(title.getEnd(), duration)) {
                if (area != null) {
                    // A copy of the rect goes into area, so changing area leaves the title as it
                    // was.
                    area.set(title.getRect());
                }
                return title;
            }
        }
        return null;
    }
}
