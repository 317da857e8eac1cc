package com.rd.xpkuisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpkuisdk.EditorSession;
import com.rd.xpkuisdk.MoreMusicActivity;
import com.rd.xpkuisdk.MoreMusicActivityTest;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.TestMedia;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.manager.MusicStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MusicEditFragmentTest {
    private MusicPanelHost host;

    @Before
    public void setUp() throws Exception {
        XpkSdk.init(RuntimeEnvironment.getApplication());
        TestMedia.install(RuntimeEnvironment.getApplication());
        EditorSession.getInstance().release();
        host = Robolectric.buildActivity(MusicPanelHost.class).setup().get();
    }

    private ShadowActivity.IntentForResult openLibrary() {
        host.panel.getView().findViewById(R.id.ivMusicLibrary).performClick();
        return shadowOf(host).getNextStartedActivityForResult();
    }

    @Test
    public void libraryButtonOpensTheMusicLibrary() {
        ShadowActivity.IntentForResult started = openLibrary();
        assertEquals(MoreMusicActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0xe2, started.requestCode);
        assertEquals(1, started.intent.getIntExtra("type", 0));
    }

    @Test
    public void songChosenInTheLibraryBecomesTheSoundtrack() throws Exception {
        ShadowActivity.IntentForResult started = openLibrary();
        Activity library = Robolectric.buildActivity(MoreMusicActivity.class, started.intent).setup().get();
        ListView list = MoreMusicActivityTest.list(library, 0);
        MoreMusicActivityTest.waitUntil(MoreMusicActivityTest.listShows(list, "-;song_c;song_g;"));
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(2).findViewById(R.id.item_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(library.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());

        final String song = new File(Environment.getExternalStorageDirectory(), "Music/song_g.mp3").getPath();
        MoreMusicActivityTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AudioObject music = EditorSession.getInstance().getMusic();
                return music != null && song.equals(music.getDataSource());
            }
        });
        assertEquals("song_g", ((TextView) host.panel.getView().findViewById(R.id.tvMusicName)).getText());
        // the whole song, as the library's range bar gave it
        assertEquals(EnhanceVideoEditor.createMediaObject(song).getDuration(), EditorSession.getInstance().getMusic().getEndTime());
        assertEquals(song, MusicStore.getInstance().getHistory().get(0).getPath());
    }
}
