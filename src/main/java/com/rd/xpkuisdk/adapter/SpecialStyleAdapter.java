package com.rd.xpkuisdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.downfile.utils.IDownFileListener;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.data.SpecialStyleData;
import com.rd.xpkuisdk.data.SubtitleStyleStore;
import com.rd.xpkuisdk.download.SpecialDownloader;
import com.rd.xpkuisdk.download.SubtitleDownloader;
import com.rd.xpkuisdk.manager.SpecialStyleManager;
import com.rd.xpkuisdk.model.WordGroup;
import com.rd.xpkuisdk.ui.CircleProgressBarView;
import com.rd.xpkuisdk.utils.DirectoryUtils;
import com.rd.xpkuisdk.utils.FileUtils;
import com.rd.xpkuisdk.utils.SpecialUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The grid of subtitle or word-effect styles: each one's icon and name, a download mark until it
 * is downloaded and its progress while it is. A style downloaded here is unpacked into the styles'
 * folder, kept by its store, and announced with the broadcast "sub_downLoaded" (subtitles) or
 * "special_downLoaded" (word effects) with its "position".
 */
public class SpecialStyleAdapter extends BaseAdapter {
    private final Context context;
    private final boolean subtitle;
    /**
     * Download callbacks and calls made off the main thread are posted here, so progress is
     * changed only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a style id to its download percent. There is an entry only while that style is
     * downloading, so a non-empty map means a download is running.
     */
    private final SparseIntArray progress = new SparseIntArray();
    /**
     * Keyed by file path. A file that fails to decode is not stored, so it is read again on the
     * next getView.
     */
    private final HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
    private ArrayList<WordGroup> styles;
    private int checked = -1;

    /**
     * @param subtitle the subtitle styles (SubtitleStyleStore), else the word-effect styles
     *                 (SpecialStyleManager)
     */
    public SpecialStyleAdapter(Context context, boolean subtitle) {
        this.context = context;
        this.subtitle = subtitle;
        styles = source();
    }

    private ArrayList<WordGroup> source() {
        return subtitle ? SubtitleStyleStore.getInstance().getStyles() : SpecialStyleManager.getInstance().getStyles();
    }

    /** Shows this list (from any thread; updateGrid shows it on the grid). */
    public void setStyles(ArrayList<WordGroup> styles) {
        // This does not notify the grid; updateGrid or refresh does that.
        this.styles = styles;
    }

    public void updateGrid(GridView grid) {
        // The first call attaches the adapter; later calls only notify.
        if (grid.getAdapter() != this) {
            grid.setAdapter(this);
        } else {
            notifyDataSetChanged();
        }
    }

