/*
 * Builds each kind of transition between two 1280x720 image clips of 4000 ms. It adds first clip,
 * transition and second clip to an editor and prepares it, then checks the timing, fades and
 * rectangles the transition sets on its two halves. The overlap and blink tests check durations
 * and fades. The slide tests check that the first half leaves and the second enters by one frame
 * width or height. The media tests check that a missing file is refused and which half plays the
 * file.
 */
package com.rd.xpk.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;
import com.rd.xpk.editor.transition.TransitionCustomMedia;
import com.rd.xpk.editor.transition.TransitionDown;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.xpk.editor.transition.TransitionRight;
import com.rd.xpk.editor.transition.TransitionUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
public class TransitionTest {
    /**
     * The 640x360 frame that the prepared editor's rectangles are compared against.
     */
    private static final Rect FRAME = new Rect(0, 0, 640, 360);

    /** Two 1280x720 clips of 4000 ms joined by the transition, played on a 640x360 frame. */
    private Transition applied(Transition prototype) {
        // Uses a plain full-size image as the second clip.
        return applied(prototype, new ImageObject("/clips/b.jpg", 4000, 1280, 720));
    }

    private Transition applied(Transition prototype, ImageObject second) {
        ImageObject first = new ImageObject("/clips/a.jpg", 4000, 1280, 720);
        // The prototype's own clips are not the ones checked: createWith returns a transition
        // between first and second, as the data sources asserted below show.
        Transition transition = prototype.createWith(first, second);
        EnhanceVideoEditor editor = new EnhanceVideoEditor(RuntimeEnvironment.getApplication());
        editor.addMedia(first);
        editor.addMedia(transition);
        editor.addMedia(second);
        // Preparing the editor is what sets the rectangles and fades asserted in the tests.
        editor.prepare(false, 1, 30);
        return transition;
    }

    private static ImageObject image() {
        return new ImageObject("/clips/x.jpg", 4000, 1280, 720);
    }

    @Test
    public void fadesAndTiming() {
        Transition overlap = applied(new TransitionOverlap(image(), image(), 100));
        // An overlap asked for 100 ms comes out at 300 ms.
        assertEquals(300, overlap.getDuration());
        // The first clip starts at 4000 - 300 = 3700, so only its last 300 ms play in the
        // transition; the second ends at 300.
        assertEquals(3700, overlap.getFirst().getStartTime());
        assertEquals(300, overlap.getSecond().getEndTime());
        assertEquals(0, overlap.getFirst().getFadeIn());
        assertEquals(300, overlap.getFirst().getFadeOut());
        assertEquals(300, overlap.getSecond().getFadeIn());
        assertEquals(FRAME, overlap.getFirst().getSourceRect());

        for (Transition blink : new Transition[]{applied(new TransitionBlinkWhite(image(), image(), 500)),
                applied(new TransitionBlinkBlack(image(), image(), 500))}) {
            // Each blink's first half fades in and the second fades out over the full 500 ms.
            assertEquals(500, blink.getFirst().getFadeIn());
            assertEquals(500, blink.getSecond().getFadeOut());
            // The first half is a 1 pixel wide item with no data source.
            assertEquals(1, blink.getFirst().getWidth());
            assertEquals(null, blink.getFirst().getDataSource());
            assertEquals(FRAME, blink.getSecond().getSourceRect());
        }
    }

    @Test
    public void slidesMoveTheFirstOutAndTheSecondIn() {
        Transition left = applied(new TransitionLeft(image(), image(), 500));
        // Sliding left moves the first clip's output a full frame width to the left, -640 to 0.
        assertEquals(new Rect(-640, 0, 0, 360), left.getFirst().getOutputRect());
        // The second clip's source rect sits one frame to the right, 640 to 1280, and its output
        // rect is the frame.
        assertEquals(new Rect(640, 0, 1280, 360), left.getSecond().getSourceRect());
        assertEquals(FRAME, left.getSecond().getOutputRect());
        // a picture kept in the middle of the frame comes in and stops there
        ImageObject middle = new ImageObject("/clips/b.jpg", 4000, 1280, 720);
        middle.setRects(new Rect(160, 0, 480, 360), null, 0, 0);
        left = applied(new TransitionLeft(image(), image(), 500), middle);
        // The picture kept at 160 to 480 starts 640 further right, at 800 to 1120, and its output
        // rect stays at 160 to 480.
        assertEquals(new Rect(800, 0, 1120, 360), left.getSecond().getSourceRect());
        assertEquals(new Rect(160, 0, 480, 360), left.getSecond().getOutputRect());

        Transition right = applied(new TransitionRight(image(), image(), 500));
        // Sliding right mirrors the left case: the first goes out to 640 to 1280, the second comes
        // from -640 to 0.
        assertEquals(new Rect(640, 0, 1280, 360), right.getFirst().getOutputRect());
        assertEquals(new Rect(-640, 0, 0, 360), right.getSecond().getSourceRect());

        Transition up = applied(new TransitionUp(image(), image(), 500));
        // Vertical slides use the frame height of 360 instead of the width.
        assertEquals(new Rect(0, -360, 640, 0), up.getFirst().getOutputRect());
        assertEquals(new Rect(0, 360, 640, 720), up.getSecond().getSourceRect());

        Transition down = applied(new TransitionDown(image(), image(), 500));
        assertEquals(new Rect(0, 360, 640, 720), down.getFirst().getOutputRect());
        assertEquals(new Rect(0, -360, 640, 0), down.getSecond().getSourceRect());
        assertEquals(FRAME, down.getSecond().getOutputRect());
    }

    @Test
    public void mediaTransitionsPlayTheirFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        try {
            // The constructor refuses a file that does not exist with InvalidParameterException.
            new TransitionApng(image(), image(), new File(dir, "none.kxfx").getPath(), 500);
            fail();
        } catch (InvalidParameterException expected) {
            assertTrue(expected.getMessage().contains("not exists"));
        }
        File apng = new File(dir, "wind.kxfx");
        // An empty file is enough for the constructor; the transition's second half plays it while
        // the first keeps clip a.
        apng.createNewFile();
        Transition transition = applied(new TransitionApng(image(), image(), apng.getPath(), 500));
        assertEquals(apng.getPath(), transition.getSecond().getDataSource());
        assertEquals("/clips/a.jpg", transition.getFirst().getDataSource());

        File png = new File(dir, "intro.png");
        // Writes a real 64x36 PNG for the custom transition to play.
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Transition custom = applied(new TransitionCustomMedia(png.getPath(), image(), image(), 1000));
        assertEquals(png.getPath(), custom.getFirst().getDataSource());
        // The custom media plays as the first half for the transition's 1000 ms.
        assertEquals(1000, custom.getFirst().getDuration());
    }
}
