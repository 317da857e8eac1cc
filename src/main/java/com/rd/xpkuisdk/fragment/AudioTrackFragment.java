package com.rd.xpkuisdk.fragment;

import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The multi-track music panel: music clips along the timeline, kept or put back when the editing
 * ends. (The editor names it, with the members below, but does not open it.)
 */
public class AudioTrackFragment extends BaseDoodleFragment {
    private ArrayList<MediaObject> tracks = new ArrayList<MediaObject>();
    private ArrayList<MediaObject> savedTracks = new ArrayList<MediaObject>();
    private int position;

    /** The player's position in ms. */
    public void setProgress(int position) {
        this.position = position;
    }

    public List<MediaObject> getAudioObjects() {
        return tracks;
    }

    public boolean isModified() {
        // Compared element by element with MediaObject's equals, in order.
        return !tracks.equals(savedTracks);
    }

    /** save: keep the tracks as they are; else put back those kept last. */
    public void finishEdit(boolean save) {
        if (save) {
            // Copies the list, not its clips; a clip changed in place later changes the kept state
            // too.
            savedTracks = new ArrayList<MediaObject>(tracks);
        } else {
            // A fresh list, so later edits do not touch the kept one.
            tracks = new ArrayList<MediaObject>(savedTracks);
        }
    }
}
