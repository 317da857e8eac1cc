/*
 * One ImageView fills the frame; the border is drawn in dispatchDraw after the children, so it
 * lies over the thumbnail, and only while the view is selected.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A clip's cell in the clip grids: its thumbnail, framed while the cell is selected.
 */
public class ExtListItemView extends FrameLayout {
    private final ImageView contentView;
    private final Paint paint = new Paint();

    public ExtListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentView = new ImageView(context);
        contentView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffff7b23);
        // 3 dp wide; a stroke is centred on the rect's edge, so only about half of it falls inside
        // the view.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /** The thumbnail's view, for a snapshot of the cell. */
    public View getContentView() {
        return contentView;
    }

    public void setBitmap(Bitmap bitmap) {
        contentView.setImageBitmap(bitmap);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The border is drawn only if isSelected() is true when this view draws.
        if (isSelected()) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