    /** Shows the store's list again. */
    public void reload() {
        styles = source();
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Lets the icons go. */
    public void release() {
        icons.clear();
    }

    /** May be called from any thread: the grid hears of it on the main thread. */
    @Override
    public void notifyDataSetChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.notifyDataSetChanged();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The qualified super call notifies directly, without repeating the thread
                    // check.
                    SpecialStyleAdapter.super.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getCount() {
        return styles.size();
    }

    @Override
    public Object getItem(int position) {
        return getStyleAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The style at the position, or null. */
    public WordGroup getStyleAt(int position) {
        return position >= 0 && position < styles.size() ? styles.get(position) : null;
    }

    /** The place of the style with the id, or -1. */
    public int indexOfStyle(int styleId) {
        for (int i = 0; i < styles.size(); i++) {
            if (styles.get(i).id == styleId) {
                return i;
            }
        }
        return -1;
    }

    /** The marked style's place; the first style's while none is marked. */
    public int getChecked() {
        // Returns 0 both for no mark and for the first style, so callers cannot tell these two
        // cases apart.
        return Math.max(checked, 0);
    }

    /** Marks the style at the position (-1: none). */
    public void setChecked(int position) {
        checked = position;
        notifyDataSetChanged();
    }

    public void clearChecked() {
        setChecked(-1);
    }

    /**
     * Downloads the style at the position unless it is downloaded or downloading; its cell's views
     * show the progress.
     */
    public void downloadStyle(int position, ImageView stateView, CircleProgressBarView progressView) {
        final WordGroup style = getStyleAt(position);
        SpecialDownloader downloader = subtitle ? SubtitleDownloader.getInstance() : SpecialDownloader.getInstance();
        if (style == null || style.downloaded || downloader.isDownloading(style.id)) {
            return;
        }
        // The progress entry starts at 0 before the download begins, so the cell shows the bar and
        // the announcement reports a download in progress.
        stateView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.setProgress(0);
        progress.put(style.id, 0);
        announceDownloads();
        downloader.download(style.id, style.caption, "zip", new IDownFileListener() {
            @Override
            public void onProgress(long id, final int percent) {
                // Download callbacks may arrive on another thread, so the progress update is
                // posted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.put(style.id, percent);
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void Canceled(long id) {
                finished(style, false);
            }

            @Override
            public void Finished(long id, String path) {
                // Unpacking runs on the callback's thread, before the result is posted.
                finished(style, install(style, path));
            }
        });
    }

    /** Unpacks the downloaded package and keeps the style as downloaded. */
    private boolean install(WordGroup style, String zip) {
        try {
            String dir = DirectoryUtils.unzip(zip, subtitle ? SubtitleStyleStore.getDirectory() : FileUtils.getStyleDirectory());
            style.localPath = dir;
            SpecialUtils.loadConfig(new File(dir), style);
            // downloaded is set only after unpacking and loading the config succeed; if an
            // IOException occurs before that, the style stays not downloaded and the package is
            // kept.
            style.downloaded = true;
            new File(zip).delete();
            if (subtitle) {
                SubtitleStyleStore.getInstance().save();
            } else {
                SpecialStyleData.getInstance().saveStyles(SpecialStyleManager.getInstance().getStyles());
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void finished(final WordGroup style, final boolean installed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the entry hides the bar. After a cancel or a failed install, the cell
                // shows the download mark again.
                progress.delete(style.id);
                announceDownloads();
                notifyDataSetChanged();
                if (installed) {
                    context.sendBroadcast(new Intent(subtitle ? "sub_downLoaded" : "special_downLoaded")
                            .setPackage(context.getPackageName()).putExtra("position", indexOfStyle(style.id)));
                }
            }
        });
    }

    /** Tells the editor whether a style still downloads: until none does, an edit is not completed. */
    private void announceDownloads() {
        context.sendBroadcast(new Intent("action_show_right_btn").setPackage(context.getPackageName())
                .putExtra("isdownloading", progress.size() > 0));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.special_style_item, parent, false);
        WordGroup style = styles.get(position);
        ((ImageView) view.findViewById(R.id.style_icon)).setImageBitmap(icon(style));
        ((TextView) view.findViewById(R.id.style_name)).setText(style.name);
        // -1 means the style is not downloading.
        int percent = progress.get(style.id, -1);
        // The download mark is hidden while the style downloads and once it is downloaded.
        view.findViewById(R.id.ttf_state).setVisibility(style.downloaded || percent >= 0 ? View.GONE : View.VISIBLE);
        CircleProgressBarView bar = (CircleProgressBarView) view.findViewById(R.id.ttf_pbar);
        bar.setVisibility(percent >= 0 ? View.VISIBLE : View.GONE);
        bar.setProgress(Math.max(percent, 0));
        // The background is set on every call because reused views may carry another cell's mark.
        view.setBackgroundColor(position == checked ? Color.rgb(255, 140, 0) : Color.TRANSPARENT);
        return view;
    }

    private Bitmap icon(WordGroup style) {
        // For example, a subtitle style named x uses the subtitle folder + "subtitle_icons/x.png";
        // the parentheses make each branch include its own folder.
        String path = (subtitle ? SubtitleStyleStore.getDirectory() + "subtitle_icons/" : FileUtils.getStyleDirectory()
                + "special_icons/") + style.name + ".png";
        Bitmap icon = icons.get(path);
        if (icon == null) {
            icon = BitmapFactory.decodeFile(path);
            if (icon != null) {
                icons.put(path, icon);
            }
        }
        return icon;
    }
}
