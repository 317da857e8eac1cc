/*
 * Lets the user record voice-over clips against the video timeline and manage them. The host
 * activity, cast to AudioEditHost in onAttach, drives playback, while a scroll view and a
 * ThumbNailLine strip map between pixels and milliseconds through thumbSize[0] and videoDuration.
 * Pressing the record button starts an AudioRecorder at the playhead. Playback progress stretches
 * the strip item, and releasing the button, reaching the theme tail or completion finishes the
 * clip into the clips list. Clips are copied from EditorSession in loadClips, kept in
 * originalClips for isModified, discard and exit, and written back by save. setFactorLayout, and
 * in landscape the rootView constructor and setTimeView, must supply views before initViews and
 * setRecordingUi use them.
 */
package com.rd.xpkuisdk.fragment;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.recorder.AudioRecorder;
import com.rd.xpkuisdk.AudioEditHost;
import com.rd.xpkuisdk.EditorSession;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.ui.ThumbLineItem;
import com.rd.xpkuisdk.ui.ThumbLineListener;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.ui.VerticalSeekBar;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.GuideState;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.utils.ToastUtils;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollListener;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollStateListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioEditFragment extends BaseDoodleFragment {
    /**
     * Id of the latest recording, incremented before each new clip, so the first id is 0. Being
     * static, it is not reset when a new fragment is created.
     */
    private static int recordSeq = -1;
    private AudioEditHost editHost;
    private ThumbNailLine thumbLine;
    private LinearLayout subtitleContainer;
    private LinearLayout controlPanel;
    private VerticalSeekBar volumeBar;
    private TextView recordLabel;
    private ImageView recordButton;
    private TextView auditionButton;
    private TextView timeText;
    private TextView landscapeTimeText;
    private TextView resetButton;
    private boolean landscape;
    private ImageView playStateButton;
    private TextView tipText;
    private AudioRecorder recorder = null;
    private AudioManager audioManager;
    private File recordFile = null;
    /**
     * Length of the edited video in ms, read once in setupPlayerListener; it is the divisor in
     * timeToPixel.
     */
    private int videoDuration = 0;
    private boolean recording = false;
    /**
     * Playback position in ms where the current recording began.
     */
    private int recordStartTime = 0;
    /**
     * Clip being recorded, or the clip last selected on the strip.
     */
    private AudioClip currentClip = null;
    private TimelineHorizontalScrollView timeline;
    /**
     * Id of the selected clip, -1 when nothing is selected; it decides whether the record button
     * deletes or records.
     */
    private int selectedClipId = -1;
    /**
     * Result of buildThumbs: [0] is the content width in pixels, [1] the strip height. It stays
     * null until setupTimeline runs 200 ms after the views are built.
     */
    private int[] thumbSize = null;
    private boolean muted;
    private AudioEditHost.PlayerListener playerListener;
    /**
     * Working list of clips edited here; originalClips is a snapshot used to detect changes and to
     * roll back.
     */
    private ArrayList<AudioClip> clips = new ArrayList<>();
    private ArrayList<AudioClip> originalClips = new ArrayList<>();
    private ThumbLineListener thumbLineListener = new ThumbLineListener() {
        @Override
        public void onItemsChanged() {

        }

        @Override
        public void onItemClick(boolean selected, int clipSeq) {
            // Clicks are ignored while recording, so the growing item can't be selected mid-take.
            if (!recording) {
                selectedClipId = clipSeq;
                try {
                    currentClip = clips.get(indexOfClipId(selectedClipId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != currentClip) {
                    // The volume bar is moved to the clip's stored volume, so later drags start
                    // from that value.
                    volumeBar.setVerticalProgress(currentClip.getVolume());
                    if (thumbLine != null) {
                        thumbLine.selectItem(selectedClipId);
                    }
                    // false switches the record button into delete mode for the selected clip.
                    setRecordingUi(false);
                } else {
                    selectedClipId = -1;
                }
            }
        }

        @Override
        public void onItemMoved(int clipSeq, int startTime, int endTime) {

        }
    };
    private ScrollListener scrollListener = new ScrollListener() {
        // Last known scroll offset of the timeline, passed to the strip so it draws in step.
        int scrollX = 0;

        @Override
        public void onScrollBegin(View view, int x, int y, boolean appScroll) {
            scrollX = timeline.getScrollX();
            // Only the finger's scrolls seek the player here (the flag is true when the app
            // scrolled the timeline, e.g. following playback).
            if (!appScroll) {
                if (editHost != null && !recording) {
                    editHost.seekTo(pixelToTime(x));
                }
            }

            if (thumbLine != null) {
                thumbLine.setScrollOffset(scrollX);
            }
            // refreshState updates the time text and re-selects whichever clip lies under the
            // playhead.
            refreshState();
        }

        @Override
        public void onScrollProgress(View view, int x, int y, boolean appScroll) {
            scrollX = timeline.getScrollX();
            if (!appScroll) {
                if (editHost != null && !recording) {
                    editHost.seekTo(pixelToTime(x));
                }
            }
            if (thumbLine != null) {
                thumbLine.setScrollOffset(scrollX);
            }
            refreshState();
        }

        @Override
        public void onScrollEnd(View view, int x, int y, boolean appScroll) {
            // At the end of a scroll only the strip offset is synced; no seek is issued here.
            if (thumbLine != null && !recording) {
                thumbLine.setScrollOffset(timeline.getScrollX());
            }
            refreshState();
        }
    };
    /**
     * Set in onResume and cleared in onDestroyView; getAudioObjects uses it to pick between the
     * working clips and the session's clips.
     */
    private boolean resumed = false;
    private ArrayList<MediaObject> mediaObjects = new ArrayList<>();
    private boolean controlPanelVisible = false;
    private View rootView;

    public AudioEditFragment() {
    }

    public AudioEditFragment(View rootView) {
        this.rootView = rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement AudioEditHost, otherwise this cast throws
        // ClassCastException.
        editHost = (AudioEditHost) activity;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getString(R.string.audio);
        // Orientation is fixed once at creation; it decides which views initViews looks up and
        // which time label is updated.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else {
            landscape = false;
        }

        // Needs editHost, which onAttach has already set.
        setupPlayerListener();
    }

    private void setupPlayerListener() {
        playerListener = new AudioEditHost.PlayerListener() {
            @Override
            public void onProgress(int currentPosition, int totalDuration) {
                // Recording stops once playback enters the theme tail; e.g. total 10000 ms with a
                // 2000 ms tail stops at any position past 8000.
                if (currentPosition > (totalDuration - EditorSession.getInstance().getThemeTailDuration())) {
                    if (recording) {
                        stopRecording(currentPosition);
                    }
                }
                scrollToTime(currentPosition);
                if (recording) {
                    if (thumbLine != null) {
                        // The strip item for the take stretches from recordStartTime to the
                        // current position as playback advances.
                        thumbLine.updateItem(recordSeq, recordStartTime, currentPosition);
                    }
                }
                if (landscape) {
                    landscapeTimeText.setText(TimeFormat.format(currentPosition));
                } else {
                    timeText.setText(TimeFormat.format(currentPosition, true, true));
                }

            }

            @Override
            public void onPrepared() {

            }

            @Override
            public void onCompletion() {
                if (recording) {
                    if (thumbLine != null) {
                        thumbLine.updateItem(recordSeq, recordStartTime, videoDuration);
                    }
                    // At the end of playback the clip is closed at the full video duration.
                    stopRecording(videoDuration);
                }

                playStateButton.setImageResource(R.drawable.edit_music_play);
            }
        };

        editHost.addPlaybackListener(playerListener);
        // Duration is read only here; later changes on the host are not picked up.
        videoDuration = editHost.getDuration();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so root layout params from the XML are not applied.
        View view = inflater.inflate(com.rd.xpkuisdk.R.layout.fragment_video_edit_audio, null);
        initViews(view);
        return view;
    }

    /**
     * Audition and reset are only offered when at least one clip exists.
     */
    private void updateButtons() {
        if (clips.size() == 0) {
            auditionButton.setVisibility(View.INVISIBLE);
            resetButton.setVisibility(View.INVISIBLE);
        } else {
            auditionButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
        }
    }

    private void initViews(View view) {

        // In landscape these buttons live in the activity's rootView, not in this fragment's
        // layout.
        if (landscape) {
            resetButton = rootView.findViewById(R.id.tv_audio_reset);
            auditionButton = rootView.findViewById(R.id.tv_audio_audition);
            recordButton = rootView.findViewById(R.id.iv_audio_record);
            recordLabel = rootView.findViewById(R.id.tv_audio_record);
            // The landscape time label exists only if setTimeView was called before the views were
            // built.
            if (landscapeTimeText != null) {
                landscapeTimeText.setVisibility(View.VISIBLE);
            }
        } else {
            tipText = (TextView) view.findViewById(R.id.tv_audio_tip);
            if (GuideState.isAudioGuideEnabled()) {
                tipText.setVisibility(View.VISIBLE);
            } else
                tipText.setVisibility(View.INVISIBLE);
            resetButton = (TextView) view.findViewById(R.id.tv_audio_reset);
            auditionButton = (TextView) view.findViewById(R.id.tv_audio_audition);
            recordButton = (ImageView) view.findViewById(R.id.iv_audio_record);
            recordLabel = (TextView) view.findViewById(R.id.tv_audio_record);
            this.timeText = (TextView) view.findViewById(R.id.tv_audio_current_time);
            this.timeText.setText("00:00.0");
        }
        playStateButton = (ImageView) view.findViewById(R.id.ivPlayerState);
        playStateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (editHost != null) {
                    // The same button toggles between play and pause depending on the host's
                    // state.
                    if (editHost.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset empties the strip, the working clips and the media objects, but leaves
                // EditorSession and originalClips alone, so discard can still restore them.
                if (mediaObjects != null)
                    mediaObjects.clear();
                if (thumbLine != null) {
                    thumbLine.clearAll();
                }
                clips.clear();
                editHost.refreshMedia(true);
                editHost.seekTo(0);
                playStateButton.setImageResource(R.drawable.edit_music_play);
                scrollToTime(0);
                updateButtons();

            }
        });

        auditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Audition first commits the working clips to EditorSession, then rebuilds the
                // preview and plays it from the start.
                save();
                editHost.refreshMedia(true);
                startPlayback();
                editHost.seekTo(0);
            }
        });


        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean handled = false;
                int act = motionEvent.getAction();
                // A press either starts a take or, when a clip lies under the playhead, falls
                // through to the click listener.
                if (act == MotionEvent.ACTION_DOWN) {
                    // On API 23 and later, with the audio guide flag set, RECORD_AUDIO is
                    // requested if not granted, with request code 1; the press then carries on to
                    // the checks below.
                    if (Build.VERSION.SDK_INT >= 23 && GuideState.isAudioGuideEnabled()) {
                        Activity host = getActivity();
                        int perm1 = host.checkSelfPermission(permission.RECORD_AUDIO);
                        List<String> permissions = new ArrayList<>();
                        if (perm1 != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(permission.RECORD_AUDIO);
                        }
                        if (!permissions.isEmpty()) {
                            requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
                        }
                    }

                    int position = editHost.getPlaybackPosition();
                    int startTime = EditorSession.getInstance().getThemeHeadDuration();
                    // Presses inside the theme head or theme tail are refused with a toast.
                    if (position < startTime) {
                        showToast("主题片头无法添加配音!");
                        return false;
                    }
                    int endTime = EditorSession.getInstance().getThemeTailDuration();
                    if (position > (videoDuration - endTime)) {
                        showToast("主题片尾无法添加配音!");
                        return false;
                    }
                    // Usable span excludes head and tail; margin is a twentieth of it, capped at
                    // 500 ms. E.g. video 20000, head 2000, tail 3000 gives span 15000 and margin
                    // 500, so presses after 16500 ms are refused.
                    int duration = videoDuration - startTime - endTime;
                    int margin = Math.min(duration / 20, 500);
                    if (position > (startTime + duration - margin)) {
                        showToast("时间区域太短无法添加配音!");
                        return false;
                    }
                    // a clip under the playhead is left to the click listener, which removes it
                    if (!selectClipAt(position, true)) {
                        // Returning true consumes the press, so the click listener won't run on
                        // release; refused presses return false and let it run.
                        startRecording();
                        handled = true;
                    }
                } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    // Release only ends a take when no clip is selected, i.e. when the press
                    // started recording.
                    if (selectedClipId == -1) {
                        if (recording) {
                            stopRecording(editHost.getPlaybackPosition());
                            handled = true;
                        }
                    }
                }

                return handled;
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the selected clip or the clip under the playhead; with toFront true an
                // existing selection wins over the position.
                boolean handled = selectClipAt(editHost.getPlaybackPosition(), true);
                if (handled) {
                    removeSelectedClip();
                }
            }
        });

        updateButtons();

        this.timeline = (TimelineHorizontalScrollView) view.findViewById(R.id.audio_horizontal_scrollview);
        timeline.setScrollEnabled(true);
        timeline.setScrollListener(scrollListener);
        subtitleContainer = (LinearLayout) view.findViewById(R.id.audio_subtitleline_media);
        this.thumbLine = (ThumbNailLine) view.findViewById(R.id.audio_subline_view);

        this.thumbLine.setListener(thumbLineListener);
        this.thumbLine.setItemMovable(false);
        this.thumbLine.setScrollable(true);

        // setupTimeline reads playStateButton's width, which is only known after layout, so it is
        // posted with a delay.
        timeline.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupTimeline(editHost.getEditor());
            }
        }, 200);
    }

    /**
     * Removes the selected clip from the strip and the list, then rebuilds the preview and returns
     * the button to record mode.
     */
    private void removeSelectedClip() {
        if (selectedClipId != -1) {
            thumbLine.removeItem(selectedClipId);
            int idx = indexOfClipId(selectedClipId);
            if (idx != -1) {
                clips.remove(idx);
            }
            updateButtons();
            selectedClipId = -1;
            int position = editHost.getPlaybackPosition();
            boolean isPlaying = editHost.isPlaying();
            // The preview is rebuilt without the clip, then played only if it was playing
            // before, from the same position.
            editHost.refreshMedia(true);
            if (isPlaying) {
                startPlayback();
            }
            editHost.seekTo(position);
            setRecordingUi(true);
        }
    }

    private void startPlayback() {
        editHost.startPlayback();
        playStateButton.setImageResource(R.drawable.edit_music_pause);
    }

    private void pausePlayback() {
        // Pausing is delegated to the host's updatePlayIcon; this class only swaps its own icon.
        editHost.updatePlayIcon();
        playStateButton.setImageResource(R.drawable.edit_music_play);
    }

    private void setupTimeline(EnhanceVideoEditor editor) {
        // Start padding is half the screen width minus the play button's width, e.g. 1080 px wide
        // with a 120 px button gives 420 px; landscape subtracts 65 dp more.
        int centerWidth = CoreUtils.getMetrics().widthPixels / 2;
        if (landscape) {
            timeline.setStartPadding(centerWidth - playStateButton.getWidth() - CoreUtils.dpToPixel(65));
        } else {
            timeline.setStartPadding(centerWidth - playStateButton.getWidth());
        }

        // Thumbnails are built for the editor and their size is stored for all pixel and time
        // conversions.
        this.thumbSize = thumbLine.buildThumbs(editor, timeline.getStartPadding());
        timeline.setContentWidth(this.thumbSize[0]);
        timeline.setDuration(editor.getDuration());
        timeline.setScrollStateListener(new ScrollStateListener() {
            // Whether playback was running when the drag began, so onScrollEnd can resume it.
            boolean wasPlaying = false;

            @Override
            public void onScrollStart() {
                // Playback is paused for the drag and the player seeks along with the finger.
                wasPlaying = editHost.isPlaying();
                pausePlayback();
                int offset = timeline.getScrollX();
                editHost.seekTo(pixelToTime(offset));
            }

            @Override
            public void onScrollMove() {
                int offset = timeline.getScrollX();
                thumbLine.setScrollOffset(offset);
                editHost.seekTo(pixelToTime(offset));
                refreshState();
            }

            @Override
            public void onScrollEnd() {
                int offset = timeline.getScrollX();
                thumbLine.setScrollOffset(offset);
                editHost.seekTo(pixelToTime(offset));
                refreshState();
                if (wasPlaying) {
                    wasPlaying = false;
                    startPlayback();
                }
                timeline.finishScroll();
            }
        });
        // Strip width is the content plus padding on both sides; the margins offset that padding
        // so the content starts at the timeline's start padding.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.thumbSize[0] + 2 * thumbLine.getPadding(), this.thumbSize[1]);
        params.setMargins(timeline.getStartPadding() - thumbLine.getPadding(), 0, centerWidth - thumbLine.getPadding(), 0);
        thumbLine.setLayoutParams(params);


        // The container spans strip width plus both margins, so the scroll range reaches the end
        // of the content.
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                params.width + params.leftMargin + params.rightMargin, params.height);
        params1.setMargins(0, 0, 0, 0);
        subtitleContainer.setLayoutParams(params1);

        thumbLine.setEndOffset(centerWidth + timeline.getStartPadding());
        thumbLine.setScrollOffset(timeline.getScrollX());
        thumbLine.setItemSelectable(true);
        // Clips are reloaded from EditorSession, and every clip becomes a strip item with the same
        // start, end and id.
        loadClips();
        ArrayList<ThumbLineItem> items = new ArrayList<>();
        AudioClip clip;
        int size = clips.size();
        for (int i = 0; i < size; i++) {
            clip = clips.get(i);
            items.add(new ThumbLineItem(clip.getStart(), clip.getEnd(), clip.getId()));
        }
        thumbLine.setItems(items);

        // After 150 ms the playhead is placed at 30 ms when clips exist, otherwise at 0.
        thumbLine.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (clips.size() > 0) {
                    editHost.seekTo(30);
                    scrollToTime(30);
                } else {
                    editHost.seekTo(0);
                    scrollToTime(0);
                }
            }
        }, 150);
    }

    /**
     * The parameter shadows the recording field and does not change it: true shows record mode,
     * false shows delete mode.
     */
    private void setRecordingUi(boolean recording) {
        if (recording) {
            if (!landscape) {
                tipText.setText(R.string.audio_tip);
            }
            recordButton.setImageResource(R.drawable.audio_record_record);
            controlPanel.setVisibility(View.INVISIBLE);
            recordLabel.setText(R.string.audio_press);
        } else {
            if (!landscape) {
                tipText.setText(R.string.audio_remove_tip);
            }
            recordLabel.setText(R.string.del);
            recordButton.setImageResource(R.drawable.audio_record_delete);
            if (controlPanelVisible) {
                controlPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true when a clip is selected. With toFront and a live selection it returns at once
     * without checking the position. Otherwise it scans from the newest clip back, so among
     * overlapping clips the latest one wins: clips 1000–3000 and 2000–4000 at position 2500 select
     * the second.
     */
    private boolean selectClipAt(int currentPosition, boolean toFront) {
        boolean handled = false;
        if (clips.size() > 0) {
            AudioClip clip = null;
            if (selectedClipId >= 0 && toFront) {
                int index = indexOfClipId(selectedClipId);
                if (index != -1) {
                    clip = clips.get(index);
                    if (null != clip) {
                        handled = true;
                        return true;
                    }
                }
            }
            // Selection is cleared before the search; if no clip covers the position,
            // selectedClipId stays -1.
            selectedClipId = -1;
            thumbLine.clearSelection();
            for (int i = clips.size() - 1; i >= 0; --i) {
                clip = clips.get(i);
                // Both ends are inclusive, so a position equal to a clip's end still selects it.
                if (null != clip && currentPosition >= clip.getStart() && currentPosition <= clip.getEnd()) {
                    if (thumbLineListener != null) {
                        // Selection goes through the strip listener, which also updates the volume
                        // bar and switches to delete mode.
                        thumbLineListener.onItemClick(true, clip.getId());
                    }
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    protected void refreshState() {
        if (editHost != null) {
            if (landscape) {
                landscapeTimeText.setText(TimeFormat.format(editHost.getPlaybackPosition()));
            } else {
                timeText.setText(TimeFormat.format(editHost.getPlaybackPosition(), true, true));
            }
            if (!recording) {
                // With toFront false the selection is always re-derived from the current position.
                boolean handled = selectClipAt(editHost.getPlaybackPosition(), false);
                if (handled) {
                    setRecordingUi(false);
                } else {
                    setRecordingUi(true);
                }
            }
        }
    }

    /**
     * Converts a scroll offset to ms; the long product avoids int overflow. E.g. 300 px of a 1200
     * px strip on a 60000 ms video gives 15000 ms. Needs thumbSize to be set.
     */
    private int pixelToTime(int pixel) {
        return (int) ((long) pixel * videoDuration / thumbSize[0]);
    }

    private void scrollToTime(int time) {
        scrollToPixel(timeToPixel(time));
    }

    private void scrollToPixel(int pixelOffset) {
        timeline.scrollToPosition(pixelOffset, true);
    }

    /**
     * Inverse of pixelToTime: 15000 ms gives 15000 * 1200 / 60000 = 300 px.
     */
    private int timeToPixel(long time) {
        return (int) ((thumbSize[0] * time) / videoDuration);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resumed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview is rebuilt with the clips; playback is restarted if it was playing.
        boolean isPlaying = editHost.isPlaying();
        editHost.refreshMedia(true);
        if (isPlaying) {
            editHost.startPlayback();
        }
    }

    /**
     * The listener is detached and the host dropped only when a listener exists; the strip's
     * resources are released either way.
     */
    @Override
    public void onDestroy() {
        if (editHost != null && null != playerListener) {
            editHost.removePlaybackListener(playerListener);
            playerListener = null;
            editHost = null;
        }
        if (this.thumbLine != null) {
            this.thumbLine.recycle();
            this.thumbLine = null;
        }
        super.onDestroy();
    }

    /**
     * Refills and returns the same mediaObjects list each call: the working clips while resumed,
     * otherwise the clips stored in EditorSession.
     */
    public List<MediaObject> getAudioObjects() {
        if (resumed) {
            fillMediaObjects(clips);
        } else {
            fillMediaObjects(EditorSession.getInstance().getAudioClips());
        }
        return mediaObjects;
    }

    /**
     * The list is copied, but the AudioClip objects in it are shared with the session.
     */
    public void save() {
        ArrayList<AudioClip> src = new ArrayList<>();
        src.addAll(clips);
        EditorSession.getInstance().setAudioClips(src);
    }

    /**
     * Each stored clip is copied twice, so edits to the working clips change neither the snapshot
     * nor the session's objects.
     */
    private void loadClips() {
        originalClips.clear();
        clips.clear();
        ArrayList<AudioClip> src = EditorSession.getInstance().getAudioClips();
        int size = src.size();
        for (int i = 0; i < size; i++) {
            AudioClip clip = src.get(i);
            clips.add(new AudioClip(clip));
            originalClips.add(new AudioClip(clip));
        }
    }


    /**
     * Null entries are skipped, so the result may be shorter than the source.
     */
    private void fillMediaObjects(ArrayList<AudioClip> src) {
        if (mediaObjects != null) {
            mediaObjects.clear();
            AudioClip clip;
            int size = src.size();
            for (int i = 0; i < size; i++) {
                clip = src.get(i);
                if (null != clip) {
                    mediaObjects.add(clip.getAudioObject());
                }
            }
        }
    }

    private void showToast(String msg) {
        ToastUtils.showToast(getActivity(), msg);
    }

    /**
     * Each take gets its own temp file and a new recorder.
     */
    private void createRecordFile() {
        recordFile = new File(FileUtils.createTempPath("recording", "mp3"));
        recorder = new AudioRecorder(recordFile);
    }

    /**
     * Scrolling is locked and the player is aligned to the current offset before the take starts;
     * the music stream stays muted until finishRecording or a failed start.
     */
    private void startRecording() {
        timeline.setScrollEnabled(false);
        int offset = timeline.getScrollX();
        timeline.scrollTo(offset, 0);
        editHost.seekTo(pixelToTime(offset));
        setMuted(true);

        selectedClipId = -1;
        try {

            createRecordFile();
            if (recorder != null) {
                recorder.start();
                // recording is only set once start returns without throwing.
                recording = true;
            }
        } catch (Exception e) {
            DialogUtils.showMessage(getActivity(), null, "录音失败，请重试!", 0);
            setMuted(false);
            timeline.setScrollEnabled(true);
            return;
        }
        // Start time is read after the seek, so it matches the scroll offset.
        recordStartTime = editHost.getPlaybackPosition();
        if (!editHost.isPlaying()) {
            startPlayback();
        }
        // A start within 100 ms of the end wraps to 0; e.g. duration 30000 at 29950 records from
        // 0.
        if (Math.abs(recordStartTime - videoDuration) < 100) {
            recordStartTime = 0;
        }
        recordSeq++;
        currentClip = new AudioClip(recordSeq, recordFile.getAbsolutePath());
        currentClip.setStart(recordStartTime);
        // Placeholder item only 10 ms long; onProgress grows it while recording.
        thumbLine.addItem(recordStartTime, recordStartTime + 10, "", recordSeq);
    }

    /**
     * Linear search by id; returns -1 when no clip has that id.
     */
    private int indexOfClipId(int clipId) {
        int size = clips.size();
        for (int i = 0; i < size; i++) {
            if (clips.get(i).getId() == clipId) {
                return i;
            }
        }
        return -1;
    }

    private void stopRecording(int currentPosition) {
        GuideState.dismissAudioGuide();
        if (!landscape) {
            tipText.setVisibility(View.INVISIBLE);
        }

        pausePlayback();
        finishRecording(currentPosition);
    }

    private void finishRecording(int currentPosition) {
        timeline.setScrollEnabled(true);
        if (recorder != null) {
            try {
                // Failures from stop are ignored, so the file check below still runs.
                recorder.stop();
            } catch (Exception e) {
            }
            if (recordFile != null) {
                // Files of 100 bytes or less count as too short: a message is shown, the strip
                // item is removed and the file deleted.
                if (null != currentClip && recordFile.length() > 100) {
                    addRecordedClip(currentClip, currentPosition);
                } else {
                    DialogUtils.showMessage(getActivity(), null, "录音时间太短，请重试!", 0);
                    discardRecording();
                    if (recordFile != null) {
                        recordFile.delete();
                    }
                }
            }

            // Recording state is cleared only when a recorder existed; the stream is unmuted in
            // both cases.
            recorder = null;
            recording = false;
        }
        setMuted(false);
    }

    private void discardRecording() {
        setMuted(false);
        thumbLine.removeItem(recordSeq);
    }

    /**
     * Closes the take at currentPosition, takes the volume bar's value and appends it to the
     * working list.
     */
    private void addRecordedClip(AudioClip clip, int currentPosition) {
        if (clip != null) {
            clip.setEnd(currentPosition);
            thumbLine.updateItem(recordSeq, clip.getStart(), clip.getEnd());
            clip.setVolume(volumeBar.getProgress());
            clips.add(clip);
            // The playhead moves 25 ms past the clip end, capped at the duration, e.g. end 8000
            // gives 8025, just outside the clip's inclusive range in selectClipAt.
            int position = Math.min(videoDuration, currentPosition + 25);
            scrollToTime(position);
            editHost.seekTo(position);
            updateButtons();
        }
    }

    /**
     * AudioManager is only called when the state actually changes.
     */
    public synchronized void setMuted(boolean val) {
        if (muted != val) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, val);
            muted = val;
        }
    }

    /**
     * EditorSession gets a new list of the snapshot clips; the strip and working list are emptied
     * and the preview rebuilt.
     */
    public void discard() {
        EditorSession.getInstance().setAudioClips(new ArrayList<>(originalClips));
        if (thumbLine != null) {
            thumbLine.clearAll();
        }
        clips.clear();
        editHost.refreshMedia(true);
        selectedClipId = -1;
    }

    public void setTimeView(TextView tvCurrentTime) {
        this.landscapeTimeText = tvCurrentTime;
    }

    public void setControlPanelVisible(boolean visible) {
        controlPanelVisible = visible;
    }

    public void setFactorLayout(LinearLayout ll) {
        controlPanel = ll;
        volumeBar = ll.findViewById(R.id.vsbAudioFactor);
        // Every new control panel starts the volume bar at 50.
        volumeBar.setVerticalProgress(50);
        volumeBar.setOnProgressListener(new VerticalSeekBar.OnProgressListener() {
            // Clip resolved when a drag starts, so all changes in that drag go to the clip
            // selected then.
            AudioClip clip;

            @Override
            public void onProgressChanged(int progress) {
                if (selectedClipId != -1) {
                    if (null != clip) {
                        clip.setVolume(progress);
                    }
                }
            }

            @Override
            public void onStartTracking() {
                int index = indexOfClipId(selectedClipId);
                if (-1 != index) {
                    clip = clips.get(index);
                }
            }

            @Override
            public void onStopTracking() {
                clip = null;
            }
        });
    }

    /**
     * Media objects are rebuilt from the snapshot, and the preview is refreshed and replayed from
     * the start.
     */
    public void exit() {
        fillMediaObjects(originalClips);
        if (editHost != null) {
            editHost.refreshMedia(true);
            startPlayback();
            editHost.seekTo(0);
        }
    }

    /**
     * Modified when the sizes differ or any pair at the same index is not equal, so reordering
     * also counts as a change.
     */
    public boolean isModified() {
        int size = clips.size();
        if (size != originalClips.size())
            return true;
        for (int i = 0; i < size; i++) {
            if (!clips.get(i).equals(originalClips.get(i)))
                return true;
        }
        return false;
    }
}
