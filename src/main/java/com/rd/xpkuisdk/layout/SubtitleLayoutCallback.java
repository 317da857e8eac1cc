package com.rd.xpkuisdk.layout;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;

/**
 * Told once the subtitles are laid out: one picture per subtitle. It may be told on a background
 * thread.
 */
public interface SubtitleLayoutCallback {
    /**
     * Anything touching views from here must be passed to the main thread.
     */
    void onComplete(ArrayList<SubtitleEffectsObject> effects);
}
