package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class ColorRes {
    public static final int colorTitleDark = R.color.hybridx_title_dark;
    public static final int colorSubtitleDark = R.color.hybridx_subtitle_dark;
    public static final int colorTitleLight = R.color.hybridx_title_light;
    public static final int colorSubtitleLight = R.color.hybridx_subtitle_light;
    public static final int previewBarBackground = R.color.media_preview_bar_background;
}
