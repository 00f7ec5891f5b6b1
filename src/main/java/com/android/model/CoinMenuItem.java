package com.android.model;

/**
 * One row of the coin menu: its icon, its title and the background of its subtitle.
 */
public class CoinMenuItem {
    public int iconResource;
    public String title;
    public int backgroundResource;

    public CoinMenuItem(int iconResource, String title, int backgroundResource) {
        this.iconResource = iconResource;
        this.title = title;
        this.backgroundResource = backgroundResource;
    }
}
