/*
 * Shows the recently used music records from MusicStore as one header row followed by one row per
 * record, in a pinned-section list driven by a TrackAdapter. A rebuild is requested by setting
 * needsRefresh and calling refreshIfNeeded, which happens on resume, on the update broadcast and
 * after a deletion. refreshList clears the adapter through handler message 1, fills items on the
 * single-thread loader, and posts a copy through message 2, which opens the long-press range.
 * Checked rows are deleted as history records, while a confirmed long press deletes the track's
 * file and rebuilds the rows without it.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.musiclist.TrackAdapter;
import com.rd.xpkuisdk.musiclist.TrackAdapter.AdapterItem;
import com.rd.xpkuisdk.hb.views.PinnedSectionListView;
import com.rd.xpkuisdk.manager.MusicStore;
import com.rd.xpkuisdk.manager.SdkManager;
import com.rd.xpkuisdk.manager.TrackManager;
import com.rd.xpkuisdk.model.DownloadMusicInfo;
import com.rd.xpkuisdk.model.MusicLibrary;
import com.rd.xpkuisdk.model.MusicRecord;
import com.rd.xpkuisdk.model.TrackEntry;
import com.rd.xpkuisdk.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryMusicFragment extends BaseV4Fragment {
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
	 * Refreshes at once only when the boolean extra is true; an intent without that extra reads as
	 * false and is ignored.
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
	 * Inclusive range of list positions that accept a long-press delete; -1 in either field means
	 * no row does, which is the state while a rebuild is pending.
	 */
	private int selectionStart = -1;
	private int selectionEnd = -1;
	final int typeHeader = 1;
	final int typeItem = 2;
	private boolean isLandscape;
	private ScanToggleReceiver scanReceiver;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here; in landscape setupViews skips the delete button and the select-all box,
		// so both of those fields stay null.
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		SdkManager.getInstance().init(getActivity());

		title = getString(R.string.mymusic);

		library = new MusicLibrary();
		FragmentActivity activity = getActivity();
		library.attach(activity);
		mediaStore = new MusicLibrary(activity);

		scanReceiver = new ScanToggleReceiver();
		// Paired with the unregister call in onDestroy.
		getActivity().registerReceiver(scanReceiver,
				new IntentFilter("是否显示scansd"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is reused on later calls, but setupViews still runs on every call and
		// builds a new adapter each time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.xpk_historymusic_layout,
					null);
		}
		setupViews(getActivity());
		return rootView;
	}

	private View deleteButton;
	private CheckBox selectAllCheckBox;

	private void setupViews(final Context context) {
		if (!isLandscape) {
			deleteButton = rootView.findViewById(R.id.delete_history);
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteSelected();
				}
			});
			selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.cbSelectAll);
			selectAllCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							setAllSelected(isChecked);
						}
					});
		}

		listView = (PinnedSectionListView) rootView.findViewById(R.id.expandable_mymusic);

		// Registered on the context passed in, which is the activity from onCreateView; onDestroy
		// unregisters it through getActivity().
		context.registerReceiver(updateReceiver, new IntentFilter("intent_update"));
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnItemClickListener(itemClickListener);

		adapter = new TrackAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// One past the last visible row: with first visible position 5 and 4 child views
				// this gives 9, so row 8 is the last one shown and is what gets compared with
				// adapter.lastPosition().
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

		// Marks the list stale so that the onResume following view creation performs the first
		// rebuild.
		needsRefresh = true;
	}

	/**
	 * Passes the select-all state to the adapter, whose item checked flags deleteSelected reads.
	 */
	public void setAllSelected(boolean isChecked) {
		adapter.setAllChecked(isChecked);
	}

	/**
	 * 全部删除选中的
	 */
	public void deleteSelected() {
		ArrayList<MusicRecord> list = MusicStore.getInstance().getHistory();
		ArrayList<AdapterItem> listAdapterItems = adapter.getItems();
		// Starts at 1 because row 0 is the header, so adapter row i is matched to history record i
		// - 1; this holds only while the adapter rows follow getHistory() order one to one. For
		// example, checked rows 1 and 3 delete records 0 and 2.
		for (int i = 1; i < listAdapterItems.size(); i++) {
			AdapterItem adapterItem = listAdapterItems.get(i);
			if (adapterItem.checked) {
				long id = list.get(i - 1).getId();
				MusicStore.getInstance().deleteRecord(id);
			}
		}
		// The forced refresh rebuilds the rows from the history as it stands after the deletions.
		needsRefresh = true;
		refreshIfNeeded();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Taps are handled entirely by the adapter, given the row view and its position.
			adapter.handleClick(view, position);
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The range is reset to -1 on every refresh and set again once the rows are shown.
			if (selectionStart != -1 && selectionEnd != -1
					&& position >= selectionStart && position <= selectionEnd) {
				confirmDelete(position);
			}

			// Returning true consumes the long press whether or not a delete was offered.
			return true;
		}
	};

	private boolean needsRefresh = false;
	/** Runs the rebuilds one at a time, so two of them never fill items together. */
	private static final ExecutorService loader = Executors.newSingleThreadExecutor();

	private void refreshList() {
		// Message 1 clears the adapter on the handler's thread, and the long-press range is closed
		// before the background rebuild is queued.
		handler.sendEmptyMessage(1);
		selectionStart = -1;
		selectionEnd = -1;
		loader.execute(new Runnable() {
			@Override
			public void run() {
				// items is changed only inside loader tasks, which run one at a time; the adapter
				// gets a copy through message 2, so the next clear here cannot alter the list it
				// holds.
				items.clear();
				// The history group uses group id 3; the field is set so loadItems stamps every
				// record row with the same id. The header takes position 0 and the records follow
				// from 1 through nextIndex.
				int groupId = 3;
				HistoryMusicFragment.this.groupId = groupId;
				nextIndex = 0;

				AdapterItem historyHeader = new AdapterItem();
				historyHeader.entry = null;
				historyHeader.type = typeHeader;
				historyHeader.title = "最近使用";
				historyHeader.viewType = 3;
				historyHeader.groupId = HistoryMusicFragment.this.groupId;
				historyHeader.position = nextIndex++;
				adapter.insertItem(historyHeader, HistoryMusicFragment.this.groupId);
				items.add(historyHeader);
				loadItems(1, null);

				handler.obtainMessage(2, new ArrayList<AdapterItem>(items)).sendToTarget();
			}
		});
	}

	private void deleteTrack(DownloadMusicInfo deleteInfo) {
		// Playback is stopped before the file is removed; File.delete signals failure by returning
		// false, which does not stop the rebuild, and only exceptions are printed.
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
		// The rows are read before the adapter is cleared, so each surviving row can be inserted
		// again with a renumbered position.
		int count = list.size();
		adapter.clear();
		int index = 0;
		int position = 0;
		// If the adapter holds a third row and it is a header, the first two rows are dropped and
		// positions restart at 0.
		if (list.size() > 2 && list.get(2).type == typeHeader) {
			index = 2;
			position = 0;
		}
		// Group ids restart at 0 and rise after each header is inserted, so a header keeps the id
		// of the rows before it. With rows header, A, B and A deleted: list.get(2) is B, a track,
		// so index starts at 0; the header gets position 0 and group 0, A is skipped, and B gets
		// position 1 and group 1.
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
		// Message 2 installs the rebuilt rows and reopens the long-press range over them.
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
		adapter.clear();
		// The adapter is cleared and released before the receivers are unregistered;
		// updateReceiver was registered in setupViews and scanReceiver in onCreate.
		adapter.release();
		super.onDestroy();
		getActivity().unregisterReceiver(updateReceiver);

		getActivity().unregisterReceiver(scanReceiver);
		scanReceiver = null;
	}

	private void loadItems(int scanMode, ArrayList<String> paths) {
		ArrayList<MusicRecord> records = MusicStore.getInstance().getHistory();
		int count = records.size();
		for (int i = 0; i < count; i++) {
			MusicRecord record = records.get(i);
			TrackEntry entry = new TrackEntry();
			DownloadMusicInfo info = new DownloadMusicInfo();
			info.setPath(record.getPath());
			info.setName(record.getName());
			info.setArtist(record.getArtist());
			info.setDuration(record.getDuration());
			entry.setInfo(info);
			AdapterItem item = new AdapterItem();
			item.entry = entry;
			item.viewType = 3;
			item.type = 0;
			item.groupId = groupId;
			item.position = nextIndex++;
			adapter.insertItem(item, groupId);
			items.add(item);
		}

	}

	private void confirmDelete(int position) {
		// Called only for positions inside the long-press range, which starts at 1, so the header
		// row at 0 with its null entry never reaches item.entry here.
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
								// Cancel only dismisses; confirm dismisses first and then runs
								// deleteTrack from the button callback.
								deleteTrack(info);
							}

						}, false, null).show();
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment; both
	 * message kinds change the adapter and list view there.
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
				// A remembered selection whose file has vanished is cleared before it is passed to
				// the adapter with the new rows.
				if (!TextUtils.isEmpty(selectedPath)) {
					if (!new File(selectedPath).exists()) {
						selectedPath = "";
					}
				}
				adapter.setItems((ArrayList<AdapterItem>) msg.obj, selectedPath);
				adapter.updateListView(listView);
				// The songs, after the header, can be deleted with a long press.
				selectionStart = 1;
				// For a header plus 4 records the adapter count is 5, giving the range 1 to 4.
				selectionEnd = adapter.getCount() - 1;

				break;
			}
			default:
				break;
			}
		}
	};

	private String selectedPath = "";

	private class ScanToggleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on intents carrying the filter's own action; the boolean extra reads as
			// true when absent.
			if (TextUtils.equals("是否显示scansd", intent.getAction())) {
				boolean isShow = intent.getBooleanExtra("是否显示scansd的value", true);
				if (isShow) {

				} else {

				}
			}
		}
	}

}
