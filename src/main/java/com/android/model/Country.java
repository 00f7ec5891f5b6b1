/*
 * Holds a country's display values. The name, percent, coin, lastestConnect and flag icon are
 * fixed in the constructor, while the four state images come later through setStateDrawables. The
 * getters only hand back what was stored, and the code that reads them decides what a coin or
 * lastestConnect value means.
 */
package com.android.model;

import android.graphics.drawable.Drawable;

/**
 * A VPN country as its list rows show it. A negative coin means the state images stand in for a
 * price; lastestConnect "0" hides the row.
 */
public class Country {
    private final String countryLong;
    private final int percent;
    private final int coin;
    private final String lastestConnect;
    private final Drawable iconResource;
    /**
     * These stay null until setStateDrawables runs, so a reader that comes first gets null images.
     */
    private Drawable lvl1, lvl2, lvl3, drawableFree;

    public Country(String countryLong, int percent, int coin, String lastestConnect, Drawable iconResource) {
        this.countryLong = countryLong;
        this.percent = percent;
        this.coin = coin;
        this.lastestConnect = lastestConnect;
        this.iconResource = iconResource;
    }

    /**
     * Sets all four together.
     */
    public void setStateDrawables(Drawable lvl1, Drawable lvl2, Drawable lvl3, Drawable drawableFree) {
        this.lvl1 = lvl1;
        this.lvl2 = lvl2;
        this.lvl3 = lvl3;
        this.drawableFree = drawableFree;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public int getPercent() {
        return percent;
    }

    public int getCoin() {
        return coin;
    }

    public String getLastestConnect() {
        return lastestConnect;
    }

    public Drawable getIconResource() {
        return iconResource;
    }

    public Drawable getLvl1() {
        return lvl1;
    }

    public Drawable getLvl2() {
        return lvl2;
    }

    public Drawable getLvl3() {
        return lvl3;
    }

    public Drawable getDrawableFree() {
        return drawableFree;
    }
}
