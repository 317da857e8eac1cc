/*
 * Plays a list of media clips and audio tracks on a GL surface through an EnhanceVideoEditor,
 * which is built anew whenever startEditor passes its checks. Clips and audio are first collected
 * in mediaList and audioList. Once the surface exists, startEditor creates the editor, wires its
 * callbacks, feeds it both lists and calls prepare. Calls that arrive before preparation finishes
 * (play, seekTo, togglePlayback) only set pending fields, which handlePrepared replays. A
 * self-posting Runnable reports the position to the PlaybackListener during playback, and reset
 * tears the editor down when the surface goes away or the media is cleared.
 */
package com.rd.xpk.editor;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.rd.xpk.editor.core.DeviceSupport;
import com.rd.xpk.editor.core.SdkState;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.view.GL2ViewBase;

import java.util.ArrayList;
import java.util.Iterator;

public class EnhancePlaybackView extends GL2ViewBase {
    protected int videoWidth;
    protected int videoHeight;
    private SurfaceRenderer renderer;
    private EnhanceVideoEditor editor;
    private PlaybackListener listener;
    private Runnable progressTask;
    private EnhanceVideoEditor.MediaObjectList mediaList;
    private ArrayList<AudioObject> audioList;
    private boolean surfaceReady;
    private int audioSessionId;
    private float volume;
    private EnhanceVideoEditor.EditorListener editorListener;
    private boolean playWhenReady;
    /**
     * Holds the seek requested before preparation; -1 means none, and handlePrepared acts only on
     * values of 0 or more.
     */
    private int pendingSeekPosition;
    private boolean prepared;
    private boolean looping;
    /**
     * True only while reset runs, so startEditor refuses to build an editor during teardown.
     */
    private boolean resetting;
    protected boolean errored;
    /**
     * True from prepare until onPrepared or an error, so a second startEditor cannot begin another
     * preparation in between.
     */
    private boolean running;
    private boolean startPending;
    /**
     * Width / height applied to the picture; 0 or less keeps the size the editor reports.
     */
    private float aspectRatio;

