/*
 * Tests the split panel inside a host activity, without the editor. The range 1000–5000 ms of
 * video_bars.mp4 is loaded, and splits are tried at three timeline positions. The thumbnail strip
 * is polled until its segments exist, because splitting works on them. The host keeps the pieces
 * of the last accepted split in splitPieces and the confirmed result in confirmedPieces. A piece
 * shorter than the panel's minimum is refused with a toast, leaving the state unchanged.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.ui.VideoThumbNailView;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoSplitPanelTest {

    @Test
    public void tooShortPieceIsRefusedAndASplitGivesTwoClipsWithTheirRanges() throws Exception {
        // The SDK and the test media must be installed before createMediaObject reads the file.
        XpkSdk.init(RuntimeEnvironment.getApplication());
        TestMedia.install(RuntimeEnvironment.getApplication());
        VideoObject clip = (VideoObject) EnhanceVideoEditor.createMediaObject(
                new File(Environment.getExternalStorageDirectory(), "Movies/video_bars.mp4").getPath());
        clip.setTimeRange(1000, 5000);
        SplitPanelHostActivity host = Robolectric.buildActivity(SplitPanelHostActivity.class).setup().get();
        host.panel.setSource(ClipScreensTest.videoOb(clip));
        final VideoThumbNailView strip = (VideoThumbNailView) host.findViewById(R.id.split_videoview);
        EditorPanelTestBase.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Segments are built off the main thread, so the strip is polled instead of idling
                // the looper once.
                return !strip.getSegments().isEmpty();
            }
        });
        // Runs what the segment work posted back to the main thread before the timeline is
        // scrolled.
        shadowOf(Looper.getMainLooper()).idle();
        TimelineHorizontalScrollView timeline = (TimelineHorizontalScrollView) host.findViewById(R.id.priview_edit_split);
        String tooShort = host.getString(R.string.split_duration_too_low);

        // 100 ms into the clip: the first piece would be too short (a strip of 100 px a second)
        timeline.scrollToPosition(10, false);
        host.findViewById(R.id.prepare_split).performClick();
        assertEquals(tooShort, ShadowToast.getTextOfLatestToast());
        // A refused split records no pieces.
        assertNull(host.splitPieces);

        // 2 s in: two clips, each with its part of the clip's range in the source
        timeline.scrollToPosition(200, false);
        host.findViewById(R.id.prepare_split).performClick();
        assertEquals(2, host.splitPieces.size());
        // The cut is 2000 ms into a clip that starts at 1000 ms in its source, so the first piece
        // ends at 3000 in source time.
        assertEquals(3000, host.splitPieces.get(0).getEndTime());

        // 100 ms into the second piece: too short again
        ShadowToast.reset();
        timeline.scrollToPosition(210, false);
        host.findViewById(R.id.prepare_split).performClick();
        assertEquals(tooShort, ShadowToast.getTextOfLatestToast());
        // The refused split leaves the strip with the two segments from before.
        assertEquals(2, strip.getSegments().size());

        host.findViewById(R.id.public_menu_sure).performClick();
        ArrayList<VideoObject> pieces = host.confirmedPieces;
        assertEquals(2, pieces.size());
        assertEquals(1000, pieces.get(0).getStartTime());
        assertEquals(3000, pieces.get(0).getEndTime());
        assertEquals(3000, pieces.get(1).getStartTime());
        assertEquals(5000, pieces.get(1).getEndTime());
        // Confirming ends the panel's editing state.
        assertEquals(false, host.panel.isEditing());
    }
}
