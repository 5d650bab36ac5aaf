/*
 * Installs, backs up and restores the Android boot animation file on a rooted device, driving a
 * root shell from one activity. Start-up checks root access and probes three boot-animation
 * directories, then chains a location report and a BusyBox check, and the buttons are enabled from
 * what those probes find. An install goes from a bundled-animation choice through a resolution
 * choice to a background copy, or from the file chooser callback straight to a background copy.
 * Backup and restore run the same remount, copy and remount loop on each directory that holds
 * bootanimation.zip. Those background jobs and waitForResult share the success flag: each job
 * resets it first, and its final value picks the result dialog posted back on the UI thread.
 */
package com.velnotra.bootanimationchanger;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * Acts as the file chooser's callback, so onFileSelection receives the zip picked in setStage1.
 * Selections, the staged resolution lists and the success flag live in fields shared by the
 * dialogs and the background jobs.
 */
public class MainActivity extends AppCompatActivity implements FileChooserDialog.FileCallback {

    /**
     * Kept as fields because checkBackup and initRest enable or disable them after init has looked
     * them up.
     */
    Button btn_setbootanimation,btn_backup,btn_restoreBackup,btn_support;
    /**
     * Progress dialog for an install. It is created in the resolution callback or in
     * onFileSelection, and the install job's UI-thread report dismisses it.
     */
    MaterialDialog dialog_installing;
    /**
     * URL opened by the support button through newFacebookIntent.
     */
    String facebookPage = "https://www.facebook.com/exampledeveloper";
    /**
     * Directories probed for bootanimation.zip. Each ends in a slash so file names append
     * directly. Index i pairs with mountPath[i] and mountPathBusyBox[i], so the three arrays must
     * keep the same order and length.
     */
    String[] bootPath = new String[]{
            "/system/media/",
            "/data/local/",
            "/oem/media/"
    };
    /**
     * Mount points handed to the plain mount remount commands, one per bootPath entry.
     */
    String[] mountPath = new String[]{
            "/system",
            "/data",
            "/oem"
    };
    /**
     * The same mount points without the leading slash, used in the busybox remount form.
     */
    String[] mountPathBusyBox = new String[]{
            "system",
            "data",
            "oem"
    };
    /**
     * Shows whether a .bak backup exists, or that root is unavailable; checkBackup sets it.
     */
    TextView txt_backeduptext;
    /**
     * Indexes match the first entries of realNames. An asset name is prefix + "_" + resolution +
     * downloadType, for example stock_m_720.zip.
     */
    String[] downloadNames = new String[] { //Asset file name prefixes
            "stock_n", //Android Nougat
            "stock_m", //Android Marshmallow
            "stock_l", //Android Lollipop
            "samsung",
            "xperia_black"
    };

    /**
     * Extension used both for bundled asset names and for the staged copy in the files directory.
     */
    String downloadType = ".zip";

    /**
     * Choices for the first dialog. There is one more entry than downloadNames, so the last index,
     * 5, equals downloadNames.length and means pick a zip from storage.
     */
    String[] realNames = new String[] {
            "Android Stock (Nougat)",
            "Android Stock (Marshmallow)",
            "Android Stock (Lollipop)",
            "Samsung",
            "Xperia [Black eXistenZ]",
            "or choose from .zip file"
    };
    /**
     * Created in init and loaded only by requestNewInterstitial after a job reports its result.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Labels offered in the resolution dialog, paired by index with resolutionFilename.
     */
    String[] resolutionOptions = new String[] {
            "1440 x 2560",
            "1080 x 1920",
            "720 x 1280"
    };

    /**
     * Resolution parts of asset names, in the same order as resolutionOptions.
     */
    String[] resolutionFilename = new String[] {
            "1440",
            "1080",
            "720"
    };

    //Default selections for the choice dialogs
    int selectedAnimation = 0;
    /**
     * Index into availableRes and selectedRes, not into resolutionOptions. It persists between
     * installs, so the dialog can preselect the last choice.
     */
    int selectedResolution = 1;

