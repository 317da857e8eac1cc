package com.rd.xpkuisdk.web;

/**
 * What the content server's theme list calls: download a theme, use one already downloaded.
 */
public interface IJSTheme {
    /**
     * Asks for a theme to be downloaded.
     */
    void DownTheme(String downloadId, String id, String url);

    /**
     * Picks a theme already downloaded.
     */
    void useTheTheme(String id, String fileName);
}
