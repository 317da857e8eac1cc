package com.rd.xpkuisdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept across runs: which one-time hints the user has already seen, and whether an export
 * was running when the app last stopped (then the next export does not use the hardware encoder).
 * XpkSdk.init opens the store.
 */
public class GuideState {
    /**
     * Null until init; every read or write before then throws.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("xpk_guide_state", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as false, so on a first run every hint shows and no export counts as
     * interrupted.
     */
    private static boolean isSet(String key) {
        return prefs.getBoolean(key, false);
    }

    private static void set(String key, boolean value) {
        // apply changes the value read in this run at once but writes it to disk later. A process
        // killed in between loses the change.
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void setExporting(boolean exporting) {
        set("exporting", exporting);
    }

    /**
     * True while the flag set by setExporting(true) is still set: an export that never ended.
     */
    public static boolean wasExportInterrupted() {
        // Only setExporting(false) clears it, so an export that never clears it keeps later runs
        // off the hardware encoder.
        return isSet("exporting");
    }

    /** The hint to drag the clips of the part-edit list. */
    public static boolean shouldShow() {
        // The key names are stored on the device, so renaming one shows its hint again to users
        // who had seen it.
        return !isSet("clip_drag_hint_shown");
    }

    public static void markShown() {
        set("clip_drag_hint_shown", true);
    }

    public static boolean isDragHintEnabled() {
        return !isSet("special_drag_hint_shown");
    }

    public static void disableDragHint() {
        set("special_drag_hint_shown", true);
    }

    public static boolean isInsertHintEnabled() {
        return !isSet("special_insert_hint_shown");
    }

    public static void disableInsertHint() {
        set("special_insert_hint_shown", true);
    }

    public static boolean isTransitionTipEnabled() {
        return !isSet("transition_tip_shown");
    }

    public static void disableTransitionTip() {
        set("transition_tip_shown", true);
    }

    public static boolean isAudioGuideEnabled() {
        return !isSet("audio_guide_shown");
    }

    public static void dismissAudioGuide() {
        set("audio_guide_shown", true);
    }

    public static boolean needSplitGuide() {
        return !isSet("split_guide_shown");
    }

    public static void onSplitGuideDone() {
        set("split_guide_shown", true);
    }
}
