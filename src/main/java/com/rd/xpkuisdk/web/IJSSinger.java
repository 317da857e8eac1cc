package com.rd.xpkuisdk.web;

/**
 * What a singer's song list of the content server calls: use a song already downloaded, download
 * one.
 */
public interface IJSSinger {
    /**
     * Picks a song already downloaded.
     */
    void SelectedMusic(String url, String tag);

    /**
     * Asks for a song to be downloaded.
     */
    void DowningMusic(String musicId, String musicName, long downloadId, String downloadUrl, String tag);

    void FansListJump(String arg0);

    void DetailsInfo(String arg0);
}
