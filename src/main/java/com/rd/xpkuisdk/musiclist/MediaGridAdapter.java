/*
 * Feeds a square-celled gallery grid of MediaItem entries for media selection. When
 * SelectMediaActivity.showTextBoardItem is set, setMediaItems puts a null slot first, which is
 * drawn as the text-board tile, so every real item sits one position later. Valid media load their
 * thumbnail through the shared GalleryImageFetcher; invalid media get a failure drawable chosen by
 * video or image type. Videos also show their duration, and updateItemView draws the numbered
 * selection badge.
 */
package com.rd.xpkuisdk.musiclist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rd.cache.GalleryImageFetcher;
import com.rd.gallery.IVideo;
import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.lib.ui.RotateImageView;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.SelectMediaActivity;
import com.rd.xpkuisdk.model.MediaItem;
import com.rd.xpkuisdk.utils.TimeFormat;
import com.rd.xpkuisdk.ui.NumItemView;

import java.util.ArrayList;

public class MediaGridAdapter extends BaseAdapter {

	private Context context;
	private GalleryImageFetcher imageFetcher;
	private ArrayList<MediaItem> items;

	public MediaGridAdapter(Context context, GalleryImageFetcher imageFetcher) {
		this.context = context;
		this.imageFetcher = imageFetcher;
		this.items = new ArrayList<MediaItem>();
	}

	public void setMediaItems(ArrayList<MediaItem> items) {
		// The caller's entries are copied into this adapter's own list, so later changes to the
		// passed list are not seen until this is called again.
		this.items.clear();
		if (SelectMediaActivity.showTextBoardItem)
			this.items.add(null);
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getMediaItem(position);
	}

	public MediaItem getMediaItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@SuppressLint({ "InflateParams", "CutPasteId" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PreviewFrameLayout view = (PreviewFrameLayout) convertView;
		if (convertView == null) {
			view = (PreviewFrameLayout) LayoutInflater.from(context).inflate(
					R.layout.select_photo_list_item, null);
			// Only freshly inflated cells get the 1:1 ratio; recycled cells already have it.
			view.setAspectRatio(1.0);
		}
		RotateImageView rotateImageView = (RotateImageView) view
				.findViewById(R.id.ivPhotoListThumbnail);

		MediaItem mediaItem = items.get(position);

		TextView tvDuration = (TextView) view.findViewById(R.id.ivVideoDur);
		if (mediaItem != null) {
			if (mediaItem.media.isValid()) {
				imageFetcher.loadImage(mediaItem.media, rotateImageView);
			} else {
				if (mediaItem.media instanceof IVideo) {
					rotateImageView
							.setImageResource(R.drawable.gallery_video_failed);
				} else {
					rotateImageView
							.setImageResource(R.drawable.gallery_image_failed);
				}
			}

			if (mediaItem.media instanceof IVideo) {
				tvDuration.setVisibility(View.VISIBLE);
				// The video duration is narrowed to int before formatting.
				tvDuration.setText(TimeFormat.format((int) ((IVideo) mediaItem.media).getDuration()));
			} else {
				tvDuration.setVisibility(View.GONE);
				tvDuration.setText(null);
			}

			updateItemView(view, mediaItem);
		} else {
			// The null slot hides both the duration and the selection badge, which a recycled cell
			// may still show.
			rotateImageView.setImageResource(R.drawable.word_broad);
			tvDuration.setVisibility(View.GONE);
			NumItemView selected = (NumItemView) view
					.findViewById(R.id.ivPhotoListSelected);
			selected.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Public so a caller can refresh one cell's badge without a full redraw; mediaItem must be
	 * non-null whenever view is.
	 */
	public void updateItemView(View view, MediaItem mediaItem) {
		if (view != null) {
			NumItemView selected = (NumItemView) view
					.findViewById(R.id.ivPhotoListSelected);
			if (mediaItem.selected) {
				selected.setVisibility(View.VISIBLE);				
				selected.setNumber(mediaItem.number);
			} else {
				selected.setVisibility(View.GONE);
			}
			selected.setSelected(mediaItem.selected);
		}
	}
}
