/*
 * String resource constants shared by the permission and app-update dialogs: the permission title,
 * the update title, the downloading and download-failed texts, and the confirm and install labels.
 */
package app.res.common.ids;

import com.beijinqihuo.android.R;

/**
 * 通用文字
 */
public final class StringIds {
    public static final int permissionTitle = R.string.fm_permission_title;
    public static final int downloadFailed = R.string.fm_download_failed;
    public static final int install = R.string.fm_install;
    public static final int updateTitle = R.string.fm_update_title;
    public static final int confirm = R.string.fm_confirm;
    public static final int downloading = R.string.fm_downloading;
}
