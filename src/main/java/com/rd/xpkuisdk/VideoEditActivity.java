package com.rd.xpkuisdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.ui.RotateRelativeLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.config.EditorConfig;
import com.rd.xpk.editor.util.Logger;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.BlendVideoObject;
import com.rd.xpk.editor.modal.ExportParams;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;
import com.rd.xpk.editor.transition.TransitionDown;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.xpk.editor.transition.TransitionRight;
import com.rd.xpk.editor.transition.TransitionUp;
import com.rd.xpkuisdk.data.FilterStore;
import com.rd.xpkuisdk.data.FontStore;
import com.rd.xpkuisdk.data.SpecialStyleData;
import com.rd.xpkuisdk.data.SubtitleStyleStore;
import com.rd.xpkuisdk.download.DownloadCache;
import com.rd.xpkuisdk.download.SpecialDownloader;
import com.rd.xpkuisdk.download.SubtitleDownloader;
import com.rd.xpkuisdk.fragment.AudioClip;
import com.rd.xpkuisdk.fragment.AudioEditFragment;
import com.rd.xpkuisdk.fragment.AudioTrackFragment;
import com.rd.xpkuisdk.fragment.BaseDoodleFragment;
import com.rd.xpkuisdk.fragment.DoodleFragment;
import com.rd.xpkuisdk.fragment.MusicEditFragment;
import com.rd.xpkuisdk.fragment.ThemeListFragment;
import com.rd.xpkuisdk.fragment.ThemeTitleEditorFragment;
import com.rd.xpkuisdk.fragment.TransitionFragment;
import com.rd.xpkuisdk.fragment.VideoFilterFragment;
import com.rd.xpkuisdk.layout.LayoutCallback;
import com.rd.xpkuisdk.layout.SubtitleLayoutCallback;
import com.rd.xpkuisdk.manager.ExportConfiguration;
import com.rd.xpkuisdk.manager.MusicStore;
import com.rd.xpkuisdk.manager.UIConfiguration;
import com.rd.xpkuisdk.model.LocalTrack;
import com.rd.xpkuisdk.model.TransitionStyle;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.model.WordRange;
import com.rd.xpkuisdk.theme.manager.ThemeCache;
import com.rd.xpkuisdk.theme.model.title.ThemeTitleItem;
import com.rd.xpkuisdk.ui.AddItem;
import com.rd.xpkuisdk.ui.DrawingView;
import com.rd.xpkuisdk.ui.ExportProgressDialog;
import com.rd.xpkuisdk.ui.ProgressView;
import com.rd.xpkuisdk.ui.RdSeekBar;
import com.rd.xpkuisdk.ui.SwitchButton;
import com.rd.xpkuisdk.utils.AssetReader;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.ErrorLogger;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.GuideState;
import com.rd.xpkuisdk.utils.PlayStateAnimator;
import com.rd.xpkuisdk.utils.PreviewUtils;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频编辑结果预览
 */
@SuppressLint("HandlerLeak")
public class VideoEditActivity extends BaseActivity implements AudioEditHost, AudioEditHost.PreviewCallback {
    /**
     * Static, so the last confirmed filter id outlives this activity instance; it is reapplied on
     * the first prepare, on every full refresh, on export and when a filter panel is cancelled. It
     * changes only when a filter is picked in simple mode, confirmed in onReleaseClick, or played
     * through playFrom in hideMusic mode.
     */
    public static int lastFilterIndex = 0;
    /**
     * Copied from the UI configuration in onCreate. The orientation timer maps 1 to portrait, 2 to
     * sensor landscape and any other value to SCREEN_ORIENTATION_BEHIND, and onCreate recreates
     * the activity when the current orientation contradicts mode 1 or 2.
     */
    public static int orientationMode = 0;
    /**
     * Main-looper handler used only to run applyEffectsTask; initEditor removes any pending run
     * before posting, so at most one is queued.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Transition styles keyed by their id, 0 to 10, rebuilt by initTransitions each time
     * initEditor runs; clearing first matters because the array is static and would otherwise keep
     * styles built by a previous instance.
     */
    public static final SparseArray<TransitionStyle> transitionStyles = new SparseArray<>();

    private ImageView fullScreenButton;
    private ImageView backButton;
    /**
     * Holds the clips from the intent followed by the Transition objects that rebuildAddItems
     * appends. openPartEdit, clickView and onRetainCustomNonConfigurationInstance strip those
     * transitions out again before handing the list on, because whoever receives it rebuilds them
     * from addItems.
     */
    private ArrayList<MediaObject> mediaList;
    private ImageView sureButton;
    private ImageView cancelButton;
    private RelativeLayout titleBarLayout;
    /**
     * True only while setFullScreen(true) is in effect; onBackPressed leaves full screen before
     * any other back handling.
     */
    private boolean fullScreen;
    protected String exportPath;
    //自行请求横竖屏切换时不重建界面
    private boolean ignoreConfigChange;
    /**
     * Aspect ratio for the landscape preview: screen width less 130 dp over screen height less 70
     * dp. For example, if those margins convert to 390 and 210 pixels on a 1920 by 1080 screen,
     * the ratio is 1530 / 870, about 1.76.
     */
    private float previewRatio;
    private SpecialEditPanel specialManager;
    /**
     * Passed as the animate flag whenever showFragment is called with two arguments.
     * selectMenuItem sets it true after switching to a tab that stays selected and false when it
     * opens the subtitle or special editor, so the next fragment shown after those editors appears
     * without the slide animation.
     */
    protected boolean dialogShown;
    private MusicEditFragment musicFragment;
    private TextView releaseText;
    private RelativeLayout soundtrackLayout;
    private TextView centerTimeText;
    private RadioGroup bottomMenuGroup;
    /**
     * Simple-mode music choices in the order initSimpleModeMusic added them; spClickView picks
     * from it by position.
     */
    private ArrayList<LocalTrack> musicItems;
    private SwitchButton originVoiceSwitch;
    /**
     * Screen width over the real screen height, computed once in initViews; setFullScreen uses it,
     * or its inverse for wide video, as the full-screen preview ratio.
     */
    private float screenAspect;
    /**
     * Framing status received with the media; it is passed back unchanged to the part-edit screen
     * and into the retained intent.
     */
    private int proportionStatus;
    private ProgressView progressView;
    private View contentView;
    private TransitionFragment transitionFragment;
    protected String tempPath;
    private PreviewFrameLayout previewFrame;
    private AudioEditFragment audioEditFragment;
    /**
     * Built in initEditor from the export configuration, so it is non-null once setup has run. Its
     * fade length is applied to the music, its file is added to an export when it exists, and that
     * file is deleted after a successful export.
     */
    private XpkSdk.VideoTrailer trailer;
    private VideoFilterFragment filterFragment;
    /**
     * Window y of the landscape menu layout, captured when the subtitle or special editor opens;
     * exitLandscapeFullscreen sizes the overlay frame from it.
     */
    private int menuLayoutTop;
    /**
     * Chosen afresh from EditorConfig.isHardwareSupported on each export request, then cleared for
     * the software retry after result -264 or when the previous export was reported interrupted.
     */
    private boolean hardwareEncode;
    /**
     * Non-null from startExport until onExportEnd releases it or the cancelling dialog drops it.
     * onReleaseClick refuses to start a second export and onResume does not resume playback while
     * it is set.
     */
    private EnhanceVideoEditor exporter;
    /**
     * Export length limit in the same unit as the clip durations; zero or a negative value
     * disables trimming in startExport.
     */
    private int maxExportDuration;
    private Dialog cancelDialog;
    private RelativeLayout filterBottomLayout;
    private RelativeLayout musicBottomLayout;
    private RelativeLayout watermarkLayout;
    /**
     * Timeline length reported by the most recent onPrepared.
     */
    private int duration;
    private FrameLayout wordsContainer;
    private IntentFilter specialIntentFilter;
    private BaseDoodleFragment currentFragment;
    /**
     * True between onPause and onResume; after a failed or cancelled export, onExportEnd restarts
     * playback only when it is false.
     */
    private boolean paused;
    private ImageView playStateIcon;
    /**
     * Mirrors the keepRatio argument of the last full refresh; while true, onPrepared leaves the
     * session duration alone and refreshMedia keeps the preview's current aspect ratio.
     */
    private boolean applyingAudio;
    /**
     * Tab that returnToMenu selects again after a sub-editor closes. selectMenuItem updates it
     * only for tabs that stay selected: music, theme, and the filter tabs in hideMusic mode.
     */
    private int checkedTabId;
    private DrawingView drawingView;
    private PreviewFrameLayout previewContainer;
    private ThemeListFragment themeFragment;
    private RadioGroup editGroups;
    private ExtButton exportButton;
    private EnhanceVideoEditor.EditorParams editorParams;
    private Handler uiHandler;
    /**
     * One entry per clip: entry 0 stands before the first clip and never gets a transition, and
     * entry i holds the transition between clip i-1 and clip i, built by rebuildAddItems.
     */
    private ArrayList<AddItem> addItems;
    //用于暂停后恢复的播放进度
    private int savedPosition;
    private TextView titleText;
    private AudioTrackFragment audioTrackFragment;
    private RotateRelativeLayout playerBottomMenu;
    private TimerTask hideControlsTask;
    private TimerTask orientationTask;
    private ArrayList<ImageObject> imageObjects;
    private IntentFilter ttfIntentFilter;
    private IntentFilter subtitleIntentFilter;
    private SubtitleEditManager subtitleManager;
    private ExtButton leftButton;
    private RdSeekBar seekBar;
    private Timer hideControlsTimer;
    private Timer orientationTimer;
    /**
     * Half-second ticks counted by the hide-controls timer since the last touch; once it passes 8
     * the bottom player menu hides, so every touch on the controls resets it to 0.
     */
    private int idleCounter;
    private DoodleFragment doodleFragment;
    private TextView totalTimeText;
    private EnhancePlaybackView playbackView;
    private TextView curTimeText;
    private final String tag = "VideoEditActivity";
    private final int partEditRequestCode = 1;
    /**
     * True while the dubbing editor is open; an audio-only refresh then takes voice clips from the
     * editor fragment instead of the saved ones in the session.
     */
    private boolean inDubbing = false;
    private boolean partEditing = false;
    private ArrayList<VideoOb> videoObs = null;
    /**
     * Playback observers keyed by their hashCode; a second listener with the same hash code
     * replaces the first, and removal by hash code drops whichever one is stored.
     */
    private SparseArray<AudioEditHost.PlayerListener> playerListeners = new SparseArray<>();
    /**
     * True while the main menu, not a sub-editor, is showing. onPrepared restarts the orientation
     * countdown only then, and selectMenuItem and clickView copy it into restore: when it was
     * false, entering the music, theme or filter panel rewinds to the start.
     */
    private boolean atTopLevel = true;
    //控制浮层是否可见
    private boolean showPlayButton = true;
    private boolean fromRecordPage = false;
    /**
     * Makes the next onPrepared size the preview to the video and reset the tabs; it is cleared
     * after one use and set again when part edit returns new media.
     */
    private boolean needPreviewResize = true;
    /**
     * Preview aspect ratio handed to the player, the measurement and the exporter; 0 unless
     * restored from a previous instance, returned by part edit, or forced to about 16:9 in simple
     * mode.
     */
    private float mediaProportion = 0.0F;
    private final int confirmDialogId = 1;
    private String recordPath = null;
    private boolean initialized = false;
    private int orientationTicks = 0;
    private String savePath = null;
    /**
     * Whether every video clip's own sound is muted; it starts equal to hideMusic, follows the
     * original-voice switch in simple mode, and is passed to the part-edit screen.
     */
    private boolean muteAllMedia = false;
    /**
     * Set when this activity hands its state to the next instance; onDestroy then keeps the editor
     * session and the recorded file for that instance.
     */
    private boolean retained = false;
    /**
     * Whether default music may be loaded; initDefaultMusic runs only while it is true, the music
     * fragment sets it, and RetainedState carries it across recreation.
     */
    private boolean soundtrackAuto = true;
    /**
     * Simple mode is chosen when XpkSdk.getEditMode() returns 1; it uses the sp_ bottom panels and
     * fixed music list instead of editGroups.
     */
    private boolean simpleMode = false;
    private boolean landscape = false;
    private boolean firstLoad = false;
    /**
     * When true, clips are muted, music and dubbing are left out of collectMedia, and rb_filter1
     * replaces rb_filter as the main filter tab.
     */
    private boolean hideMusic = false;
    private boolean hidePartEdit = false;
    private ExportConfiguration exportConfig = null;
    private UIConfiguration uiConfig = null;

