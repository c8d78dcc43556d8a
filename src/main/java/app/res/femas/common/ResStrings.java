/*
 * String resource constants for the header and body text of the policy dialog.
 */
package app.res.femas.common;

import com.beijinqihuo.android.R;

/**
 * 协议弹窗文字
 */
public final class ResStrings {
    public static final int headerTextId = R.string.fm_policy_header;
    public static final int contentTextId = R.string.fm_policy_content;
}
