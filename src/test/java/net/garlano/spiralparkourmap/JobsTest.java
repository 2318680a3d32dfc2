/*
 * Robolectric tests that build each app screen, press the control a user would press, and check
 * the screen, toast, dialog or started intent that follows. Robolectric runs posted main-thread
 * work only when the main looper is idled, so the helpers here idle that looper, advance its
 * clock, or poll it while a worker thread finishes. Robolectric never launches a started activity:
 * each test reads the recorded intent and, to go further, builds the next activity from it.
 * RulesTest imports these static helpers and the STORAGE constant.
 */
package net.garlano.spiralparkourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** One short test for each job the app does, each started the way the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The permission the map install asks for; a test grants it on the application shadow before
     * building a page when it wants the install to run at once.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    static void idleFor(int seconds) {
        // Moves the main looper's clock forward by that many seconds and runs each task that comes
        // due on the way; idleFor(0) runs only what is already due, such as work posted by a
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static View child(Activity activity, int layoutId, int index) {
        // Assumes the id names a ViewGroup and counts its children in layout order, so index 0 is
        // the first child; an index past the end gives null, and the caller's click then fails
        // with a NullPointerException.
        return ((ViewGroup) activity.findViewById(layoutId)).getChildAt(index);
    }

    static Intent nextStarted(Activity activity) {
        // Each call takes the intent off the shadow's queue, so a second call returns the next
        // start or null; asserting null therefore means nothing was started since the last read.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Idles the main looper, for about five seconds at most, until the install's worker has made this true. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep give the five seconds. The loop ends as soon as done holds
        // and never fails on its own at timeout, so callers assert after it. Each idle runs what
        // the worker thread has posted to the main looper, and the sleep gives that real thread
        // time to run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the popup with this tag shows; the install posts it from its worker. */
    static AlertDialog popup(final Activity activity, final String tag) throws InterruptedException {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        Fragment popup = activity.getFragmentManager().findFragmentByTag(tag);
        // Turns a timeout in waitFor into a failure that names the tag, rather than a
        // NullPointerException on the getDialog call.
        if (popup == null) throw new AssertionError("no popup " + tag);
        return (AlertDialog) ((DialogFragment) popup).getDialog();
    }

    static void press(View button) {
        button.performClick();
        // performClick runs the listener at once; idling afterwards runs whatever it posted, so
        // toasts, dialogs and started intents are in place for the next assertion.
        idleFor(0);
    }

    /** Opens the menu's rate dialog and presses one of its buttons. */
    static void answerRateDialog(MainActivity main, int button) {
        // Child 2 of main_layout opens the rate dialog. That dialog is the support-library
        // AlertDialog, not the framework one that popup casts to. Its button ids are the shared
        // DialogInterface constants, such as BUTTON_POSITIVE.
        child(main, R.id.main_layout, 2).performClick();
        press(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    static MapPageActivity mapPage() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views and menus exist when it is returned.
        return Robolectric.buildActivity(MapPageActivity.class).setup().get();
    }

    @Test
    public void mainMenuShowsAndRequestsANonPersonalizedBanner() {
        // Set before the activity is built so the type is in place when the page starts.
        Ad.setAdType("1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        AdView banner = main.findViewById(R.id.adView);
        // The extras are read back by the AdMobAdapter class key: with type "1", the banner's last
        // request carries npa "1". If no load was made, getLastRequest is null and this line fails
        // with a NullPointerException.
        assertEquals("1", banner.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    /** Taps a page's button with no ad loaded: the page hides, the next screen opens after about 9 s, and the page comes back. */
    static void tapOpensAfterTheAdWaitAndComesBack(ActivityController<? extends Activity> controller, int layoutId, int index, Class<?> next) {
        Activity page = controller.get();
        // Nothing here calls InterstitialAd.setFill(true), so no ad loads and the tap takes the
        // wait path rather than showing an ad.
        child(page, layoutId, index).performClick();
        assertEquals(View.GONE, page.findViewById(layoutId).getVisibility());
        // Idling 8 s and then 1 s more pins the start between 8 and 9 seconds after the tap: an
        // earlier start fails the null check, and a later one fails the class check.
        idleFor(8);
        assertNull(nextStarted(page));
        idleFor(1);
        assertEquals(next.getName(), nextStarted(page).getComponent().getClassName());

        // Pausing, stopping and restarting the same controller mimics the user coming back from
        // the started screen, after which the page must show its layout again.
        controller.pause().stop().restart();
        assertEquals(View.VISIBLE, page.findViewById(layoutId).getVisibility());
    }

    @Test
    public void menuOpensTheInfoPageAfterTheAdWaitAndComesBack() {
        // Child 0 of the main menu layout is the entry that leads to the information page.
        tapOpensAfterTheAdWaitAndComesBack(Robolectric.buildActivity(MainActivity.class).setup(),
                R.id.main_layout, 0, InformationActivity.class);
    }

    @Test
    public void menuOpensTheFaqPageWithItsTextAndBanner() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        child(main, R.id.main_layout, 1).performClick();
        // Nine seconds covers the wait that the tap starts when no ad is loaded.
        idleFor(9);

        // Robolectric only records the start, so the FAQ page is built from that recorded intent,
        // just as the app would reach it.
        FaqPageActivity faq = Robolectric.buildActivity(FaqPageActivity.class, nextStarted(main)).setup().get();
        TextView info = faq.findViewById(R.id.information);
        // Both sides go through Html.fromHtml and toString, so any markup in the resource is
        // stripped before the texts are compared.
        assertEquals(Html.fromHtml(faq.getString(R.string.info_text)).toString(), info.getText().toString());
        AdView banner = faq.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A non-null last request means the page called loadAd on its banner.
        assertTrue(banner.getLastRequest() != null);
    }

    @Test
    public void rateDialogOpensTheStorePageAndThanks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The positive answer starts a market: view of this package and shows the thanks toast at
        // once, with no ad wait between.
        answerRateDialog(main, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=net.garlano.spiralparkourmap", nextStarted(main).getDataString());
        assertEquals("Thanks! Please rate this MCPE map on Google Play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoPageShowsItsTextAndOpensTheMapPageAfterTheAdWait() {
        ActivityController<InformationActivity> controller =
                Robolectric.buildActivity(InformationActivity.class).setup();
        InformationActivity info = controller.get();
        TextView text = info.findViewById(R.id.information);
        assertEquals(Html.fromHtml(info.getString(R.string.info_text)).toString(), text.getText().toString());

        // Child 1 of info_main_layout is the entry that leads to the map page.
        tapOpensAfterTheAdWaitAndComesBack(controller, R.id.info_main_layout, 1, MapPageActivity.class);
    }

    @Test
    public void installWithoutStorageAccessAsksTheSystem() {
        // Robolectric grants no runtime permission by default, so this page starts without storage
        // access.
        MapPageActivity map = mapPage();
        TextView description = map.findViewById(R.id.map_description);
        assertEquals(Html.fromHtml(map.getString(R.string.description_map)).toString(),
                description.getText().toString());

        // With the permission absent, the click must end in a system request rather than an
        // install.
        map.findViewById(R.id.install_map).performClick();
        assertEquals(STORAGE, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void installExtractsTheMapAndOffersTheStorePage() throws Exception {
        // Granted before the page is built, so the click below goes straight to the install with
        // no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MapPageActivity map = mapPage();
        Button install = map.findViewById(R.id.install_map);
        install.performClick();

        // The success popup "ale3" is posted from the install's worker, so waiting for it also
        // means the extraction has ended before the files are checked.
        AlertDialog success = popup(map, "ale3");
        // The world folder sits under the external storage directory; two files are checked,
        // level.dat at its top and CURRENT inside db.
        File world = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/spiral_world");
        assertTrue(new File(world, "level.dat").isFile());
        assertTrue(new File(world, "db/CURRENT").isFile());
        ProgressBar progress = map.findViewById(R.id.extractZip);
        // A full bar, an enabled button with its first label, and the installed view shown
        // together make up the page's finished state.
        assertEquals(progress.getMax(), progress.getProgress());
        assertTrue(install.isEnabled());
        assertEquals(map.getString(R.string.install_map), install.getText().toString());
        assertEquals(View.VISIBLE, map.findViewById(R.id.installed).getVisibility());

        // The success popup's positive button leads to the same market: page as the menu's rate
        // dialog.
        press(success.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("market://details?id=net.garlano.spiralparkourmap", nextStarted(map).getDataString());
    }

    @Test
    public void startButtonStartsTheGameOrSaysItIsMissing() {
        MapPageActivity map = mapPage();
        // No activity of the game's package is registered yet, so the launch lookup finds nothing
        // and the page toasts instead of starting anything.
        map.findViewById(R.id.installed_started).performClick();
        assertEquals(map.getString(R.string.game_not_installed), ShadowToast.getTextOfLatestToast());

        // getLaunchIntentForPackage finds an activity only if it has a MAIN filter with the
        // LAUNCHER category, so both the activity and that filter are registered.
        ComponentName game = new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(map.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(map.getPackageManager()).addIntentFilterForActivity(game, launcher);
        map.findViewById(R.id.installed_started).performClick();
        assertEquals(game, nextStarted(map).getComponent());
    }

    @Test
    public void shareItemSendsTheAppNameAndStoreLink() throws Exception {
        // ShareActionProvider lists only activities that resolve ACTION_SEND for text/plain, so
        // one such target is registered before the page builds its menu.
        ComponentName target = new ComponentName("com.example.chat", "com.example.chat.Share");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(target);
        packages.addIntentFilterForActivity(target, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        MapPageActivity map = mapPage();
        // Runs any work the page posted during setup, so the toolbar menu is in place for the
        // lookup below.
        idleFor(0);
        Toolbar actionBar = map.findViewById(R.id.action_bar);
        ShareActionProvider provider = (ShareActionProvider)
                MenuItemCompat.getActionProvider(actionBar.getMenu().findItem(R.id.menu_item_share));

        // The provider fills a plain submenu with one item per resolved target. Item 0 is the only
        // target registered here, and performing it starts the share intent from the page.
        SubMenu targets = new MenuBuilder(map).addSubMenu("share");
        provider.onPrepareSubMenu(targets);
        ((MenuBuilder) targets).performItemAction(targets.getItem(0), 0);

        Intent shared = nextStarted(map);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // The subject is the app name, and the text appends an https store link, unlike the http
        // link used by the web fallback for rating.
        assertEquals("Spiral Parkour Map", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Spiral Parkour Map https://play.google.com/store/apps/details?id=net.garlano.spiralparkourmap",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
