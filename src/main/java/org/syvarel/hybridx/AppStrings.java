package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class AppStrings {
    public static final int locationPermissionTip = R.string.plugin_location_permission_tip;
}
