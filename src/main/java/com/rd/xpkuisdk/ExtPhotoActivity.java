/*
 * Draws the trimmed text, centred, on a board-coloured bitmap, writes it as a PNG to the image
 * cache and wraps that file in a media object. The same object goes into the result both as a
 * one-item list and on its own, next to a new ExtPicInfo that holds the text.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.ToastUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The text picture: a picture (PNG, 1280x720) made from the text the user types, returned as a
 * media object with its ExtPicInfo. The result holds it under "extra_media_list" (a list of one,
 * with "extra_media_objects_ext_isextpic" 1) for the pickers and EditPreviewActivity's "add text",
 * and under "extra_media_objects" for its "edit text", which sends the old "extra_ext_pic_info";
 * the new ExtPicInfo comes back under "extra_ext_pic_info".
 */
public class ExtPhotoActivity extends BaseActivity {
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "ExtPhoto";
        setContentView(R.layout.activity_ext_photo);
        textView = (EditText) findViewById(R.id.etExtText);
        // An ExtPicInfo in the intent means an existing text picture is being edited, so its text
        // is shown again.
        ExtPicInfo info = getIntent().getParcelableExtra("extra_ext_pic_info");
        if (info != null) {
            textView.setText(info.getText());
        }
    }

    @Override
    public void clickView(View view) {
        if (view.getId() == R.id.ext_photo_cancel) {
            // Cancel sets no result, so the caller sees RESULT_CANCELED.
            finish();
        } else if (view.getId() == R.id.ext_photo_done) {
            save();
        }
    }

    private void save() {
        String text = textView.getText().toString().trim();
        // Blank or whitespace-only text gives a toast and no picture.
        if (text.length() == 0) {
            ToastUtils.showToast(this, R.string.ext_photo_empty);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.ext_photo_board));
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.select_text));
        // The text is 720 / 8 = 90 px high.
        paint.setTextSize(HEIGHT / 8);
        StaticLayout layout = new StaticLayout(text, paint, WIDTH * 4 / 5, Layout.Alignment.ALIGN_CENTER,
                1.0f, 0.0f, false);
        // The layout is 1024 px wide (four fifths of 1280), so shifting it by 128 px leaves equal
        // side margins; vertically it is centred, and text taller than 720 px starts at the top
        // and runs off the bottom.
        canvas.translate(WIDTH / 10, Math.max(0, (HEIGHT - layout.getHeight()) / 2));
        layout.draw(canvas);
        String path = FileUtils.createFilePath(FileUtils.getImageCachePath(), "text", "png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            ToastUtils.showToast(this, e.getMessage());
            return;
        } finally {
            // The bitmap is recycled after the write and also when the write fails, since the
            // finally block runs before the return in the catch.
            bitmap.recycle();
        }
        // Reached only once the PNG is written; the media object points at that file.
        MediaObject media = EnhanceVideoEditor.createMediaObject(path);
        ArrayList<MediaObject> mediaList = new ArrayList<MediaObject>();
        mediaList.add(media);
        Intent data = new Intent();
        data.putParcelableArrayListExtra("extra_media_list", mediaList);
        data.putExtra("extra_media_objects_ext_isextpic", 1);
        data.putExtra("extra_media_objects", media);
        data.putExtra("extra_ext_pic_info", new ExtPicInfo(text));
        setResult(RESULT_OK, data);
        finish();
    }
}
