/*
 * Lets the user pick a transition for each gap between consecutive media objects supplied by the
 * host activity, previews each pick, and collects the committed transitions. initStyles fills the
 * shared style table keyed by id: 0 opens the download screen, 1 is none, 2 to 8 are built in, and
 * downloaded styles follow. The style list shows those styles in id order, and the media list
 * alternates clips with gap items, so gap p sits at adapter index 2p−1 between media objects p−1
 * and p. onStyleSelected, applyStyle and randomSelect write the working maps selectedStyles and
 * appliedTransitions. saveChanges copies those maps into the saved maps, which onCreateView
 * restores from and getTransitions reads, while onActivityResult rebuilds both lists after the
 * download screen returns.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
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
import com.rd.xpkuisdk.AudioEditHost;
import com.rd.xpkuisdk.MoreTransitionActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.model.ClipManager;
import com.rd.xpkuisdk.model.FilterModel;
import com.rd.xpkuisdk.model.ClipItem;
import com.rd.xpkuisdk.model.TransitionItem;
import com.rd.xpkuisdk.model.TransitionStyle;
import com.rd.xpkuisdk.model.TransitionStyleItem;
import com.rd.xpkuisdk.model.TransitionInfo;
import com.rd.xpkuisdk.model.EffectManager;
import com.rd.xpkuisdk.musiclist.TransitionAdapter;
import com.rd.xpkuisdk.manager.TransitionSession;
import com.rd.xpkuisdk.utils.ErrorLogger;
import com.rd.xpkuisdk.utils.GuideState;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;
import com.rd.xpkuisdk.ui.TipAnimator;

import java.util.ArrayList;

/**
 * 转场效果UI
 * 
 */
public class TransitionFragment extends BaseDoodleFragment implements TransitionStyleItem.StyleSelectListener {

    /**
     * Shared by every instance and cleared and refilled by each initStyles call. Keys are style
     * ids, dense from 0, so get(id) and valueAt(id) give the same style, and a style's index in
     * the style list equals its id.
     */
    private static final SparseArray<TransitionStyle> styles = new SparseArray<TransitionStyle>();

    /**
     * Set in onAttach by casting the activity, so the activity must implement AudioEditHost or
     * onAttach throws ClassCastException.
     */
    private AudioEditHost host;
    private TransitionAdapter styleAdapter = null;
    private TransitionAdapter mediaAdapter = null;
    /**
     * One list reused for every getTransitions call; each call clears and refills it, so a caller
     * holding it sees it change.
     */
    private ArrayList<MediaObject> resultTransitions = new ArrayList<MediaObject>();
    /**
     * Media-list position captured in onPause and reselected in onResume; it stays -1 until the
     * first pause.
     */
    private int pendingPosition = -1;
    /**
     * Working map from gap position to its built transition; a gap with no entry gets no
     * transition.
     */
    private SparseArray<Transition> appliedTransitions = new SparseArray<Transition>();
    /**
     * Committed copy of appliedTransitions written by saveChanges; onCreateView restores from it
     * and getTransitions reads only this map.
     */
    private SparseArray<Transition> savedTransitions = new SparseArray<Transition>();
    private TextView mediaCountView, randomView;
    private HorizontalListViewEx styleListView, mediaListView;
    /**
     * Working map from gap position, counted from 1, to the chosen style id.
     */
    private SparseArray<Integer> selectedStyles = null;
    /**
     * Committed copy of selectedStyles written by saveChanges.
     */
    private SparseArray<Integer> savedSelections = null;
    /**
     * Cleared in onAttach and set once onStyleSelected applies a style; onDestroy refreshes the
     * host's media only when it is set.
     */
    private boolean shouldApply = true;// 是否应用效果
    /**
     * Name of the last style that built a transition in onStyleSelected, passed to the
     * more-transitions screen.
     */
    private String transitionArtName = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (AudioEditHost) activity;
        shouldApply = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 50 dp converted to pixels, set on the shared EffectManager as both thumbnail width and
        // height.
        int size = CoreUtils.dpToPixel(50.0F);
        EffectManager.getInstance(getActivity()).setThumbSize(size, size);
        title = getString(R.string.transition);

