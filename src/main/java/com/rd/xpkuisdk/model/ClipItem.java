package com.rd.xpkuisdk.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.rd.xpkuisdk.utils.TimeFormat;

/**
 * A clip in the transition panel's clip list: a frame of it over its length. It cannot be chosen.
 */
public class ClipItem extends FilterModel {
    private final boolean video;
    private final long start;

    /**
     * placeholderRes: shown when no frame can be read (-1: none); start: where the clip starts in
     * its file (ms); index: its place among the clips. Its id, -1 - index, is no gap's position (the
     * panel looks its gaps' transitions up by the items' ids).
     */
    public ClipItem(Context context, boolean video, String path, int placeholderRes, long start, int index, int duration) {
        // Index 0 gives id -1, index 2 gives -3: always negative. parent is null, so the view is
        // made without a parent.
        super(context, null, -1 - index, placeholderRes, TimeFormat.format(duration));
        this.video = video;
        this.start = start;
        setIconPath(path);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    protected Bitmap loadIcon(String path) {
        int size = EffectManager.getInstance(context).getThumbWidth();
        Bitmap frame;
        if (video) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // getFrameAtTime takes microseconds; start is in ms, so 1500 ms asks for
                // 1,500,000.
                frame = retriever.getFrameAtTime(start * 1000);
            } catch (RuntimeException e) {
                // An unreadable video gives no frame, so the placeholder shows.
                frame = null;
            } finally {
                try {
                    // Release failures are ignored; the frame is already read.
                    retriever.release();
                } catch (Exception e) {
                    // nothing left to free
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the picture's size, so no full-size bitmap is made.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // The shorter side over the icon size, at least 1: a shorter side of 1080 with an icon
            // of 150 samples by 7. Math.max(1, size) keeps a zero size from dividing by zero.
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / Math.max(1, size));
            options.inJustDecodeBounds = false;
            frame = BitmapFactory.decodeFile(path, options);
        }
        // Stretched to a size by size square, so the picture's shape is not kept.
        return frame != null ? Bitmap.createScaledBitmap(frame, size, size, true) : null;
    }
}
