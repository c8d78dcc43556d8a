/*
 * Layout resource constant for the user guide screen.
 */
package com.common.ui.res;

import com.beijinqihuo.android.R;

/**
 * 引导页布局
 */
public final class Layouts {
    public static final int user_guide = R.layout.fm_user_guide;
}
