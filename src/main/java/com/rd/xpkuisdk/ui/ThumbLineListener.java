package com.rd.xpkuisdk.ui;

/**
 * Hears the user work the items of a ThumbNailLine.
 */
public interface ThumbLineListener {
    /** The finger lifted after moving an item: the items' times have changed. */
    void onItemsChanged();

    /** An item was tapped; selected: it is now the line's current item. */
    void onItemClick(boolean selected, int itemId);

    /** The finger moves an item (or one of its ends) to the times start..end in ms. */
    void onItemMoved(int itemId, int start, int end);
}
