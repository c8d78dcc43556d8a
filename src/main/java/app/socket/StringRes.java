/*
 * String resource constants for the permission settings flow: the success, failure and hint
 * messages, the go-to-settings and cancel labels, the permission label and a general tip.
 */
package app.socket;

import com.beijinqihuo.android.R;

/**
 * 权限相关文字
 */
public final class StringRes {
    public static final int fm_permission_set_success = R.string.fm_permission_set_success;
    public static final int fm_permission_set_failed = R.string.fm_permission_set_failed;
    public static final int fm_permission_set_hint = R.string.fm_permission_set_hint;
    public static final int fm_common_went_to_set = R.string.fm_common_went_to_set;
    /**
     * This uses fm_cancel, the same string as the cancelText constant for dialogs.
     */
    public static final int fm_common_cancel = R.string.fm_cancel;
    public static final int fm_common_label_permission = R.string.fm_common_label_permission;
    public static final int permission_tip = R.string.fm_permission_tip;
}
