/*
 * Lets the user pick a sub-range of one media clip and then either returns it to the caller,
 * exports it, or passes the range to a trimmer. initIntent reads the clip and its VideoOb range
 * from the launching intent and loads the clip into an EnhancePlaybackView. The range seek bar and
 * the ProgressView edit the range: each commit writes startTime/endTime into VideoOb, scales them
 * by speed into startPos/endPos, shifts them by offset into the media's time range, and sets
 * needsPlayerReload so the next startPlayback reloads the clip. The first onPrepared builds
 * thumbnails on a background editor and posts msgLayoutReady, whose handler sizes the strip and
 * initializes the seek bar. Export falls back to software encoding on a hardware failure and
 * reloads the intent data after any other failure.
 */
package com.rd.xpkuisdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.config.EditorConfig;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.ExportParams;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.GuideState;
import com.rd.xpkuisdk.utils.ErrorLogger;
import com.rd.xpkuisdk.utils.BackgroundRunner;
import com.rd.xpkuisdk.utils.PlayStateAnimator;
import com.rd.xpkuisdk.ui.ProgressView;
import com.rd.xpkuisdk.ui.VideoThumbNailAlterView;
import com.rd.xpkuisdk.ui.extrangseekbar.ExtRangeSeekbarPlus;
import com.rd.xpkuisdk.ui.extrangseekbar.RangSeekBarBase;
import com.rd.xpkuisdk.ui.LoadingDialog;
import com.rd.xpkuisdk.ui.ExportProgressDialog;

import java.io.File;

