/*
 * Replacement for the maker's download library (com.rd.downfile, not part of this project): one
 * HTTP GET on a background thread, written to the device's Download folder under a name made from
 * the URL (its MD5) and the given extension, with the progress told as it grows.
 */
package com.rd.downfile.utils;

import android.os.Environment;

import com.rd.http.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadUtils {
    private final long id;
    private final String url;
    private final String extension;
    private volatile boolean cancelled;

    /** extension: "mp3", "zip" or ".zip" */
    public DownLoadUtils(long id, String url, String extension) {
        this.id = id;
        this.url = url;
        this.extension = extension.startsWith(".") ? extension : "." + extension;
    }

    /** Starts the download; the listener hears of it on the download's thread. */
    public void DownFile(final IDownFileListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(dir, MD5.getMD5(url) + extension);
                File part = new File(dir, file.getName() + ".part");
                try {
                    dir.mkdirs();
                    download(part, listener);
                } catch (IOException e) {
                    cancelled = true;
                }
                if (cancelled || !part.renameTo(file)) {
                    part.delete();
                    listener.Canceled(id);
                } else {
                    listener.Finished(id, file.getAbsolutePath());
                }
            }
        }, "download-" + id).start();
    }

    /** Stops the download at its next read. */
    public void setCancel() {
        cancelled = true;
    }

    private void download(File part, IDownFileListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int now = length > 0 ? (int) (done * 100 / length) : 0;
                    if (now > percent) {
                        percent = now;
                        listener.onProgress(id, percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
