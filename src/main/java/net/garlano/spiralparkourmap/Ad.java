/*
 * Builds AdMob ad requests and drives one banner view and one interstitial per instance. The
 * static AdType string, set by the consent screen, decides whether each request asks for
 * non-personalized ads. newInterstitialAd must run before loadInterstitial, and prepareAd does
 * both. The listener calls prepareAd again when an interstitial closes, so a new one starts
 * loading.
 */
package net.garlano.spiralparkourmap;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Ad {
    private Context currentContext = null;
    private AdView adViewBanner;
    private InterstitialAd interstitialAd;

    /**
     * Static, so the value set once in GdprActivity applies to every Ad instance in the process;
     * the default "1" means non-personalized.
     */
    public  static String AdType = "1";

    public static void setAdType (String type){
        AdType = type;

    }

    public static String getAdType (){
        return AdType;
    }

    public Ad(Context _context){
        currentContext = _context;
    }

    public Ad(AdView _adViewBanner, Context _context){
        adViewBanner = _adViewBanner;
        currentContext = _context;
    }

    public AdRequest initAd() {

        Bundle extras = new Bundle();
        AdRequest adRequest;

        // Only the exact string "1" adds the npa extra; "0" or any other value gets a plain
        // request.
        if (getAdType().equals("1")){
            // Non-personalized ads
            extras.putString("npa", "1");
            // Request the ad
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

        }else {
            // Request the ad
            adRequest = new AdRequest.Builder()
                    .build();
        }
        return adRequest;
    }

    /**
     * Needs the two-argument constructor, since the context-only one leaves adViewBanner null;
     * true only means the request was issued.
     */
    boolean showBannerAd(){
        adViewBanner.loadAd(initAd());
        return true;
    }


    InterstitialAd newInterstitialAd() {
        interstitialAd = new InterstitialAd(currentContext);
        interstitialAd.setAdUnitId(currentContext.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdLs(this));
        return interstitialAd;
    }

    /**
     * interstitialAd starts out null, so newInterstitialAd must have run first.
     */
    void loadInterstitial(){
        interstitialAd.loadAd(initAd());
    }


    void prepareAd(){
        newInterstitialAd();
        loadInterstitial();
    }

    public InterstitialAd getInterstitialAd(){
        prepareAd();
        return interstitialAd;
    }

    public static class AdLs extends AdListener{

        Ad adTools;
        public AdLs(Ad _adTools){
            adTools = _adTools;
        }
        @Override
        public void onAdLoaded() {
            // Code to be executed when an ad finishes loading.
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Code to be executed when an ad request fails.
        }

        /**
         * Builds and loads a new interstitial in the owning Ad, replacing its interstitialAd
         * field.
         */
        @Override
        public void onAdClosed() {
            // Code to be executed when the interstitial ad is closed.
            adTools.prepareAd();
        }

    }
}
