/*
 * Collects the settings of one export in plain fields; none is checked, only the duration limit is
 * read back, and toString prints all seven.
 */
package com.rd.xpk.editor.modal;

/**
 * What an export is asked for: size, frame rate, bit rate, encoder and length limit.
 */
public class ExportParams {
    private int width;
    private int height;
    private int frameRate;
    private int bitRate;
    private boolean hardwareEncode;
    private boolean optimize;
    private int durationLimit;

    /**
     * Both values are kept as given; zero or negative sizes are not rejected.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /** In bits per second. */
    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setHardwareEncode(boolean hardwareEncode) {
        this.hardwareEncode = hardwareEncode;
    }

    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

    /** In microseconds; 0 is no limit. */
    public void setDurationLimit(int durationLimit) {
        // Stored as given; negative values are not rejected.
        this.durationLimit = durationLimit;
    }

    public int getDurationLimit() {
        return durationLimit;
    }

    @Override
    public String toString() {
        // %b prints true or false; rates and the limit appear as raw numbers without units.
        return String.format("size(%dx%d),frameRate(%d),bitRate(%d),hardwareEncode(%b),optimize(%b),durationLimit(%d)",
                width, height, frameRate, bitRate, hardwareEncode, optimize, durationLimit);
    }
}
