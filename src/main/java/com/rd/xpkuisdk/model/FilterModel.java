package com.rd.xpkuisdk.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.musiclist.TransitionAdapter;

/**
 * An item of an effect list (a TransitionAdapter shown by a HorizontalListViewEx): an icon over a
 * title, marked when checked. Its view is made when first asked for, so items may be made off the
 * main thread.
 */
public class FilterModel {
    /** Told when a filter item is chosen: the filter's mode and its item. */
    public interface FilterListener {
        void onFilterChanged(int mode, FilterModel model);
    }

    protected final Context context;
    /**
     * Used only to size the inflated view; the view is not added to it.
     */
    protected final ViewGroup parent;
    private final int id;
    /**
     * -1 until setStyleId is called.
     */
    private int styleId = -1;
    private int iconRes;
    private String iconPath;
    private Bitmap icon;
    private String title;
    private boolean checked;
    private TransitionAdapter adapter;
    /**
     * Null until getView; before then notifyChanged does nothing, so setters only store their
     * values.
     */
    private View view;

    public FilterModel(Context context, ViewGroup parent, int id, int iconRes, String title) {
        this.context = context;
        this.parent = parent;
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    /** The transition style chosen for this item. */
    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    /** False: a tap on the item does nothing. */
    public boolean isSelectable() {
        return true;
    }

    public View getView() {
        if (view == null) {
            // false: the list adds the view itself.
            view = LayoutInflater.from(context).inflate(R.layout.effect_list_item, parent, false);
            int size = EffectManager.getInstance(context).getThumbWidth();
            // The size is read once, when the view is made.
            view.findViewById(R.id.item_icon).setLayoutParams(new LinearLayout.LayoutParams(size,
                    EffectManager.getInstance(context).getThumbHeight()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isSelectable is asked at tap time, so a subclass that returns false
                    // (ClipItem) takes no taps.
                    if (adapter != null && isSelectable()) {
                        adapter.onItemClick(FilterModel.this);
                    }
                }
            });
            // Shows the state set before the view existed.
            notifyChanged();
        }
        return view;
    }

    /** Shows the icon, the title and the check mark again. */
    public void notifyChanged() {
        if (view == null) {
            return;
        }
        ImageView iconView = (ImageView) view.findViewById(R.id.item_icon);
        // The file is read on first display, on the thread calling notifyChanged, and kept until
        // the path changes. A failed read is tried again on each later call.
        if (iconPath != null && icon == null) {
            icon = loadIcon(iconPath);
        }
        // A loaded bitmap shows before the resource.
        if (icon != null) {
            iconView.setImageBitmap(icon);
        } else if (iconRes > 0) {
            iconView.setImageResource(iconRes);
        }
        ((TextView) view.findViewById(R.id.item_title)).setText(title);
        view.setSelected(checked);
    }

    /** The icon of a file, null when it cannot be read. */
    protected Bitmap loadIcon(String path) {
        // Decoded at full size; ClipItem scales its own.
        return BitmapFactory.decodeFile(path);
    }

    public void setTitle(String title) {
        this.title = title;
        notifyChanged();
    }

    public String getTitle() {
        return title;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
        // The path is cleared so the resource, not an old file, shows.
        iconPath = null;
        icon = null;
        notifyChanged();
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
        // Dropped so the next notifyChanged reads the new file.
        icon = null;
        notifyChanged();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        notifyChanged();
    }

    public void uncheck() {
        setChecked(false);
    }

    /** The adapter the item is in, told of taps on it. */
    public void setAdapter(TransitionAdapter adapter) {
        // Without an adapter, taps do nothing.
        this.adapter = adapter;
    }

    /** Called when a tap makes this item the list's current one. */
    public void onItemChosen() {
    }
}
