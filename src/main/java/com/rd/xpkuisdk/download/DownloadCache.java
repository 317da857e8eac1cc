package com.rd.xpkuisdk.download;

import com.rd.xpkuisdk.utils.DirectoryUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * The lists fetched from the content server while the editor is open (style and font lists), each
 * fetched once by its address; clear() when the editor closes.
 */
public class DownloadCache {
    /**
     * Shared by every caller and keyed by the exact address string.
     */
    private static final HashMap<String, String> texts = new HashMap<String, String>();

    /** The text at the address (UTF-8), or null when it cannot be had. Not on the main thread. */
    public static synchronized String getText(String url) {
        String text = texts.get(url);
        // Failures are not stored, so the next call for the address tries again.
        if (text == null) {
            text = fetch(url);
            if (text != null) {
                texts.put(url, text);
            }
        }
        return text;
    }

    public static synchronized void clear() {
        texts.clear();
    }

    private static String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            // The lock is held for the whole fetch, so other getText and clear calls wait until it
            // ends.
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return DirectoryUtils.readText(connection.getInputStream());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Disconnects on every path, including a non-200 reply and a read failure.
                connection.disconnect();
            }
        }
    }
}
