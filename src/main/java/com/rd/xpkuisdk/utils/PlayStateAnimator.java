package com.rd.xpkuisdk.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Shows the play-state icon over the preview and fades it out, so that a tap's effect is seen
 * without the icon staying over the video.
 */
public class PlayStateAnimator {

    public static void animate(Context context, final ImageView icon) {
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        // The icon stays fully shown for 500 ms before the fade starts.
        fadeOut.setStartOffset(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation does not change visibility by itself, so without this line the
                // icon would show again when the fade ends.
                icon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Made visible first, because an earlier run leaves it INVISIBLE.
        icon.setVisibility(View.VISIBLE);
        icon.startAnimation(fadeOut);
    }
}
