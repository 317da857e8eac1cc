/*
 * Runs the effect editing panel over a video preview: wordList holds the timed effect items, each
 * shown as a ThumbNailLine item and, while it covers the current time, as a WordRenderer in
 * wordContainer, all three linked by one shared id. A time taken from previewScroll or from
 * playback progress is passed to removeStaleViews, updateWordViews, updateDuration and
 * selectWordAt, so views, the time label and the buttons follow it. Adding an item sets
 * creatingWord, and while that flag is on, seekTo moves the item's end along with playback until
 * commitWord fixes it. show() has to run before the other entry points, because it loads the words
 * from EditorSession, snapshots them into savedWordList, creates styleAdapter, lays out the
 * timeline and registers the playback listener. exit() and saveWordList() lead to closePanel(),
 * which removes that listener and lets the thumbnails go. Styles are loaded on a background thread
 * that parses a JSON list and merges it with the styles saved locally.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.cache.HttpImageFetcher;
import com.rd.cache.ImageCache;
import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.lib.utils.CoreUtils;
import com.rd.net.JSONObjectEx;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.util.Logger;
import com.rd.xpkuisdk.adapter.SpecialStyleAdapter;
import com.rd.xpkuisdk.data.SpecialStyleData;
import com.rd.xpkuisdk.layout.LayoutCallback;
import com.rd.xpkuisdk.layout.WordEffectLayout;
import com.rd.xpkuisdk.manager.SpecialStyleManager;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.model.GlyphFrame;
import com.rd.xpkuisdk.model.TextStyle;
import com.rd.xpkuisdk.model.WordSpan;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.GuideState;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.ToastUtils;
import com.rd.xpkuisdk.utils.SpecialUtils;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.xpkuisdk.ui.SizePicker;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.ui.TimeLine;
import com.rd.xpkuisdk.ui.ThumbLineListener;
import com.rd.xpkuisdk.ui.TipAnimator;
import com.rd.xpkuisdk.ui.WordRenderer;
import com.rd.xpkuisdk.ui.ThumbLineItem;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollListener;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollStateListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特效编辑
 */
public class SpecialEditPanel {
    /**
     * Player and editor the panel drives: seeks, playback position, duration, start of playback
     * and registration of playerListener all go through it.
     */
    private AudioEditHost host;
    /**
     * Total video length in ms, set by layoutPanel from the editor; timeToX divides by it and
     * resetPlayback shows it as the end time.
     */
    private int videoDuration;
    /**
     * Chooses between the two layouts: landscape takes the add and delete controls from
     * specialRootView and shows time in durationText, portrait takes them from panelView and shows
     * time in progressText.
     */
    private boolean landscape;
    private TextView durationText;
    private FrameLayout wordContainer;
    private TimeLine timeLine;
    private SizePicker sizePicker;
    private LinearLayout sizeLayout;

