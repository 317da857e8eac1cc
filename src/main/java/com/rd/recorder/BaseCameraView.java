package com.rd.recorder;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.recorder.config.RecorderConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A camera preview: opens the camera (android.hardware.Camera), sets its parameters and
 * orientation, and keeps the state of a picture requested from the preview. Subclasses show the
 * preview and save the picture.
 */
@SuppressWarnings("deprecation")
abstract class BaseCameraView extends FrameLayout implements Handler.Callback {

    private static final String TAG = "BaseCameraView";

    protected Camera camera;

    protected int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    protected int displayOrientation;

    /** Set while switchCamera reopens the camera. */
    protected boolean switchingCamera;

    protected boolean filterEnabled;

    /** Whether the preview may run: false once the surface is gone. */
    protected boolean previewEnabled;

    protected ICustomData customData;

    protected final FrameProcessor frameProcessor = new FrameProcessor();

    protected ZoomController zoomController;

    protected final PictureRequest pictureRequest = new PictureRequest();

    /** Video 640x480 at 30 fps; the preview size follows the camera. */
    private final RecorderConfig config = new RecorderConfig(640, 480, 30);

    /** Set from takePicture until the picture is saved or has failed. */
    private volatile boolean locked;

    BaseCameraView(Context context) {
        super(context);
    }

    public abstract void setCustomData(ICustomData data);

    public abstract void onPrepared();

    public abstract void onStop();

    /** Shows the preview of the open camera. */
    protected abstract void startCameraPreview() throws IOException;

    protected abstract void updateOrientation();

    protected abstract boolean startRecordingVideo();

    public abstract boolean switchCamera();

    protected abstract int[] getOutputSize();

    public abstract List<String> getSupportedColorEffects();

    protected abstract void savePendingPicture();

    public abstract void setPreviewVisible(boolean visible);

    /**
     * Asks for a picture from the next preview frame, scaled to cover width x height. The result
     * is broadcast (PictureBroadcast). False while another picture is pending or no camera is open.
     */
    public boolean takePicture(int width, int height) {
        // The check and the request are set under one lock, so two callers can't both pass the
        // check. locked is volatile, so isTakingPicture sees it without the lock.
        synchronized (this) {
            if (camera == null || isTakingPicture())
                return false;
            pictureRequest.width = width;
            pictureRequest.height = height;
            pictureRequest.notifyResult = true;
            // Stays set until the picture is saved or has failed, so every later call returns
            // false until then.
            setLocked(true);
        }
        return true;
    }

    protected boolean isTakingPicture() {
        return locked;
    }

    protected void setLocked(boolean locked) {
        this.locked = locked;
    }

    protected boolean isSaving() {
        return pictureRequest.isBusy();
    }

    protected RecorderConfig getConfig() {
        return config;
    }

    protected int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    protected boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** The angle that shows the camera's picture upright on the display as it is turned now. */
    protected int computeDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0 to 3, in quarter turns, so this is 0, 90, 180 or 270.
        int degrees = wm.getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's picture is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: a sensor at 90 with the display at 0 gives 90. With the display at 270 it gives
        // (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /** Opens the camera cameraId and starts its preview, if the preview may run. */
    protected boolean prepareCamera() {
        // An open camera is kept and not reopened. With no camera and the preview not allowed, the
        // result is false.
        if (camera != null || !previewEnabled)
            return camera != null;
        try {
            camera = Camera.open(cameraId);
            // Parameters go in before the preview starts, because the preview size can't be
            // changed while the preview runs.
            initParameters();
            initPreview();
            startCameraPreview();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "camera " + cameraId + " not opened", e);
            releaseCamera();
            return false;
        }
    }

    /** NV21 preview frames at the supported size nearest the video size. */
    protected void initParameters() {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // The distance is the sum of the width and height differences; on a tie the first size
            // listed wins. Example for 640x480: 720x480 scores 80 and 640x360 scores 120.
            if (best == null || distance(size) < distance(best))
                best = size;
        }
        if (best != null)
            parameters.setPreviewSize(best.width, best.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // The config holds the size the camera reports. That is the default size when no supported
        // size was listed.
        refreshParameters();
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - config.getVideoWidth()) + Math.abs(size.height - config.getVideoHeight());
    }

    /** Reads back the preview size the camera runs at. */
    protected void refreshParameters() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        config.setPreviewSize(size.width, size.height);
    }

    protected void initPreview() {
        setKeepScreenOn(true);
    }

    /** The camera's parameters with continuous focus where the camera has it. */
    protected Camera.Parameters getSettings() {
        if (camera == null)
            return null;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        // The parameters are returned but not applied; applySettings applies them.
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        return parameters;
    }

    protected void applySettings(Camera.Parameters settings) {
        if (camera != null && settings != null)
            camera.setParameters(settings);
    }

    /** Focuses once, where the camera focuses on request. */
    protected void autoFocus() {
        if (camera == null)
            return;
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        // Only cameras that list FOCUS_MODE_AUTO are asked. With a null callback there is no
        // result to wait for.
        if (modes == null || !modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            return;
        try {
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            Log.w(TAG, "autoFocus failed", e);
        }
    }

    /** 1: the front camera's frames are mirrored; 0: as they come. */
    protected int getProcessMode() {
        return isFrontCamera() ? 1 : 0;
    }

    protected void startFilter() {
        frameProcessor.enabled = true;
    }

    protected void releaseProcessor() {
        frameProcessor.enabled = false;
        // Dropping the frame frees its buffer; the next processFrame allocates a new one.
        frameProcessor.frame = null;
    }

    protected void releaseCamera() {
        if (camera != null) {
            // The preview stops and the frame callback is cleared before release. camera is then
            // null, so prepareCamera can open it again.
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        // Cleared even when no camera was open.
        setKeepScreenOn(false);
    }

    public void release() {
        releaseCamera();
        releaseProcessor();
    }

    /** A new JPEG file in the app's pictures folder. */
    protected String createPicturePath() {
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The name comes from the current time in ms, as IMG_<millis>.jpg.
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // No message is handled here.
        return false;
    }

    /** Hands preview frames to the filter: keeps the latest one while enabled. */
    static class FrameProcessor {
        private boolean enabled;
        private int processMode;
        private RecorderConfig config;
        private byte[] frame;

        void processFrame(byte[] data) {
            // The buffer is reused while frames keep the same length and reallocated when the size
            // changes. The data is copied, so the caller's array can be reused.
            if (frame == null || frame.length != data.length)
                frame = new byte[data.length];
            System.arraycopy(data, 0, frame, 0, data.length);
        }

        boolean isEnabled() {
            return enabled;
        }

        void setProcessMode(int processMode) {
            this.processMode = processMode;
        }

        void setConfig(RecorderConfig config) {
            this.config = config;
        }
    }

    interface ZoomController {
        void setMainCamera(Camera camera);

        void initializeZoom();
    }

    /** The picture asked for from the preview. */
    static class PictureRequest {
        /**
         * Volatile because it is read and set from more than one thread.
         */
        private volatile boolean busy;
        boolean notifyResult;
        /**
         * JPEG quality on the 0-100 scale of BitmapUtils.save.
         */
        int quality = 80;
        int width;
        int height;

        boolean isBusy() {
            return busy;
        }

        void setBusy(boolean busy) {
            this.busy = busy;
        }
    }
}
