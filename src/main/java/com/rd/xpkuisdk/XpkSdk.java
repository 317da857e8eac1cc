package com.rd.xpkuisdk;

import android.content.Context;
import android.content.Intent;

import com.rd.xpk.editor.core.SdkState;
import com.rd.xpkuisdk.manager.ExportConfiguration;
import com.rd.xpkuisdk.manager.UIConfiguration;
import com.rd.xpkuisdk.model.TransitionStyle;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.GuideState;

/**
 * The SDK's entry point. A host app calls {@link #init(Context)} once before it opens any screen,
 * and sets the fields of the two configurations that {@link #getXpksdkService()} holds.
 */
public class XpkSdk {
    /**
     * A single service for the whole process; the host changes its configurations in place.
     */
    private static final XpksdkService service = new XpksdkService();

    /**
     * Makes the SDK's folders, opens the stored guide and export state, keeps the resources of the
     * transition styles' names and initialises the engine;
     * until then no EnhancePlaybackView can be created.
     */
    public static void init(Context context) {
        // The context itself is used when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FileUtils.init(appContext);
        GuideState.init(appContext);
        TransitionStyle.init(appContext);
        SdkState.initialize();
    }

    /**
     * The host's answer on its page 4 (Navigator.openPage), which InterceptMediaActivity opens when
     * a trim for the host is confirmed: 0 exports the trimmed clip, 1 hands it to the host's
     * trimmer.
     */
    public static void returnTrimType(Context context, int type) {
        // setPackage keeps this broadcast inside the app's own package.
        context.sendBroadcast(new Intent(InterceptMediaActivity.ACTION_TRIM_TYPE).setPackage(context.getPackageName())
                .putExtra(InterceptMediaActivity.EXTRA_TRIM_TYPE, type));
    }

    public static XpksdkService getXpksdkService() {
        return service;
    }

    /**
     * 0 for the normal editor, 1 for the simple one.
     */
    public static int getEditMode() {
        return service.getUIConfig().editMode;
    }

    /**
     * The longest video an export may give, in seconds; -1 when there is no limit.
     */
    public static double getMaxDurationSeconds() {
        int duration = service.getExportConfig().exportVideoDuration;
        // exportVideoDuration is in milliseconds, and 0 or less means no limit; for example, 15000
        // gives 15.0.
        return duration > 0 ? duration / 1000.0 : -1.0;
    }

    /**
     * The export's bit rate in megabits per second; -1 when the engine chooses.
     */
    public static double getExportBitRate() {
        return service.getExportConfig().exportBitRate;
    }

    public static class XpksdkService {
        /**
         * These configuration objects are final, so every caller of the getters gets the same
         * instances.
         */
        private final UIConfiguration uiConfig = new UIConfiguration();
        private final ExportConfiguration exportConfig = new ExportConfiguration();

        public UIConfiguration getUIConfig() {
            return uiConfig;
        }

        public ExportConfiguration getExportConfig() {
            return exportConfig;
        }
    }

    /**
     * The picture shown at the end of an exported video: it is blended in over the last
     * blurDuration milliseconds and shown for the last trailerDuration; the music fades out over
     * fadeDuration.
     */
    public static class VideoTrailer {
        public String trailerPath;
        public int trailerDuration;
        /**
         * blurDuration is computed from this value in the constructor, so changing fadeDuration
         * afterwards does not change blurDuration.
         */
        public int fadeDuration = 800;
        public int blurDuration;

        public VideoTrailer(String trailerPath, int trailerDuration) {
            this.trailerPath = trailerPath;
            this.trailerDuration = trailerDuration;
            // A trailer of 2000 ms gives a blend of 2000 + 800 = 2800 ms.
            this.blurDuration = trailerDuration + fadeDuration;
        }
    }
}
