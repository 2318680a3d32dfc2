/*
 * One Robolectric test that follows a cold start. It reads the launch intent the manifest
 * declares, builds that activity, answers the consent form, and checks that the menu opens with
 * the chosen ad type.
 */
package net.garlano.spiralparkourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: the launcher from the manifest asks for consent and opens the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherAsksForConsentAndOpensTheMenuWithPersonalizedAds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher class comes from the manifest rather than being named here, so the test
        // follows whichever activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity gdpr = Robolectric.buildActivity(launcher, launch).setup().get();
        // The consent update is posted to the main looper. Idling runs it, and with the initial
        // answer (UNKNOWN, in the EEA or unknown) the form is shown.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is the personalized option; idling again lets the screen act on the
        // close before the checks.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(),
                shadowOf(gdpr).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", Ad.AdType);
        // The consent screen must finish after starting the menu.
        assertTrue(gdpr.isFinishing());
    }
}
