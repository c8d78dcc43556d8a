/*
 * Holds the string resource for the storage permission tip.
 */
package app.socket;

import com.beijinqihuo.android.R;

public final class CommonStrings {
    public static final int storagePermissionTip = R.string.plugin_storage_permission_tip;
}