    public EnhancePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pendingSeekPosition = -1;
        // Starts silent; the value is handed to the editor only at prepare, so setVolume affects
        // only the next editor built.
        this.volume = 0.0F;
        // Reports the playback position every 40 ms while a listener is set.
        this.progressTask = new Runnable() {
            @Override
            public void run() {
                // The task reposts itself before calling the listener, so updates continue until
                // removeCallbacks runs or the listener is null when it fires.
                if (EnhancePlaybackView.this.listener != null) {
                    EnhancePlaybackView.this.postDelayed(this, 40L);
                    EnhancePlaybackView.this.listener.onProgress(EnhancePlaybackView.this, EnhancePlaybackView.this.getCurrentPosition());
                }

            }
        };
        this.mediaList = new EnhanceVideoEditor.MediaObjectList();
        this.audioList = new ArrayList<AudioObject>();
    }

    private void setVolumeStream(int streamType) {
        if (this.getContext() instanceof Activity) {
            ((Activity)this.getContext()).setVolumeControlStream(streamType);
        }

    }

    /**
     * Runs under the view's lock. It stops and releases any current editor and clears prepared and
     * running so a later startEditor can build a fresh one; clearListeners also drops both
     * listeners, which only release asks for.
     */
    private void reset(boolean clearListeners) {
        synchronized (this) {
            this.resetting = true;
            this.errored = false;
            if (this.editor != null) {
                if (this.editor.isPlaying()) {
                    this.editor.pause();
                }

                this.editor.stop();
                this.editor.release();
                this.editor = null;
                this.removeCallbacks(this.progressTask);
                this.prepared = false;
                this.running = false;
            }

            if (clearListeners) {
                this.listener = null;
                this.editorListener = null;
            }

            this.setKeepScreenOn(false);
            this.resetting = false;
        }
    }

    /**
     * Frames per second passed to prepare: 30 on devices DeviceSupport reports as high
     * performance, otherwise 20.
     */
    private int frameRate() {
        return DeviceSupport.isHighPerformance() ? 30 : 20;
    }

    /**
     * Returns true only when it began a preparation; that needs a ready surface, at least one
     * clip, no preparation in progress and no reset underway.
     */
    private boolean startEditor() {
        boolean started = this.surfaceReady && this.mediaList.size() > 0 && !this.running && !this.resetting;
        if (started) {
            if (this.editorListener != null) {
                // The editor listener gets event 2 before the old editor is torn down and the new
                // one is built.
                this.editorListener.onEditorEvent(null, 2, 0, null);
            }

            // Passing false keeps the listeners, which are then attached to the new editor.
            this.reset(false);
            this.editor = new EnhanceVideoEditor(this.getContext());
            this.editor.setOnPreparedListener(new EnhanceVideoEditor.OnPreparedListener() {
                @Override
                public void onPrepared(EnhanceVideoEditor preparedEditor) {
                    EnhancePlaybackView.this.handlePrepared(preparedEditor);
                }
            });
            this.editor.setOnVideoSizeChangedListener(new EnhanceVideoEditor.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(EnhanceVideoEditor sizedEditor, int width, int height) {
                    EnhancePlaybackView.this.videoWidth = width;
                    EnhancePlaybackView.this.videoHeight = height;
                    // For example, with aspectRatio 1.0 the reported width and height are replaced
                    // by whatever measure computes for the clip list, instead of the first clip's
                    // size.
                    if (aspectRatio > 0) {
                        // The picture takes the shape set for the preview, as the export does.
                        EnhanceVideoEditor.EditorParams size = new EnhanceVideoEditor.EditorParams(0, 0);
                        EnhanceVideoEditor.measure(mediaList, aspectRatio, size);
                        EnhancePlaybackView.this.videoWidth = size.width;
                        EnhancePlaybackView.this.videoHeight = size.height;
                    }
                    if (EnhancePlaybackView.this.renderer != null) {
                        // The renderer scale is width over height, so 1280 by 720 gives about
                        // 1.78.
                        EnhancePlaybackView.this.renderer.setScale((float)EnhancePlaybackView.this.videoWidth / EnhancePlaybackView.this.videoHeight);
                    }

                }
            });
            this.editor.setOnCompletionListener(new EnhanceVideoEditor.OnCompletionListener() {
                @Override
                public void onCompletion(EnhanceVideoEditor completedEditor) {
                    EnhancePlaybackView.this.handleCompletion(completedEditor);
                }
            });
            this.editor.setOnErrorListener(new EnhanceVideoEditor.OnErrorListener() {
                @Override
                public boolean onError(EnhanceVideoEditor failedEditor, int what, int extra) {
                    // Clearing running lets a later play or seekTo build a new editor after the
                    // failure; errored suppresses the final progress report in handleCompletion.
                    EnhancePlaybackView.this.running = false;
                    EnhancePlaybackView.this.errored = true;
                    EnhancePlaybackView.this.removeCallbacks(EnhancePlaybackView.this.progressTask);
                    return EnhancePlaybackView.this.listener != null ? EnhancePlaybackView.this.listener.onError(EnhancePlaybackView.this, what, extra) : false;
                }
            });
            this.editor.setEditorListener(this.editorListener);
            // The clip list is prepared once here, before its clips are copied into the new
            // editor.
            EnhanceVideoEditor.prepareMediaList(this.mediaList);

            for(int index = 0; index < this.mediaList.size(); ++index) {
                this.editor.addMedia(this.mediaList.get(index));
            }

            Iterator<AudioObject> iterator = this.audioList.iterator();

            while(iterator.hasNext()) {
                this.editor.addAudio(iterator.next(), false);
            }

            this.editor.setRenderer(this.renderer);
            this.editor.setAudioSessionId(this.audioSessionId);
            // prepared stays false until the editor calls back into handlePrepared; until then,
            // play, seekTo and togglePlayback only queue their requests.
            this.editor.prepare(this.looping, this.volume, this.frameRate());
            this.running = true;
            this.prepared = false;
        }

        return started;
    }

    /**
     * Runs whether or not the editor is prepared, so progress reports and keep-screen-on stop in
     * every case.
     */
    public void pause() {
        if (this.prepared && this.editor != null) {
            this.editor.pause();
        }

        this.removeCallbacks(this.progressTask);
        this.setKeepScreenOn(false);
        // USE_DEFAULT_STREAM_TYPE, along with the STREAM_MUSIC passed in play, is given to
        // Activity.setVolumeControlStream; when the context is not an Activity, nothing happens.
        this.setVolumeStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * When not yet prepared, startPending makes handlePrepared start playback later; startEditor
     * may return false (no surface or no clips), leaving the request queued. Exceptions are
     * printed, not thrown.
     */
    public void play() {
        try {
            if (this.prepared && this.editor != null) {
                if (!this.isPlaying()) {
                    this.editor.start();
                }

                this.setKeepScreenOn(true);
                // Removing the task before posting it keeps a single chain of progress updates
                // when play is called while already playing.
                this.removeCallbacks(this.progressTask);
                this.post(this.progressTask);
                this.setVolumeStream(AudioManager.STREAM_MUSIC);
            } else {
                this.startPending = true;
                this.startEditor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** Pauses and goes back to the start. */
    public void stop() {
        this.pause();
        if (this.prepared && this.editor != null) {
            this.editor.seekTo(0);
        }
    }

    /** The shape of the picture, width / height; 0 keeps the first clip's. */
    public void setPreviewAspectRatio(float ratio) {
        this.aspectRatio = ratio;
    }

    /**
     * Reports 0 until the editor is prepared.
     */
    public int getCurrentPosition() {
        return this.prepared && this.editor != null ? this.editor.getCurrentPosition() : 0;
    }

    /**
     * Recycles and drops every clip and audio track and tears down the editor but keeps the
     * listeners; nothing starts again until new media is added.
     */
    public void clearMedia() {
        this.mediaList.recycle();
        this.mediaList.clear();
        this.audioList.clear();
        this.removeCallbacks(this.progressTask);
        this.reset(false);
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setEditorListener(EnhanceVideoEditor.EditorListener editorListener) {
        this.editorListener = editorListener;
    }

    /**
     * The listener sees one last progress report equal to the duration, unless an error was
     * flagged, and then completion.
     */
    protected void handleCompletion(EnhanceVideoEditor completedEditor) {
        if (this.listener != null) {
            if (!this.errored) {
                this.listener.onProgress(this, this.getDuration());
            }

            this.listener.onCompletion(this);
        }

        this.removeCallbacks(this.progressTask);
        this.setVolumeStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Stored for the next prepare and also applied at once if an editor is already prepared.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
        if (this.prepared && this.editor != null) {
            this.editor.setLooping(looping);
        }

    }

    public boolean setEffect(int effect) {
        return this.editor != null ? this.editor.setEffect(effect) : false;
    }

    /**
     * Audio is kept in audioList for future editors and is also passed, as given, to the current
     * editor if one exists; returns false when there is none.
     */
    public boolean addAudio(AudioObject audio, boolean clearExisting) {
        if (clearExisting) {
            this.audioList.clear();
        }

        if (audio != null) {
            this.audioList.add(audio);
        }

        return this.editor != null ? this.editor.addAudio(audio, clearExisting) : false;
    }

    /**
     * Refused once prepared or for null; an accepted clip reaches the editor only when startEditor
     * next builds one.
     */
    public boolean addMedia(MediaObject media) {
        return !this.prepared && media != null ? this.mediaList.addMediaObject(media) : false;
    }

    /**
     * Order matters: playback stops, media and editor go, listeners are dropped, and the renderer
     * is released last.
     */
    public void release() {
        this.pause();
        this.clearMedia();
        this.reset(true);
        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }

        System.gc();
    }

    public int getDuration() {
        return this.editor != null ? this.editor.getDuration() : 0;
    }

    public boolean isPlaying() {
        return this.editor != null ? this.editor.isPlaying() : false;
    }

    @Override
    public void onResumeView() {
    }

    public EnhanceVideoEditor getEditor() {
        return this.editor;
    }

    /**
     * When not prepared, this starts preparation and marks playback to begin once ready; when
     * prepared, it only suspends the editor and stops progress.
     */
    public void togglePlayback() {
        if (!this.prepared) {
            this.startEditor();
            this.playWhenReady = true;
        } else if (this.prepared && this.editor != null) {
            this.editor.suspend();
            this.removeCallbacks(this.progressTask);
            this.setKeepScreenOn(false);
            this.playWhenReady = false;
        }

    }

    @Override
    public void onPauseView() {
    }

    /**
     * Clips added before the surface existed begin preparing here.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        this.surfaceReady = true;
        synchronized (this) {
            this.startEditor();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        this.surfaceReady = false;
        // After the surface is gone, prepared is false, so later play and seek calls are queued
        // until the next surface.
        this.reset(false);
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    /**
     * A seek before preparation starts the editor and stores the target for handlePrepared.
     */
    public void seekTo(int position) {
        if (!this.prepared) {
            this.startEditor();
            this.pendingSeekPosition = position;
        } else if (this.prepared && this.editor != null) {
            this.editor.seekTo(position);
        }

    }

    /**
     * Deferred requests run in this order: a pending seek, then a pending play, then a pending
     * toggle (which plays), and only after those is the listener told the view is prepared.
     */
    protected void handlePrepared(EnhanceVideoEditor preparedEditor) {
        synchronized (this) {
            this.prepared = true;
            this.running = false;
            // For seekTo(5000) before preparation: play starts the now-prepared editor,
            // togglePlayback suspends it, seekTo seeks directly to 5000, and the pending value
            // goes back to -1.
            if (this.pendingSeekPosition >= 0) {
                this.play();
                this.togglePlayback();
                this.seekTo(this.pendingSeekPosition);
                this.pendingSeekPosition = -1;
            }

            if (this.startPending) {
                this.startPending = false;
                this.play();
            }

            if (this.playWhenReady) {
                this.playWhenReady = false;
                this.play();
            }

            if (this.listener != null) {
                this.listener.onPrepared(this);
            }
        }
    }

    public void setRendererLooping(boolean looping) {
        if (this.renderer != null) {
            this.renderer.setLooping(looping);
        }

    }

    /**
     * Throws unless the SDK reports it is initialized; the renderer created here is given to every
     * editor that startEditor builds.
     */
    @Override
    protected void initRenderer() {
        if (!SdkState.isInitialized()) {
            throw new RuntimeException("Xpk SDK not initialized!");
        } else {
            this.renderer = new SurfaceRenderer(this);
            this.setRenderer(this.renderer);
        }
    }

    /**
     * onProgress arrives about every 40 ms during playback; the boolean from onError is returned
     * to the editor's error callback.
     */
    public interface PlaybackListener {
        void onPrepared(EnhancePlaybackView view);

        void onProgress(EnhancePlaybackView view, int position);

        boolean onError(EnhancePlaybackView view, int what, int extra);

        void onCompletion(EnhancePlaybackView view);
    }
}
