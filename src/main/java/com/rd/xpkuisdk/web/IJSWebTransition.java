package com.rd.xpkuisdk.web;

/**
 * What the content server's transition list calls: use a transition already downloaded, download
 * one, the download's progress.
 */
public interface IJSWebTransition {
    void useTheTranstion(String id, String fileName);

    void DownTranstion(String name, String id, String pic_img, String mp3_time);

    void progress1(String name, String id);
}
