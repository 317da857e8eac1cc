package com.rd.xpkuisdk.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * A kind of transition offered in the transition lists, with its icon and name. Its id is its key
 * in its table: VideoEditActivity.transitionStyles (part edit's gaps; the type an AddItem carries)
 * or the transition panel's own. A style makes its transition in createTransition(first, second,
 * duration); prepare is called first with the app's assets.
 */
public abstract class TransitionStyle {
    /** How long a transition lasts when no duration is given, in ms. */
    public static final int DEFAULT_DURATION = 1000;
    /**
     * Static and set only by init: a built-in style's getName fails until init has run.
     */
    private static Resources resources;
    private final int id;
    private final StyleInfo styleInfo;

    /** Keeps the app's resources, which the built-in styles' names are read from (XpkSdk.init). */
    public static void init(Context context) {
        resources = context.getResources();
    }

    /** A built-in style: its icon and name are resources. */
    public TransitionStyle(int id, int iconRes, int nameRes) {
        this.id = id;
        // name stays null, so getName reads nameRes from the resources.
        styleInfo = new StyleInfo(iconRes, nameRes, null, null);
    }

    /** A downloaded style: its icon is a file. */
    public TransitionStyle(int id, String iconPath, String name) {
        this.id = id;
        // Icon res 0 is what marks a file icon; the name needs no resources.
        styleInfo = new StyleInfo(0, 0, iconPath, name);
    }

    public int getId() {
        return id;
    }

    public StyleInfo getStyleInfo() {
        return styleInfo;
    }

    /** The transition from first to second, DEFAULT_DURATION long; null for a style with none. */
    public Transition createTransition(ImageObject first, ImageObject second, AssetManager assets) {
        return createTransition(first, second, DEFAULT_DURATION, assets);
    }

    public Transition createTransition(ImageObject first, ImageObject second, int duration, AssetManager assets) {
        // prepare runs before every make, so each transition has the style's assets ready first.
        prepare(assets);
        return createTransition(first, second, duration);
    }

    /** Gets what the style needs from the assets before its transition is made. */
    protected void prepare(AssetManager assets) {
    }

    /**
     * Made by each style; the duration is in ms.
     */
    protected abstract Transition createTransition(ImageObject first, ImageObject second, int duration);

    /** What a list shows of a style. */
    public static class StyleInfo {
        private final int iconResId;
        private final int nameRes;
        private final String iconPath;
        private final String name;

        StyleInfo(int iconResId, int nameRes, String iconPath, String name) {
            this.iconResId = iconResId;
            this.nameRes = nameRes;
            this.iconPath = iconPath;
            this.name = name;
        }

        public String getName() {
            // A given name wins; nameRes is read only when there is none.
            return name != null ? name : resources.getString(nameRes);
        }

        /** 0 when the icon is a file. */
        public int getIconResId() {
            return iconResId;
        }

        public String getIconPath() {
            return iconPath;
        }
    }
}
