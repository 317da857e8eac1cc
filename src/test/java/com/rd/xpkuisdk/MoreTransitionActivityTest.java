/*
 * Tests the transition library activity under Robolectric against a locally started content
 * server. It also provides static helpers that the theme test and others reuse: page finds a pager
 * page by the tag FragmentPagerAdapter gives its fragments, downloaded joins the download list's
 * items, and loaded builds a poll condition on a WebView's last URL. setUp initialises the SDK and
 * points the UI config at the server before any activity is built. The tests cover a full download
 * and use, a page view rebuilt after detach and attach, leaving during a running download, and a
 * recreated activity.
 */
package com.rd.xpkuisdk;

import static com.rd.xpkuisdk.MoreMusicActivityTest.calls;
import static com.rd.xpkuisdk.EditorPanelTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.server.ContentServer;
import com.rd.xpkuisdk.manager.TransitionSession;
import com.rd.xpkuisdk.model.TransitionInfo;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.web.IJSWebTransition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** The transitions library as the transition panel opens it, with the local content server. */
@RunWith(RobolectricTestRunner.class)
public class MoreTransitionActivityTest {
    /**
     * Base URL of the server started in setUp. Every expected online page address begins with it.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        XpkSdk.init(RuntimeEnvironment.getApplication());
        server = ContentServer.start();
        XpkSdk.getXpksdkService().getUIConfig().contentServerUrl = server;
    }

    /** The page of the library's pager (0 online, 1 downloaded). */
    public static android.view.View page(Activity library, int pager, int page) {
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so this
        // lookup only works once the page has been instantiated. For page 1 of a pager whose id is
        // 7, the tag is android:switcher:7:1.
        return ((FragmentActivity) library).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager + ":" + page).getView();
    }

    /** The downloaded page's names. */
    public static String downloaded(Activity library, int pager) {
        // Each adapter item's string form is followed by a semicolon. One item named Ripple gives
        // Ripple; and an empty list gives the empty string.
        ListView list = (ListView) page(library, pager, 1).findViewById(R.id.download_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(list.getAdapter().getItem(i)).append(';');
        }
        return names.toString();
    }

    public static Callable<Boolean> loaded(final WebView web, final String prefix) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the start of the URL is compared, because the downend call carries more
                // arguments after the id.
                return shadowOf(web).getLastLoadedUrl().startsWith(prefix);
            }
        };
    }

    private Activity open() {
        return opened().get();
    }

    private ActivityController<MoreTransitionActivity> opened() {
        // The TransitionArtName extra is the value returned under checkTransDes when the user
        // leaves without a choice, as leavingWhileADownloadRunsAsksFirst asserts.
        return Robolectric.buildActivity(MoreTransitionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MoreTransitionActivity.class).putExtra("TransitionArtName", "无")).setup();
    }

    private WebView online(Activity library) {
        // The online page's RdWebView holds the real WebView as its first child.
        return (WebView) ((RdWebView) page(library, R.id.transitionpager, 0).findViewById(R.id.mwetransition_view)).getChildAt(0);
    }

    @Test
    public void downloadsATransitionListsItAsDownloadedAndReturnsItsName() throws Exception {
        Activity library = open();
        WebView web = online(library);
        // The online page's URL is the server base followed by the transitions page path and its
        // query parameters.
        assertEquals(server + "transition/transitions.html?format=kxfx&transitidstr=", shadowOf(web).getLastLoadedUrl());
        // calls returns the arguments of the page's DownTranstion call. Index 1 is the name, and
        // index 2 is the download URL, which leavingWhileADownloadRunsAsksFirst replaces.
        String[] download = calls(shadowOf(web).getLastLoadedUrl(), "DownTranstion");
        assertEquals("Ripple", download[1]);
        IJSWebTransition page = (IJSWebTransition) shadowOf(web).getJavascriptInterface("xpk");
        page.DownTranstion(download[0], download[1], download[2], download[3]);
        waitUntil(loaded(web, "javascript:downend('" + download[0] + "'"));

        TransitionInfo ripple = TransitionSession.getInstance().findTransition(download[0]);
        assertTrue(new File(ripple.getProjectPath()).isFile());
        assertTrue(new File(ripple.getIconPath()).isFile());
        // After the download, the session's transition parameter holds the id just downloaded.
        assertEquals(download[0], TransitionSession.getInstance().getTransitionParam());

        library.findViewById(R.id.right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The right button switches to the downloaded page and changes the title text.
        assertEquals("管理", ((TextView) library.findViewById(R.id.title)).getText());
        assertEquals("Ripple;", downloaded(library, R.id.transitionpager));

        library.findViewById(R.id.left).performClick();
        page.useTheTranstion(download[0], "Ripple");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        assertEquals("Ripple", shadowOf(library).getResultIntent().getStringExtra("checkTransDes"));
    }

    @Test
    public void theOnlinePageShownAgainLoadsInALiveWebView() throws Exception {
        // Detaching and then attaching the online page destroys and rebuilds its view, as a pager
        // does when a page leaves its range. The page must then hold a new WebView that has not
        // been destroyed and has loaded the online URL again.
        FragmentManager fragments = ((FragmentActivity) open()).getSupportFragmentManager();
        Fragment page = fragments.findFragmentByTag("android:switcher:" + R.id.transitionpager + ":0");
        fragments.beginTransaction().detach(page).commit(); // its view destroyed, as the pager does
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(page).commit();
        fragments.executePendingTransactions();
        WebView web = (WebView) ((RdWebView) page.getView().findViewById(R.id.mwetransition_view)).getChildAt(0);
        assertFalse(shadowOf(web).wasDestroyCalled());
        assertEquals(server + "transition/transitions.html?format=kxfx&transitidstr=", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void leavingWhileADownloadRunsAsksFirst() throws Exception {
        Activity library = open();
        WebView web = online(library);
        String[] download = calls(shadowOf(web).getLastLoadedUrl(), "DownTranstion");
        // a server that takes the connection and never answers: the download runs until it is closed
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ((IJSWebTransition) shadowOf(web).getJavascriptInterface("xpk")).DownTranstion(download[0], download[1],
                "http://127.0.0.1:" + silent.getLocalPort() + "/Ripple.zip", download[3]);
        // The left button, pressed while a download runs, opens a confirmation dialog and leaves
        // the activity running.
        library.findViewById(R.id.left).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("正在下载,是否取消", shadowOf(ask).getMessage());
        assertFalse(library.isFinishing());

        // The negative button finishes the activity and returns the name passed in the opening
        // extra, since nothing was chosen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(library.isFinishing());
        assertEquals("无", shadowOf(library).getResultIntent().getStringExtra("checkTransDes"));
        // The socket is closed only after the assertions, so the download is still running while
        // the dialog is checked.
        silent.close();
    }

    @Test
    public void recreatedTheLibraryWorksOnThePagesItShows() {
        // recreate destroys and rebuilds the activity, so the pager's fragments come back from
        // saved state. The downloaded page must still be reachable, with an empty list.
        Activity library = opened().recreate().get();
        library.findViewById(R.id.right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("管理", ((TextView) library.findViewById(R.id.title)).getText());
        assertEquals("", downloaded(library, R.id.transitionpager));
    }
}
