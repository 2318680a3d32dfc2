/*
 * Shows the FAQ page by rendering the info_text string resource as HTML into the information view,
 * then loads a banner into adView and makes it visible.
 */
package net.garlano.spiralparkourmap;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class FaqPageActivity extends AppCompatActivity {
    private Ad adTools;
    private InterstitialAd mInterstitialAd;
    private LinearLayout linearLayoutInfo;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq_page);

        TextView info = findViewById(R.id.information);
        info.setText(Html.fromHtml(getString(R.string.info_text)));

        final AdView adViewBanner = findViewById(R.id.adView);
        adTools = new Ad(adViewBanner, this);
        // showBannerAd returns true as soon as the request is sent, so the banner view is shown
        // before any ad has loaded.
        if (adTools.showBannerAd()) {
            adViewBanner.setVisibility(View.VISIBLE);
        }
    }

}
