package com.rd.recorder.config;

/**
 * What the recorder records: the video size and frame rate it is given, and the preview size the
 * camera runs at (in the camera's own orientation, landscape).
 */
public class RecorderConfig {
    private final int videoWidth;
    private final int videoHeight;
    private final int frameRate;
    /**
     * 0 until setPreviewSize. The video size and frame rate are fixed by the constructor.
     */
    private int previewWidth;
    private int previewHeight;

    public RecorderConfig(int videoWidth, int videoHeight, int frameRate) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.frameRate = frameRate;
    }

    /**
     * Values as the camera reports them, not swapped for a portrait display.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
