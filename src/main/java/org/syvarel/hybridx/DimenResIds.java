package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

public final class DimenResIds {
    /** The theme attribute holding the top bar's icon colour (both HybridTheme styles set it). */
    public static final int menuIconColorAttr = R.attr.hybridxMenuIconColor;

    public static final int dimenMaxResId = 2130903045;
}
