// Stand-in for the ads SDK's full-screen ad (not served here). There is no ad network, so a load
// never fills unless a test calls setFill(true). show() of a loaded ad stands for "shown and
// closed by the user".
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private static boolean fill;
    private static int shownCount;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** For tests only: whether the loads that follow fill. */
    public static void setFill(boolean fillLoads) {
        fill = fillLoads;
    }

    public static int getShownCount() {
        return shownCount;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = fill;
        if (loaded && listener != null) listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        shownCount++;
        if (listener != null) listener.onAdClosed();
    }
}
