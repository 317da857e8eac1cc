package com.rd.xpkuisdk.download;

import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;

import java.util.HashMap;

/**
 * The word-effect style packages being downloaded, by their ids, so that a style is fetched once
 * at a time and the editor can stop them all when it closes.
 */
public class SpecialDownloader {
    private static SpecialDownloader instance;
    /**
     * Kept per instance, so each downloader subclass has its own ids.
     */
    private final HashMap<Long, DownLoadUtils> running = new HashMap<Long, DownLoadUtils>();

    /**
     * Protected so a subclass can keep its own instance and map.
     */
    protected SpecialDownloader() {
    }

    public static synchronized SpecialDownloader getInstance() {
        if (instance == null) {
            instance = new SpecialDownloader();
        }
        return instance;
    }

    public synchronized boolean isDownloading(long id) {
        return running.containsKey(id);
    }

    /**
     * Fetches url into a file ending in ext; the listener hears of it on the download's thread.
     * Nothing happens while the same id is being fetched.
     */
    public synchronized void download(final long id, String url, String ext, final IDownFileListener listener) {
        if (running.containsKey(id)) {
            return;
        }
        DownLoadUtils download = new DownLoadUtils(id, url, ext);
        // Registered before the download starts, so a repeated call for the id is ignored from
        // here on.
        running.put(id, download);
        download.DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int percent) {
                listener.onProgress(id, percent);
            }

            @Override
            public void Canceled(long id) {
                // Forgotten before the listener hears, so the listener may start the same id
                // again.
                forget(id);
                listener.Canceled(id);
            }

            @Override
            public void Finished(long id, String path) {
                forget(id);
                listener.Finished(id, path);
            }
        });
    }

    private synchronized void forget(long id) {
        running.remove(id);
    }

    public synchronized void cancelAll() {
        // The maps are emptied at once; the Canceled callbacks that follow find nothing left to
        // remove.
        for (DownLoadUtils download : running.values()) {
            download.setCancel();
        }
        running.clear();
    }
}
