package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class AppStrings {
    public static final int locationPermissionTip = R.string.plugin_location_permission_tip;
    public static final int jsAlertTitle = R.string.hybridx_js_alert_title;
    public static final int jsConfirmTitle = R.string.hybridx_js_confirm_title;
    public static final int telNotSupported = R.string.hybridx_tel_not_supported;
    public static final int smsNotSupported = R.string.hybridx_sms_not_supported;
    public static final int mailNotSupported = R.string.hybridx_mail_not_supported;
    public static final int geoNotSupported = R.string.hybridx_geo_not_supported;
    public static final int downloadNotSupported = R.string.hybridx_download_not_supported;
    public static final int permissionGranted = R.string.hybridx_permission_granted;
    public static final int permissionPositive = R.string.hybridx_permission_positive;
    public static final int permissionNegative = R.string.hybridx_permission_negative;
    public static final int permissionSettingsHint = R.string.hybridx_permission_settings_hint;
    public static final int title_notice = R.string.hybridx_title_notice;
    public static final int title_confirm = R.string.hybridx_title_confirm;
    public static final int title_prompt = R.string.hybridx_title_prompt;
    public static final int button_ok = R.string.hybridx_button_ok;
    public static final int button_cancel = R.string.hybridx_button_cancel;
    public static final int SCREEN_LOCK_PROMPT = R.string.hybridx_screen_lock_prompt;
    public static final int NO_APP_FOUND = R.string.hybridx_no_app_found;
    public static final int DEFAULT_PERMISSION_TIP = R.string.hybridx_default_permission_tip;
    public static final int SDCARD_UNAVAILABLE = R.string.hybridx_sdcard_unavailable;
    public static final int UNSUPPORTED_MEDIA_TYPE = R.string.hybridx_unsupported_media_type;
    public static final int CAMERA_NOT_FOUND = R.string.hybridx_camera_not_found;
    public static final int locationRationale = R.string.hybridx_location_rationale;
    public static final int biometricTitle = R.string.hybridx_biometric_title;
    public static final int biometricUsePassword = R.string.hybridx_biometric_use_password;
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
    public static final int update_progress_title = R.string.update_progress_title;
    public static final int update_progress_status = R.string.update_progress_status;
    public static final int update_button_label = R.string.update_button_label;
    public static final int update_header = R.string.update_header;
    public static final int update_version_prefix = R.string.update_version_prefix;
    public static final int update_desc_header = R.string.update_desc_header;
    public static final int update_failed_status = R.string.update_failed_status;
    public static final int update_failed_title = R.string.update_failed_title;
    public static final int update_success_title = R.string.update_success_title;
    public static final int update_success_message = R.string.update_success_message;
    public static final int dialog_ok = R.string.dialog_ok;
    public static final int cameraPermissionRationale = R.string.media_camera_rationale;
    public static final int externalStorageUnavailable = R.string.hybridx_sdcard_unavailable;
    public static final int unsupportedMediaType = R.string.hybridx_unsupported_media_type;
    public static final int cameraAppNotFound = R.string.hybridx_camera_not_found;
}
