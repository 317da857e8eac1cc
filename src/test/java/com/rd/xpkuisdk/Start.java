package com.rd.xpkuisdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rd.server.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (mvn -B test -Dtest=Start): a host app with the sample media on its device opens the
 * media picker and walks its screens; each is written to target/start/<screen>.png and its texts
 * are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        // the host app's part
        Application app = RuntimeEnvironment.getApplication();
        XpkSdk.init(app);
        // the maker's content server is a local one: the setting points the SDK at this machine
        XpkSdk.getXpksdkService().getUIConfig().contentServerUrl = ContentServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        TestMedia.install(app);
        out.mkdirs();

        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        GridView videos = SelectMediaActivityTest.grid(picker, "videos", 3);
        screen("1-videos", picker.getWindow().getDecorView(), null, videos);

        picker.findViewById(R.id.select_media_tab_photo).performClick();
        GridView photos = SelectMediaActivityTest.grid(picker, "photos", 3);
        screen("2-photos", picker.getWindow().getDecorView(), null, photos);

        View header = picker.getSupportFragmentManager().findFragmentByTag("photos").getView()
                .findViewById(R.id.llPhotoBucket);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        header.performClick();
        PopupWindow popup = null;
        for (int i = 0; i < 250 && (popup == null || !popup.isShowing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            popup = shadowOf(app).getLatestPopupWindow();
        }
        screen("3-folders", picker.getWindow().getDecorView(), popup, null);
        popup.dismiss();

        SelectMediaActivityTest.pickBucket(picker, "photos", R.id.llPhotoBucket, "Pictures");
        screen("4-folder-pictures", picker.getWindow().getDecorView(), null,
                SelectMediaActivityTest.grid(picker, "photos", 2));

        SelectMediaActivityTest.pickBucket(picker, "photos", R.id.llPhotoBucket, app.getString(R.string.bucket_all_photos));
        photos = SelectMediaActivityTest.grid(picker, "photos", 4);
        SelectMediaActivityTest.click(photos, 3);
        SelectMediaActivityTest.click(photos, 1);
        screen("5-selection", picker.getWindow().getDecorView(), null, photos);

        SelectMediaActivityTest.click(photos, 0);
        ExtPhotoActivity text = Robolectric.buildActivity(ExtPhotoActivity.class,
                shadowOf(picker).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) text.findViewById(R.id.etExtText)).setText("Hello 你好");
        screen("6-text", text.getWindow().getDecorView(), null, null);

        // a new choice: two videos and a photo, confirmed, open the editor and its part edit
        VideoEditActivity editor = VideoEditActivityTest.open(VideoEditActivityTest.pickTwoVideosAndAPhoto(
                Robolectric.buildActivity(SelectMediaActivity.class).setup().get()));
        screen("7-editor", editor.getWindow().getDecorView(), null, null);
        EditPreviewActivity partEdit = VideoEditActivityTest.openPartEdit(editor);
        screen("8-part-edit", partEdit.getWindow().getDecorView(), null, null);
    }

    /** Waits for the grid's thumbnails, draws the window (and the popup below its anchor) and prints its texts. */
    private void screen(String name, View root, PopupWindow popup, GridView grid) throws Exception {
        for (int i = 0; grid != null && i < 250 && !thumbnailsShown(grid); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        List<String> texts = new ArrayList<String>();
        texts(root, texts);
        if (popup != null) {
            View content = popup.getContentView().getRootView();
            int[] at = new int[2];
            content.getLocationOnScreen(at);
            canvas.translate(at[0], at[1]);
            content.draw(canvas);
            texts(content, texts);
        }
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("[start] " + name + ".png: " + texts);
    }

    private static boolean thumbnailsShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.ivPhotoListThumbnail)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
