package com.rd.xpkuisdk.layout;

import com.rd.xpkuisdk.model.WordRange;

import java.util.ArrayList;

/**
 * Told once the word effects are laid out: one range per word, holding its pictures. It may be
 * told on a background thread.
 */
public interface LayoutCallback {
    /**
     * Anything touching views from here must be passed to the main thread.
     */
    void onComplete(ArrayList<WordRange> ranges);
}
