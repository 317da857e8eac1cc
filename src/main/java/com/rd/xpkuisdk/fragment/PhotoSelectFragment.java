/*
 * Lets the user pick photos from the device's media store in a grid, loading them bucket by bucket
 * on a background thread and passing results to the UI through a main-looper handler. loadMedia
 * queues loadAllMedia, which reads the bucket ids and then calls loadBucket for each DCIM bucket
 * or for every bucket. Each loadBucket call appends its valid images to mediaItems, re-sorts the
 * list newest first and posts it to the grid adapter. The background load and the bucket popup's
 * direct loadBucket call share mediaItems, the volatile loading and cancelLoading flags and the
 * fragment's lock. Taps toggle selection in selectedItems and report each change to the host
 * activity, which must implement PhotoSelectListener. Orientation, fixed in onCreate, chooses
 * between a drop-down bucket list in portrait and a panel-style popup in landscape.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.rd.gallery.ImageManager;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.ExtPhotoActivity;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.SelectMediaActivity;
import com.rd.xpkuisdk.adapter.BucketAdapter;
import com.rd.xpkuisdk.musiclist.MediaGridAdapter;
import com.rd.xpkuisdk.model.MediaItem;
import com.rd.xpkuisdk.utils.BackgroundRunner;
import com.rd.xpkuisdk.utils.ImageQueryHelper;
import com.rd.xpkuisdk.ui.BounceGridView;
import com.rd.xpkuisdk.ui.BucketListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PhotoSelectFragment extends BaseV4Fragment {
	private BounceGridView gridView;
	private MediaGridAdapter gridAdapter;
	private GalleryImageFetcher imageFetcher;
	/**
	 * Selected images keyed by MediaItem.id; a load re-marks items whose id is found here, so a
	 * selection survives a reload.
	 */
	private SparseArray<IImage> selectedItems = new SparseArray<IImage>();
	private ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
	/**
	 * Written by the load thread and read on the UI thread, hence volatile; it is true from the
	 * start of loadAllMedia's work until its bucket loop ends.
	 */
	private volatile boolean loading;
	/**
	 * Set by requestCancel from any thread; the load checks it after each image and after each
	 * bucket, and stops when it is set.
	 */
	private volatile boolean cancelLoading;
	private ContentResolver resolver;
	private RelativeLayout emptyView;
	private TextView bucketNameView;
	/**
	 * bucketNames and bucketIds are parallel, so index i of both refers to the same bucket. The
	 * popup handler refills these same instances instead of replacing them.
	 */
	private ArrayList<String> bucketNames = new ArrayList<String>();
	private ArrayList<String> bucketIds = new ArrayList<String>();
	private BucketAdapter bucketAdapter;
	private View anchorView;
	private PopupWindow bucketPopup;
	private long lastPopupTime;
	private ImageView bucketArrow;
	private IImageList imageList;
	private View rootView;
	/**
	 * Read once in onCreate. In landscape the bucket header views are never looked up, so
	 * bucketNameView and bucketArrow stay null and each use of them is guarded by !landscape.
	 */
	private boolean landscape;

	/**
	 * Callbacks to the host activity, which onAttach casts to this type. onMediaAdded reports an
	 * item that a load found already selected, and it runs on whichever thread runs loadBucket.
	 */
	public static interface PhotoSelectListener {
		public void onMediaSelected(MediaItem mediaItem);

		public void onMediaDeselected(MediaItem mediaItem);

		public void setBucketPanelVisible(boolean visible, boolean animate);

		public void onMediaAdded(MediaItem mediaItem);

		public void onSelectionChanged();
	}

	private final int MSG_SHOW_EMPTY = 5;
	private final int MSG_HIDE_EMPTY = 6;
	private final int MSG_SHOW_BUCKET_POPUP = 11;
	/**
	 * Bound to the main looper so the load thread and the bucket thread can change views through
	 * it. MSG_SHOW_EMPTY also pushes mediaItems to the adapter, so a cancelled load that emptied
	 * the list clears the grid as well.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_EMPTY:
				emptyView.setVisibility(View.VISIBLE);
				post(notifyAdapterRunnable);
				break;
			case MSG_HIDE_EMPTY:
				emptyView.setVisibility(View.GONE);
				break;
			case MSG_SHOW_BUCKET_POPUP:
				// The bucket thread may finish after the fragment is detached; the popup is then
				// not shown.
				if (!isAdded())
					break;
				// The worker's bucket lists replace the adapter's here, on the UI thread.
				bucketIds.clear();
				bucketIds.addAll(msg.getData().getStringArrayList("ids"));
				bucketNames.clear();
				bucketNames.addAll(msg.getData().getStringArrayList("names"));
				bucketAdapter.notifyDataSetChanged();
				if (landscape) {
					int[] location = new int[2];
					anchorView.getLocationOnScreen(location);
					// In landscape the popup sits at the bottom-start corner, 30 px left of the
					// anchor and 70 dp up from the bottom edge, and the host shows its bucket
					// panel.
					bucketPopup.showAtLocation(anchorView, Gravity.START
							| Gravity.BOTTOM, location[0] - 30,
							CoreUtils.dpToPixel(70));
					listener.setBucketPanelVisible(true, true);
				} else {
					// In portrait the popup drops down below the header and the arrow turns to
					// point up; onDismiss turns it back.
					bucketPopup.showAsDropDown(anchorView);
					bucketArrow.setImageResource(R.drawable.select_bucket_dropup);
				}
				break;
			}
		}
	};
	private PhotoSelectListener listener;

	/**
	 * Hands the shared mediaItems list to the adapter. It is posted after each bucket and when a
	 * load ends empty.
	 */
	private Runnable notifyAdapterRunnable = new Runnable() {
		@Override
		public void run() {
			gridAdapter.setMediaItems(mediaItems);
		}
	};

	public void refreshGrid() {
		this.gridAdapter.notifyDataSetChanged();
	}

	/**
	 * Newest first; items with equal dates compare as equal.
	 */
	private static Comparator<MediaItem> byDateTakenDesc = new Comparator<MediaItem>() {

		@Override
		public int compare(MediaItem lhs, MediaItem rhs) {
			return Long.compare(rhs.media.getDateTaken(), lhs.media.getDateTaken());
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement PhotoSelectListener.
		this.listener = (PhotoSelectListener) activity;
		resolver = activity.getContentResolver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			landscape = true;
		else
			landscape = false;
		title = getString(R.string.select_media_title_photo);
		// The fetcher must exist before the adapter, because the adapter's constructor takes it.
		initFetcher();
		gridAdapter = new MediaGridAdapter(getActivity(), imageFetcher);
	}

	private void initFetcher() {
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(
				getActivity(), "video_thumbnails");
		// Gives the in-memory thumbnail cache a 0.25 share. Thumbnails are decoded at the grid
		// cell's width and height.
		params.setMemCacheSizePercent(0.25f);
		imageFetcher = new GalleryImageFetcher(getActivity(), getResources()
				.getDimensionPixelSize(R.dimen.video_list_grid_item_width),
				getResources().getDimensionPixelSize(
						R.dimen.video_list_grid_item_height));
		imageFetcher.setLoadingImage(null);
		imageFetcher.addImageCache(getActivity(), params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.photo_select_layout, null);
		if (!landscape) {
			bucketNameView = (TextView) rootView
					.findViewById(R.id.tvPhotoBuckname);
			bucketNameView.setText("相册");
			bucketArrow = (ImageView) rootView.findViewById(R.id.ivSelectBucket);
			((LinearLayout) rootView.findViewById(R.id.llPhotoBucket))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showBucketPopup(v);
						}
					});
		}
		// Selection is cleared on every view creation; onStart takes back the marks of the items it
		// reuses.
		selectedItems.clear();
		gridView = (BounceGridView) rootView
				.findViewById(R.id.gridVideosSelector);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Thumbnail decoding pauses during a fling and resumes on any other scroll state.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					imageFetcher.setPauseWork(true);
				} else {
					imageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		gridView.setAdapter(gridAdapter);
		emptyView = (RelativeLayout) rootView.findViewById(R.id.rlNoVideos);
		bucketAdapter = new BucketAdapter(getActivity(), bucketNames, false);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reuses items already loaded when returning to the fragment. A full reload happens when
		// the list is empty or a load still runs (one cancelled by a pause empties the list).
		if (!loading && mediaItems.size() > 0) {
			for (MediaItem item : mediaItems)
				if (item.selected) selectedItems.append(item.id, item.media);
			gridAdapter.setMediaItems(mediaItems);
		} else
			loadDefault();
	}

	private void loadDefault() {
		// The default view loads only the DCIM buckets.
		loadMedia(true);
	}

	/**
	 * dcim true limits the load to the DCIM buckets; false loads every bucket. The work runs on
	 * BackgroundRunner.
	 */
	protected void loadMedia(final boolean dcim) {
		// A running load stops, and this one runs after it.
		requestCancel();
		BackgroundRunner.execute(new Runnable() {

			@Override
			public void run() {
				loadAllMedia(dcim);
			}
		});
	}

	protected void requestCancel() {
		// Not under the lock a load holds, so a running load stops at its next check.
		cancelLoading = true;
	}

	/**
	 * Runs off the UI thread, holding the fragment's lock, so a second call waits for this one and
	 * only one load fills mediaItems at a time. cancelLoading is reset here, so a cancel issued
	 * before the load starts has no effect.
	 */
	protected synchronized void loadAllMedia(boolean dcim) {
		synchronized (this) {
			if (loading) {
				return;
			} else {
				loading = true;
				cancelLoading = false;
				mediaItems.clear();
			}
		}
		// One query over all photos supplies the maps from bucket id to name, and the list is
		// closed as soon as they are read.
		ImageManager.ImageListParam ip = ImageManager.allPhotos(
				ImageQueryHelper.buildQuery(false), true);
		imageList = ImageManager
				.makeImageList(resolver, ip);
		HashMap<String, String> ids = imageList.getBucketIds();
		HashMap<String, String> dcimids = imageList.getDCIMBucketIds();
		imageList.close();
		// HashMap iteration order decides which bucket fills first. Each loadBucket call re-sorts
		// the whole list, so the final order is by date taken either way.
		if (dcim) {
			for (Map.Entry<String, String> entry : dcimids.entrySet()) {
				String id = entry.getKey();
				// Null bucket ids are skipped. The cancel check after each bucket ends the loop
				// once the bucket in progress returns.
				if (id != null) {
					loadBucket(id);
					synchronized (this) {
						if (cancelLoading) {
							break;
						}
					}
				}
			}
		} else {
			for (Map.Entry<String, String> entry : ids.entrySet()) {
				String id = entry.getKey();
				if (id != null) {
					loadBucket(id);
					synchronized (this) {
						if (cancelLoading) {
							break;
						}
					}
				}
			}
		}
		// A cancelled load leaves an empty list rather than a partial one, so onStart sees it
		// empty and reloads.
		synchronized (this) {
			if (cancelLoading)
				mediaItems.clear();
			loading = false;
		}
		if (mediaItems == null || mediaItems.size() == 0)
			handler.sendEmptyMessage(MSG_SHOW_EMPTY);
		else
			handler.sendEmptyMessage(MSG_HIDE_EMPTY);
	}

	/**
	 * Runs on the load thread when called from loadAllMedia and on the UI thread when called from
	 * the bucket popup. It appends rather than replaces, so callers clear mediaItems first when
	 * they want one bucket alone.
	 */
	protected void loadBucket(String bucketId) {
		synchronized (this) {
			ImageManager.ImageListParam param = ImageManager.allPhotos(ImageQueryHelper
					.buildQuery(false));
			param.mBucketId = bucketId;
			IImageList list = ImageManager.makeImageList(resolver, param);
			for (int i = 0; i < list.getCount(); ++i) {
				IImage image = list.getImageAt(i);
				MediaItem mediaItem = new MediaItem(image);
				// Invalid images are dropped, but the cancel check below still runs for them.
				if (image.isValid()) {
					mediaItems.add(mediaItem);
					// Selection is restored by id from selectedItems. SparseArray.append with an
					// existing key replaces its value, so the entry then holds the newly queried
					// image.
					mediaItem.selected = selectedItems.get(mediaItem.id) != null;
					if (mediaItem.selected) {
						listener.onMediaAdded(mediaItem);
						selectedItems.append(mediaItem.id, mediaItem.media);
					}
				}
				synchronized (this) {
					if (cancelLoading) {
						// A cancel closes the list and returns before the sort and the adapter update.
						list.close();
						return;
					}
				}
			}
			// Each bucket re-sorts the whole accumulated list. After a bucket of 3 photos and then
			// one of 2, all 5 are ordered newest first, and the grid gets the updated list after
			// every bucket.
			Collections.sort(mediaItems, byDateTakenDesc);
			handler.post(notifyAdapterRunnable);
			list.close();
		}
	}

	public void stopLoading() {
		requestCancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing stops the load. It also releases a fling pause, tells fetcher tasks to end early
		// and flushes the cache; onResume clears the early-exit flag.
		requestCancel();
		imageFetcher.setPauseWork(false);
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	/**
	 * Returns the fragment's own array, not a copy, so callers see later changes and their edits
	 * alter the selection.
	 */
	public SparseArray<IImage> getSelectedItems() {
		return selectedItems;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		gridView.setAdapter(null);
		imageFetcher.closeCache();
		imageFetcher = null;
		super.onDestroy();
	}

	protected void onGridItemClick(View view, int position) {
		// In multi-select mode grid cell 0 opens the external photo picker instead of toggling a
		// selection. Its request code (REQUEST_TEXT_PICTURE) comes back to the activity.
		if (position == 0 && SelectMediaActivity.showTextBoardItem) {
			getActivity().startActivityForResult(
					new Intent(getActivity(), ExtPhotoActivity.class), SelectMediaActivity.REQUEST_TEXT_PICTURE);
		} else {
			// The flag is flipped and the tapped cell redrawn first. The map and listener change
			// only when the map disagrees with the new flag, so each real change is reported once.
			// Tapping an unselected item with id 42 appends 42 and calls onMediaSelected; tapping
			// it again removes 42 and calls onMediaDeselected and then onSelectionChanged.
			if (gridAdapter.getCount() > 0) {
				MediaItem mediaItem = gridAdapter.getMediaItem(position);
				if (mediaItem != null) {
					mediaItem.selected = !mediaItem.selected;
					gridAdapter.updateItemView(view, mediaItem);
					if (mediaItem.selected) {
						if (selectedItems.get(mediaItem.id) == null) {
							selectedItems.append(mediaItem.id, mediaItem.media);
							listener.onMediaSelected(mediaItem);
							gridAdapter.notifyDataSetChanged();
						}
					} else {
						if (selectedItems.get(mediaItem.id) != null) {
							selectedItems.remove(mediaItem.id);
							listener.onMediaDeselected(mediaItem);
							listener.onSelectionChanged();
							gridAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onGridItemClick(view, position);
		}
	};

	/**
	 * The bucket list is read on a new thread while this method builds the popup. When this runs
	 * on the UI thread, the main-looper handler handles MSG_SHOW_BUCKET_POPUP only after the
	 * method returns, so bucketPopup and its listeners exist before the popup is shown.
	 */
	private void showBucketPopup(View v) {
		if (SystemClock.uptimeMillis() - lastPopupTime < 1000) {
			return;
		}
		anchorView = v;
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.popup_window, null);
		new Thread(new Runnable() {
			public void run() {
				ImageManager.ImageListParam ip = ImageManager.allPhotos(
						ImageQueryHelper.buildQuery(false), true);
				IImageList imageList = ImageManager.makeImageList(resolver, ip);
				HashMap<String, String> ids = imageList.getBucketIds();
				imageList.close();
				ArrayList<String> foundNames = new ArrayList<String>();
				ArrayList<String> foundIds = new ArrayList<String>();
				for (Map.Entry<String, String> entry : ids.entrySet()) {
					String id = entry.getKey();
					if (id != null) {
						// foundIds and foundNames are filled in step, so the same index refers
						// to the same bucket in both.
						foundIds.add(id);
						foundNames.add(ids.get(id));
					}
				}
				Message msg = handler.obtainMessage(MSG_SHOW_BUCKET_POPUP);
				msg.getData().putStringArrayList("ids", foundIds);
				msg.getData().putStringArrayList("names", foundNames);
				handler.sendMessage(msg);
			}
		}).start();
		BucketListView lvBucket = (BucketListView) contentView
				.findViewById(R.id.lvBucket);
		lvBucket.setAdapter(bucketAdapter);
		// In landscape the list is 2.2 times the anchor's width, for example 220 px for a 100 px
		// button.
		if (landscape)
			lvBucket.setListSize((int) (anchorView.getWidth() * 2.2f), 0);
		// The last argument makes the popup focusable.
		bucketPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		lvBucket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows 0 and 1 are fixed entries: row 0 loads every bucket and row 1 the DCIM
				// buckets, both on the background thread. Later rows map to bucketIds at position
				// minus 2, so row 4 loads bucketIds.get(2).
				if (position == 0) {
					if (!landscape)
						bucketNameView.setText("全部图片");
					loadMedia(false);
				} else if (position == 1) {
					if (!landscape)
						bucketNameView.setText("相册");
					loadMedia(true);
				} else {
					if (!landscape)
						bucketNameView.setText(bucketNames.get(position - 2));
					// A single bucket is loaded right here on the UI thread, after any running
					// load is cancelled.
					requestCancel();
					// Waits for a running load to stop, so it adds nothing to this bucket's list.
					synchronized (PhotoSelectFragment.this) {
						mediaItems.clear();
						cancelLoading = false;
					}
					loadBucket(bucketIds.get(position - 2));
				}
				gridAdapter.notifyDataSetChanged();
				// For rows 0 and 1 this check may run before the background load fills the list;
				// that load sends its own empty or hide message when it ends.
				if (mediaItems == null || mediaItems.size() == 0)
					handler.sendEmptyMessage(MSG_SHOW_EMPTY);
				else
					handler.sendEmptyMessage(MSG_HIDE_EMPTY);
				bucketPopup.dismiss();
			}
		});
		bucketPopup.setTouchable(true);
		ColorDrawable dw = new ColorDrawable(android.R.color.white);
		dw.setAlpha(0);
		bucketPopup.setBackgroundDrawable(dw);

		bucketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Undoes what MSG_SHOW_BUCKET_POPUP did for the current orientation.
				if (landscape)
					listener.setBucketPanelVisible(false, true);
				else
					bucketArrow
							.setImageResource(R.drawable.select_bucket_dropdown);
			}
		});
	}

	/**
	 * Resets the header label and reloads the DCIM buckets, matching the default view.
	 */
	public void showDefaultBucket() {
		if (!landscape)
			bucketNameView.setText("相册");
		loadMedia(true);
	}

	/**
	 * In landscape onCreateView attaches no header click, so this is the only way the popup opens
	 * there.
	 */
	public void onBucketButtonClick(View v) {
		showBucketPopup(v);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
