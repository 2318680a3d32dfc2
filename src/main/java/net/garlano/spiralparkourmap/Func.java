package net.garlano.spiralparkourmap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Actions the map page hands on: starting the game and opening this app's store page.
 */
public class Func {

    /**
     * The game has a launch intent only when it is installed; otherwise the user is told.
     */
    public static void startMCPE(Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.mojang.minecraftpe");
        if (launch != null) {
            activity.startActivity(launch);
        } else {
            Toast.makeText(activity, R.string.game_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens this package's store page, or the web page when no app handles market: links.
     */
    public static void goRateApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
