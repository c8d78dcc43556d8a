package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class DrawableRes {
    public static final int checked = R.drawable.media_checked;
    public static final int unchecked = R.drawable.media_unchecked;
}
