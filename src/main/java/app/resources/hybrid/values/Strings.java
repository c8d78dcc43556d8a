/*
 * String resource constants for the hybrid page's alert title, the alert's confirm button and the
 * confirm dialog title.
 */
package app.resources.hybrid.values;

import com.beijinqihuo.android.R;

public final class Strings {
    public static final int alertTitle = R.string.cx_alert_title;
    public static final int alertConfirm = R.string.cx_alert_confirm;
    public static final int confirmTitle = R.string.cx_confirm_title;
}
