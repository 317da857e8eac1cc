/*
 * Runs the clip-editing screen: a player previews the whole project at the top, and a draggable
 * grid of clips with transition gaps between them sits below. The project is held in three lists.
 * mediaList holds the clips in order. addItems has one slot per clip, where slot i is the
 * transition into clip i and slot 0 has none. videoObs holds per-clip trim, speed and kind
 * records, found by media id. After any change the code calls refreshAddItems, rebuildMediaList
 * and setupPlayback in that order, and onPrepared then rebuilds the transition offsets that
 * seeking depends on. Child editors return results through onActivityResult, and finishWithResult
 * hands the three lists back.
 */
package com.rd.xpkuisdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.utils.CoreUtils;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.musiclist.EditPreviewAdapter;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.utils.BitmapUtils;
import com.rd.xpkuisdk.utils.ProportionDialog;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.utils.DialogUtils;
import com.rd.xpkuisdk.utils.GuideState;
import com.rd.xpkuisdk.utils.PlayStateAnimator;
import com.rd.xpkuisdk.utils.ToastUtils;
import com.rd.xpkuisdk.ui.AddItem;
import com.rd.xpkuisdk.ui.DraggableAddGridView;
import com.rd.xpkuisdk.ui.DraggableGridView;
import com.rd.xpkuisdk.ui.DraggedTrashLayout;
import com.rd.xpkuisdk.ui.DraggedView;
import com.rd.xpkuisdk.ui.ExtListItemView;
import com.rd.xpkuisdk.ui.LoadingDialog;
import com.rd.xpkuisdk.ui.PriviewLayout;
import com.rd.xpkuisdk.ui.PriviewLinearLayout;
import com.rd.xpkuisdk.ui.ProgressView;
import com.rd.xpkuisdk.ui.RdSeekBar;
import com.rd.xpkuisdk.ui.TipAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 片段编辑：顶部为预览播放，底部为可拖拽排序的媒体列表
 */
@SuppressLint("HandlerLeak")
public class EditPreviewActivity extends BaseActivity {

	/**
	 * Written by updatePreviewRatio from the player's video size; being static, it keeps the last
	 * value beyond this instance.
	 */
	public static float previewRatio;

	private PreviewFrameLayout previewFrame, playerFrame;
	private RelativeLayout splitContainer;
	private EnhancePlaybackView playbackView;
	private RdSeekBar previewSeekBar;
	private TextView durationText;

	private ProgressView progressView;
	private ImageView playStateIcon;
	private ProportionDialog proportionDialog;
	private LoadingDialog loadingDialog;

	private ExtButton leftButton, rightButton, splitButton, editButton, speedButton,
	durationButton, textButton, interceptButton;
	private LinearLayout menusLayout;
	private TextView titleText, landTitleText;
	private View hintView, editLayout, splitLayout;
	private ImageView sureIcon, cancelView, splitStateView, sureMenuView, cancelMenuView;
	private ImageView proportionButton;

	/** 跳跃的次数 **/
	private int skipCounter;
	/** 拖拽时跳过选中 **/
	private boolean skipSelect;

	private RelativeLayout addTimeLayout;
	private DraggableAddGridView gridView;
	private EditPreviewAdapter mediaAdapter;
	/**
	 * Index of the selected clip in mediaList; the same index works in mediaAdapter because
	 * rebuildMediaList puts the clips first, in the same order.
	 */
	private int currentIndex;
	private MediaObject currentMedia;
	// 是否横屏
	private boolean landscape;
	private LinearLayout spAddMenusLayout, addMenusLayout;
	/**
	 * Clips only, never transitions; addItems and the position math in the seek methods assume one
	 * entry here per slot in addItems.
	 */
	private ArrayList<MediaObject> mediaList;
	// 录制的视频地址，退出时删除
	private String recordPath = null;

	// 配置变更时保留数据，不释放
	private boolean retained = false;

	// 预览比例
	private float mediaProportion = 0f;
	// 比例选择的下标
	private int proportionStatus;
	// 当前选中的转场
	private AddItem currentAddItem = null;

	private ArrayList<AddItem> addItems;
	/**
	 * Entry k is the overlap in ms of the transition between clip k and clip k+1, so it holds one
	 * entry fewer than mediaList. It is filled in rebuildTransitionOffsets once the player is
	 * prepared.
	 */
	private ArrayList<Integer> transitionOffsets = new ArrayList<Integer>();
	// 是否有修改
	private boolean hasChanges = false;
	// 是否使用自定义相册
	private boolean useCustomAlbum = false;

	private boolean spMode;

	private ArrayList<VideoOb> videoObs = null;

