/*
 * Checks the SDK's start-up under Robolectric. Before XpkSdk.init the playback view refuses to be
 * built. After it, the root folder under the app's external files directory exists with its
 * working subfolders, the temp video path points inside temp, and the player can be created and
 * shown. SdkState's static gate is reset by reflection first, so the outcome does not depend on
 * which tests ran before.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.core.SdkState;
import com.rd.xpkuisdk.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class XpkSdkTest {

    @Test
    public void initMakesTheFoldersAndOpensThePlayer() throws Exception {
        // Another test of this run may have opened the engine's gate already: close it here.
        Field initialized = SdkState.class.getDeclaredField("initialized");
        // setAccessible lets the reflective write reach the field whatever its access; the field
        // is static, hence the null receiver.
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            new EnhancePlaybackView(activity, null);
            // fail throws an AssertionError, which is not a RuntimeException, so it escapes the
            // catch below and fails the test.
            fail("the player was created before XpkSdk.init");
        } catch (RuntimeException e) {
            assertEquals("Xpk SDK not initialized!", e.getMessage());
        }

        XpkSdk.init(activity);
        String root = FileUtils.getRootPath();
        assertTrue(root.startsWith(activity.getExternalFilesDir(null).getAbsolutePath()));
        for (String folder : new String[]{"temp", "cache", "assets", "images", "transition", "theme", "special"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }
        String videoPath = FileUtils.getTempVideoPath();
        // The temp path is only a name: the file itself is not created yet, as the next line
        // checks.
        assertEquals(new File(root, "temp").getAbsolutePath(), new File(videoPath).getParent());
        assertFalse(new File(videoPath).exists());
        activity.setContentView(new EnhancePlaybackView(activity, null));
    }
}
