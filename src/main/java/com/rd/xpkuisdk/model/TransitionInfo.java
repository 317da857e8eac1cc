package com.rd.xpkuisdk.model;

/**
 * A transition of the content server: its id and name there, its package's address, and once
 * downloaded the zip, the folder it was unpacked to, its icon and its APNG file (.kxfx).
 */
public class TransitionInfo {
    /**
     * id and transitionName as the server lists them.
     */
    private long id;
    private String transitionName;
    /**
     * The package's address. zipPath is where it was saved, and path is the folder it was unpacked
     * into.
     */
    private String url;
    private String thumbUrl;
    private String zipPath;
    private String path;
    private String iconPath;
    private String projectPath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTransitionName() {
        return transitionName;
    }

    public void setTransitionName(String transitionName) {
        this.transitionName = transitionName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /** The downloaded package. */
    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /** The APNG file that TransitionApng plays. */
    public String getProjectPath() {
        return projectPath;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }
}
