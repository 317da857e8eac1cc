/*
 * Backs a pinned-section list of song rows and header rows, and drives one shared MediaPlayer for
 * whichever song row is selected. handleClick makes a row the selection: it resets the player,
 * hides the previous row's controls, shows play/pause, range bar, hint and add button on the new
 * row, and loads the track synchronously through preparePlayer. The range bar callbacks and the
 * play toggle then pause, seek and resume that player, and the add button broadcasts the chosen
 * range. The player exists only between start and release, and selectedPosition, prepared and
 * autoPlay are shared by all of these paths.
 */
package com.rd.xpkuisdk.musiclist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.hb.views.PinnedSectionListView;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.DownloadMusicInfo;
import com.rd.xpkuisdk.model.TrackEntry;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.ui.ExpRangeSeekBarBaidu;
import com.rd.xpkuisdk.ui.RangeSeekBarBaidu;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 音乐列表适配器
 */
public class TrackAdapter extends BaseAdapter implements SectionIndexer, PinnedSectionListView.PinnedSectionListAdapter {
	/**
	 * Sentinel for selectedPosition meaning no row is selected.
	 */
	private final int noSelection = -1;
	/**
	 * Track length in milliseconds, read from the player by the handler. It stays 0 until then,
	 * and getView applies it to the bar only when it is positive.
	 */
	private int duration;
	/**
	 * Built with the default constructor, so it runs on the thread that created the adapter.
	 * Message 1 is sent by the prepared listener that preparePlayer registers.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				duration = mediaPlayer.getDuration();
				// Resets the selected row's bar to the new length, then plays only if autoPlay was
				// set by a switch between rows or by the toggle.
				updateProgressBar();
				if (autoPlay) {
					startPlayback();
				}
				break;
			}
		}
	};

	private Context context;
	private ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();
	private ArrayList<AdapterItem> sections = new ArrayList<AdapterItem>();
	/**
	 * Path of a track to select automatically: getView selects the first song row it binds with
	 * this path while nothing is selected.
	 */
	private String targetPath = "";

	/**
	 * Index into items of the selected song row, or noSelection. It is set by handleClick and
	 * reset by clear and setItems.
	 */
	public int selectedPosition = -1;
	private LayoutInflater inflater;
	private MediaPlayer mediaPlayer;
	private PinnedSectionListView listView;
	/**
	 * Listener for the add button, which is attached only to the selected row.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 添加音乐
			View view = findSelectedView();
			if (view != null) {
				// The bar's range is set from the player's duration, so its selected min and max
				// are milliseconds. They are narrowed to int and sent with the track's path, name
				// and duration.
				ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) view.findViewById(R.id.mrangseekbar);
				if (seekBar != null) {
					DownloadMusicInfo downloadMusicInfo = getAdapterItem(selectedPosition).entry.getInfo();
					broadcastSelection(new AudioMusicInfo(downloadMusicInfo.getPath(), downloadMusicInfo.getName(),
							(int) seekBar.getSelectedMinValue().longValue(), (int) seekBar.getSelectedMaxValue().longValue(), (int) downloadMusicInfo.getDuration()));
				}
			}
		}

	};


	/**
	 * Cached child views of one inflated row. Headers and songs use the same layout, so they share
	 * this holder.
	 */
	private class ViewHolder {
		ExpRangeSeekBarBaidu seekBar;// 播放进度条
		private TextView titleView;// 标题
		private TextView songNameView; // 歌名
		private TextView artistName;//歌手
		private View contentView;
		private TextView durationView;//播放时长
		private ImageView stateIcon;//播放、暂停按钮
		private FrameLayout seekBarLayout;//进度条占得布局
		private View addButton;//添加按钮
		private View hintView;//提示拖动
		private View itemView;//整个列的布局
		CheckBox checkBox;
	}

