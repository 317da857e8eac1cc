/*
 * Checks the camera preview view under Robolectric. Each test registers a back camera (id 0, 90
 * degrees) and a front camera (id 1, 270 degrees), puts the view on a fresh activity and calls its
 * surface callbacks by hand. It then drives the view through preview, camera switching and picture
 * saving. A picture test hands one NV21 frame to the camera's preview callback and polls until the
 * view stops taking a picture. It then reads the outcome from the single broadcast the application
 * sent. JPEG encoding goes through the registered YuvImage shadow.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * The android.hardware.Camera API used throughout is deprecated, so its warnings are suppressed.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvEncoder.class)
public class CameraCoderViewTest {

    private Activity activity;

    /**
     * ShadowCamera keeps camera info statically between tests, so it is cleared before ids 0 and 1
     * are registered again.
     */
    @Before
    public void setUpCameras() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The activity is built through setup so it is resumed and can take the view as its
        // content.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The view on the screen, its surface created, 100 ms later. */
    private CameraCoderView startPreview() {
        CameraCoderView view = new CameraCoderView(activity);
        activity.setContentView(view);
        // Runs the main looper's pending tasks so work the view posts on being attached has run
        // before the surface appears.
        shadowOf(Looper.getMainLooper()).idle();
        // The test relies on the SurfaceView being the view's first child.
        SurfaceView surfaceView = (SurfaceView) view.getChildAt(0);
        // The shadow's fake holder never creates a surface on its own, so each registered
        // callback's surfaceCreated is called here.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Advances the paused main looper clock by 100 ms so tasks the view posts with that much
        // delay after the surface appears have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view;
    }

    @Test
    public void startsThePreviewOnTheBackCamera() {
        CameraCoderView view = startPreview();

        assertNotNull(view.camera);
        // The back camera, id 0, is the one opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ShadowCamera camera = shadowOf(view.camera);
        assertTrue(camera.isPreviewing());
        assertNotNull(camera.getPreviewDisplay());
        // Matches the back camera's 90 degree orientation registered in setUpCameras.
        assertEquals(90, camera.getDisplayOrientation());
        // frames come back to the view at the camera's NV21 size
        assertEquals(640 * 480 * 3 / 2, camera.getAddedCallbackBuffers().get(0).length);
    }

    @Test
    public void switchesToTheNextCameraAndBack() {
        CameraCoderView view = startPreview();
        Camera first = view.camera;

        // With two cameras registered, switching goes from 0 to 1, and the camera in use before
        // must be released.
        assertTrue(view.switchCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(first).isReleased());
        assertTrue(shadowOf(view.camera).isPreviewing());

        // A second switch wraps around to id 0.
        assertTrue(view.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void savesAPictureFromThePreviewAtTheRequestedSize() throws Exception {
        CameraCoderView view = startPreview();

        // Asks for a picture 240 wide and 320 tall; it is only taken when the next frame arrives.
        assertTrue(view.takePicture(240, 320));
        Intent result = takeFrame(view);

        // getIntExtra defaults to 0 here, so a missing result extra fails; 1 marks a saved
        // picture.
        assertEquals(1, result.getIntExtra(PictureBroadcast.EXTRA_RESULT, 0));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only reads the JPEG header, giving width, height and MIME type without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(Paths.get(result.getStringExtra(PictureBroadcast.EXTRA_PATH)));
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        // a 640x480 frame turned upright for the 90 degree display
        assertEquals(240, options.outWidth);
        assertEquals(320, options.outHeight);
        // Once the save is done the picture request is cleared.
        assertFalse(view.isTakingPicture());
    }

    @Test
    public void savesThePreviewSizeWhenNoSizeIsAsked() throws Exception {
        CameraCoderView view = startPreview();

        // Size 0 by 0 keeps the frame's own size: the 640x480 preview turned upright is 480 wide
        // and 640 tall.
        assertTrue(view.takePicture(0, 0));
        Intent result = takeFrame(view);

        assertEquals(1, result.getIntExtra(PictureBroadcast.EXTRA_RESULT, 0));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getStringExtra(PictureBroadcast.EXTRA_PATH), options);
        assertEquals(480, options.outWidth);
        assertEquals(640, options.outHeight);
    }

    @Test
    public void aSaveWithoutACameraFreesTheNextPicture() throws Exception {
        CameraCoderView view = startPreview();
        assertTrue(view.takePicture(240, 320));
        // the frame arrives while an earlier save is still busy, so its save waits
        view.pictureRequest.setBusy(true);
        shadowOf(view.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        view.pictureRequest.setBusy(false);
        // the camera is closed before the waiting save runs
        view.releaseCamera();
        view.savePendingPicture();

        // The save finishes asynchronously, so the state is polled every 20 ms for up to 5 s; if
        // it never ends, the asserts below fail instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (view.isTakingPicture() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(view.isTakingPicture());
        assertFalse(view.isSaving());
    }

    @Test
    public void broadcastsAFailedSave() throws Exception {
        // the pictures folder cannot be written: a file stands where it should be
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Deleting the empty folder and creating a file at its path makes any write into it fail;
        // the && fails the assert if either step fails.
        assertTrue(pictures.delete() && pictures.createNewFile());
        CameraCoderView view = startPreview();

        assertTrue(view.takePicture(240, 320));
        Intent result = takeFrame(view);

        // -1 marks a failed save, and no path is broadcast.
        assertEquals(-1, result.getIntExtra(PictureBroadcast.EXTRA_RESULT, 0));
        assertNull(result.getStringExtra(PictureBroadcast.EXTRA_PATH));
        assertFalse(view.isTakingPicture());
    }

    /** Hands the view one preview frame, waits for the save and returns its broadcast. */
    private Intent takeFrame(CameraCoderView view) throws InterruptedException {
        // An NV21 frame takes 12 bits per pixel: 640 * 480 * 3 / 2 = 460800 bytes.
        shadowOf(view.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Waits up to 20 s for the view to leave the taking-picture state.
        long end = System.currentTimeMillis() + 20000;
        while (view.isTakingPicture() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Exactly one broadcast is expected: one save for the one frame.
        assertEquals(1, sent.size());
        assertEquals(PictureBroadcast.ACTION, sent.get(0).getAction());
        return sent.get(0);
    }
}
