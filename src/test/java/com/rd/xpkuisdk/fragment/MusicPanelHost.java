package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.AudioEditHost;

import java.util.List;

/**
 * The editor's part for the soundtrack panel until the editor joins the build: it shows the panel
 * and hands it the library's result (request 226), as VideoEditActivity does; its player is none.
 */
public class MusicPanelHost extends Activity implements AudioEditHost {
    MusicEditFragment panel;
    int refreshes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        panel = new MusicEditFragment(true);
        panel.setEditCallback(new MusicEditFragment.EditCallback() {
            public void setMusicEnabled(boolean enabled) {
            }

            public void onMusicReady() {
            }

            public void onVoiceOn() {
            }

            public void onVoiceOff() {
            }

            public void onRefresh() {
            }
        });
        getFragmentManager().beginTransaction().add(android.R.id.content, panel).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 226) {
            panel.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void refreshMedia(boolean keepRatio, List<MediaObject> objects) {
    }

    public void refreshMedia(boolean audioOnly) {
        refreshes++;
    }

    public void startPlayback() {
    }

    public void updatePlayIcon() {
    }

    public void seekTo(int msec) {
    }

    public int getPlaybackPosition() {
        return 0;
    }

    public void pausePlayback() {
    }

    public boolean isPlaying() {
        return false;
    }

    public void playFrom(int filter) {
    }

    public int getDuration() {
        return 0;
    }

    public void addPlaybackListener(PlayerListener listener) {
    }

    public void removePlaybackListener(PlayerListener listener) {
    }

    public List<ImageObject> getImageObjects() {
        return null;
    }

    public void hideLoading() {
    }

    public EnhanceVideoEditor getEditor() {
        return null;
    }
}
