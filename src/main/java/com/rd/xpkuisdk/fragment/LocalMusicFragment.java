/*
 * Lists music files found on local storage as one header row followed by one row per track, in a
 * pinned-section list driven by a TrackAdapter. Tracks come from a MusicLibrary loaded with a scan
 * mode, and entries whose file is gone are removed from it while the rows are built. needsRefresh
 * plus refreshIfNeeded start a rebuild: message 1 clears the adapter, the loader builds items, and
 * message 2 installs a copy and opens the long-press range. The scan button starts a quick scan
 * with a ScanDialog or opens SightseeingFileActivity, and a download-complete broadcast marks the
 * list stale.
 */
package com.rd.xpkuisdk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.SightseeingFileActivity;
import com.rd.xpkuisdk.musiclist.TrackAdapter;
import com.rd.xpkuisdk.musiclist.TrackAdapter.AdapterItem;
import com.rd.xpkuisdk.hb.views.PinnedSectionListView;
import com.rd.xpkuisdk.manager.SdkManager;
import com.rd.xpkuisdk.manager.TrackManager;
import com.rd.xpkuisdk.model.DownloadMusicInfo;
import com.rd.xpkuisdk.model.LocalTrack;
import com.rd.xpkuisdk.model.MusicLibrary;
import com.rd.xpkuisdk.model.TrackEntry;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.ScanDialog;
import com.rd.xpkuisdk.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalMusicFragment extends BaseV4Fragment {
	private final String tag = "mymusicfragment";
	private View rootView;
	private PinnedSectionListView listView;
	private ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();
	private TrackAdapter adapter;
	private MusicLibrary library;
	private MusicLibrary mediaStore;
	private int groupId = 0;
	private int nextIndex = 0;
	/**
	 * Refreshes at once only when the boolean extra is true; a missing extra reads as false.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean update = intent
					.getBooleanExtra("siahtseeingUpdate", false);
			if (update) {
				needsRefresh = true;
				refreshIfNeeded();
			}
		}
	};
	/**
	 * Inclusive positions that accept a long-press delete; both are -1 while a rebuild is pending.
	 */
	private int selectionStart = -1;
	private int selectionEnd = -1;
	final int typeHeader = 1;
	final int typeItem = 2;
	private View scanButton;
	private boolean isLandscape;
	private ScanToggleReceiver scanReceiver;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once; in landscape setupViews skips the scan button, leaving scanButton null.
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		SdkManager.getInstance().init(getActivity());

		title = getString(R.string.mymusic);

		// mediaStore is created empty and attached, while library, the one that loadItems and the
		// scan use, is built from the activity.
		mediaStore = new MusicLibrary();
		FragmentActivity activity = getActivity();
		mediaStore.attach(activity);
		library = new MusicLibrary(activity);

		scanReceiver = new ScanToggleReceiver();
		getActivity().registerReceiver(scanReceiver, new IntentFilter("是否显示scansd"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is reused on later calls; setupViews still runs each time and creates
		// a new adapter.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.xpk_localmusic_layout,
					null);
		}
		setupViews(getActivity());
		return rootView;
	}

	private void setupViews(final Context context) {
		if (!isLandscape) {
			scanButton = rootView.findViewById(R.id.scan_sd);
			scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onScanClicked();
				}
			});
		}

		listView = (PinnedSectionListView) rootView.findViewById(R.id.expandable_mymusic);
		// Registered on the context passed in, the activity; onDestroy unregisters it, along with
		// downloadReceiver, through getActivity().
		context.registerReceiver(updateReceiver, new IntentFilter("intent_update"));
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnItemClickListener(itemClickListener);

		adapter = new TrackAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// One past the last visible row: first visible 0 with 7 children gives 7, so row 6
				// is what gets compared with adapter.lastPosition().
				int lastVisibleItem = view.getFirstVisiblePosition()
						+ view.getChildCount();
				if ((lastVisibleItem - 1) != adapter.lastPosition()) {
					lastVisibleItem = lastVisibleItem - 2;
					if (lastVisibleItem == adapter.lastPosition()) {
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		downloadReceiver = new DownloadCompleteReceiver();
		// Marks the list stale so that the onResume following view creation builds it.
		needsRefresh = true;
		context.registerReceiver(downloadReceiver, new IntentFilter("下载音乐完成通知ui"));
	}

	public void onScanClicked() {
		// With storage unmounted only a message is shown and no scan starts.
		if (!StorageUtils.isSdCardMounted()) {
			DialogUtils.showMessage(getActivity(), "", "存储卡已卸载！",
					1);
		} else {

			DialogUtils.showList(getActivity(), "",
					new String[] { "快速扫描", "自定义扫描" },
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choice 0 is the quick scan; any other choice opens
							// SightseeingFileActivity instead.
							if (which == 0) {

								ScanDialog scanDialog = new ScanDialog(
										getActivity());
								scanDialog.setScanListener(new ScanDialog.ScanListener() {
									@Override
									public void onScanComplete() {
										// A finished scan forces a full rebuild, which replaces
										// any rows the scan task added.
										needsRefresh = true;
										refreshIfNeeded();
									}

									@Override
									public void onCancel() {
										// Cancel is reported to library, the same object the scan
										// task loads from.
										library.setScanCancelled(true);
									}
								});
								// The dialog is handed to library before the scan task is queued,
								// so the load starts with it already set.
								library.setScanDialog(scanDialog);
								scanDialog.show();

								// Runs on the same single-thread loader as refreshList, so the
								// scan load never overlaps a rebuild; with mode 2 it adds track
								// rows to items and the adapter but posts no message 2.
								loader.execute(new Runnable() {
									@Override
									public void run() {
										loadItems(2, null);
									}
								});
							} else {
								startActivity(new Intent(getActivity(),
										SightseeingFileActivity.class));
							}

						}

					});
		}
	}

	/**
	 * Created and registered in setupViews and unregistered in onDestroy.
	 */
	private DownloadCompleteReceiver downloadReceiver;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			adapter.handleClick(view, position);
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Outside the range, including while a rebuild is pending, a long press does nothing
			// but is still consumed by the return below.
			if (selectionStart != -1 && selectionEnd != -1
					&& position >= selectionStart && position <= selectionEnd) {
				confirmDelete(position);
			}

			return true;
		}
	};

	private boolean needsRefresh = false;
	/** Runs the rebuilds one at a time, so two of them never fill items together. */
	private static final ExecutorService loader = Executors.newSingleThreadExecutor();

	private void refreshList() {
		// Message 1 clears the adapter on the handler's thread, and the range is closed before the
		// background rebuild is queued.
		handler.sendEmptyMessage(1);
		selectionStart = -1;
		selectionEnd = -1;
		loader.execute(new Runnable() {
			@Override
			public void run() {
				items.clear();
				// The group id goes 0, then 1, then 2, so the header and every track row carry
				// group 2; the header takes position 0 and the tracks follow from 1.
				int groupId = 0;
				LocalMusicFragment.this.groupId = groupId;
				nextIndex = 0;

				LocalMusicFragment.this.groupId++;

				LocalMusicFragment.this.groupId++;
				{
					AdapterItem soundHeader = new AdapterItem();
					soundHeader.entry = null;
					soundHeader.type = typeHeader;
					soundHeader.title = "本地音乐";
					soundHeader.viewType = 2;
					soundHeader.groupId = LocalMusicFragment.this.groupId;
					soundHeader.position = nextIndex++;
					adapter.insertItem(soundHeader, LocalMusicFragment.this.groupId);
					items.add(soundHeader);
					loadItems(1, null);
				}
				
				// A copy is posted so the adapter's list is not changed by the next items.clear()
				// on the loader.
				handler.obtainMessage(2, new ArrayList<AdapterItem>(items)).sendToTarget();
			}
		});
	}

	private void deleteTrack(DownloadMusicInfo deleteInfo) {
		// Playback stops before the file and its TrackManager entry, looked up by name, are
		// removed.
		adapter.stopAll();
		String deletePath = deleteInfo.getPath();
		try {
			new File(deletePath).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		TrackManager.getInstance().removeTrack(deleteInfo.getName());
		ArrayList<AdapterItem> list = adapter.getItems();
		ArrayList<AdapterItem> rows = new ArrayList<AdapterItem>();
		int count = list.size();
		adapter.clear();
		// Rows are reinserted with renumbered positions, and group ids start at 0 and rise after
		// each header. With rows header, A, B, C and B deleted: list.get(2) is B, a track, so
		// index starts at 0; the header gets group 0, while A and C get group 1 and positions 1
		// and 2.
		int index = 0;
		int position = 0;
		// If the adapter holds a third row and it is a header, the first two rows are skipped and
		// positions restart at 0.
		if (list.size() > 2 && list.get(2).type == typeHeader) {
			index = 2;
			position = 0;
		}
		int groupId = 0;
		for (; index < count; index++) {
			AdapterItem item = list.get(index);
			// items of type 0 are tracks; skip the one that was deleted
			if (item.type == 0
					&& item.entry.getInfo().getPath().equals(deletePath)) {
				continue;
			}
			item.position = position;
			adapter.insertItem(item, groupId);

			rows.add(item);
			position++;
			if (item.type == typeHeader)
				groupId += 1;
		}
		// Message 2 reopens the long-press range over the rebuilt rows.
		handler.obtainMessage(2, rows).sendToTarget();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		adapter.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshIfNeeded();
	}

	public void refreshIfNeeded() {
		if (needsRefresh) {
			needsRefresh = false;
			refreshList();

		}

	}

	@Override
	public void onPause() {
		if (adapter != null) {
			adapter.stopAll();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		adapter.stop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		adapter.release();
		super.onDestroy();
		// downloadReceiver and updateReceiver were registered in setupViews on the context passed
		// there, and scanReceiver was registered in onCreate.
		getActivity().unregisterReceiver(downloadReceiver);
		getActivity().unregisterReceiver(updateReceiver);
		getActivity().unregisterReceiver(scanReceiver);
		scanReceiver = null;
	}

	private void loadItems(int scanMode, ArrayList<String> paths) {
		// scanMode comes from the caller: 1 when rebuilding the list, 2 for a quick scan; paths is
		// null in both calls.
		library.load(scanMode, paths);

		int count = library.size();
		for (int i = 0; i < count; i++) {
			// Every library entry must be a LocalTrack, or this cast throws ClassCastException.
			LocalTrack musicTrack = (LocalTrack) library.get(i);
			File file = new File(musicTrack.getPath());
			// A path that does not exist is removed from library; the next track moves into slot i.
			if (!file.exists()) {
				file.delete();
				// With 3 tracks and the one at 1 missing: removeAt(1) runs, i drops to 0 and count
				// to 2, the loop raises i back to 1, and the former third track is read there.
				library.removeAt(i--);
				count--;
				continue;
			}
			TrackEntry entry = new TrackEntry();
			DownloadMusicInfo info = new DownloadMusicInfo();
			info.setPath(musicTrack.getPath());
			// The track title becomes the display name, and the album is copied as well.
			info.setName(musicTrack.getTitle());
			info.setAlbum(musicTrack.getAlbum());
			info.setArtist(musicTrack.getArtist());
			info.setDuration(musicTrack.getDuration());
			entry.setInfo(info);

			AdapterItem item = new AdapterItem();
			item.entry = entry;
			item.viewType = 2;
			item.type = 0;
			// Rows take the group id that refreshList set, 2 during a rebuild, and nextIndex
			// continues from the header's position.
			item.groupId = groupId;
			item.position = nextIndex++;
			adapter.insertItem(item, groupId);
			items.add(item);
		}
	}

	private void confirmDelete(int position) {
		// Reached only for positions 1 and up, so the header row with its null entry is never
		// looked up here.
		AdapterItem item = adapter.getAdapterItem(position);
		if (item != null) {
			final DownloadMusicInfo info = item.entry.getInfo();
			if (info != null) {

				DialogUtils.createConfirmDialog(getActivity(),
						null, "确认删除吗?", "取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, "确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Cancel only dismisses; confirm dismisses, then deletes the file
								// and rebuilds the rows.
								deleteTrack(info);
							}
						}, false, null).show();
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment; both
	 * messages change the adapter there.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				adapter.clear();
				break;
			}
			case 2: {
				adapter.setAutoPlay(false);
				if (!TextUtils.isEmpty(selectedPath)) {
					// A remembered selection whose file is gone is cleared before the rows are
					// handed over.
					if (!new File(selectedPath).exists()) {
						selectedPath = "";
					}
				}
				adapter.setItems((ArrayList<AdapterItem>) msg.obj, selectedPath);
				adapter.updateListView(listView);
				// The songs, after the header, can be deleted with a long press.
				selectionStart = 1;
				// A header plus 6 tracks gives count 7 and the range 1 to 6.
				selectionEnd = adapter.getCount() - 1;

				break;
			}
			default:
				break;
			}
		}
	};
	private String selectedPath = "";

	/**
	 * 下载音乐完成通知ui
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only marks the list stale; the rebuild waits for the next refreshIfNeeded, such as
			// the one in onResume.
			needsRefresh = true;
		}
	}

	private class ScanToggleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the filter's own action; the boolean extra reads as true when absent.
			if (TextUtils.equals("是否显示scansd", intent.getAction())) {
				boolean isShow = intent.getBooleanExtra("是否显示scansd的value", true);
				if (isShow) {

				} else {

				}
			}
		}
	}

}
