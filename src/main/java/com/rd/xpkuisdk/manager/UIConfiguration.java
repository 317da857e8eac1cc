package com.rd.xpkuisdk.manager;

/**
 * What the host app chooses about the screens.
 */
public class UIConfiguration {
    /** 0 follows the device, 1 keeps the editor in portrait, 2 in landscape. */
    public int orientation = 0;
    /** 0 for the normal editor, 1 for the simple one. */
    public int editMode = 0;
    public boolean hideMusic = false;
    public boolean hidePartEdit = false;
    /** true: "add media" opens the host app's own album (through Navigator) instead of the SDK's. */
    public boolean useCustomAlbum = false;
    /** The content server's address, ending in "/": the online music, themes, transitions and styles. */
    public String contentServerUrl;
}