    /**
     * Shared between a background job, waitForResult and the UI-thread report. Each job sets it
     * true before starting, and any failure only ever clears it.
     */
    boolean success = true;

    /**
     * Labels of the resolutions found in assets for the chosen animation; every selection in
     * setStage1 rebuilds it.
     */
    ArrayList<String> availableRes = new ArrayList<String>();
    /**
     * Resolution suffixes parallel to availableRes, so selectedRes.get(selectedResolution) gives
     * the suffix of the label the user picked.
     */
    ArrayList<String> selectedRes = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //Set debug mode
        RootTools.debugMode = true;
        //Init app
        init();
    }

    /**
     * Wires the buttons, then runs checkBackup before initRest. On a device without root access,
     * initRest disables every button, and because it runs last this wins over checkBackup. Ads are
     * set up after these checks.
     */
    void init(){
        //Init/assign buttons
        btn_setbootanimation = findViewById(R.id.btn_setanimation);
        btn_setbootanimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing unless root access is granted. The storage permission must be
                // granted before the animation dialogs open, because the zip chooser browses
                // external storage.
                if(RootTools.isAccessGiven()) {
                    new TedPermission(MainActivity.this).setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            setStage1();
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                            // The denied permissions are shown in their list toString form.
                            Toast.makeText(MainActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                        }
                    })
                            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .check();
                }
            }
        });
        btn_backup = findViewById(R.id.btn_backup);
        btn_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(RootTools.isAccessGiven()) {
                    runBackup(); //Run clone backup boot animation function
                }
            }
        });
        btn_restoreBackup = findViewById(R.id.btn_restorebackup);
        btn_restoreBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(RootTools.isAccessGiven()) {
                    runRestoreBackup(); //Run restore boot animation function
                }
            }
        });
        btn_support = findViewById(R.id.btn_support);
        btn_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the page in the external app when newFacebookIntent finds it enabled,
                // otherwise through any handler for the https URL.
                startActivity(newFacebookIntent(getPackageManager(), facebookPage));
            }
        });

        //Text view 'n stuff
        txt_backeduptext = findViewById(R.id.txt_backedup);
        // Sets the restore button, the backup button and the status text from the .bak and .zip
        // files currently present.
        checkBackup();

        //Initiate rest of the app
        initRest();
        // The ads SDK is initialised before the interstitial and banner are created and the banner
        // request is sent.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Builds a VIEW intent for url. When the package checked below is installed and enabled, the
     * URL is wrapped in that app's web-modal link instead. A missing package or a disabled one
     * leaves the plain parsed URL.
     */
    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Loads a new interstitial and shows it as soon as loading finishes, so each finished job can
     * bring up an ad. Only onAdLoaded is handled, so a failed load shows nothing.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInterstitialAd.show();
            }
        });
    }
    /**
     * First step of a bundled install: the user chooses an animation. It then either opens the zip
     * chooser, whose result arrives in onFileSelection, or lists the resolutions bundled for that
     * animation and, once one is chosen, shows the progress dialog and starts setStage2.
     */
    void setStage1(){

        new MaterialDialog.Builder(this)
                .title(R.string.coose_boot)
                .items(realNames)
                .itemsCallbackSingleChoice(selectedAnimation, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Remembered so the dialog preselects it next time. Both resolution lists
                        // are cleared so nothing from an earlier animation carries over.
                        selectedAnimation = which;
                        availableRes.clear();
                        selectedRes.clear();

                        // indexOf returns which here because the names are distinct. It equals
                        // downloadNames.length, 5, only for the last entry, the zip-file one.
                        if(Arrays.asList(realNames).indexOf(realNames[selectedAnimation]) == downloadNames.length) {
                            new FileChooserDialog.Builder(MainActivity.this)
                                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                                    .extensionsFilter(".zip")
                                    .goUpLabel("...")
                                    .show(MainActivity.this);
                        } else {
                            // Checks each resolution in resolutionFilename order, so the lists run
                            // largest first. For the first animation with stock_n_1080.zip and
                            // stock_n_720.zip in assets, availableRes becomes 1080 x 1920 and 720
                            // x 1280, and selectedRes becomes 1080 and 720.
                            for(String res : resolutionFilename) {
                                try {
                                    // Lists the asset root again on every pass; an IOException
                                    // skips only that resolution.
                                    if(Arrays.asList(getResources().getAssets().list("")).contains(downloadNames[selectedAnimation] + "_" + res + downloadType)){
                                        availableRes.add(resolutionOptions[Arrays.asList(resolutionFilename).indexOf(res)]);
                                        selectedRes.add(res);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // When no bundled file exists for this animation, only a toast appears
                            // and no install starts.
                            if(availableRes.isEmpty()) {
                                Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_SHORT).show();
                            } else {
                                // A remembered index from an earlier choice may point past this
                                // list. Forcing 0 then selects the first entry.
                                if(selectedResolution >= availableRes.size()) {
                                    selectedResolution = 0;
                                }
                                // Items come from availableRes in list order, so which in the
                                // callback indexes both parallel lists.
                                new MaterialDialog.Builder(MainActivity.this)
                                        .title(R.string.chooseres)
                                        .items(availableRes.toArray(new String[availableRes.size()]))
                                        .itemsCallbackSingleChoice(selectedResolution, new MaterialDialog.ListCallbackSingleChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                // Stored before setStage2 runs, because setStage2
                                                // reads it from its background thread to build the
                                                // asset name.
                                                selectedResolution = which;

                                                //Show loader
                                                dialog_installing = new MaterialDialog.Builder(MainActivity.this)
                                                        .content("Installing bootanimation,\nPlease standby...")
                                                        .progress(true, 0)
                                                        .cancelable(false)
                                                        .show();
                                                // The non-cancelable progress dialog is created
                                                // first so the job's final report can find and
                                                // dismiss it.
                                                setStage2();

                                                return true;
                                            }
                                        })
                                        .positiveText(R.string.ok_text)
                                        .negativeText(R.string.cancel_txt)
                                        .cancelable(false)
                                        .show();
                            }
                        }
                        // Returning true tells the dialog to accept the chosen item.
                        return true;
                    }
                })
                .positiveText(R.string.ok_text)
                .negativeText(R.string.cancel_txt)
                .cancelable(false)
                .show();

    }

    /**
     * Stages the chosen asset in the app's files directory, then copies it with root over every
     * existing bootanimation.zip in bootPath. It reads selectedAnimation, selectedRes and
     * selectedResolution as set by setStage1. Whatever happens, it ends by posting the result
     * dialog to the UI thread.
     */
    void setStage2(){

        // Reset before the job starts; waitForResult and the catch blocks can only clear it.
        success = true;
        // The shell commands block while waitForResult polls, so they run on the AsyncTask pool
        // rather than on the UI thread.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    //Directory
                    File folder = new File(getFilesDir() + "/bootanimation");
                    // mkdir creates only this one level under the files directory, which already
                    // exists; its result is not checked.
                    if(!folder.exists()) {
                        //Create folder
                        folder.mkdir();
                    }

                    try {

                        // Builds the asset name, for example stock_n_1080.zip, and writes it over
                        // files/bootanimation/bootanimation.zip, a path the root shell can read.
                        copyFileFromAssets(MainActivity.this, downloadNames[selectedAnimation] + "_" + selectedRes.get(selectedResolution) + downloadType, getFilesDir() + "/bootanimation/bootanimation" + downloadType);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Without a fresh staged copy there is nothing to install.
                        success = false;
                        // Returning from inside the outer try still runs its finally, so the
                        // failure dialog is still shown.
                        return;
                    }


                    // Only directories that already hold bootanimation.zip are written. When none
                    // does, the loop does nothing and success stays true.
                    for (String path : bootPath) {

                        // indexOf gives this path's position, so the matching mount names come
                        // from the parallel arrays; for example, /data/local/ gives data and
                        // /data.
                        String busyMount = mountPathBusyBox[Arrays.asList(bootPath).indexOf(path)];
                        String Mount = mountPath[Arrays.asList(bootPath).indexOf(path)];

                        //Does bootAnimation exist?
                        if (RootTools.exists(path + "bootanimation.zip")) {

                            //Install
                            String[] commands = new String[]{
                                    "busybox mount -o rw,remount " + busyMount,
                                    "mount -o remount rw " + Mount,
                                    "cp " + getFilesDir() + "/bootanimation/bootanimation" + downloadType + " " + path + "bootanimation.zip",
                                    "chmod 644 " + path + "bootanimation.zip",
                                    "busybox mount -o ro,remount " + busyMount,
                                    "mount -o remount ro " + Mount
                            };

                            // Each command is sent separately and waited for before the next. The
                            // read-write remount therefore completes before cp and chmod, and
                            // read-only is restored last.
                            for (String item : commands) {
                                // Every command gets the id 0; each one is tracked through its own
                                // Command object.
                                Command command = new Command(0, new String[]{item});
                                // getShell(true) asks for the root shell. A refused or timed-out
                                // shell throws into the catch below and stops the remaining
                                // commands.
                                RootTools.getShell(true).add(command);
                                waitForResult(command, item);
                            }
                        }
                    }
                } catch (IOException | TimeoutException | RootDeniedException e) {
                    e.printStackTrace();
                    // Any of these exceptions ends the remaining commands and marks the run
                    // failed.
                    success = false;
                } finally {
                    //Report result on UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is closed before the result appears; the null
                            // check covers a job started without one.
                            if (dialog_installing != null) {
                                if(dialog_installing.isShowing()) {
                                    dialog_installing.dismiss();
                                }
                            }
                            // Requests an ad before the result dialog; the ad shows whenever it
                            // loads, independently of that dialog.
                            requestNewInterstitial();
                            // This runnable is posted from the job's finally, so the flag it reads
                            // is final for the run.
                            if (success) {
                                new MaterialDialog.Builder(MainActivity.this)
                                        .title("Success")
                                        .content("Successfully installed boot animation!\nRestart is required, restart now?")
                                        .positiveText(R.string.ok_text)
                                        .negativeText(R.string.no_text)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                //Restart
                                                Command command = new Command(0, new String[]{"reboot"});
                                                try {
                                                    // The reboot is queued on the root shell without
                                                    // waiting; a failure to obtain the shell is only
                                                    // printed.
                                                    RootTools.getShell(true).add(command);
                                                } catch (IOException | TimeoutException | RootDeniedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .cancelable(false)
                                        .show();
                            } else {
                                // The failure text allows for partial success, because some
                                // commands may have run before a failure cleared the flag.
                                new MaterialDialog.Builder(MainActivity.this)
                                        .title("Ops")
                                        .content("Something went wrong!\nThe installation might have succeeded anyway, restart now?")
                                        .positiveText(R.string.ok_text)
                                        .negativeText(R.string.cancel_txt)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // This path restarts through the RootTools helper
                                                // instead of queueing a reboot command.
                                                RootTools.restartAndroid();
                                            }
                                        })
                                        .cancelable(false)
                                        .show();
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Moves each bootanimation.bak over bootanimation.zip in every bootPath directory that holds a
     * .zip, so the backup file is consumed and checkBackup afterwards sees it gone. It runs on the
     * AsyncTask pool and reports on the UI thread, like setStage2.
     */
    void runRestoreBackup(){

        success = true;

        // Declared final so the UI-thread runnable can dismiss this same dialog.
        final MaterialDialog loader = new MaterialDialog.Builder(this)
                .content("Backing up,\nPlease standby...")
                .progress(true, 0)
                .cancelable(false)
                .show();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    for (String path : bootPath) {

                        String busyMount = mountPathBusyBox[Arrays.asList(bootPath).indexOf(path)];
                        String Mount = mountPath[Arrays.asList(bootPath).indexOf(path)];

                        //Does bootAnimation exist?
                        if (RootTools.exists(path + "bootanimation.zip")) {

                            //Restore
                            String[] commands = new String[]{
                                    "busybox mount -o rw,remount " + busyMount,
                                    "mount -o remount rw " + Mount,
                                    "mv " + path + "bootanimation.bak" + " " + path + "bootanimation.zip",
                                    "chmod 644 " + path + "bootanimation.zip",
                                    "busybox mount -o ro,remount " + busyMount,
                                    "mount -o remount ro " + Mount
                            };

                            // A failing mv, for instance in a directory that has a .zip but no
                            // .bak, clears success through waitForResult; chmod is also checked.
                            for (String item : commands) {
                                Command command = new Command(0, new String[]{item});
                                RootTools.getShell(true).add(command);
                                waitForResult(command, item);
                            }
                        }
                    }
                } catch (IOException | TimeoutException | RootDeniedException e) {
                    e.printStackTrace();
                    success = false;
                } finally {
                    //Update checkbackup on UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loader != null) {
                                if(loader.isShowing()) {
                                    loader.dismiss();
                                }
                            }
                            requestNewInterstitial();

                            if (success) {
                                new MaterialDialog.Builder(MainActivity.this)
                                        .title("Success")
                                        .content("Successfully restored backup")
                                        .positiveText(R.string.ok_text)
                                        .cancelable(false)
                                        .show();
                            } else {
                                Toast.makeText(MainActivity.this, "Something went wrong :(", Toast.LENGTH_LONG).show();
                            }

                            // Refreshes the buttons and status text from the files now present,
                            // whether or not the restore succeeded.
                            checkBackup();
                        }
                    });
                }

            }
        });

    }

    /**
     * Copies bootanimation.zip to bootanimation.bak beside it in each bootPath directory that has
     * one, so an existing .bak there is replaced. No chmod follows. The result is reported on the
     * UI thread, then checkBackup re-reads the files so the restore button can turn on.
     */
    void runBackup(){

        success = true;

        final MaterialDialog loader = new MaterialDialog.Builder(MainActivity.this)
                .content("Backing up,\nPlease standby...")
                .progress(true, 0)
                .cancelable(false)
                .show();


        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    for (String path : bootPath) {

                        String busyMount = mountPathBusyBox[Arrays.asList(bootPath).indexOf(path)];
                        String Mount = mountPath[Arrays.asList(bootPath).indexOf(path)];

                        //Does bootAnimation exist?
                        if (RootTools.exists(path + "bootanimation.zip")) {

                            //Backup
                            String[] commands = new String[]{
                                    "busybox mount -o rw,remount " + busyMount,
                                    "mount -o remount rw " + Mount,
                                    "cp " + path + "bootanimation.zip" + " " + path + "bootanimation.bak",
                                    "busybox mount -o ro,remount " + busyMount,
                                    "mount -o remount ro " + Mount
                            };

                            // Same sequential send-and-wait as the install loop; here only the cp
                            // exit code can clear success.
                            for (String item : commands) {
                                Command command = new Command(0, new String[]{item});
                                RootTools.getShell(true).add(command);
                                waitForResult(command, item);
                            }
                        }
                    }
                } catch (IOException | TimeoutException | RootDeniedException e) {
                    e.printStackTrace();
                    success = false;
                } finally {
                    //Update checkbackup on UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(loader != null) {
                                if(loader.isShowing()) {
                                    loader.dismiss();
                                }
                            }

                            requestNewInterstitial();
                            if (success) {
                                new MaterialDialog.Builder(MainActivity.this)
                                        .title("Success")
                                        .content("Successfully backed up bootanimations")
                                        .positiveText(R.string.ok_text)
                                        .cancelable(false)
                                        .show();
                            } else {
                                Toast.makeText(MainActivity.this, "Something went wrong :(", Toast.LENGTH_LONG).show();
                            }

                            // Runs after every backup, so a new .bak enables the restore button
                            // right away.
                            checkBackup();
                        }
                    });
                }

            }
        });
    }

    /**
     * The root shell runs commands on its own thread, so this waits for one to finish. A failed cp,
     * mv or chmod clears success. Only one of the two remount forms has to work, so theirs are not
     * checked.
     */
    void waitForResult(Command command, String item) {
        // Busy-waits in 10 ms steps with no upper bound, so it must be called only from a
        // background thread. A command that never finishes blocks that thread.
        while (!command.isFinished()) {
            SystemClock.sleep(10);
        }
        // Prefix test: cp, mv and chmod lines are checked, while both remount forms start with
        // mount or busybox and are skipped. For example, a failing busybox remount on a device
        // without BusyBox leaves success unchanged.
        if (command.getExitCode() != 0 && !item.startsWith("mount") && !item.startsWith("busybox")) {
            success = false;
        }
    }

    /**
     * Scans every bootPath directory for .bak and .zip files through root checks. A single .bak
     * anywhere enables restore, and a single .zip anywhere enables backup. The root check runs
     * last, so its message replaces the backup text.
     */
    void checkBackup(){

        boolean foundBK = false;
        boolean foundNormal = false;

        for (String path : bootPath) {

            //Found original animation?
            if (RootTools.exists(path + "bootanimation.bak")) {
                foundBK = true;
            }

            if (RootTools.exists(path + "bootanimation.zip")) {
                foundNormal = true;
            }
        }
        if(foundBK){
            btn_restoreBackup.setEnabled(true);
            txt_backeduptext.setText(R.string.bk_found);
            txt_backeduptext.setTextColor(getResources().getColor(R.color.color_Backed));
        } else {
            btn_restoreBackup.setEnabled(false);
            txt_backeduptext.setText(R.string.bk_notfound);
            txt_backeduptext.setTextColor(getResources().getColor(R.color.color_NotBacked));
        }
        if(foundNormal){
            btn_backup.setEnabled(true);
        } else {
            btn_backup.setEnabled(false);
        }

        // Overrides the status text set above but leaves the buttons' state as it was.
        if(!RootTools.isRootAvailable()){
            txt_backeduptext.setText(R.string.no_root);
            txt_backeduptext.setTextColor(getResources().getColor(R.color.color_NotBacked));
        }

    }

    /**
     * Start-up chain: with root access it goes on to lookForBootanimationLocation, first asking
     * for confirmation when the manufacturer name contains the string tested below. Without root
     * access it explains rooting and disables all three buttons.
     */
    void initRest(){
        if(RootTools.isAccessGiven()) {
            //Root found
            //Detect if Samsung device
            if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                //Not samsung, proceed
                lookForBootanimationLocation();
            } else {
                //Samsung

                //Ask continue anyways?
                new MaterialDialog.Builder(this)
                        .content("Samsung device detected!\n\nIf you are running an AOSP ROM or want to try the app anyway, feel free to do so BUT PLEASE don't leave bad reviews then, it clearly states in the app description that it isn't made for Samsung devices.\n\nDo you want to try anyways?")
                        .positiveText(R.string.yes_text)
                        .negativeText(R.string.no_text)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Continuing runs the same location check used on other devices.
                                lookForBootanimationLocation();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            // Declining closes the activity.
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                //Exit app
                                finish();
                            }
                        })
                        .cancelable(false)
                        .show();

            }
        } else {
            //No root found

            //Ask to root device
            new MaterialDialog.Builder(this)
                    .title("Root not found")
                    .content("Root was NOT found! Please root your device to use this app.\n\nWhat is root?\n"+
                            "Root 'unlocks' your device so that apps like this one can modify system files. Since emojis are a part of the Android system, it is " +
                            "impossible to make this app work without root.\n\n" +
                            "Note: This app will NOT root your phone. Don't leave bad reviews because of this, it clearly states this in the description and in the title.\n\n" +
                            "How do I root my phone?\n" +
                            "Press 'How to root' below, it will take you to a webpage that will explain everything!\n\n" +
                            "If that is too hard, try searching on Google 'how to root " + getDeviceName() +
                            "'\n" +
                            "If you need more help, feel free to send me an email\n" +
                            "Thanks!")
                    .positiveText(R.string.ok_text)
                    .negativeText("How to root")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        // Opens the rooting guide URL through a plain VIEW intent.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.xda-developers.com/root/"));
                            startActivity(browserIntent);
                        }
                    })
                    .cancelable(false)
                    .show();

            // Disabled after the dialog so no root action can start. This runs after checkBackup
            // in init, so these states stay in place.
            btn_setbootanimation.setEnabled(false);
            btn_backup.setEnabled(false);
            btn_restoreBackup.setEnabled(false);
        }
    }

    /**
     * Builds a readable device name for the search hint. Manufacturer acme with model X1 gives
     * Acme X1. A model acme X1 already starts with the manufacturer, so only the capitalised
     * model, Acme X1, is returned. The prefix test is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and returns an empty string for null or empty input. A
     * string that already starts in upper case comes back unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Prompts only when RootTools reports no BusyBox, since the busybox remount commands then
     * fail; the plain mount form is still sent alongside them.
     */
    void checkBusybox(){
        //Check if user has busybox
        //otherwise we can't remount partitions
        if(!RootTools.isBusyboxAvailable()){
            //Ask user to install busybox
            new MaterialDialog.Builder(this)
                    .title("BusyBox is not installed")
                    .content("BusyBox is NOT installed.\nThis application will not work correctly without it.")
                    .positiveText("INSTALL BUSYBOX")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            try {
                                // Tries the store app's market search first and falls back to the
                                // store's web search when no activity handles that scheme.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=busybox")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/search?q=busybox")));
                            }
                        }
                    })
                    .negativeText("NO")
                    .cancelable(false)
                    .show();

        }
    }
    /**
     * Reports which bootPath directories hold bootanimation.zip, one per line. On OK it continues
     * the start-up chain with checkBusybox.
     */
    void lookForBootanimationLocation(){

        String title = "Bootanimation Found";
        String content = "Found bootanimation at";

        boolean foundPaths = false;

        for (String path : bootPath) {
            //Does bootAnimation exist?
            if (RootTools.exists(path + "bootanimation.zip")) {
                content += "\n" + path;
                foundPaths = true;
            }
        }
        // The note is appended whether or not anything was found, but a failed search replaces the
        // whole content below.
        content += "\n\nPlease note:\nThis app is meant to simplify the process of installing your OWN animations. That animations provided are ONLY there in case you want stock animation.\nThank you!";

        // With no hits, both title and content are replaced, which drops the note.
        if(!foundPaths){
            title = "Bootanimation NOT found";
            content = "Didn't find bootanimation at default locations";
        }

        new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .positiveText(R.string.ok_text)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        //Check busybox
                        checkBusybox();
                    }
                })
                .cancelable(false)
                .show();
        
    }

    /**
     * Copies one asset to a file path, replacing any existing file. Errors inside are printed and
     * rethrown, and both streams are closed quietly.
     */
    public static void copyFileFromAssets(Context context, String strAssetsFileName, String strDestinationFileName) throws Exception {

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // The asset name is relative to the assets root, for example stock_n_1080.zip. Opening
            // throws if the asset is missing, which setStage2 turns into a failed run.
            inputStream = context.getAssets().open(strAssetsFileName);
            outputStream = new FileOutputStream(new File(strDestinationFileName));

            int read = 0;
            // 1 KiB buffer; each pass writes exactly the bytes read, so a short last read is not
            // padded.
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Receives the zip chosen in setStage1's file chooser. After confirmation, it copies the file
     * with root straight from its own path over every existing bootanimation.zip, without staging
     * it in the files directory. The flow matches setStage2 except for that source path and the
     * missing interstitial request.
     */
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull final File file) {
        new MaterialDialog.Builder(MainActivity.this)
                .title("Are you sure?")
                .content("This will install '" + file.getName() + "'\nAre you sure?")
                .positiveText(R.string.ok_text)
                .negativeText(R.string.cancel_txt)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // Shown before the job so the job's report can dismiss it.
                        dialog_installing = new MaterialDialog.Builder(MainActivity.this)
                                .content("Installing bootanimation,\nPlease standby...")
                                .progress(true, 0)
                                .cancelable(false)
                                .show();


                        // Reset here because the field may still hold a failure from an earlier
                        // run.
                        success = true;
                        AsyncTask.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {

                                    // In the cp command below, each quote in the chosen path is
                                    // closed, escaped and reopened, so /sdcard/it's.zip reaches
                                    // the shell as '/sdcard/it'\''s.zip'.
                                    for (String path : bootPath) {

                                        String busyMount = mountPathBusyBox[Arrays.asList(bootPath).indexOf(path)];
                                        String Mount = mountPath[Arrays.asList(bootPath).indexOf(path)];

                                        //Does bootAnimation exist?
                                        if (RootTools.exists(path + "bootanimation.zip")) {

                                            //Install; the chosen path is single-quoted for the shell
                                            String[] commands = new String[]{
                                                    "busybox mount -o rw,remount " + busyMount,
                                                    "mount -o remount rw " + Mount,
                                                    "cp '" + file.getAbsolutePath().replace("'", "'\\''") + "' " + path + "bootanimation.zip",
                                                    "chmod 644 " + path + "bootanimation.zip",
                                                    "busybox mount -o ro,remount " + busyMount,
                                                    "mount -o remount ro " + Mount
                                            };

                                            // Sequential send-and-wait. cp here reads straight
                                            // from the chosen file, and its exit code decides
                                            // success together with chmod.
                                            for (String item : commands) {
                                                Command command = new Command(0, new String[]{item});
                                                RootTools.getShell(true).add(command);
                                                waitForResult(command, item);
                                            }
                                        }
                                    }
                                } catch (IOException | TimeoutException | RootDeniedException e) {
                                    e.printStackTrace();
                                    success = false;
                                } finally {
                                    //Report result on UI thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dialog_installing != null) {
                                                if(dialog_installing.isShowing()) {
                                                    dialog_installing.dismiss();
                                                }
                                            }
                                            if (success) {
                                                new MaterialDialog.Builder(MainActivity.this)
                                                        .title("Success")
                                                        .content("Successfully installed boot animation!\nRestart is required, restart now?")
                                                        .positiveText(R.string.ok_text)
                                                        .negativeText(R.string.no_text)
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                //Restart
                                                                Command command = new Command(0, new String[]{"reboot"});
                                                                try {
                                                                    RootTools.getShell(true).add(command);
                                                                } catch (IOException | TimeoutException | RootDeniedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        })
                                                        .cancelable(false)
                                                        .show();
                                            } else {
                                                new MaterialDialog.Builder(MainActivity.this)
                                                        .title("Ops")
                                                        .content("Something went wrong!\nThe installation might have succeeded anyway, restart now?")
                                                        .positiveText(R.string.ok_text)
                                                        .negativeText(R.string.cancel_txt)
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                RootTools.restartAndroid();
                                                            }
                                                        })
                                                        .cancelable(false)
                                                        .show();
                                            }
                                        }
                                    });
                                }

                            }
                        });
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Dismissing the chooser starts nothing. selectedAnimation stays on the zip-file entry, so the
     * next setStage1 preselects it.
     */
    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
        // cancel pressed or canceled
    }
}
