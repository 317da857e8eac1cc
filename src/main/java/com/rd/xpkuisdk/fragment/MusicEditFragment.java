/*
 * Runs the background-music step of a video editor. It lists previously used tracks, lets the user
 * pick one, trim it with a range seek bar, set its volume and preview it in its own MediaPlayer. A
 * MusicLoaderTask thread rebuilds the rows from MusicStore history and posts them to
 * messageHandler, which replaces mMusicList and then selects a row, clears the selection or resets
 * the add/delete UI, depending on the index it carries. The chosen track becomes an AudioObject
 * kept in mMusicObj and in EditorSession, and the AudioEditHost activity is told to refresh and
 * seek its preview. Views and the list are built only for an instance constructed with alone set
 * to true, and the host supplies the trim panel, volume panel and landscape layout through
 * setPortraitView, setVolumePanel and setLandView.
 */
package com.rd.xpkuisdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.AudioEditHost;
import com.rd.xpkuisdk.EditorSession;
import com.rd.xpkuisdk.MoreMusicActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.musiclist.MusicListAdapter;
import com.rd.xpkuisdk.manager.MusicStore;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.MusicItem;
import com.rd.xpkuisdk.model.MusicRecord;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarBaidu;
import com.rd.xpkuisdk.ui.RangeSeekBarBaidu;
import com.rd.xpkuisdk.ui.VerticalSeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 配乐编辑
 */
public class MusicEditFragment extends BaseDoodleFragment implements MusicListAdapter.OnMusicEditListener {

    /**
     * 编辑回调接口，用于与父Activity/Fragment通信
     */
    public interface EditCallback {
        /**
         * Receives true when selectItem finds a row to load and false each time clearSelection
         * runs.
         */
        void setMusicEnabled(boolean enabled);
        /**
         * Fired by messageHandler after a list refresh only while isRefreshMusic is set, which
         * happens in the landscape branch of refreshMusicState before applyTrim.
         */
        void onMusicReady();
        /**
         * Called when the original-voice toggle is checked; the toggle's listener needs a callback
         * set beforehand.
         */
        void onVoiceOn();
        void onVoiceOff();
        /**
         * Called once from initViews when a callback is set and initTitle is still true; initTitle
         * is then cleared.
         */
        void onRefresh();
    }

    /**
     * Static, so shared by every instance: selectItem writes the name and trimmed duration, and a
     * newly built portrait view shows them in initViews.
     */
    public static String musicName;
    public static String durationText;
    // 当前选中音乐
    private ArrayList<MediaObject> mMediaObjectList = new ArrayList<MediaObject>();
    private List<MusicItem> mMusicList = new ArrayList<MusicItem>();// 音乐列表
    /**
     * -1 means no row is checked; selectItem and clearSelection keep this in step with the
     * adapter's checked index.
     */
    private int mCurrentIndex = -1;// 当前选中索引
    /**
     * Full length of the loaded track, taken in loadAudio and used by resetEditState when a row
     * has no end time.
     */
    private long mMaxDuration = 0;// 最大时长
    private VerticalSeekBar vsbMusicFactor;
    private TextView tvMusicName;
    private ToggleButton tbOriginVoice;
    private TextView tvMusicDuration;
    private TextView landDurationText;
    /**
     * Editor object for the selected track; loadAudio and clearSelection recycle it before
     * dropping it.
     */
    private AudioObject mMusicObj;
    private RelativeLayout musicLibraryLayout;
    private LinearLayout subMenuLayout;
    private ExpRangeSeekBarBaidu seekBar;
    private TextView tvPortraitName;

    private TextView tv_start;
    private TextView tv_end;
    // 当前cut时间段
    private long startTime;
    /**
     * startTime and endTime hold the cut range in milliseconds, set by prepareMusic and by the
     * range seek bar; stopPlayBack rewinds to startTime.
     */
    private long endTime;
    /**
     * Tracks this fragment's own preview player, not the host's video preview.
     */
    private boolean isPlaying;
    private ImageView iv_play;
    private AudioEditHost mainEditActivity;
    private ImageView ivMusicLibrary;
    /** 是否横屏（false:竖屏/true:横屏） */
    private boolean isLand;
    private TextView tvTimeDuration;

    private MusicItem mDefMusicObj;
    /**
     * Index sent by MusicLoaderTask when no history row matched; messageHandler handles it apart
     * from a real index and from -1.
     */
    private final int noneIndex = -2;
    private final int updateMessage = 2;
    private EditCallback mEditListener;

    /**
     * DeleteMusicClickListener in landscape, AddMusicClickListener in portrait; messageHandler
     * also calls it directly to reset the screen when the session has lost its music.
     */
    private View.OnClickListener itemDeleteButtonClickListener;

    /** 编辑面板(横屏)/竖屏统一布局 */
    private RelativeLayout currentLayout;
    private ImageView editButton;

