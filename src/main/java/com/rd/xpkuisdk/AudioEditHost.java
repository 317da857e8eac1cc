package com.rd.xpkuisdk;

import android.graphics.RectF;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.List;

/**
 * What the editor screen offers its panels: its player, and the clips it previews.
 */
public interface AudioEditHost {

    /**
     * Previews the given objects in place of everything the editor holds.
     */
    void refreshMedia(boolean keepRatio, List<MediaObject> objects);

    /**
     * Rebuilds the preview from what the editor holds; audioOnly: only the sound changed.
     */
    void refreshMedia(boolean audioOnly);

    /**
     * Starts playing from the current position.
     */
    void startPlayback();

    /**
     * Pauses and shows the play icon.
     */
    void updatePlayIcon();

    void seekTo(int msec);

    int getPlaybackPosition();

    /**
     * Stops and goes back to the start.
     */
    void pausePlayback();

    boolean isPlaying();

    /**
     * Plays with the given filter.
     */
    void playFrom(int filter);

    int getDuration();

    /**
     * Adds a listener for the player's events.
     */
    void addPlaybackListener(PlayerListener listener);

    /**
     * The listener given to addPlaybackListener.
     */
    void removePlaybackListener(PlayerListener listener);

    List<ImageObject> getImageObjects();

    void hideLoading();

    EnhanceVideoEditor getEditor();

    interface PlayerListener {
        void onPrepared();

        void onCompletion();

        void onProgress(int position, int duration);
    }

    /**
     * Told where a panel's editable area lies over the preview, or that there is none.
     */
    interface PreviewCallback {
        /**
         * previewRect has meaning only when visible is true.
         */
        void setPreviewRect(boolean visible, RectF previewRect);
    }
}
