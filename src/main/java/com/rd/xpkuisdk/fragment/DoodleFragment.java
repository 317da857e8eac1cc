/*
 * Drives the doodle and mosaic editing screen: the user draws over the video in a host-supplied
 * DrawingView, saves the drawing as a PNG, and places it on the timeline as a timed overlay. The
 * host activity must implement AudioEditHost, since onAttach casts to it and every playback, seek
 * and refresh call goes through it. Doodles live in doodleEntities keyed by entity id; the effects
 * list that getDoodles exposes is derived from that map, either by appending one saved doodle or
 * by a full rebuild in updateEffects. Timeline scrolling seeks playback, and playback progress
 * scrolls the timeline, both through the thumbSize-based time/pixel conversions. setDrawingView
 * must be called before the add button is used, because addEffect and saveDoodleImage use
 * drawingView without a null check.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.AudioEditHost;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.model.DoodleEntity;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.ui.DrawingView;
import com.rd.xpkuisdk.ui.ThumbLineListener;
import com.rd.xpkuisdk.ui.ThumbNailLine;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollListener;
import com.rd.xpkuisdk.videoeditor.widgets.ScrollStateListener;
import com.rd.xpkuisdk.videoeditor.widgets.TimelineHorizontalScrollView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 涂鸦特效的界面
 */
public class DoodleFragment extends BaseDoodleFragment {
    /** 媒体列表 */
    private ArrayList<MediaObject> mediaObjects = new ArrayList<MediaObject>();
    private LinearLayout settingLayout;
    private DrawingView drawingView;
    private SeekBar paintSizeSeekBar;
    private LinearLayout subtitleLineMedia;
    private RadioGroup mosaicMenuGroup;
    private RadioGroup paintEraserGroup;
    private RadioButton paintRadioButton;
    private RadioButton eraserRadioButton;
    /** 缩略图尺寸 */
    private int[] thumbSize = null;
    private ImageView mosaicPreviousButton;
    private ImageView mosaicNextButton;
    private ImageView mosaicPaintImage;
    private ImageView mosaicCancelButtonView;
    private ImageView mosaicDoneButton;
    /**
     * Set from the activity in onAttach; it is cleared in onDestroy together with the playback
     * listener.
     */
    private AudioEditHost audioEditHost;
    // 总时长
    private int totalDuration = 10000;
    // 当前时间
    private TextView currentTimeView;
    private ImageView playerStateView;
    private TextView addDoodleTextView;
    private TextView deleteTextView;
    // 涂鸦滤镜列表
    private List<SubtitleEffectsObject> effects = new ArrayList<SubtitleEffectsObject>();
    /**
     * Keyed by DoodleEntity.getId(). While editing, it also holds the doodle being drawn, which
     * has no image path until saveDoodleImage stores one.
     */
    private Map<Integer, DoodleEntity> doodleEntities = new HashMap<Integer, DoodleEntity>();
    /**
     * Id of the doodle opened by the last addEffect; cancel, save and timeline insertion all act
     * on this key.
     */
    private int currentEntityId = 0;
    // time line
    private ThumbNailLine thumbNailLine;
    /**
     * Kept so that onDestroy can unregister the same instance that was added in
     * initPlayerListener.
     */
    private AudioEditHost.PlayerListener playerListener;
    private TimelineHorizontalScrollView timelineScrollView;
    private LinearLayout normalLayout;
    // 当前特效的的序号
    private int currentEffectIndex = -1;
    /**
     * Reused holder for the mosaic preview image's layout params; setPaintSize rewrites its width
     * and height.
     */
    private RelativeLayout.LayoutParams paintLayoutParams;
    /**
     * Preview size in pixels, always seek bar progress plus 20.
     */
    private int paintSize;

    // wether to edit
    private boolean editing = false;

