package com.rd.xpkuisdk;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.fragment.AudioClip;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.model.WordRange;

import java.util.ArrayList;

/**
 * What is being edited, shared by the editor screen and its panels until the editor closes.
 */
public class EditorSession {
    /** Width divided by height of the editor's preview, as last laid out. */
    public static double aspectRatio;
    private static EditorSession instance;

    private AudioObject music;
    private ArrayList<SubtitleEffectsObject> subtitleEffects = new ArrayList<SubtitleEffectsObject>();
    private int duration;
    private int mediaDuration;
    private double savedAspectRatio;
    private ArrayList<AudioClip> audioClips = new ArrayList<AudioClip>();
    private int themeHeadDuration;
    private int themeTailDuration;
    private int effectId;
    private ArrayList<WordInfo> subtitles = new ArrayList<WordInfo>();
    private ArrayList<WordInfo> wordEffects = new ArrayList<WordInfo>();
    private ArrayList<WordRange> wordRanges = new ArrayList<WordRange>();

    /**
     * Static synchronized, so it holds the same class lock as release. A session cleared there is
     * never handed out again.
     */
    public static synchronized EditorSession getInstance() {
        if (instance == null) {
            instance = new EditorSession();
        }
        return instance;
    }

    public AudioObject getMusic() {
        return music;
    }

    public void setMusic(AudioObject music) {
        this.music = music;
    }

    public void clearMusic() {
        music = null;
    }

    /**
     * The subtitles as the engine draws them.
     */
    public ArrayList<SubtitleEffectsObject> getSubtitleEffects() {
        // This is the session's live list, so the caller's changes to it are the session's.
        return subtitleEffects;
    }

    public void setSubtitleEffects(ArrayList<SubtitleEffectsObject> effects) {
        // A null is kept as an empty list, so this getter never returns null.
        subtitleEffects = effects != null ? effects : new ArrayList<SubtitleEffectsObject>();
    }

    /**
     * The length of the edited video in milliseconds.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The length of the clips alone in milliseconds.
     */
    public void setMediaDuration(int mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    /**
     * The voice-over clips as last saved by the dubbing panel.
     */
    public ArrayList<AudioClip> getAudioClips() {
        return audioClips;
    }

    public void setAudioClips(ArrayList<AudioClip> clips) {
        // The caller's list itself is kept, not a copy, and a null becomes an empty list.
        audioClips = clips != null ? clips : new ArrayList<AudioClip>();
    }

    /**
     * How long the theme's opening and closing parts last at the ends of the video, in ms (0: no
     * theme), where no voice-over or word effect may be added.
     */
    public int getThemeHeadDuration() {
        return themeHeadDuration;
    }

    public int getThemeTailDuration() {
        return themeTailDuration;
    }

    /** The theme's effect (0: no theme). */
    public void setEffectId(int effectId) {
        this.effectId = effectId;
    }

    /** How long the theme's opening part lasts, in ms (0: no theme). */
    public void setEffectDuration(int duration) {
        themeHeadDuration = duration;
    }

    /**
     * The subtitles as last saved by the subtitle panel: a list of its own, holding the words given.
     */
    public ArrayList<WordInfo> getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(ArrayList<WordInfo> words) {
        // The session keeps a list of its own, so later changes to the panel's list don't reach
        // it. The WordInfo objects themselves are shared.
        subtitles = words != null ? new ArrayList<WordInfo>(words) : new ArrayList<WordInfo>();
    }

    /**
     * The word effects as last saved by the word-effect panel: a list of its own, holding the words
     * given.
     */
    public ArrayList<WordInfo> getWordEffects() {
        return wordEffects;
    }

    public void setWordEffects(ArrayList<WordInfo> words) {
        wordEffects = words != null ? new ArrayList<WordInfo>(words) : new ArrayList<WordInfo>();
    }

    /**
     * The word effects as the engine draws them.
     */
    public ArrayList<WordRange> getWordRanges() {
        return wordRanges;
    }

    public void setWordRanges(ArrayList<WordRange> ranges) {
        // The caller's list itself is kept, and a null becomes an empty list.
        wordRanges = ranges != null ? ranges : new ArrayList<WordRange>();
    }

    public void saveAspectRatio(double ratio) {
        savedAspectRatio = ratio;
    }

    /**
     * Ends the session: the next getInstance starts an empty one.
     */
    public void release() {
        synchronized (EditorSession.class) {
            // Only the current session clears the singleton. Releasing a stale session leaves a
            // newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
