/*
 * Robolectric tests for the branches beside the main paths: the ad type each consent answer
 * yields, a loaded full-screen ad, each permission outcome of the map install, a failing install,
 * declined ratings, and the web fallback of the store link. They reuse the static helpers and
 * STORAGE from JobsTest. The consent singleton and InterstitialAd keep their state in static
 * fields across tests, so the @After method puts both back. ConsentForm clears its own load error
 * on each load.
 */
package net.garlano.spiralparkourmap;

import static net.garlano.spiralparkourmap.JobsTest.STORAGE;
import static net.garlano.spiralparkourmap.JobsTest.answerRateDialog;
import static net.garlano.spiralparkourmap.JobsTest.child;
import static net.garlano.spiralparkourmap.JobsTest.idleFor;
import static net.garlano.spiralparkourmap.JobsTest.mapPage;
import static net.garlano.spiralparkourmap.JobsTest.nextStarted;
import static net.garlano.spiralparkourmap.JobsTest.popup;
import static net.garlano.spiralparkourmap.JobsTest.press;
import static net.garlano.spiralparkourmap.JobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The rules, branches and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Pairs with the result arrays passed straight to onRequestPermissionsResult, one entry per
     * permission.
     */
    private static final String[] PERMS = {STORAGE};

    @After
    public void resetStandIns() {
        // Without this reset, a fill or a consent answer set by one test would carry into the
        // next. The answer restored is the initial one: UNKNOWN status, location in the EEA or
        // unknown, and no failure.
        InterstitialAd.setFill(false);
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setAnswer(ConsentStatus.UNKNOWN, true, null);
    }

    @Test
    public void initAdSendsNoNpaExtraForPersonalizedAds() {
        // With type "0" the request carries no AdMobAdapter extras at all, rather than an npa of
        // "0".
        Ad.setAdType("0");
        assertNull(new Ad(RuntimeEnvironment.getApplication()).initAd().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void loadedAdIsShownAndTheNextScreenOpensAtOnce() {
        InterstitialAd.setFill(true);
        // The shown count is static and keeps growing across tests, so the test compares against
        // the value taken here.
        int shown = InterstitialAd.getShownCount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        child(main, R.id.main_layout, 0).performClick();
        // With a loaded ad, the next screen starts at once with no idling, and the ad counts one
        // show per tap.
        assertEquals(InformationActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(shown + 1, InterstitialAd.getShownCount());

        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        child(info, R.id.info_main_layout, 1).performClick();
        assertEquals(MapPageActivity.class.getName(), nextStarted(info).getComponent().getClassName());
        assertEquals(shown + 2, InterstitialAd.getShownCount());
    }

    /** Starts the consent screen, lets the check answer, presses a form button if given, returns the ad type. */
    private static String consent(Integer formButton) {
        // A value that no consent path produces makes sure the returned type was written by this
        // run.
        Ad.setAdType("unset");
        Activity gdpr = Robolectric.buildActivity(GdprActivity.class).setup().get();
        // The consent update is posted to the main looper, so it answers only when idled; any form
        // is shown during this idle.
        idleFor(0);
        // A null button leaves any form unanswered; the callers that pass null expect the screen
        // to move on without a form.
        if (formButton != null) press(ShadowAlertDialog.getLatestAlertDialog().getButton(formButton));
        // Every consent path, including the failures, must end by starting the menu.
        assertEquals(MainActivity.class.getName(), nextStarted(gdpr).getComponent().getClassName());
        return Ad.AdType;
    }

    @Test
    public void failedCheckFormErrorAndNonPersonalizedPickGiveNonPersonalizedAds() {
        ConsentInformation information = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        // A non-null failure makes the update call onFailedToUpdateConsentInfo instead of
        // reporting a status.
        information.setAnswer(ConsentStatus.UNKNOWN, true, "no network");
        assertEquals("1", consent(null));

        information.setAnswer(ConsentStatus.UNKNOWN, true, null);
        // failLoad affects only the next form load, which clears it, so the third run below gets a
        // form that loads.
        ConsentForm.failLoad("form failed");
        assertEquals("1", consent(null));

        // In the form, the negative button is the non-personalized option, so pressing it closes
        // the form with NON_PERSONALIZED.
        assertEquals("1", consent(AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void knownNonEeaLocationOrStoredConsentGivesAdsWithoutAForm() {
        ConsentInformation information = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        // A location outside the EEA gives "0" even with a stored NON_PERSONALIZED status.
        information.setAnswer(ConsentStatus.NON_PERSONALIZED, false, null);
        assertEquals("0", consent(null));

        information.setAnswer(ConsentStatus.PERSONALIZED, false, null);
        assertEquals("0", consent(null));

        // Inside the EEA a stored status is used as it stands: PERSONALIZED gives "0" and
        // NON_PERSONALIZED gives "1".
        information.setAnswer(ConsentStatus.PERSONALIZED, true, null);
        assertEquals("0", consent(null));
        information.setAnswer(ConsentStatus.NON_PERSONALIZED, true, null);
        assertEquals("1", consent(null));
        // None of these four runs may show the consent form.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedWithRationaleExplainsThenAsksAgainOrToasts() throws Exception {
        MapPageActivity map = mapPage();
        View install = map.findViewById(R.id.install_map);
        // Storage is not granted, so this first click requests it; the request is kept to check
        // later that the rationale popup makes no request by itself.
        install.performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(map).getLastRequestedPermission();
        // With the rationale flag set, the denial below only toasts; the explanation waits for the
        // next click.
        shadowOf(map.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // The denial is delivered by hand with request code 12, the code the page's later
        // re-request is checked against.
        map.onRequestPermissionsResult(12, PERMS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(map.getString(R.string.denied_perms), ShadowToast.getTextOfLatestToast());

        // This click shows the rationale popup "ale" with the denial text and, as assertSame
        // checks, makes no new request.
        install.performClick();
        AlertDialog rationale = popup(map, "ale");
        assertEquals(map.getString(R.string.denied_perms), shadowOf(rationale).getMessage().toString());
        assertSame(first, shadowOf(map).getLastRequestedPermission());
        // Only the positive button asks again, under the same code 12, as a new request object.
        press(rationale.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(12, shadowOf(map).getLastRequestedPermission().requestCode);
        assertNotSame(first, shadowOf(map).getLastRequestedPermission());

        // The negative button makes no request and adds exactly one toast.
        install.performClick();
        int toasts = ShadowToast.shownToastCount();
        press(popup(map, "ale").getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(map.getString(R.string.denied_perms), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedForGoodOpensTheAppSettingsAndInstallsOnReturn() throws Exception {
        ActivityController<MapPageActivity> controller = Robolectric.buildActivity(MapPageActivity.class).setup();
        MapPageActivity map = controller.get();
        map.findViewById(R.id.install_map).performClick();
        // The rationale flag is left at its default of false, so this denial takes the other
        // branch: a popup rather than a toast.
        map.onRequestPermissionsResult(12, PERMS, new int[]{PackageManager.PERMISSION_DENIED});
        popup(map, "ale");

        // Recreating checks that the popup comes back with the new instance under the same tag;
        // from here on, map names the new instance.
        map = controller.recreate().get();
        AlertDialog settings = popup(map, "ale");
        assertEquals(map.getString(R.string.perms_from_settings), shadowOf(settings).getMessage().toString());
        // The positive button opens this app's details screen in the system settings, started for
        // a result.
        press(settings.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent opened = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:net.garlano.spiralparkourmap", opened.getDataString());

        // The permission is granted while the user is away. The test expects the install to run on
        // return even with RESULT_CANCELED, once the permission is held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(map).receiveResult(opened, Activity.RESULT_CANCELED, null);
        popup(map, "ale3");
    }

    @Test
    public void failedInstallSaysSoAndGivesTheButtonBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A plain file named games stands where the world path needs a directory, so creating the
        // world folder under it fails; true also shows the file did not exist before.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "games").createNewFile());
        MapPageActivity map = mapPage();
        View install = map.findViewById(R.id.install_map);
        install.performClick();
        // The failure toast comes after work on the worker thread, so the test polls until a toast
        // appears.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(map.getString(R.string.install_failed), ShadowToast.getTextOfLatestToast());
        // After the failure the page returns to its idle state: button enabled, progress gone, and
        // the installed view invisible rather than gone.
        assertTrue(install.isEnabled());
        assertEquals(View.GONE, map.findViewById(R.id.extractZip).getVisibility());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.installed).getVisibility());
    }

    @Test
    public void emptyResultDoesNothingAndAGrantInstalls() throws Exception {
        MapPageActivity map = mapPage();
        // An empty result array must neither toast, nor show the popup, nor start the install.
        map.onRequestPermissionsResult(12, PERMS, new int[0]);
        idleFor(0);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(map.getFragmentManager().findFragmentByTag("ale"));
        assertEquals(View.GONE, map.findViewById(R.id.extractZip).getVisibility());

        // A grant delivered on its own, with no click first, is enough to run the install through
        // to its success popup.
        map.onRequestPermissionsResult(12, PERMS, new int[]{PackageManager.PERMISSION_GRANTED});
        popup(map, "ale3");
    }

    @Test
    public void declinedRatingsOnlyToast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MapPageActivity map = mapPage();
        map.findViewById(R.id.install_map).performClick();
        // The negative answer in the success popup only toasts; the null check confirms that no
        // store page was started.
        press(popup(map, "ale3").getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(map.getString(R.string.rate_negative), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(map));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerRateDialog(main, AlertDialog.BUTTON_NEGATIVE);
        // The menu's rate dialog declines with its own literal text.
        assertEquals("Very sorry!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));
    }

    @Test
    public void storeLinkFallsBackToTheWebWhenNothingHandlesMarket() {
        // With activity checking on, startActivity throws ActivityNotFoundException for an intent
        // that no registered activity resolves. Nothing handles market: here, so only the http
        // page can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // An implicit VIEW intent resolves only to a filter with the DEFAULT category, and the
        // http scheme matches the web page's link.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
        String webPage = "http://play.google.com/store/apps/details?id=net.garlano.spiralparkourmap";

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerRateDialog(main, AlertDialog.BUTTON_POSITIVE);
        // Both the menu dialog and the map page's own goRateApp fall back to the same http link.
        assertEquals(webPage, nextStarted(main).getDataString());

        MapPageActivity map = mapPage();
        map.goRateApp();
        assertEquals(webPage, nextStarted(map).getDataString());
    }
}
