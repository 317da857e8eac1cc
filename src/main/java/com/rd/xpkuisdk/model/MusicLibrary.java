/*
 * Gathers songs into one list that callers read and edit by position. listKnown merges three
 * sources: media database rows flagged as music (sorted by title), then TrackManager's remembered
 * tracks, then MusicManager's downloads. The first entry for each path is kept. load either holds
 * that merged list or, in scan mode 2, walks folders recursively and holds only audio files not
 * yet known, then hands them to TrackManager. A context must be set, by constructor or attach,
 * before load, because listKnown queries its content resolver.
 */
package com.rd.xpkuisdk.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.manager.MusicManager;
import com.rd.xpkuisdk.manager.TrackManager;
import com.rd.xpkuisdk.utils.ScanDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The songs on the device (LocalTrack): those of its media database, those scans found and those
 * downloaded; and the scans that look for more.
 */
public class MusicLibrary {
    /**
     * isSong matches these against the lowercased name's end, so "Song.MP3" counts too.
     */
    private static final String[] EXTENSIONS = {".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac", ".amr"};
    private final ArrayList<LocalTrack> tracks = new ArrayList<LocalTrack>();
    private Context context;
    /**
     * Volatile so that a cancel written by another thread is seen by the thread running load.
     */
    private volatile boolean scanCancelled;
    private ScanDialog scanDialog;

    public MusicLibrary() {
    }

    public MusicLibrary(Context context) {
        this.context = context;
    }

    public void attach(FragmentActivity activity) {
        context = activity;
    }

    /** Stops a running scan at its next folder. */
    public void setScanCancelled(boolean cancelled) {
        scanCancelled = cancelled;
    }

    /** The dialog that shows the next scan's progress and result. */
    public void setScanDialog(ScanDialog dialog) {
        scanDialog = dialog;
    }

    /**
     * Runs off the main thread. scanMode 2: scans the folders (null: the whole storage) for songs
     * the device does not know yet, remembers them (TrackManager) and holds them; any other mode:
     * holds every known song.
     */
    public void load(int scanMode, ArrayList<String> folders) {
        ArrayList<LocalTrack> known = listKnown();
        // Cleared before either branch, so songs of an earlier load never remain.
        tracks.clear();
        if (scanMode != 2) {
            tracks.addAll(known);
            return;
        }
        // scan adds each new file's path here too, so a file reached twice through overlapping
        // folders is taken once.
        HashSet<String> knownPaths = new HashSet<String>();
        for (LocalTrack track : known) {
            knownPaths.add(track.getPath());
        }
        // Reset so an earlier cancel doesn't stop this scan; a cancel set before load starts is
        // therefore lost.
        scanCancelled = false;
        if (folders == null) {
            folders = new ArrayList<String>();
            folders.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        for (String folder : folders) {
            scan(new File(folder), knownPaths);
        }
        // Runs even after a cancel, saving whatever was found before it; only new songs are
        // passed, and listKnown picks them up later.
        if (!tracks.isEmpty()) {
            TrackManager.getInstance().addTracks(tracks);
        }
        if (scanDialog != null && !scanCancelled) {
            scanDialog.onScanFinished(tracks.size());
        }
    }

    public int size() {
        return tracks.size();
    }

    public Object get(int index) {
        return tracks.get(index);
    }

    public void removeAt(int index) {
        tracks.remove(index);
    }

    private ArrayList<LocalTrack> listKnown() {
        ArrayList<LocalTrack> list = new ArrayList<LocalTrack>();
        HashSet<String> paths = new HashSet<String>();
        // Columns are read by index below: 0 path, 1 title, 2 artist, 3 album, 4 duration.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, "artist", "album",
                        MediaStore.MediaColumns.DURATION},
                "is_music != 0", null, MediaStore.MediaColumns.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // add returns false for a path already seen, so the source read first wins: media
                // database, then TrackManager, then downloads.
                if (paths.add(cursor.getString(0))) {
                    list.add(new LocalTrack(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getLong(4)));
                }
            }
            cursor.close();
        }
        for (LocalTrack track : TrackManager.getInstance().getTracks()) {
            if (paths.add(track.getPath())) {
                list.add(track);
            }
        }
        for (DownloadMusicInfo song : MusicManager.getInstance().getMusicList()) {
            if (paths.add(song.getPath())) {
                list.add(new LocalTrack(song.getPath(), song.getName(), null, null, song.getDuration()));
            }
        }
        return list;
    }

    private void scan(File folder, HashSet<String> knownPaths) {
        File[] files = folder.listFiles();
        // Cancellation is checked once per folder, so a folder in progress finishes its files
        // while its subfolders return at once; a null listing means not a readable folder.
        if (scanCancelled || files == null) {
            return;
        }
        if (scanDialog != null) {
            scanDialog.onScanProgress(folder.getAbsolutePath());
        }
        for (File file : files) {
            String name = file.getName();
            // A leading dot skips hidden files and whole hidden folders.
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, knownPaths);
            } else if (isSong(name) && knownPaths.add(file.getAbsolutePath())) {
                MediaObject media = EnhanceVideoEditor.createMediaObject(file.getAbsolutePath());
                if (media != null) {
                    // isSong guarantees a dot, so lastIndexOf is never -1; "a.b.mp3" gives the
                    // title "a.b".
                    LocalTrack track = new LocalTrack(file.getAbsolutePath(), name.substring(0, name.lastIndexOf('.')),
                            null, null, media.getDuration());
                    tracks.add(track);
                }
            }
        }
    }

    private static boolean isSong(String name) {
        // Locale.US keeps lowercasing independent of the device's language.
        String lower = name.toLowerCase(Locale.US);
        for (String extension : EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
