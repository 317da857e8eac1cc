/*
 * Checks the media model objects without a render engine. It lays images out in a 640x360 frame
 * for fit, fill, rotation and crop. It also sends a mixed list of video, image, audio and
 * transition through a parcelled Intent and checks the edits that come back.
 */
package com.rd.xpk.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Parcel;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.transition.TransitionOverlap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaObjectTest {

    @Test
    public void imageLayoutGivesTheRendererItsRects() {
        // a 4:3 photo (ratio 1.33) in a 16:9 frame is pillarboxed, 479 wide; fill mode zooms it by 1.05
        ImageObject photo = new ImageObject("/p.jpg", 0, 800, 600);
        // The duration of 0 passed to the constructor comes back as 4000 ms.
        assertEquals(4000, photo.getDuration());
        photo.applyLayout(640, 360, null);
        // The 479 pixel wide picture is centred: (640 - 479) / 2 = 80.5, giving 80 to 559.
        assertEquals(new Rect(80, 0, 559, 360), photo.getSourceRect());
        // Zooming 479x360 by 1.05 gives about 503x378, centred at 68 to 571 and -9 to 369.
        assertEquals(new Rect(68, -9, 571, 369), photo.getOutputRect());
        photo.setFit(false);
        photo.applyLayout(640, 360, null);
        // With fit off, the source rect becomes the zoomed rect.
        assertEquals(new Rect(68, -9, 571, 369), photo.getSourceRect());

        // rotated a quarter turn it is portrait (0.56): full height, 202 wide, centred
        ImageObject rotated = new ImageObject("/r.jpg", 0, 1280, 720);
        rotated.setRotation(90);
        // A quarter turn swaps width and height, so the 1280 wide photo reports 720.
        assertEquals(720, rotated.getWidth());
        rotated.setFitMode(0);
        rotated.applyLayout(640, 360, null);
        // Full height 360 gives 360 * 720 / 1280 = 202.5, so 202 wide; centred, (640 - 202) / 2 =
        // 219, giving 219 to 421.
        assertEquals(new Rect(219, 0, 421, 360), rotated.getSourceRect());

        // a crop sets the aspect ratio
        ImageObject cropped = new ImageObject("/c.jpg", 0, 1280, 720);
        cropped.setRects(new Rect(0, 0, 360, 360), null);
        // A 360x360 crop gives an aspect ratio of 1 regardless of the 1280x720 source.
        assertEquals(1f, cropped.getAspectRatio(), 0.001f);
        assertEquals(1, cropped.getLayoutType());
        cropped.setFitMode(0);
        cropped.applyLayout(640, 360, null);
        // A 360 square centred in 640 starts at (640 - 360) / 2 = 140.
        assertEquals(new Rect(140, 0, 500, 360), cropped.getSourceRect());
    }

    @Test
    public void mediaListSurvivesAnIntent() {
        VideoObject video = new VideoObject("/v.mp4", 6000, 640, 360);
        video.setSpeed(2f);
        // At speed 2 the 1000 to 5000 ms range plays in (5000 - 1000) / 2 = 2000 ms, the duration
        // checked after the round trip.
        video.setTimeRange(1000, 5000);
        video.setMuted(true);
        video.addKeyframe(new Rect(-10, 0, 630, 360), 500);
        ImageObject image = new ImageObject("/i.jpg", 3000, 800, 600);
        image.setRotation(270);
        AudioObject audio = new AudioObject("/a.mp3", 9000);
        audio.setFactor(50);
        audio.setFadeInOut(200, 300);
        ArrayList<MediaObject> list = new ArrayList<MediaObject>();
        list.add(video);
        list.add(image);
        list.add(audio);
        // The transition refers to the same image twice; after the round trip its first clip still
        // has the image's path.
        list.add(new TransitionOverlap(image, image, 800));

        Intent intent = new Intent();
        intent.putExtra("extra_media_list", list);
        Parcel parcel = Parcel.obtain();
        // Writing the Intent to a Parcel and reading it back makes the extras really get
        // marshalled, not handed over as the same objects.
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the data just written.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The received extras are read with the class loader of the media classes.
        received.setExtrasClassLoader(MediaObject.class.getClassLoader());
        @SuppressWarnings("unchecked")
        ArrayList<MediaObject> back = (ArrayList<MediaObject>) received.getSerializableExtra("extra_media_list");

        VideoObject v = (VideoObject) back.get(0);
        assertEquals(2f, v.getSpeed(), 0f);
        assertEquals(2000, v.getDuration());
        assertEquals(1, v.getKeyframeCount());
        assertEquals(new Rect(-10, 0, 630, 360), v.getKeyframe(0).rect);
        assertTrue(v.hasKeyframes());
        assertEquals(1, v.getKeyframeCount());
        // The video's id is kept across the round trip.
        assertEquals(video.getId(), v.getId());
        ImageObject i = (ImageObject) back.get(1);
        // The 800x600 image rotated 270 degrees reports a width of 600.
        assertEquals(600, i.getWidth());
        assertEquals("/i.jpg", i.getDataSource());
        AudioObject a = (AudioObject) back.get(2);
        assertEquals(50, a.getFactor());
        assertEquals(300, a.getFadeOut());
        TransitionOverlap t = (TransitionOverlap) back.get(3);
        assertEquals(800, t.getDuration());
        assertTrue(t.getFirst().getDataSource().equals("/i.jpg"));
    }
}