    private View.OnClickListener mLayoutClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openMusicLibrary();
        }
    };

    private LinearLayout ll_middle_layout;

    private RelativeLayout rlLandMusicBottom;

    /** 当前编辑面板(横屏)/竖屏对象 */
    private View rl_portrait_view;

    /** 音量面板 */
    private View rlMusicVolume;

    /** 删除配乐按钮 */
    private ImageView ivDelete;

    /** 历史音乐列表适配器 */
    private HistoryAdapter hisAdapter;

    /** 配乐列表适配器 */
    private MusicListAdapter adapter;

    /** true=仅编辑音乐fragement */
    private boolean isAlone = false;

    private ImageView ivLibrary;

    private TextView tvLandName;
    /**
     * True from onActivityResult until the next loadAudio, which then asks the host for
     * refreshMedia(false) and clears it.
     */
    private boolean fromResult = false;

    private Context mContext;

    /**
     * Created lazily in prepareMusic and nulled by releasePlayer, so null means no preview is
     * loaded.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * 创建一个没有数据的构造方法
     */
    public MusicEditFragment() {
    }

    /**
     * 创建一个有数据的构造方法
     */
    public MusicEditFragment(boolean alone) {
        // Only an alone instance inflates its widgets in onCreateView and loads the music list in
        // onActivityCreated.
        this.isAlone = alone;
        // Lets the first initViews call fire onRefresh once.
        initTitle = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mContext = getActivity();
        // Throws ClassCastException if the host activity does not implement AudioEditHost.
        this.mainEditActivity = (AudioEditHost) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Read once at creation; isLand decides which widget set initViews looks up and which
        // branch every later layout change takes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLand = true;
        } else {
            isLand = false;
        }
        if (isAlone) {
            // MusicStore is initialised here and again in each MusicLoaderTask constructor.
            MusicStore.getInstance().init(getActivity());
            title = getString(R.string.music);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_edit_music, null);
        if (isAlone) {
            hisAdapter = new HistoryAdapter();
            initViews(rootView);
        }
        return rootView;
    }

    /**
     * 初始化所有UI控件并设置事件监听
     */
    private void initViews(View rootView) {
        tvMusicName = (TextView) rootView.findViewById(R.id.tvMusicName);
        // In landscape the play button, range seek bar and time labels live in this layout; in
        // portrait they come from the panel given to setPortraitView.
        if (isLand) {
            ll_middle_layout = (LinearLayout) rootView.findViewById(R.id.ll_middle_layout);
            rlLandMusicBottom = (RelativeLayout) rootView.findViewById(R.id.rlLandMusicBottom);
            iv_play = (ImageView) rootView.findViewById(R.id.iv_music_track_play);
            seekBar = (ExpRangeSeekBarBaidu) rootView.findViewById(R.id.rs_music_track_range_seek_bar);
            tv_start = (TextView) rootView.findViewById(R.id.tvStart);
            tv_end = (TextView) rootView.findViewById(R.id.tvEnd);
            iv_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlaying) {
                        pausePlayBack();
                    } else {
                        startPlayBack();
                    }
                }
            });
            // Needs seekBar found just above, since in landscape setupRangeSeekBar uses the field
            // as it stands.
            setupRangeSeekBar();
            ivDelete = (ImageView) rootView.findViewById(R.id.ivLandDelete);// 初始化删除按钮
            itemDeleteButtonClickListener = new DeleteMusicClickListener();
            ivDelete.setOnClickListener(itemDeleteButtonClickListener);
        } else {
            editButton = (ImageView) rootView.findViewById(R.id.ivMusicEdit);
            ivDelete = (ImageView) rootView.findViewById(R.id.ivMusicDelete);
            ivLibrary = (ImageView) rootView.findViewById(R.id.ivMusicLibrary2);
            tvMusicDuration = (TextView) rootView.findViewById(R.id.tvMusicDuration);
            // Portrait widgets show the static name and duration left by the last selectItem.
            tvMusicDuration.setText(durationText);
            tvMusicName.setText(musicName);
            musicLibraryLayout = (RelativeLayout) rootView.findViewById(R.id.rlMusicLibrary);
            subMenuLayout = (LinearLayout) rootView.findViewById(R.id.llMusicSubMenu);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setupPlayButton rebinds iv_play and tvPortraitName from the portrait panel,
                    // so setPortraitView must have been called before this button is tapped.
                    setupPlayButton();
                    tvPortraitName.setText(musicName);
                    // 进入音乐剪切界面
                    onEditMusic();
                }
            });
            // In portrait this icon runs AddMusicClickListener, which clears the selection and
            // brings back the add-music prompt.
            itemDeleteButtonClickListener = new AddMusicClickListener();
            ivDelete.setOnClickListener(itemDeleteButtonClickListener);
            musicLibraryLayout.setOnClickListener(mLayoutClick);
            ivLibrary.setOnClickListener(mLayoutClick);
        }
        tbOriginVoice = (ToggleButton) rootView.findViewById(R.id.tbOriginVoice);// 选择显示原音
        tbOriginVoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tbOriginVoice.isChecked()) {
                    mEditListener.onVoiceOn();
                } else {
                    mEditListener.onVoiceOff();
                }
            }
        });
        ivMusicLibrary = (ImageView) rootView.findViewById(R.id.ivMusicLibrary);// 音乐库文件夹图标
        tvMusicName.setOnClickListener(mLayoutClick);
        ivMusicLibrary.setOnClickListener(mLayoutClick);// 设置打开音乐库操作
        // In landscape the edit area shows only when the session has music whose file exists on
        // disk; otherwise the bottom prompt is shown.
        AudioObject audioObject = EditorSession.getInstance().getMusic();
        if (isLand) {// 根据是否已有配乐设置布局可见性
            sendTitleBarBroadcast(true);
            if (audioObject != null && !TextUtils.isEmpty(audioObject.getDataSource())
                    && new File(audioObject.getDataSource()).exists()) {
                ll_middle_layout.setVisibility(View.VISIBLE);
                rlLandMusicBottom.setVisibility(View.GONE);
                // currentLayout and rlMusicVolume come from setLandView and setVolumePanel and may
                // not be set yet.
                if (this.currentLayout != null) {
                    this.currentLayout.setVisibility(View.VISIBLE);
                    rlMusicVolume.setVisibility(View.VISIBLE);
                }
            } else {
                ll_middle_layout.setVisibility(View.GONE);
                rlLandMusicBottom.setVisibility(View.VISIBLE);
            }
        }
        if (mEditListener != null && initTitle) {
            mEditListener.onRefresh();
            initTitle = false;
        }
    }

    private void openMusicLibrary() {
        Intent intent = new Intent(getActivity(), MoreMusicActivity.class);
        // Request code 0xe2 is matched in onActivityResult; the request is started through the
        // activity, so this fragment's onActivityResult sees the result only if the host passes it
        // on.
        intent.putExtra("type", 1);
        getActivity().startActivityForResult(intent, 0xe2);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAlone) {
            initMusicList();
        }
    }

    /**
     * 初始化音乐列表并开启后台加载任务
     */
    private void initMusicList() {
        // The adapter starts on mMusicList, which stays empty until the loader's message fills it.
        adapter = new MusicListAdapter(mContext, mMusicList);
        // 启动音乐信息加载线程
        new Thread(new MusicLoaderTask(null, 0, 0)).start();
        // A loader started with a null path marks the row matching the session's current music
        // rather than a newly chosen track.
        adapter.setOnMusicEditListener(MusicEditFragment.this);
    }

    /**
     * 音乐列表项加载线程
     */
    private class MusicLoaderTask implements Runnable {
        private String musicPath;
        private long startTimeParam;
        private long endTimeParam;
        /**
         * Stays noneIndex unless a row matches; with duplicate paths the last matching index wins.
         */
        private int selectedIndex = noneIndex;

        MusicLoaderTask(String musicPath, long startTimeParam, long endTimeParam) {
            this.musicPath = musicPath;
            this.startTimeParam = startTimeParam;
            this.endTimeParam = endTimeParam;
            // The constructor runs on the caller's thread, so MusicStore is initialised before the
            // worker starts.
            MusicStore.getInstance().init(getActivity());
        }

        /**
         * Runs off the main thread and builds the rows in a list of its own; messageHandler puts
         * them in mMusicList, so the list and widgets are touched only on the main thread.
         */
        public void run() {
            // When history is null no message is sent and the current list is left as it is.
            ArrayList<MusicRecord> recordsList = MusicStore.getInstance().getHistory();
            ArrayList<MusicItem> rows = new ArrayList<MusicItem>();
            if (recordsList != null) {
                // 循环所有历史音乐创建列表项
                int count = recordsList.size();
                AudioObject audioObject = EditorSession.getInstance().getMusic();
                // With an explicit path only that path is matched and its row gets the requested
                // range and the default volume; without one, rows are matched against the
                // session's music and take its range. Example: path a, start 1000, end 5000,
                // history [b, a] gives row 1 the range 1000 to 5000, volume 50, and selectedIndex
                // 1.
                boolean updateGlobal = this.musicPath != null;
                boolean hasAudio = audioObject != null;
                for (int i = 0; i < count; i++) {
                    MusicRecord record = recordsList.get(i);
                    // 创建列表对象
                    MusicItem listItem = new MusicItem();
                    listItem.setName(record.getName());
                    listItem.setPath(record.getPath());
                    listItem.setDuration(record.getDuration());
                    listItem.setStart(0);
                    // Each row starts untrimmed, covering 0 to its full duration.
                    listItem.setEnd(listItem.getDuration());
                    if (updateGlobal) {
                        if (listItem.getPath().equals(this.musicPath)) {
                            listItem.setStart(this.startTimeParam);
                            listItem.setEnd(this.endTimeParam);
                            listItem.setFactor(defaultFactor);
                            selectedIndex = i;
                        }
                    } else if (hasAudio && record.getPath().equals(audioObject.getDataSource())) {
                        listItem.setStart(audioObject.getStartTime());
                        listItem.setEnd(audioObject.getEndTime());
                        selectedIndex = i;
                    }
                    rows.add(listItem);
                }
                // arg1 carries the selected index and obj carries the rows; arg2 is unused.
                messageHandler.obtainMessage(updateMessage, selectedIndex, -1, rows).sendToTarget();
            }
        }
    }

    /**
     * 格式化时长
     */
    private String formatDuration(int duration) {
        // selectItem passes end minus start, so a row trimmed to 1000 to 5000 shows a 4000 ms
        // span.
        return TimeFormat.format(duration, false, true);
    }

    /**
     * 通信, 显示选中配乐信息
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after onDestroy has nulled mainEditActivity are dropped.
            if (msg.what != updateMessage || mainEditActivity == null)
                return;
            mMusicList.clear();
            mMusicList.addAll((ArrayList<MusicItem>) msg.obj);
            int selectedItem = msg.arg1;
            // noneIndex with no session music runs the add/delete listener, which clears the
            // selection and refreshes the host; -1 clears without a host refresh; any other value
            // selects that row.
            if (selectedItem == noneIndex) {
                if (EditorSession.getInstance().getMusic() == null) {// 检测到已经没有配乐
                    itemDeleteButtonClickListener.onClick(ivDelete);
                }
            } else if (selectedItem == -1) {
                clearSelection(true);
            } else {// 选择选项
                selectItem(selectedItem);
            }
            // isRefreshMusic is consumed here, so onMusicReady fires once per trim that set it.
            if (mEditListener != null && isRefreshMusic) {
                mEditListener.onMusicReady();
                isRefreshMusic = false;
            }
        }
    };

    /**
     * 选项执行
     */
    private void selectItem(int selectedItem) {
        MusicItem musicItem = null;
        // Out-of-range indexes leave musicItem null, and only the message dialog runs.
        if (mMusicList != null && selectedItem < mMusicList.size()) {
            musicItem = mMusicList.get(selectedItem);
        }
        if (musicItem == null) {
            // 当前配乐不存在
            DialogUtils.showMessage(getActivity(), null, "该配乐不存在或不支持,请重新选择！", 0);
            return;
        }
        // 存在可用配乐,继续执行
        if (mEditListener != null) {
            mEditListener.setMusicEnabled(true);
        }
        MusicEditFragment.musicName = musicItem.getName();
        // Example: a row trimmed to 2000 to 32000 shows a 30000 ms duration.
        MusicEditFragment.durationText = formatDuration((int) (musicItem.getEnd() - musicItem.getStart()));
        if (tvLandName != null) {
            tvLandName.setText(MusicEditFragment.musicName);
        }
        // Landscape opens the edit panel at once; portrait only fills the summary row and shows
        // the sub-menu.
        if (isLand) {
            setupPlayButton();
            onEditMusic();
            rlLandMusicBottom.setVisibility(View.GONE);
            ll_middle_layout.setVisibility(View.VISIBLE);
        } else {
            tvMusicName.setText(MusicEditFragment.musicName);
            tvMusicDuration.setText(durationText);
            tvMusicDuration.setVisibility(View.VISIBLE);
            ivLibrary.setVisibility(View.GONE);
            subMenuLayout.setVisibility(View.VISIBLE);
        }
        // 当前配乐与选中音乐相同时沿用其音量
        int volume = musicItem.getFactor();
        AudioObject audioObject = EditorSession.getInstance().getMusic();
        if (audioObject != null) {
            if (musicItem.getPath().equals(audioObject.getDataSource())) {
                volume = audioObject.getFactor();
            }
        }
        // 载入音乐文件
        if (!loadAudio(musicItem.getPath(), (int) musicItem.getStart(), (int) musicItem.getEnd(), volume,
                selectedItem)) {
            DialogUtils.showMessage(getActivity(), null, "该配乐不存在或不支持！", 0);
        } else {
            // The object was already stored by loadAudio; it is stored again after success, before
            // the list checkmarks change.
            EditorSession.getInstance().setMusic(mMusicObj);
            // The previous index refers to the freshly replaced list, so the same position is
            // unchecked there.
            if (mCurrentIndex != -1) {// 取消旧选项
                MusicItem prevItem = mMusicList.get(mCurrentIndex);
                prevItem.setChecked(false);
            }
            musicItem.setChecked(true);// 激活选中选项
            adapter.setList(mMusicList);
            adapter.notifyDataSetChanged();
            mCurrentIndex = selectedItem;
            adapter.setCheckedIndex(mCurrentIndex);
            // Loads the preview player after the list state is settled.
            playItem(selectedItem);
        }
    }

    /**
     * 播放指定索引的音乐项
     *
     * @param selectedItem
     *            要播放的音乐项索引
     */
    private void playItem(int selectedItem) {
        // Switching rows resets the previously playing row to full range and default volume, so
        // only the current row keeps its edits.
        if (selectedItem != mPlayingIndex) {
            // 重置上一选项播放内容
            if (mPlayingIndex != -1) {
                MusicItem prevMusicItem = mMusicList.get(mPlayingIndex);
                prevMusicItem.setStart(0);
                prevMusicItem.setEnd(prevMusicItem.getDuration());
                prevMusicItem.setFactor(defaultFactor);
            }
            mPlayingIndex = selectedItem;
        }
        // 获得选中的音乐
        MusicItem musicItem = mMusicList.get(selectedItem);
        AudioObject audioObject = EditorSession.getInstance().getMusic();
        // When the session already plays this path, its volume overrides the row's.
        if (audioObject != null && audioObject.getDataSource().equals(musicItem.getPath())) {
            musicItem.setFactor(audioObject.getFactor());
        }
        long startTime = musicItem.getStart();
        long endTime = musicItem.getEnd();
        // An end of 0 means untrimmed, so the full duration is used.
        if (endTime == 0) {
            endTime = musicItem.getDuration();
        }
        int factor = musicItem.getFactor();
        // 播放音乐文件
        applyMusicInfo(musicItem.getPath(), musicItem.getName(), startTime, endTime, factor);
    }

    /**
     * 应用音乐信息到播放器和界面
     */
    private void applyMusicInfo(String path, String displayName, long start, long end, int volume) {
        // MediaPlayer accepts setDataSource only in its idle state, so the old player is released
        // and prepareMusic creates a fresh one.
        releasePlayer();
        prepareMusic(path, start, end);
        if (vsbMusicFactor != null) {
            vsbMusicFactor.setVerticalProgress(volume);
        }
        setupPlayButton();
        if (!isLand && tvPortraitName != null) {
            tvPortraitName.setText(displayName);
        }
    }

    /**
     * 配乐载入工作,保留音量及配乐起始值
     */
    private boolean loadAudio(String path, long startTime, long endTime, int volume, int index) {
        // Returns true only when createMediaObject gives an object; a null result or any
        // exception, including a failed cast, yields false.
        boolean ret = false;
        try {
            // 先执行释放原有的编辑对象，若有
            if (mMusicObj != null) {
                mMusicObj.recycle();
                mMusicObj = null;
            }
            mMusicObj = (AudioObject) EnhanceVideoEditor.createMediaObject(path);
            if (mMusicObj != null) {
                mMediaObjectList.clear();
                mMusicObj.setFactor(volume);
                // With an end of 0 no range is set, so the whole track is used.
                if (endTime != 0) {
                    mMusicObj.setTimeRange((int) startTime, (int) endTime);
                }
                mMediaObjectList.add(mMusicObj);
                EditorSession.getInstance().setMusic(mMusicObj);
                // Kept for resetEditState, which falls back to this length when a row has no end
                // time.
                mMaxDuration = mMusicObj.getDuration();
                // Reload flag is off when the music came from the library result, then fromResult
                // is reset so later loads reload normally. The seek comes after it: it builds the
                // preview again once a whole reload has emptied it.
                mainEditActivity.refreshMedia(!fromResult);
                mainEditActivity.seekTo(0);
                fromResult = false;
                ret = true;
            }
        } catch (Exception e) {
            // 载入失败时返回 false
        }
        return ret;
    }

    /**
     * 设置裁剪滚动条
     */
    private void setupRangeSeekBar() {
        // In portrait the seek bar lives in the panel from setPortraitView, which calls this
        // method itself.
        if (!isLand) {
            seekBar = (ExpRangeSeekBarBaidu) rl_portrait_view.findViewById(R.id.rs_music_track_range_seek_bar);
        }
        // A placeholder range of 0 to 10000 until onPrepared resets it to the track's real
        // duration.
        seekBar.setRangeValues(Long.valueOf(0), Long.valueOf(10000L));
        seekBar.initProgress();
        seekBar.setOnRangeSeekBarChangeListener(mOnSeekListener);
    }

    private RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long> mOnSeekListener = new RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long>() {

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBarBaidu<?> bar, Long leftValue, Long rightValue) {
            // Dragging either thumb updates the cut range kept in the fields.
            startTime = leftValue;
            endTime = rightValue;
            if (isLand) {
                tv_start.setText(TimeFormat.format(startTime));
                tv_end.setText(TimeFormat.format(endTime));
            }
            // 播放位置与左值不同时，跳转到左值
            if (mMediaPlayer != null && leftValue != mMediaPlayer.getCurrentPosition()) {
                mMediaPlayer.seekTo(Integer.parseInt(String.valueOf(leftValue)));
            }
        }

        @Override
        public void onSeekStart(long left) {
            // Starting a drag pauses playback and its progress marker, then moves the player to
            // the left thumb.
            pausePlayBack();
            if (seekBar != null) {
                seekBar.invalidate();
                seekBar.stopProgress();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo((int) left);
            }
        }

        @Override
        public void onStop() {
            // Rewinds to startTime and pauses, through stopPlayBack.
            stopPlayBack();
        }

        @Override
        public void onSeekTo(long left) {
            // 开始播放
            startPlayBack();
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo((int) left);
            }
        }
    };

    private void setupPlayButton() {
        // Does nothing until setPortraitView has supplied the panel; in portrait it looks up the
        // play button and name label there.
        if (rl_portrait_view != null) {
            if (!isLand) {
                iv_play = (ImageView) rl_portrait_view.findViewById(R.id.iv_music_track_play);
                tvPortraitName = (TextView) rl_portrait_view.findViewById(R.id.musicname);
            }
            iv_play.setImageResource(R.drawable.edit_music_play);
            // The icon and flag go back to the paused state.
            isPlaying = false;
            // 设置播放按钮的监听事件
            iv_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlaying) {
                        pausePlayBack();
                    } else {
                        startPlayBack();
                    }
                }

            });
        }
    }

    /**
     * 初始化音量控制条
     */
    private void setupVolumeBar() {
        vsbMusicFactor = (VerticalSeekBar) rlMusicVolume.findViewById(R.id.vsbMusicFactor);
        // Volume runs 0 to 100 and starts at defaultFactor, 50.
        vsbMusicFactor.setMax(100);
        vsbMusicFactor.setVerticalProgress(defaultFactor);
        vsbMusicFactor.setOnProgressListener(new VerticalSeekBar.OnProgressListener() {

            @Override
            public void onProgressChanged(int progress) {
                if (mMusicObj != null) {
                    // Moves the editor object's volume straight away; the row keeps the new value
                    // only once applyTrim stores it.
                    mMusicObj.setFactor(progress);
                }
            }

            @Override
            public void onStartTracking() {
            }

            @Override
            public void onStopTracking() {
            }
        });

    }

    public boolean isMusicPlaying() {
        return isPlaying;
    }

    /**
     * 启动配乐
     */
    public void startPlayBack() {
        // Runs updatePlayIcon on the host when the host reports that its own preview is playing.
        if (mainEditActivity.isPlaying()) {
            mainEditActivity.updatePlayIcon();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            seekBar.startProgress();
        }
        // The flag and pause icon are set even when no player exists.
        isPlaying = true;
        iv_play.setImageResource(R.drawable.edit_music_pause);
    }

    /**
     * 暂停配乐
     */
    public void pausePlayBack() {
        if (mMediaPlayer != null) {
            // Pauses only a running player, and pauses the seek bar's progress with it.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                seekBar.pauseProgress();
            }
        }
        isPlaying = false;
        iv_play.setImageResource(R.drawable.edit_music_play);
    }

    /**
     * 配乐停止
     */
    public void stopPlayBack() {
        // Seeks back to startTime and pauses instead of calling stop, so the player stays prepared
        // and start works again without another prepare.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo((int) startTime);
            mMediaPlayer.pause();
        }
        seekBar.stopProgress();
        isPlaying = false;
        iv_play.setImageResource(R.drawable.edit_music_play);
    }

    private class DeleteMusicClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Landscape removal hides the edit area and panels, then clears with a host refresh.
            ll_middle_layout.setVisibility(View.GONE);
            rlLandMusicBottom.setVisibility(View.VISIBLE);
            currentLayout.setVisibility(View.GONE);
            rlMusicVolume.setVisibility(View.GONE);
            clearSelection(false);
        }
    }

    private class AddMusicClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            tvMusicName.setText(R.string.edit_music_add);
            ivLibrary.setVisibility(View.VISIBLE);
            subMenuLayout.setVisibility(View.GONE);
            tvMusicDuration.setVisibility(View.GONE);
            // Clears with isNoMusic false, so the host reloads without music.
            clearSelection(false);
        }
    }

    /** 准备配乐 */
    private void prepareMusic(String pathname, long startTime, long endTime) {
        // An existing player is reused; applyMusicInfo releases first, so it always gets a fresh
        // one.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        // Stored in the fields so onPrepared, stopPlayBack and the seek bar share the same range.
        this.startTime = startTime;
        this.endTime = endTime;
        try {
            mMediaPlayer.setDataSource(pathname);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.seekTo((int) MusicEditFragment.this.startTime);
                        if (seekBar != null) {
                            // Example: a 180000 ms file with start 1000 and end 0 gets a selection
                            // of 1000 to 180000.
                            seekBar.setRangeValues(Long.valueOf(0), Long.valueOf(mp.getDuration()));
                            seekBar.setSelectedMinValue(Long.valueOf(MusicEditFragment.this.startTime));
                            if (MusicEditFragment.this.endTime != 0) {
                                seekBar.setSelectedMaxValue(Long.valueOf(MusicEditFragment.this.endTime));
                            } else {
                                seekBar.setSelectedMaxValue(Long.valueOf(mp.getDuration()));
                            }
                        }
                        // Landscape labels are written only once setLandView has supplied
                        // landDurationText.
                        if (isLand) {
                            if (landDurationText != null) {
                                landDurationText.setText(TimeFormat.format(mp.getDuration()));
                                tv_start.setText(TimeFormat.format(MusicEditFragment.this.startTime));
                                tv_end.setText(TimeFormat.format(MusicEditFragment.this.endTime));
                            }
                        } else {
                            if (tvTimeDuration != null) {
                                tvTimeDuration.setText(TimeFormat.format(mp.getDuration()));
                            }
                        }
                    }
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the file the play icon returns and the progress marker stops.
                    isPlaying = false;
                    iv_play.setImageResource(R.drawable.edit_music_play);
                    seekBar.stopProgress();
                }
            });
            // Synchronous prepare blocks the calling thread until the file is ready.
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            // After a bad argument or an I/O error the player is released, so mMediaPlayer becomes
            // null; security and state errors keep the player.
            e.printStackTrace();
            releasePlayer();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            releasePlayer(); // an unprepared player must not be started
        }
    }

    /** 释放配乐 */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            // Stops only a running player, then releases it; nulling it makes the next
            // prepareMusic create a new one.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release(); // 释放音频资源
            mMediaPlayer = null;
        }
    }

    /**
     * True until the first initViews with a callback set fires onRefresh.
     */
    private boolean initTitle;

    /**
     * With isNoMusic true the host is not seeked or refreshed; the session's music is cleared in
     * both cases, and mEditListener must already be set.
     */
    private void clearSelection(boolean isNoMusic) {
        if (mMusicObj != null) {
            mMusicObj.recycle();
            mMusicObj = null;
        }
        mEditListener.setMusicEnabled(false);
        if (mCurrentIndex != -1) {
            // 取消旧选项
            MusicItem sourceItem = mMusicList.get(mCurrentIndex);
            sourceItem.setChecked(false);
            sourceItem.setFactor(defaultFactor);
            sourceItem.setStart(0);
            sourceItem.setEnd(sourceItem.getDuration());
            mCurrentIndex = -1;
            adapter.setCheckedIndex(mCurrentIndex);
        }
        EditorSession.getInstance().clearMusic();
        // After onDestroy mainEditActivity is null, so only the session and list state are
        // cleared.
        if (mainEditActivity != null && !isNoMusic) {
            mMediaObjectList.clear();
            mainEditActivity.seekTo(0);
            mainEditActivity.refreshMedia(true);
        }
    }

    /** 历史音乐列表的自定义适配器类 */
    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads MusicStore history on every call instead of mMusicList, so the count follows
            // the store directly.
            return MusicStore.getInstance().getHistory().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Reuses a recycled row view when one is given, else inflates one.
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.music_history_child, parent, false);
            } else {
                view = convertView;
            }
            // 获取历史音乐并显示名称和时长
            MusicRecord music = MusicStore.getInstance().getHistory().get(position);
            TextView nameText = (TextView) view.findViewById(R.id.tvHistoryMusicName);
            nameText.setText(music.getName());
            TextView durationText = (TextView) view.findViewById(R.id.tvHistoryMusicDuration);
            durationText.setText(TimeFormat.format(music.getDuration()));
            return view;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * 暂停配乐
     */
    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses the preview only if it is playing.
        if (isPlaying) {
            pausePlayBack();
        }
    }

    /**
     * 释放配乐
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is emptied and the player released; nulling the host makes messageHandler drop
        // any late loader messages.
        if (mMusicList != null) {
            mMusicList.clear();
        }
        releasePlayer();
        mainEditActivity = null;
    }

    /**
     * 裁剪后音乐界面展现
     */
    public void setPortraitView(View view) {
        // The duration label and range seek bar are looked up in this panel, so it must be set
        // before setupPlayButton and onEditMusic can act.
        rl_portrait_view = view;
        tvTimeDuration = (TextView) rl_portrait_view.findViewById(R.id.musicDuration);
        // An empty click listener consumes taps so they do not reach views beneath the panel.
        rl_portrait_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 拦截点击，不向下传递
            }
        });
        setupRangeSeekBar();
    }

    /**
     * 设置音量面板
     */
    public void setVolumePanel(View v) {
        // The panel must be set before resetEditState, applyTrim or onEditMusic touch it.
        rlMusicVolume = v;
        setupVolumeBar();
    }

    public void setLandView(RelativeLayout musicLayout) {
        currentLayout = musicLayout;
        // Tapping the landscape edit area opens the music library.
        currentLayout.setOnClickListener(mLayoutClick);
        landDurationText = (TextView) currentLayout.findViewById(R.id.tvLandDuration);
        tvLandName = (TextView) currentLayout.findViewById(R.id.tvLandName);

    }

    /**
     * 恢复不裁剪状态
     */
    private void resetEditState() {
        // Cancels an edit: hides the panels, puts the volume and range back to the selected row's
        // stored values and stops the preview.
        sendTitleBarBroadcast(false);
        rlMusicVolume.setVisibility(View.GONE);
        if (isLand) {
            currentLayout.setVisibility(View.GONE);
        } else {
            rl_portrait_view.setVisibility(View.GONE);
        }
        // Restores only when mCurrentIndex points into the list; -1 leaves the bars as they are.
        if (mCurrentIndex < mMusicList.size() && mCurrentIndex >= 0) {
            MusicItem musicItem = mMusicList.get(mCurrentIndex);
            vsbMusicFactor.setVerticalProgress(musicItem.getFactor());
            if (mMusicObj != null) {
                mMusicObj.setFactor(musicItem.getFactor());
            }
            // Example: a row with start 3000 and end 0 is reset to 0 to mMaxDuration instead of
            // its stored values.
            if (musicItem.getEnd() != 0) {
                seekBar.setSelectedMinValue(Long.valueOf(musicItem.getStart()));
                seekBar.setSelectedMaxValue(Long.valueOf(musicItem.getEnd()));
            } else {
                seekBar.setSelectedMinValue(Long.valueOf(0));
                seekBar.setSelectedMaxValue(Long.valueOf(mMaxDuration));
            }
        }
        seekBar.stopProgress();
        stopPlayBack();
    }

    /**
     * 应用裁剪结果并保存到历史记录
     */
    private void applyTrim() {
        // Commits an edit: the seek bar range and volume go into the row, the editor object and
        // the session, the track is added to history and the list is reloaded.
        sendTitleBarBroadcast(false);
        if (mMusicObj == null) {
            // 无音乐可裁剪
            isRefreshMusic = false;
            return;
        }
        rlMusicVolume.setVisibility(View.GONE);
        if (isLand) {
            currentLayout.setVisibility(View.GONE);
        } else {
            rl_portrait_view.setVisibility(View.GONE);
        }
        hisAdapter.notifyDataSetChanged();
        // The bars are read before stopPlayBack, which stops only the progress marker and player.
        long startTime = seekBar.getSelectedMinValue();
        long endTime = seekBar.getSelectedMaxValue();
        int factor = vsbMusicFactor.getProgress();
        stopPlayBack();
        // 在列表属性中进行修改
        MusicItem musicItem = null;
        // mDefMusicObj comes from setInitialMusic and must exist when nothing in the list is
        // checked.
        if (mCurrentIndex == -1) {// 未选中列表项时使用默认配乐
            musicItem = mDefMusicObj;
        } else {
            musicItem = mMusicList.get(mCurrentIndex);
        }
        musicItem.setFactor(factor);
        musicItem.setStart(startTime);
        musicItem.setEnd(endTime);
        mMusicObj.setTimeRange((int) startTime, (int) endTime);
        mMusicObj.setFactor(factor);
        EditorSession.getInstance().setMusic(mMusicObj);
        MusicStore.getInstance().addHistory(musicItem.getPath(), musicItem.getName(), musicItem.getDuration());
        // The loader matches this path, and its message calls selectItem, which reloads the object
        // with the stored range.
        new Thread(new MusicLoaderTask(musicItem.getPath(), musicItem.getStart(), musicItem.getEnd())).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0xe2 matches the request sent from openMusicLibrary.
        if (requestCode == 0xe2 && resultCode == Activity.RESULT_OK) {
            AudioMusicInfo musicInfo = data.getParcelableExtra("musicinfo.....");
            MusicStore.getInstance().addHistory(musicInfo.getPath(), musicInfo.getName(), musicInfo.getDuration());
            // Makes the next loadAudio ask the host for refreshMedia(false).
            fromResult = true;
            new Thread(new MusicLoaderTask(musicInfo.getPath(), musicInfo.getStart(), musicInfo.getEnd())).start();
        }
    }

    /** 设置初始配乐 */
    public void setInitialMusic(AudioObject obj, String name, String path, int startTime, int endTime) {
        // endTime also serves as the default row's duration. Example: endTime 30000 gives a row
        // lasting 30000 with range 0 to 30000 and volume 50, while the player gets the given start
        // and end.
        mMusicObj = obj;
        mDefMusicObj = new MusicItem();
        mDefMusicObj.setName(name);
        mDefMusicObj.setPath(path);
        mDefMusicObj.setDuration(endTime);
        mDefMusicObj.setFactor(defaultFactor);
        mDefMusicObj.setStart(0);
        mDefMusicObj.setEnd(endTime);
        // The name label exists only after setLandView.
        if (tvLandName != null) {
            tvLandName.setText(name);
        }
        // 设置播放信息
        prepareMusic(path, startTime, endTime);
    }

    /** 显示编辑面板 */
    @Override
    public void onEditMusic() {
        // Without the portrait panel nothing happens; landscape always shows the panels, portrait
        // only when hidden, and pauses the host first. The host is refreshed in both cases.
        if (rl_portrait_view != null) {
            if (isLand) {
                rlMusicVolume.setVisibility(View.VISIBLE);
                currentLayout.setVisibility(View.VISIBLE);
                sendTitleBarBroadcast(true);
            } else if (rl_portrait_view.getVisibility() != View.VISIBLE) {
                rl_portrait_view.setVisibility(View.VISIBLE);
                rlMusicVolume.setVisibility(View.VISIBLE);
                mainEditActivity.pausePlayback();
                sendTitleBarBroadcast(true);
            }
            mainEditActivity.refreshMedia(true);
        }
    }

    /**
     * 通知标题栏是否显示保存/取消按钮
     */
    private void sendTitleBarBroadcast(boolean visible) {
        // Receivers must listen for this exact action and extra key to show or hide the save and
        // cancel buttons.
        Intent intent = new Intent("是否显示标题栏的返回导出按钮");
        intent.putExtra("显示保存取消", visible);
        getActivity().sendBroadcast(intent);
    }

    /**
     * 配乐状态刷新
     */
    public boolean refreshMusicState(boolean state) {
        // Returns true when an edit panel was handled; landscape always counts, portrait only
        // while its panel is visible. True applies the trim and false discards it, then the host
        // seeks to 0 and refreshes.
        if (isLand) {
            if (state) {
                // Only the landscape path sets the flag that makes messageHandler fire
                // onMusicReady.
                isRefreshMusic = true;
                applyTrim();
            } else {
                resetEditState();
            }
            if (mainEditActivity != null) {
                mainEditActivity.seekTo(0);
                mainEditActivity.refreshMedia(true);
            }
            return true;
        } else if (rl_portrait_view != null && rl_portrait_view.getVisibility() == View.VISIBLE) {
            if (state) {
                applyTrim();
            } else {
                resetEditState();
            }
            if (mainEditActivity != null) {
                mainEditActivity.seekTo(0);
                mainEditActivity.refreshMedia(true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must be set before clearSelection, the voice toggle or the loader's message run, since those
     * calls use it without a null check.
     */
    public void setEditCallback(EditCallback listener) {
        this.mEditListener = listener;
    }

    /** 当前播放音乐索引 */
    private int mPlayingIndex = -1;
    /** 默认音量 */
    private final int defaultFactor = 50;

    /** 是否正在加载刷新 */
    private boolean isRefreshMusic = false;

}
