/*
 * Drives the editor's subtitle panel through a fixed call order: construct, call initLayout once,
 * then call show for each session. show copies the session's subtitles into wordList and registers
 * playerListener; playback progress and the user's timeline scrolls then move the playhead, redraw
 * the subtitles visible over the preview and update the add/edit buttons. openMenu sets
 * currentWord, currentView and creating; commit writes the edit back into wordList, and cancelEdit
 * discards it. A subtitle's id is reused as its WordRenderer's view id and its thumbnail-line item
 * id, so wordContainer.findViewById and the thumbLine calls locate a subtitle by id. save writes
 * wordList to EditorSession, and exit compares the two to decide whether to ask before closing.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.downfile.utils.IDownFileListener;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.adapter.SpecialStyleAdapter;
import com.rd.xpkuisdk.data.FontStore;
import com.rd.xpkuisdk.data.SubtitleStyleStore;
import com.rd.xpkuisdk.download.DownloadCache;
import com.rd.xpkuisdk.download.SubtitleDownloader;
import com.rd.xpkuisdk.layout.SubtitleLayoutCallback;
import com.rd.xpkuisdk.layout.SubtitleBatchBuilder;
import com.rd.xpkuisdk.model.TextStyle;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.xpkuisdk.ui.SizePicker;
import com.rd.xpkuisdk.ui.ThumbLineItem;
import com.rd.xpkuisdk.ui.ThumbLineListener;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.ui.TimeLine;
import com.rd.xpkuisdk.ui.WordRenderer;
import com.rd.xpkuisdk.utils.BackgroundRunner;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.SpecialUtils;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.utils.ToastUtils;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 字幕编辑: the editor's subtitle panel. A subtitle is added at the playhead, its text typed, its
 * style (downloaded when needed), font (likewise) and size chosen, moved on the preview with a
 * finger and in time on the thumbnail line, deleted, and the panel's subtitles saved to the
 * session; the subtitle builder (SubtitleBatchBuilder) makes the engine's pictures of them.
 * Downloads are announced with the broadcasts "sub_downLoaded" (subtitleReceiver) and
 * "TTF_downLoaded" (fontReceiver), with the item's "position".
 */
public class SubtitleEditManager {
    /**
     * Reports from the panel to the editor that owns it; onClosed is called only from the buttons
     * of exit's save dialog, while a direct close is signalled by exit returning 1.
     */
    public interface Callback {
        /** The number of subtitles changed. */
        void onCountChanged(int count);

        /** The panel closed after its subtitles were saved or given up. */
        void onClosed();

        /** false while a subtitle is edited. */
        void onExportVisibility(boolean visible);

        /** The editor's landscape layout is wanted (true) or its normal one. */
        void onLandscapeChanged(boolean landscape);

        /** In landscape: the edit menu opened (true) or closed. */
        void onAdjustLayout(boolean visible);
    }

    /** The shortest time left at the end of the video for a new subtitle, in ms. */
    private static final int MIN_LENGTH = 500;

    private final Callback callback;
    private final AudioEditHost host;
    private final View rightView;
    private final TextView centerTime;
    private final Context context;
    /**
     * Download and list-fetch results are posted through this main-looper handler before they
     * touch adapters or views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds one WordRenderer per subtitle visible at the playhead, each with its subtitle's id as
     * view id; show() replaces the container passed to the constructor.
     */
    private FrameLayout wordContainer;
    /**
     * Set by initLayout; decides whether the add/delete buttons and the time text come from the
     * panel or from the landscape views.
     */
    private boolean landscape;
    private View panelView;
    private View menuLayout;
    private View addLayout;
    private View hintView;
    private ImageView playIcon;
    private ImageView addIcon;
    private TextView addText;
    private TextView timeText;
    private View deleteButton;
    private EditText textInput;
    private GridView styleGrid;
    private ListView fontList;
    private TimeLine sizeLine;
    private SizePicker sizePicker;
    private LinearLayout sizeLayout;
    private LinearLayout mediaLine;
    private TimelineHorizontalScrollView timeline;
    private ThumbNailLine thumbLine;
    private SpecialStyleAdapter styleAdapter;
    private ArrayAdapter<String> fontAdapter;
    /**
     * Download percent of each font by its index in FontStore's list, with -1 meaning no download
     * is running; setFontProgress grows it on demand.
     */
    private final ArrayList<Integer> fontProgress = new ArrayList<Integer>();
    /**
     * The panel's working copy of the subtitles; it differs from the session until save().
     */
    private final ArrayList<WordInfo> wordList = new ArrayList<WordInfo>();
    /**
     * The subtitle open in the edit menu, or null. An existing subtitle is edited as a new
     * WordInfo built from it, so its entry in wordList stays unchanged until commit.
     */
    private WordInfo currentWord;
    /**
     * The edited subtitle's renderer; showWordsAt leaves it in place even when the playhead is
     * outside the subtitle's time.
     */
    private WordRenderer currentView;
    /**
     * True when currentWord is not yet in wordList; cancelEdit then removes its thumbnail item
     * instead of restoring it.
     */
    private boolean creating;
    private boolean shown;
    private boolean downloading;
    /**
     * Length of the edited video in ms, read in layoutTimeline.
     */
    private int duration;
    /**
     * Size of the preview container, taken in show(); positions and sizes are stored as fractions
     * of it. The 1024 values apply until show() runs.
     */
    private int previewWidth = 1024;
    private int previewHeight = 1024;

