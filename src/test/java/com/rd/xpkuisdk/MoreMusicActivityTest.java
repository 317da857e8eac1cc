/*
 * Tests the music library screen's three pages, local, history and online. setUp records every
 * MediaPlayer the app creates, so playing can tell whether any of them plays. The static helpers
 * openLibrary, list, names and listShows find a page's list and wait until its rows read a given
 * string, with a dash for each header row. The online tests start the content server, fetch its
 * pages to read the arguments their buttons pass with calls, and invoke the pages' JavaScript
 * interfaces directly, as the pages would. Results are checked through files on external storage,
 * the music store and manager singletons, and the returned intent.
 */
package com.rd.xpkuisdk;

import static com.rd.xpkuisdk.EditorPanelTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.http.MD5;
import com.rd.server.ContentServer;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpkuisdk.hb.views.PinnedSectionListView;
import com.rd.xpkuisdk.manager.MusicManager;
import com.rd.xpkuisdk.manager.MusicStore;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.musiclist.TrackAdapter;
import com.rd.xpkuisdk.ui.RdWebView;
import com.rd.xpkuisdk.web.IJSSinger;
import com.rd.xpkuisdk.web.IJSWebMusic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MoreMusicActivityTest {
    private Application app;
    /**
     * Every player created during one test; JUnit builds a new test object for each test, so the
     * list starts empty each time.
     */
    private final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        XpkSdk.init(app);
        TestMedia.install(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shadow's create listener reports players the library makes internally, so the tests
        // never have to reach into the screen for them.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    /** The library as the soundtrack panel opens it. */
    public static Activity openLibrary() {
        return Robolectric.buildActivity(MoreMusicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MoreMusicActivity.class).putExtra("type", 1)).setup().get();
    }

    public static PinnedSectionListView list(Activity library, int page) {
        // The pager's fragments carry the android:switcher:<pager id>:<page> tag, and the tests
        // use page 0 as local, 1 as history and 2 as online.
        return (PinnedSectionListView) ((android.support.v4.app.FragmentActivity) library).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.music_pager + ":" + page).getView()
                .findViewById(R.id.expandable_mymusic);
    }

    /** The names the list's rows show (a header shows none). */
    public static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A header row has no visible song name, so it prints a dash; the local page with its
            // header and two songs reads -;song_c;song_g;.
            View name = list.getChildAt(i).findViewById(R.id.songname);
            names.append(name.isShown() ? ((TextView) name).getText() : "-").append(";");
        }
        return names.toString();
    }

    /**
     * Compared as one exact string, so both the order and the count of rows matter, and an extra
     * or missing row keeps the wait going until it times out.
     */
    public static Callable<Boolean> listShows(final ListView list, final String names) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(list).equals(names);
            }
        };
    }

    @Test
    public void localPageListsTheSongsUnderItsHeaderAndPlaysOne() throws Exception {
        ActivityController<MoreMusicActivity> controller = Robolectric.buildActivity(MoreMusicActivity.class,
                new Intent(app, MoreMusicActivity.class).putExtra("type", 1)).setup();
        Activity library = controller.get();
        final PinnedSectionListView list = list(library, 0);
        waitUntil(listShows(list, "-;song_c;song_g;"));
        // Position 0 is the pinned section header, so the songs start at position 1.
        TrackAdapter.AdapterItem header = (TrackAdapter.AdapterItem) list.getAdapter().getItem(0);
        assertEquals("本地音乐", header.title);
        assertEquals("00:06", ((TextView) list.getChildAt(1).findViewById(R.id.duration)).getText());

        // Clicking the row selects it and shows its add button, and only then is its play button
        // toggled.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(1);
        assertTrue(row.findViewById(R.id.item_add).isShown());
        View playButton = row.findViewById(R.id.iv_select_music_state);
        playButton.performClick();
        assertTrue(playing());
        playButton.performClick();
        assertFalse(playing());

        // Pausing and stopping the activity must not break the play button: after resuming, one
        // click plays again.
        controller.pause().stop().start().resume(); // the user leaves the screen and comes back
        shadowOf(Looper.getMainLooper()).idle();
        playButton.performClick();
        assertTrue(playing());
    }

    @Test
    public void localSongsLongPressedAreDeletedOnConfirmation() throws Exception {
        PinnedSectionListView list = list(openLibrary(), 0);
        waitUntil(listShows(list, "-;song_c;song_g;"));
        // The long-click listener is called directly with the row and its position; position 2 is
        // song_g, the second song under the header.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        VideoEditActivityTest.clickButton(DialogInterface.BUTTON_POSITIVE); // "确定"
        waitUntil(listShows(list, "-;song_c;"));
        // Confirming removes the file from storage, not only the row from the list.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/song_g.mp3").exists());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1); // the last one
        VideoEditActivityTest.clickButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(listShows(list, "-;"));
    }

    @Test
    public void historySongWhoseFileIsGoneDoesNotShowAsPlaying() throws Exception {
        // The store is initialised before the history entry is added, and that entry points at a
        // file that does not exist.
        MusicStore.getInstance().init(app);
        MusicStore.getInstance().addHistory(new File(Environment.getExternalStorageDirectory(), "Music/gone.mp3").getPath(),
                "Gone", 6000);
        Activity library = openLibrary();
        library.findViewById(R.id.tab_history).performClick();
        PinnedSectionListView list = list(library, 1);
        waitUntil(listShows(list, "-;Gone;"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView playButton = (ImageView) list.getChildAt(1).findViewById(R.id.iv_select_music_state);
        playButton.performClick();
        // The icon is identified by the resource its drawable was created from, which the shadow
        // records.
        assertEquals(R.drawable.edit_music_play, shadowOf(playButton.getDrawable()).getCreatedFromResId());
    }

    private boolean playing() {
        for (MediaPlayer player : players) {
            if (player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void customScanFindsTheSongsOfAFolder() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Ringtones");
        folder.mkdirs();
        // A copy of a known song under a new name, in a folder of its own, gives the scan exactly
        // one song to add.
        Files.copy(new File("stubs/media/song_g.mp3").toPath(), new File(folder, "new_song.mp3").toPath());
        Activity library = openLibrary();
        PinnedSectionListView list = list(library, 0);
        waitUntil(listShows(list, "-;song_c;song_g;"));

        library.findViewById(R.id.scan_sd).performClick();
        // Item 1 of the scan dialog starts the folder browser; the test then builds that activity
        // itself from the started intent.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent started = shadowOf(library).getNextStartedActivity();
        Activity browser = Robolectric.buildActivity(SightseeingFileActivity.class, started).setup().get();
        ListView files = (ListView) browser.findViewById(R.id.file_list);
        // The position of Ringtones is looked up in the browser's adapter of folder names rather
        // than assumed.
        int ringtones = ((android.widget.ArrayAdapter<String>) files.getAdapter()).getPosition("Ringtones");
        files.performItemClick(null, ringtones, ringtones);
        assertEquals(folder.getPath(), ((TextView) browser.findViewById(R.id.title)).getText());
        browser.findViewById(R.id.right).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final Button done = (Button) dialog.findViewById(R.id.scan_button);
        // The scan runs in the background; its button changes to 确定 once it is done, and the
        // message then gives the count of new songs.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.getText().toString().equals("确定");
            }
        });
        assertEquals("扫描完成，新增 1 首歌曲", ((TextView) dialog.findViewById(R.id.scan_message)).getText());
        done.performClick();
        assertTrue(browser.isFinishing());
        // Finishing the browser lets the library's local list pick up the new song after the
        // existing ones.
        waitUntil(listShows(list, "-;song_c;song_g;new_song;"));
    }

    @Test
    public void historyPageListsTheSongsUsedBefore() throws Exception {
        MusicStore.getInstance().init(app);
        String song = new File(Environment.getExternalStorageDirectory(), "Music/song_c.mp3").getPath();
        MusicStore.getInstance().addHistory(song, "Sample Song C", 6000);
        Activity library = openLibrary();
        library.findViewById(R.id.tab_history).performClick();
        assertEquals("最近使用", ((TextView) library.findViewById(R.id.title)).getText());
        PinnedSectionListView list = list(library, 1);
        waitUntil(listShows(list, "-;Sample Song C;"));
    }

    @Test
    public void onlineSongDownloadsFromTheServerJoinsTheLocalListAndIsReturned() throws Exception {
        String server = ContentServer.start();
        XpkSdk.getXpksdkService().getUIConfig().contentServerUrl = server;
        Activity library = openLibrary();
        library.findViewById(R.id.tab_web).performClick();
        View page = ((android.support.v4.app.FragmentActivity) library).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.music_pager + ":2").getView();
        // Each RdWebView holds its WebView as its first child; one shows the singers page, the
        // other the songs of a singer.
        WebView singers = (WebView) ((RdWebView) page.findViewById(R.id.mwebmusic_view)).getChildAt(0);
        final WebView songs = (WebView) ((RdWebView) page.findViewById(R.id.mwebview_singer)).getChildAt(0);
        assertEquals(server + "music/singers.html", shadowOf(singers).getLastLoadedUrl());

        // the pages' parts: what their buttons call, with what the server put in them
        String[] open = calls(shadowOf(singers).getLastLoadedUrl(), "PersonalMusic");
        ((IJSWebMusic) shadowOf(singers).getJavascriptInterface("xpk")).PersonalMusic(open[0]);
        // Opening a singer loads the songs page at the URL the page passed, with an empty midstr
        // parameter appended.
        assertEquals(open[0] + "&midstr=", shadowOf(songs).getLastLoadedUrl());
        // Of DowningMusic's five arguments, the second is the song's name, the third is parsed as
        // a long and the fourth is the URL to fetch.
        String[] download = calls(shadowOf(songs).getLastLoadedUrl(), "DowningMusic");
        assertEquals("Evening", download[1]);
        final String url = download[3];
        // The download is expected in the public Downloads folder, named by the MD5 of its URL
        // with an .mp3 suffix.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                MD5.getMD5(url) + ".mp3");
        int duration = EnhanceVideoEditor.createMediaObject("stubs/server/music/Sample_Band/Evening.mp3").getDuration();
        // The shadow metadata retriever reports only durations registered with it, so the served
        // file's duration is registered for the download path before the download starts.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(duration));
        ((IJSSinger) shadowOf(songs).getJavascriptInterface("xpk")).DowningMusic(download[0], download[1],
                Long.parseLong(download[2]), url, download[4]);
        final Button done = (Button) library.findViewById(R.id.right);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the songs page was sent a javascript:recover URL, and the title
                // bar button reads 完成.
                return shadowOf(songs).getLastLoadedUrl().startsWith("javascript:recover")
                        && done.getText().toString().equals("完成");
            }
        });
        assertTrue(file.isFile());
        // A byte length equal to the served file's shows that the whole file was written.
        assertEquals(new File("stubs/server/music/Sample_Band/Evening.mp3").length(), file.length());

        // The downloaded song joins the local list; done is then clicked from the online page, and
        // the screen returns that song.
        library.findViewById(R.id.tab_local).performClick();
        waitUntil(listShows(list(library, 0), "-;song_c;song_g;Evening;"));
        library.findViewById(R.id.tab_web).performClick();
        done.performClick();
        // The extra key is used exactly as the screen writes it, dots included.
        AudioMusicInfo chosen = shadowOf(library).getResultIntent().getParcelableExtra("musicinfo.....");
        assertEquals(file.getPath(), chosen.getPath());
        assertEquals("Evening", chosen.getName());
        assertEquals(duration, chosen.getDuration());
    }

    @Test
    public void songWhoseDownloadEndsAfterTheLibraryClosedIsKept() throws Exception {
        String server = ContentServer.start();
        XpkSdk.getXpksdkService().getUIConfig().contentServerUrl = server;
        ActivityController<MoreMusicActivity> controller = Robolectric.buildActivity(MoreMusicActivity.class,
                new Intent(app, MoreMusicActivity.class).putExtra("type", 1)).setup();
        View page = controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.music_pager + ":2").getView();
        WebView songs = (WebView) ((RdWebView) page.findViewById(R.id.mwebview_singer)).getChildAt(0);
        final String url = server + "music/Sample_Band/Evening.mp3";
        // The duration is registered for the file the download will write, before the download
        // begins.
        ShadowMediaMetadataRetriever.addMetadata(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), MD5.getMD5(url) + ".mp3").getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ((IJSSinger) shadowOf(songs).getJavascriptInterface("xpk")).DowningMusic("7", "Evening", 7, url, "");
        // The library is destroyed right after the download starts, and the wait then shows that
        // the music manager still records the song under its URL.
        controller.pause().stop().destroy();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MusicManager.getInstance().getMusicInfo(url) != null;
            }
        });
    }

    /** The arguments of the page's first call of method (quoted ones unquoted). */
    public static String[] calls(String pageUrl, String method) throws Exception {
        // The page is fetched over HTTP from the content server and read whole, because the \A
        // delimiter makes next() return the entire stream.
        InputStream in = new URL(pageUrl).openStream();
        String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        in.close();
        // Only the first match is used, and the pattern stops at the first closing parenthesis;
        // xpk.DowningMusic('7','Evening',7,'u','') yields 7, Evening, 7, u and an empty string.
        Matcher call = Pattern.compile("xpk\\." + method + "\\(([^)]*)\\)").matcher(html);
        assertTrue(html, call.find());
        String[] args = call.group(1).split(",");
        for (int i = 0; i < args.length; i++) {
            // Strips one leading and one trailing single quote; a comma inside an argument would
            // already have split it, and spaces after commas stay.
            args[i] = args[i].replaceAll("^'|'$", "");
        }
        return args;
    }

    @Test
    public void songWhoseFileIsGoneLeavesTheListAndTheOthersStay() throws Exception {
        // A media store row for a file that does not exist; the list must still show just the two
        // real songs.
        ContentValues gone = new ContentValues();
        gone.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStorageDirectory(), "Music/gone.mp3").getPath());
        gone.put(MediaStore.MediaColumns.TITLE, "a_gone");
        gone.put("is_music", 1);
        // Inserted before the library opens, so the first scan of the local page already meets
        // this row.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, gone);
        Activity library = openLibrary();
        waitUntil(listShows(list(library, 0), "-;song_c;song_g;"));
    }
}
