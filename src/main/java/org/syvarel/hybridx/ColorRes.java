package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class ColorRes {
    public static final int previewBarBackground = R.color.media_preview_bar_background;
}