    /**
     * 字幕列表
     */
    private ArrayList<WordInfo> wordList = new ArrayList<WordInfo>();
    /**
     * Filled only by loadWords(true) with copy() of each loaded entry; the discard path of
     * confirmDiscard restores wordList from these by index, so both lists must keep the same order
     * and count.
     */
    private ArrayList<WordInfo> savedWordList = new ArrayList<WordInfo>();
    /**
     * Set when an item is dragged on the thumb line and cleared by closePanel; exit() asks before
     * discarding when it is set, even if the list compares equal to the saved one.
     */
    private boolean modified = false;
    /**
     * Built in the constructor with a PNG disk cache whose memory cache takes 10% of the memory.
     */
    private HttpImageFetcher imageFetcher;
    private Context context;
    private ImageView addIcon;
    private TextView addText, saveText;
    private Button deleteButton;
    /**
     * Timeline strip of items; each item id equals a WordInfo id and the view id of its
     * WordRenderer, which is how findViewById and indexOfWordId tie the three together.
     */
    private ThumbNailLine thumbLine;
    /**
     * 当前选择字幕
     */
    private WordInfo currentWord;
    /**
     * 字幕预览view
     */
    private WordRenderer selectedView;
    private GridView styleGrid;
    /**
     * Only looked up in landscape; it toggles foldExpanded and onEditingChanged on click.
     */
    private ImageView foldIcon;
    /**
     * Only looked up in portrait; updateDuration writes the time here when landscape is false.
     */
    private TextView progressText;
    /**
     * True while the landscape menu is expanded; onRadioChecked and openPanel fold it back and
     * reset the arrow icon.
     */
    private boolean foldExpanded;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While setDownloading(true) is in force, saving is replaced by a message.
            if (downloading) {
                DialogUtils.showMessage(context, "", context.getString(R.string.downloading), 0);
            } else {
                onSaveClicked();
            }
        }
    };
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {// 删除选择的一个字幕

        @Override
        public void onClick(View v) {
            // The word is looked up at the scroll time, not taken from selectedView, so the item
            // under the playhead is the one deleted.
            currentWord = wordAtTime(previewScroll.getProgress());
            if (currentWord != null) {
                View view = wordContainer.findViewById(currentWord.getId());
                // The view exists only if the word covers the current time or is being edited;
                // either way it is removed and recycled before the list entry goes.
                if (view != null) {
                    wordContainer.removeView(view);
                    ((WordRenderer) view).recycle();
                }
                // deleteWord also clears currentWord and selectedView and refreshes the buttons
                // for the current time.
                deleteWord(currentWord.getId());
            }
            currentWord = null;
        }
    };
    /**
     * Style and size menu; its visibility doubles as the "editing an item" state that exit(),
     * deleteWord, specialReceiver and downloadRunnable check.
     */
    private View menuLayout;
    /**
     * 播放按钮状态
     */
    private ImageView playStateIcon;
    /**
     * Row with the add button; show() slides it in and openPanel hides it while the menu is open.
     */
    private View addLayout;
    private RadioButton funnyRadio;
    private RadioButton unclassifiedRadio;
    private RadioButton moreRadio;
    /**
     * Reacts to the finger on previewScroll; each callback returns at once while the panel is not
     * shown.
     */
    private ScrollStateListener scrollStateListener = new ScrollStateListener() {

        @Override
        public void onScrollStart() {
            if (isShown() == false)
                return;
            // Touching the timeline while an item is being created ends the creation at the
            // current playback position instead of seeking.
            if (creatingWord) {
                commitWord();
            } else {
                // Seeks the host, then drops views outside the new time before building the ones
                // inside it, and updates the label and the buttons.
                host.updatePlayIcon();
                int time = previewScroll.getProgress();
                host.seekTo(time);
                removeStaleViews(time);
                updateWordViews(time);
                updateDuration(time);
                selectWordAt(time);
            }
        }

        @Override
        public void onScrollMove() {
            if (isShown() == false)
                return;
            int time = previewScroll.getProgress();
            host.seekTo(time);
            removeStaleViews(time);
            updateWordViews(time);
            updateDuration(time);
            selectWordAt(time);
        }

        @Override
        public void onScrollEnd() {
            if (isShown() == false)
                return;
            // Progress is read only after finishScroll; unlike the other two callbacks this one
            // does not seek the host.
            previewScroll.finishScroll();
            int time = previewScroll.getProgress();
            removeStaleViews(time);
            updateWordViews(time);
            updateDuration(time);
            selectWordAt(time);
        }
    };
    // 选择某一种字幕样式
    private AdapterView.OnItemClickListener styleItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectStyle(position);
        }
    };
    /**
     * Keeps wordList in step with the thumb line when items are added, dragged or tapped.
     */
    private ThumbLineListener thumbLineListener = new ThumbLineListener() {

        @Override
        public void onItemsChanged() {
            // After the thumb line changes its items, the selection follows the player position
            // rather than the scroll position.
            selectWordAt(host.getPlaybackPosition());
        }

        @Override
        public void onItemMoved(int itemId, int start, int end) {
            modified = true;
            if (host != null)
                host.updatePlayIcon();// 拖动字幕的时候，停止
            // Dragging writes the new start and end into the list entry itself, and focusWord
            // redraws the views at the item's new midpoint.
            int index = indexOfWordId(itemId);
            if (index >= 0) {
                WordInfo info = wordList.get(index);
                if (info != null && itemId == info.getId()) {
                    info.setStart(start);
                    info.setEnd(end);
                    wordList.set(index, info);
                    focusWord(info);// 显示选中的字幕
                }
            }
        }

        @Override
        public void onItemClick(boolean selected, int clickedItem) {
            if (host != null)
                host.updatePlayIcon();
            // While the drag hint is on, a tap only shows the tip above the midpoint of the tapped
            // item and turns the hint off once it ends; nothing gets selected.
            if (GuideState.isDragHintEnabled()) {
                int[] pos = thumbLine.getItemPosition(clickedItem);
                if (pos != null) {
                    TipAnimator.show(thumbLine, true, true, 120, true, (pos[0] + pos[1]) / 2, new TipAnimator.AnimationEndCallback() {

                        @Override
                        public void onAnimationEnd() {
                            GuideState.disableDragHint();
                        }
                    }, R.string.drag_for_sp, 0.5);
                }
            } else {
                int index = indexOfWordId(clickedItem);
                if (index >= 0) {
                    WordInfo info = wordList.get(index);
                    // Edits go to a new WordInfo built from the entry; saveCurrentWord writes it
                    // back into wordList by id.
                    currentWord = new WordInfo(info);
                    // 出现按钮
                    updateButtons(currentWord);
                    // A selected item rebuilds the preview from scratch, so only the clicked word is
                    // shown.
                    if (selected) {
                        wordContainer.removeAllViews();
                        if (selectedView != null) {
                            selectedView.recycle();
                            selectedView = null;
                        }
                        showCurrentWordView();// 显示当前选择一个字幕预览
                    }
                }
            }
        }
    };
    /**
     * Added in show() and removed in closePanel, so playback only moves the panel while it is
     * open.
     */
    private AudioEditHost.PlayerListener playerListener = new AudioEditHost.PlayerListener() {

        @Override
        public void onCompletion() {
            // At the end of playback the label shows the full length and the timeline goes to the
            // end; an item still being created is committed.
            resetPlayback();
            if (creatingWord) {
                commitWord();
            }
        }

        @Override
        public void onPrepared() {
            wordAtTime(host.getPlaybackPosition());
        }


        @Override
        public void onProgress(int progress, int duration) {// 播放运行中继续回调
            // Progress drives the timeline and, during creation, the item's end through seekTo.
            seekTo(progress);
            if (creatingWord) {
                int i = thumbLine.getCurrentItemId();
                if (-1 != i) {
                    // Once playback reaches the end the thumb line holds for the item being
                    // created, the item is committed.
                    if (progress >= thumbLine.getItemEnd(i)) {
                        commitWord();
                    }
                }
            }
        }

    };
    /**
     * Follows every scroll of previewScroll, whether made by the finger or by scrollToPosition;
     * appScroll is false for the finger.
     */
    private ScrollListener scrollListener = new ScrollListener() {

        @Override
        public void onScrollBegin(View v, int x, int y, boolean appScroll) {
            if (isShown() == false)
                return;
            // The thumb line gets the scroll offset on every event so its items stay aligned with
            // the thumbnails.
            thumbLine.setScrollOffset(previewScroll.getScrollX());
            int time = previewScroll.getProgress();
            // A scroll started by the code does not seek the host, so playback that moves the
            // timeline does not seek back into itself.
            if (appScroll == false) {
                if (host != null) {
                    host.seekTo(time);
                }
                removeStaleViews(time);
                updateWordViews(time);
                updateDuration(time);
            }
            selectWordAt(time);
        }

        @Override
        public void onScrollProgress(View v, int x, int y, boolean appScroll) {
            if (isShown() == false)
                return;
            int time = previewScroll.getProgress();
            thumbLine.setScrollOffset(previewScroll.getScrollX());
            if (appScroll == false) {
                if (host != null)
                    host.seekTo(time);
            }
            // In progress, views, label and selection follow the scroll whichever started it; only
            // the seek depends on appScroll.
            removeStaleViews(time);
            updateWordViews(time);
            updateDuration(time);
            selectWordAt(time);
        }

        @Override
        public void onScrollEnd(View v, int x, int y, boolean appScroll) {
            if (isShown() == false)
                return;
            int time = previewScroll.getProgress();
            thumbLine.setScrollOffset(previewScroll.getScrollX());
            // Only scrolls made by the finger move the player. A scroll that ends this way also
            // pauses it.
            if (appScroll == false) {
                if (host != null) {
                    host.updatePlayIcon();
                    host.seekTo(time);
                }

                // updateWordViews is not called here; views for the end time were built during
                // progress.
                removeStaleViews(time);
                updateDuration(time);
            }
            selectWordAt(time);
        }
    };
    /**
     * 显示字幕列表的线条（包含缩略图）
     */
    private LinearLayout mediaLine;
    private boolean panelShown = false;
    private TimelineHorizontalScrollView previewScroll;
    /**
     * The add button has three roles chosen by the label of addText: add a new item, confirm one
     * being created, or open the menu for the selected one.
     */
    private View.OnClickListener addButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (host != null && host.isPlaying()) {
                pause();
            }
            if (selectedView != null) {
                thumbLine.clearSelection();
                selectedView.recycle();
                selectedView = null;
            }
            // With no styles there is nothing to apply, so the button only reports the network
            // state and starts loading them.
            if (styleAdapter.getCount() == 0) {
                int netState = CoreUtils.checkNetworkInfo(v.getContext());
                if (netState == 0) {
                    ToastUtils.showToast(v.getContext(), R.string.please_check_network);
                } else {
                    DialogUtils.showMessage(context, "", context.getString(R.string.resdownloading), 0);
                }
                downloadStyles();
            } else {
                String str = addText.getText().toString();
                // New item: the time must lie between the theme head and the theme tail, with room
                // left before the tail. With head 2000, tail 1000 and video 20000, total is 17000
                // and the margin is min(850, 500) = 500, so times from 2000 to 18500 are accepted.
                if (str.equals(context.getString(R.string.add_special))) {
                    int time = previewScroll.getProgress();
                    int start = EditorSession.getInstance().getThemeHeadDuration();
                    int total;
                    if (time < start) {
                        showToast("主题片头无法添加特效!");
                        return;
                    } else {
                        int end = EditorSession.getInstance().getThemeTailDuration();
                        total = videoDuration - end - start;
                        if (time > total + start) {
                            showToast("主题片尾无法添加特效!");
                            return;
                        } else if (time > (total + start - Math.min(total / 20, 500))) {
                            showToast("时间区域太短无法添加特效!");
                            return;
                        }

                    }
                    // While creatingWord is set, seekTo and onProgress keep moving this
                    // word's end along with playback.
                    creatingWord = true;// 准备创建字幕
                    // Default length from SpecialUtils, capped at the start of the tail. With time
                    // 18000, a default of 3000, start 2000 and total 17000, end is min(21000,
                    // 19000) = 19000.
                    int end = Math.min(SpecialUtils.getDefaultDuration(total) + time, start + total);
                    currentWord = new WordInfo();
                    currentWord.setStart(time);
                    currentWord.setEnd(end);
                    currentWord.setId(DialogUtils.generateId());
                    thumbLine.addItem(time, end, "", currentWord.getId());// 添加字幕
                    // The new item takes the style checked in the grid; a style not on the device
                    // opens the menu without a preview view.
                    int pos = styleAdapter.getChecked();
                    WordGroup info = styleAdapter.getStyleAt(pos);
                    currentWord.setStyleId(info.id);
                    if (info.downloaded) {
                        openPanel(true);
                    } else {
                        openPanel(false);
                    }
                    // The style is applied 100 ms later, to whatever cell is checked at that time;
                    // showCurrentWordView adds the preview view after the same delay.
                    v.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            selectStyle(styleAdapter.getChecked());
                        }
                    }, 100);
                } else if (str.equals(context.getString(R.string.sure))) {
                    // Label "sure" is set by onSaveClicked during creation; pressing it ends the
                    // creation.
                    commitWord();
                } else {
                    // Edit branch: the item under the playhead is copied into currentWord and its
                    // style is checked before the menu opens with a preview.
                    creatingWord = false;
                    WordInfo info = selectWordAt(previewScroll.getProgress());
                    if (info != null)
                        currentWord = new WordInfo(info);
                    if (currentWord != null) {
                        selectStyle(styleAdapter.indexOfStyle(currentWord.getStyleId()));
                        openPanel(true);
                    }
                }

            }
        }
    };

    private View.OnClickListener playButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // During creation the play button ends the item instead of toggling playback.
            if (creatingWord == true) {
                commitWord();
                thumbLine.clearSelection();
                return;
            }
            if (host.isPlaying()) {// 暂停播放
                pause();
            } else {// 播放
                // Within 300 ms of the end, playback restarts from 0: duration 10000 at position
                // 9800 gives 200, so it seeks to 0.
                if (Math.abs(host.getPlaybackPosition() - host.getDuration()) < 300) {// reach timeline
                    // end
                    host.seekTo(0);
                }
                play();
            }
        }

    };
    /**
     * True from pressing add until commitWord; seekTo stretches the item's end and updateButtons
     * leaves the buttons alone while it is set.
     */
    private boolean creatingWord;
    /**
     * Preview size in pixels used to turn the ratios stored in WordInfo into view positions and
     * back; show() replaces the 1024 defaults with the container size.
     */
    private int previewWidth = 1024;
    private int previewHeight = 1024;
    /**
     * Views whose id equals this are kept by updateWordViews and removeStaleViews even outside
     * their time range; saveCurrentWord and deleteWord reset it to 0.
     */
    private int selectedViewId = 0;

    /**
     * Shown by show() and hidden by the delayed step of layoutPanel once the thumb items are in
     * place.
     */
    private View wordHintView;
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onRadioChecked(checkedId);
        }
    };
    /**
     * Created anew by each show(); methods that use it without a null check depend on show()
     * having run.
     */
    private SpecialStyleAdapter styleAdapter = null;
    /**
     * Runs on its own thread: first fills the adapter from the cached styles, then, if there is a
     * network, asks for the style list and rebuilds the style manager from it.
     */
    private Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<WordGroup> styleInfoList = SpecialStyleManager.getInstance().getCachedStyles();
            styleAdapter.setStyles(styleInfoList);
            // The grid is updated 200 ms after the data so the adapter's views exist when
            // updateGrid walks them.
            styleGrid.postDelayed(new Runnable() {
                @Override
                public void run() {
                    styleAdapter.updateGrid(styleGrid);
                }
            }, 200);
            String info = null;
            int i = CoreUtils.checkNetworkInfo(context);
            // With no network info stays null and only the cached styles are shown.
            if (i != 0)
                info = SpecialStyleManager.getInstance().requestStyleJson();
            if (TextUtils.isEmpty(info) == false) {
                try {
                    JSONObjectEx json = new JSONObjectEx(info);
                    if (json != null) {
                        int code = json.getInt("code");
                        // Anything but code 200, an empty reply or a JSON error leaves the cached
                        // styles as they are.
                        if (code == 200) {
                            ArrayList<WordGroup> oldList = SpecialStyleData.getInstance().getLocalStyles();
                            JSONArray array = json.getJSONArray("data");
                            final JSONObject icon = json.getJSONObject("icon");
                            // With no local styles at all, the icon archive is fetched too; its
                            // download id is the hash of its name.
                            if (oldList.size() == 0) {
                                DownLoadUtils downFile = new DownLoadUtils(icon.optString("name").hashCode(), icon.optString("caption"), ".zipp");
                                downFile.DownFile(new IDownFileListener() {
                                    @Override
                                    public void onProgress(long id, int progress) {
                                    }

                                    @Override
                                    public void Canceled(long id) {
                                    }

                                    @Override
                                    public void Finished(long id, String filename) {
                                        File icontfile = new File(filename);
                                        File local = new File(icontfile.getParent() + "/" + icon.optString("name") + ".zipp");
                                        icontfile.renameTo(local);
                                        if (local.exists()) {
                                            try {
                                                String outpath = DirectoryUtils.unzip(local.getAbsolutePath(), FileUtils.getStyleDirectory());
                                                if (TextUtils.isEmpty(outpath) == false) {
                                                    local.delete();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        styleAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            WordGroup localstyle;
                            int length = array.length();
                            // The manager is emptied and refilled in server order; index keeps
                            // that order and id is the hash of the style name.
                            SpecialStyleManager.getInstance().clearStyles();
                            for (int index = 0; index < length; index++) {
                                JSONObject styleinfo = array.getJSONObject(index);
                                WordGroup newstyle = new WordGroup();
                                newstyle.name = styleinfo.optString("name");
                                newstyle.caption = styleinfo.optString("caption");
                                newstyle.id = newstyle.name.hashCode();
                                newstyle.timeUnix = styleinfo.getLong("timeunix");
                                newstyle.category = SpecialUtils.StyleType.special;
                                newstyle.index = index;// 返回的顺序
                                // Local styles are matched by caption. A match that is up to date
                                // keeps its downloaded flag and path and reloads its config from
                                // there; one that needs an update is marked not downloaded. A
                                // style with no match keeps the default flag of a new WordGroup.
                                localstyle = findMatchingStyle(oldList, newstyle);
                                if (localstyle != null) {
                                    if (SpecialStyleData.getInstance().needsUpdate(newstyle, localstyle) == false) {
                                        newstyle.downloaded = localstyle.downloaded;
                                        if (newstyle.downloaded) {
                                            newstyle.localPath = localstyle.localPath;
                                            File file = new File(newstyle.localPath);
                                            SpecialUtils.loadConfig(file, newstyle);
                                        }
                                    } else {//需要更新
                                        newstyle.downloaded = false;
                                    }
                                }
                                SpecialStyleManager.getInstance().addStyle(newstyle);
                            }
                            ArrayList<WordGroup> newList = SpecialStyleManager.getInstance().getStyles();
                            // The merged list is saved as the new local list; the grid is only
                            // refreshed while the menu is open.
                            SpecialStyleData.getInstance().saveStyles(newList);
                            if (oldList != null)
                                oldList.clear();
                            if (menuLayout.getVisibility() == View.VISIBLE) {
                                styleAdapter.setStyles(newList);
                                styleGrid.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        styleAdapter.updateGrid(styleGrid);
                                    }
                                }, 200);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Expects an int extra "position"; a missing one gives -1 and is ignored, as is any broadcast
     * while the menu is closed. Otherwise the preview is rebuilt and that style applied.
     */
    public BroadcastReceiver specialReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("position", -1);
            if (-1 != position && menuLayout.getVisibility() == View.VISIBLE) {
                showCurrentWordView();
                selectStyle(position);
            }
        }
    };
    /**
     * Set through setDownloading; saveClickListener shows a message instead of saving while it is
     * true.
     */
    private boolean downloading = false;

    /**
     * 从网络下载特效数据
     */
    private void downloadStyles() {
        // Every call starts a fresh thread running downloadRunnable.
        new Thread(downloadRunnable).start();
    }

    private void onRadioChecked(int checkedId) {
        // Changing tab folds a landscape menu that was expanded.
        if (foldExpanded) {
            panelCallback.onEditingChanged(false);
            foldIcon.setBackgroundResource(R.drawable.land_sub_arrow_down);
            foldExpanded = !foldExpanded;
        }
        moreRadio.invalidate();
        funnyRadio.invalidate();
        unclassifiedRadio.invalidate();
        if (checkedId == R.id.sp_style) {
            styleGrid.setVisibility(View.VISIBLE);
            timeLine.setVisibility(View.GONE);
        } else if (checkedId == R.id.sp_size) {
            timeLine.setVisibility(View.VISIBLE);
            styleGrid.setVisibility(View.GONE);
            // The size tab lays out the picker, then after 200 ms scrolls the ruler to the size of
            // the preview view; index 1 of the size pair is the number shown.
            layoutSizePicker();
            if (selectedView != null) {
                sizePicker.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        int mid = sizePicker.getPosition(selectedView.getWordSize());
                        timeLine.scrollToPosition(mid, true);
                        double sels[] = sizePicker.getSize(mid);
                        showSize(sels[1]);
                    }
                }, 200);
            }
        }
    }

    private void layoutSizePicker() {
        // The picker gets its own width with the ruler's start padding on both sides, and
        // sizeLayout is sized to hold it with those margins.
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(sizePicker.getPickerWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
        fp.setMargins(timeLine.getStartPadding(), 0, timeLine.getStartPadding(), 0);
        sizePicker.setLayoutParams(fp);
        FrameLayout.LayoutParams fp1 = new FrameLayout.LayoutParams(fp.width + fp.leftMargin + fp.rightMargin, fp.height);
        fp1.setMargins(0, 0, 0, 0);
        sizeLayout.setLayoutParams(fp1);
    }

    private PanelCallback panelCallback;
    private View panelView;

    /**
     * Lets the owner react to the panel: menu shown or hidden, data saved or discarded, landscape
     * menu expanded, and add controls hidden.
     */
    public interface PanelCallback {
        void onVisibilityChanged(boolean visible);

        void onRefresh();

        void onEditingChanged(boolean edit);

        void onAddVisibilityChanged(boolean b);
    }

    /**
     * @param specialRootView
     * @param landscape       是否为横屏
     */
    public SpecialEditPanel(View panelView, AudioEditHost host, FrameLayout wordContainer, PanelCallback callback,
                            View specialRootView, boolean landscape, TextView durationText) {
        super();
        this.host = host;
        this.panelView = panelView;
        this.panelCallback = callback;
        this.specialRootView = specialRootView;
        this.landscape = landscape;
        this.durationText = durationText;
        // Image cache kept under the path FileUtils gives, in PNG.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(panelView.getContext(), FileUtils.getImageCachePath());
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.setMemCacheSizePercent(0.1f);
        imageFetcher = new HttpImageFetcher(panelView.getContext(), 252, 222);
        imageFetcher.addImageCache(panelView.getContext(), cacheParams);
        this.wordContainer = wordContainer;

        {
            // The first block finds the views; in landscape the add and delete controls come from
            // specialRootView, and the grid has 8 columns.
            context = this.panelView.getContext();
            styleGrid = (GridView) this.panelView.findViewById(R.id.special_style_gridview);
            if (landscape) {
                TextView title = (TextView) this.panelView.findViewById(R.id.tvTitle);
                title.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.land_edit_special, 0, 0);
                title.setText(R.string.special);
                foldIcon = (ImageView) this.panelView.findViewById(R.id.ivSpFold);
                addIcon = (ImageView) specialRootView.findViewById(R.id.add_special);
                addText = (TextView) specialRootView.findViewById(R.id.tv_add_special);
                deleteButton = (Button) specialRootView.findViewById(R.id.subtitle_del_item);
                styleGrid.setNumColumns(8);
                foldIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each tap flips foldExpanded and tells the owner whether the menu is
                        // expanded.
                        if (foldExpanded) {
                            panelCallback.onEditingChanged(false);
                            foldIcon.setBackgroundResource(R.drawable.land_sub_arrow_down);
                        } else {
                            panelCallback.onEditingChanged(true);
                            foldIcon.setBackgroundResource(R.drawable.land_sub_arrow_up);
                        }
                        foldExpanded = !foldExpanded;
                    }
                });
            } else {
                addIcon = (ImageView) this.panelView.findViewById(R.id.add_subtitle);
                addText = (TextView) this.panelView.findViewById(R.id.tv_add_subtitle);
                deleteButton = (Button) this.panelView.findViewById(R.id.subtitle_del_item);
                progressText = (TextView) this.panelView.findViewById(R.id.tvAddProgress);
            }
            menuLayout = this.panelView.findViewById(R.id.special_menu_layout);
            addIcon.setOnClickListener(addButtonListener);
            playStateIcon = (ImageView) this.panelView.findViewById(R.id.ivPlayerState);
            addLayout = this.panelView.findViewById(R.id.subtitle_add_layout);
            funnyRadio = (RadioButton) this.panelView.findViewById(R.id.funny);
            unclassifiedRadio = (RadioButton) this.panelView.findViewById(R.id.unclassified);
            moreRadio = (RadioButton) this.panelView.findViewById(R.id.special_more);
            previewScroll = (TimelineHorizontalScrollView) this.panelView.findViewById(R.id.priview_subtitle_line);
            previewScroll.setScrollEnabled(true);
            mediaLine = (LinearLayout) this.panelView.findViewById(R.id.subtitleline_media);
            thumbLine = (ThumbNailLine) this.panelView.findViewById(R.id.subline_view);
        }
        {
            // The second block attaches the listeners; nothing is loaded until show().
            previewScroll.setScrollListener(scrollListener);
            previewScroll.setScrollStateListener(scrollStateListener);
            styleGrid.setOnItemClickListener(styleItemClickListener);
            thumbLine.setListener(thumbLineListener);
            wordHintView = this.panelView.findViewById(R.id.word_hint_view);
            saveText = (TextView) this.panelView.findViewById(R.id.save_special);
            saveText.setOnClickListener(saveClickListener);
            deleteButton.setOnClickListener(deleteClickListener);
            sizePicker = (SizePicker) this.panelView.findViewById(R.id.subtitle_sizepicker);
            timeLine = (TimeLine) this.panelView.findViewById(R.id.timeline_size);
            sizeLayout = (LinearLayout) this.panelView.findViewById(R.id.subtitle_size_linearlayout);
            timeLine.setScrollListener(sizeScrollListener);
            RadioGroup rg = (RadioGroup) this.panelView.findViewById(R.id.sp_rg);
            rg.setOnCheckedChangeListener(checkedChangeListener);
        }

    }

    public void refresh() {
        // Lets the style grid show styles downloaded since it was filled.
        refreshAdapter();
    }

    private void refreshAdapter() {
        if (styleAdapter != null) {
            styleAdapter.refresh();
        }
    }

    public void reloadStyles() {
        // Does nothing before show() has created the adapter.
        if (styleAdapter != null) {
            styleAdapter.reload();
        }
    }

    private View specialRootView;

    public void clearWords() {
        // Empties the list and the thumb line together so no thumb item is left without its word.
        if (wordList != null)
            wordList.clear();
        thumbLine.clearAll();
    }

    private void updateDuration(int milliseconds) {
        // Landscape and portrait use different formatters and labels.
        if (landscape) {
            // Negative times show as 0 in landscape.
            if (milliseconds < 0) {
                milliseconds = 0;
            }
            durationText.setText(TimeFormat.format(milliseconds));
        } else {
            progressText.setText(TimeFormat.formatDuration(milliseconds));
        }

    }

    private void selectStyle(int pos) {
        // Three cases: no style at pos is logged; a downloaded style is applied to currentWord and
        // the preview; a missing style starts downloading in its grid cell. The downloaded case
        // needs currentWord to be set.
        WordGroup info = styleAdapter.getStyleAt(pos);
        if (info == null) {
            Logger.debug("specialhandler....onstyleitem..", "info==null");
        } else if (info.downloaded == true) {
            currentWord.setStyleId(info.id);
            // A size of 1.0 counts as unset, so the style's default size is taken.
            if (currentWord.getWordSize() == 1.0F) {
                currentWord.setWordSize(info.defaultWordSize);
            }
            styleAdapter.setChecked(pos);
            if (selectedView != null) {
                // A word already in wordList keeps its own effect parameter; a new one takes the
                // style default.
                if (indexOfWordId(currentWord.getId()) >= 0) {
                    selectedView.setEffectParam(currentWord.getEffectParam());
                } else {
                    selectedView.setEffectParam(info.defaultEffectParam);
                }

                if (info.frames.size() > 0) {
                    // Frame styles are laid over the item's length: start 1000 and end 4000 give
                    // 3000 ms.
                    selectedView.applyFrames(true, info, (int) (currentWord.getEnd() - currentWord.getStart()), true, info.defaultWordSize);
                }

                int position[] = new int[2];

                // A centre of 0.5 on either axis counts as unset and the style's default centre is
                // used: defaultCenter (0.5, 0.8) on a 1080 x 1920 preview gives (540, 1536).
                if (currentWord.getCenter()[0] == 0.5 || currentWord.getCenter()[1] == 0.5) {
                    position[0] = (int) (previewWidth * info.defaultCenter[0]);
                    position[1] = (int) (previewHeight * info.defaultCenter[1]);
                } else {
                    position[0] = (int) (previewWidth * currentWord.getCenter()[0]);
                    position[1] = (int) (previewHeight * currentWord.getCenter()[1]);
                }
                selectedView.setCenter(new Point(position[0], position[1]));
                // textMode 0 shows the style's text and applies the style; any other mode clears
                // the text.
                if (info.textMode == 0) {
                    if (info.getTextStyle() != null) {
                        selectedView.setText(info.getTextStyle().getText());
                    }
                    selectedView.setStyle(info);
                } else {
                    selectedView.setText("");
                }
            }
        } else {
            // Grid children exist only for visible cells, so the position is taken relative to the
            // first visible one: pos 12 with 8 first gives child 4; a cell off screen starts no
            // download.
            int index = pos - styleGrid.getFirstVisiblePosition();
            View cell = styleGrid.getChildAt(index);
            if (cell != null) {
                ImageView down = (ImageView) cell.findViewById(R.id.ttf_state);
                CircleProgressBarView progress = (CircleProgressBarView) cell.findViewById(R.id.ttf_pbar);
                styleAdapter.downloadStyle(pos, down, progress);
            }
        }
    }

    // 显示选中的字幕
    private void focusWord(WordInfo item) {
        if (item != null) {
            // Midpoint of the item: start 1000, end 3000 gives 2000.
            int time = (int) ((item.getEnd() - item.getStart()) / 2 + item.getStart());
            updateWordViews(time);
            removeStaleViews(time);
        }
    }

    private WordInfo wordById(int itemId) {
        // Returns the list entry itself, or null when the id is not in wordList.
        int index = indexOfWordId(itemId);
        WordInfo item = null;
        if (index != -1) {
            item = wordList.get(index);
        }
        return item;
    }

    private void removeWord(int itemId) {
        int index = indexOfWordId(itemId);
        // An id not in the list gives -1, so nothing is removed.
        if (index > -1 && index <= wordList.size() - 1) {
            wordList.remove(index);
        }
    }

    /**
     * forward also rebuilds savedWordList from copy() of each entry. The discard path restores
     * from those copies by index. wordList itself holds the entries returned by getWordEffects.
     */
    private void loadWords(boolean forward) {
        wordList.clear();
        if (forward == true) {
            savedWordList.clear();
        }

        ArrayList<WordInfo> words = EditorSession.getInstance().getWordEffects();
        int size = words.size();
        for (int i = 0; i < size; i++) {
            WordInfo word = words.get(i);
            // Each entry's edit state is reset before it goes into the list.
            word.resetEditState();
            Logger.debug("onlistrest.....", word.getCenter() + "..." + word.getWordSize() + "......." + word.getLeftRatio() + "..." + word.getTopRatio());
            wordList.add(word);
            if (forward) {
                savedWordList.add(word.copy());
            }
        }
    }

    private void showToast(String tip) {
        ToastUtils.showToast(context, tip);
    }

    public void show() {
        // Creation is cleared and the preview size read first, because loadWords and later layout
        // use real sizes instead of the 1024 defaults.
        creatingWord = false;
        previewWidth = wordContainer.getWidth();
        previewHeight = wordContainer.getHeight();
        // true also snapshots the words into savedWordList for a later discard.
        loadWords(true);

        if (addLayout.getVisibility() != View.VISIBLE) {
            addLayout.setVisibility(View.VISIBLE);
            addLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_in));
        }
        panelShown = true;
        panelView.setVisibility(View.VISIBLE);
        menuLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.VISIBLE);
        if (landscape) {
            panelCallback.onAddVisibilityChanged(false);
            addIcon.setVisibility(View.VISIBLE);
            addText.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.VISIBLE);
        }

        wordHintView.setVisibility(View.VISIBLE);
        setPlayIcon(R.drawable.edit_music_play);

        addText.setText(R.string.add_special);
        if (host != null) {
            host.addPlaybackListener(playerListener);
            // Starts at time 0 and lays out the timeline for the editor's video.
            host.seekTo(0);// 时间轴从起始位置开始播放
            layoutPanel(host.getEditor());
        }
        thumbLine.setItemMovable(true);
        thumbLine.setItemSelectable(true);
        playStateIcon.setOnClickListener(playButtonListener);
        addIcon.setImageResource(R.drawable.add_special_btn);
        // A new adapter on every show; with no styles cached yet, the download starts right away.
        styleAdapter = new SpecialStyleAdapter(context, false);
        SpecialStyleManager.getInstance().loadStyles();
        styleGrid.setAdapter(styleAdapter);
        if (styleAdapter != null && styleAdapter.getCount() == 0) {
            downloadStyles();
        }
    }

    private WordInfo selectWordAt(int time) {
        // Looks up the word at the time with the 5 ms tolerance of wordAtTime and sets the buttons
        // for it.
        WordInfo info = wordAtTime(time);
        updateButtons(info);
        return info;
    }

    private void updateButtons(WordInfo word) {
        // During creation the buttons keep the labels set for confirming the new item.
        if (creatingWord == false) {
            if (word != null) {
                addIcon.setImageResource(R.drawable.subtitle_edit_p);
                deleteButton.setVisibility(View.VISIBLE);
                addText.setText(R.string.special_edit);

                saveText.setText(R.string.complete);

                // With a word, the add button becomes edit, delete is shown and the thumb item
                // selected; with none, everything goes back to adding.
                thumbLine.selectItem(word.getId());
            } else {
                saveText.setText(R.string.add);
                addText.setText(R.string.add_special);
                addIcon.setImageResource(R.drawable.add_special_btn);
                deleteButton.setVisibility(View.GONE);
                thumbLine.clearSelection();
            }
        }

    }

    private void commitWord() {
        // Does nothing without a current word.
        if (currentWord == null)
            return;
        creatingWord = false;
        thumbLine.setAdding(creatingWord);
        int end = 0;
        pause();
        // The item ends at the player position at the moment of the commit, then commitEdit stores
        // the preview view's geometry in the list.
        currentWord.setEnd(host.getPlaybackPosition());
        commitEdit(false);
        end = (int) currentWord.getEnd();
        thumbLine.updateItem(currentWord.getId(), (int) currentWord.getStart(), end);
        if (selectedView != null) {
            // If the preview's id is not in the list, its thumb item is dropped; otherwise the
            // item takes the word's text.
            if ((findWordById(selectedView.getId()) != null)) {
                thumbLine.setItemText(currentWord.getId(), currentWord.getText());
            } else {
                thumbLine.removeItem(selectedView.getId());
                thumbLine.clearSelection();
            }
            selectedView.recycle();
            selectedView = null;
        }
        // Playback resumes just after the item: end 10000 with a 10000 video is clamped to 9980.
        // currentWord is cleared first so seekTo does not stretch it.
        int time = end + PLAY_SPACING;
        if (time >= host.getDuration()) {
            time = host.getDuration() - 20;
        }
        host.seekTo(time);
        currentWord = null;
        seekTo(time);
    }

    /**
     * Starts the host and shows the pause icon.
     */
    private void play() {
        host.startPlayback();
        setPlayIcon(R.drawable.edit_music_pause);
    }

    /**
     * Hands over to the host's updatePlayIcon and shows the play icon.
     */
    private void pause() {
        host.updatePlayIcon();
        setPlayIcon(R.drawable.edit_music_play);
    }

    private void saveCurrentWord(boolean finished) {
        // Uses selectedView's id to read times from the thumb line, so it needs a preview view;
        // commitEdit calls it only when there is one.
        int offsets[] = thumbLine.getItemTime(selectedView.getId());
        if (offsets != null) {
            currentWord.setStart(offsets[0]);
            currentWord.setEnd(offsets[1]);
        }
        if (selectedView != null) {
            // Geometry is stored as ratios of the preview size: a left of 270 on width 1080 gives
            // 0.25, a centre at x 540 gives 0.5.
            double xresolution = previewWidth;
            double yresolution = previewHeight;
            double scalex = selectedView.getLeft() / xresolution;
            double scaley = selectedView.getTop() / yresolution;
            float scale[] = {(float) (selectedView.getCenter().x / xresolution), (float) (selectedView.getCenter().y / yresolution)};
            currentWord.setLeftRatio(scalex);
            currentWord.setTopRatio(scaley);
            currentWord.setRotateAngle((int) selectedView.getRotateAngle());
            currentWord.setWordWidth(selectedView.getWordWidth());
            currentWord.setWordHeight(selectedView.getWordHeight());
            currentWord.setTextSize(selectedView.getTextSize());
            currentWord.setWidthRatio(selectedView.getWidth() / xresolution);
            currentWord.setHeightRatio(selectedView.getHeight() / yresolution);
            currentWord.setCenter(scale);
            currentWord.setWordSize(selectedView.getWordSize());
            currentWord.setTextGravity(selectedView.getTextGravity());
        }
        thumbLine.updateItem(currentWord.getId(), (int) currentWord.getStart(), (int) currentWord.getEnd());
        int index = indexOfWordId(currentWord.getId());

        // The word replaces the entry with the same id, or is appended if new.
        if (index > -1)
            wordList.set(index, currentWord);
        else
            wordList.add(currentWord);

        selectedViewId = 0;

        updateButtons(currentWord);
        // With finished set, the host rebuilds its media and playback starts.
        if (finished) {
            if (host != null) {
                host.refreshMedia(false);
                host.startPlayback();
            }
        }
    }

    /**
     * Linear scan by id; returns the first index, or -1 when no entry matches.
     */
    private synchronized int indexOfWordId(int id) {
        int index = -1;
        for (int i = 0; i < wordList.size(); i++) {
            WordInfo item = wordList.get(i);
            if (id == item.getId()) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void loadSpecials(int width, int height, LayoutCallback callback) {
        // Lays out the current words for the given size, scaled from the preview size they were
        // edited at.
        new WordEffectLayout(context, wordList, previewWidth, previewHeight).layout(width, height, callback);
    }

    private void deleteWord(int itemId) {
        // Removes the thumb item and the list entry by id; the view is left to the caller.
        thumbLine.removeItem(itemId);
        thumbLine.clearSelection();

        removeWord(itemId);
        selectedViewId = 0;

        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        }
        currentWord = null;
        selectedView = null;
        // The buttons then reflect whatever other word lies under the playhead.
        selectWordAt(previewScroll.getProgress());
    }

    private void showCurrentWordView() {

        // Reuses the view already shown for the word, or creates one and adds it after 100 ms;
        // needs currentWord.
        selectedView = (WordRenderer) wordContainer.findViewById(currentWord.getId());
        if (selectedView == null) {
            selectedView = createWordView(currentWord);
            wordContainer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (selectedView != null)
                        wordContainer.addView(selectedView);
                }
            }, 100);
        } else {
            selectedView.setVisibility(View.VISIBLE);
            selectedView.refresh();
        }
        selectStyleFor(currentWord);
        // Deleting from the preview removes the word, its thumb item and the view, then tells the
        // owner the menu is closed.
        selectedView.setOnDeleteListener(new WordRenderer.OnDeleteListener() {

            @Override
            public void onDelete(WordRenderer element) {
                int id = element.getId();
                deleteWord(id);
                wordContainer.removeView(element);
                panelCallback.onVisibilityChanged(true);
            }
        });
        selectedView.setEditing(true);
        if (TextUtils.isEmpty(currentWord.getFont()) == false) {
            selectedView.setFontPath(currentWord.getFont());
        }
    }

    private void selectStyleFor(WordInfo curWord) {
        // Only when styles are loaded; indexOfStyle gives the grid position for the word's style
        // id.
        if (styleAdapter.getCount() > 0)
            styleAdapter.setChecked(styleAdapter.indexOfStyle(curWord.getStyleId()));
    }

    private void openPanel(boolean addSpecial) {
        // Opens the style menu: the add row hides and, in landscape, the fold arrow resets to
        // collapsed.
        panelShown = true;
        if (host != null)
            host.updatePlayIcon();
        menuLayout.setVisibility(View.VISIBLE);
        panelCallback.onVisibilityChanged(false);
        menuLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_in));
        addLayout.setVisibility(View.GONE);
        if (landscape) {
            panelCallback.onAddVisibilityChanged(true);
            foldIcon.setBackgroundResource(R.drawable.land_sub_arrow_down);
            foldExpanded = false;
            addIcon.setVisibility(View.INVISIBLE);
            addText.setVisibility(View.INVISIBLE);
        }

        // With addSpecial a preview view for currentWord is shown; the grid then checks its style,
        // or nothing when there is no current word.
        if (addSpecial) {
            showCurrentWordView();
            refreshAdapter();
        }

        if (currentWord != null) {
            styleAdapter.setChecked(styleAdapter.indexOfStyle(currentWord.getStyleId()));
        } else {
            styleAdapter.setChecked(-1);
        }
        // The menu always opens on the style tab.
        RadioButton rb = (RadioButton) panelView.findViewById(R.id.sp_style);
        rb.setChecked(true);
    }

    /**
     * For each word, a view is made when the time lies in [start, end] and one is dropped when it
     * does not, unless it is the kept selected view; frame styles get the frame image for the time
     * within the item.
     */
    private void updateWordViews(int time) {// 显示当前时间的字幕
        int size = wordList.size();
        for (int i = 0; i < size; i++) {
            WordInfo item = wordList.get(i);

            int itemId = item.getId();

            WordRenderer view = (WordRenderer) wordContainer.findViewById(itemId);
            // 字幕渲染
            if (item.getStart() <= time && time <= item.getEnd()) {
                if (view == null) {
                    view = createWordView(item);
                    wordContainer.addView(view);
                }
                // Needs the style to be known to the manager; the frame list decides whether an
                // image is set.
                WordGroup styleinfo = SpecialStyleManager.getInstance().getStyle(item.getStyleId());
                if (styleinfo.frames != null && styleinfo.frames.size() > 0) {
                    // count is the gap between the first two frame times, 0 with one frame.
                    int count = styleinfo.frames.size() > 1 ? styleinfo.frames.valueAt(1).time - styleinfo.frames.valueAt(0).time : 0;
                    int delt = (int) (time - item.getStart());
                    // Two segments: the first plays once, then the second repeats. With a first
                    // segment of 500 and a second of 1000, delt 1800 becomes 1300, which gives
                    // ret 300 at pos 1, so the frame time is 300 + 500 = 800. The result is then
                    // wrapped by the style duration if it reaches it.
                    if (styleinfo.segments.size() == 2) {
                        int num = styleinfo.segments.get(0).getDuration();
                        if (delt > num) {
                            int after = styleinfo.segments.get(1).getDuration();
                            int pos = 0;
                            delt = delt - num;
                            do {
                                int ret = delt - after * pos;
                                if ((ret <= after)) {
                                    delt = ret;
                                    delt += num;
                                    if (delt >= styleinfo.duration) {
                                        delt = delt % styleinfo.duration;
                                    }
                                    break;

                                }
                                pos++;
                            } while (true);
                        }
                    } else if (styleinfo.segments.size() == 3) {
                        int num = styleinfo.segments.get(0).getDuration();
                        WordSpan end = styleinfo.segments.get(2);
                        int ends = 0;
                        if (delt > num) {
                            ends = (int) (item.getEnd() - item.getStart() - end.getDuration());
                            if (delt <= ends) {
                                int after = styleinfo.segments.get(1).getDuration();
                                int pos = 0;
                                delt = delt - num;
                                do {
                                    int ret = delt - after * pos;
                                    if ((ret <= after)) {
                                        delt = ret;
                                        delt += num;
                                        break;
                                    }
                                    pos++;
                                } while (true);
                            } else {
                                delt = end.getStart() + (delt - ends);
                            }

                        }
                    } else if (delt > styleinfo.duration) {
                        int after = styleinfo.duration + count;
                        int pos = 1;
                        do {
                            int ret = delt - styleinfo.duration * pos;
                            if ((ret <= styleinfo.duration)) {
                                delt = ret;
                                break;
                            }
                            pos++;
                        } while (true);
                    }
                    // SpecialUtils picks the frame for the computed time.
                    GlyphFrame frame = SpecialUtils.getFrame(delt, styleinfo.frames);
                    if (frame != null) {
                        view.setFrameImage(frame.path, true);
                    }
                }
            } else {
                // Out of range views are removed and recycled, except the one kept by
                // selectedViewId.
                if (view != null && itemId != selectedViewId) {
                    wordContainer.removeView(view);
                    view.recycle();
                }
            }
        }
    }

    private void removeStaleViews(int time) {// 移除当前时间之外的字幕
        // Each child is matched to its word by id and dropped when the time lies outside that
        // word's range, unless it is the kept view; a null child or list clears the container.
        for (int x = 0; x < wordContainer.getChildCount(); x++) {
            View child = wordContainer.getChildAt(x);
            if (wordList == null || child == null) {
                wordContainer.removeAllViews();
            } else {

                for (int index = 0; index < wordList.size(); index++) {
                    WordInfo item = wordList.get(index);
                    if (child.getId() == item.getId() && (item.getStart() > time || time > item.getEnd())
                            && child.getId() != selectedViewId) {
                        wordContainer.removeView(child);
                        ((WordRenderer) child).recycle();
                    }
                }
            }
        }
    }

    public WordInfo wordAtTime(int time) {
        // Returns the first word in list order whose range, widened by 5 ms on each side, holds
        // the time: start 1000 and end 3000 match 995 up to 3004.
        WordInfo wordInfo = null;
        Iterator<WordInfo> iterator = wordList.iterator();

        while (iterator.hasNext()) {
            WordInfo item = iterator.next();

            if (item.getStart() - 5 <= time && time < item.getEnd() + 5) {
                wordInfo = item;
                break;
            }
        }
        return wordInfo;
    }

    /**
     * 根据时间轴中字幕条的id查找item
     */
    public WordInfo findWordById(int id) {
        // Exact id match, first in list order; null when absent.
        Iterator<WordInfo> iterator = wordList.iterator();

        WordInfo info = null;
        while (iterator.hasNext()) {
            WordInfo item = iterator.next();
            if (item.getId() == id) {
                info = item;
                break;
            }
        }
        return info;
    }

    private WordRenderer createWordView(WordInfo word) {// 创建一个字幕预览view
        // Centre ratios become pixels: 0.5 on width 1080 gives 540.
        int xPos = (int) (word.getCenter()[0] * previewWidth);
        int yPos = (int) (word.getCenter()[1] * previewHeight);
        Point location = new Point(previewWidth, previewHeight);
        WordGroup info = SpecialStyleManager.getInstance().getStyle(word.getStyleId());
        TextStyle tinfo = info.getTextStyle();
        String text = "";
        int textColor = -1;
        if (tinfo != null) {
            // Empty text falls back to the style's text, and a color of -1 to the style's color,
            // when the style has a text style.
            text = TextUtils.isEmpty(word.getText()) ? tinfo.getText() : word.getText();
            textColor = word.getTextColor() == -1 ? tinfo.getTextColor() : word.getTextColor();
        }
        String framePath = null;
        // Frame styles show their first frame until updateWordViews sets another.
        if (info.frames.size() > 0) {
            framePath = info.frames.valueAt(0).path;
        }
        WordRenderer widget = new WordRenderer(wordContainer.getContext(), word.getEffectParam(), text, textColor, word.getFont(),
                word.getWordSize(), location, new Point(xPos, yPos), word.getRotateAngle(), word.getTextScale(), info, framePath);
        // Tapping a preview opens the menu for that word, but only while the menu is closed.
        widget.setOnWordClickListener(new WordRenderer.OnWordClickListener() {

            @Override
            public void onWordClick(WordRenderer element) {

                if (menuLayout.getVisibility() != View.VISIBLE) {
                    if (host != null)
                        host.updatePlayIcon();
                    int id = element.getId();
                    WordInfo item = wordById(id);
                    if (item != null) {
                        thumbLine.selectItem(id);
                        currentWord = new WordInfo(item);
                        openPanel(true);
                    }
                }
            }
        });
        // The view is placed from its left and top ratios of the preview size.
        int left = (int) (previewWidth * word.getLeftRatio());
        int top = (int) (previewHeight * word.getTopRatio());
        widget.setId(word.getId());
        widget.layout(left, top, left + widget.getWidth(), top + widget.getHeight());
        return widget;
    }

    /**
     * Matches by caption, not by id; returns the first equal caption or null.
     */
    private WordGroup findMatchingStyle(ArrayList<WordGroup> styleInfoList, WordGroup serverStyle) {
        int count = styleInfoList.size();
        WordGroup localstyle = null;
        for (int i = 0; i < count; i++) {
            localstyle = styleInfoList.get(i);
            if (localstyle.caption.equals(serverStyle.caption)) {
                return localstyle;
            }
        }
        return null;
    }

    /**
     * Only finger scrolls of the size ruler change the size.
     */
    private ScrollListener sizeScrollListener = new ScrollListener() {
        @Override
        public void onScrollBegin(View v, int x, int y, boolean appScroll) {
            // Only scrolls made by the finger change the size.
            if (appScroll == false) {
                applySize(x);
            }
        }

        @Override
        public void onScrollProgress(View v, int x, int y, boolean appScroll) {
            if (appScroll == false) {
                applySize(x);
            }
        }

        @Override
        public void onScrollEnd(View v, int x, int y, boolean appScroll) {
            if (appScroll == false) {
                applySize(x);
            }
        }
    };

    /**
     * Needs a preview view; index 0 of the pair is the word size and index 1 the shown value.
     */
    private void applySize(int x) {
        if (selectedView != null) {
            double sels[] = sizePicker.getSize(x);
            selectedView.setWordSize((float) sels[0]);
            showSize(sels[1]);
        }
    }

    private void showSize(double sc) {
        // Two decimals: 1.5 shows as "1.50".
        timeLine.setText(String.format("%.2f", sc));
    }

    /**
     * Sets the timeline geometry: the start padding puts time 0 under the middle of the screen,
     * less the play icon; on a 1080 screen with a 100 px icon in portrait that is 540 - 100 = 440.
     */
    private void layoutPanel(EnhanceVideoEditor editor) {
        videoDuration = editor.getDuration();
        int panelWidth = CoreUtils.getMetrics().widthPixels;
        if (landscape) {
            // The scroll's half width is half the screen, less the play icon. Landscape also
            // subtracts 65 dp.
            panelWidth = panelWidth / 2;
            previewScroll.setStartPadding(panelWidth - playStateIcon.getWidth() - CoreUtils.dpToPixel(65));
        } else {
            panelWidth = panelWidth / 2;
            previewScroll.setStartPadding(panelWidth - playStateIcon.getWidth());
        }
        // Thumbnails decide the scroll width; the thumb line gets that width plus its padding on
        // both sides, and mediaLine the full width with margins.
        int[] thumbSize = thumbLine.buildThumbs(editor, previewScroll.getStartPadding());
        previewScroll.setContentWidth(thumbSize[0]);
        previewScroll.setDuration(editor.getDuration());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize[0] + thumbLine.getPadding() * 2, thumbSize[1]);
        lp.setMargins(previewScroll.getStartPadding() - thumbLine.getPadding(), 0, panelWidth - thumbLine.getPadding(), 0);
        thumbLine.setLayoutParams(lp);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(lp.width + lp.leftMargin + lp.rightMargin, lp.height);
        fp.setMargins(0, 0, 0, 0);
        mediaLine.setLayoutParams(fp);
        thumbLine.setEndOffset(panelWidth + previewScroll.getStartPadding());
        // After 150 ms the thumb items are rebuilt from wordList, the timeline goes to 0 and the
        // insert hint may show in portrait.
        wordHintView.postDelayed(new Runnable() {

            @Override
            public void run() {

                wordHintView.setVisibility(View.GONE);
                ArrayList<ThumbLineItem> itemList = new ArrayList<ThumbLineItem>();
                ThumbLineItem item;
                int size = wordList.size();
                for (int i = 0; i < size; i++) {
                    item = new ThumbLineItem((int) wordList.get(i).getStart(), (int) wordList.get(i).getEnd(), wordList.get(i).getId());
                    itemList.add(item);
                }
                thumbLine.setItems(itemList);
                seekTo(0);
                selectWordAt(0);
                thumbLine.setScrollOffset(previewScroll.getScrollX());
                if (GuideState.isInsertHintEnabled() && !landscape) {
                    TipAnimator.show(thumbLine, true, true, 120, true, thumbLine.getPadding(), new TipAnimator.AnimationEndCallback() {

                        @Override
                        public void onAnimationEnd() {
                            GuideState.disableInsertHint();
                        }
                    }, R.string.drag_thumb_for_insert_sp, 0.5);
                }
            }
        }, 150);
    }

    private void seekTo(int time) {
        // During creation every seek moves the new item's end, on the word and on the thumb line.
        if (currentWord != null && creatingWord) {
            currentWord.setEnd(time);
            thumbLine.updateItem(currentWord.getId(), (int) currentWord.getStart(), time);
        }
        updateWordViews(time);
        // The timeline is scrolled as an app scroll, so it does not seek the host again.
        seekTimeline(timeToX(time));// 滚动时间轴
        updateDuration(time);
    }

    private int timeToX(long time) {
        // Scales time by the thumb strip width per ms of video.
        return (int) (time * (thumbLine.getThumbWidth() / videoDuration));
    }

    private void resetPlayback() {
        // Shows the full length and scrolls to the end of the strip.
        updateDuration(videoDuration);
        seekTimeline((int) thumbLine.getThumbWidth());
        playStateIcon.setImageResource(R.drawable.btn_play);
    }

    private void seekTimeline(int offset) {
        previewScroll.scrollToPosition(offset, true);
    }

    public void setPlayIcon(int playIconId) {
        // Ignored while the panel is not shown.
        if (isShown()) {
            playStateIcon.setImageResource(playIconId);
        }
    }

    /**
     * @return 0:不处理 1：关闭特效面板 -1：关闭编辑菜单
     */
    public int exit() {
        // Closes the menu first, then the panel; an item never added to wordList loses its thumb
        // item.
        int res = 0;
        if (menuLayout.getVisibility() == View.VISIBLE) {
            if (selectedView != null) {
                if (findWordById(selectedView.getId()) == null) {
                    thumbLine.removeItem(selectedView.getId());
                }
                selectedView.recycle();
                selectedView = null;
                wordContainer.removeAllViews();
            }
            currentWord = null;
            hideMenu();
            if (styleAdapter != null)
                styleAdapter.clearChecked();
            creatingWord = false;
            res = -1;
        } else if (panelView.getVisibility() == View.VISIBLE) {
            // With no change and no drag, the panel closes; otherwise the user is asked to save or
            // discard.
            ArrayList<WordInfo> savedWords = EditorSession.getInstance().getWordEffects();
            if (SpecialUtils.isSameList(wordList, savedWords) && !modified) {
                closePanel();
                res = 1;
            } else {
                confirmDiscard();
            }
        } else {
            panelShown = false;
            res = 0;
        }
        return res;
    }

    private void confirmDiscard() {
        // Save writes the list to the session; discard reloads the session words and restores each
        // from savedWordList by index.
        DialogUtils.createConfirmDialog(context, "提示", "您尚未保存特效,确定要放弃吗?", "保存", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveWordList();
                panelCallback.onRefresh();
            }
        }, "放弃", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // false keeps the snapshot taken by show().
                loadWords(false);
                int size = wordList.size();
                for (int i = 0; i < size; i++) {
                    WordInfo info = wordList.get(i);
                    info.restore(savedWordList.get(i));
                }
                closePanel();
                dialog.dismiss();
                panelCallback.onRefresh();
            }
        }, false, null).show();
    }

    private void closePanel() {
        // A pending creation is committed first, then the panel returns to time 0, clears its
        // views and items and lets go of the adapter and thumbnails.
        modified = false;
        if (creatingWord) {// 保存最后的一个新建的字幕
            commitWord();
        }
        if (selectedView != null) {
            if (findWordById(selectedView.getId()) == null) {
                thumbLine.removeItem(selectedView.getId());
            }
        }
        updateDuration(0);// 还原
        seekTimeline(0);
        thumbLine.clearSelection();
        wordContainer.removeAllViews();
        panelView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_out));
        panelView.setVisibility(View.GONE);
        thumbLine.clearAll();
        panelShown = false;
        if (styleAdapter != null)
            styleAdapter.release();
        // After this, playback no longer moves the panel.
        host.removePlaybackListener(playerListener);
        thumbLine.recycle();
    }

    public void saveWordList() {
        // Does nothing while the panel is hidden; closePanel runs before the comparison.
        if (isShown()) {
            commitEdit(false);
            closePanel();
            ArrayList<WordInfo> savedList = EditorSession.getInstance().getWordEffects();
            boolean changed;
            if (savedList == null) {
                changed = true;
            } else {
                int savedSize = savedList.size();
                int size = wordList.size();
                // changed is true when the list differs from the saved one: a different size, no
                // words at all, or a word that has no equal in savedList. Only then is the session
                // list replaced.
                changed = size != savedSize || size == 0;
                // Example: three saved words and three in the list with one edited gives no equal
                // for that one, so changed becomes true.
                for (int i = 0; !changed && i < size; i++) {
                    if (!containsWord(wordList.get(i), savedList))
                        changed = true;
                }
            }
            if (changed) {
                EditorSession.getInstance().setWordEffects(wordList);
            }
        }
    }

    private boolean containsWord(WordInfo word, ArrayList<WordInfo> savedList) {
        // Uses WordInfo.equals against each saved word.
        boolean res = false;
        int size = savedList.size();
        for (int i = 0; i < size; i++) {
            WordInfo w = savedList.get(i);
            if (w.equals(word)) {
                res = true;
                break;
            }
        }
        return res;
    }

    public boolean isShown() {
        return panelShown;
    }

    private void onSaveClicked() {// 保存最后一次编辑或创建的特效
        // During creation the preview is dropped and playback starts from the item's start, so the
        // end follows playback until the button, now labeled "sure", is pressed.
        commitEdit(false);
        hideMenu();
        if (creatingWord) {
            if (selectedView != null) {
                wordContainer.removeView(selectedView);
                selectedView.recycle();
                selectedView = null;
            }
            host.seekTo((int) currentWord.getStart());
            play();
            addIcon.setImageResource(R.drawable.moremusic_save);

            addText.setText(R.string.sure);
        }
        if (selectedView != null) {
            selectedView.setEditing(false);
        }
    }

    private void hideMenu() {
        // Closing the menu replays the end of a scroll so views and buttons match the current
        // time.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_out));
            menuLayout.setVisibility(View.GONE);
            if (landscape) {
                panelCallback.onAddVisibilityChanged(false);
                addIcon.setVisibility(View.VISIBLE);
                addText.setVisibility(View.VISIBLE);
            }
            if (addLayout.getVisibility() != View.VISIBLE) {
                addLayout.setVisibility(View.VISIBLE);
            }
            scrollStateListener.onScrollEnd();
        }
        panelCallback.onVisibilityChanged(true);
    }

    private void commitEdit(boolean checkWord) {
        // checkWord is passed on as saveCurrentWord's finished flag and also clears the thumb
        // selection.
        if (selectedView != null) {
            saveCurrentWord(checkWord);
        }
        if (checkWord)
            thumbLine.clearSelection();
    }

    /**
     * Gap in ms added after a committed item before seeking.
     */
    private static final int PLAY_SPACING = 0;

    /**
     * The editor goes to the background: playback stops.
     */
    public void onPause() {
        if (isShown() && host.isPlaying()) {
            pause();
        }
    }

    /**
     * Back from the background: styles downloaded meanwhile show as such.
     */
    public void onResume() {
        refreshAdapter();
    }

    /**
     * The editor closes: the style grid and the thumbnails are let go.
     */
    public void release() {
        if (styleAdapter != null)
            styleAdapter.release();
        thumbLine.recycle();
    }

    public void setDownloading(boolean downloading) {
        // The flag is only set while the panel is shown, and cleared at any time. While it is
        // set, the save button shows a message instead of saving.
        if (isShown() || !downloading)
            this.downloading = downloading;
    }

}
