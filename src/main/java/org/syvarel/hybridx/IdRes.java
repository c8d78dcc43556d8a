package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class IdRes {
    public static final int pageContainer = R.id.hybridx_page_container;
    public static final int pageLayoutId = R.id.hybridx_page_layout;
    public static final int toolbarId = R.id.hybridx_toolbar;
    public static final int toolbar = R.id.hybridx_remote_toolbar;
    public static final int webViewContainer = R.id.hybridx_webview_container;
    public static final int webView = R.id.remote_webview;
    public static final int progressBar = R.id.hybridx_progress;
    public static final int prompt_text = R.id.hybridx_prompt_text;
    public static final int prompt_password = R.id.hybridx_prompt_password;
    public static final int login_username = R.id.hybridx_login_username;
    public static final int login_password = R.id.hybridx_login_password;
    public static final int back = R.id.back;
    public static final int title = R.id.title;
    public static final int confirm = R.id.confirm;
    public static final int dateHint = R.id.dateHint;
    public static final int bottomBar = R.id.bottomBar;
    public static final int folderButton = R.id.folderButton;
    public static final int previewButton = R.id.previewButton;
    public static final int mediaGrid = R.id.mediaGrid;
    public static final int topBar = R.id.topBar;
    public static final int viewPager = R.id.viewPager;
    public static final int cropLayout = R.id.cropLayout;
    public static final int selectLayout = R.id.selectLayout;
    public static final int selectIcon = R.id.selectIcon;
    public static final int mediaThumb = R.id.mediaThumb;
    public static final int mediaCheck = R.id.mediaCheck;
    public static final int mediaDuration = R.id.mediaDuration;
    public static final int previewImage = R.id.previewImage;
    public static final int previewPlay = R.id.previewPlay;
    public static final int rl_download = R.id.rl_download;
    public static final int pb_download = R.id.pb_download;
    public static final int tv_progress = R.id.tv_progress;
    public static final int tv_status = R.id.tv_status;
    public static final int tv_close = R.id.tv_close;
    public static final int tv_update = R.id.tv_update;
    public static final int tv_header = R.id.tv_header;
    public static final int tv_version = R.id.tv_version;
    public static final int tv_desc = R.id.tv_desc;
    public static final int ll_action = R.id.ll_action;
    public static final int ll_install = R.id.ll_install;
}
