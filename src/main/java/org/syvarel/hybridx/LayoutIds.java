package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class LayoutIds {
    public static final int hybridView = R.layout.hybridx_view;
    public static final int activityLayoutId = R.layout.hybridx_activity;
    public static final int activityRemote = R.layout.hybridx_remote;
    public static final int spinnerItemLayoutId = R.layout.hybridx_spinner_item;
    public static final int dialog_prompt = R.layout.hybridx_dialog_prompt;
    public static final int dialog_prompt_password = R.layout.hybridx_dialog_prompt_password;
    public static final int dialog_prompt_login = R.layout.hybridx_dialog_prompt_login;
    public static final int mediaPick = R.layout.media_pick;
    public static final int mediaPreview = R.layout.media_preview;
    public static final int mediaGridItem = R.layout.media_grid_item;
    public static final int mediaPreviewPage = R.layout.media_preview_page;
    public static final int activity_update = R.layout.activity_update;
}
