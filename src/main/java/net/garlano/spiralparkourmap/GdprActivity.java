/*
 * Decides whether ads should be personalized, records the choice through Ad.setAdType, then opens
 * MainActivity and finishes. On each onStart it builds the consent form and asks the consent SDK
 * for the user's status under the admob_pub_id publisher ID. onCreate must first fill context,
 * publisherIds and consentInformation. Only an unknown status from an EEA or unknown location
 * loads and shows the form. Every error path, including a bad privacy-policy URL, falls back to
 * non-personalized ads.
 */
package net.garlano.spiralparkourmap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class GdprActivity extends AppCompatActivity {

    /**
     * These are the values Ad.initAd compares against, and only "1" adds the npa extra.
     */
    private static final String PERSONAL_AD = "0";
    private static final String NON_PERSONAL_AD = "1";
    ConsentInformation consentInformation;
    private ConsentForm formGDPR;
    private Context context;
    private String[] publisherIds;
    private URL privacyUrl = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);
        context = this;

        publisherIds = new String[]{context.getResources().getString(R.string.admob_pub_id)};
        consentInformation = ConsentInformation.getInstance(context);

    }

    void initTestGDPR(){
        try {
                // The URL must be parsed before ConsentForm.Builder can use it. A
                // MalformedURLException skips both building the form and the status check.
                privacyUrl = new URL(context.getResources().getString(R.string.admob_policy));
                createFormGDPR();
                startCheckGDPR();
        } catch(MalformedURLException e){
            goToMainActivity(NON_PERSONAL_AD);
        }catch(Exception e){
            goToMainActivity(NON_PERSONAL_AD);
        }
    }

    void createFormGDPR() throws Exception {

        // The form is built up front but only loaded when startCheckGDPR finds it is needed. The
        // listener then shows it once loading finishes, offering both personalized and
        // non-personalized choices.
        formGDPR = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        formGDPR.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        // Any status other than NON_PERSONALIZED, such as PERSONALIZED, counts as
                        // consent to personalized ads.
                        if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {
                            goToMainActivity(NON_PERSONAL_AD);
                        } else {
                            goToMainActivity(PERSONAL_AD);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        goToMainActivity(NON_PERSONAL_AD);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
    }

    void startCheckGDPR(){
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            // A stored NON_PERSONALIZED outside the EEA gives "0", and NON_PERSONALIZED in the EEA
            // or an unknown location gives "1". UNKNOWN in the EEA or an unknown location opens
            // the form. Any other case, such as PERSONALIZED anywhere or UNKNOWN outside the EEA,
            // gives "0".
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED) && !ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown() ){
                    goToMainActivity(PERSONAL_AD);
                }else if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)){
                    // EEA or unknown location with a stored NON_PERSONALIZED choice
                    goToMainActivity(NON_PERSONAL_AD);
                }else if (consentStatus.equals(ConsentStatus.UNKNOWN) && ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()){
                    // EEA or unknown location and no stored choice: ask the user
                    loadForm();
                }else{
                    goToMainActivity(PERSONAL_AD);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                goToMainActivity(NON_PERSONAL_AD);
            }
        });
    }

    void loadForm(){
        formGDPR.load();
    }

    /**
     * The ad type is stored before MainActivity starts, so its first ad requests already use it.
     * Finishing removes this screen, so Back from the menu does not return here.
     */
    void goToMainActivity(String adType){
        Ad.setAdType(adType);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initTestGDPR();
    }
}
