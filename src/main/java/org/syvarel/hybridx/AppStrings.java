package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class AppStrings {
    public static final int confirm = R.string.media_confirm;
    public static final int confirmCount = R.string.media_confirm_count;
    public static final int noMediaSelected = R.string.media_no_selection;
    public static final int loading = R.string.media_loading;
    public static final int selectImages = R.string.media_select_images;
    public static final int selectVideos = R.string.media_select_videos;
    public static final int selectMedia = R.string.media_select_media;
    public static final int selectionLimit = R.string.media_selection_limit;
    public static final int permissionDenied = R.string.permissionDenied;
    public static final int allMedia = R.string.media_all;
}
