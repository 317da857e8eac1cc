package com.rd.xpkuisdk.model;

import android.content.Context;

/**
 * The size of the icons of the effect lists (transitions, themes), which a panel sets before it
 * fills its list.
 */
public class EffectManager {
    private static EffectManager instance;
    private int thumbWidth;
    private int thumbHeight;

    /**
     * The context is read only on the first call; the size is set once from that display.
     */
    public static synchronized EffectManager getInstance(Context context) {
        if (instance == null) {
            instance = new EffectManager();
            // 50 dp in pixels, cut to a whole number: density 3.0 gives 150.
            int size = (int) (50 * context.getResources().getDisplayMetrics().density);
            instance.setThumbSize(size, size);
        }
        return instance;
    }

    /**
     * Only views made after the call take the new size; a view that already exists keeps its own.
     */
    public void setThumbSize(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }
}
