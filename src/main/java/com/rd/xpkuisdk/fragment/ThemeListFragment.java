/*
 * Shows a horizontal list of themes for the editor and keeps the chosen theme in step with the
 * editing session and the player. The list has two fixed entries: position 0 opens a theme
 * download screen and position 1 means no theme. Every cached theme follows at its cache index
 * plus 2. A background task loads the theme cache, then fills the adapter on the UI thread and
 * reselects the entry whose name matches the requested one. Picking an entry writes its effect id
 * and duration into the editor session, and player progress callbacks decide when the preview
 * rectangle for a theme title is shown.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.AudioEditHost;
import com.rd.xpkuisdk.AudioEditHost.PlayerListener;
import com.rd.xpkuisdk.AudioEditHost.PreviewCallback;
import com.rd.xpkuisdk.EditorSession;
import com.rd.xpkuisdk.MoreThemeActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.musiclist.TransitionAdapter;
import com.rd.xpkuisdk.musiclist.TransitionAdapter.OnStyleSelectListener;
import com.rd.xpkuisdk.model.EffectManager;
import com.rd.xpkuisdk.model.ThemeIcon;
import com.rd.xpkuisdk.model.ThemeItem;
import com.rd.xpkuisdk.theme.manager.ThemeCache;
import com.rd.xpkuisdk.theme.model.ThemeInfo;
import com.rd.xpkuisdk.theme.model.ThemeViewItem;
import com.rd.xpkuisdk.theme.model.title.ThemeTitleItem;
import com.rd.xpkuisdk.utils.EditConstants;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题 Fragment 界面<br>
 * 
 */
public class ThemeListFragment extends BaseDoodleFragment implements PlayerListener {
    /** log标签 */
    private static final String TAG = ThemeListFragment.class.getSimpleName();
 
    /**
     * Set in onAttach from the host activity; used to build list items and the intent for the
     * download screen.
     */
    private Context context;
    // 预览回调接口
    private PreviewCallback previewCallback;
 
    /** 主题界面的根视图 */
    private View rootView;
    /** 主题列表 */
    private HorizontalListViewEx themeList;
    /** 主题列表适配器 */
    private TransitionAdapter themeAdapter;
    /** 滚动列表的 Header */
    private LinearLayout container;
    /** 播放器接口 */
    private AudioEditHost host;
 
    /** 预览窗口区域 */
    private RectF previewArea = new RectF(0.2f, 0.3f, 0.5f, 0.6f);
 
    /**
     *  当前主题 索引
     *  0: 更多主题
     *  1: 无主题
     *  
     *  >1 是显示自定义主题的索引
     */
    protected int selectedIndex = 1;
 
    /** 当前选中主题 */
    protected ThemeInfo selectedTheme;
 
    /**
     * The host activity must implement both AudioEditHost and PreviewCallback, or the casts below
     * throw ClassCastException during attach.
     */
    @Override
    public void onAttach(Activity activity) {
 
        super.onAttach(activity);
 
        context = activity;
        host = (AudioEditHost) activity;
        previewCallback = (PreviewCallback) activity;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
 
        super.onCreate(savedInstanceState);
 
        title = getString(R.string.theme);
 
        // Registers for playback callbacks; onDestroy removes the listener, so the two calls must
        // stay paired.
        host.addPlaybackListener(this);
 
        // selectedIndex starts at 1, so this runs only when the index already points past the two
        // fixed entries; position p maps to cache entry p - 2, e.g. index 3 gives
        // getThemes().get(1).
        if (selectedIndex >= 2) {
            selectedTheme = ThemeCache.getInstance().getThemes().get(selectedIndex - 2);
        }
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 
        // The inflated view is kept when the view is re-created, but the adapter is rebuilt and
        // the load task rerun on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_theme, null);
        }
 
        EffectManager.getInstance(getActivity()).setThumbSize(EditConstants.VIDEO_SIZE, EditConstants.VIDEO_SIZE);
 
        themeList = (HorizontalListViewEx) rootView.findViewById(R.id.hlv_show_styel_listview);
        this.container = (LinearLayout) rootView.findViewById(R.id.ll_container_layout_id);
        // 设置水平滚动条的 Header
        themeList.setContainer(this.container);
 
        // The adapter starts empty and ThemeLoadTask appends to it later; the task is given the
        // selected theme's name, or "无" when none is chosen, so it can reselect the same entry
        // once the list is built.
        themeAdapter = new TransitionAdapter();
        themeAdapter.setOnStyleSelectListener(new OnStyleSelectListener() {
            @Override
            public void onItemSelected(int position) {
 
                selectTheme(position);
            }
 
        });
        