        // The maps are created only when absent, so selections already held by this instance are
        // kept.
        if (selectedStyles == null) {
            selectedStyles = new SparseArray<Integer>();
        }
        if (savedSelections == null) {
            savedSelections = new SparseArray<Integer>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_video_edit_transition, null);
        // Working state is rebuilt from the last saveChanges, so changes not committed through
        // saveChanges are dropped when the view is recreated.
        appliedTransitions.clear();
        for (int i = 0; i < savedTransitions.size(); i++) {
            appliedTransitions.append(savedTransitions.keyAt(i), savedTransitions.valueAt(i));
        }
        selectedStyles.clear();

        int size = savedSelections.size();
        for (int i = 0; i < size; i++) {
            selectedStyles.append(savedSelections.keyAt(i), savedSelections.valueAt(i));
        }

        // The style table must be built before the lists, which read it. initStyleViews must also
        // run before initMediaList, which sets text and a listener on the views initStyleViews
        // finds.
        initStyles();
        initStyleViews(rootView);
        initMediaList(rootView);

        // 排版完成后设定选中项
        styleListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Selects the style of gap 1 in the style list, or style 1 (none) when gap 1 has
                // no selection; the 100 ms delay lets both lists lay out first.
                Integer selectIndex = 1;
                if (selectedStyles.size() > 0) {
                    selectIndex = selectedStyles.get(1, 1);
                }
                styleAdapter.selectPosition(selectIndex);
                mediaAdapter.setItemTitle(1, R.string.show_style_item_null);
            }
        }, 100);

        return rootView;
    }

    private void initStyleViews(View rootView) {
        LinearLayout container_layout = (LinearLayout) rootView.findViewById(R.id.ll_container_layout_id);
        styleListView = (HorizontalListViewEx) rootView.findViewById(R.id.hlv_transition_list);
        styleListView.setContainer(container_layout);
        if (styleAdapter == null) {
            styleAdapter = new TransitionAdapter();
        }
        // Clearing before refilling keeps a recreated view from duplicating the reused adapter's
        // items.
        styleAdapter.clear();
        for (int i = 0; i < styles.size(); i++) {
            TransitionStyle transitionStyle = styles.valueAt(i);
            // Each item gets this fragment as its listener, so tapping a style calls
            // onStyleSelected with that style's id.
            TransitionStyleItem transitionItem = new TransitionStyleItem(getActivity(), transitionStyle.getStyleInfo(), transitionStyle.getId(), this);
            styleAdapter.add(transitionItem);
        }
        styleAdapter.refresh();
        ClipManager.getInstance().setStyleAdapter(styleAdapter);
        styleListView.setListAdapter(styleAdapter);

        mediaCountView = (TextView) rootView.findViewById(R.id.mediaObj_count);
        randomView = (TextView) rootView.findViewById(R.id.transition_radom);
    }

    private void initMediaList(View rootView) {
        mediaListView = (HorizontalListViewEx) rootView.findViewById(R.id.hlv_editing_media_object);
        LinearLayout container_layout2 = (LinearLayout) rootView.findViewById(R.id.ll_container_layout_id2);
        mediaListView.setContainer(container_layout2);

        if (mediaAdapter == null) {
            mediaAdapter = new TransitionAdapter();
        }
        mediaAdapter.clear();
        ImageObject mediaObject = null;
        long start = 0;
        int count = 0;
        // Media object 0 is added alone as the first clip, so the host must supply at least one
        // media object or get(0) fails.
        mediaObject = (ImageObject) host.getImageObjects().get(0);
        start = mediaObject.getStartTime();
        // Clip 0 is built with index 0 here, before count is reused as the number of media
        // objects.
        mediaAdapter.add(new ClipItem(getActivity(), mediaObject instanceof VideoObject, mediaObject.getDataSource(), -1, start, count, mediaObject.getDuration()));

        count = host.getImageObjects().size();
        // 按照1个图片1个转场item 布局播放队列
        for (int i = 1; i < count; i++) {
            // For three media objects the adapter holds clip 0, gap 1, clip 1, gap 2, clip 2: gap
            // i lands at index 2i−1 and clip i at 2i.
            int index = i - 1;
            // Each gap starts with the unselected icon and the none title, and receives i, its gap
            // position.
            TransitionItem transItem = new TransitionItem(getActivity(), R.drawable.transition_select_n, i, R.string.show_style_item_null);
            mediaAdapter.add(transItem);
            mediaObject = (ImageObject) host.getImageObjects().get(index + 1);
            start = mediaObject.getStartTime();
            mediaAdapter.add(new ClipItem(getActivity(), mediaObject instanceof VideoObject, mediaObject.getDataSource(), -1, start, index + 1, mediaObject.getDuration()));
        }
        mediaAdapter.refresh();

        // On first use, after one second, a tip points at adapter item 1 (gap 1); once its
        // animation ends the tip is disabled.
        if (GuideState.isTransitionTipEnabled()) {
            mediaListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    FilterModel model = mediaAdapter.get(1);
                    TipAnimator.show(model.getView(), false, true, 50, true, -.5,
                            new TipAnimator.AnimationEndCallback() {

                                @Override
                                public void onAnimationEnd() {
                                    GuideState.disableTransitionTip();
                                }
                            }, R.string.auto_transition, .5);
                }
            }, 1000);
        }

        // position is a gap position, as the lookup at index position*2−1 shows; a negative
        // position is ignored.
        mediaAdapter.setOnStyleSelectListener(new TransitionAdapter.OnStyleSelectListener() {

            @Override
            public void onItemSelected(int position) {
                if (position >= 0) {
                    Integer stylePosition = selectedStyles.get(position);
                    // A gap with no selection defaults to the style at style-list index 1 (none),
                    // recorded for that gap with its name as the title. If a cast or lookup
                    // throws, the error is logged and stylePosition keeps what it had reached, 0
                    // if the first lookup failed, and 0 opens the download screen in
                    // onStyleSelected.
                    if (stylePosition == null) {
                        stylePosition = 0;
                        try {
                            TransitionStyleItem transition = (TransitionStyleItem) styleAdapter.get(1);
                            stylePosition = transition.getId();
                            TransitionItem transItem = (TransitionItem) mediaAdapter.get(position * 2 - 1);
                            transItem.setStyleId(stylePosition);
                            transItem.setTitle(transition.getStyleInfo().getName());
                            selectedStyles.put(position, stylePosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.log(e.getMessage());
                        }
                    }
                    // Selecting a gap reapplies its style, rebuilding its transition and preview.
                    onStyleSelected(stylePosition);
                }
            }
        });
        ClipManager.getInstance().setMediaAdapter(mediaAdapter);
        mediaListView.setListAdapter(mediaAdapter);
        // Labels the clip count. The digits run from index 1 up to the first "个", which is index 3
        // for 12 clips, and get white 18 dip text.
        String countText = "共" + count + "个片段";
        SpannableStringBuilder builder = new SpannableStringBuilder(countText);
        ForegroundColorSpan transSpan = new ForegroundColorSpan(getResources().getColor(R.color.transparent_white));
        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(getResources().getColor(R.color.white));
        builder.setSpan(transSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int num = countText.indexOf("个");
        builder.setSpan(whiteSpan, 1, num, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan aSpan = new AbsoluteSizeSpan(18, true);
        builder.setSpan(aSpan, 1, num, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        builder.setSpan(transSpan, num, countText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        mediaCountView.setText(builder);
        randomView.setOnClickListener(randomClickListener);

        // Selections are keyed by transition position, with gaps where none was chosen. A style
        // without an icon resource gets its icon from its file.
        for (int k = 0; k < selectedStyles.size(); k++) {// 刷新列表
            int i = selectedStyles.keyAt(k);
            Integer stylePosition = selectedStyles.valueAt(k);
            TransitionStyle style = styles.get(stylePosition);
            TransitionItem transItem = null;
            // Gap i's item is at index 2i−1; an item there that is not a TransitionItem is
            // skipped.
            FilterModel model = mediaAdapter.get(i * 2 - 1);
            if (model != null && model instanceof TransitionItem) {
                transItem = (TransitionItem) model;
                if (transItem != null) {// 转场
                    if (style.getStyleInfo().getIconResId() == 0) {
                        transItem.setIconPath(style.getStyleInfo().getIconPath());
                    } else {
                        transItem.setIconRes(style.getStyleInfo().getIconResId());
                    }
                    model.setStyleId(stylePosition);
                }
            }
        }
    }

    /*
     * 随机选择转场
     */
    private void randomSelect() {
        // Clears every selection, then gives each gap a random style that is never the download
        // entry or the none entry.
        selectedStyles.clear();
        ArrayList<FilterModel> filter = mediaAdapter.getItems();
        int size = filter.size();
        // styleCount is the last style-list index.
        int styleCount = styleAdapter.size() - 1;
        TransitionItem transItem;
        int position = 1;
        for (int i = 1; i < size; i++) {
            // Odd adapter indices are gap items, and position counts the gaps from 1.
            if (i % 2 == 1) {
                transItem = (TransitionItem) filter.get(i);
                // With 9 styles, styleCount is 8, (8−1)·random() truncates to 0..6, and +1+1 gives
                // 2..8, so the pick skips indices 0 and 1.
                int stylePosition = (int) ((styleCount - 1) * Math.random()) + 1 + 1;
                TransitionStyleItem transition = (TransitionStyleItem) styleAdapter.get(stylePosition);
                transItem.setStyleId(transition.getId());
                transItem.setTitle(transition.getStyleInfo().getName());
                selectedStyles.put(position, transition.getId());// 更新转场选择列表
                // applyStyle builds the transition without a preview; valueAt works with the id
                // because style-list index and id are equal.
                applyStyle(position, styles.valueAt(transition.getId()));
                position++;
            }
        }
        // Afterwards the style list shows gap 1's pick and the media list selects position 1.
        int stylePosition = selectedStyles.get(1);
        styleAdapter.setChecked(stylePosition);
        FilterModel item = styleAdapter.get(stylePosition);
        styleAdapter.setSelectedItem(item);

        mediaAdapter.selectPosition(1);
    }

    private View.OnClickListener randomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            randomSelect();
        }
    };
    
    private boolean resultReceived = false;

    @Override
    public void onResume() {
        super.onResume();
        // When onActivityResult runs before this resume it sets resultReceived and the restore is
        // skipped; the flag is then cleared for the next resume.
        if (pendingPosition != -1 && !resultReceived) {
            mediaAdapter.selectPosition(pendingPosition);
            restoreSelections();
        }
        resultReceived = false;
    }

    /**
     * For every media-list item whose id has a selection, restores its style id and title. Only
     * the item at pendingPosition selects its style in the style list, and each other one is
     * unchecked. Each item found in selectedStyles is cast to TransitionItem, so only gap items
     * may carry those ids.
     */
    private void restoreSelections() {
        ArrayList<FilterModel> items = ClipManager.getInstance().getMediaItems();
        TransitionItem transItem = null;
        for (FilterModel item : items) {
            if (selectedStyles.get(item.getId()) != null) {
                item.setStyleId(selectedStyles.get(item.getId()));
                transItem = (TransitionItem) item;
                int stylePosition = selectedStyles.get(item.getId());
                if (transItem != null) {
                    TransitionStyle style = styles.valueAt(stylePosition);
                    transItem.setTitle(style.getStyleInfo().getName());
                }
                if (item.getId() == pendingPosition) {
                    styleAdapter.selectPosition(stylePosition);
                } else {
                    transItem.uncheck();
                }
            }
        }
    }

    public void cancelChanges() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the selected media-list position so onResume can reselect it.
        pendingPosition = mediaAdapter.getCurrentPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only when a style was applied since attach does destroying pause playback and refresh
        // the host's media without preview.
        if (shouldApply) {
            host.pausePlayback();
            host.refreshMedia(false);
        }
    }

    /**
     * 返回转场效果列表
     */
    public ArrayList<MediaObject> getTransitions() {
        // Rebuilt from the saved map on each call, so selections not committed through saveChanges
        // are left out.
        refreshResultTransitions();
        return resultTransitions;
    }

    private void refreshResultTransitions() {
        resultTransitions.clear();
        // With nothing saved, the list is returned empty.
        if (savedTransitions.size() == 0) {
            return;
        }
        // Transitions are gathered in media-list order; an item with no saved transition adds
        // nothing.
        ArrayList<FilterModel> items = ClipManager.getInstance().getMediaItems();
        Transition transition;
        for (FilterModel item : items) {
            transition = savedTransitions.get(item.getId());
            if (transition != null) {
                resultTransitions.add(transition);
            }
        }
    }

    /**
     * Commits the working maps by copying their entries into the saved maps; the Transition
     * objects themselves are shared between both maps.
     */
    public void saveChanges() {
        savedTransitions.clear();
        for (int i = 0; i < appliedTransitions.size(); i++) {
            savedTransitions.append(appliedTransitions.keyAt(i), appliedTransitions.valueAt(i));
        }
        savedSelections.clear();
        for (int i = 0; i < selectedStyles.size(); i++) {
            savedSelections.append(selectedStyles.keyAt(i), selectedStyles.valueAt(i));
        }

    }

    /*
     * 打开更多转场界面
     */
    private void openMoreTransitions() {
        Intent in = new Intent(getActivity(), MoreTransitionActivity.class);
        // The last applied style name goes to the more-transitions screen, started with request
        // code 255.
        in.putExtra("TransitionArtName", transitionArtName);
        getActivity().startActivityForResult(in, 255);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
    }

    /**
     * Returns the id of the style with that name, or 1 (none) when no name matches. Styles with
     * empty names are never matched.
     */
    private int findStyleId(String name) {
        // Defaults to 1 so an unmatched name selects none.
        int style_id = 1;
        for (int i = 0, len = styles.size(); i < len; i++) {
            int key = styles.keyAt(i);
            TransitionStyle style = styles.get(key);
            String styleName = style.getStyleInfo().getName();
            if (!TextUtils.isEmpty(styleName)) {
                if (TextUtils.equals(name, styleName)) {
                    style_id = style.getId();
                    break;
                }
            }
        }
        return style_id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultReceived = true;
        // 255 is the request code sent by openMoreTransitions.
        if (requestCode == 255 && resultCode == Activity.RESULT_OK) {// 更多转场的activity，有选择转场
            // The returned extra is read as a style name and matched by findStyleId below.
            String checkTitle = data.getStringExtra("checkTransDes");

            // Maps style-list index to style name, used to match gap titles below.
            SparseArray<String> tempStyles = new SparseArray<String>();
            // Rebuilding the table picks up styles added through TransitionSession.
            initStyles();// 更新styles
            styleAdapter.clear();
            for (int i = 0; i < styles.size(); i++) {// 添加进转场列表
                TransitionStyle transitionStyle = styles.valueAt(i);
                TransitionStyleItem transitionItem = new TransitionStyleItem(getActivity(), transitionStyle.getStyleInfo(), transitionStyle.getId(), this);
                styleAdapter.add(transitionItem);
                tempStyles.put(i, transitionStyle.getStyleInfo().getName());
            }
            styleAdapter.refresh();
            ClipManager.getInstance().setStyleAdapter(styleAdapter);
            styleListView.setListAdapter(styleAdapter);

            TransitionItem transItem = null;
            for (int i = 1, len = mediaAdapter.size(); i < len; i++) {// 更新mediaAdapter和selectedStyles
                // Even indices are clips; only odd indices, the gaps, are processed.
                if ((i & 1) == 0) {
                    continue;
                }
                // Converts the adapter index to a gap position: 1 gives 1, 3 gives 2, 5 gives 3.
                int posi = (i - 1) / 2 + 1;// 转场item在selectedStyles中的position
                transItem = (TransitionItem) mediaAdapter.get(i);
                String title = transItem.getTitle();
                int style_pos = -1;
                for (int m = 0; m < tempStyles.size(); m++) {
                    if (tempStyles.get(m).equals(title)) {
                        style_pos = m;// 有选用转场，在styles中的position
                        break;
                    }
                }
                // A gap whose title matches no style gets style-list index 1 (none) and its
                // transition rebuilt; a matched gap keeps its style under its current id without a
                // rebuild.
                if (style_pos < 0) {// 之前没选用转场
                    int stylePosition = styleAdapter.get(1).getId();
                    transItem.setStyleId(stylePosition);
                    selectedStyles.put(posi, stylePosition);// 更新转场选择列表
                    transItem.setTitle(tempStyles.get(1));// 更新转场名称
                    applyStyle(posi, styles.valueAt(stylePosition));// 构成转场对象
                } else {
                    int stylePosition = styleAdapter.get(style_pos).getId();
                    transItem.setStyleId(stylePosition);
                    selectedStyles.put(posi, stylePosition);// 更新转场选择列表
                }
            }
            mediaAdapter.refresh();
            ClipManager.getInstance().setMediaAdapter(mediaAdapter);
            mediaListView.setListAdapter(mediaAdapter);
            // With no returned name, style 5 (to left, in initStyles) is applied to the current
            // gap; a name that matches nothing gives 1 through findStyleId.
            int styleId = 5;
            if (!TextUtils.isEmpty(checkTitle)) {
                styleId = findStyleId(checkTitle);
            }
            // The current position is a gap position, so its item sits at index 2p−1.
            mediaAdapter.get(mediaAdapter.getCurrentPosition() * 2 - 1).setStyleId(styleId);// 更新属性状态
            styleAdapter.selectPosition(styleId);
            onStyleSelected(styleId);
        }
    }

    @Override
    public void onStyleSelected(int styleId) {
        // Id 0 is the download entry: it opens the more-transitions screen and changes no
        // selection.
        if (styleId == 0) {// 下载
            openMoreTransitions();
        } else {
            selectedStyles.put(mediaAdapter.getCurrentPosition(), styleId); // 更新转场列表
            ImageObject dst = null;
            ImageObject src = null;
            Transition transition = null;
            TransitionItem transItem = null;
            FilterModel model = null;
            // For current gap p, dst is media object p−1 and src is media object p, so the current
            // position must be a gap, at least 1.
            dst = (ImageObject) host.getImageObjects().get(mediaAdapter.getCurrentPosition() - 1);
            src = (ImageObject) host.getImageObjects().get(mediaAdapter.getCurrentPosition());

            TransitionStyle style = styles.get(styleId);
            model = mediaAdapter.getCurrentItem();
            if (model != null) {
                if (model instanceof TransitionItem) {
                    transItem = (TransitionItem) model;
                    if (transItem != null) {// 转场
                        // A style without an icon resource shows the icon from its file.
                        if (style.getStyleInfo().getIconResId() == 0) {
                            transItem.setIconPath(style.getStyleInfo().getIconPath());
                        } else {
                            transItem.setIconRes(style.getStyleInfo().getIconResId());
                        }
                    }
                }
            }
            // A null transition removes the gap's entry below instead of storing one.
            if (style != null) {
                transition = style.createTransition(dst, src, getActivity().getAssets());
                transitionArtName = style.getStyleInfo().getName();
            }

            shouldApply = true;// 判断是否需要提交转场
            if (shouldApply) {
                ArrayList<MediaObject> mediaObjects = new ArrayList<MediaObject>();
                // The time ranges below are set on the copies returned here, not on the objects
                // from host.getImageObjects().
                dst = (ImageObject) dst.copy();// 源图片
                src = (ImageObject) src.copy();
                // 设置完转场得图片时间长度
                int duration = 2000;// 转场时图片的显示时间
                mediaObjects.add(dst);
                mediaObjects.add(src);
                if (transition != null) {
                    // 300 ms is added to the transition length; with no transition the 2000
                    // default is used.
                    duration = transition.getDuration() + 300;
                }
                // dst keeps only its last duration, clamped at 0. src ends duration after its
                // start time, but never later than dst's end. If the transition lasts 1000, the duration
                // is 1300; with dst's end at 5000 and src's start at 0, dst spans 3700..5000 and src
                // spans 0..1300.
                dst.setTimeRange(Math.max(0, dst.getEndTime() - duration), dst.getEndTime());
                src.setTimeRange(src.getStartTime(), Math.min(dst.getEndTime(), duration + src.getStartTime()));

                if (transition != null) {
                    appliedTransitions.put(mediaAdapter.getCurrentPosition(), transition);
                    // The preview list holds dst, src and the result of createWith(dst, src), in
                    // that order.
                    mediaObjects.add(transition.createWith(dst, src));
                } else {// 处理No内置转场
                    appliedTransitions.remove(mediaAdapter.getCurrentPosition());
                }
                // Previews the two trimmed clips followed, when present, by the combined
                // transition; refreshMedia(true) without a list follows below.
                host.refreshMedia(true, mediaObjects);
            } else {
                if (transition != null) {
                    appliedTransitions.put(mediaAdapter.getCurrentPosition(), transition);
                } else {// 处理No内置转场
                    appliedTransitions.remove(mediaAdapter.getCurrentPosition());
                }
                host.pausePlayback();
            }

            host.refreshMedia(true);
        }
    }

    /**
     * Builds and stores the transition for position pos without previewing, using media objects
     * pos-1 and pos. As in onStyleSelected, a null transition drops any earlier entry for pos.
     */
    private void applyStyle(int pos, TransitionStyle style) {
        FilterModel model = null;
        ImageObject dst = null;
        ImageObject src = null;
        dst = (ImageObject) host.getImageObjects().get(pos - 1);
        src = (ImageObject) host.getImageObjects().get(pos);
        model = mediaAdapter.get(pos * 2 - 1); // the gap of pos, which need not be the one selected
        if (model != null) { // 转场
            TransitionItem transItem = (TransitionItem) model;
            if (transItem != null) {
                transItem.setIconRes(style.getStyleInfo().getIconResId());
            }
        }
        Transition transition = style.createTransition(dst, src, getActivity().getAssets());
        dst = (ImageObject) dst.copy();// 源图片
        src = (ImageObject) src.copy();
        int duration = 2000;// 转场时图片的显示时间
        if (transition != null) {
            duration = transition.getDuration() + 300;
        }
        dst.setTimeRange(Math.max(0, dst.getEndTime() - duration), dst.getEndTime());
        src.setTimeRange(src.getStartTime(), Math.min(dst.getEndTime(), duration + src.getStartTime()));
        if (transition != null) {
            appliedTransitions.put(pos, transition);
        } else {
            appliedTransitions.remove(pos);
        }
    }

    private void initStyles() {
        // Clearing first keeps ids dense from 0, which the style-list indexing and valueAt(id)
        // lookups rely on.
        styles.clear();
        // Id 0 builds no transition; choosing it opens the download screen in onStyleSelected.
        TransitionStyle styleDownload = new TransitionStyle(0, R.drawable.transition_download, R.string.show_style_item_download) {
            @Override
            protected Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                return null;
            }
        };
        styles.put(styleDownload.getId(), styleDownload);
        // Id 1 builds no transition, so choosing it removes a gap's transition.
        TransitionStyle styleNone = new TransitionStyle(1, R.drawable.transition_none, R.string.show_style_item_null) {
            @Override
            protected Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                return null;
            }
        };
        styles.put(styleNone.getId(), styleNone);
        TransitionStyle styleFade = new TransitionStyle(2, R.drawable.transition_aph_in, R.string.show_style_item_recovery) {
            @Override
            protected Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                return new TransitionOverlap(dst, source, duration);
            }
        };
        styles.put(styleFade.getId(), styleFade);
        TransitionStyle styleFlashWhite = new TransitionStyle(3, R.drawable.transition_blinkwhite, R.string.show_style_item_flash_white) {
            @Override
            protected Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                return new TransitionBlinkWhite(dst, source, duration);
            }
        };
        styles.put(styleFlashWhite.getId(), styleFlashWhite);
        TransitionStyle styleFlashBlack = new TransitionStyle(4, R.drawable.transition_blinkblack, R.string.show_style_item_flash_black) {
            @Override
            protected Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                return new TransitionBlinkBlack(dst, source, duration);
            }
        };
        styles.put(styleFlashBlack.getId(), styleFlashBlack);
        TransitionStyle styleToLeft = new TransitionStyle(5, R.drawable.transition_left, R.string.show_style_item_to_left) {
            @Override
            public Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                return new TransitionLeft(dst, source, duration);
            }
        };
        styles.put(styleToLeft.getId(), styleToLeft);
        TransitionStyle styleToRight = new TransitionStyle(6, R.drawable.transition_right, R.string.show_style_item_to_right) {
            @Override
            protected Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                return new TransitionRight(dst, source, duration);
            }
        };
        styles.put(styleToRight.getId(), styleToRight);
        TransitionStyle styleToUp = new TransitionStyle(7, R.drawable.transition_up, R.string.show_style_item_to_up) {
            @Override
            protected Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                return new TransitionUp(dst, source, duration);
            }
        };
        styles.put(styleToUp.getId(), styleToUp);
        TransitionStyle styleToDown = new TransitionStyle(8, R.drawable.transition_down, R.string.show_style_item_to_down) {
            @Override
            protected Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                return new TransitionDown(dst, source, duration);
            }
        };
        styles.put(styleToDown.getId(), styleToDown);
        ArrayList<TransitionInfo> infos = TransitionSession.getInstance().getTransitions();
        // Downloaded styles continue the ids after the nine built-in ones, in TransitionSession
        // order, so two downloaded entries get ids 9 and 10.
        int pos = styles.size();
        for (int i = 0, len = infos.size(); i < len; i++) {
            TransitionInfo info = infos.get(i);
            String iconPath = info.getIconPath();
            String name = info.getTransitionName();
            String apngPath = info.getProjectPath();
            TransitionStyle transitionStyle = new TransitionStyle(pos++, iconPath, name) {
                @Override
                protected Transition createTransition(ImageObject dst, ImageObject source, int duration) {
                    // A downloaded style with no project path builds no transition.
                    return TextUtils.isEmpty(apngPath) ? null : new TransitionApng(dst, source, apngPath, duration);
                }
            };
            styles.put(transitionStyle.getId(), transitionStyle);
        }
    }
}