	//监听进度条的拖动
	private RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long> seekListener = new RangeSeekBarBaidu.OnRangeSeekBarChangeListener<Long>() {

		// Row captured in onSeekStart and reused by the value changes of the same drag.
		private View selectedView;

		@Override
		public void onStop() {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			stopAndReset();
		}

		@Override
		public void onSeekTo(long value) {
			if (mediaPlayer != null) {
				mediaPlayer.seekTo((int) value);
			}
			startPlayback();
		}

		@Override
		public void onSeekStart(long value) {
			selectedView = findSelectedView();
			if (selectedView != null) {
				ImageView stateBtn = (ImageView) selectedView.findViewById(R.id.iv_select_music_state);
				stateBtn.setImageResource(R.drawable.edit_music_play);
				ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
				if (seekBar != null) {
					seekBar.invalidate();
					seekBar.stopProgress();
				}
			}
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				mediaPlayer.seekTo((int) value);
			}
		}

		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBarBaidu<?> bar, Long minValue, Long maxValue) {
			if (selectedView != null) {
				ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
				if (seekBar != null) {
					seekBar.setProgressValue(minValue);
				}
				seekBar.pauseProgress();
			}

			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				mediaPlayer.seekTo(minValue.intValue());
			}
		}
	};

	@Override
	public Object getItem(int position) {
		return getAdapterItem(position);
	}

	/**
	 * One list row. Headers and songs both live in items; sections holds the headers only for the
	 * section index.
	 */
	public static class AdapterItem {
		public int type = 0; // 0-song,1-header
		/**
		 * Sub-kind of the row. A song row with 3 shows a history check box when it is not
		 * selected; a header row with 2 or 3 hides its title.
		 */
		public int viewType = 0;
		public String title;//显示头标题
		public TrackEntry entry;
		/**
		 * Section index that getSectionForPosition returns for this row.
		 */
		public int groupId;
		/**
		 * The row's index in items, read by getPositionForSection for section entries.
		 */
		public int position;
		/**
		 * Check box state, kept on the item so it survives row reuse.
		 */
		public boolean checked = false;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("TreeNode [type=").append(type).append(", text=").append(title).append(", childs=").append(entry != null ? entry.toString() : "null")
					.append(", sectionPosition=").append(groupId).append(", listPosition=").append(position).append("]");
			return sb.toString();
		}

	}

	public void clear() {
		// The player is stopped but not released. start is not needed again.
		selectedPosition = -1;
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		items.clear();
		sections.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// The value must be 0 or 1, because getViewTypeCount reports 2 and the list view's
		// recycling indexes by this type.
		return getAdapterItem(position).type;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only header rows (type 1) stay pinned at the top while scrolling.
		return viewType == sectionViewType;
	}

	/**
	 * Appends a header to the section index. The sectionPosition argument is not used, so the
	 * header's own position field must already hold its index in items.
	 */
	public void insertItem(AdapterItem section, int sectionPosition) {
		sections.add(section);
	}

	@Override
	public Object[] getSections() {
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// A section past the end is clamped to the last one. With no sections the index becomes -1
		// and the result is 0. Example: with 3 sections, section 5 returns the position of section
		// 2.
		if (section >= sections.size()) {
			section = sections.size() - 1;
		}
		if (section < 0) {
			return 0;
		}
		return sections.get(section).position;
	}

	@Override
	public int getSectionForPosition(int position) {
		// A position past the end is clamped to the last row before its groupId is read.
		if (position >= getCount()) {
			position = getCount() - 1;
		}
		return getAdapterItem(position).groupId;
	}

	private final int sectionViewType = 1;

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public TrackAdapter(Context context) {
		this.context = context;
		selectedPosition = -1;
		// The player is not created here, so start must run before any row is selected.
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * 设置列表
	 * @param items
	 */
	public void setItems(ArrayList<AdapterItem> items, String targetPath) {
		// Copies the given rows in and clears the selection without stopping the player.
		// targetPath lets getView pick the matching row once it is drawn.
		this.items.clear();
		this.items.addAll(items);
		this.targetPath = targetPath;
		selectedPosition = -1;
		notifyDataSetChanged();
	}

	public ArrayList<AdapterItem> getItems() {
		// Returns a new list, so callers cannot change the adapter's row list, though the
		// AdapterItem objects are shared.
		return new ArrayList<AdapterItem>(items);
	}

	public void updateListView(PinnedSectionListView listView) {
		// findSelectedView needs this list view. Without it no row view is found, and only the
		// player reacts.
		this.listView = listView;
	}

	// 选中指定行并准备播放
	public void handleClick(View itemView, int position) {
		// Clicking the current selection again is ignored, so its playback is not reset.
		if (selectedPosition == position) {
			return;
		}
		ImageView stateBtn = (ImageView) itemView.findViewById(R.id.iv_select_music_state);
		TextView artistName = (TextView) itemView.findViewById(R.id.artname);
		artistName.setVisibility(View.GONE);
		ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) itemView.findViewById(R.id.mrangseekbar);
		FrameLayout seekBarLayout = (FrameLayout) itemView.findViewById(R.id.llRangeSeekBar);
		View addButton = itemView.findViewById(R.id.item_add);
		View hintView = itemView.findViewById(R.id.child_hintview);
		// The player is stopped and reset before the new track is loaded into it.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.reset();
		// Switching away from an existing selection sets autoPlay. The first selection leaves
		// autoPlay as it was, which starts out false.
		if (selectedPosition != noSelection) {
			setAutoPlay(true);
			View selectedView = findSelectedView();
			if (selectedView != null) {
				ExpRangeSeekBarBaidu seekBar2 = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
				// Detaching the old bar's listener keeps its drags from steering the player once
				// it holds the new track.
				seekBar2.setOnRangeSeekBarChangeListener(null);
				seekBar2.pauseProgress();
				FrameLayout seekBarLayout2 = (FrameLayout) selectedView.findViewById(R.id.llRangeSeekBar);
				View addButton2 = selectedView.findViewById(R.id.item_add);
				addButton2.setVisibility(View.INVISIBLE);
				seekBarLayout2.setVisibility(View.GONE);
				ImageView stateBtn2 = (ImageView) selectedView.findViewById(R.id.iv_select_music_state);
				stateBtn2.setVisibility(View.GONE);
				View hintView2 = selectedView.findViewById(R.id.child_hintview);
				hintView2.setVisibility(View.GONE);
				if (items.get(position).viewType == 3) {
					View checkBox2 = selectedView.findViewById(R.id.cbHistoryCheck);
					checkBox2.setVisibility(View.VISIBLE);
				}
			}
		}

		// selectedPosition must change before preparePlayer, which loads the track at this index.
		selectedPosition = position;

		stateBtn.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.VISIBLE);
		seekBarLayout.setVisibility(View.VISIBLE);
		hintView.setVisibility(View.VISIBLE);

		addButton.setOnClickListener(clickListener);

		seekBar.setOnRangeSeekBarChangeListener(seekListener);

		preparePlayer();
		Intent intent = new Intent("是否显示scansd");

		// 选中最后两项之外的行时为 true
		if (selectedPosition != getCount() - 1 && selectedPosition != getCount() - 2) {
			intent.putExtra("是否显示scansd的value", true);
			context.sendBroadcast(intent);
		} else {
			intent.putExtra("是否显示scansd的value", false);
			context.sendBroadcast(intent);
		}
	}

	public void stopAll() {
		// Pausing keeps the playback position, so the toggle can resume from it; stop, by
		// contrast, needs a new prepare.
		mediaPlayer.pause();
		View selectedView = findSelectedView();
		if (selectedView != null) {
			ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
			if (seekBar != null) {
				seekBar.pauseProgress();
			}
			ImageView stateBtn = (ImageView) selectedView.findViewById(R.id.iv_select_music_state);
			stateBtn.setImageResource(R.drawable.edit_music_play);
		}
	}

	/**
	 * This must run before handleClick, the toggle, and binding of the selected row. Those call
	 * mediaPlayer without a null check.
	 */
	public void start() {
		mediaPlayer = new MediaPlayer();
		// A new player has no data source yet, so prepared starts out false.
		prepared = false;
		// A row still selected after stop gets its track loaded again, paused, for its play icon.
		if (selectedPosition != noSelection) {
			setAutoPlay(false);
			preparePlayer();
		}
	}

	public void stop() {
		// After stop the player must be prepared again before it can start. The bar's progress is
		// stopped but not rewound.
		mediaPlayer.stop();
		View selectedView = findSelectedView();
		if (selectedView != null) {
			ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
			if (seekBar != null) {
				seekBar.stopProgress();
			}
		}
	}

	public void release() {

		View selectedView = findSelectedView();
		if (selectedView != null) {
			ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
			if (seekBar != null) {

				// The bar is detached and stopped before the player goes away. After this
				// mediaPlayer is null until start runs.
				seekBar.setOnRangeSeekBarChangeListener(null);
				seekBar.setStopped(true);
			}
		}

		mediaPlayer.release();
		mediaPlayer = null;
	}

	private void stopAndReset() {
		// Runs on track completion and on the bar's stop. autoPlay is cleared so the reload does
		// not restart playback.
		setAutoPlay(false);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		View selectedView = findSelectedView();
		if (selectedView != null) {
			ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
			if (seekBar != null) {
				// Progress returns to the range start, so the row shows where the next play will
				// begin.
				seekBar.setProgressValue(seekBar.getSelectedMinValue());
				seekBar.stopProgress();
			}
		}
		// Reloads the selected track so the toggle can play it again.
		preparePlayer();
	}

	private void preparePlayer() {
		// Does nothing before start or after release.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			// prepared stays false until prepare succeeds, so the toggle and startPlayback never
			// start a player without data.
			prepared = false;

			// getAdapterItem falls back to the last row for an out-of-range index, noSelection
			// included.
			AdapterItem item = getAdapterItem(selectedPosition);
			if (item != null) {
				TrackEntry checkedTrack = item.entry;
				if (checkedTrack != null) {
					String path = checkedTrack.getInfo().getPath();
					if (!TextUtils.isEmpty(path)) {
						try {
							mediaPlayer.setDataSource(path);
							// prepare is synchronous. Any failure is only printed, and the player
							// is left unprepared, which the play toggle then leaves alone.
							mediaPlayer.prepare();
							prepared = true;

                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    handler.sendEmptyMessage(1);
                                }
                            });
							// On completion, stopAndReset rewinds the bar and reloads the track.
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									stopAndReset();
								}
							});
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private View findSelectedView() {
		View result = null;
		if (listView != null) {
			// Converts the adapter index into a child index among the visible rows. Example:
			// selectedPosition 12 with first visible 9 gives child 3. A row scrolled above the top
			// gives a negative offset and no view.
			int offset = selectedPosition - listView.getFirstVisiblePosition();//选中项相对于列表当前可见的第一项的偏移
			if (offset >= 0) {
				try {
					// ViewGroup.getChildAt returns null past the last child, so a row scrolled
					// below the screen also yields null.
					result = listView.getChildAt(offset);//[0--listView.getChildCount())
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return result;
	}

	private void startPlayback() {
		// The player starts only when prepared, but the bar and icon switch to playing either way.
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
		}
		View selectedView = findSelectedView();
		if (selectedView != null) {
			ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
			ImageView stateBtn = (ImageView) selectedView.findViewById(R.id.iv_select_music_state);
			seekBar.startProgress();
			stateBtn.setImageResource(R.drawable.edit_music_pause);
		}
	}

	//更新进度条
	private void updateProgressBar() {
		View selectedView = findSelectedView();
		if (selectedView != null) {
			ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
			ImageView stateBtn = (ImageView) selectedView.findViewById(R.id.iv_select_music_state);
			// The bar's range becomes 0 to the track length. The selection is then reapplied,
			// progress is reset to the min and stopped, and the icon shows play.
			seekBar.setRangeValues(0L, Long.valueOf(duration));
			seekBar.setProgressValue(seekBar.getSelectedMinValue());
			seekBar.setSelectedMaxValue(seekBar.getSelectedMaxValue());
			seekBar.stopProgress();
			seekBar.invalidate();
			seekBar.initProgress();
			stateBtn.setImageResource(R.drawable.edit_music_play);
			seekBar.invalidate();
		}
	}

	/**
	 * the items + sections
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Never throws for a bad index: it logs the error and returns the last row, or null when items
	 * is empty. Example: with 5 rows, -1 returns the row at 4.
	 */
	public AdapterItem getAdapterItem(int position) {
		AdapterItem item = null;
		try {
			item = items.get(position);
		} catch (Exception e) {
			e.printStackTrace();
			int index = items.size() - 1;
			if (index >= 0) {
				item = items.get(index);
			}
		}

		return item;
	}

	/**
	 * One instance per inflated row, kept on the icon's tag. It always acts on the selected row,
	 * which is the only row with a visible icon.
	 */
	private class PlayToggleListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			View selectedView = findSelectedView();
			// A playing track pauses. Otherwise only a prepared track starts, and autoPlay is set
			// so a later prepared message also plays.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				if (selectedView != null) {
					ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
					if (seekBar != null) {
						seekBar.pauseProgress();
					}
					ImageView stateBtn = (ImageView) selectedView.findViewById(R.id.iv_select_music_state);
					stateBtn.setImageResource(R.drawable.edit_music_play);
				}
			} else if (prepared) {
				mediaPlayer.start();
				setAutoPlay(true);
				// 改变按钮
				if (selectedView != null) {
					ExpRangeSeekBarBaidu seekBar = (ExpRangeSeekBarBaidu) selectedView.findViewById(R.id.mrangseekbar);
					if (seekBar != null) {
						seekBar.startProgress();
					}
					ImageView stateBtn = (ImageView) selectedView.findViewById(R.id.iv_select_music_state);
					stateBtn.setImageResource(R.drawable.edit_music_pause);
				}
			}
		}

	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView;
		final AdapterItem item = getAdapterItem(position);
		ViewHolder viewHolder;
		PlayToggleListener playListener;
		// New rows are inflated and wired once. Reused rows get their holder and toggle back from
		// tags.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.xpk_mymusic_child, null);
			viewHolder = new ViewHolder();
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.node_title);
			viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_select_music_state);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cbHistoryCheck);
			viewHolder.songNameView = (TextView) convertView.findViewById(R.id.songname);
			viewHolder.artistName = (TextView) convertView.findViewById(R.id.artname);
			viewHolder.addButton = convertView.findViewById(R.id.item_add);
			viewHolder.contentView = convertView.findViewById(R.id.mymusic_item_content);
			viewHolder.itemView = convertView.findViewById(R.id.mymusic_item);
			viewHolder.seekBar = (ExpRangeSeekBarBaidu) convertView.findViewById(R.id.mrangseekbar);
			viewHolder.seekBar.initProgress();
			viewHolder.seekBarLayout = (FrameLayout) convertView.findViewById(R.id.llRangeSeekBar);
			viewHolder.durationView = (TextView) convertView.findViewById(R.id.duration);
			playListener = new PlayToggleListener();
			viewHolder.stateIcon.setOnClickListener(playListener);
			viewHolder.stateIcon.setTag(playListener);
			// Registered once per row view, so it reads the bound item from the box's tag.
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// 行被复用，取当前绑定的项
					AdapterItem boundItem = (AdapterItem) buttonView.getTag();
					if (boundItem != null) {
						boundItem.checked = isChecked;
					}

				}
			});
			viewHolder.hintView = convertView.findViewById(R.id.child_hintview);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			playListener = (PlayToggleListener) viewHolder.stateIcon.getTag();
		}
		// The tag is set before any setChecked below, so the listener writes to this row's item
		// and not to the one bound before.
		viewHolder.checkBox.setTag(item);

		if (item.type == sectionViewType) {
			viewHolder.contentView.setVisibility(View.GONE);
			viewHolder.titleView.setVisibility(View.VISIBLE);
			viewHolder.titleView.setText(item.title);
			rowView = convertView;
			View dividerView = rowView.findViewById(R.id.viewDivider);
			dividerView.setVisibility(View.GONE);
			View dividerTopView = rowView.findViewById(R.id.viewTopDivider);
			dividerTopView.setVisibility(View.VISIBLE);
			rowView.setBackgroundColor(parent.getResources().getColor(R.color.transparent));
			// Headers with viewType 2 or 3 show no title but still take a row with the top
			// divider.
			if (item.viewType == 2 || item.viewType == 3) {
				viewHolder.titleView.setVisibility(View.GONE);
			}
		} else {
			rowView = convertView;
			View dividerView = rowView.findViewById(R.id.viewDivider);
			dividerView.setVisibility(View.VISIBLE);
			View dividerTopView = rowView.findViewById(R.id.viewTopDivider);
			dividerTopView.setVisibility(View.GONE);
			rowView.setBackgroundColor(Color.TRANSPARENT);

			viewHolder.titleView.setVisibility(View.GONE);
			viewHolder.contentView.setVisibility(View.VISIBLE);

			TrackEntry checkedTrack = item.entry;
			viewHolder.songNameView.setText(checkedTrack.getInfo().getName());
			// For viewTypes other than 0 and 2, the artist text is cleared.
			if (item.viewType != 2 && item.viewType != 0) {
				viewHolder.artistName.setText("");
			}
			viewHolder.durationView.setText(TimeFormat.format(checkedTrack.getInfo().getDuration()));

			/**
			 * if it is the selected item
			 */
			if (position == selectedPosition) {

				// Until the handler has read a duration, the bar keeps its previous range.
				if (duration > 0) {
					viewHolder.seekBar.setRangeValues(0L, Long.valueOf(duration));
				}

				viewHolder.stateIcon.setVisibility(View.VISIBLE);
				viewHolder.seekBarLayout.setVisibility(View.VISIBLE);
				// Progress is restored from the player's position, so a row scrolled back into
				// view stays in step with playback.
				viewHolder.seekBar.setProgressValue(Long.valueOf(mediaPlayer.getCurrentPosition()));
				viewHolder.seekBar.setOnRangeSeekBarChangeListener(seekListener);
				if (mediaPlayer.isPlaying()) {
					viewHolder.seekBar.startProgress();
				}
				viewHolder.hintView.setVisibility(View.VISIBLE);
				viewHolder.addButton.setVisibility(View.VISIBLE);
				viewHolder.addButton.setOnClickListener(clickListener);

				viewHolder.artistName.setVisibility(View.GONE);

			} else {
				if (item.viewType == 3) {
					viewHolder.checkBox.setVisibility(View.VISIBLE);
					viewHolder.checkBox.setChecked(item.checked);
				}
				// A reused view may have been the selected row, so its controls and listeners are
				// cleared here.
				viewHolder.seekBarLayout.setVisibility(View.GONE);
				viewHolder.stateIcon.setVisibility(View.GONE);
				viewHolder.addButton.setVisibility(View.INVISIBLE);
				viewHolder.hintView.setVisibility(View.GONE);
				viewHolder.addButton.setOnClickListener(null);
				viewHolder.seekBar.setOnRangeSeekBarChangeListener(null);

				// The first song row matching targetPath that is drawn while nothing is selected
				// becomes the selection, which also loads its track.
				if (TextUtils.equals(targetPath, checkedTrack.getInfo().getPath())) {
					if (selectedPosition == noSelection) {//尚未选中任何行
						handleClick(rowView, position);//选中与目标路径相同的音乐
					}
				}
			}

		}

		return rowView;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public int lastPosition() {
		// Returns the selected index, or -1 when nothing is selected.
		return selectedPosition;
	}

	public void setAllChecked(boolean isAllChecked) {
		// Header rows are included. The notify call redraws the boxes.
		for (AdapterItem item : items) {
			item.checked = isAllChecked;
		}
		notifyDataSetChanged();
	}

	/**
	 * autoPlay decides whether the prepared message starts playback; prepared records whether the
	 * player holds a loaded track.
	 */
	private boolean autoPlay = false;
	private boolean prepared = false;

	private void broadcastSelection(AudioMusicInfo data) {
		// Sends the chosen track and range as a broadcast with the action "item_add".
		Intent itemAddIntent = new Intent("item_add");
		itemAddIntent.putExtra("内容", data);
		context.sendBroadcast(itemAddIntent);
	}

}
