/*
 * Constants for the string resources of the tip dialog's title and its cancel button.
 */
package app.core.support.common;

import com.beijinqihuo.android.R;

/**
 * 提示框文字
 */
public final class StringRes {
    public static final int titleText = R.string.fm_tip_title;
    public static final int cancelText = R.string.fm_cancel;
}
