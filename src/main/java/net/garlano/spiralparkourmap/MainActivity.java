/*
 * Serves as the app's menu screen, showing a banner and preloading an interstitial. Each menu
 * button except rating stores its target in activityNextClass, then runs the same wait-then-show
 * interstitial flow as the information page before opening that target. firstPlay is static, so
 * only the first MainActivity created in the process runs showInterstitialFirst, which reveals the
 * menu and clears the flag. The rating button opens a dialog that leads to the Play Store listing.
 */
package net.garlano.spiralparkourmap;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity  {

    private Ad adTools;
    private InterstitialAd mInterstitialAd;

    private LinearLayout linearLayoutMain;

    /**
     * Static, so it keeps its value when the activity is recreated within the same process.
     */
    private static boolean firstPlay = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.SplashTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        AdView adViewBanner = findViewById(R.id.adView);
        adTools = new Ad(adViewBanner, this);
        mInterstitialAd = adTools.newInterstitialAd();
        adTools.loadInterstitial();

        linearLayoutMain = findViewById(R.id.main_layout);

        if (firstPlay){
            try {
                // If the first-run step throws, the menu is still made visible.
                showInterstitialFirst(0);
            } catch (Exception ex){
                linearLayoutMain.setVisibility(View.VISIBLE);
            }
        }

        // The banner uses the same AdType-driven request as the interstitial.
        adTools.showBannerAd();

    }


    /**
     * goToNextScreen opens this class, so it must be set before showInterstitial runs.
     * moreInstallMap and goFaq set it.
     */
    private Class activityNextClass;
    public void moreInstallMap(View view){
        activityNextClass = InformationActivity.class;
        showInterstitial();
    }

    public void goRateApp(View view){
        rateDialog();
    }

    public void goFaq(View view){
        activityNextClass = FaqPageActivity.class;
        showInterstitial();
    }


    /**
     * Static and shared between instances; showInterstitial() resets it to 1 so a previous tap's
     * count does not carry over.
     */
    private static int countWait ;

    private void showInterstitial() {
        // Show the ad if it's ready, otherwise keep retrying; hide the menu meanwhile.
        countWait = 1;
        showInterstitial(countWait);
        linearLayoutMain.setVisibility(View.GONE);
    }

    /**
     * Checks run for countTry 1 to 9. When the pending run sees countWait 10, it
     * opens activityNextClass without an ad.
     */
    private void showInterstitial(int countTry) {
        // Example: if the ad becomes ready by the third check, it shows after about two seconds of
        // waiting, because checks 1, 2 and 3 run at 0, 1 and 2 seconds.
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
                goToNextScreen();
                mInterstitialAd.show();
                // The shown ad's reference is replaced by a newly created one that is already
                // loading, so a later tap can find it loaded.
                mInterstitialAd = adTools.getInterstitialAd();
            }
        } else {
            // With no interstitial, the target screen opens at once.
            goToNextScreen();
        }

    }

    private void showInterstitialFirst(int countTry) {
        linearLayoutMain.setVisibility(View.VISIBLE);
        firstPlay = false;

    }

    protected void goToNextScreen(){
        startActivity(new Intent(this, activityNextClass));
    }

    @Override
    protected void onStart() {
        // Restores the menu that showInterstitial hid, once the user returns from the opened
        // screen or the ad.
        if(linearLayoutMain.getVisibility() != View.VISIBLE && !firstPlay){
            linearLayoutMain.setVisibility(View.VISIBLE);
        }
        super.onStart();
    }

    private void rateDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        builder.setTitle("Rate map");
        builder.setMessage("Dear Gamer. Please rate this MCPE map. Thanks!");

        builder.setPositiveButton("Good :)", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String appPackageName = getPackageName();

                // The market: scheme targets the Play Store app. The flags keep it out of this
                // app's history and open it as a separate document task.
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try {
                    startActivity(myAppLinkToMarket);
                    Toast.makeText(MainActivity.this, "Thanks! Please rate this MCPE map on Google Play", Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {

                    // When no app handles market: links, the same listing opens as a web page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                    Toast.makeText(MainActivity.this, "Thanks! Please rate this MCPE map on Google Play", Toast.LENGTH_LONG).show();
                } catch (Exception ex){
                    // Any other failure to start the store only shows a short error toast.
                    Toast.makeText(MainActivity.this, getText(R.string.error_rate), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Bad", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Toast.makeText(MainActivity.this, "Very sorry!", Toast.LENGTH_LONG).show();
            }
        });
        // Back or tapping outside dismisses the dialog without any toast.
        builder.setCancelable(true);
        builder.show();
    }


}
