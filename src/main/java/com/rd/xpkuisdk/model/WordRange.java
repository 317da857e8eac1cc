package com.rd.xpkuisdk.model;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One word effect as the engine shows it: the pictures of its frames, each for its own time slot,
 * within the word's time range.
 */
public class WordRange {
    /**
     * The word's time range, fixed once made.
     */
    private final int start;
    private final int end;
    private final ArrayList<SubtitleEffectsObject> objects = new ArrayList<SubtitleEffectsObject>();

    public WordRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Adds are locked on this object; getSpecialObjects hands out the list itself, not a copy.
     */
    public synchronized void addEffect(SubtitleEffectsObject effect) {
        objects.add(effect);
    }

    public synchronized void addEffects(Collection<SubtitleEffectsObject> effects) {
        objects.addAll(effects);
    }

    public ArrayList<SubtitleEffectsObject> getSpecialObjects() {
        return objects;
    }
}
