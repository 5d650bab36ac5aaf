/*
 * Runs the app's launcher activity under Robolectric against a fresh temporary folder that stands
 * for the phone's file system, pointed to by the roottools.device property before each launch. The
 * helpers seed that folder with owner-only files. They drive whichever MaterialDialog was shown
 * last by pressing its buttons or selecting list items, and they run the main looper so that
 * posted work completes. settle polls while a progress dialog is up, so that background install,
 * backup and restore tasks can report back before the assertions check installed bytes, file
 * modes, dialog titles, toasts and started intents.
 */
package com.velnotra.bootanimationchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

/** Each test runs the app on a device folder of its own: su, busybox and /system/media/bootanimation.zip. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder device = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void sampleDevice() throws IOException {
        // RootTools reads this property on every path lookup, so it must be set before the
        // activity starts probing for su, busybox and the zip.
        System.setProperty("roottools.device", device.getRoot().getPath());
        // Empty files are enough, because only the existence of su and busybox under system/xbin
        // or system/bin is checked.
        put("system/xbin/su", "");
        put("system/xbin/busybox", "");
        // The content "old" lets a test tell afterwards whether the zip was replaced or left
        // alone.
        put("system/media/bootanimation.zip", "old");
    }

    /** Starts the activity that the manifest's launcher intent names, and lets the main looper settle. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Taking the class from the launch intent, instead of naming MainActivity, also checks
        // that the manifest's launcher is this activity, because the cast below throws
        // ClassCastException otherwise.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
            // Idling after setup runs the work that start-up posted to the main looper, so the
            // screen is complete before a test reads it.
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so that launch need not declare the exception, which is also why
            // AppStart can call it.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File file(String path) {
        return new File(device.getRoot(), path);
    }

    private void put(String path, String content) throws IOException {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), content.getBytes());
        // Owner-only mode here means assertInstalled can only pass if the install really changed
        // the file to rw-r--r--.
        Files.setPosixFilePermissions(file(path).toPath(), PosixFilePermissions.fromString("rw-------"));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()));
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            byte[] bytes = new byte[in.available()];
            // readFully fills exactly the array's length, which was taken from available(), and
            // throws EOFException if the stream ends first.
            new DataInputStream(in).readFully(bytes);
            return bytes;
        }
    }

    private static MaterialDialog dialog() {
        // Whatever dialog was shown last, from any code. The cast fails if that dialog is the
        // plain AlertDialog shown for a denied permission.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        return dialog().getTitleView().getText().toString();
    }

    private static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        // The click runs its listener right away; idling then runs whatever that listener posted,
        // such as the next dialog.
        idle();
    }

    private static void choose(int index) {
        // Sets the single-choice selection that POSITIVE then confirms; the indices follow the
        // order of the chooser's list.
        dialog().setSelectedIndex(index);
        press(DialogAction.POSITIVE);
    }

    /** Waits for the background task behind the progress dialog to report on the main thread. */
    private static void settle() throws InterruptedException {
        // The loop stops once a result dialog without a progress bar has replaced the progress
        // dialog, or after 500 rounds of 10 ms, about 5 s. If it times out, the test's own
        // assertions report the failure.
        for (int i = 0; i < 500 && dialog().isShowing() && dialog().getProgressBar() != null; i++) {
            Thread.sleep(10);
            idle();
        }
        // One more idle runs a report that was posted after the last check.
        idle();
    }

    private Uri started() {
        // This takes the oldest started intent not yet read; if nothing was started, the call on
        // null throws.
        return shadowOf(app).getNextStartedActivity().getData();
    }

    private void assertInstalled(String path, byte[] content) throws IOException {
        assertArrayEquals(content, Files.readAllBytes(file(path).toPath()));
        // rw-r--r-- is octal 644, the mode the install sets.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file(path).toPath())));
    }

    @Test
    public void startWithRootNamesEachLocation() throws IOException {
        // A second location makes the dialog list both paths, /system first, each on its own line,
        // followed by a blank line.
        put("oem/media/bootanimation.zip", "old");
        launch();
        assertEquals("Bootanimation Found", title());
        String content = dialog().getContentView().getText().toString();
        assertTrue(content.startsWith("Found bootanimation at\n/system/media/\n/oem/media/\n\n"));
        press(DialogAction.POSITIVE);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void startWithoutZipSaysNotFound() {
        file("system/media/bootanimation.zip").delete();
        launch();
        assertEquals("Bootanimation NOT found", title());
    }

    @Test
    public void startWithoutRoot() {
        // Without su, the activity disables the three root buttons, and NEGATIVE opens the root
        // guide page.
        file("system/xbin/su").delete();
        MainActivity activity = launch();
        assertEquals("Root not found", title());
        assertFalse(activity.btn_setbootanimation.isEnabled());
        assertFalse(activity.btn_backup.isEnabled());
        assertFalse(activity.btn_restoreBackup.isEnabled());
        assertEquals(app.getString(R.string.no_root), activity.txt_backeduptext.getText().toString());
        press(DialogAction.NEGATIVE);
        assertEquals("https://www.xda-developers.com/root/", started().toString());
    }

    @Test
    public void samsungConfirmsFirst() {
        // The manufacturer is set before launch, so the warning comes before the found dialog. The
        // second launch checks that NEGATIVE on the warning finishes the activity.
        ShadowBuild.setManufacturer("SAMSUNG");
        launch();
        assertTrue(dialog().getContentView().getText().toString().startsWith("Samsung device detected!"));
        press(DialogAction.POSITIVE);
        assertEquals("Bootanimation Found", title());
        MainActivity activity = launch();
        press(DialogAction.NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void busyboxMissingOffersTheStore() {
        file("system/xbin/busybox").delete();
        launch();
        // The first POSITIVE dismisses the found dialog, after which the missing busybox is
        // reported. The second POSITIVE opens the store search.
        press(DialogAction.POSITIVE);
        assertEquals("BusyBox is not installed", title());
        press(DialogAction.POSITIVE);
        assertEquals("market://search?q=busybox", started().toString());
    }

    @Test
    public void storeFallsBackToTheWebPage() {
        file("system/xbin/busybox").delete();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=busybox"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With activity checking on, an intent that nothing resolves makes startActivity fail.
        // Only the web search is registered here, so the market link fails and the app falls back
        // to the web page.
        shadowOf(app).checkActivities(true);
        launch();
        press(DialogAction.POSITIVE);
        press(DialogAction.POSITIVE);
        assertEquals(web.getData(), started());
    }

    @Test
    public void backupLabelFollowsTheFiles() throws IOException {
        // With a backup in data/local but no zip, the label reports the backup, restore is enabled
        // and backup is disabled.
        file("system/media/bootanimation.zip").delete();
        put("data/local/bootanimation.bak", "bak");
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.bk_found), activity.txt_backeduptext.getText().toString());
        assertEquals(app.getColor(R.color.color_Backed), activity.txt_backeduptext.getCurrentTextColor());
        assertTrue(activity.btn_restoreBackup.isEnabled());
        assertFalse(activity.btn_backup.isEnabled());
    }

    @Test
    public void installBundledAnimation() throws Exception {
        put("oem/media/bootanimation.zip", "old");
        // Granting the permission lets the permission check report success, so the animation
        // chooser opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch().btn_setbootanimation.performClick();
        assertEquals(app.getString(R.string.coose_boot), title());
        choose(0);
        assertEquals(Arrays.asList("1440 x 2560", "1080 x 1920", "720 x 1280"), dialog().getItems());
        press(DialogAction.POSITIVE);
        settle();
        assertInstalled("system/media/bootanimation.zip", asset("stock_n_1080.zip"));
        assertInstalled("oem/media/bootanimation.zip", asset("stock_n_1080.zip"));
        // Staging leaves no copy behind in data/local.
        assertFalse(file("data/local/bootanimation.zip").exists());
        assertEquals("Success", title());
        press(DialogAction.POSITIVE);
        // The reboot is only logged by the root shell, so this log line is the only sign that the
        // reboot ran.
        assertTrue(ShadowLog.getLogsForTag("RootShell").stream().anyMatch(log -> log.msg.equals("reboot -> device restarts")));
        // An asset that can't be copied is reported to the caller, so that nothing stale is installed.
        assertThrows(IOException.class, () -> MainActivity.copyFileFromAssets(app, "stock_n_480.zip", new File(app.getFilesDir(), "staged.zip").getPath()));
    }

    @Test
    public void singleResolutionIsForced() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch().btn_setbootanimation.performClick();
        // Entry 3 offers a single resolution, so its list has one item.
        choose(3);
        assertEquals(Arrays.asList("1080 x 1920"), dialog().getItems());
        press(DialogAction.POSITIVE);
        settle();
        assertInstalled("system/media/bootanimation.zip", asset("samsung_1080.zip"));
    }

    @Test
    public void refusedPermissionStopsTheInstall() {
        // With no permission granted, a toast lists the denied permission and the denied-message
        // AlertDialog stays open, so the install chooser never opens.
        launch().btn_setbootanimation.performClick();
        idle();
        assertEquals("Permission Denied\n[android.permission.WRITE_EXTERNAL_STORAGE]", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void rootRefusedDuringTheInstall() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch().btn_setbootanimation.performClick();
        choose(0);
        // su disappears after the choice but before the confirmation, so root is refused inside
        // the background task and the old zip stays in place.
        file("system/xbin/su").delete();
        press(DialogAction.POSITIVE);
        settle();
        assertEquals("Ops", title());
        assertEquals("old", read("system/media/bootanimation.zip"));
    }

    @Test
    public void installFromZipFile() throws Exception {
        // The apostrophe must survive the shell's word splitting, which honours single quotes and
        // backslashes; an unescaped quote would make the copy line fail.
        File picked = new File(Environment.getExternalStorageDirectory(), "it's.zip");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "picked".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        pickZip(activity, "it's.zip");
        assertEquals("Are you sure?", title());
        press(DialogAction.POSITIVE);
        settle();
        assertInstalled("system/media/bootanimation.zip", "picked".getBytes());
        assertEquals("Success", title());
        press(DialogAction.NEGATIVE);
        // A file that is gone when the install is confirmed can't be copied, and that is reported.
        pickZip(activity, "it's.zip");
        // The file is deleted after it was picked but before the install is confirmed.
        picked.delete();
        press(DialogAction.POSITIVE);
        settle();
        assertEquals("Ops", title());
    }

    private static void pickZip(MainActivity activity, String name) {
        activity.btn_setbootanimation.performClick();
        // Entry 5 opens the file chooser fragment. Each fragment is cast to FileChooserDialog,
        // which assumes the chooser is the only fragment present.
        choose(5);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            ((FileChooserDialog) fragment).onSelection(dialog(), null, dialog().getItems().indexOf(name), name);
        }
        // Calling onSelection directly stands in for a tap on the item whose position matches the
        // name; idling shows the confirmation that follows.
        idle();
    }

    @Test
    public void backup() throws Exception {
        MainActivity activity = launch();
        activity.btn_backup.performClick();
        settle();
        assertEquals("old", read("system/media/bootanimation.bak"));
        assertEquals("Success", title());
        assertEquals(app.getString(R.string.bk_found), activity.txt_backeduptext.getText().toString());
    }

    @Test
    public void restoreMovesEachBackupBack() throws Exception {
        // Each location has its own .bak. Restore moves each one over its zip, so the .bak files
        // are gone afterwards.
        put("system/media/bootanimation.bak", "bak");
        put("oem/media/bootanimation.zip", "old");
        put("oem/media/bootanimation.bak", "oem bak");
        MainActivity activity = launch();
        activity.btn_restoreBackup.performClick();
        settle();
        assertInstalled("system/media/bootanimation.zip", "bak".getBytes());
        assertInstalled("oem/media/bootanimation.zip", "oem bak".getBytes());
        assertFalse(file("system/media/bootanimation.bak").exists());
        assertEquals("Success", title());
        assertEquals(app.getString(R.string.bk_notfound), activity.txt_backeduptext.getText().toString());
        assertFalse(activity.btn_restoreBackup.isEnabled());
        // A location with a zip but no backup of its own can't be restored, and that is reported.
        put("system/media/bootanimation.bak", "bak");
        launch().btn_restoreBackup.performClick();
        settle();
        assertEquals("Something went wrong :(", ShadowToast.getTextOfLatestToast());
        assertEquals("oem bak", read("oem/media/bootanimation.zip"));
    }

    @Test
    public void supportOpensTheFacebookApp() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        launch().btn_support.performClick();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/exampledeveloper", started().toString());
    }

    @Test
    public void facebookIntentKeepsTheUrlWithoutAnEnabledApp() {
        PackageManager pm = app.getPackageManager();
        String url = "https://www.facebook.com/exampledeveloper";
        // With the app absent, and again once it is installed but disabled, the intent keeps the
        // plain web URL.
        assertEquals(url, MainActivity.newFacebookIntent(pm, url).getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(pm).installPackage(facebook);
        pm.setApplicationEnabledSetting(facebook.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertEquals(url, MainActivity.newFacebookIntent(pm, url).getDataString());
    }

    @Test
    public void interstitialShownAfterATask() throws Exception {
        MainActivity activity = launch();
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        final int[] shown = {0};
        // Overriding show counts the calls; a finished backup should show the interstitial exactly
        // once.
        activity.mInterstitialAd = new InterstitialAd(activity) {
            @Override
            public void show() {
                shown[0]++;
            }
        };
        activity.btn_backup.performClick();
        settle();
        assertEquals(1, shown[0]);
    }

    @Test
    public void deviceNameAvoidsRepeatingTheManufacturer() {
        MainActivity activity = launch();
        ShadowBuild.setManufacturer("foo");
        ShadowBuild.setModel("Bar");
        // The manufacturer "foo" gets a capital F and is joined to the model "Bar".
        assertEquals("Foo Bar", activity.getDeviceName());
        ShadowBuild.setManufacturer("Foo");
        ShadowBuild.setModel("Foo 5");
        // The model "Foo 5" already starts with "Foo", so it is returned alone.
        assertEquals("Foo 5", activity.getDeviceName());
        ShadowBuild.setModel("foo 5");
        // "foo 5" does not match "Foo" with the same case, so the manufacturer is added in front.
        assertEquals("Foo foo 5", activity.getDeviceName());
    }
}
