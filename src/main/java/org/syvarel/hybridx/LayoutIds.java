package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class LayoutIds {
    public static final int mediaPick = R.layout.media_pick;
    public static final int mediaPreview = R.layout.media_preview;
    public static final int mediaGridItem = R.layout.media_grid_item;
    public static final int mediaPreviewPage = R.layout.media_preview_page;
}
