package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.utils.BackgroundRunner;
import com.rd.xpkuisdk.utils.EditConstants;

/**
 * A strip of square thumbnails of a clip, grabbed from a prepared editor that holds it.
 */
public class VideoThumbNailAlterView extends View {
    /**
     * Frames are square: their width is always set equal to the thumbnail height.
     */
    protected int frameWidth;
    protected int frameHeight;
    protected int[] frameTimes = new int[0];
    private EnhanceVideoEditor editor;
    private Bitmap[] thumbnails = new Bitmap[0];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public VideoThumbNailAlterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plans the strip for the clip the editor holds: scrollable, one thumbnail a second (a
     * timeline); else as wide as the screen less padding on each side. Returns width and height.
     */
    public int[] calculateLayout(boolean scrollable, EnhanceVideoEditor editor, int padding, VideoObject clip) {
        this.editor = editor;
        int duration = editor.getDuration();
        frameHeight = EditConstants.thumbnailHeight;
        frameWidth = frameHeight;
        // Scrollable width gives frameWidth px per second, at least one frame wide, in long math.
        // E.g. 12,500 ms with 100 px frames gives 1250 px.
        int width = scrollable ? Math.max(frameWidth, (int) ((long) duration * frameWidth / 1000))
                : CoreUtils.getMetrics().widthPixels - 2 * padding;
        // Frame count rounds the width up, so the last frame may reach past it, and is at least 1
        // even for a zero width. E.g. 1250 / 100 gives 13.
        int count = Math.max(1, (width + frameWidth - 1) / frameWidth);
        frameTimes = new int[count];
        for (int i = 0; i < count; i++) {
            // Times are evenly spaced from 0 and never reach the duration. E.g. 12,500 ms over 13
            // frames gives 0, 961, ... 11538.
            frameTimes[i] = (int) ((long) duration * i / count);
        }
        // Slots stay null until a grab succeeds; drawFrame shows a grey box for them.
        thumbnails = new Bitmap[count];
        return new int[]{width, frameHeight};
    }

    /** Grabs the thumbnails on a worker thread and draws them as they come. */
    public void refresh() {
        // These are taken now so that a later calculateLayout, which makes new arrays, leaves this
        // run filling the arrays it started with.
        final EnhanceVideoEditor source = editor;
        final int[] times = frameTimes;
        final Bitmap[] target = thumbnails;
        BackgroundRunner.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < times.length; i++) {
                    Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                    if (source.grabFrame(times[i], bitmap)) {
                        target[i] = bitmap;
                    } else {
                        bitmap.recycle();
                    }
                }
                // This runs off the UI thread, so postInvalidate is needed; the strip redraws
                // once, after every grab.
                postInvalidate();
            }
        });
        invalidate();
    }

    /** The thumbnail of one of the strip's frame times, once grabbed. */
    public Bitmap getThumbnail(int time) {
        for (int i = 0; i < frameTimes.length; i++) {
            // Only an exact frame time matches; any other time gets null.
            if (frameTimes[i] == time) {
                return thumbnails[i];
            }
        }
        return null;
    }

    protected void drawFrame(Canvas canvas, int time, Rect src, Rect dst) {
        Bitmap bitmap = getThumbnail(time);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, src, dst, paint);
        } else {
            paint.setColor(0xff444444);
            canvas.drawRect(dst, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect src = new Rect(0, 0, frameWidth, frameHeight);
        for (int i = 0; i < frameTimes.length; i++) {
            drawFrame(canvas, frameTimes[i], src, new Rect(i * frameWidth, 0, (i + 1) * frameWidth, frameHeight));
        }
    }
}