    /**
     * Builds the subtitle effects at the editor's measured width and height, stores them in the
     * session, then rebuilds and plays the preview. initEditor posts it 100 ms after setup, once
     * editorParams has been measured.
     */
    private Runnable applyEffectsTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<SubtitleEffectsObject> list = subtitleManager.buildSubtitles(editorParams.width,
                    editorParams.height);
            EditorSession.getInstance().setSubtitleEffects(list);
            refreshMedia(false);
            startPlayback();
        }
    };

    /**
     * Lets refreshMedia show its loading dialog at most once per activity, since nothing sets it
     * back to true.
     */
    private boolean showLoading = true;

    /**
     * Receives player events; besides updating the time labels, seek bar and progress view it
     * forwards prepare, progress and completion to every registered PlayerListener.
     */
    private EnhancePlaybackView.PlaybackListener playbackListener = new EnhancePlaybackView.PlaybackListener() {
        // Applies a non-zero lastFilterIndex on the first prepare only; later filters are applied
        // by refreshMedia's setEffect.
        private boolean needFilterSeek = true;
        // Lets only the first preview resize re-select the default tab; later resizes call
        // resetTabs(false), which just hides the theme tab.
        private boolean firstPrepare = true;

        @Override
        public void onPrepared(EnhancePlaybackView view) {
            duration = view.getDuration();
            // During a keep-ratio refresh the session keeps its earlier duration instead of the
            // new player's.
            if (!applyingAudio) {
                EditorSession.getInstance().setDuration(duration);
            }
            if (needFilterSeek && lastFilterIndex != 0) {
                playbackView.setEffect(lastFilterIndex);
                needFilterSeek = false;
            }
            progressView.setMax(duration);
            DialogUtils.dismissLoading();
            // The orientation lock taken while loading is released only when no sub-editor is
            // open.
            if (atTopLevel) {
                orientationTicks = 0;
                startOrientationTimer();
            }
            setViewText(R.id.tvEditorDuration, formatTime(playbackView.getDuration()));
            // curTimeText and totalTimeText are assigned only in portrait, hence the landscape
            // guard here and in the other callbacks.
            if (!landscape) {
                totalTimeText.setText(formatTime(playbackView.getDuration()));
            }
            seekBar.setMax(playbackView.getDuration());

            int size = playerListeners.size();
            for (int i = 0; i < size; i++) {
                playerListeners.valueAt(i).onPrepared();
            }
            // Resize and tab reset happen once per needPreviewResize, so ordinary refreshes keep
            // the current layout and tab.
            if (needPreviewResize) {
                setPreviewSize(view.getVideoWidth(), view.getVideoHeight());
                needPreviewResize = false;
                resetTabs(firstPrepare);
                firstPrepare = false;
            }
        }

        @Override
        public boolean onError(EnhancePlaybackView view, int what, int extra) {
            DialogUtils.dismissLoading();
            ToastUtils.showToast(VideoEditActivity.this, R.string.preview_error);
            return false;
        }

        @Override
        public void onCompletion(EnhancePlaybackView view) {
            // Rewinds the player and both progress widgets so the next play starts at 0.
            seekBar.setProgress(0);
            view.seekTo(0);
            progressView.setProgress(0);

            if (!landscape) {
                curTimeText.setText(formatTime(0));
            }

            // Each block resets the play icon, so together they show it unless the subtitle editor
            // is editing and the special panel is shown at the same time.
            if (!subtitleManager.isEditing()) {
                playStateIcon.setImageResource(R.drawable.btn_play);
                if (showPlayButton) {
                    playStateIcon.setVisibility(View.VISIBLE);
                }
            }

            if (!specialManager.isShown()) {
                playStateIcon.setImageResource(R.drawable.btn_play);
                if (showPlayButton) {
                    playStateIcon.setVisibility(View.VISIBLE);
                }
            }

            for (int i = 0; i < playerListeners.size(); i++) {
                playerListeners.valueAt(i).onCompletion();
            }
        }

        @Override
        public void onProgress(EnhancePlaybackView view, int position) {
            // savedPosition follows playback, so a later pause or resume works from the latest
            // position.
            progressView.setProgress(position);
            seekBar.setProgress(position);
            savedPosition = position;

            if (!landscape) {
                curTimeText.setText(formatTime(position));
            }

            for (int i = 0; i < playerListeners.size(); i++) {
                playerListeners.valueAt(i).onProgress(position, view.getDuration());
            }
        }
    };

    /**
     * Listener for the custom ProgressView: a press pauses and records whether playback was
     * running, a seek jumps there, and release resumes only in that case.
     */
    private ProgressView.ProgressListener progressListener = new ProgressView.ProgressListener() {
        boolean wasPlaying = false;

        @Override
        public void onPressDown() {
            // updatePlayIcon pauses the player as well as switching the icon.
            wasPlaying = isPlaying();
            if (wasPlaying) {
                updatePlayIcon();
            }
        }

        @Override
        public void onSeek(int position) {
            seekTo(position);
            // Passing the new position through onProgress updates the labels, seek bar and
            // listeners at once instead of waiting for the player's next tick.
            playbackListener.onProgress(playbackView, getPlaybackPosition());
        }

        @Override
        public void onRelease() {
            // The theme tab keeps playback paused after a seek, as seekListener does.
            if (wasPlaying && !isThemeTab()) {
                startPlayback();
            }
        }

        @Override
        public void onClick() {
            showControls();
        }

        @Override
        public void onDrag(int position) {
        }
    };

    private ProgressView.PreviewListener progressPreviewListener = new ProgressView.PreviewListener() {
        @Override
        public void onShowPreview(View view, Rect rect) {
            // When the progress bar asks for a preview, the title editor opens for the theme title
            // under the playhead; with no title there nothing happens.
            ThemeTitleItem item = themeFragment.getTitleAt(getPlaybackPosition());
            if (item != null) {
                int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                int titleHeight = findViewById(R.id.titlebar_layout).getMeasuredHeight();
                // rect arrives relative to the progress view; adding the view's screen position
                // and subtracting the title bar height moves it to screen coordinates below the
                // title bar.
                rect.offset(loc[0], loc[1] - titleHeight);
                ThemeTitleEditorFragment f = ThemeTitleEditorFragment.show(getSupportFragmentManager(), rect);
                // Text is scaled by the view width over 640, so a 1080-pixel-wide view gives
                // 1.6875.
                f.setTextScale(view.getWidth() / 640.0F);
                f.setTitleItem(item);
                setExportButtonIcon();
            }
        }
    };

    /**
     * Cleared by loadEffects and set again by msgRefresh; while false, entering the music panel
     * neither starts playback nor rewinds.
     */
    private boolean allowClickPlay = true;

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Portrait tab clicks go through selectMenuItem, which ignores ids whose radio button
            // is not checked.
            int viewId = v.getId();
            selectMenuItem(viewId);
        }
    };

    /**
     * 横屏菜单状态
     * 0 默认, 1 音乐, 2 配音, 3 字幕, 4 滤镜, 5 贴纸, 6 分段编辑
     */
    private int menuState = 0;
    private final int stateMusic = 1;
    private final int stateAudio = 2;
    private final int stateSubtitle = 3;
    private final int stateFilter = 4;
    private final int stateSpecial = 5;
    private final int statePartEdit = 6;

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean wasPlayingOnTouch;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek; the setProgress calls made from onProgress report fromUser
            // false, so they never feed back into another seek.
            if (fromUser) {
                Logger.debug("VideoEditActivity", "SeekBar.onProgressChanged:" + progress);
                progressListener.onSeek(progress);
                // A drag counts as activity for the hide-controls timer.
                idleCounter = 0;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Mirrors progressListener: playback pauses for the drag and the flag decides whether
            // it resumes afterwards.
            if (playbackView.isPlaying()) {
                updatePlayIcon();
                wasPlayingOnTouch = true;
            } else {
                wasPlayingOnTouch = false;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (wasPlayingOnTouch && !isThemeTab()) {
                startPlayback();
            }
        }
    };

    private SubtitleEditManager.Callback subtitleCallback = new SubtitleEditManager.Callback() {
        @Override
        public void onCountChanged(int count) {
            // Subtitle count is shown in the title in portrait; landscape has no title text view.
            if (!landscape) {
                titleText.setText(String.valueOf(count));
            }
        }

        @Override
        public void onClosed() {
            // loadEffects(true) reloads subtitles asynchronously and ends in msgRefresh, which
            // rebuilds the preview; landscape also hides the right-hand subtitle panel and returns
            // to the main menu.
            loadEffects(true);
            if (landscape) {
                hideView(R.id.rightViewSubtitle);
                centerTimeText.setVisibility(View.GONE);
                atTopLevel = true;
            }
        }

        @Override
        public void onExportVisibility(boolean visible) {
            if (!landscape) {
                exportButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onLandscapeChanged(boolean landscape) {
            // The parameter, which hides the field of the same name, picks between the half-screen
            // overlay and the one aligned with the menu.
            if (landscape) {
                showPartEditLandscape();
            } else {
                exitLandscapeFullscreen();
            }
        }

        @Override
        public void onAdjustLayout(boolean visible) {
            adjustPreviewLayout(visible);
        }
    };

    private SpecialEditPanel.PanelCallback specialCallback = new SpecialEditPanel.PanelCallback() {
        @Override
        public void onVisibilityChanged(boolean visible) {
            if (!landscape) {
                exportButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onRefresh() {
            // The special panel reloads its word ranges with loadEffects(false); otherwise the
            // callbacks mirror subtitleCallback.
            loadEffects(false);
            if (landscape) {
                hideView(R.id.rightViewSpecial);
                centerTimeText.setVisibility(View.GONE);
                atTopLevel = true;
            }
        }

        @Override
        public void onEditingChanged(boolean landscape) {
            if (landscape) {
                showPartEditLandscape();
            } else {
                exitLandscapeFullscreen();
            }
        }

        @Override
        public void onAddVisibilityChanged(boolean visible) {
            adjustPreviewLayout(visible);
        }
    };

    private EnhanceVideoEditor.ExportListener exportListener = new EnhanceVideoEditor.ExportListener() {
        // Created on the first onExportStart of an export and cleared in onExportEnd or when the
        // dialog is cancelled; the software retry keeps it, so one dialog covers both attempts.
        private ExportProgressDialog progressDialog = null;
        private Dialog confirmDialog = null;

        @Override
        public void onExportProgress(EnhanceVideoEditor editor, int progress, int max) {
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
                progressDialog.setMax(max);
            }
        }

        @Override
        public void onExportStart(EnhanceVideoEditor editor) {
            // Only the first start of an export builds the dialog and locks orientation; a retried
            // export finds the dialog already present and keeps the lock.
            if (progressDialog == null) {
                progressDialog = DialogUtils.showExportProgress(VideoEditActivity.this, getString(R.string.exporting),
                        false, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops the exporter and asks uiHandler to show the
                        // cancelling dialog from the main thread.
                        exporter.cancelExport();
                        progressDialog = null;
                        uiHandler.obtainMessage(msgCancelProgress).sendToTarget();
                    }
                });
                progressDialog.setCanceledOnTouchOutside(false);
                // The dialog's cancel button only asks for confirmation; the listener paired with
                // the second button calls progressDialog.cancel(), which runs the OnCancelListener
                // above.
                progressDialog.setCancelListener(new ExportProgressDialog.CancelListener() {
                    @Override
                    public void onCancelClick() {
                        confirmDialog = DialogUtils.showAlert(VideoEditActivity.this, "",
                                "\u89c6\u9891\u5c1a\u672a\u5bfc\u51fa\u5b8c\u6210\uff0c\u662f\u5426\u53d6\u6d88\uff1f",
                                "\u5426", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, "\u662f", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressDialog.cancel();
                                progressDialog.dismiss();
                            }
                        });
                    }
                });

                //导出过程中，屏幕不能翻转
                orientationTicks = 10;
                // The current orientation is held for the length of the export.
                if (landscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            // Keeps the display awake until onExportEnd clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onExportEnd(EnhanceVideoEditor editor, int result) {
            // Clears the exporting mark set in startExport, which drops hardware encoding whenever
            // GuideState.wasExportInterrupted reports true.
            GuideState.setExporting(false);
            // 导出结束后，屏幕可以任意翻转
            orientationTicks = 0;
            startOrientationTimer();

            // The exporter is released in every outcome; a non-null exporter would block the next
            // export request in onReleaseClick.
            if (exporter != null) {
                exporter.release();
                exporter = null;
            }
            // Ends the window in which dismissing the cancelling dialog finishes the activity.
            cancelPending = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Non-negative results count as success: the trailer file is deleted, the result page
            // opens for either the recording flow or the normal one, and this activity finishes.
            if (result >= 0) {
                if (trailer != null) {
                    FileUtils.deleteFile(trailer.trailerPath);
                }
                if (fromRecordPage) {
                    Navigator.getInstance().openResultFromRecord(VideoEditActivity.this, exportPath);
                } else {
                    Navigator.getInstance().openResult(VideoEditActivity.this, exportPath);
                }
                finish();
            } else {
                // Any failure removes the partial output file first.
                new File(exportPath).delete();
                // Result -8 is not reported as an error; it only closes the cancelling dialog when
                // both dialogs still exist.
                if (result != -8) {
                    // Result -264 with hardware encoding restarts the export in software; the
                    // early return leaves the progress dialog and orientation lock in place for
                    // the retry.
                    if (result == -264 && hardwareEncode) {
                        // 硬编码失败时改用软编码重试
                        orientationTicks = 10;
                        hardwareEncode = false;
                        startExport();
                        return;
                    }
                    String str = getString(R.string.export_failed);
                    // Result -281 swaps in the no-free-space message; every other code uses the
                    // generic one, and each is logged together with its code.
                    if (result == -281) {
                        str = getString(R.string.export_failed_no_free_space);
                    }
                    DialogUtils.showMessage(VideoEditActivity.this, null, str, 0);
                    ErrorLogger.log(str + ",result:" + result);
                    Logger.error("VideoEditActivity", str + ",result:" + result);
                } else if (progressDialog != null && cancelDialog != null) {
                    //-8，用户取消
                    cancelDialog.dismiss();
                    cancelDialog = null;
                }
                // After a failure or cancel the preview is rebuilt, and playback resumes only when
                // the activity is in the foreground.
                refreshMedia(false);
                if (!paused) {
                    startPlayback();
                }
            }
            // Both dialogs are closed in every outcome so no stale reference is carried into the
            // next export.
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog.cancel();
                confirmDialog = null;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };

    /**
     * Message codes handled by uiHandler in createHandler.
     */
    private final int msgCancelProgress = 6;
    private final int msgRefresh = 55;
    private final int msgHideBar = 7;
    private final int msgBackToMain = 11;
    private int msgRecreate = 21;

    /**
     * Whether dismissing the cancelling dialog should finish the activity: set when that dialog
     * appears, cleared when the export ends.
     */
    private boolean cancelPending = true;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Two actions are handled: the first toggles the title bar by its boolean extra, and
            // action_show_right_btn forwards a downloading flag, true when the extra is absent, to
            // both effect panels.
            String intentAction = intent.getAction();
            if (TextUtils.equals(intentAction,
                    "\u662f\u5426\u663e\u793a\u6807\u9898\u680f\u7684\u8fd4\u56de\u5bfc\u51fa\u6309\u94ae")) {
                // With the extra set a sub-editor is open: portrait is locked outside landscape
                // and the title bar takes the cancel/confirm style; otherwise the orientation
                // countdown restarts and the export style returns.
                if (intent.getBooleanExtra("\u663e\u793a\u4fdd\u5b58\u53d6\u6d88", false)) {
                    atTopLevel = false;
                    if (!landscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    setExportButtonIcon();
                } else {
                    orientationTicks = 0;
                    startOrientationTimer();
                    atTopLevel = true;
                    showExportButton();
                }
            } else if (TextUtils.equals(intentAction, "action_show_right_btn")) {
                boolean isdownloading = intent.getBooleanExtra("isdownloading", true);
                specialManager.setDownloading(isdownloading);
                subtitleManager.setDownloading(isdownloading);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener progressSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (audioTrackFragment != null && partEditing) {
                audioTrackFragment.setProgress(progress);
            }
        }
    };

    private BroadcastReceiver canShowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean canShow = intent.getBooleanExtra("canshow", false);
            if (!canShow) {
                onCanShowChanged();
            }
        }
    };

    private final int permissionRequestCode = 1;

    private MusicEditFragment.EditCallback musicFragmentListener = new MusicEditFragment.EditCallback() {
        @Override
        public void onVoiceOn() {
            // Clips are muted or unmuted in place, then a full refresh rebuilds the player from
            // them and playback restarts.
            for (MediaObject media : mediaList) {
                if (media instanceof VideoObject) {
                    ((VideoObject) media).setMuted(false);
                }
            }
            refreshMedia(false);
            startPlayback();
        }

        @Override
        public void onVoiceOff() {
            for (MediaObject media : mediaList) {
                if (media instanceof VideoObject) {
                    ((VideoObject) media).setMuted(true);
                }
            }
            refreshMedia(false);
            startPlayback();
        }

        @Override
        public void setMusicEnabled(boolean auto) {
            // Kept so initDefaultMusic and RetainedState honour the user's choice.
            soundtrackAuto = auto;
        }

        @Override
        public void onMusicReady() {
            // Landscape returns to the main menu by posting msgBackToMain rather than calling
            // resetToMain directly from inside the fragment callback.
            if (landscape) {
                uiHandler.sendEmptyMessage(msgBackToMain);
            }
        }

        @Override
        public void onRefresh() {
            // With no session music nothing is restored.
            AudioObject music = EditorSession.getInstance().getMusic();
            if (music != null) {
                musicFragment.setInitialMusic(music, MusicEditFragment.musicName, music.getDataSource(),
                        music.getStartTime(), music.getEndTime());
            }
        }
    };

    /**
     * Reads the SDK configurations, records the orientation mode, decides landscape from the
     * current configuration, and starts editor setup directly or after a storage-permission
     * request.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        firstLoad = true;
        exportConfig = XpkSdk.getXpksdkService().getExportConfig();
        uiConfig = XpkSdk.getXpksdkService().getUIConfig();
        orientationMode = uiConfig.orientation;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        pageName = "\u9ad8\u7ea7\u7f16\u8f91";
        // landscape decides which views initViews looks up and which branches the rest of the
        // class takes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else {
            landscape = false;
        }
        // The handler must exist before a recreate message can be queued just below.
        createHandler();
        // When the configured mode contradicts the current orientation (landscape with mode 1, or
        // portrait with mode 2) a recreate is queued; it runs after onCreate returns, so setup
        // below still proceeds for this instance.
        if (landscape && orientationMode == 1 || !landscape && orientationMode == 2) {
            uiHandler.sendEmptyMessage(msgRecreate);
        }
        // From Android M to 12, storage access must be granted at runtime. initEditor runs only
        // once the permission is held (from Android 13 on, the permission is never granted).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 33) {
            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<>();
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Only one permission can be missing, so the request holds at most that one.
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            } else {
                initEditor();
            }
        } else {
            initEditor();
        }
    }

    /**
     * Answers the storage request made in onCreate: a grant starts initEditor, a refusal shows a
     * message and finishes, and onDestroy then skips teardown because initialized is still false.
     * Only one permission is ever requested, so the loop runs once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        initEditor();
                    } else {
                        DialogUtils.showMessage(this, null, "\u672a\u5141\u8bb8\u8bfb\u53d6\u56fe\u7247\u3001\u89c6\u9891\uff01", 0);
                        finish();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Builds the editing state in a fixed order: transition styles, retained state, intent data,
     * transitions, shared stores, views, effect managers, durations, preview measurement, music,
     * receivers, overlay layout and a delayed subtitle pass. The managers take views found by
     * initViews, and the receivers belong to those managers, so the order cannot be shuffled
     * freely.
     */
    private void initEditor() {
        initTransitions();

        // After a configuration change, the music, default-music choice and preview ratio kept by
        // onRetainCustomNonConfigurationInstance are restored.
        Object lastInstance = getLastCustomNonConfigurationInstance();
        if (lastInstance != null) {
            RetainedState state = (RetainedState) lastInstance;
            EditorSession.getInstance().setMusic(state.audio);
            soundtrackAuto = state.soundtrackAuto;
            mediaProportion = state.proportion;
        }

        Intent intent = getIntent();
        mediaList = intent.getParcelableArrayListExtra("extra_media_list");
        imageObjects = new ArrayList<ImageObject>(intent.<ImageObject>getParcelableArrayListExtra("extra_media_list")); // a Bundle hands one list to both calls
        // The transition list may be absent on first entry; it is then created below with one
        // entry per clip.
        addItems = intent.getParcelableArrayListExtra("extra_additem_list");
        simpleMode = XpkSdk.getEditMode() == 1;
        videoObs = intent.getParcelableArrayListExtra("extra_mediaob_list");
        savePath = exportConfig.savePath;
        maxExportDuration = exportConfig.exportVideoDuration;
        // Constructed even when no trailer is configured, so trailer is non-null from here on.
        trailer = new XpkSdk.VideoTrailer(exportConfig.trailerPath, exportConfig.trailerDuration);

        hideMusic = uiConfig.hideMusic;
        // Hiding music also mutes the clips' own sound.
        muteAllMedia = hideMusic;
        hidePartEdit = uiConfig.hidePartEdit;

        proportionStatus = intent.getIntExtra("edit_proportion_status", 0);
        contentView = findViewById(android.R.id.content);

        // Simple mode always previews at about 16:9.
        if (simpleMode) {
            mediaProportion = 1.7777778F;
        }

        // Without a supplied list, one entry per clip is made; simple mode passes type 0 to the
        // constructor.
        if (addItems == null) {
            addItems = new ArrayList<>();
            for (int i = 0; i < mediaList.size(); i++) {
                if (simpleMode) {
                    addItems.add(new AddItem(0));
                } else {
                    addItems.add(new AddItem());
                }
            }
        }
        // Turns addItems into Transition objects and appends them to mediaList.
        rebuildAddItems();
        // From here onDestroy treats setup as done and unregisters the receivers and releases the
        // managers.
        initialized = true;
        // Shared stores opened here are closed or released in onDestroy.
        SubtitleStyleStore.getInstance().init(this);
        SpecialStyleData.getInstance().init(this);
        FontStore.getInstance().init(this);
        MusicStore.getInstance().init(this);
        FilterStore.getInstance().init(this);
        // Marks media that came from the recording flow, which picks the result page after export;
        // recordPath names that recording so onDestroy can delete it when state is not retained.
        fromRecordPage = getIntent()
                .getBooleanExtra("\u6765\u81ea\u5f55\u50cf\u754c\u9762->editpriview->videoedit", false);
        recordPath = getIntent().getStringExtra("\u5f55\u5236\u7684\u5730\u5740\u89c6\u9891");
        // Views come first, since initManagers passes wordsContainer, centerTimeText and the
        // right-hand panels into the managers.
        initViews();
        initManagers();

        // Sums every entry of mediaList, which now includes the appended transitions, and stores
        // it as both media and timeline duration until onPrepared reports the player's own.
        int total = totalDuration();
        EditorSession.getInstance().setMediaDuration(total);
        EditorSession.getInstance().setDuration(total);
        playbackView.setPreviewAspectRatio(mediaProportion);

        ArrayList<MediaObject> list = getIntent().getParcelableArrayListExtra("extra_media_list");
        // editorParams receives the output width and height that measure derives from the media
        // and mediaProportion; applyEffectsTask lays subtitles out at that size.
        editorParams = new EnhanceVideoEditor.EditorParams(0, 0);
        EnhanceVideoEditor.measure(list, mediaProportion, editorParams);
        // Simple mode loads its fixed music list and gives the groups bar a 75 dp height; other
        // modes may pick a random default track.
        if (simpleMode) {
            initSimpleModeMusic();
            findViewById(R.id.llEditorGroups)
                    .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            CoreUtils.dpToPixel(75.0F)));
        } else {
            initDefaultMusic();
        }

        // Download broadcasts go straight to the managers' receivers; all five registrations here
        // are undone in onDestroy.
        ttfIntentFilter = new IntentFilter("TTF_downLoaded");
        specialIntentFilter = new IntentFilter("special_downLoaded");
        subtitleIntentFilter = new IntentFilter("sub_downLoaded");

        registerReceiver(subtitleManager.subtitleReceiver, subtitleIntentFilter);
        registerReceiver(subtitleManager.fontReceiver, ttfIntentFilter);
        registerReceiver(specialManager.specialReceiver, specialIntentFilter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("\u662f\u5426\u663e\u793a\u6807\u9898\u680f\u7684\u8fd4\u56de\u5bfc\u51fa\u6309\u94ae");
        intentFilter.addAction("action_show_right_btn");

        registerReceiver(actionReceiver, intentFilter);
        registerReceiver(canShowReceiver, new IntentFilter("actionfactorview_Action"));

        // After layout, the overlay frame is sized to run from the menu layout's window y to the
        // bottom of the screen. With a 1920-pixel-high display and the menu at y 1200, the frame
        // is 720 pixels high with a 1200-pixel top margin.
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = CoreUtils.getMetrics();
                View menuSubLayout = findViewById(R.id.rlEditorMenuAndSubLayout);
                int[] loc = new int[2];
                menuSubLayout.getLocationInWindow(loc);
                LinearLayout.LayoutParams lp;
                if (landscape) {
                    lp = new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels - loc[1]);
                } else {
                    lp = new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels - loc[1]);
                }
                lp.setMargins(0, loc[1], 0, dm.heightPixels);
                findViewById(R.id.theframelayout).setLayoutParams(lp);
            }
        });
        //应用文字特效
        mainHandler.removeCallbacks(applyEffectsTask);
        // Removing first keeps a single pending run if setup runs again in this process.
        mainHandler.postDelayed(applyEffectsTask, 100L);
    }

    @Override
    protected void onPause() {
        // Setup may still be waiting for permission, so these fields can be null; the null check
        // skips everything then.
        super.onPause();
        paused = true;
        if (subtitleManager != null && specialManager != null && playbackView != null) {
            subtitleManager.onPause();
            specialManager.onPause();
            playbackView.onPauseView();
            // The position is remembered, then updatePlayIcon pauses playback and shows the play
            // icon.
            savedPosition = playbackView.getCurrentPosition();
            updatePlayIcon();
        }
    }

    @Override
    protected void onResume() {
        // Resumes the managers and player view, then replays from a remembered position unless a
        // sub-editor, the part editor, an export or the theme tab calls for staying paused.
        super.onResume();
        paused = false;
        if (subtitleManager != null && specialManager != null && playbackView != null) {
            subtitleManager.onResume();
            specialManager.onResume();
            playbackView.onResumeView();
            // A saved 0, set when part edit returns, means start from the beginning.
            if (savedPosition == 0) {
                playbackView.seekTo(0);
            }
            if (!subtitleManager.isEditing() && !specialManager.isShown() && savedPosition > 0 && !partEditing
                    && exporter == null && playbackView != null) {
                playbackView.seekTo(savedPosition);
                // Cleared so the same position is not restored twice.
                savedPosition = -1;
                if (!isThemeTab()) {
                    startPlayback();
                }
            }
        }
    }

    /**
     * A configuration change the activity did not request itself is handled by recreating through
     * uiHandler; one requested by setFullScreen passes once, since the flag is reset on every
     * call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!ignoreConfigChange) {
            uiHandler.sendEmptyMessage(msgRecreate);
        }
        ignoreConfigChange = false;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The first button carries saveListener and the second discardListener.
     */
    private void showDiscardDialog(String message, DialogInterface.OnClickListener discardListener,
                                   DialogInterface.OnClickListener saveListener) {
        DialogUtils.showAlert(this, "\u63d0\u793a", message, "\u4fdd\u5b58", saveListener, "\u653e\u5f03",
                discardListener);
    }

    //放弃配音时
    protected void confirmDiscardAudio() {
        // Discarding drops the dubbing edits and closes the dubbing editor, through the landscape
        // steps or returnToMenu in portrait; saving goes through onReleaseClick, which saves the
        // dubbing.
        showDiscardDialog("\u60a8\u5c1a\u672a\u4fdd\u5b58\u914d\u97f3\uff0c\u786e\u5b9a\u8981\u653e\u5f03\u5417\uff1f",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inDubbing = false;
                if (audioEditFragment != null) {
                    audioEditFragment.discard();
                }
                audioEditFragment.setControlPanelVisible(false);
                findViewById(R.id.llAudioFactor).setVisibility(View.GONE);

                if (landscape) {
                    audioEditFragment.exit();
                    inDubbing = false;
                    showPlayButton = true;
                    progressView.setInteractive(true);
                    progressView.setVisibility(View.VISIBLE);
                    releaseText.setVisibility(View.VISIBLE);
                    centerTimeText.setVisibility(View.GONE);
                    showTitleButtons();
                    restoreMenu();
                    hideView(R.id.rightViewAudio);
                } else {
                    returnToMenu();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onReleaseClick();
            }
        });
    }

    /**
     * 多段配乐有变化时确认是否保存
     */
    protected void confirmDiscardMulti() {
        // Discarding ends the multi-track edit with finishEdit(false), saving with
        // finishEdit(true); both leave part editing and return to the saved tab.
        showDiscardDialog("\u591a\u6bb5\u914d\u4e50\u6709\u53d8,\u662f\u5426\u653e\u5f03\u4fdd\u5b58?",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                audioTrackFragment.finishEdit(false);
                partEditing = false;
                returnToMenu();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                audioTrackFragment.finishEdit(true);
                partEditing = false;
                returnToMenu();
            }
        });
    }

    /**
     * 释放所有资源
     */
    @Override
    protected void onDestroy() {
        DialogUtils.dismissLoading();
        // Nothing was registered before initEditor ran, so an activity finished during the
        // permission request only closes the loading dialog and calls super.
        if (!initialized) {
            super.onDestroy();
            return;
        }
        // Unregister the five receivers registered in initEditor.
        unregisterReceiver(subtitleManager.fontReceiver);
        unregisterReceiver(specialManager.specialReceiver);
        unregisterReceiver(subtitleManager.subtitleReceiver);
        unregisterReceiver(actionReceiver);
        unregisterReceiver(canShowReceiver);
        if (playbackView != null) {
            playbackView.release();
            playbackView = null;
        }
        // Pending subtitle and special-effect downloads are cancelled.
        SubtitleDownloader.getInstance().cancelAll();
        SpecialDownloader.getInstance().cancelAll();
        // When state was retained for the next instance, the session and the recording stay for
        // it.
        if (!retained) {
            if (EditorSession.getInstance() != null) {
                EditorSession.getInstance().release();
            }
            // 未导出的录制视频要删除
            if (!TextUtils.isEmpty(recordPath)) {
                try {
                    new File(recordPath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recordPath = null;
            }
        }
        // The periodic tasks are stopped so they stop touching this activity's fields from the
        // timer threads.
        if (orientationTimer != null) {
            orientationTimer.cancel();
        }
        if (orientationTask != null) {
            orientationTask.cancel();
        }
        if (hideControlsTimer != null) {
            hideControlsTimer.cancel();
        }
        specialManager.release();
        subtitleManager.release();
        DownloadCache.clear();
        SubtitleStyleStore.getInstance().close();
        SpecialStyleData.getInstance().close();
        FontStore.getInstance().release();
        MusicStore.getInstance().release();
        ThemeCache.getInstance().clear();
        FilterStore.getInstance().release();

        FileUtils.deleteFile(tempPath);
        super.onDestroy();
    }

    /**
     * Full rebuild from the given objects, or from collectMedia when the list is null or empty.
     */
    @Override
    public void refreshMedia(boolean keepRatio, List<MediaObject> objects) {
        refreshMedia(false, keepRatio, objects);
    }

    /**
     * Two modes: audioOnly replaces just the audio tracks of the running player, while a full
     * rebuild clears and re-adds all media and reapplies the filter. keepRatio is stored in
     * applyingAudio so onPrepared can see it.
     */
    private void refreshMedia(boolean audioOnly, boolean keepRatio, List<MediaObject> objects) {
        applyingAudio = keepRatio;
        if (audioOnly) {
            if (playbackView.isPlaying()) {
                playbackView.pause();
            }
            // addAudio(null, true) clears the audio tracks; only when it reports success are
            // music, voice clips, multi-track audio and theme audio added back, and on failure the
            // old audio stays.
            if (playbackView.addAudio(null, true)) {
                AudioObject music = EditorSession.getInstance().getMusic();
                if (music != null) {
                    // Music fades in and out over the trailer's fade length.
                    if (trailer != null) {
                        music.setFadeInOut(trailer.fadeDuration, trailer.fadeDuration);
                    }
                    playbackView.addAudio(music, false);
                }
                // While dubbing, unsaved voice clips come from the editor fragment; otherwise the
                // saved clips in the session are used.
                if (inDubbing) {
                    if (audioEditFragment != null) {
                        for (MediaObject media : audioEditFragment.getAudioObjects()) {
                            playbackView.addAudio((AudioObject) media, false);
                        }
                    }
                } else {
                    ArrayList<AudioClip> clips = EditorSession.getInstance().getAudioClips();
                    int size = clips.size();
                    for (int i = 0; i < size; i++) {
                        playbackView.addAudio(clips.get(i).getAudioObject(), false);
                    }
                }

                if (audioTrackFragment != null) {
                    for (MediaObject media : audioTrackFragment.getAudioObjects()) {
                        playbackView.addAudio((AudioObject) media, false);
                    }
                }

                if (themeFragment != null) {
                    List<MediaObject> themeAudioClips = themeFragment.getAudioObjects();
                    if (themeAudioClips != null) {
                        for (MediaObject media : themeAudioClips) {
                            playbackView.addAudio((AudioObject) media, false);
                        }
                    }
                }
            } else {
                Logger.error("VideoEditActivity", "Clear audio failed");
            }
        } else if (playbackView != null) {
            // The ratio comes from the media about to be cleared and is applied only when
            // keepRatio was set.
            float ratio = (float) playbackView.getVideoWidth() / playbackView.getVideoHeight();
            playbackView.clearMedia();
            if (applyingAudio) {
                playbackView.setPreviewAspectRatio(ratio);
            }
            ArrayList<MediaObject> list = new ArrayList<>();
            if (objects != null && objects.size() > 0) {
                // With hideMusic, clips are muted even when the caller supplies its own list.
                if (hideMusic) {
                    // 关闭源音频
                    for (MediaObject mediaObject : mediaList) {
                        if (mediaObject instanceof VideoObject) {
                            ((VideoObject) mediaObject).setMuted(true);
                        }
                    }
                }
                list.addAll(objects);
            } else {
                // The loading dialog is shown on the first collected rebuild only, and not while a
                // subtitle or special editor is open.
                if (!specialManager.isShown() && !subtitleManager.isEditing() && showLoading) {
                    showLoading = false;
                    DialogUtils.showLoading(this, "\u52a0\u8f7d\u4e2d...", false, null);
                }
                collectMedia(list);
            }
            // Highlight segments are cleared; the player's highlight event sets new ones.
            seekBar.setSegments(null);
            for (MediaObject object : list) {
                playbackView.addMedia(object);
            }
            playbackView.setEffect(lastFilterIndex);
        }
    }

    @Override
    public void refreshMedia(boolean audioOnly) {
        refreshMedia(audioOnly, false, null);
    }

    @Override
    public void startPlayback() {
        // Starts the player and shows the pause icon where the current tab keeps it: the subtitle
        // or special panel, or else the central icon animation when the play button is allowed.
        if (playbackView != null) {
            playbackView.play();
            playStateIcon.setImageResource(R.drawable.btn_pause);
            // Only portrait full mode has editGroups; the other modes use menuId 0 and fall
            // through to the central icon.
            int menuId = 0;
            if (!landscape && !simpleMode) {
                menuId = editGroups.getCheckedRadioButtonId();
            }
            if (menuId == R.id.rb_word) {
                subtitleManager.setPlayIcon(R.drawable.btn_pause);
            } else if (menuId == R.id.rb_special) {
                specialManager.setPlayIcon(R.drawable.btn_pause);
            } else if (showPlayButton) {
                PlayStateAnimator.animate(this, playStateIcon);
            }
            // Stops the music fragment's own track preview while the timeline plays.
            if (musicFragment != null && musicFragment.isMusicPlaying()) {
                musicFragment.stopPlayBack();
            }
        }
    }

    @Override
    public void updatePlayIcon() {
        // Pauses first, then shows the play icon in the same place startPlayback shows the pause
        // icon.
        if (playbackView.isPlaying()) {
            playbackView.pause();
        }
        int menuId;
        if (landscape) {
            menuId = 0;
        } else if (simpleMode) {
            menuId = 0;
        } else {
            menuId = editGroups.getCheckedRadioButtonId();
        }
        if (menuId == R.id.rb_word) {
            subtitleManager.setPlayIcon(R.drawable.edit_music_play);
        } else if (menuId == R.id.rb_special) {
            specialManager.setPlayIcon(R.drawable.edit_music_play);
        } else {
            playStateIcon.clearAnimation();
            playStateIcon.setImageResource(R.drawable.btn_play);
            if (showPlayButton) {
                playStateIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void seekTo(int msec) {
        playbackView.seekTo(msec);
    }

    @Override
    public int getPlaybackPosition() {
        return playbackView != null ? playbackView.getCurrentPosition() : 0;
    }

    /**
     * 停止播放并重置进度
     */
    @Override
    public void pausePlayback() {
        playbackView.stop();
        seekBar.setProgress(0);
        // -1 keeps onResume from seeking back to an old position.
        savedPosition = -1;
        if (!landscape && !simpleMode) {
            // These icon updates run only in portrait full mode. The second test stands apart from
            // the first, so in the subtitle tab its else branch also resets the central icon.
            if (editGroups.getCheckedRadioButtonId() == R.id.rb_word) {
                subtitleManager.setPlayIcon(R.drawable.edit_music_play);
            }
            if (editGroups.getCheckedRadioButtonId() == R.id.rb_special) {
                specialManager.setPlayIcon(R.drawable.edit_music_play);
            } else {
                playStateIcon.clearAnimation();
                playStateIcon.setImageResource(R.drawable.btn_play);
                if (showPlayButton) {
                    playStateIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return playbackView != null && playbackView.isPlaying();
    }

    @Override
    public void playFrom(int filter) {
        // Plays with the given filter applied; in hideMusic mode, where the filter tab stays open
        // as a main tab, the fragment's current effectMode is also stored as lastFilterIndex.
        if (playbackView != null) {
            if (!playbackView.isPlaying()) {
                startPlayback();
            }
            playbackView.setEffect(filter);
        }
        if (hideMusic) {
            lastFilterIndex = VideoFilterFragment.effectMode;
        }
    }

    @Override
    public int getDuration() {
        return playbackView.getDuration();
    }

    @Override
    public void addPlaybackListener(AudioEditHost.PlayerListener listener) {
        // Keyed by hashCode so removePlaybackListener can find the same entry.
        playerListeners.append(listener.hashCode(), listener);
    }

    @Override
    public void removePlaybackListener(AudioEditHost.PlayerListener listener) {
        playerListeners.remove(listener.hashCode());
    }

    @Override
    public List<ImageObject> getImageObjects() {
        return imageObjects;
    }

    private int totalDuration() {
        // Adds the duration of every entry in mediaList, transitions included; an empty list gives
        // 0.
        int total = 0;
        for (int i = 0; i < mediaList.size(); i++) {
            total += mediaList.get(i).getDuration();
        }
        return total;
    }

    private void loadEffects(boolean subtitle) {
        // Reloads subtitle effects (true) or special word ranges (false) at the player's video
        // size. Playback stops and play clicks are held off until the callback posts msgRefresh,
        // whose handler rebuilds the preview, restarts playback and clears the screen-on flag set
        // here.
        allowClickPlay = false;
        pausePlayback();
        DialogUtils.showLoading(this, "\u52a0\u8f7d\u4e2d...", false, null).show();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (subtitle) {
            subtitleManager.loadSubtitles(playbackView.getVideoWidth(), playbackView.getVideoHeight(),
                    new SubtitleLayoutCallback() {
                @Override
                public void onComplete(ArrayList<SubtitleEffectsObject> objects) {
                    EditorSession.getInstance().setSubtitleEffects(objects);
                    uiHandler.sendEmptyMessage(msgRefresh);
                }
            });
        } else {
            specialManager.loadSpecials(playbackView.getVideoWidth(), playbackView.getVideoHeight(),
                    new LayoutCallback() {
                @Override
                public void onComplete(ArrayList<WordRange> wordRanges) {
                    EditorSession.getInstance().setWordRanges(wordRanges);
                    uiHandler.sendEmptyMessage(msgRefresh);
                }
            });
        }
    }

    /**
     * 返回到主项目菜单
     */
    private void resetToMain() {
        // Restores the landscape main-menu state: play button and progress bar usable, release
        // text and title buttons visible, and the menu animated back in.
        showPlayButton = true;
        atTopLevel = true;
        progressView.setInteractive(true);
        progressView.setVisibility(View.VISIBLE);
        releaseText.setVisibility(View.VISIBLE);
        showTitleButtons();
        restoreMenu();
    }

    @Override
    public void onBackPressed() {
        // Back checks, in order, full screen, then the open landscape panel or portrait
        // sub-editor, and consumes the key at the first that applies. Only when nothing is open
        // does it store the aspect ratio and ask whether to abandon editing.
        if (fullScreen) {
            setFullScreen(false);
        } else {
            if (landscape) {
                // Leaving the landscape music panel: multi-track edits ask before discarding;
                // otherwise refreshMusicState(false) decides whether to go back to the main menu.
                // Either way the key is consumed.
                if (menuState == stateMusic) {
                    menuState = 0;
                    //分段配乐
                    if (partEditing && audioTrackFragment != null) {
                        pausePlayback();
                        if (audioTrackFragment.isModified()) {
                            confirmDiscardMulti();
                            return;
                        }
                        partEditing = false;
                        returnToMenu();
                        return;
                    }
                    if (musicFragment != null && musicFragment.refreshMusicState(false)) {
                        resetToMain();
                        releaseText.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // Unsaved dubbing asks first; otherwise the dubbing editor is closed and its
                // panels hidden.
                if (inDubbing) {
                    if (audioEditFragment != null && audioEditFragment.isModified()) {
                        confirmDiscardAudio();
                        return;
                    }
                    //退出配音页
                    audioEditFragment.exit();
                    inDubbing = false;
                    resetToMain();
                    centerTimeText.setVisibility(View.GONE);
                    hideView(R.id.rightViewAudio);
                    audioEditFragment.setControlPanelVisible(false);
                    findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
                    return;
                }
                if (subtitleManager != null && subtitleManager.isEditing()) {
                    // exit() returning 1 runs the same close handling as the editor's own
                    // callback.
                    if (subtitleManager.exit() == 1) {
                        subtitleCallback.onClosed();
                        hideView(R.id.rightViewSubtitle);
                    }
                    return;
                }
                if (specialManager != null && specialManager.isShown()) {
                    if (specialManager.exit() == 1) {
                        specialCallback.onRefresh();
                        hideView(R.id.rightViewSpecial);
                    }
                    return;
                }
                // Cancelling the landscape filter reverts the preview to the last confirmed
                // filter.
                if (menuState == stateFilter) {
                    menuState = 0;
                    resetToMain();
                    setViewVisible(R.id.hsvFliter, false);
                    playbackView.setEffect(lastFilterIndex);
                    filterFragment.markSelected(lastFilterIndex, false);
                    return;
                }
            } else if (!simpleMode) {
                // An open title editor on the support back stack is closed first.
                if (getSupportFragmentManager().popBackStackImmediate()) {
                    return;
                }
                if (doodleFragment != null && doodleFragment.isEditing()) {
                    doodleFragment.cancelEdit();
                    return;
                }
                if (subtitleManager != null && subtitleManager.isEditing()) {
                    if (subtitleManager.exit() == 1) {
                        subtitleCallback.onClosed();
                    }
                    return;
                }
                if (specialManager != null && specialManager.isShown()) {
                    if (specialManager.exit() == 1) {
                        specialCallback.onRefresh();
                    }
                    return;
                }
                if (editGroups == null) {
                    return;
                }
                int menuId = editGroups.getCheckedRadioButtonId();
                // The portrait filter sub-editor is cancelled back to the confirmed filter; in
                // hideMusic mode the filter is the main tab, so back falls through.
                if (menuId == R.id.rb_filter && !hideMusic) {
                    returnToMenu();
                    playbackView.setEffect(lastFilterIndex);
                    filterFragment.markSelected(lastFilterIndex, hideMusic);
                    return;
                }
                if (menuId == R.id.rb_music) {
                    if (partEditing && audioTrackFragment != null) {
                        pausePlayback();
                        if (audioTrackFragment.isModified()) {
                            confirmDiscardMulti();
                            return;
                        }
                        partEditing = false;
                        returnToMenu();
                        return;
                    }
                    // A true result means the music fragment handled back itself.
                    if (musicFragment != null && musicFragment.refreshMusicState(false)) {
                        return;
                    }
                } else if (menuId == R.id.rb_transition) {
                    // Transition changes are dropped before returning to the menu.
                    if (transitionFragment != null) {
                        transitionFragment.cancelChanges();
                    }
                    returnToMenu();
                    return;
                }
                if (inDubbing) {
                    if (audioEditFragment != null && audioEditFragment.isModified()) {
                        confirmDiscardAudio();
                        return;
                    }
                    audioEditFragment.exit();
                    inDubbing = false;
                    audioEditFragment.setControlPanelVisible(false);
                    findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
                    returnToMenu();
                    return;
                }
                // The doodle tab returns to the saved tab.
                if (menuId == R.id.rb_transition || menuId == R.id.rb_doodle) {
                    returnToMenu();
                    return;
                }
            }
            // With nothing open, the current ratio is stored in the session and a new
            // abandon-editing dialog is built and shown.
            EditorSession.getInstance().saveAspectRatio(EditorSession.aspectRatio);
            onCreateDialog(confirmDialogId).show();
        }
    }

    private int realScreenHeight() {
        // Reads the full display height, system bars included, through getRealMetrics by
        // reflection; any failure returns 0 and the caller falls back to the usable height.
        int realHeight = 0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // 使用反射方式，兼容19之前的版本
        try {
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class)
                    .invoke(display, metrics);
            realHeight = metrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realHeight;
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Finds and wires the views of the current mode: landscape menu buttons, simple-mode
        // bottom panels, or portrait tabs, then the views shared by all, the seek bar and the
        // player. Only the fields of the current mode are assigned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        int realHeight = realScreenHeight();
        int height = realHeight == 0 ? outSize.y : realHeight;
        // For example, 1080 wide and 1920 real height gives 0.5625.
        screenAspect = (float) outSize.x / height;
        previewRatio = (float) (outSize.x - CoreUtils.dpToPixel(130.0F))
                / (outSize.y - CoreUtils.dpToPixel(70.0F));
        previewContainer = (PreviewFrameLayout) findViewById(R.id.rlPreviewLayout);
        if (landscape) {
            // hideMusic and hidePartEdit remove the matching landscape menu buttons.
            if (hideMusic) {
                findViewById(R.id.extbMusic).setVisibility(View.GONE); //配乐
                findViewById(R.id.extbAudio).setVisibility(View.GONE); //配音
            }
            if (hidePartEdit) {
                findViewById(R.id.extbPartedit).setVisibility(View.GONE);
            }
            centerTimeText = (TextView) findViewById(R.id.tvCenterTime);
            centerTimeText.setText("00:00");
            releaseText = (TextView) findViewById(R.id.tvRelease);
            releaseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReleaseClick();
                }
            });
            // The landscape preview uses previewRatio.
            previewContainer.setAspectRatio(previewRatio);
            backButton = (ImageView) findViewById(R.id.public_menu_back);
            cancelButton = (ImageView) findViewById(R.id.public_menu_cancel);
            sureButton = (ImageView) findViewById(R.id.public_menu_sure);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            sureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReleaseClick();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel brings back the back button before the back handling closes the
                    // panel.
                    showTitleButtons();
                    onBackPressed();
                }
            });
        } else {
            titleText = (TextView) findViewById(R.id.title);
            // Simple mode: a bottom radio group with music, filter, watermark and part-edit
            // panels, music open by default.
            if (simpleMode) {
                titleText.setText(R.string.editvideopriview);
                filterBottomLayout = (RelativeLayout) findViewById(R.id.sp_rl_filter_container);
                musicBottomLayout = (RelativeLayout) findViewById(R.id.sp_rl_music_container);
                watermarkLayout = (RelativeLayout) findViewById(R.id.sp_rl_watermark_container);

                bottomMenuGroup = (RadioGroup) findViewById(R.id.sp_rg_bottom_menu);
                bottomMenuGroup.setVisibility(View.VISIBLE);
                findViewById(R.id.hsvBottomMenu).setVisibility(View.GONE);
                bottomMenuGroup.check(R.id.sp_rb_music);
                showMusicPanel();

                RadioButton musicRB = (RadioButton) findViewById(R.id.sp_rb_music);
                RadioButton filterRB = (RadioButton) findViewById(R.id.sp_rb_filter);
                RadioButton watermarkRB = (RadioButton) findViewById(R.id.sp_rb_watermark);
                RadioButton partEditRB = (RadioButton) findViewById(R.id.sp_rb_partedit);
                musicRB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMusicPanel();
                    }
                });

                filterRB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterPanel();
                    }
                });

                watermarkRB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWatermarkPanel();
                    }
                });

                partEditRB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPartEdit();
                    }
                });

                // Original-voice switch, on by default: muting or unmuting applies to mediaList
                // and to the clips held in videoObs, is remembered in muteAllMedia for part edit,
                // and rebuilds and replays the preview.
                originVoiceSwitch = (SwitchButton) findViewById(R.id.sp_sbOriginVoice);
                originVoiceSwitch.setChecked(true);
                originVoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean open) {
                        if (open) {
                            muteAllMedia = false;
                            for (MediaObject media : mediaList) {
                                if (media instanceof VideoObject) {
                                    ((VideoObject) media).setMuted(false);
                                }
                            }
                            if (videoObs != null) {
                                for (VideoOb ob : videoObs) {
                                    if (ob.media instanceof VideoObject) {
                                        ((VideoObject) ob.media).setMuted(false);
                                    }
                                }
                            }
                            refreshMedia(false);
                            startPlayback();
                        } else {
                            muteAllMedia = true;
                            for (MediaObject media : mediaList) {
                                if (media instanceof VideoObject) {
                                    ((VideoObject) media).setMuted(true);
                                }
                            }
                            if (videoObs != null) {
                                for (VideoOb ob : videoObs) {
                                    if (ob.media instanceof VideoObject) {
                                        ((VideoObject) ob.media).setMuted(true);
                                    }
                                }
                            }
                            refreshMedia(false);
                            startPlayback();
                        }
                    }
                });
            } else {
                titleText.setText(R.string.priview_title);
                // Full portrait mode wires every tab to menuClickListener and opens the default
                // tab.
                editGroups = (RadioGroup) findViewById(R.id.edit_groups);
                findViewById(R.id.rb_theme).setOnClickListener(menuClickListener);
                findViewById(R.id.rb_music).setOnClickListener(menuClickListener);
                findViewById(R.id.rb_audio).setOnClickListener(menuClickListener);
                findViewById(R.id.rb_word).setOnClickListener(menuClickListener);
                findViewById(R.id.rb_filter).setOnClickListener(menuClickListener);
                findViewById(R.id.rb_filter1).setOnClickListener(menuClickListener);
                findViewById(R.id.rb_special).setOnClickListener(menuClickListener);
                findViewById(R.id.rb_doodle).setOnClickListener(menuClickListener);
                findViewById(R.id.rb_transition).setOnClickListener(menuClickListener);
                findViewById(R.id.rb_partedit).setOnClickListener(menuClickListener);
                // Starting from 6 visible buttons, hideMusic leaves 4 and hidePartEdit removes one
                // more. For 3, 4 and 5 buttons the spare width is split into equal left paddings,
                // the last button also padded on its right; 6 keeps the layout's own spacing.
                int count = 6; //需要显示的RadioButton的数量
                if (hideMusic) {
                    selectMenuItem(R.id.rb_filter1);
                    setViewVisible(R.id.rb_music, false);
                    setViewVisible(R.id.rb_audio, false);
                    setViewVisible(R.id.rb_filter, false);
                    setViewVisible(R.id.rb_filter1, true);
                    count = 4;
                } else {
                    selectMenuItem(R.id.rb_music);
                }
                if (hidePartEdit) {
                    setViewVisible(R.id.rb_partedit, false);
                    count--;
                }
                // measure(0, 0) asks for the natural size, since layout has not run yet.
                findViewById(R.id.rb_word).measure(0, 0);
                int buttonWidth = findViewById(R.id.rb_word).getMeasuredWidth();
                if (count == 3) {
                    int left = outSize.x - (CoreUtils.dpToPixel(15.0F) + buttonWidth) * count
                            - CoreUtils.dpToPixel(15.0F);
                    int left1 = left / (count + 1);
                    findViewById(R.id.rb_filter1).setPadding(left1, 0, 0, 0);
                    findViewById(R.id.rb_word).setPadding(left1, 0, 0, 0);
                    findViewById(R.id.rb_special).setPadding(left1, 0, left1, 0);
                } else if (count == 4) {
                    findViewById(R.id.rb_partedit).measure(0, 0);
                    int partEditWidth = findViewById(R.id.rb_partedit).getMeasuredWidth();
                    int left = outSize.x - buttonWidth * (count - 1) - partEditWidth
                            - (count + 1) * CoreUtils.dpToPixel(15.0F);
                    int left1 = left / (count + 1);
                    findViewById(R.id.rb_filter1).setPadding(left1, 0, 0, 0);
                    findViewById(R.id.rb_word).setPadding(left1, 0, 0, 0);
                    findViewById(R.id.rb_special).setPadding(left1, 0, 0, 0);
                    findViewById(R.id.rb_partedit).setPadding(left1, 0, left1, 0);
                } else if (count == 5) {
                    int left = outSize.x - (CoreUtils.dpToPixel(15.0F) + buttonWidth) * count;
                    int left1 = left / (count + 1);
                    findViewById(R.id.rb_music).setPadding(left1, 0, 0, 0);
                    findViewById(R.id.rb_audio).setPadding(left1, 0, 0, 0);
                    findViewById(R.id.rb_word).setPadding(left1, 0, 0, 0);
                    findViewById(R.id.rb_filter).setPadding(left1, 0, 0, 0);
                    findViewById(R.id.rb_special).setPadding(left1, 0, left1, 0);
                }
            }

            titleBarLayout = (RelativeLayout) findViewById(R.id.titlebar_layout);
            leftButton = (ExtButton) findViewById(R.id.left);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.public_menu_cancel, 0, 0, 0);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Raw pixels, not dp.
            leftButton.setPadding(25, 0, 0, 0);
            exportButton = (ExtButton) findViewById(R.id.right);
            exportButton.setVisibility(View.VISIBLE);
            exportButton.setText(R.string.release);
            exportButton.setTextColor(getResources().getColor(R.color.main_orange));

            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReleaseClick();
                }
            });

            // Portrait preview frame ratio; setFullScreen(false) restores the same value.
            previewContainer.setAspectRatio(1.15F);
            playerBottomMenu = (RotateRelativeLayout) findViewById(R.id.rlPlayerBottomMenu);

            curTimeText = (TextView) findViewById(R.id.tvCurTime);
            totalTimeText = (TextView) findViewById(R.id.tvTotalTime);

            fullScreenButton = (ImageView) findViewById(R.id.ivFullScreen);

            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Title bar visibility tells whether full screen is currently off.
                    if (titleBarLayout.getVisibility() == View.VISIBLE) {
                        setFullScreen(true);
                    } else {
                        setFullScreen(false);
                    }
                }
            });
        }

        previewFrame = (PreviewFrameLayout) findViewById(R.id.rlPreview);

        wordsContainer = (FrameLayout) findViewById(R.id.linear_words);
        soundtrackLayout = (RelativeLayout) findViewById(R.id.rl_music_soundtrack_layout);

        progressView = (ProgressView) findViewById(R.id.progressView);
        // Interactive by default; sub-editors that hide the play button switch it off and hide it.
        progressView.setInteractive(true);
        progressView.setListener(progressListener);
        progressView.setPreviewListener(progressPreviewListener);

        showExportButton();
        playStateIcon = (ImageView) findViewById(R.id.ivPlayerState1);

        seekBar = (RdSeekBar) findViewById(R.id.sbEditor);
        seekBar.setOnSeekBarChangeListener(seekListener);
        // Placeholder maximum until onPrepared sets the real duration.
        seekBar.setMax(100);

        savedPosition = -1;

        playbackView = (EnhancePlaybackView) findViewById(R.id.epvPreview);
        playbackView.setPlaybackListener(playbackListener);
        playbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview toggles playback and the controls unless an effect editor is
                // open or the play button is hidden.
                if (!subtitleManager.isEditing()
                        && !specialManager.isShown()
                        && showPlayButton) {
                    showControls();
                }
            }
        });

        playbackView.setEditorListener(new EnhanceVideoEditor.EditorListener() {
            @Override
            public boolean onEditorEvent(EnhanceVideoEditor editor, int event, int arg, Object obj) {
                // Event 2 shows the loading dialog and, the first time only, locks the current
                // orientation; event 201 carries an int array of highlight segments for the seek
                // bar. Every event returns false.
                if (event == 2) {
                    DialogUtils.showLoading(VideoEditActivity.this, "\u52a0\u8f7d\u4e2d...", false, null);
                    if (firstLoad) {
                        orientationTicks = 10;
                        if (landscape) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        firstLoad = false;
                    }
                } else if (event == 201 && obj != null) {
                    int[] highlights = (int[]) obj;
                    seekBar.setSegments(highlights);
                }
                return false;
            }
        });
        drawingView = (DrawingView) findViewById(R.id.pv_video_edit_drawing_view);
    }

    private void openPartEdit() {
        // Opens the part editor with the current clips, transition slots and settings; its result
        // arrives in onActivityResult under partEditRequestCode.
        pausePlayback();
        Intent intent = new Intent(this, EditPreviewActivity.class);
        ArrayList<MediaObject> transitionObjs = new ArrayList<>();
        // Transition objects are removed from mediaList in place and every object's state is
        // reset, so the part editor receives plain clips; onActivityResult rebuilds the
        // transitions when it accepts.
        for (MediaObject object : mediaList) {
            if (object != null) {
                if (object instanceof Transition) {
                    transitionObjs.add(object);
                }
                object.resetState();
            }
        }
        for (MediaObject object : transitionObjs) {
            mediaList.remove(object);
        }

        intent.putExtra("extra_additem_list", addItems);
        intent.putExtra("extra_media_list", mediaList);
        intent.putExtra("extra_media_proportion", mediaProportion);
        intent.putExtra("extra_mediaob_list", videoObs);
        intent.putExtra("edit_proportion_status", proportionStatus);
        intent.putExtra("xpk_all_media_mute", muteAllMedia);
        startActivityForResult(intent, partEditRequestCode);
        // No window transition animation.
        overridePendingTransition(0, 0);
    }

    private void showWatermarkPanel() {
        // Slides out whichever of the music or filter panel is visible and slides in the watermark
        // panel when that animation ends. If neither is visible, the watermark panel is shown at
        // once, and since no slide-out starts, the listener never runs.
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);

        if (musicBottomLayout.getVisibility() == View.VISIBLE) {
            musicBottomLayout.startAnimation(slideOut);
        } else if (filterBottomLayout.getVisibility() == View.VISIBLE) {
            filterBottomLayout.startAnimation(slideOut);
        } else {
            watermarkLayout.setVisibility(View.VISIBLE);
        }
        // Attaching the listener after startAnimation still works, because the end callback
        // arrives on a later frame.
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                filterBottomLayout.setVisibility(View.GONE);
                watermarkLayout.setVisibility(View.VISIBLE);
                musicBottomLayout.setVisibility(View.GONE);
                Animation slideIn = AnimationUtils.loadAnimation(VideoEditActivity.this.getBaseContext(),
                        R.anim.editor_preview_slide_in);
                watermarkLayout.startAnimation(slideIn);
            }
        });
    }

    private void showFilterPanel() {
        // Same switch as showWatermarkPanel, ending with the filter panel.
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
        if (musicBottomLayout.getVisibility() == View.VISIBLE) {
            musicBottomLayout.startAnimation(slideOut);
        } else if (watermarkLayout.getVisibility() == View.VISIBLE) {
            watermarkLayout.startAnimation(slideOut);
        } else {
            filterBottomLayout.setVisibility(View.VISIBLE);
        }
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                filterBottomLayout.setVisibility(View.VISIBLE);
                watermarkLayout.setVisibility(View.GONE);
                musicBottomLayout.setVisibility(View.GONE);
                Animation slideIn = AnimationUtils.loadAnimation(VideoEditActivity.this.getBaseContext(),
                        R.anim.editor_preview_slide_in);
                filterBottomLayout.startAnimation(slideIn);
            }
        });
    }

    private void showMusicPanel() {
        // Same switch, ending with the music panel.
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
        if (filterBottomLayout.getVisibility() == View.VISIBLE) {
            filterBottomLayout.startAnimation(slideOut);
        } else if (watermarkLayout.getVisibility() == View.VISIBLE) {
            watermarkLayout.startAnimation(slideOut);
        } else {
            musicBottomLayout.setVisibility(View.VISIBLE);
        }
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                filterBottomLayout.setVisibility(View.GONE);
                watermarkLayout.setVisibility(View.GONE);
                musicBottomLayout.setVisibility(View.VISIBLE);
                Animation slideIn = AnimationUtils.loadAnimation(VideoEditActivity.this.getBaseContext(),
                        R.anim.editor_preview_slide_in);
                musicBottomLayout.startAnimation(slideIn);
            }
        });
    }

    private void setFullScreen(boolean enable) {
        // Full screen hides the title bar and menus, sets immersive system-UI flags and fits the
        // preview to the screen: wide video locks sensor landscape with the inverse screen aspect,
        // other video locks portrait with the screen aspect. Leaving restores the portrait layout
        // and restarts the orientation countdown.
        final int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (enable) {
            titleBarLayout.setVisibility(View.GONE);
            if (CoreUtils.hasIceCreamSandwich()) {
                contentView.setSystemUiVisibility(flag);
            }
            findViewById(R.id.rlEditorMenuAndSubLayout).setVisibility(View.GONE);
            idleCounter = 0;
            orientationTicks = 10;
            fullScreen = true;
            if (playbackView.getWidth() > playbackView.getHeight()) {
                // A screenAspect of 0.5625 gives a preview ratio of about 1.78 for wide video.
                previewContainer.setAspectRatio(1.0F / screenAspect);
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    // Marking the change as self-requested stops onConfigurationChanged from
                    // recreating.
                    ignoreConfigChange = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                previewContainer.setAspectRatio(screenAspect);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            fullScreenButton.setBackgroundResource(R.drawable.edit_intercept_revert);
        } else {
            titleBarLayout.setVisibility(View.VISIBLE);
            if (CoreUtils.hasIceCreamSandwich()) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            findViewById(R.id.rlEditorMenuAndSubLayout).setVisibility(View.VISIBLE);
            idleCounter = 0;
            orientationTicks = 0;
            fullScreen = false;
            previewContainer.setAspectRatio(1.15F);
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                ignoreConfigChange = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            startOrientationTimer();
            fullScreenButton.setBackgroundResource(R.drawable.edit_intercept_fullscreen);
        }
    }

    /**
     * 计数到4后按配置恢复屏幕方向
     */
    private void startOrientationTimer() {
        // The task and the timer are created at most once and then run for the rest of the
        // activity's life. Callers restart the countdown only by resetting orientationTicks.
        if (orientationTask == null) {
            orientationTask = new TimerTask() {
                @Override
                public void run() {
                    // Ticks run on the timer thread every 500 ms, the first one at once. From 0
                    // the counter reaches 4 on the fourth tick, about 1.5 seconds later, and only
                    // then is the configured orientation applied; 10 or more never reaches 4
                    // again, which holds the lock.
                    orientationTicks++;
                    if (orientationTicks == 4) {
                        // Mode 1 forces portrait, 2 sensor landscape, and any other value hands
                        // the choice back with SCREEN_ORIENTATION_BEHIND.
                        if (orientationMode == 1) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else if (orientationMode == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
                        }
                    }
                }
            };
        }
        if (orientationTimer == null) {
            orientationTimer = new Timer();
            orientationTimer.schedule(orientationTask, 0L, 500L);
        }
    }

    public void spFilterClickView(View v) {
        // Simple-mode filter picker: clears all ten markers and labels, highlights the clicked one
        // and maps it to a filter id; an unknown view leaves -1. Playback starts if needed, then
        // the id is applied and stored in lastFilterIndex.
        int filter = -1;
        int id = v.getId();
        findViewById(R.id.sp_iv_filter1).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_filter2).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_filter3).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_filter4).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_filter5).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_filter6).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_filter7).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_filter8).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_filter9).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_filter10).setVisibility(View.INVISIBLE);

        int gray = getResources().getColor(R.color.transparent80_white);
        int orange = getResources().getColor(R.color.main_orange);
        ((TextView) findViewById(R.id.sp_tv_filter1)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_filter2)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_filter3)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_filter4)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_filter5)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_filter6)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_filter7)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_filter8)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_filter9)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_filter10)).setTextColor(gray);
        if (id == R.id.sp_rl_filter1) {
            findViewById(R.id.sp_iv_filter1).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter1)).setTextColor(orange);
            filter = 40;
        } else if (id == R.id.sp_rl_filter2) {
            findViewById(R.id.sp_iv_filter2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter2)).setTextColor(orange);
            filter = 41;
        } else if (id == R.id.sp_rl_filter3) {
            findViewById(R.id.sp_iv_filter3).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter3)).setTextColor(orange);
            filter = 1;
        } else if (id == R.id.sp_rl_filter4) {
            findViewById(R.id.sp_iv_filter4).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter4)).setTextColor(orange);
            filter = 43;
        } else if (id == R.id.sp_rl_filter5) {
            findViewById(R.id.sp_iv_filter5).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter5)).setTextColor(orange);
            filter = 44;
        } else if (id == R.id.sp_rl_filter6) {
            findViewById(R.id.sp_iv_filter6).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter6)).setTextColor(orange);
            filter = 45;
        } else if (id == R.id.sp_rl_filter7) {
            findViewById(R.id.sp_iv_filter7).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter7)).setTextColor(orange);
            filter = 46;
        } else if (id == R.id.sp_rl_filter8) {
            findViewById(R.id.sp_iv_filter8).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter8)).setTextColor(orange);
            filter = 47;
        } else if (id == R.id.sp_rl_filter9) {
            findViewById(R.id.sp_iv_filter9).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter9)).setTextColor(orange);
            filter = 48;
        } else if (id == R.id.sp_rl_filter10) {
            filter = 49;
            findViewById(R.id.sp_iv_filter10).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_filter10)).setTextColor(orange);
        }
        if (playbackView != null) {
            if (!playbackView.isPlaying()) {
                startPlayback();
            }
            lastFilterIndex = filter;
            playbackView.setEffect(filter);
        }
    }

    public void spClickView(View v) {
        // Simple-mode music picker: resets every marker and label, highlights the clicked one and
        // replaces the session music, or clears it for index -1.
        int id = v.getId();
        findViewById(R.id.sp_iv_music_null).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_music_chaowan).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_music_faxian).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_music_heibai).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_music_huiyi).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_music_jietou).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_music_lvxing).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_music_qingxin).setVisibility(View.INVISIBLE);
        findViewById(R.id.sp_iv_music_saye).setVisibility(View.INVISIBLE);

        int gray = getResources().getColor(R.color.transparent80_white);
        int orange = getResources().getColor(R.color.main_orange);
        ((TextView) findViewById(R.id.sp_tv_music_null)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_music_chaowan)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_music_faxian)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_music_heibai)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_music_huiyi)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_music_jietou)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_music_lvxing)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_music_qingxin)).setTextColor(gray);
        ((TextView) findViewById(R.id.sp_tv_music_saye)).setTextColor(gray);
        // The index selects from musicItems, in the order initSimpleModeMusic added them. -1 clears
        // the music.
        int index;
        if (id == R.id.sp_rl_music_null) {
            findViewById(R.id.sp_iv_music_null).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sp_tv_music_null)).setTextColor(orange);
            index = -1;
        } else if (id == R.id.sp_rl_music_chaowan) {
            ((TextView) findViewById(R.id.sp_tv_music_chaowan)).setTextColor(orange);
            findViewById(R.id.sp_iv_music_chaowan).setVisibility(View.VISIBLE);
            index = 0;
        } else if (id == R.id.sp_rl_music_faxian) {
            ((TextView) findViewById(R.id.sp_tv_music_faxian)).setTextColor(orange);
            findViewById(R.id.sp_iv_music_faxian).setVisibility(View.VISIBLE);
            index = 1;
        } else if (id == R.id.sp_rl_music_heibai) {
            ((TextView) findViewById(R.id.sp_tv_music_heibai)).setTextColor(orange);
            findViewById(R.id.sp_iv_music_heibai).setVisibility(View.VISIBLE);
            index = 2;
        } else if (id == R.id.sp_rl_music_huiyi) {
            ((TextView) findViewById(R.id.sp_tv_music_huiyi)).setTextColor(orange);
            findViewById(R.id.sp_iv_music_huiyi).setVisibility(View.VISIBLE);
            index = 3;
        } else if (id == R.id.sp_rl_music_jietou) {
            ((TextView) findViewById(R.id.sp_tv_music_jietou)).setTextColor(orange);
            findViewById(R.id.sp_iv_music_jietou).setVisibility(View.VISIBLE);
            index = 4;
        } else if (id == R.id.sp_rl_music_lvxing) {
            ((TextView) findViewById(R.id.sp_tv_music_lvxing)).setTextColor(orange);
            findViewById(R.id.sp_iv_music_lvxing).setVisibility(View.VISIBLE);
            index = 5;
        } else if (id == R.id.sp_rl_music_qingxin) {
            ((TextView) findViewById(R.id.sp_tv_music_qingxin)).setTextColor(orange);
            findViewById(R.id.sp_iv_music_qingxin).setVisibility(View.VISIBLE);
            index = 6;
        } else if (id == R.id.sp_rl_music_saye) {
            ((TextView) findViewById(R.id.sp_tv_music_saye)).setTextColor(orange);
            findViewById(R.id.sp_iv_music_saye).setVisibility(View.VISIBLE);
            index = 7;
        } else {
            index = -1;
        }
        if (index == -1) {
            EditorSession.getInstance().clearMusic();
        } else {
            // An index beyond musicItems throws inside the try and is only logged, leaving the
            // previous music in place.
            try {
                AudioObject music = (AudioObject) EnhanceVideoEditor.createMediaObject(musicItems.get(index).getPath());
                // Volume factor 50 and fades of the trailer's length, or 800 each without a
                // trailer.
                music.setFactor(50);
                if (trailer != null) {
                    music.setFadeInOut(trailer.fadeDuration, trailer.fadeDuration);
                } else {
                    music.setFadeInOut(800, 800);
                }
                EditorSession.getInstance().setMusic(music);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("onclick", "\u914d\u97f3\u4e0d\u5b58\u5728");
            }
        }
        // Only the audio is swapped, then the preview restarts from 0 with the new music.
        refreshMedia(true);
        playbackView.seekTo(0);
        startPlayback();
    }

    protected boolean isThemeTab() {
        // Only portrait full mode has the theme tab; the other modes return false without touching
        // editGroups.
        return !landscape && !simpleMode && editGroups.getCheckedRadioButtonId() == R.id.rb_theme;
    }

    private void showControls() {
        // Landscape: a tap toggles playback. Portrait: a tap toggles playback while the bottom
        // menu shows, otherwise shows the menu and starts the auto-hide timer; either way the idle
        // count restarts.
        if (landscape) {
            if (isPlaying()) {
                updatePlayIcon();
                if (isThemeTab()) {
                    // While the theme tab pauses, pushing the position refreshes the labels and
                    // listeners at once.
                    playbackListener.onProgress(playbackView, getPlaybackPosition());
                }
            } else {
                startPlayback();
            }
        } else {
            if (playerBottomMenu.getVisibility() == View.VISIBLE) {
                if (isPlaying()) {
                    updatePlayIcon();
                    if (isThemeTab()) {
                        playbackListener.onProgress(playbackView, getPlaybackPosition());
                    }
                } else {
                    startPlayback();
                }
            } else {
                // Created once; from then on it ticks every 500 ms and posts msgHideBar once the
                // count passes 8, about 4.5 seconds after the last reset.
                if (hideControlsTask == null) {
                    hideControlsTask = new TimerTask() {
                        @Override
                        public void run() {
                            idleCounter++;
                            if (idleCounter > 8) {
                                uiHandler.sendEmptyMessage(msgHideBar);
                            }
                        }
                    };
                }
                if (hideControlsTimer == null) {
                    hideControlsTimer = new Timer();
                    hideControlsTimer.schedule(hideControlsTask, 0L, 500L);
                }
            }

            idleCounter = 0;

            playerBottomMenu.setVisibility(View.VISIBLE);
        }
    }

    protected void resetTabs(boolean restore) {
        // Hides the theme tab; with restore set outside landscape it re-selects the mode's default
        // tab: the music panel in simple mode, rb_filter1 in hideMusic mode, otherwise rb_music.
        setViewVisible(R.id.rb_theme, false);
        if (restore && !landscape) {
            if (simpleMode) {
                bottomMenuGroup.check(R.id.sp_rb_music);
                showMusicPanel();
            } else if (hideMusic) {
                editGroups.check(R.id.rb_filter1);
                selectMenuItem(R.id.rb_filter1);
            } else {
                editGroups.check(R.id.rb_music);
                selectMenuItem(R.id.rb_music);
            }
        }
    }

    private void returnToMenu() {
        // No-op in simple mode; otherwise checks the saved tab again, opens it through
        // selectMenuItem and restarts the orientation countdown.
        if (!simpleMode) {
            editGroups.check(checkedTabId);
            selectMenuItem(checkedTabId);
            orientationTicks = 0;
            startOrientationTimer();
        }
    }

    /**
     * @param restore   是否为再次选择配乐
     * @param musicName 配乐名称
     */
    private void enterMusicPanel(boolean restore, String musicName) {
        // Shows the music fragment, built once with the portrait soundtrack views; it starts
        // playback, and rewinds when entered from a sub-editor, unless effects are still loading.
        onCanShowChanged();
        showExportButton();
        progressView.setInteractive(true);
        String title = getString(R.string.music);
        trackEvent("enterMusic", title);
        titleText.setText(title);
        if (musicFragment == null) {
            musicFragment = new MusicEditFragment(true);
            musicFragment.setPortraitView(soundtrackLayout);
            LinearLayout llFactor = (LinearLayout) findViewById(R.id.llMusicFactor);
            musicFragment.setVolumePanel(llFactor);
            musicFragment.setEditCallback(musicFragmentListener);
        }
        showFragment(musicFragment, true);
        if (!isPlaying() && allowClickPlay) {
            startPlayback();
        }
        if (!restore && allowClickPlay) {
            seekTo(0);
        }
    }

    /**
     * 进入片头/片尾编辑页
     */
    private void enterThemePanel(boolean restore, String musicName) {
        // Shows the theme list, playing and rewinding like the music panel but without the
        // allowClickPlay check.
        showExportButton();
        String title = getString(R.string.theme);
        trackEvent("enterTheme", title);
        if (themeFragment == null) {
            themeFragment = new ThemeListFragment();
        }
        showFragment(themeFragment, true);
        if (!isPlaying()) {
            startPlayback();
        }
        if (!restore) {
            seekTo(0);
        }
        titleText.setText(title);
    }

    private void selectMenuItem(int id) {
        // Opens the tab whose radio button is checked; an unchecked button returns at once. Each
        // sub-editor branch sets id to -1 so the tab to return to stays unchanged.
        boolean restore = atTopLevel;
        boolean checked;
        if (id != -1) {
            RadioButton radioButton = (RadioButton) findViewById(id);
            if (radioButton != null) {
                checked = radioButton.isChecked();
            } else {
                checked = false;
            }
            if (!checked) {
                return;
            }
        } else {
            checked = false;
        }

        // Orientation stays locked while switching; the music tab releases it at once.
        orientationTicks = 10;
        atTopLevel = true;
        inDubbing = false;
        showPlayButton = true;
        progressView.setInteractive(true);
        progressView.setVisibility(View.VISIBLE);
        // Every branch starts from top-level state; sub-editors then switch parts off again.
        exportButton.setVisibility(View.VISIBLE);

        if (id == R.id.rb_music) {
            orientationTicks = 0;
            enterMusicPanel(restore, "kong");
        } else if (id == R.id.rb_theme) {
            enterThemePanel(restore, "kong");
        } else {
            // Sub-editors use the cancel/confirm title bar.
            setExportButtonIcon();
            if (id == R.id.rb_audio) {
                String title = getString(R.string.audio);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                trackEvent("enterDubbing", title);
                playerBottomMenu.setVisibility(View.INVISIBLE);
                showPlayButton = false;
                inDubbing = true;
                // Dubbing stops playback and hides the player controls; the dubbing fragment is
                // created once and its level panel shown.
                pausePlayback();
                if (audioEditFragment == null) {
                    audioEditFragment = new AudioEditFragment();
                    LinearLayout llFactor = (LinearLayout) findViewById(R.id.llAudioFactor);
                    audioEditFragment.setFactorLayout(llFactor);
                }
                audioEditFragment.setControlPanelVisible(true);
                showFragment(audioEditFragment, false);
                titleText.setText(title);
                atTopLevel = false;
                id = -1;
            } else if (id == R.id.rb_word) {
                String title = getString(R.string.subtitle);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                trackEvent("enterCaption", title);
                showPlayButton = false;
                pausePlayback();
                playerBottomMenu.setVisibility(View.INVISIBLE);
                // Subtitle editing fades out the fragment area and hands the words container to
                // the subtitle manager.
                setViewVisibility(R.id.edit_video_layout, View.GONE, R.anim.alpha_out);
                playStateIcon.setVisibility(View.GONE);
                subtitleManager.show((FrameLayout) findViewById(R.id.linear_words));
                titleText.setText(title);
                atTopLevel = false;
                dialogShown = false;
                id = -1;
            } else if (id == R.id.rb_filter || id == R.id.rb_filter1) {
                String title = getString(R.string.filter);
                trackEvent("enterFilter", title);
                if (filterFragment == null) {
                    filterFragment = new VideoFilterFragment(hideMusic);
                }
                // In hideMusic mode the filter tab is a main tab with the export button; otherwise
                // it is a portrait-locked sub-editor.
                if (hideMusic) {
                    orientationTicks = 0;
                    showFragment(filterFragment, true);
                    showExportButton();
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    showFragment(filterFragment, false);
                    atTopLevel = false;
                    id = -1;
                }
                if (!isPlaying()) {
                    startPlayback();
                }
                if (!restore) {
                    seekTo(0);
                }
                titleText.setText(title);
            } else if (id == R.id.rb_transition) {
                exportButton.setText("");
                trackEvent("enterTransition", getString(R.string.transition));
                // Needs at least two entries in mediaList; otherwise a message is shown and the
                // previous tab's button is checked again.
                if (mediaList.size() >= 2) {
                    pausePlayback();
                    if (transitionFragment == null) {
                        transitionFragment = new TransitionFragment();
                    }
                    showFragment(transitionFragment, false);
                    titleText.setText(getText(R.string.transition));
                    atTopLevel = false;
                    id = -1;
                } else {
                    DialogUtils.showMessage(getApplicationContext(), null,
                            "\u8f6c\u573a\u81f3\u5c11\u9700\u8981\u4e24\u4e2a\u56fe\u7247\u6216\u89c6\u9891\uff01", 0);
                    dialogShown = false;
                    ((CompoundButton) editGroups.findViewById(checkedTabId)).setChecked(true);
                    id = -1;
                }
            } else if (id == R.id.rb_special) {
                String title = getString(R.string.special);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                trackEvent("enterSpecialEfficiency", title);
                showPlayButton = false;
                playerBottomMenu.setVisibility(View.INVISIBLE);
                pausePlayback();
                setViewVisibility(R.id.edit_video_layout, View.GONE, R.anim.alpha_out);
                playStateIcon.setVisibility(View.GONE);
                // Same set-up as the subtitle editor, for the special panel.
                specialManager.show();
                titleText.setText(title);
                atTopLevel = false;
                dialogShown = false;
                id = -1;
            } else if (id == R.id.rb_doodle && checked) {
                // Doodle stops playback, shows the doodle fragment and gives it the drawing view.
                showPlayButton = false;
                pausePlayback();
                if (doodleFragment == null) {
                    doodleFragment = new DoodleFragment();
                }
                showFragment(doodleFragment, false);
                titleText.setText(getText(R.string.doodle));
                atTopLevel = false;
                doodleFragment.setDrawingView(drawingView);
                id = -1;
            } else if (id == R.id.rb_partedit) {
                showExportButton();
                // Part edit leaves for another screen and keeps the saved tab.
                openPartEdit();
                id = -1;
            }
        }
        if (id != -1) {
            // A tab that stayed selected becomes the one returnToMenu goes back to, and later
            // fragment switches animate.
            if (hideMusic) {
                checkedTabId = !checked ? R.id.rb_filter1 : id;
            } else {
                checkedTabId = !checked ? R.id.rb_music : id;
            }
            dialogShown = true;
        }
        // Sub-editors that hide the play button also hide and disable the progress bar.
        if (!showPlayButton) {
            playStateIcon.setVisibility(View.GONE);
            progressView.setInteractive(false);
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * 横屏菜单按钮点击
     */
    @Override
    public void clickView(View view) {
        // Landscape menu taps are ignored until the current panel has closed and restoreMenu's
        // animation has set menuState back to 0.
        if (menuState != 0) {
            return;
        }
        // As in selectMenuItem, entering the filter panel from a sub-editor rewinds the preview.
        boolean restore = atTopLevel;
        atTopLevel = true;
        orientationTicks = 10;
        int viewId = view.getId();
        if (viewId == R.id.extbPartedit) { //分段编辑
            // Same hand-off as openPartEdit, without stopping playback first.
            menuState = statePartEdit;
            Intent intent = new Intent(this, EditPreviewActivity.class);
            ArrayList<MediaObject> transitionObjs = new ArrayList<>();
            for (MediaObject object : mediaList) {
                if (object != null) {
                    if (object instanceof Transition) {
                        transitionObjs.add(object);
                    }
                    object.resetState();
                }
            }
            for (MediaObject object : transitionObjs) {
                mediaList.remove(object);
            }

            intent.putExtra("extra_additem_list", addItems);
            intent.putExtra("extra_media_list", mediaList);
            intent.putExtra("extra_media_proportion", mediaProportion);
            intent.putExtra("extra_mediaob_list", videoObs);
            intent.putExtra("edit_proportion_status", proportionStatus);
            intent.putExtra("xpk_all_media_mute", muteAllMedia);
            startActivityForResult(intent, partEditRequestCode);
            overridePendingTransition(0, 0);
        } else if (viewId == R.id.extbMusic) {
            // Music panel: confirm buttons, the music fragment with its landscape name and volume
            // views (built once), slid into the menu area.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            menuState = stateMusic;
            showConfirmButtons();
            if (musicFragment == null) {
                musicFragment = new MusicEditFragment(true);
                LinearLayout llFactor = (LinearLayout) findViewById(R.id.llMusicFactor);
                RelativeLayout rlMusicInfo = (RelativeLayout) findViewById(R.id.rlMusicLandName);
                musicFragment.setVolumePanel(llFactor);
                musicFragment.setLandView(rlMusicInfo);
                musicFragment.setEditCallback(musicFragmentListener);
            }
            releaseText.setVisibility(View.GONE);
            animateFragment(musicFragment);
        } else if (viewId == R.id.extbAudio) {
            // Dubbing: the centre time text is shifted left by half its width so it sits centred,
            // done when the fragment is first built.
            menuState = stateAudio;
            showConfirmButtons();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            showPlayButton = false;
            inDubbing = true;
            pausePlayback();
            if (audioEditFragment == null) {
                audioEditFragment = new AudioEditFragment(findViewById(R.id.rightViewAudio));
                LinearLayout llFactor = (LinearLayout) findViewById(R.id.llAudioFactor);
                int offsetX = centerTimeText.getWidth() / 2;
                centerTimeText.setTranslationX(-offsetX);
                audioEditFragment.setTimeView(centerTimeText);
                audioEditFragment.setFactorLayout(llFactor);
            }
            audioEditFragment.setControlPanelVisible(true);
            releaseText.setVisibility(View.GONE);
            animateFragment(audioEditFragment);
            showView(R.id.rightViewAudio);
            atTopLevel = false;
        } else if (viewId == R.id.extbSubtitle) {
            //添加字幕，横屏情况
            menuState = stateSubtitle;
            // The menu's window y is recorded so exitLandscapeFullscreen can align the overlay
            // with it.
            View v = findViewById(R.id.rlEditorMenuAndSubLayout);
            int[] loc = new int[2];
            v.getLocationInWindow(loc);
            menuLayoutTop = loc[1];
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            showConfirmButtons();
            //计时器偏移至中间
            int offsetX = centerTimeText.getWidth() / 2;
            centerTimeText.setTranslationX(-offsetX);
            releaseText.setVisibility(View.GONE);
            showPlayButton = false;
            pausePlayback();
            showView(R.id.rightViewSubtitle);
            setViewVisibility(R.id.edit_video_layout, View.GONE, R.anim.alpha_out);
            playStateIcon.setVisibility(View.GONE);
            subtitleManager.show((FrameLayout) findViewById(R.id.linear_words));
            atTopLevel = false;
            dialogShown = false;
        } else if (viewId == R.id.extbFilter) {
            //添加滤镜，横屏情况
            menuState = stateFilter;
            // The filter panel keeps playing and rewinds when entered from a sub-editor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            showConfirmButtons();
            if (filterFragment == null) {
                filterFragment = new VideoFilterFragment((GridView) findViewById(R.id.gvFliter), landscape);
            }
            releaseText.setVisibility(View.GONE);
            animateFragment(filterFragment);
            setViewVisible(R.id.hsvFliter, true);
            if (!isPlaying()) {
                startPlayback();
            }
            if (!restore) {
                seekTo(0);
            }
            atTopLevel = false;
        } else if (viewId == R.id.extbSpecial) {
            //贴纸，横屏情况
            menuState = stateSpecial;
            View v = findViewById(R.id.rlEditorMenuAndSubLayout);
            int[] loc = new int[2];
            v.getLocationInWindow(loc);
            menuLayoutTop = loc[1];
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            showConfirmButtons();
            //计时器偏移至中间
            int offsetX = centerTimeText.getWidth() / 2;
            centerTimeText.setTranslationX(-offsetX);
            showPlayButton = false;
            releaseText.setVisibility(View.GONE);
            showView(R.id.rightViewSpecial);
            pausePlayback();
            setViewVisibility(R.id.edit_video_layout, View.GONE, R.anim.alpha_out);
            playStateIcon.setVisibility(View.GONE);
            specialManager.show();
            atTopLevel = false;
            dialogShown = false;
        }
        if (!showPlayButton) {
            playStateIcon.setVisibility(View.GONE);
            progressView.setInteractive(false);
            progressView.setVisibility(View.GONE);
        }
    }

    private void showConfirmButtons() {
        // Landscape title bar in edit mode: confirm and cancel shown, back hidden;
        // showTitleButtons reverses it.
        sureButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
    }

    private void showTitleButtons() {
        sureButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
    }

    private void restoreMenu() {
        // Slides the menu back with an empty fragment; menuState returns to 0 only when the
        // slide-in ends.
        animateFragment((BaseDoodleFragment) null);
    }

    private void showView(int viewId) {
        findViewById(viewId).setVisibility(View.VISIBLE);
    }

    private void hideView(int viewId) {
        findViewById(viewId).setVisibility(View.GONE);
    }

    private void animateFragment(final BaseDoodleFragment fragment) {
        // Slides the menu layout out, swaps the fragment when that ends, then slides it back in. A
        // null fragment puts back an empty BaseDoodleFragment and the edit groups, and at the end
        // of the slide-in resets menuState and restarts the orientation countdown.
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
        findViewById(R.id.rlEditorMenuAndSubLayout).startAnimation(animation1);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // These framework transactions are not added to a back stack, and onBackPressed
                // pops only the support manager's stack.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                if (fragment == null) {
                    fragmentTransaction.replace(R.id.edit_video_layout, new BaseDoodleFragment());
                    setViewVisible(R.id.llEditorGroups, true);
                    setViewVisible(R.id.edit_video_layout, true);
                } else {
                    fragmentTransaction.replace(R.id.edit_video_layout, fragment);
                    setViewVisible(R.id.llEditorGroups, false);
                }
                fragmentTransaction.commit();
                Animation animation2 = AnimationUtils.loadAnimation(VideoEditActivity.this.getBaseContext(),
                        R.anim.editor_preview_slide_in);
                findViewById(R.id.rlEditorMenuAndSubLayout).startAnimation(animation2);
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (fragment == null) {
                            menuState = 0;
                            orientationTicks = 0;
                            startOrientationTimer();
                        }
                    }
                });
            }
        });
    }

    public void showExportButton() {
        // Portrait title bar in export style: back icon on the left, text on the right;
        // setExportButtonIcon switches to the cancel/confirm style.
        if (!landscape) {
            leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_back_button, 0, 0, 0);
            exportButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            exportButton.setText(R.string.export);
        }
    }

    //标题栏切换为取消/确定样式
    protected void setExportButtonIcon() {
        if (!landscape) {
            exportButton.setText("");
            leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.public_menu_cancel, 0, 0, 0);
            exportButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.public_menu_sure, 0);
        }
    }

    private void showFragment(BaseDoodleFragment fragment, boolean showGroups) {
        // Animation follows dialogShown.
        showFragment(fragment, dialogShown, showGroups);
    }

    private void showFragment(final BaseDoodleFragment fragment, boolean animate, final boolean showGroups) {
        // Does nothing when the fragment is already current. Without animation the swap and
        // currentFragment update happen at once; with it both wait for the slide-out to end, so a
        // repeated call meanwhile swaps again. Exceptions, such as a commit after state was saved,
        // are printed and ignored.
        if (currentFragment != fragment) {
            try {
                if (!animate) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_fragment_container, fragment);
                    transaction.commit();
                    currentFragment = fragment;
                    setViewVisible(R.id.llEditorGroups, showGroups);
                } else {
                    Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_out);
                    findViewById(R.id.rlEditorMenuAndSubLayout).startAnimation(animation1);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.fl_fragment_container, fragment);
                            transaction.commit();
                            Animation animation2 = AnimationUtils.loadAnimation(
                                    VideoEditActivity.this.getBaseContext(), R.anim.editor_preview_slide_in);
                            findViewById(R.id.rlEditorMenuAndSubLayout).startAnimation(animation2);
                            setViewVisible(R.id.llEditorGroups, showGroups);
                            currentFragment = fragment;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void setPreviewSize(int width, int height) {
        // Fits the preview frame to the video's aspect ratio, stores it in EditorSession and,
        // after layout, passes the frame's size to PreviewUtils; a 1280 by 720 video gives about
        // 1.778.
        previewFrame.setAspectRatio((float) width / height);
        EditorSession.aspectRatio = (double) width / height;

        previewFrame.post(new Runnable() {
            @Override
            public void run() {
                PreviewUtils.setPreviewSize(previewFrame.getWidth(), previewFrame.getHeight());
            }
        });
        previewFrame.setVisibility(View.VISIBLE);
    }

    private void showPartEditLandscape() {
        // After layout, the overlay frame covers the lower half of the screen, e.g. top margin 540
        // and height 540 on a 1080-pixel-high screen; the back button takes the close style and
        // the confirm buttons hide.
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = CoreUtils.getMetrics();
                int centerY = dm.heightPixels / 2;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dm.widthPixels, centerY);
                lp.setMargins(0, centerY, 0, 0);
                findViewById(R.id.theframelayout).setLayoutParams(lp);
                backButton.setBackgroundResource(R.drawable.land_edit_close);
                backButton.setVisibility(View.VISIBLE);
                sureButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                centerTimeText.setVisibility(View.GONE);
            }
        });
    }

    private void exitLandscapeFullscreen() {
        // Reverses showPartEditLandscape: the overlay starts again at menuLayoutTop and the
        // confirm buttons and centre time return.
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = CoreUtils.getMetrics();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dm.widthPixels,
                        dm.heightPixels - menuLayoutTop);
                lp.setMargins(0, menuLayoutTop, 0, dm.heightPixels);
                findViewById(R.id.theframelayout).setLayoutParams(lp);
                backButton.setBackgroundResource(R.drawable.land_edit_back);
                backButton.setVisibility(View.INVISIBLE);
                sureButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                centerTimeText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void adjustPreviewLayout(final boolean visible) {
        // visible true aligns the overlay with the menu layout's current window y; false drops it
        // to the lower half of the screen.
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = CoreUtils.getMetrics();
                if (visible) {
                    View v = findViewById(R.id.rlEditorMenuAndSubLayout);
                    int[] loc = new int[2];
                    v.getLocationInWindow(loc);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dm.widthPixels,
                            dm.heightPixels - loc[1]);
                    lp.setMargins(0, loc[1], 0, dm.heightPixels);
                    findViewById(R.id.theframelayout).setLayoutParams(lp);
                } else {
                    int centerY = dm.heightPixels / 2;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dm.widthPixels, centerY);
                    lp.setMargins(0, centerY, 0, 0);
                    findViewById(R.id.theframelayout).setLayoutParams(lp);
                }
            }
        });
    }

    private void initManagers() {
        // Creates the subtitle and special managers over the shared words container and right-hand
        // panels; subtitle layout setup is posted so it runs after the root view is laid out.
        View root = findViewById(R.id.roottreeview);
        subtitleManager = new SubtitleEditManager(root, subtitleCallback, this, wordsContainer,
                findViewById(R.id.rightViewSubtitle), centerTimeText);
        specialManager = new SpecialEditPanel(findViewById(R.id.edit_video_special_layout), this, wordsContainer,
                specialCallback, findViewById(R.id.rightViewSpecial), landscape, centerTimeText);
        root.post(new Runnable() {
            @Override
            public void run() {
                subtitleManager.initLayout(findViewById(R.id.edit_video_sub_layout), landscape);
            }
        });
    }

    private void collectMedia(List<MediaObject> list) {
        // Gathers everything the player or exporter renders, in this order: clips with their
        // transitions, music and saved voice clips (left out in hideMusic mode), transition-panel
        // transitions, subtitles and special effects unless their editor is open, doodles, then
        // theme titles with their audio. Music fades and clip muting are set on the objects
        // themselves.
        if (hideMusic) {
            for (MediaObject mediaObject : mediaList) {
                if (mediaObject instanceof VideoObject) {
                    ((VideoObject) mediaObject).setMuted(true);
                }
            }
        }

        list.addAll(mediaList);
        if (!hideMusic) {
            MediaObject music = EditorSession.getInstance().getMusic();
            if (music != null) {
                if (trailer != null) {
                    music.setFadeInOut(trailer.fadeDuration, trailer.fadeDuration);
                } else {
                    music.setFadeInOut(800, 800);
                }
                list.add(music);
            }

            ArrayList<AudioClip> audioClips = EditorSession.getInstance().getAudioClips();
            int size = audioClips.size();
            for (int i = 0; i < size; i++) {
                list.add(audioClips.get(i).getAudioObject());
            }
        }
        if (transitionFragment != null) {
            list.addAll(transitionFragment.getTransitions());
        }
        // Effects whose editor is open are left out of the list.
        if (!subtitleManager.isEditing()) {
            List<SubtitleEffectsObject> subtitles = EditorSession.getInstance().getSubtitleEffects();
            if (subtitles != null && subtitles.size() > 0) {
                list.addAll(subtitles);
            }
        }

        if (!specialManager.isShown()) {
            List<WordRange> wordRanges = EditorSession.getInstance().getWordRanges();
            if (wordRanges != null && wordRanges.size() > 0) {
                int size = wordRanges.size();
                for (int i = 0; i < size; i++) {
                    WordRange wordRange = wordRanges.get(i);
                    if (wordRange != null) {
                        ArrayList<SubtitleEffectsObject> objs = wordRange.getSpecialObjects();
                        if (objs != null && objs.size() > 0) {
                            list.addAll(objs);
                        }
                    }
                }
            }
        }
        if (doodleFragment != null) {
            List<SubtitleEffectsObject> doodleList = doodleFragment.getDoodles();
            if (doodleList != null && doodleList.size() > 0) {
                list.addAll(doodleList);
            }
        }
        if (themeFragment != null && themeFragment.getTitleObjects() != null) {// 片头/片尾
            list.addAll(themeFragment.getTitleObjects());
            list.addAll(themeFragment.getAudioObjects()); // its music, as the audio-only refresh adds it
        }
    }

    protected void onReleaseClick() {
        // Confirm and export button. It closes an open title editor; otherwise, with a sub-editor
        // open, saves it and returns to the menu; otherwise starts an export unless one is
        // running.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            //提前退出标题编辑页
            ThemeTitleEditorFragment.closeIfShown(true);
        } else {
            if (landscape) {
                if (!atTopLevel) {
                    // Landscape confirm by menuState; each branch resets it to 0, and paths that
                    // return early leave their own callbacks to restore the menu.
                    if (menuState == stateMusic) {
                        menuState = 0;
                        // A true refreshMusicState(true) goes back to the main menu; false falls
                        // through and only clears partEditing.
                        if (musicFragment != null && musicFragment.refreshMusicState(true)) {
                            resetToMain();
                            releaseText.setVisibility(View.VISIBLE);
                            return;
                        }
                    } else if (menuState == stateAudio) {
                        menuState = 0;
                        if (audioEditFragment != null) {
                            audioEditFragment.save();
                            resetToMain();
                            hideView(R.id.rightViewAudio);
                            audioEditFragment.setControlPanelVisible(false);
                            findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
                            centerTimeText.setVisibility(View.GONE);
                        }
                    } else if (menuState == stateSubtitle) {
                        menuState = 0;
                        if (subtitleManager.isEditing()) {
                            // save() returning 1 closes the editor, which reloads subtitles.
                            if (subtitleManager.save() == 1) {
                                subtitleManager.exit();
                                subtitleCallback.onClosed();
                            }
                            return;
                        }
                    } else if (menuState == stateSpecial) {
                        menuState = 0;
                        if (specialManager.isShown()) {
                            // Saving the word list and refreshing reloads the special effects.
                            specialManager.saveWordList();
                            specialCallback.onRefresh();
                            return;
                        }
                    } else if (menuState == stateFilter) {
                        // Confirming the filter makes the fragment's current effect the remembered
                        // one.
                        lastFilterIndex = VideoFilterFragment.effectMode;
                        menuState = 0;
                        resetToMain();
                        setViewVisible(R.id.hsvFliter, false);
                    }
                    partEditing = false;
                    return;
                }
            } else if (!simpleMode && !atTopLevel) {
                // Portrait confirm by open tab, then back to the saved tab.
                int menuId = editGroups.getCheckedRadioButtonId();
                if (menuId == R.id.rb_music) {
                    if (musicFragment != null && musicFragment.refreshMusicState(true)) {
                        return;
                    }
                } else if (menuId == R.id.rb_audio) {
                    if (audioEditFragment != null) {
                        audioEditFragment.save();
                        audioEditFragment.setControlPanelVisible(false);
                        findViewById(R.id.llAudioFactor).setVisibility(View.GONE);
                    }
                } else if (menuId == R.id.rb_word) {
                    if (subtitleManager.isEditing()) {
                        if (subtitleManager.save() == 1) {
                            subtitleManager.exit();
                            subtitleCallback.onClosed();
                        }
                        return;
                    }
                } else if (menuId == R.id.rb_special) {
                    if (specialManager.isShown()) {
                        specialManager.saveWordList();
                        specialCallback.onRefresh();
                        return;
                    }
                } else if (menuId == R.id.rb_transition) {
                    if (transitionFragment != null) {
                        transitionFragment.saveChanges();
                    }
                } else if (menuId != R.id.rb_filter && menuId != R.id.rb_filter1) {
                    if (audioTrackFragment != null && partEditing) {
                        audioTrackFragment.finishEdit(true);
                    } else if (menuId == R.id.rb_doodle && doodleFragment != null && doodleFragment.isEditing()) {
                        // A doodle in progress is saved and the doodle tab stays open.
                        doodleFragment.saveEdit();
                        return;
                    }
                } else {
                    lastFilterIndex = VideoFilterFragment.effectMode;
                }

                // returnToMenu runs only when the saved tab's button exists in the group.
                if (editGroups.findViewById(checkedTabId) != null) {
                    returnToMenu();
                }

                partEditing = false;
                return;
            }

            if (exporter != null) {
                // A running export blocks another; the request is only logged.
                Logger.error("VideoEditActivity", "\u89c6\u9891\u6b63\u5728\u5bfc\u51fa...." + exportPath);
            } else {
                // The preview and any music preview are stopped before exporting.
                playbackView.stop();
                if (musicFragment != null && musicFragment.isMusicPlaying()) {
                    musicFragment.stopPlayBack();
                }
                // Hardware encoding is tried first whenever the device supports it; onExportEnd
                // falls back to software on result -264.
                hardwareEncode = EditorConfig.isHardwareSupported();
                startExport();
                trackEvent("enterDerived", getString(R.string.export));
            }
        }
    }

    private void startExport() {
        // Fills a fresh EnhanceVideoEditor from collectMedia's sorted list: clips up to
        // maxExportDuration, their transitions, audio, subtitle effects starting within the limit,
        // the optional trailer and the last filter, then exports. The loop reads data by addItems
        // index, so the first addItems.size() entries of the sorted list are taken as the clips.
        exporter = new EnhanceVideoEditor(getApplicationContext());
        List<MediaObject> data = EnhanceVideoEditor.newMediaList();
        collectMedia(data);
        EnhanceVideoEditor.sortMedia(data);
        // 超出导出时长时被截断的素材下标，-1 表示未截断
        int cutIndex = 0;
        int realVideoDuration = 0;
        // Example with a 10000 limit, clips of 6000 and 6000 and a 1000 overlap transition before
        // the second: the first clip leaves 6000; the second makes 12000, less 1000 is 11000, over
        // the limit, so it is cut to 6000 - 11000 + 10000 = 5000, giving 6000 + 5000 - 1000 =
        // 10000.
        while (true) {
            // Every clip fitted, so cutIndex is set to -1. A cutIndex of -1 below means nothing
            // was cut and every transition gets added.
            if (cutIndex >= addItems.size()) {
                cutIndex = -1;
                break;
            }
            MediaObject mo = data.get(cutIndex);
            realVideoDuration = mo.getDuration() + realVideoDuration;
            int minDuration;
            if (cutIndex > 0 && cutIndex < addItems.size()) {
                AddItem addItem = addItems.get(cutIndex);
                // Transition types 0, -1 (none yet), 8 and 9 do not subtract their duration here.
                // Any other type overlaps the two clips, so its duration is taken off the running
                // total.
                if (addItem.type != 8 && addItem.type != 9) {
                    if (addItem.type != 0 && addItem.type != -1) {
                        realVideoDuration -= addItem.duration;
                    }
                }
                minDuration = addItem.duration;
            } else {
                minDuration = 0;
            }
            // A clip that keeps the total within the limit, or any clip when there is no limit,
            // goes in whole.
            if (realVideoDuration <= maxExportDuration || maxExportDuration <= 0) {
                exporter.addMedia(mo);
                cutIndex++;
                continue;
            }
            // The clip that crosses the limit is copied and cut to what remains, never shorter
            // than its transition's duration, and the loop stops there.
            MediaObject split = mo.copy();
            int right = mo.getDuration() - realVideoDuration + maxExportDuration;
            int length = right >= minDuration ? right : minDuration;
            split.setTimeRange(split.getStartTime(), split.getStartTime() + length);
            exporter.addMedia(split);// 切除超出部分
            AddItem addItem = addItems.get(cutIndex);
            // The transition into the cut clip is rebuilt against the shortened copy.
            if (cutIndex > 0 && addItem.type != 0 && addItem.type != -1) {
                AddItem item = new AddItem(addItem.type, addItem.duration);
                item.buildTransition((ImageObject) data.get(cutIndex - 1), (ImageObject) split, this);
                exporter.addMedia(item.transition);
            }
            break;
        }
        // 加载转场
        if (cutIndex == -1) {
            // Without a cut, transitions 1 to the last are added; after a cut, only those before
            // the cut clip, since the one into it was rebuilt above.
            int last = addItems.size() - 1;
            for (int i = 1; i <= last; i++) {
                AddItem addItem = addItems.get(i);
                if (addItem.type != 0 && addItem.type != -1) {
                    exporter.addMedia(addItem.transition);
                }
            }
            if (transitionFragment != null) { // and those chosen in the transition panel
                for (MediaObject transition : transitionFragment.getTransitions()) {
                    exporter.addMedia(transition);
                }
            }
        } else {
            for (int i = 1; i < cutIndex; i++) {
                AddItem addItem = addItems.get(i);
                if (addItem.type != 0 && addItem.type != -1) {
                    exporter.addMedia(addItem.transition);
                }
            }
        }
        // Audio is added whole after the video. Its length is not trimmed here against
        // maxExportDuration. Subtitles and effects are kept when they start within the limit.
        for (MediaObject media : data) {
            if (media instanceof AudioObject) {
                exporter.addMedia(media);
                continue;
            }
            if (media instanceof SubtitleEffectsObject
                    && (maxExportDuration <= 0 || media.getTimelineStart() < maxExportDuration)) {
                exporter.addMedia(media);
            }
        }
        // The trailer is used only when its file exists and decodes as an image; the image is
        // recycled once its size has been read for the overlay.
        if (trailer != null && FileUtils.exists(trailer.trailerPath)) {
            ImageObject image = (ImageObject) EnhanceVideoEditor.createMediaObject(trailer.trailerPath);
            if (image != null) {
                try {
                    // Failures building the blend objects are printed and skipped; the overlay
                    // below is still added.
                    BlendVideoObject blend = new BlendVideoObject(258, -trailer.blurDuration, 0);
                    blend.setFadeInOut(trailer.fadeDuration, 0);
                    exporter.addMedia(blend);
                    BlendVideoObject video = new BlendVideoObject(257, -trailer.trailerDuration, 0);
                    exporter.addMedia(video);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                SubtitleEffectsObject watermark = new SubtitleEffectsObject(trailer.trailerPath,
                        image.getWidth(), image.getHeight());
                watermark.setLayer(0);
                watermark.setTimelineRange(-trailer.trailerDuration, 0);
                watermark.setFitScreen(true);
                watermark.setSlideType(1);
                watermark.setFadeInOut(trailer.fadeDuration, 0);
                exporter.addMedia(watermark);
                image.recycle();
            }
        }
        exporter.setEffect(lastFilterIndex);

        ExportParams param = new ExportParams();
        // A configured rate other than -1.0 is multiplied by 1,000,000, so 2.5 becomes 2500000.
        if (XpkSdk.getExportBitRate() != -1.0) {
            param.setBitRate((int) (XpkSdk.getExportBitRate() * 1E06));
        }
        // 上次导出被中断时不使用硬编码
        if (GuideState.wasExportInterrupted()) {
            hardwareEncode = false;
            GuideState.setExporting(false);
        }
        // Marked as exporting until onExportEnd clears it.
        GuideState.setExporting(true);
        param.setHardwareEncode(hardwareEncode);
        // Optimization follows hardware encoding.
        param.setOptimize(hardwareEncode);

        if (simpleMode) {
            // Simple mode exports 848 by 480 at 30 frames per second.
            param.setSize(848, 480);
            param.setFrameRate(30);
        }

        // 导出视频路径
        if (!TextUtils.isEmpty(savePath)) {// 有自定义导出地址
            // The custom directory is created before a file name is made in it.
            FileUtils.ensureDir(new File(savePath));
            exportPath = FileUtils.createFilePath(savePath, "VIDEO", "mp4");
        } else {
            exportPath = FileUtils.getTempVideoPath();
        }
        // Progress and the result arrive through exportListener.
        exporter.export(exportPath, param, null, exportListener, mediaProportion);
    }

    private void createHandler() {
        // Main-thread handler for work posted from callbacks and timer threads: the cancelling
        // dialog, the rebuild after effects load, hiding the bottom bar, returning to the main
        // menu and recreating the activity.
        uiHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The cancelling dialog cannot be dismissed for its first 5 seconds; dismissing it
                // afterwards drops the exporter and finishes the activity while cancelPending is
                // still set.
                if (msg.what == msgCancelProgress) {
                    cancelPending = true;
                    cancelDialog = DialogUtils.showLoading(VideoEditActivity.this, "\u53d6\u6d88\u4e2d...", false,
                            new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (exporter != null) {
                                exporter = null;
                            }
                            cancelDialog = null;
                            if (cancelPending) {
                                finish();
                            }
                        }
                    });
                    cancelDialog.show();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelDialog != null) {
                                cancelDialog.setCancelable(true);
                            }
                        }
                    }, 5000L);
                } else if (msg.what == msgRefresh) {
                    // End of loadEffects: play clicks are allowed again, the main menu returns for
                    // the orientation, the preview is rebuilt and replayed, and the screen may
                    // sleep again.
                    allowClickPlay = true;
                    showLoading = false;
                    playStateIcon.setVisibility(View.GONE);
                    if (landscape) {
                        showPlayButton = true;
                        progressView.setInteractive(true);
                        progressView.setVisibility(View.VISIBLE);
                        releaseText.setVisibility(View.VISIBLE);
                        showTitleButtons();
                        restoreMenu();
                    } else {
                        returnToMenu();
                        setViewVisible(R.id.edit_video_layout, true);
                    }
                    refreshMedia(false);
                    startPlayback();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (msg.what == msgHideBar) {
                    // Auto-hide; in full screen the immersive flags are applied again.
                    if (playerBottomMenu.getVisibility() == View.VISIBLE) {
                        playerBottomMenu.setVisibility(View.INVISIBLE);
                        if (titleBarLayout.getVisibility() != View.VISIBLE && CoreUtils.hasIceCreamSandwich()) {
                            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                } else if (msg.what == msgBackToMain) {
                    resetToMain();
                } else if (msg.what == msgRecreate) {
                    recreate();
                }
            }
        };
    }

    private String formatTime(int ms) {
        // Time label text for a millisecond value, formatted by TimeFormat with both flags set.
        return TimeFormat.format(ms, true, true);
    }

    @Override
    public void hideLoading() {
        DialogUtils.dismissLoading();
    }

    @Override
    public EnhanceVideoEditor getEditor() {
        // Null once onDestroy has released the player view.
        return playbackView != null ? playbackView.getEditor() : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fixed request codes go to the fragment that started them; the part-edit result is
        // handled here.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 119) {
            if (audioTrackFragment != null) {
                audioTrackFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 226) {
            if (musicFragment != null) {
                // An accepted music pick clears the preview media first and drops the saved
                // position.
                if (resultCode == RESULT_OK) {
                    playbackView.clearMedia();
                    savedPosition = -1;
                }
                musicFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 156) {
            if (themeFragment != null) {
                themeFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 255) {
            if (transitionFragment != null) {
                transitionFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == partEditRequestCode) {// 从分段编辑页返回
            menuState = 0;
            // onResume sees 0 and rewinds.
            savedPosition = 0;
            if (resultCode == RESULT_OK) {
                // An accepted part edit replaces the lists, ratio and status with the returned
                // ones, rebuilds transitions and the preview, and the next prepare resizes it.
                needPreviewResize = true;
                mediaList.clear();
                imageObjects.clear();
                mediaProportion = data.getFloatExtra("extra_media_proportion", 0.0F);
                mediaList = data.getParcelableArrayListExtra("extra_media_list");
                imageObjects = new ArrayList<ImageObject>(data.<ImageObject>getParcelableArrayListExtra("extra_media_list"));
                videoObs = data.getParcelableArrayListExtra("extra_mediaob_list");
                addItems = data.getParcelableArrayListExtra("extra_additem_list");
                proportionStatus = data.getIntExtra("edit_proportion_status", 0);
                rebuildAddItems();
                playbackView.setPreviewAspectRatio(mediaProportion);
                resetTabs(true);
                refreshMedia(false);
            } else {
                // A cancelled part edit only resets the tabs.
                resetTabs(true);
            }
            // Playback resumes either way.
            startPlayback();
        }
    }

    private void onCanShowChanged() {
    }

    @Override
    public void setPreviewRect(boolean visible, RectF previewRect) {
        progressView.setPreviewRect(visible, previewRect);
    }

    private void rebuildAddItems() {
        // Sets each entry's index and builds the transition between neighbouring clips, cast to
        // ImageObject, then appends the non-null ones to mediaList. With fewer than two clips it
        // returns before appending anything. Three clips where entry 1 builds nothing and entry 2
        // builds one transition end with four entries in mediaList.
        for (int i = 0; i < addItems.size(); i++) {
            if (i == 0) {
                addItems.get(i).setIndex(i);
            } else {
                if (mediaList.size() < 2) {
                    return;
                }
                addItems.get(i).setIndex(i);
                MediaObject firstScene = mediaList.get(i - 1);
                MediaObject secondScene = mediaList.get(i);
                addItems.get(i).buildTransition((ImageObject) firstScene, (ImageObject) secondScene, this);
            }
        }
        ArrayList<MediaObject> transitions = new ArrayList<>();
        for (int i = 1; i < mediaList.size(); i++) {
            if (addItems.get(i).transition != null) {
                transitions.add(addItems.get(i).transition);
            }
        }
        mediaList.addAll(transitions);
    }

    private void initTransitions() {
        // Registers 11 styles, ids 0 to 10. Id 0 never builds a transition. Ids 1, 3 and 10 copy
        // an asset to the cache in prepare and build an animated transition from it; when the copy
        // fails their path is cleared and createTransition returns null. The rest build a fixed
        // transition class.
        transitionStyles.clear();
        TransitionStyle style = new TransitionStyle(0, R.drawable.transition_null_normal,
                R.string.show_style_item_null) {
            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return null;
            }
        };
        transitionStyles.put(style.getId(), style);
        // 风车
        style = new TransitionStyle(1, R.drawable.transition_wind_normal, R.string.show_style_item_wind) {
            private String cachePath;
            private final String assetName = "transition/wind.kxfx";

            @Override
            protected void prepare(AssetManager assets) {
                cachePath = FileUtils.getAssetCachePath("", assetName);
                new File(cachePath).getParentFile().mkdirs();
                if (!DialogUtils.copyAsset(assets, assetName, cachePath)) {
                    cachePath = null;
                }
            }

            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return TextUtils.isEmpty(cachePath) ? null
                        : new TransitionApng(inImage, outImage, cachePath, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
        // 回忆
        style = new TransitionStyle(2, R.drawable.transition_recovery_normal, R.string.show_style_item_recovery) {
            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return new TransitionOverlap(inImage, outImage, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
        // 马赛克
        style = new TransitionStyle(3, R.drawable.transition_mosaic_normal, R.string.show_style_item_mosaic) {
            private String cachePath;
            private final String assetName = "transition/mosaic.kxfx";

            @Override
            protected void prepare(AssetManager assets) {
                cachePath = FileUtils.getAssetCachePath("", assetName);
                new File(cachePath).getParentFile().mkdirs();
                if (!DialogUtils.copyAsset(assets, assetName, cachePath)) {
                    cachePath = null;
                }
            }

            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return TextUtils.isEmpty(cachePath) ? null
                        : new TransitionApng(inImage, outImage, cachePath, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
        // 向上切
        style = new TransitionStyle(4, R.drawable.transition_to_up_normal, R.string.show_style_item_to_up) {
            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return new TransitionUp(inImage, outImage, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
        // 向下切
        style = new TransitionStyle(5, R.drawable.transition_todown_button, R.string.show_style_item_to_down) {
            @Override
            public Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return new TransitionDown(inImage, outImage, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
        // 向左切
        style = new TransitionStyle(6, R.drawable.transition_to_left_normal, R.string.show_style_item_to_left) {
            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return new TransitionLeft(inImage, outImage, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
        // 向右切
        style = new TransitionStyle(7, R.drawable.transition_toright_button, R.string.show_style_item_to_right) {
            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return new TransitionRight(inImage, outImage, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
        // 白闪
        style = new TransitionStyle(8, R.drawable.transition_flash_white_normal,
                R.string.show_style_item_flash_white) {
            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return new TransitionBlinkWhite(inImage, outImage, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
        // 黑闪
        style = new TransitionStyle(9, R.drawable.transition_flash_black_normal,
                R.string.show_style_item_flash_black) {
            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return new TransitionBlinkBlack(inImage, outImage, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
        // 表
        style = new TransitionStyle(10, R.drawable.transition_watch_normal, R.string.show_style_item_watch) {
            private String cachePath;
            private final String assetName = "transition/watch.kxfx";

            @Override
            protected void prepare(AssetManager assets) {
                cachePath = FileUtils.getAssetCachePath("", assetName);
                new File(cachePath).getParentFile().mkdirs();
                if (!DialogUtils.copyAsset(assets, assetName, cachePath)) {
                    cachePath = null;
                }
            }

            @Override
            protected Transition createTransition(ImageObject inImage, ImageObject outImage, int duration) {
                return TextUtils.isEmpty(cachePath) ? null
                        : new TransitionApng(inImage, outImage, cachePath, duration);
            }
        };
        transitionStyles.put(style.getId(), style);
    }

    private void initDefaultMusic() {
        // Picks a random built-in track when automatic music is on and the session has none, sets
        // it as session music at factor 50 with fades, and publishes its name and duration text to
        // MusicEditFragment.
        if (soundtrackAuto && EditorSession.getInstance().getMusic() == null) {
            // 随机加载一首内置音乐
            String json = AssetReader.readText(getAssets(), "soundtrack/soundtrack.json");
            LocalTrack track = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    int length = jsonArray.length();
                    // An empty list or invalid JSON finishes the activity and leaves no track.
                    if (length < 1) {
                        Logger.error("VideoEditActivity",
                                "initMusic->\u81f3\u5c11\u4fdd\u7559\u4e00\u9996\u5185\u7f6e\u97f3\u4e50");
                        finish();
                    } else {
                        // (int)(random * length + 1) - 1 always lands in 0 to length-1; with
                        // length 5 and random 0.73 it is (int)4.65 - 1 = 3.
                        JSONObject jsonObject = jsonArray.getJSONObject((int) (Math.random() * length + 1.0) - 1);
                        track = createTrack("kxp", jsonObject.getString("Caption"),
                                "soundtrack/" + jsonObject.getString("AssetName"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("VideoEditActivity", "initMusic->Json\u683c\u5f0f\u5f02\u5e38");
                    finish();
                }
            } else {
                try {
                    // random * 11 + 1 lies in [1, 12), so idx is 1 to 11 and each branch has the
                    // same chance.
                    int idx = (int) (Math.random() * 11.0 + 1.0);
                    if (idx == 1) {
                        track = createTrack("kxp", "\u60a6\u52a8", "soundtrack/1.mp3");
                    } else if (idx == 2) {
                        track = createTrack("kxp", "\u52b1\u5fd7", "soundtrack/3.mp3");
                    } else if (idx == 3) {
                        track = createTrack("kxp", "\u6d6a\u6f2b", "soundtrack/5.mp3");
                    } else if (idx == 4) {
                        track = createTrack("kxp", "\u65c5\u884c", "soundtrack/6.mp3");
                    } else if (idx == 5) {
                        track = createTrack("kxp", "\u5c0f\u6e05\u65b0", "soundtrack/9.mp3");
                    } else if (idx == 6) {
                        track = createTrack("kxp", "\u5c0f\u8d44", "soundtrack/10.mp3");
                    } else if (idx == 7) {
                        track = createTrack("kxp", "\u65f6\u5c1a", "soundtrack/4.mp3");
                    } else if (idx == 8) {
                        track = createTrack("kxp", "\u56de\u5fc6", "soundtrack/7.mp3");
                    } else if (idx == 9) {
                        track = createTrack("kxp", "\u8f7b\u677e", "soundtrack/2.mp3");
                    } else if (idx == 10) {
                        track = createTrack("kxp", "\u4e61\u6751", "soundtrack/8.mp3");
                    } else if (idx == 11) {
                        track = createTrack("kxp", "\u60a0\u95f2", "soundtrack/11.mp3");
                    }
                } catch (Exception e) {
                }
            }

            // createTrack returns null on failure, leaving no music.
            if (track != null) {
                MusicEditFragment.musicName = track.getTitle();
                MusicEditFragment.durationText = TimeFormat.format(track.getDuration(), false, true);
                AudioObject music = (AudioObject) EnhanceVideoEditor.createMediaObject(track.getPath());
                music.setFactor(50);
                if (trailer != null) {
                    music.setFadeInOut(trailer.fadeDuration, trailer.fadeDuration);
                } else {
                    music.setFadeInOut(800, 800);
                }
                EditorSession.getInstance().setMusic(music);
            } else {
                Logger.warn("VideoEditActivity", "Not found music.");
            }
        }
    }

    private void initSimpleModeMusic() {
        // Builds the simple-mode list in file order, which spClickView's indexes follow. A track
        // that fails to load is skipped, moving the later ones down one place; invalid JSON
        // finishes the activity.
        musicItems = new ArrayList<>();
        String json = AssetReader.readText(getAssets(), "JLKtrack/jlktrack.json");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    addTrack(createTrack("JLK", jsonObject.getString("Caption"),
                            "JLKtrack/" + jsonObject.getString("AssetName")));
                }
            } catch (JSONException e) {
                finish();
            }
        } else {
            try {
                addTrack(createTrack("JLK", "\u60a6\u52a8", "JLKtrack/01chaowan.mp3"));
                addTrack(createTrack("JLK", "\u52b1\u5fd7", "JLKtrack/02faxian.mp3"));
                addTrack(createTrack("JLK", "\u6d6a\u6f2b", "JLKtrack/03heibai.mp3"));
                addTrack(createTrack("JLK", "\u65c5\u884c", "JLKtrack/04huiyi.mp3"));
                addTrack(createTrack("JLK", "\u5c0f\u6e05\u65b0", "JLKtrack/05jietou.mp3"));
                addTrack(createTrack("JLK", "\u5c0f\u8d44", "JLKtrack/06lvxing.mp3"));
                addTrack(createTrack("JLK", "\u65f6\u5c1a", "JLKtrack/07qingxin.mp3"));
                addTrack(createTrack("JLK", "\u56de\u5fc6", "JLKtrack/08saye.mp3"));
            } catch (Exception e) {
                Logger.warn("VideoEditActivity", "Add music failed.");
            }
        }
    }

    private void addTrack(LocalTrack track) {
        // Null tracks are skipped.
        if (track != null) {
            musicItems.add(track);
        }
    }

    private LocalTrack createTrack(String folder, String title, String path) {
        // Copies an asset into the cache under the folder and the asset's own file name, reusing a
        // copy whose length matches, and returns a track with its measured duration. For
        // JLKtrack/01chaowan.mp3 the cached name is 01chaowan.mp3. Returns null on an IO error or
        // when no file was written.
        Resources rs = getResources();
        String dstPath = FileUtils.getAssetCachePath(folder,
                path.contains("/") ? path.substring(path.lastIndexOf("/") + 1, path.length()) : path);

        LocalTrack track;
        try {
            File outFile = new File(dstPath);
            if (outFile.exists()) {
                // 文件长度与资源不一致时重新复制
                if (CoreUtils.getAssetResourceLen(rs.getAssets(), path) != outFile.length()) {
                    CoreUtils.assetRes2File(rs.getAssets(), path, outFile.getAbsolutePath());
                }
            } else {
                CoreUtils.assetRes2File(rs.getAssets(), path, outFile.getAbsolutePath());
            }
            if (outFile.exists()) {
                // The duration is clamped at 0; an unreadable file gives 0 from getDurationMs.
                track = new LocalTrack(outFile.getAbsolutePath(), title, null, null,
                        Math.max(0L, (long) getDurationMs(outFile.getAbsolutePath())));
            } else {
                track = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            track = null;
        }
        return track;
    }

    private int getDurationMs(String path) {
        // Prepares a MediaPlayer just to read the duration; any failure gives 0, and the player is
        // released on every path.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        } finally {
            player.release();
        }
    }

    /**
     * Builds the abandon-editing dialog for confirmDialogId and returns null for any other id.
     * Orientation stays locked while it is open; dismissing it by either button restarts the
     * countdown, and only the second button finishes the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog confirmDialog = null;
        if (id == confirmDialogId) {
            orientationTicks = 10;
            if (landscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            confirmDialog = DialogUtils.showAlert(this, "", "\u786e\u5b9a\u8981\u653e\u5f03\u7f16\u8f91\u5417\uff1f",
                    "\u53d6\u6d88", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }, "\u786e\u5b9a", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    orientationTicks = 0;
                    startOrientationTimer();
                }
            });
        }
        return confirmDialog;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Writes the current lists back into the launching Intent, with appended transitions
        // removed because the next initEditor rebuilds them, and returns the music, default-music
        // choice and preview ratio; retained keeps onDestroy from releasing the session.
        retained = true;
        AudioObject music = EditorSession.getInstance().getMusic();
        Intent intent = getIntent();
        intent.putExtra("extra_additem_list", addItems);
        ArrayList<MediaObject> transitionObjs = new ArrayList<>();
        for (MediaObject object : mediaList) {
            if (object != null) {
                if (object instanceof Transition) {
                    transitionObjs.add(object);
                }
                object.resetState();
            }
        }
        for (MediaObject object : transitionObjs) {
            mediaList.remove(object);
        }
        intent.putExtra("extra_media_list", mediaList);
        intent.putExtra("extra_mediaob_list", videoObs);
        intent.putExtra("edit_proportion_status", proportionStatus);
        intent.putExtra("xpk_all_media_mute", muteAllMedia);
        return new RetainedState(music, soundtrackAuto, mediaProportion);
    }

    /**
     * Values carried to the next instance; initEditor reads them back through
     * getLastCustomNonConfigurationInstance.
     */
    private class RetainedState {
        AudioObject audio;
        boolean soundtrackAuto;
        float proportion;

        public RetainedState(AudioObject audio, boolean soundtrackAuto, float proportion) {
            this.audio = audio;
            this.soundtrackAuto = soundtrackAuto;
            this.proportion = proportion;
        }
    }
}
