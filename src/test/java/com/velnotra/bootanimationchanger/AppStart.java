package com.velnotra.bootanimationchanger;

import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, on the device folder named by roottools.device (the
 * sample device unless told otherwise), and prints what the screen shows. Its name keeps it out of
 * the test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = MainActivityTest.launch();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + dialog.getTitleView().getText() + "\n" + dialog.getContentView().getText());
        System.out.println("\nLabel: " + activity.txt_backeduptext.getText());
        for (Button button : new Button[]{activity.btn_setbootanimation, activity.btn_backup, activity.btn_restoreBackup, activity.btn_support}) {
            System.out.println(button.getText() + ": " + (button.isEnabled() ? "enabled" : "disabled"));
        }
    }
}