    /**
     * The cast throws ClassCastException if the activity does not implement AudioEditHost. Because
     * onAttach runs before onCreate, the host is set before initPlayerListener uses it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        audioEditHost = (AudioEditHost) activity;
    }

    /**
     * Receives events from the thumbnail line. Item ids there are the doodle entity ids (see
     * addEffectToTimeline), so they index doodleEntities directly.
     */
    private ThumbLineListener thumbLineListener = new ThumbLineListener() {

        @Override
        public void onItemsChanged() {
            // Rebuilds the effects list from the map and refreshes the host's media.
            updateEffects();
        }

        @Override
        public void onItemClick(boolean selected, int itemId) {
            Log.d("--DoodleFragment-->", "ISubtitleThumbNailListener.onCheckItem");
            Log.d("--DoodleFragment-->", "id = " + itemId);
            // Only changes the selection on the line; currentEffectIndex, which delete uses, is
            // not touched here.
            thumbNailLine.selectItem(itemId);
        }

        // 更新doodleEntities
        @Override
        public void onItemMoved(int id, int start, int end) {
            Log.d("--DoodleFragment-->", "ISubtitleThumbNailListener.updateThumb");
            Log.i("--DoodleFragment-->", "id = " + id);
            Log.i("--DoodleFragment-->", "start = " + start);
            Log.i("--DoodleFragment-->", "end = " + end);
            // Only the entity's times change here; the effects list keeps the old range until
            // updateEffects rebuilds it, for example from onItemsChanged.
            doodleEntities.get(id).setStartTime(start);
            doodleEntities.get(id).setEndTime(end);
        }
    };

    /**
     *
     * 初始化AudioPlayerListener
     *
     */
    private void initPlayerListener() {
        // Progress moves the timeline under the centre cursor and updates the time label;
        // completion resets the play icon.
        playerListener = new AudioEditHost.PlayerListener() {
            @Override
            public void onProgress(int position, int time) {
                if (thumbSize != null) // the timeline is built 200 ms after the view
                    seekToTime(position);
                // 给出时间提示
                currentTimeView.setText(TimeFormat.format(position, true, true));
            }

            @Override
            public void onPrepared() {

            }

            @Override
            public void onCompletion() {
                // Restores the play icon because playback has stopped on its own.
                playerStateView.setImageResource(R.drawable.btn_play);
            }
        };
        // Registered in onCreate, before any views exist. The listener touches currentTimeView,
        // so progress callbacks are expected only after onCreateView.
        audioEditHost.addPlaybackListener(playerListener);
        // Read once. It drives timeToPixel, pixelToTime and the end time of every new doodle, so a
        // later change in the host's duration is not picked up here.
        totalDuration = audioEditHost.getDuration();
    }

    /**
     * 滚动到该时间对应的位置
     *
     * @param newPosition
     */
    private void seekToTime(int newPosition) {
        // Converts milliseconds to a scroll offset, so the timeline position matching the time
        // sits at the start padding.
        newPosition = timeToPixel(newPosition);
        scrollToPixel(newPosition);
    }

    /**
     * 滚动到指定位置
     *
     * @param pos
     */
    private void scrollToPixel(int pos) {
        // Scrolls the timeline view; the scroll listener then receives appScroll callbacks, which
        // do not seek playback back.
        timelineScrollView.scrollToPosition(pos, true);
    }

