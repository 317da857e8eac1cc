/*
 * Shows the edit timeline's media as a draggable grid of thumbnails, each with its position
 * number, duration, a type icon and a remove button that appears only on the selected cell.
 * getView looks up a cached frame by cacheKey(). On a miss it queues loadThumbnail on a two-thread
 * pool, which grabs a frame through an EnhanceVideoEditor, stores it and posts msgLoad to the
 * main-thread handler. The handler applies the bitmap only if the view's tag still holds that
 * position. Drag callbacks reorder items, and release() recycles every cached bitmap and nulls the
 * cache, after which any later frame is recycled instead of stored.
 */
package com.rd.xpkuisdk.musiclist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.http.MD5;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.utils.EditConstants;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.ui.DraggableGridView.DragListener;
import com.rd.xpkuisdk.ui.ExtListItemView;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
public class EditPreviewAdapter extends GridBaseAdapter implements
		DragListener {

	/**
	 * Supplied by the owner: isLocked picks the text-type icon for a non-video item, and
	 * onRemoveRequested is called when a cell's remove button is clicked.
	 */
	public interface Listener {
		public boolean isLocked(int position);

		public void onRemoveRequested(int position);
	}

	private boolean forceReload = false;
	/**
	 * Keyed by cacheKey(); becomes null after release(), so the later null checks decide
	 * whether new bitmaps are cached or recycled.
	 */
	private Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();
	private int selectedPosition = -1;
	private Listener listener = null;
	private ExecutorService executor = null;
	private Context context;
	private boolean selectedStyle = false;
	/**
	 * Message code shared by loadThumbnail and the handler; arg1 carries the position and obj the
	 * target view.
	 */
	private final int msgLoad = 6;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgLoad:
				ExtListItemView iv = (ExtListItemView) msg.obj;
				// Messages without a view are ignored, and so are those for a view that now shows
				// another position.
				if (iv != null && Integer.valueOf(msg.arg1).equals(iv.getTag())) {
					// The bitmap is read again from the cache by key rather than carried in the
					// message, so both the hit path and the freshly grabbed path in loadThumbnail
					// post the same message.
					MediaObject mediaObject = getMedia(msg.arg1);
					if (mediaObject != null && bitmapCache != null) {
						Bitmap bitmap = bitmapCache.get(cacheKey(mediaObject));
						iv.setBitmap(bitmap);
						iv.setSelected(selectedPosition == msg.arg1);
					}
				}
				break;
			}
		}
	};

	public EditPreviewAdapter(Context context, LayoutInflater inflater) {
		super(inflater);
		this.context = context;
	}

	@Override
	public void onItemMove(int oldPosition, int newPosition) {
		// Rotates the range between the two positions by one step. For [A,B,C,D], moving 0 to 2
		// shifts B and C left and gives [B,C,A,D], while moving 3 to 1 shifts B and C right and
		// gives [A,D,B,C].
		int n = getCount();
		if (n <= 0)
			return;
		if (oldPosition < newPosition) {
			MediaObject movedValue = items.get(oldPosition);
			for (int i = oldPosition; i < newPosition; i++) {
				if ((i + 1) < n)
					items.set(i, items.get(i + 1));
			}
			if (newPosition < n)
				items.set(newPosition, movedValue);
		}

		if (newPosition < oldPosition) {
			MediaObject movedValue = items.get(oldPosition);
			for (int i = oldPosition; i > newPosition; i--) {
				if ((i - 1) >= newPosition)
					items.set(i, items.get(i - 1));
			}
			if (newPosition < n)
				items.set(newPosition, movedValue);
		}
	}

	@Override
	public void onItemSelected(int index) {
		selectedPosition = index;
		notifyDataSetChanged();
	}

	private int clampDuration(MediaObject mediaObject) {
		// Frame time for the thumbnail, capped at 1000; a duration of 3000 gives 1000, and 400
		// gives 400.
		return Math.min(1000, mediaObject.getDuration());
	}

	private String cacheKey(MediaObject mediaObject) {
		// The key changes whenever the source or the trim range changes; the clamped frame time is
		// appended to the MD5 text, so a long clip's key ends in "1000".
		String ret = MD5.getMD5(mediaObject.getDataSource() + mediaObject.getStartTime() + "..." + mediaObject.getEndTime());
		int d = clampDuration(mediaObject);
		ret += d;
		return ret;
	}

	public void setSelectedIndex(int index) {
		selectedPosition = index;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_edit_priview, null);
		}
		if (this.items == null || getCount() == 0)
			return convertView;
		final ExtListItemView itemView = (ExtListItemView) convertView
				.findViewById(R.id.ivItemExt);
		TextView numView = (TextView) convertView
				.findViewById(R.id.tvItemNum1);
		ImageView typeView = (ImageView) convertView
				.findViewById(R.id.ivItemType);
		final TextView durationView = (TextView) convertView
				.findViewById(R.id.tvDuration);
		final RelativeLayout rlRemove = (RelativeLayout) convertView
				.findViewById(R.id.rlRemove);
		final MediaObject media = this.items.get(position);
		// The position tag is what the handler compares against, so a recycled view that now shows
		// another item ignores late results.
		itemView.setTag(position);
		if (media != null) {
			if (!applyBitmap(itemView, cacheKey(media))) {
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						try {
							loadThumbnail(media, position, itemView);
							// Keeps the pool thread busy for another 200 ms after each load,
							// spacing out the frame grabs.
							Thread.sleep(200);
						} catch (Exception e) {
						}
					}
				});
			}
			itemView.setSelected(selectedPosition == position);
			rlRemove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onRemoveRequested(position);
				}
			});
			numView.setText("" + (position + 1));
			durationView.setText(TimeFormat.format(media.getDuration(), true, true));
			if (this.selectedPosition == position) {
				durationView.setGravity(Gravity.CENTER_HORIZONTAL);
				rlRemove.setVisibility(View.VISIBLE);
			} else {
				rlRemove.setVisibility(View.INVISIBLE);
				durationView.setGravity(Gravity.LEFT);
			}

			if (media instanceof VideoObject) {
				if (selectedStyle) {
					typeView.setImageResource(R.drawable.sp_edit_item_video);
				} else {
					typeView.setImageResource(R.drawable.edit_item_video);
				}

			} else {
				if (listener != null) {
					if (listener.isLocked(position))
						typeView.setImageResource(R.drawable.edit_item_text);
					else if (selectedStyle) {
						typeView.setImageResource(R.drawable.sp_edit_item_image);
					} else {
						typeView.setImageResource(R.drawable.edit_item_image);
					}
				}
			}
			// From index 99 on the label has three digits ("100"), so the text is made smaller to
			// fit.
			if (position >= 99) {
				numView.setTextSize(8);
			}

		} else {
			// A null entry is shown as the add-video button, with no number or remove button.
			itemView.setBackgroundResource(R.drawable.edit_add_video_button);
			numView.setVisibility(View.INVISIBLE);
			rlRemove.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private boolean applyBitmap(ExtListItemView view, String key) {
		Bitmap b = getBitmap(key);
		boolean ret = false;
		if (b != null) {
			view.setBitmap(b);
			ret = true;
		}
		return ret;
	}

	private Bitmap getBitmap(String key) {
		Bitmap ret = null;
		ret = bitmapCache != null ? bitmapCache.get(key) : null;
		// A recycled bitmap counts as a miss, so getView queues a new load for it.
		if (ret != null && ret.isRecycled())
			ret = null;
		return ret;
	}

	private void loadThumbnail(MediaObject media, int pos, ExtListItemView view) {
		int duration = clampDuration(media);
		String ck = cacheKey(media);
		// A key already in the cache skips decoding unless forceReload is set; then only the
		// handler message is posted.
		if (bitmapCache.containsKey(ck) && !forceReload) {
			handler.sendMessage(handler.obtainMessage(msgLoad, pos, 0, view));
		} else {
			EnhanceVideoEditor editor = new EnhanceVideoEditor(context);
			// The editor works on a copy, and the finally block recycles that copy and releases
			// the editor on success, failure or exception.
			MediaObject mediaObj = media.copy();

			editor.addMedia(mediaObj);
			try {
				if (editor.prepare(true)) {
					Bitmap bitmap = Bitmap.createBitmap(
							EditConstants.thumbSize, EditConstants.thumbSize,
							Config.ARGB_8888);
					// A failed grab recycles the new bitmap, so nothing is cached and the next
					// getView tries again.
					if (editor.grabFrame(duration, bitmap)) {
						if (bitmapCache != null) {
							bitmapCache.put(ck, bitmap);
							Message msg = handler.obtainMessage(msgLoad, pos, 0,
									view);
							handler.sendMessage(msg);
						} else {
							bitmap.recycle();
						}
					} else {
						bitmap.recycle();
					}
				}
			} catch (Exception e) {

			} finally {
				mediaObj.recycle();
				editor.release();
			}
		}
	}

	private ExecutorService getExecutor() {
		if (executor == null) {
			// Double-checked creation, so concurrent first calls still share one pool of two
			// threads.
			synchronized (ExecutorService.class) {
				if (executor == null)
					executor = Executors.newFixedThreadPool(2);
			}
		}
		return executor;
	}

	/**
	 * When set, loadThumbnail grabs a new frame even if the key is already present, for example
	 * when getView found only a recycled bitmap under it.
	 */
	public void setForceReload(boolean forceReload) {
		this.forceReload = forceReload;
	}

	public void release() {
		if (bitmapCache != null && bitmapCache.size() > 0) {
			Set<Entry<String, Bitmap>> s = bitmapCache.entrySet();
			for (Entry<String, Bitmap> entry : s) {
				Bitmap bitmap = entry.getValue();
				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
			}
			bitmapCache.clear();
			bitmapCache = null;
			s.clear();
		}
	}

	// Number of real media items, skipping transitions and empty slots
	@Override
	public int getMediaCount() {
		// Starts from the list size and subtracts transitions and nulls; [A, transition, B, null]
		// gives 2.
		int count = items.size();
		for (MediaObject mediaObject : items) {
			if ((mediaObject instanceof Transition))
				count--;
			else if (mediaObject == null)
				count--;
		}
		return count;
	}

	public void setListener(Listener l) {
		listener = l;
	}

	/**
	 * Switches the type icons for video and image items to their sp_ drawable variants.
	 */
	public void setSpMode(boolean b) {
		this.selectedStyle = b;
	}
}
