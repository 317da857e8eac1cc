package com.rd.xpkuisdk.web;

/**
 * What the content server's transition list calls: use a transition already downloaded, download
 * one, the download's progress.
 */
public interface IJSWebTransition {
    /**
     * Picks a transition already downloaded.
     */
    void useTheTranstion(String id, String fileName);

    /**
     * Asks for a transition to be downloaded.
     */
    void DownTranstion(String id, String name, String url, String thumbUrl);

    void progress1(String name, String id);
}