    /**
     * 时间转换成像素
     *
     * @param time
     * @return
     */
    private int timeToPixel(long time) {
        // Linear scale from time to thumbnail width. Example: width 2000 px, duration 10000 ms,
        // time 2500 → 2000 × 2500 / 10000 = 500 px. Because time is a long, the product is
        // computed in long arithmetic.
        return (int) (thumbSize[0] * time / totalDuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the player listener as soon as the fragment exists, while the host is already
        // known from onAttach.
        initPlayerListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the fragment container does not apply the layout's root
        // layout params.
        View rootView = inflater.inflate(R.layout.fragment_doodle_layout, null);
        initViews(rootView);
        return rootView;
    }

    /**
     * 设置当前drawing view
     *
     * @param drawingView
     */
    public void setDrawingView(DrawingView drawingView) {
        // The view belongs to the host; this fragment only shows or hides it and forwards paint,
        // eraser, undo, redo, reset and stroke width to it.
        this.drawingView = drawingView;
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        // Starts host playback and switches the local button to the pause icon.
        audioEditHost.startPlayback();
        playerStateView.setImageResource(R.drawable.btn_pause);
    }

    /**
     * 暂停播放
     */
    private void pausePlayback() {
        // Delegates to the host's updatePlayIcon and then shows the play icon on the local button.
        audioEditHost.updatePlayIcon();
        playerStateView.setImageResource(R.drawable.btn_play);
    }

    /**
     * Looks up every control and attaches its listener. The timeline itself is built later by a
     * delayed task.
     */
    private void initViews(View rootView) {

        currentTimeView = (TextView) rootView.findViewById(R.id.tv_video_current_time);
        currentTimeView.setText("00:00.0");
        playerStateView = (ImageView) rootView.findViewById(R.id.ivPlayerState);

        // Toggles playback according to the host's current state.
        playerStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioEditHost != null) {
                    if (audioEditHost.isPlaying())
                        pausePlayback();
                    else
                        startPlayback();
                }
            }
        });

        addDoodleTextView = (TextView) rootView.findViewById(R.id.tv_dooele_add_doodle_text_view);
        addDoodleTextView.setOnClickListener(clickListener);
        deleteTextView = (TextView) rootView.findViewById(R.id.tv_doodle_delete_text_view);
        deleteTextView.setOnClickListener(clickListener);
        normalLayout = (LinearLayout) rootView.findViewById(R.id.ll_doodle_normal_layout);
        settingLayout = (LinearLayout) rootView.findViewById(R.id.ll_doodle_setting_layout);
        paintSizeSeekBar = (SeekBar) rootView.findViewById(R.id.sb_doodle_paint_size_seekbar);
        // Stroke width therefore ranges from 0 to 40, and the preview size from 20 to 60 px.
        paintSizeSeekBar.setMax(40);
        paintSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 画笔大小
                if (drawingView != null) {
                    // The stroke width is the raw progress, while the preview square adds 20; with
                    // progress 10 the stroke is 10 and the preview is 30 px.
                    drawingView.setStrokeWidth(progress);
                }
                setPaintSize(progress);
            }
        });
        if (null != audioEditHost) {
            // Every time the view is created, playback starts at the beginning.
            audioEditHost.seekTo(0);
        }
        // 设置滚动
        timelineScrollView = (TimelineHorizontalScrollView) rootView.findViewById(R.id.audio_horizontal_scrollview);
        timelineScrollView.setScrollEnabled(true);
        timelineScrollView.setScrollListener(scrollListener);
        // 主线栏目
        subtitleLineMedia = (LinearLayout) rootView.findViewById(R.id.audio_subtitleline_media);
        thumbNailLine = (ThumbNailLine) rootView.findViewById(R.id.audio_subline_view);
        thumbNailLine.setListener(thumbLineListener);
        // Items stay fixed until initTimeline has built the thumbnails and enables moving.
        thumbNailLine.setItemMovable(false);
        // After 200 ms the play button has been laid out, so its getWidth used in initTimeline is
        // its measured size. The task then scrolls to the host's current position.
        timelineScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                initTimeline(audioEditHost.getEditor());
                seekToTime(audioEditHost.getPlaybackPosition());
            }
        }, 200);
        mosaicPreviousButton = (ImageView) rootView.findViewById(R.id.iv_mosaic_privious);
        mosaicPreviousButton.setOnClickListener(clickListener);
        mosaicNextButton = (ImageView) rootView.findViewById(R.id.iv_mosaic_next);
        mosaicNextButton.setOnClickListener(clickListener);
        mosaicCancelButtonView = (ImageView) rootView.findViewById(R.id.iv_doodle_mosaic_cancel);
        mosaicCancelButtonView.setOnClickListener(clickListener);
        mosaicDoneButton = (ImageView) rootView.findViewById(R.id.iv_doodle_mosaic_done);
        mosaicDoneButton.setOnClickListener(clickListener);
        mosaicMenuGroup = (RadioGroup) rootView.findViewById(R.id.rg_mosaic_menu_group);
        mosaicMenuGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 设置画笔类型 背景
                paintRadioButton.setChecked(true);
                // Style 00 sets no resource, so the drawing view and preview keep the previous
                // mosaic pattern.
                if (checkedId == R.id.rb_mosaic_style_00) {

                } else if (checkedId == R.id.rb_mosaic_style_01) {
                    // Each style sets the same drawable on the drawing view and on the preview
                    // image, so the preview shows the brush the user is about to paint with.
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_01);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_01);
                } else if (checkedId == R.id.rb_mosaic_style_02) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_02);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_02);
                } else if (checkedId == R.id.rb_mosaic_style_03) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_03);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_03);
                } else if (checkedId == R.id.rb_mosaic_style_04) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_04);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_04);
                } else if (checkedId == R.id.rb_mosaic_style_05) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_05);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_05);
                } else if (checkedId == R.id.rb_mosaic_style_06) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_06);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_06);
                } else if (checkedId == R.id.rb_mosaic_style_07) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_07);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_07);
                } else if (checkedId == R.id.rb_mosaic_style_08) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_08);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_08);
                } else if (checkedId == R.id.rb_mosaic_style_09) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_09);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_09);
                } else if (checkedId == R.id.rb_mosaic_style_10) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_10);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_10);
                } else if (checkedId == R.id.rb_mosaic_style_11) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_11);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_11);
                } else if (checkedId == R.id.rb_mosaic_style_12) {
                    drawingView.setMosaicResource(R.drawable.doodle_mosaic_sytle_12);
                    mosaicPaintImage.setBackgroundResource(R.drawable.doodle_mosaic_sytle_12);
                }
            }
        });
        // 画笔/橡皮 事件
        paintEraserGroup = (RadioGroup) rootView.findViewById(R.id.rg_doodle_paint_eraser);
        paintRadioButton = (RadioButton) rootView.findViewById(R.id.rb_doodle_paint);
        eraserRadioButton = (RadioButton) rootView.findViewById(R.id.rb_doodle_eraser);
        paintEraserGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked option gets the doodle text colour and the other gets white, so the
                // active tool is highlighted.
                if (checkedId == R.id.rb_doodle_paint) {
                    switchToPaint();
                    paintRadioButton.setTextColor(getResources().getColor(R.color.doodle_text_color));
                    eraserRadioButton.setTextColor(getResources().getColor(R.color.white));
                } else if (checkedId == R.id.rb_doodle_eraser) {
                    switchToEraser();
                    paintRadioButton.setTextColor(getResources().getColor(R.color.white));
                    eraserRadioButton.setTextColor(getResources().getColor(R.color.doodle_text_color));
                }
            }
        });
        // Looked up last, but listeners that use it can only fire from user input after initViews
        // returns.
        mosaicPaintImage = (ImageView) rootView.findViewById(R.id.iv_mosaic_paint_image);
    }

    /**
     * Example: progress 25 gives a 45 × 45 px preview square.
     */
    private void setPaintSize(int progress) {
        paintSize = progress + 20;
        paintLayoutParams = (RelativeLayout.LayoutParams) mosaicPaintImage.getLayoutParams();
        paintLayoutParams.width = paintSize;
        paintLayoutParams.height = paintSize;
        mosaicPaintImage.setLayoutParams(paintLayoutParams);
    }

    /**
     * 初始化时间轴
     *
     * @param videoEditor
     */
    private void initTimeline(EnhanceVideoEditor videoEditor) {
        // Half the screen width is where the playback cursor sits. On a 1080 px screen w is 540,
        // and with a 100 px play button the start padding is 440.
        int w = CoreUtils.getMetrics().widthPixels / 2;
        timelineScrollView.setStartPadding(w - playerStateView.getWidth());
        // buildThumbs returns the content size: index 0 is the width that maps the whole duration,
        // and index 1 is the line height.
        thumbSize = thumbNailLine.buildThumbs(videoEditor, timelineScrollView.getStartPadding());
        timelineScrollView.setContentWidth(thumbSize[0]);
        timelineScrollView.setDuration(videoEditor.getDuration());
        // 设置滚动监听器
        timelineScrollView.setScrollStateListener(new ScrollStateListener() {

            // Only ever reset to false in this listener.
            boolean m_bScrollByCode = false;

            @Override
            public void onScrollStart() {
                // Pauses playback and seeks to 0 at the start of a drag; the move and end
                // callbacks that follow seek to the scrolled position.
                pausePlayback();
                audioEditHost.seekTo(0);
            }

            @Override
            public void onScrollMove() {
                int scrollX = timelineScrollView.getScrollX();
                // Keeps the thumbnail line's item drawing in step with the scroll, then seeks and
                // refreshes the label.
                thumbNailLine.setScrollOffset(scrollX);
                audioEditHost.seekTo(pixelToTime(scrollX));
                updateTimeText();
            }

            @Override
            public void onScrollEnd() {
                int scrollX = timelineScrollView.getScrollX();
                thumbNailLine.setScrollOffset(scrollX);
                audioEditHost.seekTo(pixelToTime(scrollX));
                updateTimeText();
                if (m_bScrollByCode) {
                    m_bScrollByCode = false;
                }

                // Lets the scroll view complete its own end-of-scroll handling after the seek.
                timelineScrollView.finishScroll();

            }
        });
        // 调整主线长度和边距
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(thumbSize[0]
                + thumbNailLine.getPadding() * 2, thumbSize[1]);
        // Padding on both sides lets items be drawn past the content edges. Example with content
        // 2000, start padding 440, w 540 and padding 10: width 2020, left margin 430, right margin
        // 530.
        lps.setMargins(timelineScrollView.getStartPadding() - thumbNailLine.getPadding(), 0, w
                - thumbNailLine.getPadding(), 0);
        thumbNailLine.setLayoutParams(lps);

        // 调整主线容器的长度和边距
        FrameLayout.LayoutParams fps = new FrameLayout.LayoutParams(lps.width + lps.leftMargin + lps.rightMargin, lps.height);
        // The container spans the content plus both margins: 2000 + 440 + 540 = 2980 px in the
        // example, so the end of the video can scroll to the centre cursor.
        fps.setMargins(0, 0, 0, 0);
        subtitleLineMedia.setLayoutParams(fps);

        // End offset w plus start padding, for example 540 + 440 = 980 px.
        thumbNailLine.setEndOffset(w + timelineScrollView.getStartPadding());
        thumbNailLine.setScrollOffset(timelineScrollView.getScrollX());
        // Items become selectable and movable only now that thumbSize and the offsets exist.
        thumbNailLine.setItemSelectable(true);
        thumbNailLine.setItemMovable(true);

    }


    /**
     * 更新时间文本
     */
    protected void updateTimeText() {
        // Shows the host's position rather than a value derived from scroll pixels, so it reflects
        // where the seek actually landed.
        if (audioEditHost != null)
            currentTimeView.setText(TimeFormat.format(audioEditHost.getPlaybackPosition(), true, true));
    }

    /**
     * 像素转换成时间
     *
     * @param pixel
     * @return
     */
    private int pixelToTime(int pixel) {
        // Inverse of timeToPixel. Example: 500 px × 10000 ms / 2000 px = 2500 ms. The long cast
        // keeps pixel × duration from overflowing int on long videos.
        return (int) (pixel * ((long) totalDuration) / thumbSize[0]);
    }

    /**
     * 当前定位时间有没有特效
     *
     * @return 有返回true，否则false
     */
    private boolean hasEffectAt(int curTime) {
        // Range check includes both ends. If several doodles cover curTime, currentEffectIndex
        // ends as the last match in HashMap iteration order. If none match, it keeps its previous
        // value.
        boolean hasEffect = false;
        for (Map.Entry<Integer, DoodleEntity> entity : doodleEntities.entrySet()) {
            int startTime = entity.getValue().getStartTime();
            int endTime = entity.getValue().getEndTime();
            if (curTime >= startTime && curTime <= endTime) {
                currentEffectIndex = entity.getKey();
                hasEffect = true;
            }
        }
        return hasEffect;
    }

    /**
     * 删除当前特效
     */
    private void deleteCurrentEffect() {
        // Removes the doodle from the timeline and from the map by the index hasEffectAt last
        // chose, then rebuilds the effects list.
        thumbNailLine.removeItem(currentEffectIndex);
        doodleEntities.remove(currentEffectIndex);
        // 将删除的特效移除
        updateEffects();
    }

    /**
     * 取消当前编辑模式
     */
    public void cancelEdit() {
        doodleEntities.remove(currentEntityId); // the doodle being drawn was never saved
        // Hides the drawing tools and clears the canvas without writing an image.
        exitEditMode();
    }

    /**
     * 保存当前编辑模式
     */
    public void saveEdit() {
        // 保存当前涂鸦层，并且退出当前编辑模式
        saveDoodleImage();
        // Must follow saveDoodleImage, which records the bitmap size and image path. If the PNG
        // was not written, the entity is removed and this call returns early.
        addEffectToTimeline();

        exitEditMode();
        // The host refresh uses the updated effects list; playback then resumes so the user sees
        // the new overlay.
        audioEditHost.refreshMedia(false);
        audioEditHost.startPlayback();
    }

    /**
     * 退出编辑模式
     */
    private void exitEditMode() {
        // Swaps back to the normal controls, clears and hides the canvas, and resets the tool to
        // paint so the next session starts the same way.
        settingLayout.setVisibility(View.GONE);
        normalLayout.setVisibility(View.VISIBLE);
        resetDrawing();
        if (drawingView != null)
            drawingView.setVisibility(View.GONE);
        editing = false;
        paintRadioButton.setChecked(true);
        eraserRadioButton.setChecked(false);
        switchToPaint();
    }

    /**
     * 开启新的特效
     */
    private void addEffect() {
        // The id comes from the entity itself and becomes both the map key and the timeline item
        // id.
        DoodleEntity doodleEntity = new DoodleEntity();
        currentEntityId = doodleEntity.getId();
        Log.d("--DoodleFragment-->", "entityId = " + currentEntityId);
        // A new doodle runs from the current playback position to the end of the video. Its range
        // can later be changed by dragging its timeline item.
        doodleEntity.setStartTime(audioEditHost.getPlaybackPosition());
        doodleEntity.setEndTime(totalDuration);
        doodleEntities.put(currentEntityId, doodleEntity);

        normalLayout.setVisibility(View.GONE);
        settingLayout.setVisibility(View.VISIBLE);
        drawingView.setVisibility(View.VISIBLE);
        // Uses the host's updatePlayIcon when playback is running as drawing begins.
        if (audioEditHost.isPlaying())
            audioEditHost.updatePlayIcon();
        // Stays true until exitEditMode, on both the save and cancel paths.
        editing = true;
    }

    /**
     * 切换到橡皮
     */
    private void switchToEraser() {
        if (drawingView != null)
            drawingView.useEraser();
    }

    /**
     * 切换到画笔
     */
    private void switchToPaint() {
        if (drawingView != null)
            drawingView.usePaint();
    }

    /**
     * 重置画板
     */
    private void resetDrawing() {
        if (drawingView != null)
            drawingView.reset();
    }

    /**
     * 撤销
     */
    private void undo() {
        if (drawingView != null)
            drawingView.undo();
    }

    /**
     * 恢复
     */
    private void redo() {
        if (drawingView != null)
            drawingView.redo();
    }

    /**
     * 将特效时间加入时间轴
     */
    private void addEffectToTimeline() {
        // The entity is absent when saveDoodleImage failed to write the file.
        if (!doodleEntities.containsKey(currentEntityId))
            return;
        // Appends only this doodle; other entries in effects are left as they are.
        effects.add(toEffectObject(doodleEntities.get(currentEntityId)));

        // The item is labelled with the id as text and carries the same id, which onItemMoved uses
        // to find the entity.
        thumbNailLine.addItem(doodleEntities.get(currentEntityId).getStartTime(),
                doodleEntities.get(currentEntityId).getEndTime(), "" + currentEntityId, doodleEntities.get(currentEntityId).getId());
        Log.i("--DoodleFragment-->", "doodle effect size = " + effects.size());
    }

    /**
     * 删除特效的时候将特效数组导入
     */
    private void updateEffects() {
        // Discards the list and recreates one effect per entity, in HashMap iteration order.
        if (effects != null)
            effects.clear();
        for (Map.Entry<Integer, DoodleEntity> entity : doodleEntities.entrySet()) {
            effects.add(toEffectObject(entity.getValue()));
        }

        // Passes false to the host refresh; onPause passes true.
        audioEditHost.refreshMedia(false);
    }

    /**
     * 将DoodleEntity转化为SubtitleEffectObject
     *
     * @return
     */
    private SubtitleEffectsObject toEffectObject(DoodleEntity entity) {
        // The overlay uses the saved PNG at its full captured size, over the entity's time range,
        // at scale 100.
        SubtitleEffectsObject effectsObject = new SubtitleEffectsObject(entity.getImagePath(), entity.getWidth(), entity.getHeight());
        // 设置显示时间
        effectsObject.setTimelineRange(entity.getStartTime(), entity.getEndTime());
        // 设置缩放比例
        effectsObject.setScale(100, 100);
        // A rectangle covering the whole bitmap, for example 0,0 to 1080,608, is passed as both
        // rectangles, so the full image is used with no cropping.
        Rect r = new Rect(0, 0, entity.getWidth(), entity.getHeight());

        // 设置裁减区域
        effectsObject.setRects(r, r, 0, 0);
        return effectsObject;
    }

    /**
     * 保存当前画板上涂鸦为图片
     */
    private void saveDoodleImage() {
        File f = null;
        // Enables the view's drawing cache so the current canvas can be read as a bitmap.
        drawingView.setDrawingCacheEnabled(true);
        // Copies the cache into a mutable ARGB_8888 bitmap, keeping transparency, so the file is
        // written from a copy rather than the view's cache.
        Bitmap bitmap = drawingView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        if (null != bitmap) {
            // Width and height are stored before writing; toEffectObject uses them for the overlay
            // size and rectangles.
            doodleEntities.get(currentEntityId).setWidth(bitmap.getWidth());
            doodleEntities.get(currentEntityId).setHeight(bitmap.getHeight());
            FileOutputStream fos = null;
            try {
                File docsDir = DirectoryUtils.getDirectory(FileUtils.getRootPath(), true);
                Calendar cal = Calendar.getInstance();
                // The name is built from the year, month (plus one, since Calendar months start at
                // 0), day, hour, minute and second, with a .png extension.
                File out = new File(docsDir, cal.get(Calendar.YEAR) + "_" + (cal.get(Calendar.MONTH) + 1)
                        + "_" + cal.get(Calendar.DAY_OF_MONTH) + "_" + cal.get(Calendar.HOUR_OF_DAY)
                        + "_" + cal.get(Calendar.MINUTE) + "_" + cal.get(Calendar.SECOND) + ".png");

                fos = new FileOutputStream(out);
                // f is set only after the stream opens, so it stays null when the file cannot be
                // created.
                f = out;
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            } catch (FileNotFoundException e) {

                e.printStackTrace();
            } finally { // 关闭流
                if (fos != null) {
                    try {
                        fos.close();
                        // The cache is disabled only on the path where the stream was opened and
                        // closed without error.
                        drawingView.setDrawingCacheEnabled(false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
            if (f == null) { // the picture was not written: the doodle is dropped, as a cancelled one
                doodleEntities.remove(currentEntityId);
                return;
            }
            Log.i("--DoodleFragment-->", "imagePath = " + f.getAbsolutePath());
            // The absolute path is what toEffectObject passes to SubtitleEffectsObject.
            doodleEntities.get(currentEntityId).setImagePath(f.getAbsolutePath());
        }

    }
    /**
     * Reacts to scroll view movement. User scrolls seek playback; scrolls caused by seekToTime
     * during playback are flagged appScroll and only move the label and item offset.
     */
    private ScrollListener scrollListener = new ScrollListener() {

        int scrollX = 0;

        @Override
        public void onScrollBegin(View view, int x, int y, boolean appScroll) {
            // The delete control appears only when the playback position at the start of a scroll
            // lies inside a doodle's range. This check also selects which doodle delete will
            // remove.
            int position = audioEditHost.getPlaybackPosition();
            if (hasEffectAt(position)) {
                deleteTextView.setVisibility(View.VISIBLE);
            } else {
                deleteTextView.setVisibility(View.GONE);
            }
            scrollX = timelineScrollView.getScrollX();
            // Seeking only for user scrolls keeps the progress callback and the scroll from
            // driving each other in a loop.
            if (!appScroll && null != audioEditHost)
                audioEditHost.seekTo(pixelToTime(x));

            if (null != thumbNailLine)
                thumbNailLine.setScrollOffset(scrollX);
            updateTimeText();
        }

        @Override
        public void onScrollProgress(View view, int x, int y, boolean appScroll) {
            scrollX = timelineScrollView.getScrollX();
            if (!appScroll && null != audioEditHost)
                audioEditHost.seekTo(pixelToTime(x));

            if (null != thumbNailLine)
                thumbNailLine.setScrollOffset(scrollX);
            updateTimeText();
        }

        @Override
        public void onScrollEnd(View view, int x, int y, boolean appScroll) {
            // Only the item offset and the time label are updated at the end; the seek was already
            // done during progress.
            if (null != thumbNailLine)
                thumbNailLine.setScrollOffset(timelineScrollView.getScrollX());
            updateTimeText();
        }
    };

    /**
     * Dispatches every button in the fragment by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_dooele_add_doodle_text_view) {
                addEffect();
            } else if (v.getId() == R.id.tv_doodle_delete_text_view) {
                deleteCurrentEffect();
            } else if (v.getId() == R.id.iv_mosaic_privious) {
                undo();
            } else if (v.getId() == R.id.iv_mosaic_next) {
                redo();
            } else if (v.getId() == R.id.iv_doodle_mosaic_cancel) {
                cancelEdit();
            } else if (v.getId() == R.id.iv_doodle_mosaic_done) {
                saveEdit();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Playback state is read before the refresh, and playback is restarted only if it was
        // running before.
        boolean play = audioEditHost.isPlaying();
        audioEditHost.refreshMedia(true);

        if (play) {
            audioEditHost.startPlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The host reference is cleared only when the listener was also registered, so the two
        // stay paired.
        if (audioEditHost != null && playerListener != null) {
            audioEditHost.removePlaybackListener(playerListener);
            playerListener = null;
            audioEditHost = null;
        }

        if (thumbNailLine != null) {
            // Releases the thumbnail line's resources; the reference is dropped so it is not used
            // again.
            thumbNailLine.recycle();
            thumbNailLine = null;
        }
        // The host owns the view, so it is hidden rather than released.
        if (drawingView != null)
            drawingView.setVisibility(View.GONE);
    }

    /**
     * Returns the live list, which updateEffects clears and refills in place.
     */
    public List<SubtitleEffectsObject> getDoodles() {
        return effects;
    }

    /**
     * True while a doodle is being drawn, from addEffect until save or cancel.
     */
    public boolean isEditing() {
        return editing;
    }

}
