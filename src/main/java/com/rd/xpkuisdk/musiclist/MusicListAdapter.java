/*
 * Lists music items horizontally, each row with a title, album art and a selected icon. The
 * constructor reads two title colors and builds a GalleryImageFetcher with its own image cache,
 * and getView uses that fetcher to load each row's album art into its thumbnail. A checked item
 * gets a highlighted title background and a visible icon whose click is forwarded to
 * OnMusicEditListener.
 */
package com.rd.xpkuisdk.musiclist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap.CompressFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.cache.GalleryImageFetcher;
import com.rd.cache.ImageCache.ImageCacheParams;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.model.MusicItem;

import java.util.List;

/**
 * List of music items. selectedPosition only sets the title text color, while
 * MusicItem.isChecked() sets the title background and the selected icon.
 */
public class MusicListAdapter extends BaseAdapter {
	public interface OnMusicEditListener {
		public void onEditMusic();
	}

	private OnMusicEditListener listener;

	protected GalleryImageFetcher imageFetcher;
	private List<MusicItem> musicItems;
	private Context context;
	/**
	 * Reassigned on every getView call, either to a new holder or to the one stored in the view's
	 * tag, so it is only meaningful within that call.
	 */
	private ViewHolder holder = null;
	private int selectedPosition = -1;
	private int selectedColor;
	private int normalColor;
	private LayoutInflater inflater;

	@Override
	public Object getItem(int position) {

		return getMusicItem(position);
	}

	/**
	 * selectedPosition starts at -1, so no row gets the selected text color until setCheckedIndex() is
	 * called.
	 */
	public MusicListAdapter(Context context, List<MusicItem> musicItems) {
		this.context = context;
		this.selectedPosition = -1;
		Resources resources = context.getResources();
		selectedColor = resources.getColor(R.color.white);
		normalColor = resources.getColor(R.color.border_no_checked);
		inflater = LayoutInflater.from(context);
		this.musicItems = musicItems;
		initImageFetcher();
	}

	public void setCheckedIndex(int pos) {
		this.selectedPosition = pos;
		notifyDataSetChanged();
	}

	public void setOnMusicEditListener(OnMusicEditListener l) {
		listener = l;
	}

	public void setList(List<MusicItem> musicItems) {
		// Only the reference is swapped; the list redraws when the caller next calls
		// notifyDataSetChanged.
		this.musicItems = musicItems;
	}

	@Override
	public int getCount() {
		// The list must be non-null, since its size is read directly.
		return musicItems.size();
	}

	public MusicItem getMusicItem(int position) {
		return musicItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		public ImageView selectedIcon;

		public TextView title;
		public ImageView thumbnail;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.xpk_music_horizontal_item_layout, null);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.iv_music_item_thubmnail);
			holder.title = (TextView) convertView.findViewById(R.id.tv_music_item_text);
			holder.selectedIcon = (ImageView) convertView
					.findViewById(R.id.iv_music_item_selected);
			convertView.setTag(holder);
		} else {
			// Recycled rows reuse the holder stored by setTag, so the findViewById lookups run
			// once per row view.
			holder = (ViewHolder) convertView.getTag();
		}
		MusicItem musicItem = getMusicItem(position);
		holder.title.setText(musicItem.getName());
		holder.title.setBackgroundColor(musicItem.isChecked() ? context
				.getResources().getColor(R.color.music_text_selected)
				: context.getResources().getColor(R.color.sub_menu_bgcolor));
		if (imageFetcher != null)
			imageFetcher.loadBitmapForAlbumArt(musicItem.getAlbumArt(),
					holder.thumbnail);
		if (selectedPosition == position) {
			holder.title.setTextColor(selectedColor);
		} else {
			holder.title.setTextColor(normalColor);
		}
		holder.selectedIcon.setVisibility(musicItem.isChecked() ? View.VISIBLE
				: View.GONE);
		// The click listener is set only while the icon is visible; a recycled row may keep an
		// older listener, but its icon is then GONE and cannot be clicked.
		if (holder.selectedIcon.getVisibility() == View.VISIBLE) {
			holder.selectedIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks are ignored until setOnMusicEditListener has supplied a listener.
					if (listener != null)
						listener.onEditMusic();
				}
			});
		}
		return convertView;
	}

	private void initImageFetcher() {
		// Album art is cached under the name video_thumbnails, with 0.15 as the memory cache size
		// fraction and PNG as the stored format.
		ImageCacheParams params = new ImageCacheParams(context,
				"video_thumbnails");
		params.setMemCacheSizePercent(0.15f);
		params.setFormat(CompressFormat.PNG);
		// Images are requested at the music item's width and height in pixels, read from dimension
		// resources.
		imageFetcher = new GalleryImageFetcher(
				context,
				context.getResources().getDimensionPixelSize(
						R.dimen.music_item_width),
				context.getResources().getDimensionPixelSize(
						R.dimen.music_item_height));
		// The placeholder shown in each thumbnail until its album art has loaded.
		imageFetcher.setLoadingImage(R.drawable.music_item_thumbnail);
		imageFetcher.addImageCache(context, params);
	}
}