    public BroadcastReceiver subtitleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A position of -1 (missing extra) is ignored; the style is re-selected, now
            // downloaded, only while a subtitle is being edited.
            int position = intent.getIntExtra("position", -1);
            if (position != -1 && currentWord != null) {
                selectStyle(position);
            }
        }
    };

    public BroadcastReceiver fontReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("position", -1);
            // The list is refreshed even with no edit open, so the download mark and percent
            // disappear from the finished font.
            refreshFonts();
            if (position != -1 && currentWord != null) {
                selectFont(position);
            }
        }
    };

    /**
     * Registered in show() and removed in close(), so it acts only while the panel is open.
     */
    private final AudioEditHost.PlayerListener playerListener = new AudioEditHost.PlayerListener() {
        @Override
        public void onPrepared() {
        }

        @Override
        public void onCompletion() {
            setPlayIcon(R.drawable.edit_music_play);
        }

        @Override
        public void onProgress(int position, int duration) {
            // Keeps the timeline, the visible subtitles and the time text following playback.
            timeline.scrollToPosition(timeToX(position), true);
            showWordsAt(position);
            updateTime(position);
        }
    };

    /**
     * @param root       the editor's root view
     * @param host       the editor
     * @param rightView  the landscape buttons (edit_word_right)
     * @param centerTime the landscape time text
     */
    public SubtitleEditManager(View root, Callback callback, AudioEditHost host, FrameLayout wordContainer,
                               View rightView, TextView centerTime) {
        this.callback = callback;
        this.host = host;
        this.wordContainer = wordContainer;
        this.rightView = rightView;
        this.centerTime = centerTime;
        // The context is taken from the root view; wordContainer is replaced again in show().
        context = root.getContext();
    }

    /** Finds the panel's views in panel (edit_word_panel); in landscape its buttons in the right view. */
    public void initLayout(View panel, boolean landscape) {
        // Must run before show(), since every view field used elsewhere is found here.
        this.landscape = landscape;
        panelView = panel;
        // In landscape the add and delete buttons live in rightView and the time text is
        // centerTime; the rest of the panel is always searched in panel.
        View buttons = landscape ? rightView : panel;
        addIcon = (ImageView) buttons.findViewById(landscape ? R.id.add_special : R.id.add_subtitle);
        addText = (TextView) buttons.findViewById(landscape ? R.id.tv_add_special : R.id.tv_add_subtitle);
        deleteButton = buttons.findViewById(R.id.subtitle_del_item);
        timeText = landscape ? centerTime : (TextView) panel.findViewById(R.id.tvAddProgress);
        ((TextView) panel.findViewById(R.id.tvTitle)).setText(R.string.subtitle);
        panel.findViewById(R.id.ivSpFold).setVisibility(View.GONE);
        panel.findViewById(R.id.special_category).setVisibility(View.GONE);
        panel.findViewById(R.id.sp_font).setVisibility(View.VISIBLE);
        playIcon = (ImageView) panel.findViewById(R.id.ivPlayerState);
        addLayout = panel.findViewById(R.id.subtitle_add_layout);
        menuLayout = panel.findViewById(R.id.special_menu_layout);
        hintView = panel.findViewById(R.id.word_hint_view);
        textInput = (EditText) panel.findViewById(R.id.subtitle_text);
        textInput.setVisibility(View.VISIBLE);
        styleGrid = (GridView) panel.findViewById(R.id.special_style_gridview);
        fontList = (ListView) panel.findViewById(R.id.subtitle_font_list);
        sizeLine = (TimeLine) panel.findViewById(R.id.timeline_size);
        sizePicker = (SizePicker) panel.findViewById(R.id.subtitle_sizepicker);
        sizeLayout = (LinearLayout) panel.findViewById(R.id.subtitle_size_linearlayout);
        timeline = (TimelineHorizontalScrollView) panel.findViewById(R.id.priview_subtitle_line);
        mediaLine = (LinearLayout) panel.findViewById(R.id.subtitleline_media);
        thumbLine = (ThumbNailLine) panel.findViewById(R.id.subline_view);
        // refreshFonts returns early until this adapter exists.
        fontAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        fontList.setAdapter(fontAdapter);

        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the subtitle being edited if there is one, else the first one showing at
                // the playhead; the button does nothing when neither exists.
                WordInfo word = currentWord != null ? currentWord : wordAt(timeline.getProgress());
                if (word != null) {
                    deleteWord(word.getId());
                }
            }
        });
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play starts only while no subtitle is being edited; pausing is allowed at any
                // time.
                if (host.isPlaying()) {
                    pause();
                } else if (currentWord == null) {
                    // A playhead within 300 ms of the end counts as finished, so playback restarts
                    // from 0 instead of stopping at once.
                    if (Math.abs(host.getPlaybackPosition() - host.getDuration()) < 300) {
                        host.seekTo(0);
                    }
                    host.startPlayback();
                    setPlayIcon(R.drawable.edit_music_pause);
                }
            }
        });
        panel.findViewById(R.id.save_special).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a download runs, saving only shows a message and the edit stays open.
                if (downloading) {
                    DialogUtils.showMessage(context, "", context.getString(R.string.downloading), 0);
                } else {
                    commit();
                }
            }
        });
        ((RadioGroup) panel.findViewById(R.id.sp_rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        styleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectStyle(position);
            }
        });
        fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectFont(position);
            }
        });
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the preview text changes while typing; the WordInfo gets the text in commit
                // or selectStyle.
                if (currentView != null) {
                    currentView.setText(s.toString());
                }
            }
        });
        // All three scroll phases are handled the same way, so the player follows a drag
        // continuously.
        timeline.setScrollListener(new ScrollListener() {
            @Override
            public void onScrollBegin(View view, int x, int y, boolean appScroll) {
                onScrolled(appScroll);
            }

            @Override
            public void onScrollProgress(View view, int x, int y, boolean appScroll) {
                onScrolled(appScroll);
            }

            @Override
            public void onScrollEnd(View view, int x, int y, boolean appScroll) {
                onScrolled(appScroll);
            }
        });
        // The size line's scroll position is mapped to a word size by sizePicker in applySize.
        sizeLine.setScrollListener(new ScrollListener() {
            @Override
            public void onScrollBegin(View view, int x, int y, boolean appScroll) {
                applySize(x, appScroll);
            }

            @Override
            public void onScrollProgress(View view, int x, int y, boolean appScroll) {
                applySize(x, appScroll);
            }

            @Override
            public void onScrollEnd(View view, int x, int y, boolean appScroll) {
                applySize(x, appScroll);
            }
        });
        thumbLine.setListener(new ThumbLineListener() {
            @Override
            public void onItemsChanged() {
                // After items change on the thumbnail line, the visible subtitles are recomputed
                // for the current playhead.
                showWordsAt(timeline.getProgress());
            }

            @Override
            public void onItemClick(boolean selected, int itemId) {
                // Tapping an item pauses; it updates the edit/delete buttons only when no edit is
                // open.
                pause();
                WordInfo word = wordById(itemId);
                if (word != null && currentWord == null) {
                    updateButtons(word);
                }
            }

            @Override
            public void onItemMoved(int itemId, int start, int end) {
                pause();
                // Moving the edited subtitle's item changes the copy in currentWord, so cancelEdit
                // can restore the item from wordList; other moves change the wordList entry
                // directly.
                WordInfo word = currentWord != null && currentWord.getId() == itemId ? currentWord : wordById(itemId);
                if (word != null) {
                    word.setStart(start);
                    word.setEnd(end);
                }
            }
        });
    }

    /** Opens the panel on copies of the session's subtitles, shown over the preview in container. */
    public void show(FrameLayout container) {
        wordContainer = container;
        // The preview size used for every position fraction until the next show().
        previewWidth = container.getWidth();
        previewHeight = container.getHeight();
        wordList.clear();
        // Each session subtitle is reset, and a copy of it goes into wordList, so edits here reach
        // the session only through save().
        for (WordInfo word : EditorSession.getInstance().getSubtitles()) {
            word.resetEditState();
            wordList.add(word.copy());
        }
        shown = true;
        panelView.setVisibility(View.VISIBLE);
        panelView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_in));
        menuLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.VISIBLE);
        if (landscape) {
            centerTime.setVisibility(View.VISIBLE);
        }
        setPlayIcon(R.drawable.edit_music_play);
        // Removed again in close().
        host.addPlaybackListener(playerListener);
        // The panel always opens at time 0; layoutTimeline scrolls the timeline there too.
        host.seekTo(0);
        layoutTimeline(host.getEditor());
        styleAdapter = new SpecialStyleAdapter(context, true);
        styleGrid.setAdapter(styleAdapter);
        refreshFonts();
        // The lists are fetched when either the style list or the font list is empty.
        if (styleAdapter.getCount() == 0 || FontStore.getInstance().getFonts().isEmpty()) {
            fetchLists();
        }
        // The time text, visible subtitles and buttons start out matching time 0.
        updateTime(0);
        showWordsAt(0);
        updateButtons(wordAt(0));
    }

    public boolean isEditing() {
        return shown;
    }

    /**
     * Back: closes the edit menu (-1), or the panel when nothing is unsaved (1), else asks whether to
     * save (0; the answer closes the panel and tells onClosed).
     */
    public int exit() {
        // 0 is also returned when the panel is not open, so the caller handles back itself.
        if (!shown) {
            return 0;
        }
        if (menuLayout.getVisibility() == View.VISIBLE) {
            cancelEdit();
            return -1;
        }
        // Nothing unsaved: the panel closes at once and the caller is told through the return
        // value, not through onClosed.
        if (SpecialUtils.isSameList(wordList, EditorSession.getInstance().getSubtitles())) {
            close();
            return 1;
        }
        DialogUtils.createConfirmDialog(context, "提示", "您尚未保存字幕,确定要放弃吗?", "保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // save() commits any open edit before close(), because close() would otherwise
                // discard it.
                save();
                close();
                callback.onClosed();
            }
        }, "放弃", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                close();
                // Giving up puts the session's own subtitle objects, not copies, back into
                // wordList.
                wordList.clear();
                wordList.addAll(EditorSession.getInstance().getSubtitles());
                callback.onClosed();
            }
        }, false, null).show();
        return 0;
    }

    /** Keeps the panel's subtitles (the one being edited too) in the session; 1 when the panel is open. */
    public int save() {
        if (!shown) {
            return 0;
        }
        // The open edit is committed first so that it is included.
        if (currentWord != null) {
            commit();
        }
        // The session is written only when the lists differ.
        if (!SpecialUtils.isSameList(wordList, EditorSession.getInstance().getSubtitles())) {
            EditorSession.getInstance().setSubtitles(wordList);
        }
        return 1;
    }

    public void setPlayIcon(int drawable) {
        if (shown) {
            playIcon.setImageResource(drawable);
        }
    }

    /** While set (the panel open), completing an edit only says that a download runs. */
    public void setDownloading(boolean downloading) {
        // The flag can be switched on only while the panel is open, but it can always be switched
        // off.
        if (shown || !downloading) {
            this.downloading = downloading;
        }
    }

    public void onPause() {
        if (shown && host.isPlaying()) {
            pause();
        }
    }

    /** Downloads that ended meanwhile show as such. */
    public void onResume() {
        if (shown) {
            // Refreshing picks up styles and fonts whose downloads ended while the editor was
            // paused.
            styleAdapter.refresh();
            refreshFonts();
        }
    }

    /** The editor closes: the style grid and the thumbnails are let go. */
    public void release() {
        // Null checks cover an editor that closes before initLayout or show ever ran.
        if (styleAdapter != null) {
            styleAdapter.release();
        }
        if (thumbLine != null) {
            thumbLine.recycle();
        }
    }

    /** The engine's pictures of the session's subtitles as they were last made, at the video's size. */
    public ArrayList<SubtitleEffectsObject> buildSubtitles(int width, int height) {
        // Built from wordList with the preview size that its fractions refer to; each call makes a
        // new builder.
        return new SubtitleBatchBuilder(context, wordList, previewWidth, previewHeight).buildEffects(width, height);
    }

    /** Makes the engine's pictures of the session's subtitles at the video's size (off the main thread). */
    public void loadSubtitles(int width, int height, SubtitleLayoutCallback callback) {
        // Like buildSubtitles, but the result is delivered through the callback.
        new SubtitleBatchBuilder(context, wordList, previewWidth, previewHeight).layout(width, height, callback);
    }

    private void layoutTimeline(EnhanceVideoEditor editor) {
        duration = editor.getDuration();
        // Half the screen width is used as padding on both sides, so the first and last thumbnails
        // can each scroll to the middle of the screen.
        int half = CoreUtils.getMetrics().widthPixels / 2;
        timeline.setStartPadding(half);
        // buildThumbs returns the thumbnails' width and height in pixels.
        int[] size = thumbLine.buildThumbs(editor, half);
        timeline.setContentWidth(size[0]);
        timeline.setDuration(duration);
        int padding = thumbLine.getPadding();
        // The thumbnail line's own padding is added to its width and taken off its margins. With
        // half = 540, width 3000 and padding 20, the line is 3040 wide with margins of 520, and
        // mediaLine is 3040 + 1040 = 4080 wide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size[0] + padding * 2, size[1]);
        params.setMargins(half - padding, 0, half - padding, 0);
        thumbLine.setLayoutParams(params);
        mediaLine.setLayoutParams(new FrameLayout.LayoutParams(params.width + params.leftMargin + params.rightMargin, params.height));
        thumbLine.setEndOffset(half * 2);
        // One movable, selectable item for each subtitle, using the subtitle's id and text.
        ArrayList<ThumbLineItem> items = new ArrayList<ThumbLineItem>();
        for (WordInfo word : wordList) {
            ThumbLineItem item = new ThumbLineItem((int) word.getStart(), (int) word.getEnd(), word.getId());
            item.text = word.getText();
            items.add(item);
        }
        thumbLine.setItems(items);
        thumbLine.setItemMovable(true);
        thumbLine.setItemSelectable(true);
        hintView.setVisibility(View.GONE);
        timeline.scrollToPosition(0, true);
    }

    private int timeToX(int time) {
        // Maps ms to pixels in proportion to the thumbnail width, multiplying in long to avoid
        // overflow: time 2500 with width 3000 and duration 10000 gives 750. A duration of 0 gives
        // 0 instead of dividing by zero.
        return duration > 0 ? (int) ((long) time * (int) thumbLine.getThumbWidth() / duration) : 0;
    }

    private void onScrolled(boolean appScroll) {
        // Scrolls reported as appScroll are ignored, so only the user's own drags seek the player.
        if (!shown || appScroll) {
            return;
        }
        int time = timeline.getProgress();
        thumbLine.setScrollOffset(timeline.getScrollX());
        // pause() here only resets the host's and the panel's play icons before seeking.
        pause();
        host.seekTo(time);
        showWordsAt(time);
        updateTime(time);
        // The buttons follow the playhead only when no edit is open.
        if (currentWord == null) {
            updateButtons(wordAt(time));
        }
    }

    private void updateTime(int time) {
        // Landscape uses TimeFormat.format and portrait uses formatDuration.
        timeText.setText(landscape ? TimeFormat.format(time) : TimeFormat.formatDuration(time));
    }

    private void pause() {
        // Asks the host to update its play icon and shows the play icon in the panel.
        host.updatePlayIcon();
        setPlayIcon(R.drawable.edit_music_play);
    }

    private void updateButtons(WordInfo word) {
        // With a subtitle at hand the add button becomes edit, delete appears and the item is
        // selected on the thumbnail line; with null everything reverts to add.
        if (word != null) {
            addIcon.setImageResource(R.drawable.subtitle_edit_p);
            addText.setText(R.string.subtitle_edit);
            deleteButton.setVisibility(View.VISIBLE);
            thumbLine.selectItem(word.getId());
        } else {
            addIcon.setImageResource(R.drawable.add_special_btn);
            addText.setText(R.string.subtitle_add);
            deleteButton.setVisibility(View.GONE);
            thumbLine.clearSelection();
        }
    }

    /** The first subtitle showing at the time. */
    private WordInfo wordAt(int time) {
        // Bounds are inclusive and list order decides overlaps: a subtitle from 1000 to 3000
        // matches at both 1000 and 3000, and an earlier entry wins over a later one covering the
        // same time.
        for (WordInfo word : wordList) {
            if (word.getStart() <= time && time <= word.getEnd()) {
                return word;
            }
        }
        return null;
    }

    private WordInfo wordById(int id) {
        int index = indexOf(id);
        return index >= 0 ? wordList.get(index) : null;
    }

    private int indexOf(int id) {
        // A linear search by id; -1 means the id is not in wordList.
        for (int i = 0; i < wordList.size(); i++) {
            if (wordList.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** Shows the subtitles of the time over the preview (the one being edited stays). */
    private void showWordsAt(int time) {
        // Views are found by subtitle id: a visible subtitle without a view gets one, and a view
        // outside its time is removed unless it is the one being edited. For the edited subtitle,
        // the lookup finds currentView, so no duplicate is added.
        for (WordInfo word : wordList) {
            View view = wordContainer.findViewById(word.getId());
            boolean showing = word.getStart() <= time && time <= word.getEnd();
            if (showing && view == null) {
                wordContainer.addView(createView(word));
            } else if (!showing && view != null && view != currentView) {
                removeView(view);
            }
        }
    }

    private void removeView(View view) {
        // The renderer is recycled after it leaves the container, so a removed view must not be
        // reused.
        wordContainer.removeView(view);
        ((WordRenderer) view).recycle();
    }

    private WordRenderer createView(WordInfo word) {
        // The style, when known, supplies the defaults for font and color and gives the first
        // frame's path.
        WordGroup style = SubtitleStyleStore.getInstance().getGroup(word.getStyleId());
        TextStyle textStyle = style != null ? style.getTextStyle() : null;
        // Font resolution order: the subtitle's own font, else the style's font, else null.
        String font = !TextUtils.isEmpty(word.getFont()) ? word.getFont() : textStyle != null ? textStyle.getFont() : null;
        // A text color of -1 means none was set, so the style's color is used, else white.
        int color = word.getTextColor() != -1 ? word.getTextColor() : textStyle != null ? textStyle.getTextColor() : Color.WHITE;
        String frame = style != null && style.frames.size() > 0 ? style.frames.valueAt(0).path : null;
        // The stored center is a pair of fractions: [0.5, 0.8] on a 1080×608 preview gives (540,
        // 486).
        Point center = new Point((int) (word.getCenter()[0] * previewWidth), (int) (word.getCenter()[1] * previewHeight));
        WordRenderer view = new WordRenderer(context, word.getText(), font, color, word.getStrokeColor(), word.getStrokeWidth(),
                new Point(previewWidth, previewHeight), center, word.getShadowColor(), word.getFramePath(), style, frame);
        view.setWordSize(word.getWordSize());
        view.setId(word.getId());
        view.setOnWordClickListener(new WordRenderer.OnWordClickListener() {
            @Override
            public void onWordClick(WordRenderer view) {
                WordInfo clicked = wordById(view.getId());
                // A tap opens an edit only when none is open, and it edits a copy of the subtitle.
                if (currentWord == null && clicked != null) {
                    pause();
                    openMenu(new WordInfo(clicked), false);
                }
            }
        });
        view.setOnDeleteListener(new WordRenderer.OnDeleteListener() {
            @Override
            public void onDelete(WordRenderer view) {
                deleteWord(view.getId());
            }
        });
        return view;
    }

    /** Adds a subtitle at the playhead, or edits the one showing there. */
    private void onAddClick() {
        pause();
        // Until the style list is loaded, adding only shows a network or downloading notice and
        // starts the fetch again.
        if (styleAdapter.getCount() == 0) {
            if (CoreUtils.checkNetworkInfo(context) == 0) {
                ToastUtils.showToast(context, R.string.please_check_network);
            } else {
                DialogUtils.showMessage(context, "", context.getString(R.string.resdownloading), 0);
            }
            fetchLists();
            return;
        }
        int time = timeline.getProgress();
        WordInfo showing = wordAt(time);
        // When the playhead is on a subtitle, that subtitle (as a copy) is edited instead of a new
        // one being added.
        if (showing != null) {
            openMenu(new WordInfo(showing), false);
            return;
        }
        // At least MIN_LENGTH must remain: with a duration of 10000, a playhead at 9600 is past
        // 9500 and is refused.
        if (time > duration - MIN_LENGTH) {
            ToastUtils.showToast(context, "时间区域太短无法添加字幕!");
            return;
        }
        WordInfo word = new WordInfo();
        word.setId(DialogUtils.generateId());
        word.setStart(time);
        // The default length comes from SpecialUtils and is cut at the video's end; for example, a
        // default of 2000 at time 9000 in a 10000 video ends at 10000.
        word.setEnd(Math.min(time + SpecialUtils.getDefaultDuration(duration), duration));
        // The item is added before the edit opens; cancelEdit removes it again when creating is
        // true.
        thumbLine.addItem(time, (int) word.getEnd(), "", word.getId());
        openMenu(word, true);
        // once the grid shows, so that a style to download has its cell
        styleGrid.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Applies, or starts downloading, the style that openMenu checked for this
                // subtitle.
                selectStyle(styleAdapter.getChecked());
            }
        }, 100);
    }

    private void openMenu(WordInfo word, boolean isNew) {
        currentWord = word;
        creating = isNew;
        View old = wordContainer.findViewById(word.getId());
        // The subtitle's plain view is replaced by an editing renderer with the same id.
        if (old != null) {
            removeView(old);
        }
        currentView = createView(word);
        currentView.setEditing(true);
        wordContainer.addView(currentView);
        textInput.setText(word.getText());
        menuLayout.setVisibility(View.VISIBLE);
        menuLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_in));
        addLayout.setVisibility(View.GONE);
        // Export is hidden for as long as the edit menu is open; closeMenu shows it again.
        callback.onExportVisibility(false);
        if (landscape) {
            callback.onAdjustLayout(true);
        }
        // The grid's checked cell follows the subtitle's style.
        styleAdapter.setChecked(styleAdapter.indexOfStyle(word.getStyleId()));
        thumbLine.selectItem(word.getId());
        ((RadioGroup) panelView.findViewById(R.id.sp_rg)).check(R.id.sp_style);
    }

    private void closeMenu() {
        // Clearing currentView before showWordsAt lets a committed view be kept or removed by time
        // like any other, and lets the original of a cancelled edit be re-added.
        currentWord = null;
        currentView = null;
        creating = false;
        menuLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.VISIBLE);
        callback.onExportVisibility(true);
        if (landscape) {
            callback.onAdjustLayout(false);
        }
        styleAdapter.clearChecked();
        int time = timeline.getProgress();
        showWordsAt(time);
        updateButtons(wordAt(time));
    }

    /** Keeps the edited subtitle as it shows: text, time, place and size. */
    private void commit() {
        if (currentWord == null) {
            return;
        }
        WordInfo word = currentWord;
        word.setText(textInput.getText().toString());
        // The position and size are read from the renderer before the menu closes.
        takeGeometry(word, currentView);
        // The times are taken from the thumbnail item, where the user may have moved them during
        // the edit.
        int[] times = thumbLine.getItemTime(word.getId());
        if (times != null) {
            word.setStart(times[0]);
            word.setEnd(times[1]);
        }
        int index = indexOf(word.getId());
        // An existing subtitle is replaced in place; a new one is appended, and only then does the
        // count change.
        if (index >= 0) {
            wordList.set(index, word);
        } else {
            wordList.add(word);
            callback.onCountChanged(wordList.size());
        }
        // The thumbnail item is synced with the final times and labelled with the text.
        thumbLine.updateItem(word.getId(), (int) word.getStart(), (int) word.getEnd());
        thumbLine.setItemText(word.getId(), word.getText());
        currentView.setEditing(false);
        closeMenu();
    }

    /** The view's place and size, as fractions of the preview. */
    private void takeGeometry(WordInfo word, WordRenderer view) {
        Point center = view.getCenter();
        // Pixels become fractions of the preview: a center of (540, 486) on 1080×608 is stored as
        // [0.5, 0.8].
        word.setCenter(new float[]{(float) center.x / previewWidth, (float) center.y / previewHeight});
        word.setWordSize(view.getWordSize());
        word.setLeftRatio((double) view.getLeft() / previewWidth);
        word.setTopRatio((double) view.getTop() / previewHeight);
        word.setWidthRatio((double) view.getWidth() / previewWidth);
        word.setHeightRatio((double) view.getHeight() / previewHeight);
        word.setWordWidth(view.getWordWidth());
        word.setWordHeight(view.getWordHeight());
        word.setTextSize(view.getTextSize());
        word.setTextGravity(view.getTextGravity());
    }

    /** Gives the edit up: a new subtitle goes, an edited one shows as it was. */
    private void cancelEdit() {
        // A new subtitle's item is removed; an edited subtitle's item goes back to the times of
        // its unchanged wordList entry.
        if (creating) {
            thumbLine.removeItem(currentWord.getId());
        } else {
            WordInfo word = wordById(currentWord.getId());
            if (word != null) {
                thumbLine.updateItem(word.getId(), (int) word.getStart(), (int) word.getEnd());
            }
        }
        // The edited renderer goes, and closeMenu's showWordsAt re-adds the original if it is
        // visible.
        removeView(currentView);
        closeMenu();
    }

    private void deleteWord(int id) {
        // Deleting the subtitle being edited closes the menu without committing it.
        if (currentWord != null && currentWord.getId() == id) {
            removeView(currentView);
            closeMenu();
        }
        View view = wordContainer.findViewById(id);
        if (view != null) {
            removeView(view);
        }
        thumbLine.removeItem(id);
        int index = indexOf(id);
        // A new subtitle under edit is not in wordList yet, so deleting it leaves the count
        // unchanged.
        if (index >= 0) {
            wordList.remove(index);
            callback.onCountChanged(wordList.size());
        }
        // The buttons now match whatever is left at the playhead.
        updateButtons(wordAt(timeline.getProgress()));
    }

    private void close() {
        // An open edit is discarded, not committed.
        if (currentWord != null) {
            cancelEdit();
        }
        for (WordInfo word : wordList) {
            View view = wordContainer.findViewById(word.getId());
            if (view != null) {
                removeView(view);
            }
        }
        shown = false;
        panelView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.editor_preview_slide_out));
        panelView.setVisibility(View.GONE);
        if (landscape) {
            centerTime.setVisibility(View.GONE);
        }
        // The thumbnails are emptied and recycled, and the style adapter is released; the next
        // show() builds them again.
        thumbLine.clearAll();
        thumbLine.recycle();
        host.removePlaybackListener(playerListener);
        styleAdapter.release();
    }

    private void showTab(int checkedId) {
        styleGrid.setVisibility(checkedId == R.id.sp_style ? View.VISIBLE : View.GONE);
        fontList.setVisibility(checkedId == R.id.sp_font ? View.VISIBLE : View.GONE);
        sizeLine.setVisibility(checkedId == R.id.sp_size ? View.VISIBLE : View.GONE);
        // Only with a subtitle under edit does the size tab lay out the picker between equal
        // paddings and scroll to the current size.
        if (checkedId == R.id.sp_size && currentView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePicker.getPickerWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(sizeLine.getStartPadding(), 0, sizeLine.getStartPadding(), 0);
            sizePicker.setLayoutParams(params);
            sizeLayout.setLayoutParams(new FrameLayout.LayoutParams(params.width + 2 * sizeLine.getStartPadding(), params.height));
            final int x = sizePicker.getPosition(currentView.getWordSize());
            // The scroll is posted so that it runs after the new layout params take effect.
            sizeLine.post(new Runnable() {
                @Override
                public void run() {
                    sizeLine.scrollToPosition(x, true);
                    // getSize returns the word size at index 0 and the shown value at index 1,
                    // printed with two decimals.
                    sizeLine.setText(String.format("%.2f", sizePicker.getSize(x)[1]));
                }
            });
        }
    }

    private void applySize(int x, boolean appScroll) {
        // Only the user's drags on the size line change the size.
        if (!appScroll && currentView != null) {
            double[] size = sizePicker.getSize(x);
            currentView.setWordSize((float) size[0]);
            sizeLine.setText(String.format("%.2f", size[1]));
        }
    }

    /** Applies a downloaded style to the edited subtitle, else downloads it. */
    private void selectStyle(int position) {
        WordGroup style = styleAdapter.getStyleAt(position);
        if (style == null || currentWord == null) {
            return;
        }
        if (style.downloaded) {
            // The place and size are captured before the renderer is rebuilt, so they survive the
            // style change.
            takeGeometry(currentWord, currentView);
            // A new subtitle without a style yet (style id 0) moves to the style's default center.
            if (creating && currentWord.getStyleId() == 0) {
                currentWord.setCenter(style.defaultCenter.clone());
            }
            currentWord.setStyleId(style.id);
            TextStyle textStyle = style.getTextStyle();
            if (textStyle != null) {
                currentWord.setOutline(textStyle.getStrokeColor(), textStyle.getStrokeWidth(), textStyle.getShadowColor());
            }
            // The typed text is kept, because the rebuilt renderer is created from the WordInfo.
            currentWord.setText(textInput.getText().toString());
            removeView(currentView);
            currentView = createView(currentWord);
            currentView.setEditing(true);
            wordContainer.addView(currentView);
            styleAdapter.setChecked(position);
        } else {
            // The cell is found by its offset from the first visible cell; when it is scrolled out
            // of view getChildAt returns null and no download starts.
            View cell = styleGrid.getChildAt(position - styleGrid.getFirstVisiblePosition());
            if (cell != null) {
                styleAdapter.downloadStyle(position, (ImageView) cell.findViewById(R.id.ttf_state),
                        (CircleProgressBarView) cell.findViewById(R.id.ttf_pbar));
            }
        }
    }

    /** Applies a downloaded font to the edited subtitle, else downloads it. */
    private void selectFont(final int position) {
        final ArrayList<FontStore.Font> fonts = FontStore.getInstance().getFonts();
        // Positions past the end of the font list, or a call with no edit open, are ignored.
        if (position >= fonts.size() || currentWord == null) {
            return;
        }
        final FontStore.Font font = fonts.get(position);
        // A font with a path is already on the device and is applied at once.
        if (font.path != null) {
            currentWord.setFont(font.path);
            currentView.setFontPath(font.path);
            return;
        }
        // The download id is the URL's hash code; each callback posts its UI work to the
        // main-thread handler.
        SubtitleDownloader.getInstance().download(font.url.hashCode(), font.url, "ttf", new IDownFileListener() {
            @Override
            public void onProgress(long id, final int percent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setFontProgress(position, percent);
                    }
                });
            }

            @Override
            public void Canceled(long id) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setFontProgress(position, -1);
                    }
                });
            }

            @Override
            public void Finished(long id, String path) {
                // The file is renamed to the font's name plus .ttf in the font directory, and the
                // path is recorded only when the rename succeeds.
                File file = new File(FontStore.getDirectory(), font.name + ".ttf");
                if (new File(path).renameTo(file)) {
                    FontStore.getInstance().setPath(font, file.getPath());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setFontProgress(position, -1);
                        // The broadcast is limited to this app's package, and fontReceiver
                        // re-selects the font by position.
                        context.sendBroadcast(new Intent("TTF_downLoaded").setPackage(context.getPackageName())
                                .putExtra("position", position));
                    }
                });
            }
        });
        // 0% shows as soon as the download starts.
        setFontProgress(position, 0);
    }

    private void setFontProgress(int position, int percent) {
        // The list is padded with -1 up to the position: with size 2 and position 4, three entries
        // are added before index 4 is set.
        while (fontProgress.size() <= position) {
            fontProgress.add(-1);
        }
        fontProgress.set(position, percent);
        refreshFonts();
    }

    /** The fonts' names, with the progress of those downloading and a mark on those to download. */
    private void refreshFonts() {
        if (fontAdapter == null) {
            return;
        }
        ArrayList<FontStore.Font> fonts = FontStore.getInstance().getFonts();
        fontAdapter.clear();
        for (int i = 0; i < fonts.size(); i++) {
            int percent = i < fontProgress.size() ? fontProgress.get(i) : -1;
            // A font on the device shows its bare name; otherwise a percent such as " 35%" is
            // shown while downloading, else " ↓".
            String state = fonts.get(i).path != null ? "" : percent >= 0 ? " " + percent + "%" : " ↓";
            fontAdapter.add(fonts.get(i).name + state);
        }
    }

    /** Fetches the subtitle styles' and the fonts' lists, and the styles' icons the device lacks. */
    private void fetchLists() {
        final String server = XpkSdk.getXpksdkService().getUIConfig().contentServerUrl;
        BackgroundRunner.execute(new Runnable() {
            @Override
            public void run() {
                // Both lists are fetched off the main thread; a null result leaves that store
                // untouched.
                final String styles = DownloadCache.getText(server + "subtitle/list.json");
                final String fonts = DownloadCache.getText(server + "font/list.json");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // update returns the URL of the style icons to download, or null.
                        String icons = styles != null ? SubtitleStyleStore.getInstance().update(styles) : null;
                        if (fonts != null) {
                            FontStore.getInstance().update(fonts);
                        }
                        // The adapter is null before the first show().
                        if (styleAdapter != null) {
                            styleAdapter.reload();
                        }
                        refreshFonts();
                        if (icons != null) {
                            downloadIcons(icons);
                        }
                    }
                });
            }
        });
    }

    private void downloadIcons(String url) {
        SubtitleDownloader.getInstance().download(url.hashCode(), url, "zip", new IDownFileListener() {
            @Override
            public void onProgress(long id, int percent) {
            }

            @Override
            public void Canceled(long id) {
            }

            @Override
            public void Finished(long id, String path) {
                try {
                    // The zip is unpacked into the style directory and then deleted; on an
                    // IOException the method returns without refreshing the grid.
                    DirectoryUtils.unzip(path, SubtitleStyleStore.getDirectory());
                    new File(path).delete();
                } catch (IOException e) {
                    return;
                }
                if (styleAdapter != null) {
                    styleAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