        // 异步加载主题列表数据
        new ThemeLoadTask().execute(selectedTheme != null ? selectedTheme.getName() : "无");
        return rootView;
    }
 
    @Override
    public void onDestroy() {
 
        // Unregisters before dropping the references; after this, playback callbacks no longer
        // reach the fragment.
        host.removePlaybackListener(this);
        host = null;
        previewCallback = null;
        super.onDestroy();
    }
 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
 
        // 更多主题界面返回
        if (156 == requestCode) {
            // 清除主题的缓存
            themeAdapter.clear();
            // 156 is the request code selectTheme uses for the download screen. Both the adapter
            // and the cache are cleared because loadThemes only appends, so reloading without
            // clearing would list every entry twice.
            ThemeCache.getInstance().clear();

            // On RESULT_OK the screen returns the chosen name under "checkTransDes". Any other
            // result requests "无", which normally matches no theme, so the no-theme entry at
            // position 1 is reselected.
            String themeName = resultCode == Activity.RESULT_OK ? data.getStringExtra("checkTransDes") : "无";
            new ThemeLoadTask().execute(themeName);
        }
    }
 
 
    /**
     * 选中主题列表中的某一项，0 打开更多主题界面
     * @param position 选中的位置
     */
    private void selectTheme(int position) {
 
        // Position 0 leaves the selection unchanged; it only opens the download screen, whose
        // result arrives in onActivityResult.
        if (0 == position) {
            startActivityForResult(new Intent(context, MoreThemeActivity.class), 156);
        }
        else {
            selectedIndex = position;
            // For a theme entry the cache is indexed at position - 2, e.g. position 2 is the first
            // cached theme.
            if (selectedIndex >= 2) {
                selectedTheme = ThemeCache.getInstance().getThemes().get(selectedIndex - 2);
                if (selectedTheme != null) {
                    EditorSession.getInstance().setEffectId(selectedTheme.getEffectId());
                    EditorSession.getInstance().setEffectDuration(selectedTheme.getEffectDuration());
                }
            }
            else {
                // The no-theme entry clears the session effect by setting both id and duration to
                // zero.
                EditorSession.getInstance().setEffectId(0);
                EditorSession.getInstance().setEffectDuration(0);
            	
                selectedTheme = null;
            }
            // Hides the preview rectangle and rebuilds the media with the new effect; onProgress
            // later decides whether to show the rectangle again.
            previewCallback.setPreviewRect(false, null);
            host.refreshMedia(false);
        }
    }
 
    public List<MediaObject> getAudioObjects() {
 
        // Null when no theme is selected, so callers must handle the no-theme case.
        return selectedTheme != null ? selectedTheme.getMediaObjects() : null;
    }
 
    public List<MediaObject> getTitleObjects() {
 
        return selectedTheme != null ? selectedTheme.getPreviewObjects() : null;
    }
 
    @Override
    public void onPrepared() {
 
    }
 
    /**
     * 预览区域触摸处理
     */
    @Override
    public void onProgress(int position, int duration) {
 
        // The title rectangle is offered only while playback is paused and a theme is selected.
        // previewArea is passed to getTitleAt; a non-null title at this position enables the
        // rectangle and returns early, while every other case falls through and hides it.
        if (!host.isPlaying() && selectedTheme != null) {
 
            boolean canTransform = selectedTheme.getTitleAt(position, duration, previewArea) != null;
            previewCallback.setPreviewRect(canTransform, previewArea);
 
            if (canTransform) {
                return;
            }
        }
 
        previewCallback.setPreviewRect(false, null);
    }
 
    @Override
    public void onCompletion() {
 
        previewCallback.setPreviewRect(false, null);
    }
 
    public ThemeTitleItem getTitleAt(int elapsedTime) {
 
        // Unlike onProgress, no rectangle is passed, and the duration comes from the host.
        return selectedTheme != null ? selectedTheme.getTitleAt(elapsedTime, host.getDuration(), null) : null;
    }

    private class ThemeLoadTask extends AsyncTask<String, Void, Integer> {
        /**
         * Holds the arguments of execute so onPostExecute can pass the requested theme name to
         * loadThemes.
         */
        private String[] params;
 
        @Override
        protected Integer doInBackground(String... params) {
 
            // The themes are read here; the adapter the list shows is filled on the UI thread.
            this.params = params;
            // The returned list is ignored here; only the call matters.
            ThemeCache.getInstance().getThemes();
            return 0;
        }
 
        @Override
        protected void onPostExecute(Integer result) {
 
            // Runs on the UI thread, so the adapter and list view are changed only here.
            applyResult(loadThemes(params));
        }
 
        protected Integer loadThemes(String... params) {
 
            // Stays at the no-theme entry when no theme name equals params[0].
            int selected = 1;
 
            // The two fixed entries come first so that cached theme i ends up at adapter position
            // i + 2, the same mapping selectTheme uses.
            themeAdapter.add(new ThemeItem(context, null, new ThemeIcon(R.drawable.down_more, getString(R.string.download_theme), R.drawable.down_more),0));
            themeAdapter.add(new ThemeItem(context, null, new ThemeIcon(R.drawable.theme_none, getString(R.string.theme_none), R.drawable.theme_none),1));
            
            ArrayList<ThemeInfo> themes = ThemeCache.getInstance().getThemes();
            
            int themeSize = themes.size();
            // 遍历添加所有的主题
            for (int i = 0, index = 2; i < themeSize; i++, index++) {
 
                ThemeInfo themeInfo = themes.get(i);
 
                String themeName = themeInfo.getName();
 
                themeAdapter.add(new ThemeViewItem(context, null, themeInfo, index));
                // If several themes share the requested name, the last one wins; e.g. a match at i
                // = 1 selects position 3.
                selected = themeName.equals(params[0]) ? i + 2 : selected;
            }
            return selected;
        }
 
        protected void applyResult(Integer result) {
 
            themeAdapter.refresh();
            themeList.setListAdapter(themeAdapter);
            // Selects the computed position only after the adapter is attached to the list.
            themeAdapter.selectPosition(result);
        }
    }
    
}
