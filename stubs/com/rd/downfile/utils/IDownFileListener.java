/*
 * Replacement for the maker's download library (com.rd.downfile, not part of this project): what a
 * download tells its caller, on the download's own thread.
 */
package com.rd.downfile.utils;

public interface IDownFileListener {
    /** percent: 0 to 100, told each time it grows. */
    void onProgress(long id, int percent);

    /** The download was cancelled or failed; no file is left. */
    void Canceled(long id);

    /** path: the downloaded file. */
    void Finished(long id, String path);
}
