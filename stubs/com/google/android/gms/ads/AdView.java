// Stand-in for the ads SDK's banner view (not served here). There is no ad network: the view stays
// empty and only keeps the last request it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest lastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        lastRequest = adRequest;
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
