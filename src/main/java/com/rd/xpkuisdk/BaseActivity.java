package com.rd.xpkuisdk;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * The base of the SDK's screens.
 */
public class BaseActivity extends FragmentActivity {
    /** The screen's name in the events it reports. */
    protected String pageName;

    /**
     * The target of the layouts' android:onClick="clickView"; each screen handles its own views.
     */
    public void clickView(View view) {
    }

    /**
     * Reports what the user opened on this screen (the host's analytics are not part of the SDK,
     * so the event goes to the log).
     */
    protected void trackEvent(String event, String label) {
        // pageName is null until the screen sets it in onCreate, and the log then shows "null".
        Log.i("XpkSdk", pageName + ": " + event + " " + label);
    }

    protected void setViewVisible(int id, boolean visible) {
        // The id must be in the current layout, or findViewById gives null and this throws.
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setViewText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Sets the view's visibility and plays the animation on it while it changes.
     */
    protected void setViewVisibility(int id, int visibility, int animRes) {
        // The id must be in the current layout, as in setViewVisible.
        View view = findViewById(id);
        view.startAnimation(AnimationUtils.loadAnimation(this, animRes));
        view.setVisibility(visibility);
    }
}
