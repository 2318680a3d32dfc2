/*
 * Shows the information text and, when the user taps through, tries to show the preloaded
 * interstitial before opening MapPageActivity. The interstitial starts loading in onCreate.
 * showInterstitial hides the page and checks once a second until the ad is loaded or the retries
 * run out. Either way it opens the map page and requests a fresh interstitial. onStart shows the
 * page again when the user comes back.
 */
package net.garlano.spiralparkourmap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

public class InformationActivity extends AppCompatActivity {
    private Ad adTools;
    private InterstitialAd mInterstitialAd;
    private LinearLayout linearLayoutInfo;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(R.style.SplashTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_information);

        TextView info = findViewById(R.id.information);
        info.setText(Html.fromHtml(getString(R.string.info_text)));

        adTools = new Ad(this);
        mInterstitialAd = adTools.newInterstitialAd();
        adTools.loadInterstitial();

        linearLayoutInfo = findViewById(R.id.info_main_layout);
    }

    /**
     * Static, so it is shared across instances; showInterstitial() resets it to 1 before each run.
     */
    private static int countWait ;

    public void goToMapPage(View view){
        showInterstitial();
    }

    private void showInterstitial() {
        // Show the ad if it's ready, otherwise keep retrying; hide the page meanwhile.
        countWait = 1;
        showInterstitial(countWait);
        linearLayoutInfo.setVisibility(View.GONE);
    }

    private void showInterstitial(int countTry) {
        // Trace: starting at 1, checks run with countTry 1 through 9. After the check with 9,
        // countWait is 10, so the pending run gives up after about nine seconds.
        countWait = countTry + 1;

        if (mInterstitialAd != null) {
            if (!mInterstitialAd.isLoaded()){
                // Delay and check again.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (countWait <10){
                            showInterstitial(countWait);
                        }else{
                            // Gave up waiting for the ad.
                            goToNextScreen();
                            mInterstitialAd = adTools.getInterstitialAd();
                        }
                    }
                }, 1000);

            }
            else {
                // The map page is started before show(), so it opens whether or not the ad
                // actually displays; getInterstitialAd then starts loading the next ad.
                goToNextScreen();
                mInterstitialAd.show();
                mInterstitialAd = adTools.getInterstitialAd();
            }
        } else {
            goToNextScreen();
        }
    }

    protected void goToNextScreen(){
            startActivity(new Intent(this, MapPageActivity.class));
    }

    @Override
    protected void onStart() {
        if(linearLayoutInfo.getVisibility() != View.VISIBLE){
            linearLayoutInfo.setVisibility(View.VISIBLE);
        }
        super.onStart();
    }
}
