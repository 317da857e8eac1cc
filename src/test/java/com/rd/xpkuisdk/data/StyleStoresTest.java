/*
 * Exercises the style stores that persist across sessions, and the session's own lists. Special
 * styles saved by SpecialStyleData come back after close and init, and need an update only when
 * the server's timeUnix differs. SubtitleStyleStore parses the server's JSON list, returns the
 * icon package URL while the icons folder is absent, and keeps a downloaded style until its
 * version changes. FontStore keeps a font's path only while its file exists, and EditorSession
 * keeps copies of the lists it is given. setUp initializes the SDK before each test so the storage
 * folders exist.
 */
package com.rd.xpkuisdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rd.xpkuisdk.EditorSession;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.utils.DirectoryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * What the stores keep between editing sessions, and what the session keeps while one lasts.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleStoresTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        XpkSdk.init(app);
    }

    /**
     * Builds a server reply with two subtitle styles and the icon package; only the boxed style's
     * timeunix varies, so 5 matches the saved version and 6 is newer.
     */
    private static String list(long boxedVersion) {
        return "{\"code\":200,\"data\":[{\"name\":\"white\",\"caption\":\"http://h/white.zip\",\"timeunix\":5},"
                + "{\"name\":\"boxed\",\"caption\":\"http://h/boxed.zip\",\"timeunix\":" + boxedVersion + "}],"
                + "\"icon\":{\"name\":\"subtitle_icons\",\"caption\":\"http://h/icons.zip\"}}";
    }

    @Test
    public void stylesStayDownloadedUntilTheServerHasANewerVersion() throws Exception {
        SpecialStyleData data = SpecialStyleData.getInstance();
        data.init(app);
        WordGroup bubble = new WordGroup();
        bubble.name = "bubble";
        bubble.caption = "http://h/bubble.zip";
        bubble.timeUnix = 7;
        bubble.downloaded = true;
        bubble.localPath = DirectoryUtils.unzip("stubs/server/special/bubble.zip", app.getCacheDir().getPath());
        ArrayList<WordGroup> styles = new ArrayList<WordGroup>();
        styles.add(bubble);
        data.saveStyles(styles);
        // After close the in-memory list is empty; the next init reloads it from storage.
        data.close();
        assertTrue(data.getLocalStyles().isEmpty());
        data.init(app);
        WordGroup kept = data.getLocalStyles().get(0);
        // A style's id is its name's hashCode, which is also the key getGroup looks up below.
        assertEquals("bubble".hashCode(), kept.id);
        assertEquals(bubble.localPath, kept.localPath);
        assertEquals(4, kept.frames.size());
        // Both sides at timeUnix 7 need no update; moving the server side to 8 makes needsUpdate
        // true.
        assertFalse(data.needsUpdate(bubble, kept));
        bubble.timeUnix = 8;
        assertTrue(data.needsUpdate(bubble, kept));

        SubtitleStyleStore store = SubtitleStyleStore.getInstance();
        store.init(app);
        // With no icon folder on disk yet, update returns the icon package's URL for download.
        assertEquals("http://h/icons.zip", store.update(list(5)));
        WordGroup boxed = store.getGroup("boxed".hashCode());
        boxed.downloaded = true;
        boxed.localPath = DirectoryUtils.unzip("stubs/server/subtitle/boxed.zip", SubtitleStyleStore.getDirectory());
        store.save();
        store.close();
        store.init(app);
        assertEquals(1, store.getGroup("boxed".hashCode()).frames.size());
        // Once the icons folder exists, the same list gives null, since there is no icon package
        // left to fetch.
        new File(SubtitleStyleStore.getDirectory(), "subtitle_icons").mkdirs();
        assertNull(store.update(list(5)));
        assertTrue(store.getGroup("boxed".hashCode()).downloaded);
        // The style keeps its place in the server's order: boxed is second, at index 1.
        assertEquals(1, store.getStyles().indexOf(store.getGroup("boxed".hashCode())));
        store.update(list(6));
        assertFalse(store.getGroup("boxed".hashCode()).downloaded);
    }

    @Test
    public void fontsKeepTheirFilesAndTheSessionItsOwnLists() throws Exception {
        FontStore fonts = FontStore.getInstance();
        fonts.init(app);
        fonts.update("{\"code\":200,\"data\":[{\"name\":\"serif\",\"caption\":\"http://h/serif.ttf\"},"
                + "{\"name\":\"mono\",\"caption\":\"http://h/mono.ttf\"}]}");
        File file = new File(FontStore.getDirectory(), "serif.ttf");
        // An empty file is enough for the path to be kept across release and init.
        new FileOutputStream(file).close();
        fonts.setPath(fonts.getFonts().get(0), file.getPath());
        fonts.release();
        fonts.init(app);
        assertEquals(file.getPath(), fonts.getFonts().get(0).path);
        assertEquals("http://h/mono.ttf", fonts.getFonts().get(1).url);
        // With the file deleted, the next init clears the saved path back to null.
        file.delete();
        fonts.init(app);
        assertNull(fonts.getFonts().get(0).path);

        ArrayList<WordInfo> words = new ArrayList<WordInfo>();
        words.add(new WordInfo());
        EditorSession.getInstance().setSubtitles(words);
        EditorSession.getInstance().setWordEffects(words);
        // Clearing the caller's list afterwards leaves both session lists at one entry, so the
        // session holds its own copies.
        words.clear();
        assertEquals(1, EditorSession.getInstance().getSubtitles().size());
        assertEquals(1, EditorSession.getInstance().getWordEffects().size());
    }
}
