/*
 * Hosts the editor's panels in tests by implementing AudioEditHost on a real EnhancePlaybackView.
 * open initializes the SDK, builds the activity, installs the sample media, loads one clip and
 * pauses at its start. onCreate lays out a 240x160 preview, with the drawing surface stacked over
 * the player, above a panel container. The player's callbacks fan out to the registered
 * PlayerListeners, and both refreshMedia overloads bump refreshCount so tests can see a panel push
 * its changes.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpkuisdk.EditorSession;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.AudioEditHost;
import com.rd.xpkuisdk.EditorPanelTestBase;
import com.rd.xpkuisdk.TestMedia;
import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.ui.DrawingView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Test host of the editor's panels, as VideoEditActivity hosts them: a real EnhancePlaybackView
 * whose events go to the panels' player listeners, a drawing surface over it, and a panel container.
 */
public class PanelHostActivity extends Activity implements AudioEditHost {
    public EnhancePlaybackView playbackView;
    public DrawingView drawingView;
    public FrameLayout panelContainer;
    /**
     * Raised by both refreshMedia overloads; tests compare it before and after an action.
     */
    public int refreshCount;
    /**
     * The player callbacks below iterate over copies of this list, so a listener may add or remove
     * listeners during a call without a ConcurrentModificationException.
     */
    private final ArrayList<PlayerListener> listeners = new ArrayList<PlayerListener>();

    /** The host opened as a panel's test opens it: the sample media on the device, the clip (a path under its storage) in the preview, paused. */
    public static <T extends PanelHostActivity> T open(Class<T> type, String clip) throws Exception {
        // init comes first because the player cannot be built before it.
        XpkSdk.init(RuntimeEnvironment.getApplication());
        // setup drives the activity through create, start and resume, so onCreate's views exist
        // before media is added.
        T host = Robolectric.buildActivity(type).setup().get();
        TestMedia.install(host);
        host.playbackView.addMedia(EnhanceVideoEditor.createMediaObject(new File(Environment.getExternalStorageDirectory(), clip).getPath()));
        // pausePlayback also seeks to 0, so each test starts at the clip's beginning.
        host.pausePlayback();
        // Lets the main looper run the tasks already posted before the host is returned.
        EditorPanelTestBase.idle(0);
        return host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // each editor starts its own session, as the editor's release on leaving leaves it empty
        EditorSession.getInstance().release();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout preview = new FrameLayout(this);
        playbackView = new EnhancePlaybackView(this, null);
        // Both preview children get 240x160 in one FrameLayout, so the drawing surface lies
        // exactly over the video.
        preview.addView(playbackView, new FrameLayout.LayoutParams(240, 160));
        drawingView = new DrawingView(this);
        // Hidden until a panel starts editing.
        drawingView.setVisibility(View.GONE);
        preview.addView(drawingView, new FrameLayout.LayoutParams(240, 160));
        root.addView(preview);
        panelContainer = new FrameLayout(this);
        // A generated id lets fragment transactions target the container.
        panelContainer.setId(View.generateViewId());
        // Zero height with weight 1 gives the container all the height left below the preview.
        root.addView(panelContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        playbackView.setPlaybackListener(new EnhancePlaybackView.PlaybackListener() {
            @Override
            public void onPrepared(EnhancePlaybackView view) {
                for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
                    listener.onPrepared();
                }
            }

            @Override
            public void onProgress(EnhancePlaybackView view, int position) {
                for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
                    listener.onProgress(position, view.getDuration());
                }
            }

            @Override
            public boolean onError(EnhancePlaybackView view, int what, int extra) {
                // Returning false reports the error as not handled.
                return false;
            }

            @Override
            public void onCompletion(EnhancePlaybackView view) {
                for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
                    listener.onCompletion();
                }
            }
        });
    }

    @Override
    public void refreshMedia(boolean keepRatio, List<MediaObject> objects) {
        refreshCount++;
    }

    @Override
    public void refreshMedia(boolean audioOnly) {
        refreshCount++;
        // The audio-only refresh also pauses the player.
        playbackView.pause();
    }

    @Override
    public void startPlayback() {
        playbackView.play();
    }

    @Override
    public void updatePlayIcon() {
        // Pausing here is what tests rely on to freeze the position before reading it.
        playbackView.pause();
    }

    @Override
    public void seekTo(int msec) {
        playbackView.seekTo(msec);
    }

    @Override
    public int getPlaybackPosition() {
        return playbackView.getCurrentPosition();
    }

    @Override
    public void pausePlayback() {
        playbackView.pause();
        playbackView.seekTo(0);
    }

    @Override
    public boolean isPlaying() {
        return playbackView.isPlaying();
    }

    @Override
    public void playFrom(int filter) {
        // The given value is applied as the player's effect, then playback resumes without
        // seeking.
        playbackView.setEffect(filter);
        playbackView.play();
    }

    @Override
    public int getDuration() {
        return playbackView.getDuration();
    }

    @Override
    public void addPlaybackListener(PlayerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePlaybackListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<ImageObject> getImageObjects() {
        // A new empty list each call; the theme test's Host overrides this with its clips.
        return new ArrayList<ImageObject>();
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public EnhanceVideoEditor getEditor() {
        return playbackView.getEditor();
    }
}
