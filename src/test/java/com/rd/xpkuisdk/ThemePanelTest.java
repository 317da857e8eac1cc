/*
 * Runs the editor's theme panel end to end against the content server. The test opens the theme
 * library from the panel, drives the library page's JavaScript interface to download and apply a
 * theme, and returns the library's result to the editor, which then lists that theme. After it is
 * chosen, touches on the preview scrub into the title's time, open the title editor and close it
 * again. The exported list must show the theme's music and a title picture named after the edited
 * text, placed in the theme's opening 2000 ms.
 */
package com.rd.xpkuisdk;

import static com.rd.xpkuisdk.MoreTransitionActivityTest.loaded;
import static com.rd.xpkuisdk.MoreTransitionActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.web.IJSTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** The theme panel in the editor: a theme from the library, its title edited from the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemePanelTest extends EditorPanelTestBase {

    /**
     * A waitUntil condition that holds once the row has exactly count children, e.g. 3 after a
     * downloaded theme is added.
     */
    private static Callable<Boolean> count(final LinearLayout row, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row.getChildCount() == count;
            }
        };
    }

    /** The finger on the preview at x, halfway down. */
    private static void touch(View view, int action, float x) {
        // Each event goes to the vertical middle, and 100 ms of idle lets the preview handle it
        // before the next event.
        touch(view, action, x, view.getHeight() / 2f);
        idle(100);
    }

    @Test
    public void aThemeFromTheLibraryAndItsTitleEditedOnThePreviewAreExported() throws Exception {
        startContentServer();
        String server = XpkSdk.getXpksdkService().getUIConfig().contentServerUrl;
        openEditor();
        // The editor hides the theme tab (resetTabs); its click is the route the tab would take.
        LinearLayout themes = (LinearLayout) tab(editor, R.id.rb_theme).getView().findViewById(R.id.ll_container_layout_id);
        waitUntil(count(themes, 2)); // 更多主题, 无主题
        themes.getChildAt(0).performClick(); // the library
        // Taking the intent the click started both builds the library activity and, later,
        // identifies which request the result answers.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity library = Robolectric.buildActivity(MoreThemeActivity.class, started.intent).setup().get();
        WebView web = (WebView) ((RdWebView) page(library, R.id.transitionpager, 0).findViewById(R.id.mwebmv_view)).getChildAt(0);
        IJSTheme page = (IJSTheme) shadowOf(web).getJavascriptInterface("xpk");
        // The mask clears the sign bit, so the hash becomes a non-negative number in the id
        // string.
        String id = String.valueOf("theme/Sunny.zip".hashCode() & 0x7fffffff); // Sunny's 下载 button
        page.DownTheme(id, id, server + "theme/Sunny.zip");
        // Waits until the page is told through its downend JavaScript call that this id's download
        // has finished.
        waitUntil(loaded(web, "javascript:downend('" + id + "'"));
        page.useTheTheme(id, "Sunny");
        idle(0);
        // The library's result code and intent go back to the editor as if the library had
        // finished.
        shadowOf(editor).receiveResult(started.intent, shadowOf(library).getResultCode(),
                VideoEditActivityTest.parcelled(shadowOf(library).getResultIntent()));
        // The downloaded theme joins the two fixed entries as the third item.
        waitUntil(count(themes, 3));
        themes.getChildAt(2).performClick();
        idle(800);
        // The chosen theme sets a 2000 ms head, the span the title picture must cover in the
        // export below.
        assertEquals(2000, EditorSession.getInstance().getThemeHeadDuration());

        // Scrubbed into the title's time (paused), its rect on the preview opens the title editor.
        View preview = editor.findViewById(R.id.progressView);
        float middle = preview.getWidth() / 2f;
        touch(preview, MotionEvent.ACTION_DOWN, middle);
        // Moves by 1000 ms worth of preview width; a 480 px preview over an 8000 ms video moves
        // 480 * 1000 / 8000 = 60 px, inside the 0 to 2000 ms title.
        touch(preview, MotionEvent.ACTION_MOVE, middle + preview.getWidth() * 1000f / editor.getDuration());
        touch(preview, MotionEvent.ACTION_UP, middle);
        touch(preview, MotionEvent.ACTION_DOWN, middle); // a tap on the title
        touch(preview, MotionEvent.ACTION_UP, middle);
        idle(300);
        EditText text = (EditText) editor.findViewById(R.id.etThemeTitle);
        assertEquals("Sunny day", text.getText().toString());
        text.setText("Rainy day");
        editor.findViewById(R.id.right).performClick(); // ✓ closes it
        idle(300);
        // The title editor's text field is gone from the window once the editor closes.
        assertTrue(editor.findViewById(R.id.etThemeTitle) == null);
        touch(preview, MotionEvent.ACTION_DOWN, middle); // opened again and closed at once, by a tap beside it
        touch(preview, MotionEvent.ACTION_UP, middle);
        // A click on the editor's surrounding area, outside the text field, closes it without any
        // new edit.
        editor.findViewById(R.id.vgThemeTitleEditor).performClick();
        idle(300);
        assertTrue(editor.findViewById(R.id.etThemeTitle) == null);

        String list = export();
        assertTrue(list, line(list, "Sunny/music.mp3").startsWith("AudioObject("));
        String title = line(list, "SubtitleEffectsObject(");
        // The title picture's file name carries the hex hash of the edited text, so only the
        // edited title can match it.
        assertTrue(list, title.contains("Sunny_title0_" + Integer.toHexString("Rainy day".hashCode()) + ".png)"));
        assertTrue(list, title.endsWith("timeline(0-2000),fade(0-0)"));
    }
}