	private AdapterView.OnItemClickListener gridClickListener = new AdapterView.OnItemClickListener() {

		private long lastClickTime;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Ignores taps that come less than a second after the last accepted one.
			if (SystemClock.uptimeMillis() - lastClickTime < 1000) {
				return;
			}
			lastClickTime = SystemClock.uptimeMillis();

			// skipSelect is set by a drag start that has already selected the item. It suppresses
			// one selection and is then cleared, as it is when the drag ends.
			if (!skipSelect)
				selectMedia(position);
			skipSelect = false;

			// Pauses just after the seek, so the preview shows the selected clip's start frame.
			seekToSegmentStart(position);
			pausePlayback();
			// Shows the drag hint only when there is more than one child to reorder and GuideState
			// still allows it; the end callback marks it shown so it appears once.
			if(gridView.getChildCount()>1&&GuideState.shouldShow()){
				if(position==0){
					TipAnimator.show(view, true, true, view.getWidth()/2, true, 0.0, new TipAnimator.AnimationEndCallback() {
						@Override
						public void onAnimationEnd() {
							GuideState.markShown();
						}
					}, R.string.drag_for_listview, 0.0);
				}else{
					TipAnimator.show(view, true, true, view.getWidth()/2, true, view.getWidth()/2, new TipAnimator.AnimationEndCallback() {
						@Override
						public void onAnimationEnd() {
							GuideState.markShown();
						}
					}, R.string.drag_for_listview, 0.5);
				}
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		// True only if playback was running when the touch began, so releasing the bar resumes
		// playback only in that case.
		private boolean seeking;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seeking)
				startPlayback();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (playbackView.isPlaying()) {
				pausePlayback();
				seeking = true;
			} else {
				seeking = false;
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags move the player; progress set from code (onProgress, the seek
			// methods) would otherwise loop back into seekTo.
			if (fromUser) {
				durationText.setText(formatTime(progress) + "/" + formatTime(playbackView.getDuration()));
				playbackView.seekTo(progress);
			}
		}
	};

	private ProgressView.ProgressListener progressListener = new ProgressView.ProgressListener() {

		// Remembers whether playback ran at press-down, so onRelease restores the same state.
		boolean wasPlaying = false;

		@Override
		public void onPressDown() {
			wasPlaying = playbackView.isPlaying();
			if (wasPlaying)
				pausePlayback();
		}

		@Override
		public void onDrag(int position) {

		}

		@Override
		public void onSeek(int timeMs) {
			playbackView.seekTo(timeMs);
			previewSeekBar.setProgress(timeMs);
			durationText.setText(formatTime(timeMs) + "/" + formatTime(playbackView.getDuration()));
		}

		@Override
		public void onRelease() {
			if (wasPlaying)
				startPlayback();
			addTimeLayout.setVisibility(View.INVISIBLE);
			progressView.setSeeking(true);
		}

		@Override
		public void onClick() {
			clickView(null);
		}
	};

	private EditPreviewAdapter.Listener adapterListener = new EditPreviewAdapter.Listener() {

		@Override
		public void onRemoveRequested(int index) {

			// A single clip cannot be removed; the message text depends on whether it is a video
			// or an image.
			if (mediaAdapter.getCount() == 1) {
				MediaObject current = mediaAdapter.getItem(currentIndex);
				int titleId = R.string.just_only_one_image;
				if (current instanceof VideoObject) {
					titleId = R.string.just_only_one_video;
				}
				DialogUtils.showMessage(EditPreviewActivity.this, null, getString(titleId), 0);
			} else {
				// Dialog 3 calls deleteCurrentMedia on confirmation, which removes the clip at
				// currentIndex rather than the index passed here.
				onCreateDialog(3).show();
			}
		}

		@Override
		public boolean isLocked(int index) {
			// Adapter positions past the clips hold transitions (see rebuildMediaList), and these
			// are never locked.
			if (index >= mediaList.size()) {
				return false;
			}
			MediaObject obj = mediaList.get(index);
			VideoOb vob = findVideoOb(obj);
			// A clip is locked when its record's kind is 1, the kind that ExtPhotoActivity results
			// are stored with.
			return vob == null ? false : vob.kind == 1;
		}
	};

	private DraggableAddGridView.AddItemListener addItemListener = new DraggableAddGridView.AddItemListener() {

		@Override
		public void onAddItemClick(int position) {
			if (addItems != null) {
				// Grid gap `position` lies after clip `position`, so its transition slot in
				// addItems is position + 1; for example, the gap after the first clip is slot 1.
				currentAddItem = addItems.get(position + 1);
				selectedAddIndex = position + 1;
				menusLayout.setVisibility(View.GONE);
				setAddMenuVisible(true);
				mediaAdapter.setSelectedIndex(-1);
				// Seeks near the end of the clip before the gap, where the transition in that gap
				// plays.
				seekToSegmentEnd(position);
				pausePlayback();
			}
		}

		@Override
		public void onMenuClick(int type) {
			if (type == 1) {
				// -1 makes onActivityResult append the new media at the end instead of into a gap.
				selectedAddIndex = -1;
				if (useCustomAlbum) {
					Navigator.getInstance().openAlbum(EditPreviewActivity.this);
				} else {
					Intent intent = new Intent(EditPreviewActivity.this, SelectMediaActivity.class);
					intent.putExtra("追加资源", true);
					startActivityForResult(intent, requestAddMedia);
				}
			} else if (type == 2) {
				// The sort screen receives all three lists and returns them whole; the requestSort
				// branch replaces the local lists with them.
				trackEvent("enterSort", "调序");
				Intent intent = new Intent();
				intent.setClass(EditPreviewActivity.this, SortMediaActivity.class);
				intent.putExtra("sort_additem_list", addItems);
				intent.putExtra("sort_media_list", mediaList);
				intent.putExtra("sort_meidaob_list", videoObs);
				startActivityForResult(intent, requestSort);
				overridePendingTransition(0, 0);
			}
		}

		@Override
		public void onItemsChanged(ArrayList<AddItem> items, int position) {
			addItems = items;
			selectMedia(position);
		}
	};

	private VideoSplitPanel splitPanel;
	private DraggableGridView.DragStartListener dragListener = new DraggableGridView.DragStartListener() {

		@Override
		public void onDragStart(int position, final View view) {
			// Clears the listeners left over from any earlier drag before new ones are attached
			// below.
			draggedView.setDragListener(null);
			draggedView.setMoveListener(null);
			// Set first, so the item click that follows this long press does not select again;
			// onProgress also uses it to pause early playback.
			skipSelect = true;
			// Tells onDragCancel to rebuild mediaList from the adapter's new order.
			reorderPending = true;// 拖拽改变了顺序
			selectMedia(position);
			hasChanges = true;
			if (playbackView != null && playbackView.isPlaying()) {
				playbackView.pause();
			}

			ExtListItemView selected = (ExtListItemView) view.findViewById(R.id.ivItemExt);
			if (selected != null) {
				// 缓存该拖动控件的索引，后面判断拖动结束需要删除时用到
				dragIndex = position;
				// Captures the item as a bitmap with 16 px and 9 px of extra width and height; if
				// the capture fails, no drag image is shown and touch stays disabled until drop or
				// cancel.
				final Bitmap bitmap = BitmapUtils.captureView(selected.getContentView(), selected.getWidth() + 16, selected.getHeight() + 9);
				contentLayout.setTouchEnabled(false);
				rootLayout.setInterceptTouch(true);
				if (bitmap != null) {
					draggedView.setDragListener(dragEndListener);
					trashLayout.setVisibility(View.VISIBLE);
					final int[] viewPos = new int[2];
					view.getLocationOnScreen(viewPos);
					int viewOffset[] = new int[2];
					View previewView = rootLayout.findViewById(R.id.rlPreview);
					previewView.getLocationOnScreen(viewOffset);
					// Coordinates are taken relative to the preview's top edge, the frame the
					// dragged view draws in.
					final int centerX = viewPos[0];
					final int centerY = viewPos[1] - viewOffset[1];

					final int previewHeight = previewView.getHeight();
					final int PROGRESS_Y = previewHeight / 2;
					// Show drag area in a moment
					draggedView.postDelayed(new Runnable() {

						@Override
						public void run() {
							draggedView.setPreviewCenterY(PROGRESS_Y);
							draggedView.startDrag(bitmap, centerX, centerY, centerX + bitmap.getWidth(), centerY + bitmap.getHeight());
						}
					}, 50L);
					draggedView.setMoveListener(new DraggedView.MoveListener() {

						@Override
						public void onMove(int x, int y) {
							// Forwards moves to the grid only while the finger is below the middle
							// of the preview and above the bottom of the dragged item.
							if (y - (previewHeight / 2) > 0 && y < centerY + view.getHeight()) {
								gridView.updateDragPosition(x, y - centerY);
							}
						}
					});
				}
			}
		}

		@Override
		public void onDragEnd() {
			draggedView.cancelDrag();
		}
	};

	private PriviewLinearLayout contentLayout;
	private DraggedTrashLayout trashLayout;
	private DraggedView draggedView;
	private PriviewLayout rootLayout;

	private int dragIndex = -1;// 缓存VIEW的索引
	// 是否重新排列了顺序
	private boolean reorderPending;
	private DraggedView.DragListener dragEndListener = new DraggedView.DragListener() {

		@Override
		public void onDrop() {

			// dragIndex is set only when a drag started with an item view, so a drop without one
			// does nothing.
			if (dragIndex != -1) {
				// 如果显示了删除
				if (trashLayout.getVisibility() == View.VISIBLE) {
					trashLayout.setVisibility(View.GONE);
				}
				rootLayout.setInterceptTouch(false);
				contentLayout.setTouchEnabled(true);
				skipSelect = false;
				// The dropped item becomes the current clip, since deletion below acts on
				// currentIndex.
				currentIndex = dragIndex;
				gridView.endDrag();
				rootLayout.post(new Runnable() {

					// Runs after the grid's endDrag has been handled; with one clip left, the
					// removal request shows the "only one" message instead.
					@Override
					public void run() {
						dragIndex = -1;
						if (mediaList.size() > 1)
							deleteCurrentMedia();
						else // the only clip stays, as its remove button says
							adapterListener.onRemoveRequested(currentIndex);
					}
				});
			}
		}

		@Override
		public void onDragCancel() {
			if (trashLayout.getVisibility() == View.VISIBLE) {
				trashLayout.setVisibility(View.GONE);
			}
			rootLayout.setInterceptTouch(false);
			contentLayout.setTouchEnabled(true);
			skipSelect = false;

			rootLayout.post(new Runnable() {

				@Override
				public void run() {

					gridView.refresh();
					// ITEMS顺序改变，重新选择
					if (reorderPending) {
						mediaList.clear();
						for (MediaObject obj : mediaAdapter.getItems()) {
							if (obj instanceof Transition) {
								continue;
							} else {
								mediaList.add(obj);
							}
						}
						refreshAddItems();
						rebuildMediaList();
						setupPlayback();
						startPlayback();
						reorderPending = false;
					}
				}
			});
		}
	};

	private VideoSplitPanel.EditorCallback splitCallback = new VideoSplitPanel.EditorCallback() {

		@Override
		public void onSelectSegment(int pos) {
			pausePlayback();
			if (pos >= 0)
				playbackView.seekTo(pos);
		}

		@Override
		public void onSeekTo(int pos) {
			if (pos >= 0)
				playbackView.seekTo(pos);
		}

		@Override
		public void onStartScroll() {
			pausePlayback();
		}

		@Override
		public void onStopScroll() {
			if (playbackView.isPlaying())
				pausePlayback();
			else
				startPlayback();
		}

		@Override
		public void onPositionChanged(int pos) {
			if (playbackView.isPlaying()) {
				playbackView.pause();
			}
			if (pos >= 0)
				playbackView.seekTo(pos);
		}

		@Override
		public void onConfirmAt(ArrayList<VideoObject> cliplist, int pos) {
			// rebuilding marks that the player holds only the split clips, not the whole project,
			// until onConfirm or resetPlayback.
			rebuilding = true;
			boolean wasPlaying = playbackView.isPlaying();
			playbackView.clearMedia();
			splitPanel.setScrollSyncEnabled(false);
			for (int i = 0; i < cliplist.size(); i++) {
				playbackView.addMedia(cliplist.get(i));
			}
			playbackView.seekTo(pos);
			if (wasPlaying)
				startPlayback();
			else
				pausePlayback();
			// Set after the pause above, so the next pausePlayback call is skipped and the player
			// keeps its state.
			suppressPause = true;
		}

		@Override
		public void onConfirm(ArrayList<VideoObject> cliplist) {

			progressView.setInteractive(true);
			hasChanges = true;
			stopPlayback();

			splitContainer.setVisibility(View.GONE);
			previewSeekBar.setVisibility(View.VISIBLE);
			playStateIcon.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.VISIBLE);
			splitLayout.setVisibility(View.GONE);

			if (landscape) {
				setViewVisible(R.id.llGridView, true);
				landTitleText.setText(R.string.partedit);
				landTitleText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.land_edit_partedit, 0, 0);
				sureIcon.setVisibility(View.VISIBLE);
				cancelView.setVisibility(View.VISIBLE);
				sureMenuView.setVisibility(View.GONE);
				cancelMenuView.setVisibility(View.GONE);
			} else {
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
			}

			// The clip being split is replaced in place by its pieces: piece i goes to
			// currentIndex + i. For example, splitting C in [A,B,C] into two pieces gives
			// [A,B,C1,C2].
			MediaObject object = mediaList.remove(currentIndex);
			if (object != null && object instanceof VideoObject) {
				VideoOb ob = findVideoOb((VideoObject) object);
				if (ob != null) {
					// Each piece keeps the original record's kind, extra picture info and trim
					// offset, with speed and range from the piece itself.
					int kind = ob.kind;
					videoObs.remove(ob);
					for (int i = 0; i < cliplist.size(); i++) {
						VideoObject vobject = cliplist.get(i);
						mediaAdapter.addItem(vobject);
						mediaList.add(currentIndex + i, vobject);
						/** 增加1过度 第一个视频没有过渡 */
						if (i != 0) {
							addItems.add(currentIndex + i, new AddItem(0));
						}
						/** 插入videoOb **/
						videoObs.add(new VideoOb(vobject.getStartTime(), vobject.getEndTime(), 0, vobject.getDuration(), 0, vobject.getDuration(), vobject, vobject.getSpeed(), kind, ob.getExtPicInfo(), ob.getTrimOffset()));
					}
				}
			}
			// Rebuilds transitions and the adapter for the new list before the player is reloaded;
			// pendingPlay then starts playback from onPrepared.
			refreshAddItems();// 重新排列addItems
			rebuildMediaList();// 重新组合
			draggedView.setActivated(false);
			rebuilding = false;
			scrollToSelected(currentIndex);
			setupPlayback();
			pendingPlay = true;
			seekToSegmentStart(currentIndex);
		}

