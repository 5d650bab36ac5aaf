/* Stand-in for TedPermission's PermissionListener (gun0912), whose old API no registry serves. */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
