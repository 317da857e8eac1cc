/*
 * Lists the device's videos in a grid, lets the user tick them, and reports each change to the
 * host activity through the PhotoSelectListener it casts in onAttach. scanVideos opens the gallery
 * video list, and fillMediaItems turns it into MediaItem rows, skipping entries with no path, a
 * non-positive id, a duration below 1500 or a missing file. selectedImages, keyed by media id, is
 * the shared record of what is ticked: clicks edit it, refills re-mark rows from it, and view
 * teardown clears it. The folder popup counts videos per folder on a worker thread, and the
 * main-thread handler fills the folder list and then shows the popup.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.cache.GalleryImageFetcher;
import com.rd.cache.ImageCache;
import com.rd.gallery.IImage;
import com.rd.gallery.IImageList;
import com.rd.gallery.IVideo;
import com.rd.gallery.ImageManager;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.ExtPhotoActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.SelectMediaActivity;
import com.rd.xpkuisdk.adapter.BucketAdapter;
import com.rd.xpkuisdk.musiclist.MediaGridAdapter;
import com.rd.xpkuisdk.model.MediaItem;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.ui.BounceGridView;
import com.rd.xpkuisdk.ui.BucketListView;
import com.rd.xpkuisdk.ui.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 视频选择的Fragment
 */
public class VideoSelectFragment extends BaseV4Fragment {

    private final String tag = "videoselectFragment";
    /**
     * Message codes for handler: emptyMessageWhat switches the empty view after a refill, and
     * popupMessageWhat carries the worker's folder lists and shows the popup.
     */
    private final int emptyMessageWhat = 6;
    private final int popupMessageWhat = 11;
    /**
     * The list that fillMediaItems currently reads; each place that replaces it closes the
     * previous one first, and onDestroy closes the last one.
     */
    private IImageList imageList;
    private GalleryImageFetcher imageFetcher;
    private View anchorView;// Bucket popup view
    private PopupWindow bucketPopup;
    private BounceGridView videoGrid;
    private LoadingDialog loadingDialog;
    private BucketAdapter bucketAdapter;
    private MediaGridAdapter videoAdapter;
    /**
     * Ticked videos keyed by MediaItem id; the get-before-append checks in onItemSelected keep one
     * entry per id.
     */
    private SparseArray<IImage> selectedImages = new SparseArray<IImage>();//以IImage的ID为键
    /**
     * Rows last built by fillMediaItems, kept across view rebuilds so onStart can reuse them
     * instead of rescanning.
     */
    private ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
    private RelativeLayout emptyView;
    private PhotoSelectFragment.PhotoSelectListener listener;//视频选择监视器
    // Bucket variables
    private TextView bucketNameView;
    /**
     * Parallel lists: bucketNames.get(k) is the display name of the folder bucketIds.get(k), and
     * bucketAdapter is built over bucketNames.
     */
    private ArrayList<String> bucketNames = new ArrayList<String>();
    private ArrayList<String> bucketIds = new ArrayList<String>();
    private ImageView bucketArrow;
    /**
     * Uptime of the last accepted popup request, used to drop taps that come less than 1000 ms
     * apart.
     */
    private long lastPopupTime;
    /**
     * Read once in onCreate; the portrait-only views bucketNameView and bucketArrow are looked up
     * only when this is false, so every use of them is guarded by !landscape.
     */
    private boolean landscape;//是否是横屏

    public VideoSelectFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PhotoSelectListener, otherwise this cast throws
        // ClassCastException on attach.
        listener = (PhotoSelectFragment.PhotoSelectListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置标题栏目
        title = getString(R.string.select_media_title_video);

        //判断当前是否是横屏模式
        {
            // The orientation at creation decides the layout branch for the whole life of this
            // instance.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                landscape = true;
            else
                landscape = false;
        }

        //初始化图片加载器
        initImageFetcher();
    }

    //当选择的文件逻辑有变化时，需要调用该函数，更新Grid视图
    public void refreshAdapter() {
        // Redraws rows from their current selected flags; videoAdapter must already exist, so
        // onCreateView must have run.
        videoAdapter.notifyDataSetChanged();
    }

