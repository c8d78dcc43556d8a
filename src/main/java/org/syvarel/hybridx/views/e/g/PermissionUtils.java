/*
 * Reports whether both external storage read and write permissions are granted, asking
 * EasyPermissions; if either is missing it gives false.
 */
package org.syvarel.hybridx.views.e.g;

import android.Manifest;
import android.content.Context;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionUtils {
    public static boolean hasStoragePermission(Context context) {
        return EasyPermissions.hasPermissions(context,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
