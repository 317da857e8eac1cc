/*
 * Drives the theme library activity under Robolectric against a content server started in the
 * test. The first test loads the online page and passes the download call, parsed from that page's
 * URL, to the page's JavaScript interface. It then waits for the page to be told the download
 * ended and checks the session, the downloaded list and the result returned when the theme is
 * used. The second test recreates the activity before showing the downloaded page and expects the
 * page to be empty. Both tests reach pager pages, parse calls and poll through helpers from the
 * transition and music tests.
 */
package com.rd.xpkuisdk;

import static com.rd.xpkuisdk.MoreMusicActivityTest.calls;
import static com.rd.xpkuisdk.EditorPanelTestBase.waitUntil;
import static com.rd.xpkuisdk.MoreTransitionActivityTest.downloaded;
import static com.rd.xpkuisdk.MoreTransitionActivityTest.loaded;
import static com.rd.xpkuisdk.MoreTransitionActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.rd.server.ContentServer;
import com.rd.xpkuisdk.manager.IThemeSession;
import com.rd.xpkuisdk.theme.model.ThemeInfo;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.web.IJSTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The themes library as the theme panel opens it, with the local content server. */
@RunWith(RobolectricTestRunner.class)
public class MoreThemeActivityTest {

    @Test
    public void downloadsAThemeListsItAsDownloadedAndReturnsItsName() throws Exception {
        XpkSdk.init(RuntimeEnvironment.getApplication());
        // The server's base URL goes into the UI config before the activity is built, because the
        // online page's address starts with it, as the assertion below shows.
        String server = ContentServer.start();
        XpkSdk.getXpksdkService().getUIConfig().contentServerUrl = server;
        Activity library = Robolectric.buildActivity(MoreThemeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MoreThemeActivity.class)).setup().get();
        // Page 0 of the pager is the online page. Its RdWebView wraps the real WebView as child 0,
        // whose shadow records the loaded URLs and the registered JavaScript interfaces.
        WebView web = (WebView) ((RdWebView) page(library, R.id.transitionpager, 0).findViewById(R.id.mwebmv_view)).getChildAt(0);
        assertEquals(server + "theme/themes.html?themeidstr=", shadowOf(web).getLastLoadedUrl());
        // calls parses the arguments of the named call out of the last loaded page. Index 0 serves
        // as the theme id, both in the session lookup and in the downend prefix.
        String[] download = calls(shadowOf(web).getLastLoadedUrl(), "DownTheme");
        IJSTheme page = (IJSTheme) shadowOf(web).getJavascriptInterface("xpk");
        page.DownTheme(download[0], download[1], download[2]);
        // Polls until the activity answers the page with a javascript: URL that starts with
        // downend('id', which marks the download as finished.
        waitUntil(loaded(web, "javascript:downend('" + download[0] + "'"));

        ThemeInfo theme = IThemeSession.getInstance().findTheme(download[0]);
        assertEquals("Starry", theme.getName());
        assertTrue(new File(theme.getDir(), "Starry.json").isFile());

        // The right button switches to the downloaded page. Idling the main looper lets its list
        // refresh before it is read.
        library.findViewById(R.id.right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Starry;", downloaded(library, R.id.transitionpager));

        // With the left button pressed first, using the theme finishes the activity and returns
        // the theme's name under checkTransDes.
        library.findViewById(R.id.left).performClick();
        page.useTheTheme(download[0], "Starry");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(library.isFinishing());
        assertEquals("Starry", shadowOf(library).getResultIntent().getStringExtra("checkTransDes"));
    }

    @Test
    public void recreatedTheLibraryWorksOnThePagesItShows() {
        XpkSdk.init(RuntimeEnvironment.getApplication());
        Activity library = Robolectric.buildActivity(MoreThemeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MoreThemeActivity.class)).setup().recreate().get();
        library.findViewById(R.id.right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", downloaded(library, R.id.transitionpager));
    }
}