/**
 * The handler, the listeners and the broadcast receiver are anonymous inner objects held in
 * fields, so each of them reaches the activity's state directly; the receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
@SuppressLint("HandlerLeak")
public class InterceptMediaActivity extends BaseActivity {
    /**
     * The host's answer to the page that the confirm opens when this screen trims for the host
     * (intercept_return_type 1): EXTRA_TRIM_TYPE 0 exports the trimmed clip, 1 hands it to the
     * host's trimmer. Sent by XpkSdk.returnTrimType.
     */
    public static final String ACTION_TRIM_TYPE = "\u8fd4\u56de\u622a\u53d6\u7c7b\u578b\u7684\u5e7f\u64ad";
    /**
     * Integer extra read with a default of -1, so a broadcast without it matches neither branch in
     * captureReceiver and only sets returnedFromCapture.
     */
    public static final String EXTRA_TRIM_TYPE = "\u8fd4\u56de\u622a\u53d6\u7684\u7c7b\u578b";
    /**
     * Gets an orientation-based aspect ratio in initViews, while playerPreviewLayout gets the
     * video's own ratio in updatePreviewRatio once the player is prepared.
     */
    private PreviewFrameLayout previewLayout;
    private PreviewFrameLayout playerPreviewLayout;
    /**
     * 需要截取的媒体文件
     */
    private ImageObject interceptMedia;

    /**
     * 为第一次截取还是第N次截取,0为第一次，1为第N次
     */
    private int returnType = 0;
    /**
     * 截取媒体对象
     */
    private VideoOb videoOb;
    /**
     * 逐帧预览
     */
    private MediaObject mediaObject;
    private EnhanceVideoEditor videoEditor;
    private String savePath;
    private boolean isLandscape;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName=getString(R.string.preview_intercept);
        setContentView(R.layout.activity_intercept_meida);
        // Orientation is read once here; isLandscape decides whether the preview uses the
        // screen-derived ratio and whether the title bar customizations are applied.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            isLandscape=true;
        }else{
            isLandscape=false;
        }
        // Registered before initIntent can call finish, so the unregister in onDestroy always has
        // a matching registration.
        registerReceiver(captureReceiver , new IntentFilter(ACTION_TRIM_TYPE));
        // initViews must run first, because initIntent adds the media to playbackView, which only
        // exists after initViews looks it up.
        initViews();
        initIntent();
    }
    /**
     * 是否硬编
     */
    private boolean hardwareEnabled = EditorConfig.isHardwareSupported();
    /**
     * Also called from onExportEnd after a failed export, reloading interceptMedia and videoOb
     * from the intent extras, which onRetainCustomNonConfigurationInstance and onDestroy overwrite
     * with the edited state.
     */
    private void initIntent() {
        Intent intent = getIntent();
        returnType = intent.getIntExtra("intercept_return_type", 0);
        interceptMedia = intent.getParcelableExtra("intercept_media_objects");
        if (interceptMedia == null) {
            Log.w("InterceptMeidaActivity", "Trim media not exists");
            finish();
            return;
        } else {
            // For returnType 0 the VideoOb may be missing; the range code then skips most of its
            // work because it checks videoOb for null.
            if (returnType == 0) {
                videoOb = intent.getParcelableExtra("intercept_mediaob_objects");
            } else if (returnType == 1) {
                videoOb = intent.getParcelableExtra("intercept_mediaob_objects");
                // For returnType 1 a missing VideoOb is built from the media's own start and end
                // times, repeated for each of its three start/end pairs.
                if (null == videoOb)
                    videoOb = new VideoOb(interceptMedia.getStartTime(),
                            interceptMedia.getEndTime(),
                            interceptMedia.getStartTime(),
                            interceptMedia.getEndTime(),
                            interceptMedia.getStartTime(),
                            interceptMedia.getEndTime(), interceptMedia, 1.0f,
                            0, null, 0);
            }
            // Appended to the player here; afterwards startPlayback clears and re-adds the media
            // only when needsPlayerReload is set.
            playbackView.addMedia(interceptMedia);
        }

    }
    private TextView oldTimeText;
    private TextView addTimeText;
    // 截取片段中的预览View
    private EnhancePlaybackView playbackView;
    private ImageView playStateIcon;
    /**
     * Range labels; the duration label shows minRangeMs instead of the real span whenever the span
     * is at or below it.
     */
    private TextView startTimeText, endTimeText, durationText;

    private RelativeLayout addTimeLayout;
    private ProgressView progressView;
    private VideoThumbNailAlterView thumbnailView;
    private ExtRangeSeekbarPlus rangeSeekBar;
    private TextView titleText;
    /**
     * Reads the optional save path and UI customization extras; the title, colors and button texts
     * are only applied in portrait.
     */
    private void initViews() {
        Intent intent=getIntent();
        savePath=intent.getStringExtra("intercept_save_path");

        String title=intent.getStringExtra("intercept_title");
        int titleBarColor= intent.getIntExtra("intercept_title_bar_color",0);
        String cancelText=intent.getStringExtra("intercept_cancel_button");
        String confirmText=intent.getStringExtra("intercept_confirm_button");
        int buttonColor= intent.getIntExtra("intercept_button_color",0);


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;
        // Screen width minus 130 dp over height minus 70 dp; at a density where one dp is one
        // pixel, a 1920x1080 screen gives 1790/1010, about 1.77.
        float ratio=(float)(width - CoreUtils
                .dpToPixel(130))/(height-CoreUtils.dpToPixel(70));


        previewLayout = (PreviewFrameLayout) findViewById(R.id.rlPreview);
        previewLayout.setClickable(true);
        if(isLandscape){
            previewLayout.setAspectRatio(ratio);
        }else {
            // Portrait uses a fixed 1.15 ratio instead of the screen-derived one.
            previewLayout.setAspectRatio(1.15f);
            findViewById(R.id.left).setVisibility(View.GONE);
            titleText = (TextView) findViewById(R.id.title);
            if(title!=null){
                titleText.setText(title);
            }else{
                titleText.setText(pageName);
            }

            // getIntExtra defaults to 0, so 0 means keep the layout's color; a fully transparent
            // color passed as 0 cannot be told apart from a missing extra.
            if(titleBarColor!=0){
                findViewById(R.id.titlebar_layout).setBackgroundColor(titleBarColor);
            }

            if(buttonColor!=0){
                findViewById(R.id.public_menu_sure).setBackgroundColor(buttonColor);
                findViewById(R.id.public_menu_cancel).setBackgroundColor(buttonColor);
            }

            // When custom text is given the compound drawables are cleared, so the button shows
            // only the text.
            if(confirmText!=null){
                ExtButton confirmButton=(ExtButton)findViewById(R.id.ebtnSure);
                confirmButton.setText(confirmText);
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

            if(cancelText!=null){
                ExtButton cancelButton=(ExtButton)findViewById(R.id.ebtnCancel);
                cancelButton.setText(cancelText);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

        }




        thumbnailView = (VideoThumbNailAlterView) findViewById(R.id.split_videoview);
        progressView = (ProgressView) findViewById(R.id.progressView);
        // Made interactive so that taps, seeks and edge drags reach progressListener.
        progressView.setInteractive(true);
        progressView.setListener(progressListener);

        addTimeLayout = (RelativeLayout) findViewById(R.id.rlAddTime);
        addTimeText = (TextView) findViewById(R.id.tvAddTime);
        oldTimeText = (TextView) findViewById(R.id.tvOldTime);
        rangeSeekBar = (ExtRangeSeekbarPlus) findViewById(R.id.m_extRangeSeekBar);
        rangeSeekBar.setHorizontalFadingEdgeEnabled(false);
        rangeSeekBar.setRangeListener(rangeListener);
        // Hidden until msgLayoutReady sets its duration and range from VideoOb.
        rangeSeekBar.setVisibility(View.INVISIBLE);

        playerPreviewLayout = (PreviewFrameLayout) findViewById(R.id.rlPreview_player);
        playStateIcon = (ImageView) findViewById(R.id.ivPlayerState);
        startTimeText = (TextView) findViewById(R.id.tvInterceptFrontTime);
        endTimeText = (TextView) findViewById(R.id.tvInterceptBehindTime);
        durationText = (TextView) findViewById(R.id.tvRemainDuration);


        // 预览播放
        playbackView = (EnhancePlaybackView) findViewById(R.id.epvPreview);
        // Listeners are attached last, after every view they update has been looked up.
        playbackView.setPlaybackListener(playbackListener);
        playbackView.setEditorListener(editorListener);
    }

    /**
     * When true, onProgress passes the player time to the seek bar unchanged instead of adding
     * videoOb.startTime.
     */
    private boolean seeking = false;
    private String formatTime(int time) {
        return TimeFormat.format(time, true, true);
    }

    /**
     * 开始拖动时的起点或终点位置
     */
    private int savedPosition;
    /**
     * Smallest span, in milliseconds, that range edits keep between start and end.
     */
    private final int minRangeMs = 1000;
    /**
     * Re-armed in onRelease so the next drag captures a fresh savedPosition.
     */
    private boolean  firstDrag=true;
    /**
     * rangeSeekBar 拖拽时触发
     */
    private RangSeekBarBase.RangeListener rangeListener = new RangSeekBarBase.RangeListener() {
        // Last state passed to onDragState: states 1 and 2 rewrite the range, state 3 only moves
        // the playhead, and 0 ignores updates.
        private int dragType;

        @Override
        public void onRangeUpdate(long left, long right, long progress) {
            switch (dragType) {
                case 1:
                case 2:
                    updateSeekPosition(progress);
                    if (interceptMedia != null && videoOb != null) {
                            // 防止起点和终点重合
                            long newLeft = rangeSeekBar.getRangeStart();
                            long newRight = rangeSeekBar.getRangeEnd();
                            // Example: left 5000 and right 5600 with a 10000 ms clip give a 600 ms
                            // span, so newLeft becomes 4600 and newRight stays 5600; with left 0
                            // and right 500 the result is 0 to 1000. The adjustment is skipped
                            // when the clip itself is shorter than minRangeMs.
                            if (newRight - newLeft <= minRangeMs&& videoOb.totalLength - videoOb.offset >= minRangeMs) {
                                newLeft = Math.max(0, newRight - minRangeMs);
                                newRight = newLeft + minRangeMs;
                            }
                            videoOb.startTime = (int) newLeft;
                            videoOb.endTime = (int) newRight;
                            // Times are scaled by speed into positions: startTime 2000 at speed
                            // 2.0 gives startPos 4000, and with offset 500 the media range then
                            // starts at 4500.
                            videoOb.endPos = (int) (videoOb.endTime * videoOb.getSpeed());
                            videoOb.startPos = (int) (videoOb.startTime * videoOb.getSpeed());
                            int seekStart, seekEnd;
                            seekStart = videoOb.startPos + videoOb.offset;// 在这里重置线性的开始位置
                            seekEnd = videoOb.endPos + videoOb.offset;
                            videoOb.media.setTimeRange(seekStart, seekEnd);
                            // videoOb.media is cast back to ImageObject, so it must be one.
                            interceptMedia = (ImageObject) videoOb.media;
                            // Makes the next startPlayback clear and re-add the media, so the
                            // player uses the new time range.
                            needsPlayerReload = true;
                            startTimeText.setText(formatTime(videoOb.startTime));
                            endTimeText.setText(formatTime(videoOb.endTime));
                            if(newRight - newLeft<=minRangeMs){
                                durationText.setText(formatTime(minRangeMs));
                            }else{
                                durationText.setText(formatTime((int) (newRight - newLeft)));
                            }

                    }
                    break;
                case 3:
                    updateSeekPosition(progress);
                    break;
            }
            // Cleared so later updates arriving without a new onDragState are ignored.
            dragType = 0;
        }

        // Seek bar positions are absolute in the clip while the player and progress view are
        // relative to the range start: position 7000 with startTime 5000 seeks to 2000. videoOb
        // must be non-null whenever a drag is active.
        private void updateSeekPosition(long position) {
            int seek = (int) position - videoOb.startTime;
            playbackView.seekTo(seek);
            progressView.setProgress(seek);
        }

        @Override
        public void onProgressUpdate(long progress) {
            switch (dragType) {
                case 1:
                case 2:
                    updateSeekPosition((int) progress);
                    if (interceptMedia != null && videoOb != null) {
                        startTimeText.setText(formatTime((int) rangeSeekBar
                                .getRangeStart()));
                        endTimeText.setText(formatTime((int) rangeSeekBar.getRangeEnd()));
                        if(rangeSeekBar.getRangeEnd()-rangeSeekBar.getRangeStart()<=minRangeMs){
                            durationText.setText(formatTime(minRangeMs));
                        }else{
                            durationText.setText(formatTime((int) (rangeSeekBar
                                    .getRangeEnd()-rangeSeekBar.getRangeStart()	)));
                        }
                    }
                    break;
                case 3:
                    updateSeekPosition((int) progress);
                    break;
            }
        }

        @Override
        public boolean onDragState(int dragState) {
            boolean forPlayer = false;
            dragType = dragState;
            if (dragType != 0) {
                if (playbackView.isPlaying()) {
                    pausePlayback();
                    if (dragType != 3) {
                        forPlayer = true;
                    }
                } else {
                    forPlayer = true;
                }
            }
            return forPlayer;
        }
    };

    /**
     * The progress view either seeks inside the range (seek bar mode 0) or drags the start (mode
     * 1) or end (mode 2) edge of the range.
     */
    private ProgressView.ProgressListener progressListener = new ProgressView.ProgressListener() {
        boolean wasPlaying=false;
        @Override
        public void onPressDown() {
            wasPlaying=playbackView.isPlaying();
            if (wasPlaying) {
                pausePlayback();
            }
        }

        @Override
        public void onSeek(int seek) {
            if(rangeSeekBar.mode==0){
                playbackView.seekTo(seek);
                if (interceptMedia != null
                        && interceptMedia instanceof VideoObject) {
                    if (videoOb != null) {
                        rangeSeekBar.setProgress(videoOb.startTime + seek);
                    }
                }
            }
        }

        @Override
        public void onRelease() {
            addTimeLayout.setVisibility(View.INVISIBLE);
            firstDrag=true;
            // Pairs with the setSeeking(false) issued when a drag starts in onDrag.
            progressView.setSeeking(true);
            if (rangeSeekBar.mode==1||rangeSeekBar.mode==2) {
                if (interceptMedia != null && videoOb != null) {
                    videoOb.startTime = (int) rangeSeekBar.getRangeStart();
                    videoOb.endTime = (int) rangeSeekBar.getRangeEnd();
                    videoOb.endPos = (int) (videoOb.endTime * videoOb.getSpeed());
                    videoOb.startPos = (int) (videoOb.startTime * videoOb.getSpeed());
                    int seekStart, seekEnd;
                    seekStart = videoOb.startPos + videoOb.offset;// 在这里重置线性的开始位置
                    seekEnd = videoOb.endPos + videoOb.offset;
                    videoOb.media.setTimeRange(seekStart, seekEnd);
                    needsPlayerReload = true;
                    startTimeText.setText(formatTime((int) rangeSeekBar.getRangeStart()));
                    endTimeText.setText(formatTime((int) rangeSeekBar.getRangeEnd()));
                    if(videoOb.endTime-videoOb.startTime<=minRangeMs){
                        durationText.setText(formatTime(minRangeMs));
                    }else{
                        durationText.setText(formatTime((int) (videoOb.endTime -videoOb.startTime)));
                    }
                }
            }
        }

        @Override
        public void onClick() {
            if (playbackView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }

        @Override
        public void onDrag(int delta) {
            if(rangeSeekBar.mode==1){
                if(firstDrag){
                    firstDrag=false;
                    progressView.setSeeking(false);
                    savedPosition=(int) rangeSeekBar.getRangeStart();
                }
                addTimeLayout.setVisibility(View.VISIBLE);
                oldTimeText.setText(formatTime(savedPosition));
                int sectionTime=0;
                int oldPos=videoOb.startTime+ delta;
                // Clamp example for the start edge: startTime 3000, end 8000 and delta -5000 give
                // oldPos 0 and delta -3000; delta +6000 gives oldPos 7000 and delta 4000, keeping
                // minRangeMs before the end.
                if (oldPos < 0) {
                    delta = 0 - videoOb.startTime;
                    oldPos=0;
                }
                if (oldPos > rangeSeekBar.getRangeEnd()- minRangeMs) {
                    delta = (int) (rangeSeekBar.getRangeEnd() - minRangeMs)- videoOb.startTime;
                    oldPos=(int) (rangeSeekBar.getRangeEnd() - minRangeMs);
                }
                // 素材总时长不超过1秒时不移动预览
                if(!((videoOb.totalLength - videoOb.offset) / videoOb.getSpeed()<=1000)){
                    sectionTime=delta;
                }
                // The label's size comes from the clamped offset, but its sign comes from
                // sectionTime, so a clip of 1000 ms or less always shows a plus sign.
                String time=TimeFormat.formatDuration(oldPos - videoOb.startTime);

                String addTime=null;
                if(sectionTime<0){
                    addTime="-"+time;
                }else{
                    addTime="+"+time;
                }
                addTimeText.setText(addTime);
                rangeSeekBar.setRangeStart(oldPos);
                // The player still holds the committed range, so it seeks by the offset from the
                // old start.
                playbackView.seekTo(sectionTime);
                progressView.setProgress(sectionTime);
                if (videoOb != null) {

                    startTimeText.setText(formatTime((int) rangeSeekBar
                            .getRangeStart()));
                    endTimeText.setText(formatTime((int) rangeSeekBar.getRangeEnd()));
                    if(rangeSeekBar.getRangeEnd()-rangeSeekBar.getRangeStart()<=minRangeMs){
                        durationText.setText(formatTime(minRangeMs));
                    }else{
                        durationText.setText(formatTime((int) (rangeSeekBar
                                .getRangeEnd()-rangeSeekBar.getRangeStart())));
                    }
                }
            }else if(rangeSeekBar.mode==2)
            {
                addTimeLayout.setVisibility(View.VISIBLE);
                if(firstDrag){
                    firstDrag=false;
                    progressView.setSeeking(false);
                    savedPosition=(int) rangeSeekBar.getRangeEnd();
                }
                addTimeLayout.setVisibility(View.VISIBLE);
                oldTimeText.setText(formatTime(savedPosition));
                int sectionTime=0;
                int oldPos=videoOb.endTime+ delta;
                // The upper bound is the speed-scaled clip length: totalLength 12000, offset 2000
                // and speed 2 give 5000 ms; the lower bound keeps minRangeMs after the start.
                if (oldPos > ((videoOb.totalLength - videoOb.offset)/ videoOb.getSpeed())) {
                    oldPos = (int)((videoOb.totalLength - videoOb.offset)/ videoOb.getSpeed());
                    delta =oldPos - (videoOb.endTime);
                }
                if (oldPos < rangeSeekBar.getRangeStart()+ minRangeMs) {
                    oldPos = (int) (rangeSeekBar.getRangeStart() + minRangeMs);
                    delta=oldPos - (videoOb.endTime);
                }
                if(!((videoOb.totalLength - videoOb.offset) /videoOb.getSpeed()<=1000)){
                    sectionTime=delta;
                }
                String time=TimeFormat.formatDuration(sectionTime);
                String addTime=null;
                if(sectionTime<0){
                    addTime="-"+time;
                }else{
                    addTime="+"+time;
                }
                addTimeText.setText(addTime);
                rangeSeekBar.setRangeEnd(oldPos);
                // The end frame is shown relative to the range start, which is the player's zero.
                playbackView.seekTo(oldPos-videoOb.startTime);
                progressView.setProgress(oldPos-videoOb.startTime);
                if (videoOb != null) {

                    startTimeText.setText(formatTime((int) rangeSeekBar
                            .getRangeStart()));
                    endTimeText.setText(formatTime((int) rangeSeekBar.getRangeEnd()));
                    if(rangeSeekBar.getRangeEnd()-rangeSeekBar.getRangeStart()<=minRangeMs){
                        durationText.setText(formatTime(minRangeMs));
                    }else{
                        durationText.setText(formatTime((int) (rangeSeekBar
                                .getRangeEnd()-rangeSeekBar.getRangeStart())));
                    }
                }
            }
        }
    };

    /**
     * Message codes for handler: the thumbnail layout is ready, or the cancel-in-progress dialog
     * should be shown.
     */
    private final int msgLayoutReady = 6;
    private final int msgShowCancel = 7;
    /**
     * Editor event 201 applies its int array to the seek bar only while this is true, so only the
     * first such event sets the range.
     */
    private boolean needsInitialRange = true;
    private Dialog cancelDialog;
    /**
     * Dividing by height plus 0.0 forces floating-point division: 1280x720 gives about 1.78, where
     * integer division would give 1.
     */
    protected void updatePreviewRatio(int width, int height) {
        if (previewLayout != null) {
            final float ratio = (float) (width / (height + 0.0));
            playerPreviewLayout.setAspectRatio(ratio);
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj is the background editor from onPrepared, and mediaObject must be a
                // VideoObject for the cast; sizes holds the strip's width and height, and a right
                // margin of half the screen width follows the thumbnails.
                case msgLayoutReady:
                    int rightPad = CoreUtils.getMetrics().widthPixels / 2;
                    // 计算全部缩略图的布局
                    EnhanceVideoEditor editor = (EnhanceVideoEditor) msg.obj;
                    int[] sizes = thumbnailView.calculateLayout(false, editor,0, (VideoObject) mediaObject);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            sizes[0], sizes[1]);
                    params.setMargins(0, 0, rightPad, 0);
                    thumbnailView.setLayoutParams(params);
                    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                            params.width + params.leftMargin + params.rightMargin,
                            params.height);
                    frameParams.setMargins(0, 10, 0, 0);
                    thumbnailView.refresh();
                    rangeSeekBar.setVisibility(View.VISIBLE);

                    // The seek bar works in speed-scaled milliseconds of the whole clip:
                    // totalLength 12000, offset 2000 and speed 2 give a 5000 ms duration.
                    int duration=(int)((videoOb.totalLength - videoOb.offset) /videoOb.getSpeed());
                    rangeSeekBar.setDuration(duration);
                    rangeSeekBar.setRange(videoOb.startTime, videoOb.endTime);
                    rangeSeekBar.setProgress(videoOb.startTime);

                    break;
                // Sent when the export progress dialog is cancelled; the loading dialog cannot be
                // dismissed for 5000 ms, and cancelling it afterwards drops the editor reference
                // and finishes the activity while exportInProgress is still true.
                case msgShowCancel:
                    exportInProgress = true;
                    cancelDialog = DialogUtils.showLoading(
                            InterceptMediaActivity.this, "取消中...", false,
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    if (videoEditor != null) {
                                        videoEditor = null;
                                    }
                                    cancelDialog = null;
                                    // onExportEnd clears exportInProgress, so once the export has
                                    // ended, cancelling only closes this dialog.
                                    if (exportInProgress) {
                                        finish();
                                    }
                                }
                            });
                    cancelDialog.show();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (cancelDialog != null) {
                                cancelDialog.setCancelable(true);
                            }

                        }
                    }, 5000);
                    break;
            }
        }

    };

    private EnhanceVideoEditor.EditorListener editorListener = new EnhanceVideoEditor.EditorListener() {

        @Override
        public boolean onEditorEvent(EnhanceVideoEditor editor, int event, int ret,
                               Object obj) {
            // Event 2 shows a loading dialog and event 201 carries an int array used as the
            // initial seek bar range; every event returns false.
            if (event == 2) {
                DialogUtils.showLoading(InterceptMediaActivity.this,
                        "加载中...", false, null);
            } else if (event == 201) {
                if (obj != null) {
                    int[] v = (int[]) obj;
                    if (needsInitialRange) {
                        rangeSeekBar.setRange(v);
                        needsInitialRange = false;
                    }
                }
            }
            return false;
        }
    };

    private EnhancePlaybackView.PlaybackListener playbackListener = new EnhancePlaybackView.PlaybackListener() {
        @Override
        public void onProgress(EnhancePlaybackView player, int time) {
            if (hasPauseFlag) {
                if (time > 0) {
                    count++;
                    if (count > 1) {
                        player.pause();
                        count = 0;
                    }
                }
            }
            if (seeking) {
                rangeSeekBar.setProgress(time);
                progressView.setProgress(time);
            } else {
                if (videoOb != null) {
                    rangeSeekBar.setProgress(videoOb.startTime + time);
                }
                progressView.setProgress(time);
            }
        }

        @Override
        public void onCompletion(EnhancePlaybackView player) {
            // Rewinds to the range start and puts the seek bar back at the range's left edge.
            player.seekTo(0);
            playStateIcon.setImageResource(R.drawable.btn_play);
            playStateIcon.setVisibility(View.VISIBLE);
            rangeSeekBar.setProgress(rangeSeekBar.getRangeStart());
        }

        @Override
        public void onPrepared(EnhancePlaybackView player) {
            // Thumbnails are built once, from a copy of the media spanning offset to totalLength,
            // so the strip covers the whole clip rather than the trimmed range.
            if (thumbnailsPending) {
                BackgroundRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 背景线程刷新列表
                        EnhanceVideoEditor editor = new EnhanceVideoEditor(InterceptMediaActivity.this);
                        mediaObject = videoOb.media.copy();
                        mediaObject.setTimeRange(videoOb.offset,
                                videoOb.totalLength);
                        editor.addMedia(mediaObject);
                        editor.prepare(true);
                        handler.sendMessage(handler.obtainMessage(msgLayoutReady,
                                editor));
                    }
                });
                // Cleared on the UI thread right away, so prepares after a reload do not rebuild
                // the strip, and onResume may start playback from now on.
                thumbnailsPending = false;
            }
            DialogUtils.dismissLoading();

            updatePreviewRatio(player.getVideoWidth(), player.getVideoHeight());
            if (videoOb != null) {
                startTimeText.setText(formatTime(videoOb.startTime));
                endTimeText.setText(formatTime(videoOb.endTime));
                if(videoOb.endTime-videoOb.startTime<=minRangeMs){
                    durationText.setText(formatTime(minRangeMs));
                }else{
                    durationText.setText(formatTime(videoOb.endTime-videoOb.startTime));
                }
            }
            if (videoOb != null) {
                // The progress view spans only the selected range, from 0 to endTime minus
                // startTime.
                progressView.setMax(videoOb.endTime - videoOb.startTime);
                progressView.setProgress(0);
            }
            if (loadingDialog != null) {
                loadingDialog =DialogUtils.showLoadingDialog(getApplicationContext(),"加载中...", false, false, null);
                loadingDialog.show();
            }
            playbackView.seekTo(300);
        }

        @Override
        public boolean onError(EnhancePlaybackView player, int what,
                               int extra) {
            Log.e("InterceptMeidaActivity", "Player error:" + what
                    + "," + extra);
            DialogUtils.dismissLoading();
            DialogUtils.showAlert(InterceptMediaActivity.this, "剪辑",
                    "无法预览当前剪辑!", "确定", null,
                    null, null);
            return false;
        }
    };
    private LoadingDialog loadingDialog;
    /**
     * Reloads the media only after a range commit set needsPlayerReload, then plays and shows the
     * pause icon.
     */
    private void startPlayback() {
        if (needsPlayerReload) {
            playbackView.clearMedia();
            playbackView.addMedia(interceptMedia);
            needsPlayerReload = false;
        }
        DialogUtils.dismissLoading();
        playbackView.play();
        playStateIcon.setImageResource(R.drawable.btn_pause);
        PlayStateAnimator.animate(this, playStateIcon);
    }

    /**
     * The icon is reset even if the player was not playing.
     */
    private void pausePlayback() {
        if (playbackView.isPlaying()) {
            playbackView.pause();
        }
        playStateIcon.setImageResource(R.drawable.btn_play);
        playStateIcon.setVisibility(View.VISIBLE);
    }

    private String outputPath;
    /**
     * Exports interceptMedia with its current time range through a new editor, held in videoEditor
     * until onExportEnd releases it.
     */
    private void startExport() {
        // 导出剪辑
        videoEditor = new EnhanceVideoEditor(getApplicationContext());
        videoEditor.addMedia(interceptMedia);
        ExportParams params = new ExportParams();
        if(XpkSdk.getMaxDurationSeconds()!=-1.0) {
            // Converts seconds to microseconds: a 15.0 s limit becomes 15,000,000; -1.0 means no
            // limit.
            params.setDurationLimit((int) (XpkSdk.getMaxDurationSeconds() * 1E06));
        }
        if(GuideState.wasExportInterrupted()){
            hardwareEnabled=false;
        }
        // Cleared again at the start of onExportEnd.
        GuideState.setExporting(true);
        params.setHardwareEncode(hardwareEnabled);
        params.setOptimize(hardwareEnabled);
        // A null or empty save path falls back to a temporary video path; otherwise the directory
        // is created first and a new mp4 path is made inside it.
        if(savePath==null|| TextUtils.isEmpty(savePath)) {
            outputPath = FileUtils.getTempVideoPath();
        }else {
            FileUtils.ensureDir(new File(savePath));
            outputPath= FileUtils.createFilePath(savePath,"VIDEO","mp4");
        }
        videoEditor.export(outputPath, params, null, exportListener, 0f);
    }

    private EnhanceVideoEditor.ExportListener exportListener = new EnhanceVideoEditor.ExportListener() {
        // Created in onExportStart only when null, so the software retry after -264, which returns
        // before the dismissal below, keeps using the same dialog.
        private ExportProgressDialog progressDialog = null;

        @Override
        public void onExportStart(EnhanceVideoEditor editor) {
            if (progressDialog == null) {
                    progressDialog = DialogUtils.showExportProgress(InterceptMediaActivity.this,
                            getString(R.string.exporting),
                            false, true,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancels the export and posts msgShowCancel, which shows the
                                    // cancelling dialog until onExportEnd reports result -8.
                                    videoEditor.cancelExport();
                                    progressDialog = null;
                                    handler.obtainMessage(msgShowCancel).sendToTarget();
                                }
                            });
                progressDialog.setCanceledOnTouchOutside(false);
            }
            // Keeps the screen on for the length of the export; onExportEnd clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onExportProgress(EnhanceVideoEditor editor, int progress,
                               int max) {
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
                progressDialog.setMax(max);
            }
        }

        @Override
        public void onExportEnd(EnhanceVideoEditor editor, int resultCode) {
            GuideState.setExporting(false);
            if (videoEditor != null) {
                videoEditor.release();
                videoEditor = null;
            }
            exportInProgress = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (resultCode >= 0) {
                if (!TextUtils.isEmpty(outputPath)) {
                    Navigator.getInstance().openResult(InterceptMediaActivity.this, outputPath);
                    finish();
                }
            } else {
                //删除文件
                new File(outputPath).delete();

                if (resultCode != -8) {
                    if (resultCode == -264 && hardwareEnabled) {
                        // 硬编失败时改用软编重新导出
                        hardwareEnabled = false;
                        startExport();
                        return;
                    }
                    String errorMsg = getString(R.string.export_failed);
                    // -281 gets the no-free-space message; every other failure except -8 and the
                    // retried -264 gets the generic one.
                    if(resultCode == -281){
                        errorMsg = getString(R.string.export_failed_no_free_space);
                    }
                    DialogUtils.showMessage(InterceptMediaActivity.this, null,  errorMsg, 0);
                    ErrorLogger.log( errorMsg+ ",result:" + resultCode);

                    Log.e("InterceptMeidaActivity", errorMsg+ ",result:" + resultCode);
                } else if (cancelDialog != null) {
                    cancelDialog.dismiss();
                    cancelDialog = null;
                }
                initIntent();
                if (!paused)
                    startPlayback();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }
    };

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void clickView(View v) {
        super.clickView(v);
        int id = v.getId();
        if (id != R.id.public_menu_sure && id != R.id.ebtnSure) {
            if (id == R.id.public_menu_cancel || id == R.id.ebtnCancel) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        } else if (returnType == 0) {
            // 重新赋值
            Intent intent = new Intent();
            // The media's state is reset before it is put in the result.
            interceptMedia.resetState();
            intent.putExtra("intercept_media_objects", interceptMedia);
            intent.putExtra("intercept_mediaob_objects", videoOb);
            setResult(RESULT_OK, intent);
            onBackPressed();
        } else {
            Navigator.getInstance().openPage(this,4);
        }

    }

    private boolean hasPauseFlag = false;
    private int count = 0;

    /**
     * paused is read by onExportEnd before restarting playback; thumbnailsPending stays true until
     * the first onPrepared.
     */
    private boolean paused, needsPlayerReload, thumbnailsPending = true;
    /**
     * Set by the broadcast so the following onResume does not start playback, then cleared there.
     */
    private boolean returnedFromCapture = false;
    private boolean exportInProgress = true;
    /**
     * Type 0 pauses and exports, type 1 opens the trimmer with the VideoOb times and finishes if
     * VideoOb exists, and any other value does nothing.
     */
    private BroadcastReceiver captureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ACTION_TRIM_TYPE)) {
                int type = intent.getIntExtra(EXTRA_TRIM_TYPE, -1);
                returnedFromCapture = true;
                if (type == 0) {
                    pausePlayback();
                    startExport();
                } else if (type == 1) {
                    if (videoOb != null) {
                        Navigator
                                .getInstance()
                                .openTrimmer(InterceptMediaActivity.this,
                                        videoOb.startTime, videoOb.endTime);
                        finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Read by onExportEnd, so a failed export does not restart playback in the background.
        paused = true;
        playbackView.onPauseView();
        if (playbackView != null) {
            pausePlayback();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        getIntent().putExtra("intercept_media_objects", interceptMedia);
        getIntent().putExtra("intercept_mediaob_objects", videoOb);
        return null;
    }

    @Override
    protected void onDestroy() {
        // 保持数据不变
        getIntent().putExtra("intercept_media_objects", interceptMedia);
        getIntent().putExtra("intercept_mediaob_objects", videoOb);
        if (playbackView != null) {
            // The player is released and the field nulled before the receiver is unregistered.
            playbackView.release();
            playbackView = null;
        }
        unregisterReceiver(captureReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Playback starts automatically only after the first prepare and not right after an
        // ACTION_TRIM_TYPE broadcast.
        if (!thumbnailsPending && !returnedFromCapture) {
            startPlayback();
        }
        paused = false;
        returnedFromCapture = false;
        super.onResume();
    }

}
