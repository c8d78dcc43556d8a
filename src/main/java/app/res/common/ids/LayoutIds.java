/*
 * Layout constants for the shared confirm and tip dialogs and for one row of a permission list.
 */
package app.res.common.ids;

import com.beijinqihuo.android.R;

/**
 * 通用对话框布局
 */
public final class LayoutIds {
    public static final int confirmDialog = R.layout.fm_confirm_dialog;
    public static final int tipDialog = R.layout.fm_tip_dialog;
    public static final int permissionItem = R.layout.fm_permission_item;
}