    //加载缩略图的加载器
    private void initImageFetcher() {
        // Thumbnails are cached under the name "video_thumbnails", with a quarter of memory for
        // the in-memory cache, and are decoded at the grid item's dimension size so cached bitmaps
        // match the cell.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                getActivity(), "video_thumbnails");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25%

        int imageThumbWidth = getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_width);
        int imageThumbHeight = getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height);
        imageFetcher = new GalleryImageFetcher(getActivity(), imageThumbWidth, imageThumbHeight);
        imageFetcher.setLoadingImage(null);//不使用加载中的默认图片
        imageFetcher.addImageCache(getActivity(), cacheParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.video_select_layout, null);
        // In portrait the folder picker is the header row with a name and an arrow; in landscape
        // these views are not wired here and the popup is opened through onBucketClick.
        if (!landscape) {//竖屏布局时
            bucketNameView = (TextView) view.findViewById(R.id.tvVideoBuckname);
            bucketNameView.setText("全部视频");
            bucketArrow = (ImageView) view.findViewById(R.id.ivVideoBucket);
            LinearLayout bucketLayout = (LinearLayout) view.findViewById(R.id.llVideoBucket);
            bucketLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBucketPopup(view);
                }
            });
        }

        // Initialize the data objects
        videoAdapter = new MediaGridAdapter(getActivity(), imageFetcher);
        // The handler refills bucketNames and then calls notifyDataSetChanged on this adapter,
        // which is how the popup content changes.
        bucketAdapter = new BucketAdapter(getActivity(), bucketNames, true);

        //初始化Selector选中数据
        selectedImages.clear();

        // Initialize the Grid view
        videoGrid = (BounceGridView) view.findViewById(R.id.gridVideosSelector);
        videoGrid.setOnItemClickListener(itemClickListener);
        videoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Thumbnail loading is paused while the grid flings; every other scroll state
                    // resumes it.
                    imageFetcher.setPauseWork(true);
                    return;
                }
                imageFetcher.setPauseWork(false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        videoGrid.setAdapter(videoAdapter);

        emptyView = (RelativeLayout) view.findViewById(R.id.rlNoVideos);

        return view;
    }

    /**
     * Toggles the tapped row and mirrors the change in selectedImages and the listener. When
     * SelectMediaActivity.showTextBoardItem is set, position 0 is a shortcut that starts
     * ExtPhotoActivity for REQUEST_TEXT_PICTURE instead of a video row. A tick calls
     * onMediaSelected once per id; an untick calls onMediaDeselected and then onSelectionChanged.
     * Because of the selectedImages checks, a row whose flag and map entry already agree makes no
     * listener call.
     */
    protected void onItemSelected(View view, int position) {

        //处理点击拍摄的事件
        if (position == 0 && SelectMediaActivity.showTextBoardItem) {
            Intent intent = new Intent(getActivity(), ExtPhotoActivity.class);
            getActivity().startActivityForResult(intent, SelectMediaActivity.REQUEST_TEXT_PICTURE);
            return;
        }
        // An empty adapter has no row to toggle.
        if (videoAdapter.getCount() <= 0) return;
        // Get the media item
        MediaItem mediaItem = videoAdapter.getMediaItem(position);
        // Update selections
        mediaItem.selected = !mediaItem.selected;
        // Notify the adapter
        videoAdapter.updateItemView(view, mediaItem);

        //媒体已经被选中
        if (mediaItem.selected) {
            //如果图片是第一次添加
            if (selectedImages.get(mediaItem.id) == null) {
                selectedImages.append(mediaItem.id, mediaItem.media);
                listener.onMediaSelected(mediaItem);
                videoAdapter.notifyDataSetChanged();
            }
        } else {//当前图片是取消选中
            if (selectedImages.get(mediaItem.id) != null) {
                selectedImages.remove(mediaItem.id);
                listener.onMediaDeselected(mediaItem);
                listener.onSelectionChanged();
                videoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //加载视频列表
        if (mediaItems.size() > 0) {//如果缓存的视频大于0，则直接使用
            // The selection cleared with the view is taken back from the cached items' marks.
            for (MediaItem item : mediaItems)
                if (item.selected) selectedImages.append(item.id, item.media);
            // Cached rows are shown as they are; the loop above has already rebuilt selectedImages
            // from their flags, so later refills keep the ticks.
            videoAdapter.setMediaItems(mediaItems);
        } else {
            loadVideos();//加载视频
        }
    }

    //加载视频
    private void loadVideos() {
        scanVideos(false, false, true);
    }

    //isload 为 true 时同时收集目录列表
    private void scanVideos(boolean isbootup, boolean showprogress, boolean isload) {
        // The previous list is closed before a new one is opened, and any loading dialog left from
        // an earlier scan is cancelled.
        if (imageList != null) {
            imageList.close();
            imageList = null;
        }
        // Close dialog
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
        // Only a caller that passes showprogress gets this dialog; the callers shown here all pass
        // false.
        if (showprogress)
            loadingDialog = DialogUtils.showLoadingDialog(getActivity(), getResources().getString(R.string.wait), true, true,
                    null);

        // The first argument is true only when neither isbootup nor showprogress is set;
        // loadVideos, reloadAllVideos and the popup's first row all pass false for both, so they
        // get true.
        ImageManager.ImageListParam param = ImageManager.allVideos((isbootup || showprogress) ? false : true, true);
        imageList = ImageManager.makeImageList(getActivity().getContentResolver(), param);
        // Folder ids map to folder names; entries with a null id are skipped, and only an isload
        // scan (the first load from onStart) adds to the folder lists.
        HashMap<String, String> buckets = imageList.getBucketIds();
        for (Map.Entry<String, String> entry : buckets.entrySet()) {
            String key = entry.getKey();
            if (key != null && isload) {
                bucketIds.add(key);
                bucketNames.add(buckets.get(key));//目录名称
            }
        }
        // Rebuilds the rows, with the loading dialog shown around the pass.
        fillMediaItems(true);
    }

    //更新Adapter的List视图
    private void fillMediaItems(boolean showdialog) {
        // Show a progress dialog
        if (showdialog)
            DialogUtils.showLoading(getActivity(), "正在加载中，请稍候...", false, null);
        // Rows are rebuilt from scratch each time, so a tick survives only if selectedImages holds
        // its id.
        mediaItems.clear();
        // Thumbnail tasks are told to exit early while the row list is rebuilt, and the flag is
        // released at the end, including on the early return when there is no list.
        imageFetcher.setExitTasksEarly(true);
        if (imageList == null) {
            imageFetcher.setExitTasksEarly(false);
            return;
        }
        for (int i = 0; i < imageList.getCount(); i++) {
            // Entries are filtered in order: a null entry, an empty data path, an id of 0 or
            // below, or a duration under 1500 is skipped (a video with duration 1200 never
            // appears), and then the file itself must still exist.
            IVideo videoObject = (IVideo) imageList.getImageAt(i);
            //如果不存在 ，continue
            if (videoObject == null || TextUtils.isEmpty(videoObject.getDataPath()) || videoObject.getId() <= 0 || videoObject.getDuration() < 1500) {
                continue;
            }
            File vfile = new File(videoObject.getDataPath());
            if (!vfile.exists()) continue;//如果不存在，continue
            //创建一个Meida Item
            MediaItem mediaItem = new MediaItem(videoObject);
            //加入
            mediaItems.add(mediaItem);
            //判断是与否已经存在，则是选中
            mediaItem.selected = selectedImages.get(mediaItem.id) != null;
            // A row whose id is already ticked is re-announced through onMediaAdded, so the host
            // sees it again after a folder switch or rescan, and the id is stored again with this
            // row's media.
            if (mediaItem.selected) {//如果中，则通知回调（加入）
                listener.onMediaAdded(mediaItem);
                selectedImages.append(mediaItem.id, mediaItem.media);
            }
        }
        //更新Adapter
        videoAdapter.setMediaItems(mediaItems);
        imageFetcher.setExitTasksEarly(false);
        if (showdialog)
            DialogUtils.dismissLoading();
        // The empty view is switched through the handler after the rows are set, and is shown only
        // when no row passed the filters.
        handler.sendEmptyMessage(emptyMessageWhat);
    }

    //显示全部桶的弹出窗口
    private void showBucketPopup(View anchorView) {
        // Make sure we care at least 1 second between potential popups
        if (SystemClock.uptimeMillis() - lastPopupTime < 1000)
            return;
        // Taps within 1000 ms of the last accepted one are ignored; a second tap 600 ms later
        // returns before anything is built.
        lastPopupTime = SystemClock.uptimeMillis();

        View popupView = LayoutInflater.from(getActivity()).inflate(
                R.layout.popup_window, null);
        // Initialize the data objects

        this.anchorView = anchorView;

        // A fresh all-videos list replaces imageList here to read the folder map, and the worker
        // reuses param and resolver for its per-folder lists.
        final ImageManager.ImageListParam param = ImageManager.allVideos(true, true);
        final ContentResolver resolver = getActivity().getContentResolver();
        if (imageList != null) imageList.close();
        imageList = ImageManager.makeImageList(resolver, param);
        final HashMap<String, String> buckets = imageList.getBucketIds();
        // The lists are emptied here; the worker counts into its own lists, which the handler puts
        // in these when that thread posts popupMessageWhat, and the popup is shown then.
        bucketIds.clear();
        bucketNames.clear();
        // Per-folder counting runs off the main thread, and the popup is shown only when the
        // worker's result message reaches the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> foundIds = new ArrayList<String>();
                ArrayList<String> foundNames = new ArrayList<String>();
                Iterator<Map.Entry<String, String>> iterator = buckets.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String bucketId = entry.getKey();
                    if (bucketId == null) continue;
                    // Narrows the shared param to one folder before each folder's list is opened.
                    param.mBucketId = bucketId;
                    // Each bucket's list is this thread's own, closed once its videos are counted.
                    IImageList imageList = ImageManager
                            .makeImageList(resolver, param);

                    int videoCount = 0;
                    for (int i = 0; i < imageList.getCount(); i++) {
                        IVideo videoObject = (IVideo) imageList.getImageAt(i);
                        //如果不存在 ，continue
                        if (videoObject == null || TextUtils.isEmpty(videoObject.getDataPath()) || videoObject.getId() <= 0 || videoObject.getDuration() < 1500) {
                            continue;
                        }
                        File vfile = new File(videoObject.getDataPath());
                        if (!vfile.exists()) continue;//如果不存在，continue
                        videoCount++;
                    }
                    imageList.close();

                    // Folders with no usable video are left out of the popup, such as a folder
                    // whose only clip has duration 900.
                    if (videoCount < 1)//去除存在视频为0的时候
                    {
                        continue;
                    }

                    foundIds.add(bucketId);
                    foundNames.add(buckets
                            .get(bucketId));
                }
                // Results travel in the message bundle under "ids" and "names", in matching order.
                Message msg = handler.obtainMessage(popupMessageWhat);
                msg.getData().putStringArrayList("ids", foundIds);
                msg.getData().putStringArrayList("names", foundNames);
                handler.sendMessage(msg);
            }
        }).start();

        // The list is bound to bucketAdapter before the folder lists are refilled, and the
        // handler's notifyDataSetChanged makes the new names appear.
        BucketListView listView = (BucketListView) popupView.findViewById(R.id.lvBucket);
        listView.setAdapter(bucketAdapter);
        if (landscape) {//如果当前是横屏模式
            // In landscape the list is sized from the anchor: an anchor 100 px wide gives a list
            // 220 px wide.
            listView.setListSize((int) (this.anchorView.getWidth() * 2.2f), 0);
        }
        // A focusable popup sized to its content; it is built here but shown by the handler.
        bucketPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0 means all videos, so row i maps to folder index i - 1, and row 3 loads
                // bucketIds.get(2). All videos go through scanVideos with isload false, so the
                // folder lists are not appended to.
                if (i == 0) {//所有
                    if (!landscape)
                        bucketNameView.setText("全部视频");
                    scanVideos(false, false, false);
                } else {//其他
                    if (!landscape)
                        bucketNameView.setText(bucketNames.get(i - 1));

                    // A folder's list is opened with its own param whose bucket is the picked id,
                    // and the rows are then rebuilt from it with the loading dialog.
                    ImageManager.ImageListParam param = ImageManager.allVideos(true, false);
                    param.mBucketId = bucketIds.get(i - 1);
                    if (imageList != null) imageList.close();
                    imageList = ImageManager
                            .makeImageList(getActivity().getContentResolver(), param);

                    fillMediaItems(true);
                }
                bucketPopup.dismiss();
            }
        });

        bucketPopup.setTouchable(true);
        ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
        bucketPopup.setBackgroundDrawable(colorDrawable);
        // Dismissing restores the header: in landscape the host is told to hide its folder panel,
        // and in portrait the arrow flips back to dropdown.
        bucketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (landscape)
                    listener.setBucketPanelVisible(false, false);
                else
                    bucketArrow.setImageResource(R.drawable.select_bucket_dropdown);
            }
        });

    }

    /**
     * Bound to the main looper, so the worker's popup message and fillMediaItems' empty-view
     * message both run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case emptyMessageWhat:
                    emptyView
                            .setVisibility(mediaItems.size() > 0 ? View.GONE
                                    : View.VISIBLE
                    );
                    break;
                case popupMessageWhat:
                    // The popup message can arrive after the fragment is detached, and in that
                    // case nothing is shown.
                    if (!isAdded())
                        break;
                    // The worker's bucket lists replace the adapter's here, on the UI thread.
                    bucketIds.clear();
                    bucketIds.addAll(msg.getData().getStringArrayList("ids"));
                    bucketNames.clear();
                    bucketNames.addAll(msg.getData().getStringArrayList("names"));
                    bucketAdapter.notifyDataSetChanged();
                    if (landscape) {//横屏
                        int[] location = new int[2];
                        anchorView.getLocationOnScreen(location);
                        // Landscape shows the popup at a fixed 70 dp offset from the bottom-start
                        // of the anchor's window and tells the host its folder panel is visible;
                        // portrait drops it below the anchor and flips the arrow up.
                        bucketPopup.showAtLocation(anchorView, Gravity.START | Gravity.BOTTOM, CoreUtils.dpToPixel(70.0f), CoreUtils.dpToPixel(70.0f));
                        listener.setBucketPanelVisible(true, false);//通知toolbar隐藏
                    } else {
                        bucketPopup.showAsDropDown(anchorView);
                        bucketArrow.setImageResource(R.drawable.select_bucket_dropup);
                    }
                    break;
            }
        }

    };

    /**
     * Entry point for the host's folder button; it shares the 1000 ms throttle with the header
     * tap.
     */
    public void onBucketClick(View v) {
        showBucketPopup(v);
    }

    // This listener is used to respond to grid item clicks
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            onItemSelected(view, position);
        }
    };

    /**
     * Returns the field itself, so callers see later ticks and the clear in onDestroyView.
     */
    public SparseArray<IImage> getSelectedImages() {
        return selectedImages;
    }

    @Override
    public void onDestroyView() {
        // Selection state is cleared along with the view; onCreateView clears it again before the
        // grid is rebuilt, and onStart takes it back from the cached items' marks.
        selectedImages.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the open list, detaches the grid adapter and closes the thumbnail cache;
        // imageFetcher is null afterwards, so nothing may use it past this point.
        if (imageList != null) {
            imageList.close();
            imageList = null;
        }
        videoGrid.setAdapter(null);
        imageFetcher.closeCache();
        imageFetcher = null;
        super.onDestroy();
    }

    /**
     * Shows all videos again without adding to the folder lists, and in portrait also resets the
     * header name.
     */
    public void reloadAllVideos() {
        if (!landscape)
            bucketNameView.setText("全部视频");
        scanVideos(false, false, false);

    }
}
