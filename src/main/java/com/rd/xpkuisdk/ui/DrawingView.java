/*
 * Each stroke is a path kept with its own copy of the paint, taken at touch down, so changing the
 * width, the eraser or the mosaic later leaves earlier strokes unchanged. Moves extend the newest
 * path in place, and onDraw replays every pair in order within one offscreen layer. Undo and redo
 * move pairs between the two pairs of lists.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The surface a doodle is drawn on over the preview: the finger draws strokes with the paint (a
 * colour, or a mosaic picture) or rubs them out with the eraser. Strokes can be undone and redone;
 * the rest of the surface stays transparent.
 */
public class DrawingView extends View {
    /**
     * strokes and strokePaints are parallel: path i is drawn with paint i, so every change must
     * touch both lists.
     */
    private final ArrayList<Path> strokes = new ArrayList<Path>();
    private final ArrayList<Paint> strokePaints = new ArrayList<Paint>();
    /**
     * The last entry of the undone lists is the next to come back on redo.
     */
    private final ArrayList<Path> undoneStrokes = new ArrayList<Path>();
    private final ArrayList<Paint> undonePaints = new ArrayList<Paint>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader mosaic;
    private boolean eraser;
    private Path currentPath;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(20);
        paint.setColor(Color.RED);
    }

    public void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
    }

    /** The paint draws the picture of the drawable, repeated. */
    public void setMosaicResource(int drawableRes) {
        Bitmap picture = BitmapFactory.decodeResource(getResources(), drawableRes);
        // If the resource cannot be decoded, mosaic becomes null and the paint draws its colour
        // again.
        mosaic = picture != null ? new BitmapShader(picture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null;
    }

    public void useEraser() {
        eraser = true;
    }

    public void usePaint() {
        eraser = false;
    }

    /** Clears the surface and the strokes to redo. */
    public void reset() {
        strokes.clear();
        strokePaints.clear();
        undoneStrokes.clear();
        undonePaints.clear();
        invalidate();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            // Example: strokes A, B, C; undo moves C to the undone lists, redo puts it back after
            // B; a new stroke drawn in between clears C for good.
            undoneStrokes.add(strokes.remove(strokes.size() - 1));
            undonePaints.add(strokePaints.remove(strokePaints.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undoneStrokes.isEmpty()) {
            strokes.add(undoneStrokes.remove(undoneStrokes.size() - 1));
            strokePaints.add(undonePaints.remove(undonePaints.size() - 1));
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A copy, so each stroke keeps the width and colour it was drawn with.
                Paint strokePaint = new Paint(paint);
                if (eraser) {
                    // CLEAR wipes the pixels of earlier strokes beneath this one to transparent.
                    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                } else {
                    // A null mosaic removes any shader, so the stroke uses the paint's colour.
                    strokePaint.setShader(mosaic);
                }
                currentPath = new Path();
                currentPath.moveTo(x, y);
                // The path goes into the list at once and is extended later, so it is drawn while
                // the finger is still moving.
                strokes.add(currentPath);
                strokePaints.add(strokePaint);
                // Any new stroke drops the redo history, keeping the undone lists consistent with
                // what is drawn.
                undoneStrokes.clear();
                undonePaints.clear();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // currentPath is null after an up, or when a move arrives without a down, so stray
                // moves add nothing.
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                }
                break;
            default:
                break;
        }
        // Cleared only after the up's own point was added, so later moves cannot extend a finished
        // stroke.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            currentPath = null;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layer keeps the eraser's CLEAR within the strokes; drawn straight to the canvas it
        // would also clear whatever lies beneath this view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        for (int i = 0; i < strokes.size(); i++) {
            canvas.drawPath(strokes.get(i), strokePaints.get(i));
        }
        canvas.restoreToCount(layer);
    }
}
