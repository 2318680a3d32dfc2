/*
 * Shows a map description page whose install button unpacks the bundled raw zip resource into the
 * minecraftWorlds folder on external storage, once the write-storage permission is held.
 * installMap checks that permission and either extracts at once or starts the request flow. That
 * flow runs through requestPermissionWithRational, the system prompt, the rationale or settings
 * dialogs, and then onRequestPermissionsResult or onActivityResult, which call afterHandler when
 * the permission is granted. afterHandler extracts on a worker thread that reports only by
 * messages to InstallMapHandler, the one place the install views change. PopWindowFragment dialogs
 * send their answers back through onDialogPositiveClick and onDialogNegativeClick, keyed by the
 * whois string passed to initialise.
 */
package net.garlano.spiralparkourmap;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * В классе MapPageActivity - мы реализуем работу страницы с описанием карты и с кнопкой для её установки.
 */
public class MapPageActivity extends AppCompatActivity implements
        PermissionTest,
        PopWindowFragment.PopWindowDialogListener
{
    /**
     * The worker thread in afterHandler writes dir, zipEntry and zipFile: the target folder, the
     * entry being copied and the raw resource stream that zip reads from.
     */
    private File dir;
    private ZipEntry zipEntry;
    private InputStream zipFile;
    private FileChannel fileChannel;
    private Resources resources;
    private ProgressBar progressBar;
    private ImageView imageViewInstalled;
    private Button startGameButton;
    private Button installMapButton;
    /**
     * Created in onCreate on the main thread; the worker thread posts every change of install
     * state through it.
     */
    public  Handler mhandler;
    private Ad adTools;
    private ShareActionProvider mShareActionProvider;
    /**
     * Reads the archive forward, one entry at a time, during extraction; the entry count comes
     * from a separate stream.
     */
    private ZipInputStream zip;
    private String appPackageName;
    private InterstitialAd mInterstitialAd;
    private static String archiveName;
    private static String archiveNameExt;
    /**
     * One 1024-byte buffer shared by the class; each read in the copy loop fills at most this many
     * bytes before they are written to the file.
     */
    private static byte[] bufferZipData = new byte[1024];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_page_map);
        // hasPermissions, requestPerms and onRequestPermissionsResult all read this array, so it
        // must be set before any of them run; until here it is null.
        requiredPermsForApp = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        getResources().getIdentifier("screen1", "drawable", getPackageName());
        /**
         * Открываем описание карты
         */
        TextView descMap = findViewById(R.id.map_description);
        // Html.fromHtml turns markup in the string resource into styled text.
        descMap.setText(Html.fromHtml(getString(R.string.description_map)));

        /**
         * Обработчик событий кнопки установки карты
         * Создаём объекты и цепляемся к кнопке
         */
        installMapButton = findViewById(R.id.install_map);
        progressBar = findViewById(R.id.extractZip);
        imageViewInstalled = findViewById(R.id.installed);
        startGameButton = findViewById(R.id.installed_started);
        // Must run before the handler below is built: it fills the resources field, and the
        // handler keeps the value it is given, so calling it later would leave the handler holding
        // null.
        prepareInstallMap();

        // Создаём мой Handler для обновления интерфейса во время установки
        mhandler = new InstallMapHandler(installMapButton, resources, progressBar, imageViewInstalled, startGameButton);
    }

    private void setArchive() {
        archiveName = "map";
        archiveNameExt = archiveName + ".zip";
    }

    /**
     * The no-argument form is what the dialogStartMcpe answer calls; the View form has the
     * signature a layout onClick attribute needs.
     */
    public void startMCPE() {
        Func.startMCPE(this);
    }

    public void startMCPE(View view) {
        Func.startMCPE(this);
    }

    public void goRateApp() {
        Func.goRateApp(this);
    }

    /**
     * The custom button labels replace OK and Cancel; the answer comes back tagged
     * dialogSuccessInstall, so yes calls goRateApp and no shows a toast. Any exception while
     * building or showing the dialog is printed and dropped, so the caller carries on.
     */
    public void dialogSuccessInstall() {
        try {
            PopWindowFragment popup = new PopWindowFragment();
            popup.initialise(
                    getString(R.string.rate_msg),
                    getString(R.string.map_installed) + "\n" + getString(R.string.rate_title),
                    "dialogSuccessInstall",
                    R.string.rate_yes,
                    R.string.rate_no
            );
            popup.show(getFragmentManager(), "ale3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void prepareInstallMap()
    {
        setArchive();
        resources = getResources();
    }

    /**
     * Entry point of the install button. With the permission already granted, extraction starts
     * now; otherwise it starts later from onRequestPermissionsResult or onActivityResult once the
     * grant arrives.
     */
    public void installMap(View view) {
        /**
         * Проверяем разрешения.
         */
        if (this.hasPermissions()) {
            afterHandler();
        } else {
            this.requestPermissionWithRational();
        }
    }

    /**
     * Распаковка карты в папку миров Minecraft
     */
    @Override
    public void afterHandler() {
        // Resets the views each time, so a repeat install starts from an empty bar with the
        // installed marks hidden.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        imageViewInstalled.setVisibility(View.INVISIBLE);
        startGameButton.setVisibility(View.INVISIBLE);
        // Disabled here, so a second press cannot start a second worker before message 121 arrives.
        installMapButton.setEnabled(false);
        // The worker thread never touches views directly. Every UI change is a message to
        // mhandler: 121 means start, 122 means progress (arg1 = max, arg2 = current), 123 means
        // failed, and 124 means done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sent first, so the button shows the waiting state while the archive is still
                // being counted.
                mhandler.sendMessage(mhandler.obtainMessage(121));
                String extractPath = Environment.getExternalStorageDirectory()+"/games/com.mojang/minecraftWorlds";
                InputStream lZipFile;
                ZipInputStream lzis = null;
                try {
                    /**
                     * Получаем файл - и сразу объявляем поток
                     */
                    zipFile = resources.openRawResource(R.raw.map);
                    zip = new ZipInputStream(zipFile);

                    /**
                     * Считаем сколько файлов в архиве - нам нужно это значение для отображения в progressBar
                     */
                    lZipFile = resources.openRawResource(R.raw.map);
                    int count;
                    // ZipInputStream only reads forward, so counting the entries needs its own
                    // stream over the same resource, which leaves zip still at its first entry for
                    // extraction.
                    lzis = new ZipInputStream(lZipFile);
                    ZipEntry lze = lzis.getNextEntry();
                    // progressMax is the entry count plus one, and progressBarCount starts at one.
                    // With one folder and two files, max is 4 and the first message reports 1. The
                    // folder raises the count to 2 without a message, and the two files then
                    // report 3 and 4, filling the bar.
                    int progressBarCount=1;
                    int progressMax=1;
                    while (lze != null) {
                        progressMax++;
                        lze = lzis.getNextEntry();
                    }
                    lzis.closeEntry();
                    lzis.close();
                    mhandler.sendMessage(mhandler.obtainMessage(122, progressMax, progressBarCount));

                    dir = new File(extractPath);
                    // mkdirs also creates any missing parents of the worlds folder.
                    if(!dir.exists()) dir.mkdirs();

                    zipEntry = zip.getNextEntry();
                    while (zipEntry != null) {
                        // Entry names are taken as paths relative to the worlds folder, so nested
                        // names rebuild their folders under it.
                        File newFile = new File(extractPath+"/"+zipEntry.getName());

                        if (zipEntry.isDirectory()) {
                            // mkdir creates only the last level; files still get their parents
                            // from mkdirs below, so archives without folder entries, or with them
                            // out of order, still extract.
                            newFile.mkdir();
                            zipEntry = zip.getNextEntry();
                            progressBarCount++;
                            continue;
                        }

                        new File(newFile.getParent()).mkdirs();
                        FileOutputStream fos = new FileOutputStream(newFile);
                        progressBarCount++;
                        try {
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so this copies exactly one entry. The finally closes the
                            // file even when a read fails, and that IOException then reaches the
                            // outer catch.
                            while ((count = zip.read(bufferZipData)) > 0)
                                fos.write(bufferZipData, 0, count);
                        } finally {
                            fos.close();
                        }
                        // Progress is reported only after a file is written; folder entries raise
                        // the count silently.
                        mhandler.sendMessage(mhandler.obtainMessage(122, progressMax, progressBarCount));

                        zipEntry = zip.getNextEntry();
                    }

                    // All streams are closed before 124 re-enables the button, so a new install
                    // cannot start while these are still open.
                    zip.closeEntry();
                    zip.close();
                    zipFile.close();
                    mhandler.sendMessage(mhandler.obtainMessage(124));
                    // Reached only after message 124 is queued; on any IOException the catch runs
                    // instead and no rate dialog appears.
                    dialogSuccessInstall();
                } catch (IOException ioe) {
                    /**
                     * Если ошибка ввода вывода, закрываем архив и сообщаем об ошибке (123)
                     */
                    try {
                        // Close failures are ignored so that 123 is still sent and the button is
                        // given back.
                        zip.close();
                        if (lzis != null) lzis.close();
                    } catch (IOException e) {
                    }
                    mhandler.sendMessage(mhandler.obtainMessage(123));
                }
            }
        }).start();
    }

    /**
     * Для разрешений
     */
    private static final int MY_PERMISSIONS_REQUEST = 12;
    /**
     * Names of permissions the user denied, added in onRequestPermissionsResult; only the first
     * one decides whether a rationale is shown, and the list is emptied only after a full grant.
     */
    private ArrayList<String> deniedPerms = new ArrayList<String>();
    private String[] requiredPermsForApp;
    @Override
    public boolean hasPermissions() {
        // Returns false at the first permission not granted; an empty array counts as all granted.
        for (String perm : getRequiredPermsForApp()) {
            if (checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    @Override
    public void requestPermissionWithRational() {
        // The final else belongs to the outer if. With no recorded denial the request goes
        // straight out. With one recorded, a rationale dialog is shown only if the system says so,
        // and its yes button calls requestPerms; otherwise the request goes out directly.
        if (this.deniedPerms.size() > 0)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, this.deniedPerms.get(0))) {
                PopWindowFragment popup = new PopWindowFragment();
                popup.initialise(
                        getString(R.string.denied_perms),
                        getString(R.string.attention),
                        "requestPermissionWithRational"
                );
                popup.show(getFragmentManager(), "ale");
            } else {
                this.requestPerms();
            }
        else {
            this.requestPerms();
        }
    }
    public String[] getRequiredPermsForApp() {
        return requiredPermsForApp;
    }
    /**
     * Holds the install views it is given and changes them in response to worker messages, so
     * those views are only touched on the thread that owns the handler.
     */
    public static class InstallMapHandler extends Handler {
        Button installMapButton;
        Resources resources;
        ProgressBar progressBar;
        ImageView imageViewInstalled;
        Button startGameButton;
        public InstallMapHandler(
                Button installMapButton,
                Resources resources,
                ProgressBar progressBar,
                ImageView imageViewInstalled,
                Button startGameButton
        )
        {
            super();
            this.installMapButton = installMapButton;
            this.resources = resources;
            this.progressBar = progressBar;
            this.imageViewInstalled = imageViewInstalled;
            this.startGameButton = startGameButton;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 121) {
                // Temporary scale until the first 122 message replaces the maximum with the entry
                // count.
                progressBar.setMax(100);
                progressBar.setProgress(1);
                installMapButton.setEnabled(false);
                installMapButton.setBackgroundColor(resources.getColor(R.color.colorPrimary));
                installMapButton.setText(R.string.loadingWait);
            }
            if (msg.what == 122) {
                progressBar.setMax(msg.arg1);
                progressBar.setProgress(msg.arg2);
            }

            if (msg.what == 123) {
                Toast.makeText(installMapButton.getContext(), R.string.install_failed, Toast.LENGTH_LONG).show();
            }

            // Done (124) and failed (123) both give the button back; only done shows the installed marks.
            if (msg.what == 124 || msg.what == 123) {
                installMapButton.setBackgroundColor(resources.getColor(R.color.buttonMainBg));
                installMapButton.setEnabled(true);
                installMapButton.setText(R.string.install_map);
                if (msg.what == 124) {
                    imageViewInstalled.setVisibility(View.VISIBLE);
                    startGameButton.setVisibility(View.VISIBLE);
                }
                // The bar is hidden on both outcomes; afterHandler shows it again for the next
                // run.
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Process result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Coming back from the app settings screen, which is opened with this request code, starts
        // extraction if the permission was granted there.
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            if (hasPermissions()) afterHandler();
        } else super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Make permission request
     */
    @Override
    public void requestPerms() {
        // Below API 23 there is no runtime request, so nothing is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(getRequiredPermsForApp(), MY_PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only if there is one result per required permission, the request code
        // is ours and no result is DENIED. Each DENIED name is recorded. For example, if the
        // single storage permission is denied, the flag ends false and the branch below shows
        // either a toast or the settings dialog. An empty result array, as from a cancelled
        // prompt, fails the length check, and with no recorded denial nothing is shown.
        boolean permsAllGranted = (grantResults.length == getRequiredPermsForApp().length);
        if (permsAllGranted) {
            if (requestCode == MY_PERMISSIONS_REQUEST) {
                for (int i = 0; i < grantResults.length; i++)
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        this.deniedPerms.add(permissions[i]);
                        permsAllGranted = false;
                    }
            } else {
                permsAllGranted = false;
            }
        }

        if (permsAllGranted) {
            this.afterHandler();
            // Cleared only after a full grant, so earlier denials still steer
            // requestPermissionWithRational until then.
            this.deniedPerms.clear();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.deniedPerms.size() > 0) {
                // When the system no longer offers a rationale, for example after the user chose
                // not to be asked again, the only route left is the settings screen.
                if (shouldShowRequestPermissionRationale(deniedPerms.get(0)))
                    Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
                else
                    this.showDialogRequestPermsFromSettings();
            }
        }
        // The superclass is called last, after this class has handled the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Optional custom dialog to ask user if he want to go settings for manual permission setup
     */
    @Override
    public void showDialogRequestPermsFromSettings() {
        PopWindowFragment popup = new PopWindowFragment();
        popup.initialise(
                getString(R.string.perms_from_settings),
                getString(R.string.attention),
                "showDialogRequestPermsFromSettings"
        );
        popup.show(getFragmentManager(), "ale");
    }
    /**
     * Обработчики событий для диалогового окна на основе класса AlertDialog
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String whois) {
        /**
         * Нажали "да" - отвечаем на запрос разрешений
         */
        if (whois.equals("requestPermissionWithRational")) {
            this.requestPerms();
        }

        if (whois.equals("showDialogRequestPermsFromSettings")) {
            // This opens this app's details page. Reusing MY_PERMISSIONS_REQUEST lets
            // onActivityResult resume the install when the user returns with the permission.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())
            );
            startActivityForResult(intent, MY_PERMISSIONS_REQUEST);
        }
        // Each branch compares the dialog's whois tag, so one answer runs at most one action; a
        // tag with no branch here, such as undefined, does nothing.
        if (whois.equals("dialogStartMcpe")) {
            startMCPE();
        }
        if (whois.equals("dialogSuccessInstall")) {
            goRateApp();
        }
    }

    /**
     * There is no branch for dialogStartMcpe, so declining that dialog only closes it.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog, String whois) {
        /**
         * Нажали "Нет" - на этой странице разрешения не получим - показываем Toast
         */
        if (whois.equals("requestPermissionWithRational")) {
            Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
        }

        if (whois.equals("showDialogRequestPermsFromSettings")) {
            Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();

        }

        if (whois.equals("dialogSuccessInstall")) {
            Toast.makeText(this, R.string.rate_negative, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts a share action in the menu that sends the app name and a Play Store link built from the
     * package name. If the provider cannot be found, the menu still shows but nothing is attached.
     * Returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        if (mShareActionProvider != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            appPackageName = getPackageName();
            String shareBody = getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + appPackageName;
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
            setShareIntent(intent);
        }
        return true;
    }

    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
}
