package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.model.GlyphFrame;
import com.rd.xpkuisdk.model.TextStyle;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.utils.SpecialUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * A subtitle or word effect drawn as its style draws it: the style's frame picture (if any) with
 * the text in the picture's text area, or the text alone, with its outline and shadow. On the
 * preview it is a view placed by its centre in a FrameLayout; while it is edited a finger moves it
 * and its corner deletes it. render() writes the same drawing to a PNG file.
 */
public class WordRenderer extends View {
    public interface OnDeleteListener {
        void onDelete(WordRenderer view);
    }

    public interface OnWordClickListener {
        void onWordClick(WordRenderer view);
    }

    /** A framed word's width at size 1, in parts of the preview's width. */
    private static final float FRAME_WIDTH = 0.3F;
    /** The text's size at size 1, in parts of the preview's width. */
    private static final float TEXT_SIZE = 0.06F;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HashMap<String, Bitmap> pictures = new HashMap<String, Bitmap>();
    /**
     * Size of the delete mark and of its touch area, also the drag threshold unit.
     */
    private final int corner = CoreUtils.dpToPixel(10);
    private String text;
    private int textColor;
    private float wordSize = 1.0F;
    private final Point previewSize;
    private Point center;
    private float rotateAngle;
    private float textScale = 1.0F;
    private WordGroup style;
    private RectF effectParam;
    private Bitmap frame;
    private int strokeColor;
    private float strokeWidth;
    private int shadowColor;
    private String outputPath;
    private boolean editing;
    private OnDeleteListener deleteListener;
    private OnWordClickListener clickListener;
    private int boxWidth = 1;
    private int boxHeight = 1;
    private int wordWidth;
    private int wordHeight;
    private final Rect textArea = new Rect();
    private float downX, downY;
    private boolean moved;
    private boolean deleting;
    private long animationStart;
    private int wordDuration;
    private boolean looping;
    /**
     * Shows the frame for the time since animationStart; showFrameAt posts this again while the
     * animation runs.
     */
    private final Runnable frameStep = new Runnable() {
        @Override
        public void run() {
            showFrameAt((int) (SystemClock.uptimeMillis() - animationStart));
        }
    };

    /**
     * The word-effect panel's view of a word.
     *
     * @param effectParam where the text goes on the frame picture (null: the style's place)
     * @param previewSize the preview's size in pixels
     * @param center      the word's centre on the preview
     * @param framePath   the frame picture shown first (null: none)
     */
    public WordRenderer(Context context, RectF effectParam, String text, int textColor, String font, float wordSize,
                        Point previewSize, Point center, int rotateAngle, float textScale, WordGroup style, String framePath) {
        super(context);
        this.previewSize = previewSize;
        this.center = center;
        this.rotateAngle = rotateAngle;
        this.textScale = textScale;
        this.wordSize = wordSize;
        this.effectParam = effectParam;
        init(text, textColor, font, style, framePath);
    }

    /**
     * A word drawn into a picture file (setOutputPath, render), or shown on the preview.
     *
     * @param previewSize   the size in pixels the word is drawn for
     * @param center        its centre on that size
     * @param lastFramePath the frame picture when framePath is null
     * @param framePath     the frame picture to draw (null: none)
     */
    public WordRenderer(Context context, String text, String font, int textColor, int strokeColor, float strokeWidth,
                        Point previewSize, Point center, int shadowColor, String lastFramePath, WordGroup style,
                        String framePath) {
        super(context);
        this.previewSize = previewSize;
        this.center = center;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.shadowColor = shadowColor;
        // framePath wins; lastFramePath is used only when it is null.
        init(text, textColor, font, style, framePath != null ? framePath : lastFramePath);
    }

