/*
 * Stand-in for RootTools (com.stericson), which no registry serves. The rooted phone is a device and is
 * not rebuilt: the folder named by the system property roottools.device stands for its file system,
 * and its superuser allows every request.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootTools {

    public static boolean debugMode = false;

    /** A device path such as /system/media/bootanimation.zip, inside the device folder. */
    public static File onDevice(String path) {
        return new File(System.getProperty("roottools.device"), path);
    }

    private static boolean holds(String binary) {
        return onDevice("/system/xbin/" + binary).exists() || onDevice("/system/bin/" + binary).exists();
    }

    public static boolean isRootAvailable() {
        return holds("su");
    }

    public static boolean isAccessGiven() {
        return isRootAvailable();
    }

    public static boolean isBusyboxAvailable() {
        return holds("busybox");
    }

    public static boolean exists(String path) {
        return onDevice(path).exists();
    }

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (root && !isAccessGiven()) {
            throw new RootDeniedException("Root Access Denied");
        }
        return new Shell();
    }

    public static void restartAndroid() {
        try {
            getShell(true).add(new Command(0, "reboot"));
        } catch (IOException | TimeoutException | RootDeniedException e) {
            e.printStackTrace();
        }
    }
}
