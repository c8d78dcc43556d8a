package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

public final class ColorResIds {
    /** The update screen's enter and exit transitions (UpdateHelper). */
    public static final int enterAnim = R.anim.hybridx_update_enter;

    public static final int exitAnim = R.anim.hybridx_update_exit;
}
