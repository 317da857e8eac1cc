package com.rd.xpkuisdk.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A one-time hint: a bubble with a text next to a view, that bobs to draw the eye and then goes.
 * The callback is told when the bubble has gone.
 */
public class TipAnimator {

    public interface AnimationEndCallback {
        void onAnimationEnd();
    }

    /**
     * @param anchor       the view the hint is about
     * @param above        the bubble above the anchor (else below it)
     * @param animated     the bubble bobs three times (else it stays still as long)
     * @param distance     pixels between the anchor and the bubble
     * @param dismissAtEnd the bubble goes when the animation ends (else when it is touched)
     * @param position     where along the anchor the bubble points: pixels from its left edge, or
     *                     a fraction of its width when between -1 and 1
     * @param textRes      the hint's text
     * @param pivot        which point of the bubble's width is put at position (0 left, 0.5 middle)
     */
    public static void show(View anchor, boolean above, boolean animated, int distance, boolean dismissAtEnd,
                            double position, final AnimationEndCallback callback, int textRes, double pivot) {
        final TextView bubble = new TextView(anchor.getContext());
        bubble.setText(textRes);
        bubble.setTextColor(Color.WHITE);
        bubble.setGravity(Gravity.CENTER);
        int padding = (int) (8 * anchor.getResources().getDisplayMetrics().density);
        bubble.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE0303030);
        background.setCornerRadius(padding);
        bubble.setBackgroundDrawable(background);
        // The bubble is measured before it is shown, so its size is known for the offsets below.
        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // The bubble is focusable and closes on an outside touch only when a touch, not the
        // animation, dismisses it.
        final PopupWindow popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, !dismissAtEnd);
        popup.setOutsideTouchable(!dismissAtEnd);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This runs on every dismissal, whether by touch or at the animation's end.
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }
        });
        // Values within ±1 are fractions, so 1 means the full width, not 1 px. For example, a 200
        // px anchor at 0.5 gives 100.
        double x = Math.abs(position) <= 1 ? position * anchor.getWidth() : position;
        // For example, pivot 0.5 with an 80 px bubble at x = 100 gives an offset of 60.
        int xOffset = (int) (x - bubble.getMeasuredWidth() * pivot);
        // The drop-down goes below the anchor, so to go above, the offset must cover the anchor,
        // the gap and the bubble.
        int yOffset = above ? -(anchor.getHeight() + distance + bubble.getMeasuredHeight()) : distance;
        popup.showAsDropDown(anchor, xOffset, yOffset);

        // The bubble moves down by the padding. When still, it moves 0 for the same time.
        TranslateAnimation bob = new TranslateAnimation(0, 0, 0, animated ? padding : 0);
        bob.setDuration(500);
        bob.setRepeatMode(Animation.REVERSE);
        // Five repeats plus the first run make six 500 ms halves, which is 3 s and three bobs down
        // and back.
        bob.setRepeatCount(5);
        if (dismissAtEnd) {
            bob.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Dismissed after this frame is drawn, not from within it.
                    bubble.post(new Runnable() {
                        @Override
                        public void run() {
                            popup.dismiss();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        bubble.startAnimation(bob);
    }
}