    private void init(String text, int textColor, String font, WordGroup style, String framePath) {
        this.text = text;
        this.textColor = textColor;
        this.style = style;
        // With centre alignment, the x given to drawText is the middle of the line.
        textPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(CoreUtils.dpToPixel(1));
        frame = picture(framePath);
        // Last, because it calls refresh, which measures with the text, style and frame set above.
        setFontPath(font);
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    public void setOnWordClickListener(OnWordClickListener listener) {
        clickListener = listener;
    }

    public void setText(String text) {
        this.text = text;
        refresh();
    }

    /** Takes the style's text colour, font (when it names one) and frame pictures. */
    public void setStyle(WordGroup style) {
        this.style = style;
        TextStyle textStyle = style.getTextStyle();
        if (textStyle != null) {
            textColor = textStyle.getTextColor();
            if (!TextUtils.isEmpty(textStyle.getFont())) {
                setFontPath(textStyle.getFont());
            }
        }
        // Frames are keyed by time; the word shows the first one, or no picture when the style has
        // none.
        frame = style.frames.size() > 0 ? picture(style.frames.valueAt(0).path) : null;
        refresh();
    }

    public void setEffectParam(RectF effectParam) {
        this.effectParam = effectParam;
        refresh();
    }

    /** The font file; an empty or missing one gives the system's font. */
    public void setFontPath(String font) {
        Typeface typeface = Typeface.DEFAULT;
        // A path that is not an existing file keeps the default typeface instead of loading it.
        if (!TextUtils.isEmpty(font) && new File(font).isFile()) {
            typeface = Typeface.createFromFile(font);
        }
        textPaint.setTypeface(typeface);
        strokePaint.setTypeface(typeface);
        refresh();
    }

    public float getWordSize() {
        return wordSize;
    }

    public void setWordSize(float wordSize) {
        this.wordSize = wordSize;
        refresh();
    }

    public Point getCenter() {
        // A copy, so callers cannot move the word without setCenter.
        return new Point(center);
    }

    /** Places the word's centre on the preview. */
    public void setCenter(Point center) {
        this.center = center;
        // Only places the word; it is not measured again.
        place();
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    /** The text's own width in pixels. */
    public int getWordWidth() {
        return wordWidth;
    }

    public int getWordHeight() {
        return wordHeight;
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }

    public int getTextGravity() {
        return Gravity.CENTER;
    }

    /** Shows the frame picture (refresh: lays the word out again for it). */
    public void setFrameImage(String path, boolean refresh) {
        frame = picture(path);
        if (refresh) {
            refresh();
        }
    }

    /**
     * Plays the style's frame pictures: they loop by the style's length, for the word's duration
     * in ms, or on while loop is set. A word still at size 1 takes defaultSize.
     */
    public void applyFrames(boolean animate, WordGroup style, int duration, boolean loop, float defaultSize) {
        this.style = style;
        // Only a size of exactly 1 is replaced.
        if (wordSize == 1.0F) {
            wordSize = defaultSize;
        }
        wordDuration = duration;
        looping = loop;
        animationStart = SystemClock.uptimeMillis();
        // A pending step is dropped first so that two chains never run at once.
        removeCallbacks(frameStep);
        showFrameAt(0);
        if (!animate) {
            // showFrameAt(0) may have posted the next step; removing it leaves just the first
            // frame shown.
            removeCallbacks(frameStep);
        }
    }

    private void showFrameAt(int elapsed) {
        // Elapsed time wraps by the style's length (at least 1 ms, so no division by zero) to pick
        // the frame.
        GlyphFrame shown = SpecialUtils.getFrame(elapsed % Math.max(style.duration, 1), style.frames);
        if (shown != null) {
            setFrameImage(shown.path, true);
        }
        // The next step is posted only with two or more frames, while looping or within the word's
        // duration. The step is the gap between the first two frame times, e.g. keys 0 and 100
        // give a step every 100 ms.
        if (style.frames.size() > 1 && (looping || elapsed < wordDuration)) {
            postDelayed(frameStep, style.frames.keyAt(1) - style.frames.keyAt(0));
        }
    }

    /** Measures and places the word again and draws it. */
    public void refresh() {
        measureWord();
        place();
        invalidate();
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        invalidate();
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    /** Writes the word as a PNG picture of its size to the output path. */
    public void render() {
        measureWord();
        // The box is at least 1x1 because measureWord clamps it.
        Bitmap bitmap = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
        drawWord(new Canvas(bitmap));
        try {
            OutputStream out = new FileOutputStream(outputPath);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write removes the partly written file.
            new File(outputPath).delete();
        }
        bitmap.recycle();
    }

    /** Stops the animation and lets the pictures go. */
    public void recycle() {
        removeCallbacks(frameStep);
        // This also recycles the picture in frame, so frame is cleared and no recycled bitmap is
        // drawn.
        for (Bitmap bitmap : pictures.values()) {
            bitmap.recycle();
        }
        pictures.clear();
        frame = null;
    }

    private Bitmap picture(String path) {
        if (path == null) {
            return null;
        }
        // One decoded bitmap per path; a file that fails to decode is not cached and is tried
        // again next time.
        Bitmap bitmap = pictures.get(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                pictures.put(path, bitmap);
            }
        }
        return bitmap;
    }

    private String shownText() {
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        TextStyle textStyle = style != null ? style.getTextStyle() : null;
        // Typed text wins; when it is empty, the style's own text shows only when textMode is 0,
        // else nothing.
        return textStyle != null && style.textMode == 0 ? textStyle.getText() : "";
    }

    private void measureWord() {
        float base = Math.max(previewSize.x, 1);
        // E.g. a 1080 px wide preview at size 1 and scale 1 gives 1080 × 0.06 = 64.8 px.
        float size = base * TEXT_SIZE * wordSize * textScale;
        String[] lines = shownText().split("\n");
        textPaint.setTextSize(Math.max(size, 1));
        if (frame != null) {
            // E.g. 1080 × 0.3 = 324 px wide; height keeps the picture's ratio, so a 400x200
            // picture gives 162.
            boxWidth = Math.max(1, Math.round(base * FRAME_WIDTH * wordSize));
            boxHeight = Math.max(1, boxWidth * frame.getHeight() / frame.getWidth());
            // The area is in fractions of the box: effectParam, else the style's default, else the
            // whole box.
            RectF area = effectParam != null ? effectParam : style != null ? style.defaultEffectParam : null;
            if (area == null) {
                area = new RectF(0, 0, 1, 1);
            }
            textArea.set((int) (area.left * boxWidth), (int) (area.top * boxHeight), (int) (area.right * boxWidth),
                    (int) (area.bottom * boxHeight));
            // Text may fill 80% of the area's height shared among the lines, and 90% of its width.
            // Width scales with size, so the size times target width over widest width fits. It
            // only ever shrinks the text.
            float fit = textArea.height() * 0.8F / lines.length;
            float widest = widest(lines);
            if (widest > 0) {
                fit = Math.min(fit, textPaint.getTextSize() * textArea.width() * 0.9F / widest);
            }
            textPaint.setTextSize(Math.max(1, Math.min(textPaint.getTextSize(), fit)));
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        wordWidth = (int) Math.ceil(widest(lines));
        wordHeight = (int) Math.ceil((metrics.descent - metrics.ascent) * lines.length);
        if (frame == null) {
            // Without a frame, the box pads each side by a quarter of the text size plus the
            // stroke width, so the outline is not cut off.
            int pad = (int) (textPaint.getTextSize() / 4 + strokeWidth);
            boxWidth = Math.max(1, wordWidth + 2 * pad);
            boxHeight = Math.max(1, wordHeight + 2 * pad);
            textArea.set(0, 0, boxWidth, boxHeight);
        }
    }

    private float widest(String[] lines) {
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, textPaint.measureText(line));
        }
        return widest;
    }

    private void drawWord(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, boxWidth, boxHeight), null);
        }
        String[] lines = shownText().split("\n");
        textPaint.setColor(textColor);
        // Radius 0 clears the shadow layer, so a zero shadow colour draws no shadow.
        textPaint.setShadowLayer(shadowColor != 0 ? 2 : 0, 1, 1, shadowColor);
        strokePaint.setTextSize(textPaint.getTextSize());
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        // Baseline of the first line: the block of lines is centred on the text area; ascent is
        // negative, so subtracting it moves from top to baseline.
        float y = textArea.exactCenterY() - lineHeight * lines.length / 2 - metrics.ascent;
        for (String line : lines) {
            // The outline is drawn first so the fill covers its inner half.
            if (strokeWidth > 0) {
                canvas.drawText(line, textArea.exactCenterX(), y, strokePaint);
            }
            canvas.drawText(line, textArea.exactCenterX(), y, textPaint);
            y += lineHeight;
        }
    }

    private void place() {
        // Existing FrameLayout params are reused; otherwise new ones are made.
        FrameLayout.LayoutParams params = getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) getLayoutParams() : new FrameLayout.LayoutParams(boxWidth, boxHeight);
        params.width = boxWidth;
        params.height = boxHeight;
        // Margins put the box's centre on center. E.g. centre (540, 300), box 324x162 gives left
        // 378, top 219.
        params.leftMargin = center.x - boxWidth / 2;
        params.topMargin = center.y - boxHeight / 2;
        setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always the word's box, whatever the parent offers.
        setMeasuredDimension(boxWidth, boxHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Only the word turns; the edit frame and delete mark stay upright.
        canvas.rotate(rotateAngle, boxWidth / 2f, boxHeight / 2f);
        drawWord(canvas);
        canvas.restore();
        if (editing) {
            linePaint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, boxWidth - 1, boxHeight - 1, linePaint);
            linePaint.setColor(Color.RED);
            canvas.drawCircle(boxWidth - corner, corner, corner - 1, linePaint);
            canvas.drawLine(boxWidth - corner * 1.5F, corner / 2F, boxWidth - corner / 2F, corner * 1.5F, linePaint);
        }
    }

    /**
     * While edited: a finger moves the word; a tap on its top right corner deletes it. Otherwise a
     * tap on it is a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, since the view itself moves while dragged and its own
                // coordinates would shift under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                moved = false;
                // The delete area is the top right square, 2 × corner on each side, and only while
                // editing.
                deleting = editing && event.getX() >= boxWidth - 2 * corner && event.getY() <= 2 * corner;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - downX);
                int dy = (int) (event.getRawY() - downY);
                // A drag begins after the finger moves more than half a corner (|dx| + |dy|); then
                // each move follows. The down point is reset so dx and dy are per move.
                if (editing && !deleting && (moved || Math.abs(dx) + Math.abs(dy) > corner / 2)) {
                    moved = true;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    setCenter(new Point(center.x + dx, center.y + dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (deleting) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(this);
                    }
                } else if (!moved && !editing && clickListener != null) {
                    clickListener.onWordClick(this);
                }
                return true;
            default:
                return true;
        }
    }
}
