/*
 * View ID constants for the guide screen's pager and its button.
 */
package com.common.ui.res;

import com.beijinqihuo.android.R;

/**
 * 引导页控件
 */
public final class ViewIds {
    public static final int guide_pager = R.id.guide_pager;
    public static final int guide_button = R.id.guide_button;
}