		@Override
		public void onCancel() {
			// onBackPressed leaves split mode through splitPanel.handleBack; resetPlayback then
			// reloads the whole project.
			onBackPressed();
			resetPlayback();
		}
	};
	private boolean rebuilding = false;
	private boolean suppressPause = false;

	private EnhanceVideoEditor.EditorListener editorListener = new EnhanceVideoEditor.EditorListener() {

		@Override
		public boolean onEditorEvent(EnhanceVideoEditor editor, int event, int flag, Object data) {
			switch (event) {
			case 2:
				// 预览 loading
				DialogUtils.showLoading(EditPreviewActivity.this, "加载中...", false, null);
				break;
			case 201:
				// Event 201 carries the split positions as an int array, drawn as markers on the
				// seek bar.
				int[] sets = (int[]) data;
				previewSeekBar.setSegments(sets);// 标记分割处
				break;
			default:
				break;
			}
			return false;
		}
	};

	private EnhancePlaybackView.PlaybackListener playbackListener = new EnhancePlaybackView.PlaybackListener() {

		@Override
		public boolean onError(EnhancePlaybackView view, int what, int extra) {
			// Logs the error codes and shows an alert; returning false passes the error on.
			Log.e("EditPreviewActivity", "Player error:" + what + "," + extra);
			DialogUtils.dismissLoading();
			DialogUtils.showAlert(EditPreviewActivity.this, "剪辑", "无法预览当前剪辑!", "确定", null, null, null);
			return false;
		}

		@Override
		public void onPrepared(EnhancePlaybackView view) {
			DialogUtils.dismissLoading();
			// The preview frame takes the prepared video's own width and height ratio.
			updatePreviewRatio(view.getVideoWidth(), view.getVideoHeight());
			mediaAdapter.notifyDataSetChanged();
			MediaObject current = mediaAdapter.getItem(currentIndex);
			VideoOb vob = findVideoOb(current);
			if (vob != null) {
				durationText.setText(formatTime(0) + "/" + formatTime(playbackView.getDuration()));
			}
			// Restarts the orientation countdown, so the requested orientation is applied four
			// timer ticks after each prepare.
			rotateTicks = 0;
			startOrientationTimer();
			// Offsets are computed here because the transitions in addItems now exist in the
			// player; this also runs a seek that was held back by transitionPending.
			rebuildTransitionOffsets();
			if (splitPanel.isEditing()) {
				progressView.setInteractive(false);
				splitPanel.setScrollSyncEnabled(true);
			} else {
				// In split mode the split panel drives progress; otherwise both bars are sized to
				// the full project duration.
				previewSeekBar.setMax(view.getDuration());
				progressView.setMax(view.getDuration());
				progressView.setProgress(0);
			}
			if (loadingDialog != null) {
				loadingDialog = DialogUtils.showLoadingDialog(getApplicationContext(), "加载中...", false, false, null);
				loadingDialog.show();
			}
			// pendingPlay is a one-shot request from edits and results; playback starts 500 ms
			// after prepare and the flag is cleared.
			if (pendingPlay && playbackView != null) {
				progressView.postDelayed(new Runnable() {

					@Override
					public void run() {
						startPlayback();
					}
				}, 500);
				pendingPlay = false;
			}
		}

		@Override
		public void onProgress(EnhancePlaybackView view, int timeMs) {
			// A progress of 0 is ignored so that rewinding does not overwrite the time shown.
			if (timeMs != 0) {
				durationText.setText(formatTime(timeMs) + "/" + formatTime(playbackView.getDuration()));
				previewSeekBar.setProgress(timeMs);
				// While a drag selection is in effect, playback is paused on the second nonzero
				// progress callback.
				if (skipSelect && timeMs > 0) {
					skipCounter++;
					if (skipCounter > 1) {
						view.pause();
						skipCounter = 0;
					}
				}

				// The split panel takes progress while it is editing, otherwise the progress view
				// does.
				if (rebuilding) {
					if (splitPanel.isEditing()) {
						splitPanel.setProgress(timeMs);
					} else {
						progressView.setProgress(timeMs);
					}
				} else {
					if (splitPanel.isEditing()) {
						splitPanel.setProgress(timeMs);
					} else {
						progressView.setProgress(timeMs);
					}
				}
			}

		}

		@Override
		public void onCompletion(EnhancePlaybackView view) {
			playStateIcon.setImageResource(R.drawable.btn_play);

			if (splitPanel.isEditing()) {
				if (landscape) {
					splitStateView.setImageResource(R.drawable.edit_music_play);
				}
			} else {
				playStateIcon.setVisibility(View.VISIBLE);
			}

			// Rewinds to the start and resets the time display so that a new play begins from 0.
			view.seekTo(0);
			previewSeekBar.setProgress(0);
			durationText.setText(formatTime(0) + "/" + formatTime(playbackView.getDuration()));
			if (splitPanel.isEditing()) {
				splitPanel.resetPosition();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getString(R.string.editvideopriview);
		setContentView(R.layout.activity_edit_preview);
		// Chooses the landscape or portrait layout paths in initViews and the confirm handlers.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
		} else {
			landscape = false;
		}
		Intent intent = getIntent();
		// After a configuration change, the selected slot and clip come back from SavedState; the
		// lists come from intent extras written in onRetainCustomNonConfigurationInstance.
		if (getLastCustomNonConfigurationInstance() != null) {
			SavedState state = (SavedState) getLastCustomNonConfigurationInstance();
			selectedAddIndex = state.selectedAddIndex;
			currentIndex = state.currentIndex;
		}
		mediaList = intent.getParcelableArrayListExtra("extra_media_list");
		addItems = intent.getParcelableArrayListExtra("extra_additem_list");
		videoObs = intent.getParcelableArrayListExtra("extra_mediaob_list");
		// Edit mode 1 fixes the preview ratio at 16:9 (1.7777778) and hides the ratio button.
		spMode = XpkSdk.getEditMode() == 1;
		useCustomAlbum = XpkSdk.getXpksdkService().getUIConfig().useCustomAlbum;
		if (spMode) {
			mediaProportion = 1.7777778F;
		} else {
			mediaProportion = intent.getFloatExtra("extra_media_proportion", 0.0F);
		}
		proportionStatus = intent.getIntExtra("edit_proportion_status", 0);
		resumePosition = 0;
		// Without records from the caller, each clip gets a kind-0 record covering its full range.
		if (videoObs == null) {
			videoObs = new ArrayList<VideoOb>();
			for (int i = 0; i < mediaList.size(); i++) {
				addVideoOb(mediaList.get(i), 0, null);
			}
		}
		mediaAdapter = new EditPreviewAdapter(this, getLayoutInflater());
		mediaAdapter.setListener(adapterListener);
		mediaAdapter.setSpMode(spMode);
		IntentFilter filter = new IntentFilter();
		filter.addAction("自定义相册");
		// API 33 and later take an export flag; here the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(customAlbumReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(customAlbumReceiver, filter);
		}
		for (int i = 0; i < mediaList.size(); i++) {
			mediaAdapter.addItem(mediaList.get(i));
		}
		recordPath = intent.getStringExtra("录制的地址视频");
		initViews();
		proportionDialog = new ProportionDialog(this);
		proportionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				applyProportionSelection();
			}
		});
		gridView.setItems(addItems);
		gridView.setSpMode(spMode);
		// This order matters: grid items are set, then transitions are built, the adapter is
		// rebuilt, and the player is loaded from the adapter.
		scrollToSelected(currentIndex);
		refreshAddItems();
		rebuildMediaList();
		setupPlayback();
		startPlayback();
	}

	private void initDragViews() {
		contentLayout = (PriviewLinearLayout) rootLayout.findViewById(R.id.the_priview_layout_content);
		trashLayout = (DraggedTrashLayout) rootLayout.findViewById(R.id.thelinearDraggedLayout);
		draggedView = (DraggedView) rootLayout.findViewById(R.id.dragged_info_trash_View);
	}

	private void initViews() {
		previewFrame = (PreviewFrameLayout) findViewById(R.id.rlPreview);
		previewFrame.setClickable(true);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		windowManager.getDefaultDisplay().getSize(point);
		int x = point.x;
		int y = point.y;
		// Landscape preview ratio is the screen with 130 dp removed from its width and 70 dp from
		// its height; for example, a 1920 by 1080 screen at 260 and 140 px gives 1660 / 940, about
		// 1.77.
		float ratio = (float) (x - CoreUtils.dpToPixel(130.0F)) / (y - CoreUtils.dpToPixel(70.0F));
		addMenusLayout = (LinearLayout) findViewById(R.id.addmenus);
		if (landscape) {
			landTitleText = (TextView) findViewById(R.id.tvLandTitle);
			splitStateView = (ImageView) findViewById(R.id.split_PlayerState);
			previewFrame.setAspectRatio(ratio);
			sureIcon = (ImageView) findViewById(R.id.ivSure);
			cancelView = (ImageView) findViewById(R.id.ivCancel);
			sureMenuView = (ImageView) findViewById(R.id.public_menu_sure);
			cancelMenuView = (ImageView) findViewById(R.id.public_menu_cancel);
			sureIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finishWithResult();
				}
			});
			cancelView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hasChanges) {
						onCreateDialog(1).show();
					} else {
						setResult(RESULT_CANCELED);
						finish();
						overridePendingTransition(0, 0);
					}
				}
			});
		} else {
			spAddMenusLayout = (LinearLayout) findViewById(R.id.sp_addmenus);
			// Portrait uses a fixed preview ratio of 1.15.
			previewFrame.setAspectRatio(1.15F);
			leftButton = (ExtButton) findViewById(R.id.left);
			leftButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hasChanges) {
						onCreateDialog(1).show();
					} else {
						setResult(RESULT_CANCELED);
						finish();
						overridePendingTransition(0, 0);
					}
				}
			});
			leftButton.setPadding(25, 0, 0, 0);
			titleText = (TextView) findViewById(R.id.title);
			titleText.setText(R.string.partedit);
			leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.public_menu_cancel, 0, 0, 0);
			rightButton = (ExtButton) findViewById(R.id.right);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText("");
			rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.public_menu_sure, 0, 0, 0);
			rightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finishWithResult();
				}
			});
		}
		rootLayout = (PriviewLayout) findViewById(R.id.mroot_priview_layout);
		progressView = (ProgressView) findViewById(R.id.progressView);
		progressView.setInteractive(true);
		progressView.setListener(progressListener);
		splitButton = (ExtButton) findViewById(R.id.preview_spilt);
		interceptButton = (ExtButton) findViewById(R.id.preview_intercept);
		editButton = (ExtButton) findViewById(R.id.preview_edit);
		speedButton = (ExtButton) findViewById(R.id.preview_speed);
		durationButton = (ExtButton) findViewById(R.id.preview_duration);
		textButton = (ExtButton) findViewById(R.id.preview_text);
		if (spMode) {
			splitButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_preview_split, 0, 0);
			editButton.setText(R.string.preview_crop);
			speedButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_preview_speed, 0, 0);
			durationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_preview_speed, 0, 0);
		}
		splitContainer = (RelativeLayout) findViewById(R.id.rlSplitView);
		splitContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickView(null);
			}
		});
		editLayout = findViewById(R.id.preview_edit_layout);
		splitLayout = findViewById(R.id.split_layout);
		previewSeekBar = (RdSeekBar) findViewById(R.id.sbPreview);
		previewSeekBar.setOnSeekBarChangeListener(seekListener);
		previewSeekBar.setMax(100);
		addTimeLayout = (RelativeLayout) findViewById(R.id.rlAddTime);
		proportionButton = (ImageView) findViewById(R.id.ivProportion);
		if (spMode) {
			proportionButton.setVisibility(View.GONE);
		} else {
			proportionButton.setVisibility(View.VISIBLE);
		}
		proportionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				proportionDialog.show();
				proportionDialog.selection = proportionStatus;
				proportionDialog.updateSelection();
			}
		});
		splitPanel = new VideoSplitPanel(this, rootLayout, splitCallback);
		playerFrame = (PreviewFrameLayout) findViewById(R.id.rlPreview_player);
		playStateIcon = (ImageView) findViewById(R.id.ivPlayerState);
		durationText = (TextView) findViewById(R.id.tvEditorDuration);
		durationText.setVisibility(View.VISIBLE);
		// Overrides the 0 set in onCreate, so onResume neither seeks nor plays until onPause
		// stores a real position.
		resumePosition = -1;
		playbackView = (EnhancePlaybackView) findViewById(R.id.epvPreview);
		playbackView.setPlaybackListener(playbackListener);
		playbackView.setEditorListener(editorListener);
		playbackView.setPreviewAspectRatio(mediaProportion);
		gridView = (DraggableAddGridView) findViewById(R.id.gridVideosDstArray);
		gridView.setDragStartListener(dragListener);
		gridView.setItemClickListener(gridClickListener);
		gridView.setAddItemListener(addItemListener);
		gridView.setItemSize(R.dimen.priview_item_width_plus, R.dimen.priview_item_height_plus);
		hintView = findViewById(R.id.viewhint);
		menusLayout = (LinearLayout) findViewById(R.id.menus);
		// Must run after rootLayout is found above, since the drag views are looked up inside it.
		initDragViews();
	}

	private void finishWithResult() {
		Intent intent = new Intent();
		// resetState runs on each clip before the lists go back to the caller with the ratio and
		// ratio status.
		for (MediaObject object : mediaList) {
			object.resetState();
		}
		intent.putExtra("extra_media_list", mediaList);
		intent.putExtra("extra_media_proportion", mediaProportion);
		intent.putExtra("extra_additem_list", addItems);
		intent.putExtra("extra_mediaob_list", videoObs);
		intent.putExtra("edit_proportion_status", proportionStatus);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(0, 0);
	}

	protected void updatePreviewRatio(int width, int height) {
		if (previewFrame != null) {
			// Adds 0.0 to force floating-point division; for example, 1920 by 1080 gives about
			// 1.78.
			previewRatio = (float) (width / (height + 0.0));
			playerFrame.setAspectRatio(previewRatio);
			hintView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passes the new intent's action and video path on as a broadcast, then closes this
		// screen.
		Intent i = new Intent();
		i.setAction(intent.getStringExtra("action"));
		i.putExtra("intent_key_video_path", intent.getStringExtra("intent_key_video_path"));
		sendBroadcast(i);
		SelectMediaActivity.resultPending = false;
		finish();
	}

	private boolean canAddTransition() {
		// Needs a gap selected (selectedAddIndex of 1 or more); the clips on both sides must last
		// at least 500 ms, the same limit refreshAddItems uses.
		MediaObject firstScene = mediaList.get(selectedAddIndex - 1);
		MediaObject secondScene = mediaList.get(selectedAddIndex);
		if (firstScene.getDuration() >= 500 && secondScene.getDuration() >= 500) {
			return true;
		}
		return false;
	}

	private void seekToSegmentStart(int index) {
		// Adds the durations of all earlier clips and takes off every earlier overlap except the
		// one just before this clip. For example, durations 3000, 4000, 5000 and offsets 1000, 500
		// give 3000 + 4000 − 1000 = 6000 for index 2.
		int segmentStart = 0;
		for (int i = 0; i < index; i++) {
			segmentStart += mediaList.get(i).getDuration();
			/** 减去当前片段 **/
			if (i != index - 1) {
				segmentStart -= transitionOffsets.get(i);
			}
		}
		if (segmentStart < 0) {
			segmentStart = 0;
		}
		// Seeks 100 ms past the computed start, while the bar and label show the unshifted value.
		playbackView.seekTo(segmentStart + 100);

		previewSeekBar.setProgress(segmentStart);
		durationText.setText(formatTime(segmentStart) + "/" + formatTime(playbackView.getDuration()));
	}

	private void seekToSegmentEnd(int index) {
		// Adds durations up to and including this clip and takes off overlaps up to and including
		// its own. In the same example, index 1 gives 3000 + 4000 − 1000 − 500 = 5500, where the
		// transition into clip 2 starts.
		int segmentEnd = 0;
		for (int i = 0; i <= index; i++) {
			int duration = mediaList.get(i).getDuration();
			segmentEnd += duration;
			/** 减去当前片段 **/
			segmentEnd -= transitionOffsets.get(i);
		}
		if (segmentEnd < 0) {
			segmentEnd = 0;
		}
		// Seeks 100 ms before the computed end, so the frame shown is still in clip `index`.
		playbackView.seekTo(segmentEnd - 100);

		previewSeekBar.setProgress(segmentEnd);
		durationText.setText(formatTime(segmentEnd) + "/" + formatTime(playbackView.getDuration()));

	}

	private void selectMedia(int index) {
		currentIndex = index;
		// Choosing a clip cancels any gap selection; clip mode and gap mode are mutually exclusive
		// through selectedAddIndex.
		selectedAddIndex = -1;// 取消选中
		gridView.clearSelection();// adapter和外层的选中标记分离
		mediaAdapter.setSelectedIndex(currentIndex);
		updateControls();
		updateBottomMenu();
	}

	private void updateBottomMenu() {
		if (!landscape) {
			titleText.setText(R.string.partedit);
		}
		if (spMode) {
			proportionButton.setVisibility(View.GONE);
		} else {
			proportionButton.setVisibility(View.VISIBLE);
		}
	}

	private VideoOb findVideoOb(MediaObject object) {
		// Matches by media id and returns the first hit, or null if no record has that id; the
		// order of videoObs does not matter to lookups.
		int length = videoObs.size();
		for (int i = 0; i < length; i++) {
			VideoOb vob = videoObs.get(i);
			if (vob.media.getId() == object.getId()) {
				return vob;
			}
		}
		return null;
	}
	
	public void replaceVideoOb(VideoOb oldVOb, VideoOb newVOb) {
		int length = videoObs.size();
		for (int i = 0; i < length; i++) {
			// Replaces the first record whose media id matches the old one; nothing changes if
			// none matches.
			if (videoObs.get(i).media.getId() == oldVOb.media.getId()) {
				videoObs.set(i, newVOb);
				break;
			}
		}
	}

	private void updateControls() {
		currentMedia = mediaAdapter.getItem(currentIndex);
		menusLayout.setVisibility(View.VISIBLE);
		/** 复位事件 **/
		setAddMenuVisible(false);
		// Videos show split, speed, crop and intercept, left-aligned. Images of kind 1 show only
		// the text button. Other images show edit and, outside edit mode 1, duration.
		if (currentMedia instanceof VideoObject) {
			splitButton.setVisibility(View.VISIBLE);
			speedButton.setVisibility(View.VISIBLE);
			interceptButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.VISIBLE);
			textButton.setVisibility(View.GONE);
			durationButton.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT;
			menusLayout.setLayoutParams(params);
		} else {
			splitButton.setVisibility(View.GONE);
			speedButton.setVisibility(View.GONE);
			VideoOb vob = findVideoOb(currentMedia);
			if (vob.kind == 1) {
				textButton.setVisibility(View.VISIBLE);
				interceptButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				durationButton.setVisibility(View.GONE);
				int displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
				int left;
				if (landscape) {
					// Side margins center the row, computed as (display width − button row width)
					// / 2. For example, at density 3 on a 1080 px portrait screen with the 180 dp
					// row: (1080 − 540) / 2 = 270.
					left = (displayWidth - (int) (240.0F * CoreUtils.getPixelDensity()) - CoreUtils.dpToPixel(65f)) / 2;
				} else {
					left = (displayWidth - (int) (180.0F * CoreUtils.getPixelDensity())) / 2;
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(left, 0, left, 0);
				menusLayout.setLayoutParams(params);
			} else {
				textButton.setVisibility(View.GONE);
				interceptButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				if (spMode) {
					durationButton.setVisibility(View.GONE);
				} else {
					durationButton.setVisibility(View.VISIBLE);
				}
				int displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
				int left;
				if (landscape) {
					left = (displayWidth - (int) (320.0F * CoreUtils.getPixelDensity()) - CoreUtils.dpToPixel(65f)) / 2;
				} else {
					if (spMode) {
						left = (displayWidth - (int) (180.0F * CoreUtils.getPixelDensity())) / 2;
					} else{
						left = (displayWidth - (int) (240.0F * CoreUtils.getPixelDensity())) / 2;
					}
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(left, 0, left, 0);
				menusLayout.setLayoutParams(params);
			}
		}
	}

	@Override
	public void clickView(View view) {
		// Only a null view toggles playback; the progress view and split container call it this
		// way.
		if (view == null) {
			if (playbackView.isPlaying())
				pausePlayback();
			else
				startPlayback();
		}
	}

	private void resetPlayback() {
		// 关闭分割按钮
		draggedView.setActivated(false);
		previewSeekBar.setVisibility(View.VISIBLE);
		splitContainer.setVisibility(View.GONE);
		rebuilding = false;
		setupPlayback();
		pendingPlay = true;
		seekToSegmentStart(currentIndex);
	}

	private void deleteCurrentMedia() {
		trackEvent("enterDeleted", "删除");
		hasChanges = true;
		MediaObject current = mediaAdapter.getItem(currentIndex);
		VideoOb vob = findVideoOb(current);
		// Stops before the lists change; the player is reloaded from the rebuilt adapter at the
		// end.
		stopPlayback();
		videoObs.remove(vob);
		mediaAdapter.removeItem(current);
		mediaList.remove(currentIndex);
		// Removes the slot at the clip's own index, which is the transition into that clip.
		addItems.remove(currentIndex);
		refreshAddItems();
		rebuildMediaList();
		int lastPosition = mediaList.size();
		// Keeps the selection inside the shorter list; for example, deleting index 2 of three
		// clips leaves currentIndex at 1.
		if (currentIndex >= lastPosition) {
			currentIndex = lastPosition - 1;
		}
		if (spMode) {
			currentIndex = 0;
		}
		scrollToSelected(currentIndex);
		updateBottomMenu();
		setupPlayback();
		startPlayback();
	}

	/** 选中的转场下标 **/
	private int selectedAddIndex = -1;
	private boolean pendingPlay = false;
	// 过渡是否变化
	private boolean transitionPending = false;

	private final int requestEdit = 6;
	private final int requestSpeed = 7;
	private final int requestVideoEdit = 8;
	private final int requestAddMedia = 10;
	private final int requestDuration = 11;
	private final int requestSort = 13;
	private final int requestIntercept = 14;
	private final int requestTransition = 15;
	private final int requestBack = 16;
	private final int requestCamera = 17;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 1 confirms discarding the edits and dialog 3 confirms deletion; any other id
		// returns null.
		if (id == 1) {
			dialog = DialogUtils.showAlert(this, "", "您确定要放弃片段编辑吗？", "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, "确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
					overridePendingTransition(0, 0);
				}
			});
		} else if (id == 3) {
			dialog = DialogUtils.showAlert(this, "", "是否删除此媒体项？", "否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, "是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteCurrentMedia();
				}
			});
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Split markers are cleared on every return; the player sends new ones through editor
		// event 201.
		previewSeekBar.setSegments(null);

		if (resultCode == RESULT_OK) {
			hasChanges = true;
			pendingPlay = true;
			if (requestCode == requestSpeed) {

				// 变更变速后的媒体
				VideoOb oldObj = (VideoOb) data.getParcelableExtra("video_info_key");
				VideoOb vob = findVideoOb(oldObj.media);
				VideoOb resObj = new VideoOb(vob);
				resObj.media = oldObj.media;
				resObj.setSpeed(oldObj.getSpeed());
				// The trim points are rescaled by old speed divided by new speed; for example, a
				// start of 2000 at speed 1.0 becomes 1000 at speed 2.0.
				resObj.startTime = (int) (vob.startTime * vob.getSpeed() / resObj.getSpeed());
				resObj.endTime = (int) (vob.endTime * vob.getSpeed() / resObj.getSpeed());
				mediaAdapter.getItems().set(currentIndex, resObj.media);
				mediaAdapter.notifyDataSetChanged();
				mediaList.set(currentIndex, resObj.media);
				replaceVideoOb(vob, resObj);
				updateControls();
				refreshAddItems();
				rebuildMediaList();
				setupPlayback();

			} else if (requestCode == requestEdit || requestVideoEdit == requestCode) {

				MediaObject newObj = (MediaObject) data.getParcelableExtra("video_info_key");
				VideoOb oldobj = (VideoOb) data.getParcelableExtra("extra_media_ob");
				// The record is found by the returned media's id, so the editor must return the
				// media with its id unchanged.
				VideoOb vob = findVideoOb(newObj);
				VideoOb resobj = new VideoOb(vob);
				resobj.media = newObj;
				resobj.setTrimOffset(oldobj.getTrimOffset());
				mediaList.set(currentIndex, newObj);
				replaceVideoOb(vob, resobj);
				gridView.post(new Runnable() {
					@Override
					public void run() {
						scrollToSelected(currentIndex);
					}
				});
				refreshAddItems();
				rebuildMediaList();
				setupPlayback();
			} else if (requestCode == requestAddMedia) {

				ArrayList<MediaObject> mediaObjectArray = data.getParcelableArrayListExtra("extra_media_list");
				int fromType = data.getIntExtra("extra_media_objects_ext_isextpic", 0);
				int size = mediaObjectArray.size();
				for (int j = 0; j < size; j++) {
					MediaObject mediaObject = mediaObjectArray.get(j);

					int i;
					// With a gap selected, new items fill that gap in order (gap 2 with two items
					// gives indices 2 and 3); otherwise they are appended.
					if (selectedAddIndex != -1) {
						i = selectedAddIndex + j;
					} else {
						i = mediaList.size();
					}
					mediaAdapter.insertItem(i, mediaObject);
					mediaList.add(i, mediaObject);

					// Each new clip gets its own slot in addItems at the same index, so the slot
					// and clip counts stay equal.
					if (spMode) {
						addItems.add(i, new AddItem(0));
					} else {
						addItems.add(i, new AddItem());
					}

					// Type 1 results come from the text-picture screen and carry their picture
					// info into the record.
					if (fromType == 1) {
						// ADD 贴图
						insertVideoOb(i, mediaObject, fromType, (ExtPicInfo) data.getParcelableExtra("extra_ext_pic_info"));
					} else
						insertVideoOb(i, mediaObject, fromType, null);
				}
				refreshAddItems();
				rebuildMediaList();
				setupPlayback();

				gridView.post(new Runnable() {
					@Override
					public void run() {
						scrollToSelected(currentIndex);
					}
				});

			} else if (requestCode == requestDuration) {

				// A nonzero extra is a duration applied to every plain (kind 0) image; all of the
				// image's start, end, position and length fields are reset to that range.
				int changeDuration = data.getIntExtra("extra_media_objects_ext_applytoall", 0);

				if (changeDuration != 0) {
					for (int ix = 0; ix < mediaList.size(); ix++) {
						MediaObject o = mediaList.get(ix);
						if (!(o instanceof VideoObject)) {
							VideoOb videoOb = findVideoOb(o);
							if (videoOb.kind == 0) {
								o.setTimeRange(0, changeDuration);
								((ImageObject) o).setDuration(changeDuration);
								videoOb.startTime = o.getStartTime();
								videoOb.endTime = o.getEndTime();
								videoOb.startPos = videoOb.startTime;
								videoOb.endPos = videoOb.endTime;
								videoOb.offset = videoOb.startTime;
								videoOb.totalLength = videoOb.endTime;
								mediaAdapter.getItems().set(ix, videoOb.media);
								mediaList.set(ix, videoOb.media);
							}
						}
					}
				} else {
					// Otherwise only the current clip's record and media are replaced by the
					// returned ones.
					VideoOb newobj = (VideoOb) data.getParcelableExtra("extra_media_objects");
					VideoOb vob = findVideoOb(mediaAdapter.getItem(currentIndex));
					replaceVideoOb(vob, newobj);
					mediaAdapter.getItems().set(currentIndex, newobj.media);
					mediaList.set(currentIndex, newobj.media);
				}

				refreshAddItems();
				rebuildMediaList();
				setupPlayback();
				mediaAdapter.notifyDataSetChanged();
				updateControls();

			} else if (requestCode == 12) {
				ImageObject media = (ImageObject) data.getParcelableExtra("extra_media_objects");
				VideoOb vob = new VideoOb(media.getStartTime(), media.getEndTime(), media.getStartTime(), media.getEndTime(), media.getStartTime(), media.getEndTime(), media, 1.0f, 1, (ExtPicInfo) data.getParcelableExtra("extra_ext_pic_info"), 0);
				mediaAdapter.getItems().set(currentIndex, media);
				mediaList.set(currentIndex, media);
				replaceVideoOb(findVideoOb(currentMedia), vob);
				currentMedia = mediaAdapter.getItem(currentIndex);
				gridView.post(new Runnable() {
					@Override
					public void run() {
						scrollToSelected(currentIndex);
					}
				});
				refreshAddItems();
				rebuildMediaList();
				setupPlayback();

			} else if (requestCode == requestBack) {
				onBackPressed();
			} else if (requestCode == requestSort) {
				mediaAdapter.clear();

				// The sort screen returns all three lists; they replace the local ones, and the
				// first clip is selected.
				videoObs = data.getParcelableArrayListExtra("sort_meidaob_list");
				mediaList = data.getParcelableArrayListExtra("sort_media_list");
				addItems = data.getParcelableArrayListExtra("sort_additem_list");
				for (MediaObject obj : mediaList) {
					mediaAdapter.addItem(obj);
				}

				gridView.setItems(addItems);
				refreshAddItems();
				rebuildMediaList();
				currentIndex = 0;
				selectedAddIndex = -1;
				setupPlayback();
				gridView.post(new Runnable() {
					@Override
					public void run() {
						scrollToSelected(currentIndex);
					}
				});

			} else if (requestCode == requestIntercept) {
				VideoOb newobj = (VideoOb) data.getParcelableExtra("intercept_mediaob_objects");
				MediaObject mediaobj = (MediaObject) data.getParcelableExtra("intercept_media_objects");
				VideoOb vob = findVideoOb(currentMedia);
				replaceVideoOb(vob, newobj);
				mediaList.set(currentIndex, mediaobj);
				refreshAddItems();
				rebuildMediaList();
				setupPlayback();
				mediaAdapter.notifyDataSetChanged();
				updateControls();

			} else if (requestCode == requestTransition) {

				// The new type and duration go either to every slot or to the selected slot, with
				// defaults of 1000 ms and type -1.
				boolean applyAll = data.getBooleanExtra("transition_apply_to_all", false);
				if (applyAll) {
					// 修改全部设置为相同值
					for (int i = 0; i < addItems.size(); i++) {
						addItems.get(i).duration = data.getIntExtra("transition_time", 1000);
						addItems.get(i).setType(data.getIntExtra("transition_type", -1));
					}
				} else {
					if (currentAddItem == null) {
						currentAddItem = addItems.get(selectedAddIndex);
					}
					currentAddItem.duration = data.getIntExtra("transition_time", 1000);
					currentAddItem.setType(data.getIntExtra("transition_type", -1));
				}
				// The offsets are stale until the player is prepared again, so the seek is
				// deferred to rebuildTransitionOffsets.
				transitionPending = true;
				refreshAddItems();

				rebuildMediaList();
				setupPlayback();
			} else if (requestCode == requestCamera) {
				VideoObject object = (VideoObject) data.getParcelableExtra("edit_camera_media");
				// The camera clip goes right after the current clip, and its gap before it.
				mediaList.add(currentIndex + 1, object);
				addVideoOb(object, 0, null);

				if (spMode) {
					addItems.add(currentIndex + 1, new AddItem(0));
				} else {
					addItems.add(currentIndex + 1, new AddItem());
				}

				refreshAddItems();
				rebuildMediaList();
				setupPlayback();

				gridView.post(new Runnable() {
					@Override
					public void run() {
						scrollToSelected(currentIndex);
					}
				});
			}

			/** 过渡未变化时，直接定位 **/
			if (!transitionPending) {
				// A selected gap seeks to the end of the clip before it; otherwise the seek goes
				// to the current clip's start.
				if (selectedAddIndex == -1) {
					seekToSegmentStart(currentIndex);
				} else {
					seekToSegmentEnd(selectedAddIndex - 1);
				}
			}
		} else {
			// A cancelled child screen still triggers playback on the next prepare; only the back
			// request reloads the player.
			pendingPlay = true;
			if (selectedAddIndex == -1) {
				seekToSegmentStart(currentIndex);
			} else {
				seekToSegmentEnd(selectedAddIndex - 1);
			}
			if (requestCode == requestBack) {
				setupPlayback();
			}
		}

		updateBottomMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		playbackView.onPauseView();
		if (playbackView != null) {
			// Stores the position so that onResume can seek back to it and resume.
			resumePosition = playbackView.getCurrentPosition();
			pausePlayback();
		}
	}

	@Override
	protected void onDestroy() {
		// When state was handed over for a configuration change, videoObs is left alone. The
		// recreated activity rebuilds from the intent extras written in
		// onRetainCustomNonConfigurationInstance, with a player and adapter of its own.
		if (!retained) {
			if (playbackView != null) {
				playbackView.release();
				playbackView = null;
			}
			videoObs.clear();
			if (mediaAdapter != null) {
				mediaAdapter.release();
				mediaAdapter = null;
			}
		} else {
			playbackView.release();
			mediaAdapter.release();
		}
		super.onDestroy();
		// The orientation timer and its task are cancelled, and the receiver from onCreate is
		// unregistered.
		if (rotateTimer != null) {
			rotateTimer.cancel();
		}
		if (rotateTask != null) {
			rotateTask.cancel();
		}
		unregisterReceiver(customAlbumReceiver);
		// The recorded video passed in by the caller is deleted when the screen goes away.
		if (!TextUtils.isEmpty(recordPath)) {
			try {
				new File(recordPath).delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recordPath = null;
		}
	}

	@Override
	public void finish() {
		// Closes any loading dialog still shown by DialogUtils before the activity ends.
		DialogUtils.dismissLoading();
		super.finish();
	}

	private int resumePosition;

	@Override
	protected void onResume() {
		super.onResume();
		playbackView.onResumeView();
		// Outside split mode, a stored position resumes playback after 800 ms and is cleared to
		// -1, so a later resume without a pause does not seek again.
		if (!splitPanel.isEditing() && !pendingPlay) {
			if (resumePosition == 0) {
				playbackView.seekTo(0);
			}
			if (resumePosition > 0 && playbackView != null) {
				playbackView.seekTo(resumePosition);
				resumePosition = -1;
				progressView.postDelayed(new Runnable() {
					@Override
					public void run() {
						startPlayback();
					}
				}, 800);
			}
		}
		// In split mode the player is put back at the stored position and restarted after 800 ms.
		if (splitPanel.isEditing()) {
			playbackView.seekTo(resumePosition);
			progressView.postDelayed(new Runnable() {
				@Override
				public void run() {
					startPlayback();
				}
			}, 800);
		}
	}

	private void startPlayback() {
		// Calls are ignored once onDestroy has released and cleared the player.
		if (playbackView != null) {
			playbackView.play();
			playStateIcon.setImageResource(R.drawable.btn_pause);

			if (splitPanel.isEditing()) {
				playStateIcon.setImageResource(R.drawable.btn_pause);
				if (landscape) {
					splitStateView.setImageResource(R.drawable.edit_music_pause);
				}
			}
			PlayStateAnimator.animate(EditPreviewActivity.this, playStateIcon);
		}
	}

	private void pausePlayback() {

		// suppressPause is a one-shot flag set at the end of onConfirmAt. It swallows the next
		// pause request, and the request after that pauses normally.
		if (suppressPause) {
			suppressPause = false;
		} else if (playbackView != null) {
			playbackView.pause();
			playStateIcon.setImageResource(R.drawable.btn_play);
			if (splitPanel.isEditing()) {
				playStateIcon.setVisibility(View.VISIBLE);
				if (landscape) {
					splitStateView.setImageResource(R.drawable.edit_music_play);
				}
			} else {
				playStateIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopPlayback() {
		if (playbackView != null) {
			// Stops only a running player; the icons are reset either way.
			if (playbackView.isPlaying())
				playbackView.stop();
			playStateIcon.setImageResource(R.drawable.btn_play);
			if (splitPanel.isEditing()) {
				if (landscape) {
					splitStateView.setImageResource(R.drawable.edit_music_play);
				}
				playStateIcon.setVisibility(View.VISIBLE);
			} else {
				playStateIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	private Timer rotateTimer;
	private TimerTask rotateTask;
	private int rotateTicks = 0;

	private void startOrientationTimer() {
		// The task and the timer are each created once, because a TimerTask can be scheduled only
		// once.
		if (rotateTask == null) {
			rotateTask = new TimerTask() {
				@Override
				public void run() {
					rotateTicks++;
					// Acts on the fourth tick at the 500 ms period, about 1.5 s after the first
					// run; onPrepared resets the count so each new prepare applies it again.
					if (rotateTicks == 4) {
						if (VideoEditActivity.orientationMode == Configuration.ORIENTATION_PORTRAIT) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else if (VideoEditActivity.orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
						}
					}
				}
			};
		}
		if (rotateTimer == null) {
			rotateTimer = new Timer();
			rotateTimer.schedule(rotateTask, 0, 500);
		}
	}

	private void setupPlayback() {
		// When the caller asked for all media to be muted, both the adapter's clips and the
		// records' media are muted.
		if (getIntent().getBooleanExtra("xpk_all_media_mute", false)) {
			for (MediaObject object : mediaAdapter.getItems()) {
				if (object instanceof VideoObject) {
					((VideoObject) object).setMuted(true);
				}
			}
			if (videoObs != null) {
				for (VideoOb ob : videoObs) {
					if (ob.media instanceof VideoObject) {
						((VideoObject) ob.media).setMuted(true);
					}
				}
			}
		}

		// The player is loaded from the adapter, so rebuildMediaList must have run first; clips
		// come first, then their transitions.
		playbackView.clearMedia();
		previewSeekBar.setSegments(null);
		for (MediaObject item : mediaAdapter.getItems()) {
			playbackView.addMedia(item);
		}
		// Background music is added unless the UI configuration hides music.
		if (!XpkSdk.getXpksdkService().getUIConfig().hideMusic) {
			playbackView.addAudio(EditorSession.getInstance().getMusic(), true);
		}
	}

	private void applyProportionSelection() {
		// -1 means no choice was made, and then nothing is rebuilt.
		if (proportionDialog.selection != -1) {
			if (proportionDialog.selection == 0) {
				playbackView.setPreviewAspectRatio((float) proportionDialog.selection);
				mediaProportion = proportionDialog.selection;
			} else if (proportionDialog.selection == 1) {
				playbackView.setPreviewAspectRatio((float) proportionDialog.selection);
				mediaProportion = proportionDialog.selection;
			} else if (proportionDialog.selection == 2) {
				// Option 2 starts at ratio 0 and switches to 16:9 as soon as any clip's height
				// over width is under 4/3; for example, 1920 by 1080 gives 0.5625.
				playbackView.setPreviewAspectRatio(0.0F);
				mediaProportion = 0f;
				for (MediaObject object : mediaList) {
					int width = 0;
					int height = 0;
					if (object instanceof VideoObject) {
						width = ((VideoObject) object).getWidth();
						height = ((VideoObject) object).getHeight();
					} else {
						width = ((ImageObject) object).getWidth();
						height = ((ImageObject) object).getHeight();
					}

					if ((float) height / width < 1.3333334F) {
						playbackView.setPreviewAspectRatio(1.7777778F);
						mediaProportion = 1.7777778F;
						break;
					}
				}
			} else if (proportionDialog.selection == 3) {
				playbackView.setPreviewAspectRatio(0.0F);
				mediaProportion = 0f;
				for (MediaObject object : mediaList) {
					int width = 0;
					int height = 0;
					if (object instanceof VideoObject) {
						width = ((VideoObject) object).getWidth();
						height = ((VideoObject) object).getHeight();
					} else {
						width = ((ImageObject) object).getWidth();
						height = ((ImageObject) object).getHeight();
					}

					// Option 3 keeps ratio 0, but a clip taller than wide shows a message and
					// turns the selection into option 0.
					if (height > width) {
						DialogUtils.showMessage(this, null, "有横屏视频,竖屏画面效果不佳,系统将选择最佳画面.", 1);
						proportionDialog.selection = 0;
						break;
					}
				}
			}
			refreshAddItems();
			rebuildMediaList();
			setupPlayback();
			startPlayback();
			// The selection is stored only after the rebuild, so option 3 can be recorded as 0.
			proportionStatus = proportionDialog.selection;
			proportionDialog.updateSelection();
		}
	}

	private void setAddMenuVisible(boolean flag) {
		// spAddMenusLayout exists only in portrait and addMenusLayout in either layout; a missing
		// layout is skipped.
		if (spMode) {
			if (spAddMenusLayout != null) {
				if (flag) {
					spAddMenusLayout.setVisibility(View.VISIBLE);
				} else {
					spAddMenusLayout.setVisibility(View.GONE);
				}
			}
		} else {
			if (addMenusLayout != null) {
				if (flag) {
					addMenusLayout.setVisibility(View.VISIBLE);
				} else {
					addMenusLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The lists are written into this activity's own intent; onCreate of the recreated
		// instance reads them from there, and the two indices travel in SavedState.
		retained = true;
		getIntent().putExtra("extra_media_list", mediaList);
		getIntent().putExtra("extra_additem_list", addItems);
		getIntent().putExtra("extra_mediaob_list", videoObs);
		getIntent().putExtra("extra_media_proportion", mediaProportion);
		getIntent().putExtra("edit_proportion_status", proportionStatus);
		return new SavedState(selectedAddIndex, currentIndex);
	}

	private void refreshAddItems() {
		for (int i = 0; i < addItems.size(); i++) {
			// Slot 0 gets only its index, since no transition leads into the first clip.
			if (i == 0) {
				addItems.get(i).setIndex(i);
			} else {
				// With fewer than two clips no transition can be built, so the loop ends after
				// slot 0.
				if (mediaList.size() < 2) {
					return;
				}
				addItems.get(i).setIndex(i);
				MediaObject firstScene = mediaList.get(i - 1);
				MediaObject secondScene = mediaList.get(i);
				// 任一片段小于0.5秒时，转场时长为0
				if (firstScene.getDuration() >= 500 && secondScene.getDuration() >= 500) {
					addItems.get(i).buildTransition((ImageObject) firstScene, (ImageObject) secondScene, this);
				} else {
					addItems.get(i).buildTransition(0, (ImageObject) firstScene, (ImageObject) secondScene, this);
				}
			}
		}
	}

	/** 更新转场偏移，及播放点数 **/
	private void rebuildTransitionOffsets() {
		transitionOffsets.clear();
		for (int i = 1; i < mediaList.size(); i++) {
			AddItem Ad = addItems.get(i);
			// Types 8, 9, 0 and -1, and slots without a transition, add no overlap; others add the
			// transition's duration.
			if (Ad.type == 8 || Ad.type == 9 || Ad.type == 0 || Ad.type == -1) {
				transitionOffsets.add(0);
			} else {
				if (Ad.transition != null) {
					transitionOffsets.add(Ad.transition.getDuration());
				} else {
					transitionOffsets.add(0);
				}
			}
		}
		/** 特殊处理修改过渡动画时间时，刷新 seek **/
		if (transitionPending) {
			// Runs the seek that onActivityResult held back, now that the offsets match the new
			// transitions.
			if (selectedAddIndex == -1) {
				seekToSegmentStart(currentIndex);
			} else {
				seekToSegmentEnd(selectedAddIndex - 1);
			}
			transitionPending = false;
		}
	}

	/** 重新排列媒体列表 **/
	private void rebuildMediaList() {
		// The adapter gets every clip in mediaList order and then the transitions of slots 1
		// onward, so clip positions line up with mediaList.
		mediaAdapter.clear();
		ArrayList<MediaObject> addItemObs = new ArrayList<MediaObject>();
		for (int i = 0; i < mediaList.size(); i++) {
			mediaAdapter.addItem(mediaList.get(i));
			if (i != 0) {
				AddItem add = addItems.get(i);
				if (add.transition != null) {
					addItemObs.add(add.transition);
				}
			}
		}
		// 调整过渡资源的顺序
		mediaAdapter.getItems().addAll(addItemObs);
	}

	private void scrollToSelected(final int position) {
		// Setting the adapter again makes the grid reflect the rebuilt adapter.
		gridView.setAdapter(mediaAdapter);
		currentMedia = mediaAdapter.getItem(currentIndex);
		gridView.post(new Runnable() {
			@Override
			public void run() {
				// Clamps a selected gap that is past the end after a deletion.
				if (selectedAddIndex >= addItems.size()) {
					selectedAddIndex = addItems.size() - 1;
				}
				// A selected gap above 0 restores the add menu and scrolls to the clip before it;
				// otherwise the clip at `position` is selected.
				if (selectedAddIndex != -1 && selectedAddIndex != 0) {
					currentAddItem = addItems.get(selectedAddIndex);
					gridView.scrollToPosition(selectedAddIndex - 1);
					menusLayout.setVisibility(View.GONE);
					setAddMenuVisible(true);
					mediaAdapter.setSelectedIndex(-1);
				} else {
					selectMedia(position);
				}
			}
		});
	}

	private String formatTime(int millis) {
		return TimeFormat.format(millis, true, true);
	}

	private class SavedState {
		/**
		 * Indices carried across a configuration change through
		 * onRetainCustomNonConfigurationInstance.
		 */
		int selectedAddIndex;
		int currentIndex;

		public SavedState(int selectedAddIndex, int currentIndex) {
			this.selectedAddIndex = selectedAddIndex;
			this.currentIndex = currentIndex;
		}
	}

	public void onPreviewOptionClick(View view) {
		int viewId = view.getId();
		// Each option stops playback first; the rebuilding paths set pendingPlay to play again.
		if (currentIndex >= 0) {
			stopPlayback();
			MediaObject object = mediaAdapter.getItem(currentIndex);
			if (viewId == R.id.preview_spilt) {// 分割
				if (object instanceof VideoObject) {
					currentMedia = mediaAdapter.getItem(currentIndex);
					// Clips of 500 ms or less cannot be split.
					if (currentMedia.getDuration() <= 500) {
						ToastUtils.showToast(this, "视频小于0.5秒，不能分割");
					} else {
						VideoObject vob = (VideoObject) mediaAdapter.getItem(currentIndex);
						trackEvent("enterComminute", "分割");
						progressView.setInteractive(false);
						draggedView.setActivated(true);
						// The split panel works on a copy of the clip's record; the player is
						// loaded with this clip alone until onConfirm or resetPlayback reloads the
						// project.
						VideoOb splitOb = new VideoOb(findVideoOb(vob));

						/** 初始化播放 **/
						previewSeekBar.setVisibility(View.INVISIBLE);
						playbackView.stop();
						playbackView.clearMedia();
						playbackView.addMedia(currentMedia);

						splitPanel.setSource(splitOb);

						playStateIcon.setVisibility(View.INVISIBLE);
						if (landscape) {
							splitStateView.setImageResource(R.drawable.edit_music_play);
						}
						splitContainer.setVisibility(View.VISIBLE);
						progressView.setVisibility(View.INVISIBLE);
						editLayout.setVisibility(View.INVISIBLE);
						splitLayout.setVisibility(View.VISIBLE);
						if (landscape) {
							setViewVisible(R.id.llGridView, false);
							landTitleText.setText(R.string.preview_spilt);
							landTitleText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.land_edit_split, 0, 0);
							sureIcon.setVisibility(View.GONE);
							cancelView.setVisibility(View.GONE);

							sureMenuView.setVisibility(View.VISIBLE);
							cancelMenuView.setVisibility(View.VISIBLE);
						} else {
							titleText.setText(R.string.preview_spilt);
							titleText.setVisibility(View.VISIBLE);
							leftButton.setVisibility(View.INVISIBLE);
							rightButton.setVisibility(View.INVISIBLE);
						}

						proportionButton.setVisibility(View.GONE);
						playbackView.play();
					}
				}
			} else if (viewId == R.id.preview_edit) {
				trackEvent("enterEdit", "编辑");
				Intent intent = new Intent();
				intent.setClass(this, CropRotateMirrorActivity.class);
				if (object instanceof VideoObject) {
					intent.putExtra("video_info_key", (VideoObject) object);
				} else {
					intent.putExtra("video_info_key", object);
				}
				intent.putExtra("extra_media_ob", findVideoOb(object));
				startActivityForResult(intent, requestEdit);
				overridePendingTransition(0, 0);
			} else if (viewId == R.id.preview_speed) {
				VideoOb videoOb = findVideoOb(object);
				if (videoOb != null && videoOb.media instanceof VideoObject) {
					trackEvent("enterChangeSpeed", "变速");
					Intent intent = new Intent(this, SpeedPreviewActivity.class);
					intent.putExtra("video_info_key", videoOb);
					intent.putExtra("xpk_all_media_mute", getIntent().getBooleanExtra("xpk_all_media_mute", false));
					startActivityForResult(intent, requestSpeed);
				} else {
					DialogUtils.showMessage(this, "", getString(R.string.fix_video), 0);
				}
			} else if (viewId == R.id.preview_copy) {
				trackEvent("enterReproduce", "复制");
				hasChanges = true;
				// The copy is inserted at currentIndex with its original moved after it; for
				// example, copying B in [A,B,C] gives [A,B',B,C].
				MediaObject clone = mediaAdapter.getItem(currentIndex).copy();
				ArrayList<MediaObject> mediaObs = mediaAdapter.getItems();
				ArrayList<MediaObject> target = new ArrayList<MediaObject>();
				for (int i = 0; i < currentIndex; i++) {
					target.add(mediaObs.get(i));
				}
				VideoOb vob = findVideoOb(mediaObs.get(currentIndex));
				VideoOb newVob = new VideoOb(vob);
				newVob.media = clone;
				// The copy gets its own record with the original's trim offset, and the new slot
				// goes at currentIndex + 1, in front of the moved original.
				newVob.setTrimOffset(vob.getTrimOffset());
				videoObs.add(newVob);
				target.add(clone);
				for (int i = currentIndex; i < mediaList.size(); i++) {
					target.add(mediaObs.get(i));
				}
				mediaObs.clear();
				mediaObs.addAll(target);
				if (spMode) {
					addItems.add(currentIndex + 1, new AddItem(0));
				} else {
					addItems.add(currentIndex + 1, new AddItem());
				}

				ArrayList<MediaObject> transitionList = new ArrayList<MediaObject>();
				for (int i = 1; i < addItems.size(); i++) {
					if (addItems.get(i).transition != null) {
						transitionList.add(addItems.get(i).transition);
					}
				}
				mediaObs.addAll(transitionList);

				mediaList.clear();
				mediaList.addAll(target);
				target.clear();
				mediaAdapter.notifyDataSetChanged();
				refreshAddItems();
				rebuildMediaList();
				scrollToSelected(currentIndex);
				setupPlayback();
				pendingPlay = true;
				seekToSegmentStart(currentIndex);
				updateBottomMenu();
			} else if (viewId == R.id.preview_duration) {
				trackEvent("enterDuration", "图片时长");
				MediaObject obj = mediaAdapter.getItem(currentIndex);
				// Only images can have their duration changed.
				if (obj instanceof ImageObject) {
					Intent intent = new Intent(EditPreviewActivity.this, ImageDurationActivity.class);
					intent.putExtra("video_info_key", findVideoOb(obj));
					startActivityForResult(intent, requestDuration);
				}
			} else if (viewId == R.id.preview_text) {
				VideoOb vob = findVideoOb(currentMedia);
				Intent intent = new Intent(EditPreviewActivity.this, ExtPhotoActivity.class);
				intent.putExtra("extra_ext_pic_info", vob.getExtPicInfo());
				intent.putExtra("extra_media_objects_ext_isedit", true);
				startActivityForResult(intent, 12);
				updateBottomMenu();
			} else if (viewId == R.id.preview_intercept) {
				// Clips under 1000 ms cannot be trimmed.
				if (currentMedia.getDuration() < 1000) {
					ToastUtils.showToast(this, "视频小于1秒，无法截取");
				} else {
					VideoOb vob = findVideoOb(currentMedia);
					Intent intent = new Intent();
					intent.setClass(this, InterceptMediaActivity.class);
					intent.putExtra("intercept_media_objects", currentMedia);
					intent.putExtra("intercept_mediaob_objects", vob);
					startActivityForResult(intent, requestIntercept);
					overridePendingTransition(0, 0);
				}
			} else if (viewId == R.id.preview_addimage || viewId == R.id.sp_preview_addimage) {
				Log.e("addimage", this.toString());
				if (useCustomAlbum) {
					Navigator.getInstance().openImagePicker(this);
				} else {
					Intent intent = new Intent(this, SelectMediaActivity.class);
					intent.putExtra("追加资源", true);
					intent.putExtra("edit.addmenu.addimage", true);
					startActivityForResult(intent, requestAddMedia);
				}

			} else if (viewId == R.id.preview_addvideo || viewId == R.id.sp_preview_addvideo) {
				if (useCustomAlbum) {
					Navigator.getInstance().openAlbum(this);
				} else {
					Intent intent = new Intent(this, SelectMediaActivity.class);
					intent.putExtra("追加资源", true);
					startActivityForResult(intent, requestAddMedia);
				}
			} else if (viewId == R.id.preview_addtext || viewId == R.id.sp_preview_addtext) {
				Intent intent = new Intent(this, ExtPhotoActivity.class);
				startActivityForResult(intent, requestAddMedia);
			} else if (viewId == R.id.preview_transition || viewId == R.id.sp_preview_transition) {
				// currentAddItem is the slot chosen in onAddItemClick or restored by
				// scrollToSelected; its type and duration seed the transition screen.
				if (canAddTransition()) {
					Intent intent = new Intent(this, TransitionActivity.class);
					intent.putExtra("transition_type", currentAddItem.type);
					intent.putExtra("transition_time", currentAddItem.duration);
					startActivityForResult(intent, requestTransition);
				} else {
					ToastUtils.showToast(this, "视频小于0.5秒，无法添加转场");
				}

			}
		}
	}

	@Override
	public void onBackPressed() {
		SelectMediaActivity.resultPending = false;
		stopPlayback();
		// In split mode, back goes first to the split panel; when handleBack returns true, the
		// full project and the normal editing controls come back.
		if (splitPanel.isEditing()) {
			if (splitPanel.handleBack()) {
				resetPlayback();
				playStateIcon.setVisibility(View.VISIBLE);
				editLayout.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.VISIBLE);
				updateBottomMenu();
				if (landscape) {
					setViewVisible(R.id.llGridView, true);
					landTitleText.setText(R.string.partedit);
					landTitleText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.land_edit_partedit, 0, 0);
					sureIcon.setVisibility(View.VISIBLE);
					cancelView.setVisibility(View.VISIBLE);
					sureMenuView.setVisibility(View.GONE);
					cancelMenuView.setVisibility(View.GONE);
				} else {
					leftButton.setVisibility(View.VISIBLE);
					rightButton.setVisibility(View.VISIBLE);
				}
				rebuilding = false;
				updateControls();
				progressView.setInteractive(true);
			}
		} else if (hasChanges) {
			onCreateDialog(1).show();
		} else {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(0, 0);
		}

	}

	private void addVideoOb(MediaObject item, int flag, ExtPicInfo info) {
		float speed = item instanceof VideoObject ? ((VideoObject) item).getSpeed() : 1.0f;
		// A fresh record covers the media's own range in all three start and end pairs, with a
		// trim offset of 0; `flag` becomes its kind.
		videoObs.add(new VideoOb(item.getStartTime(), item.getEndTime(), item.getStartTime(), item.getEndTime(), item.getStartTime(), item.getEndTime(), item, speed, flag, info, 0));
	}

	private void insertVideoOb(int position, MediaObject item, int flag, ExtPicInfo info) {
		float speed = item instanceof VideoObject ? ((VideoObject) item).getSpeed() : 1.0f;
		// Same record as addVideoOb, inserted at `position` instead of appended; lookups go by id,
		// so position only affects list order.
		videoObs.add(position, new VideoOb(item.getStartTime(), item.getEndTime(), item.getStartTime(), item.getEndTime(), item.getStartTime(), item.getEndTime(), item, speed, flag, info, 0));
	}

	private BroadcastReceiver customAlbumReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "自定义相册")) {
				importCustomAlbum(intent);
			}
		}
	};

	private void importCustomAlbum(Intent intent) {
		final ArrayList<String> paths = intent.getStringArrayListExtra("媒体地址列表");
		final ArrayList<MediaObject> loaded = new ArrayList<MediaObject>();

		// Runs on the grid's queue, so the lists change on the UI thread, as in the other edit
		// paths.
		gridView.post(new Runnable() {
			@Override
			public void run() {
				hasChanges = true;
				for (String path : paths) {
					if (path != null) {
						// Null paths, and paths for which no media object can be created, are
						// skipped.
						MediaObject object = EnhanceVideoEditor.createMediaObject(path);
						if (object != null) {
							loaded.add(object);
						}
					}
				}
				if (loaded.size() == 0) {
					Log.e("EditPreviewActivity", "请选择媒体资源");
				} else {

					int size = loaded.size();
					for (int j = 0; j < size; j++) {
						MediaObject mediaObject = loaded.get(j);

						int i;
						// Inserts the same way the requestAddMedia result does: into the selected
						// gap, or at the end, with a new slot and a kind-0 record for each item.
						if (selectedAddIndex != -1) {
							i = selectedAddIndex + j;
						} else {
							i = mediaList.size();
						}
						mediaAdapter.insertItem(i, mediaObject);
						mediaList.add(i, mediaObject);
						if (spMode) {
							addItems.add(i, new AddItem(0));
						} else {
							addItems.add(i, new AddItem());
						}
						insertVideoOb(i, mediaObject, 0, null);
					}
					refreshAddItems();
					rebuildMediaList();
					setupPlayback();
					startPlayback();
					scrollToSelected(currentIndex);
				}
			}
		});
	}
}
