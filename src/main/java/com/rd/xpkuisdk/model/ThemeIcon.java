package com.rd.xpkuisdk.model;

/**
 * The look of a fixed item of the theme list: its icon, its label and its icon when checked.
 */
public class ThemeIcon {
    private final int iconRes;
    private final String label;
    private final int checkedIconRes;

    /**
     * Both are resource ids. ThemeItem shows checkedIconRes while checked and iconRes otherwise.
     */
    public ThemeIcon(int iconRes, String label, int checkedIconRes) {
        this.iconRes = iconRes;
        this.label = label;
        this.checkedIconRes = checkedIconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }

    public int getCheckedIconRes() {
        return checkedIconRes;
    }
}
