package com.rd.xpkuisdk.web;

/**
 * What the content server's singer list calls: open a singer's song list.
 */
public interface IJSWebMusic {
    /**
     * url: the song list page to open.
     */
    void PersonalMusic(String url);
}
