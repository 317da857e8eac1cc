/*
 * Holds one doodle's settings as plain fields, with setters for all but the id.
 */
package com.rd.xpkuisdk.model;

import com.rd.xpkuisdk.utils.DialogUtils;

/**
 * One doodle of the doodle panel: the picture drawn, its size, and when it shows (ms).
 */
public class DoodleEntity {
    /**
     * Taken from DialogUtils.generateId when the object is made, and never changed afterwards, as
     * there is no setter.
     */
    private final int id = DialogUtils.generateId();
    /**
     * startTime and endTime bound when the doodle shows. The setters store each as given, without
     * comparing one to the other.
     */
    private int startTime;
    private int endTime;
    private int width;
    private int height;
    private String imagePath;

    public int getId() {
        return id;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
