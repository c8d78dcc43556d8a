/*
 * Supports a face verification web page that asks for a video file. It configures the WebView,
 * checks message origins against the page's own URL, and launches the camera to record. The result
 * goes back to whichever file callback the page is waiting on. The one shared instance holds the
 * WebView weakly and at most one pending callback of each kind. A start method stores a callback,
 * and then onRecordVideoResult or cancelVerify delivers once and clears both. The hosting activity
 * must forward its results to onRecordVideoResult for the page to get an answer.
 */
package com.solvaren.app.verify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Objects;

/* H5刷脸辅助：WebView设置、来源校验、录制视频与文件选择的回传 */
public class FaceVerifyManager {
    private static final int REQUEST_CODE_RECORD_VERIFY = 17;
    private static final FaceVerifyManager INSTANCE = new FaceVerifyManager();

    /**
     * The reference is weak so the manager does not keep a destroyed page alive; once the page is
     * collected, every origin check fails.
     */
    private WeakReference<WebView> webView = new WeakReference<>(null);
    private ValueCallback<Uri> uploadMsg;
    private ValueCallback<Uri[]> filePathCallback;

    public static FaceVerifyManager getInstance() {
        return INSTANCE;
    }

    public void setupWebView(WebView view, Context context) {
        webView = new WeakReference<>(view);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
    }

    /** 只信任刷脸页面自身的来源（协议、主机、端口一致） */
    public boolean isFaceVerifyOrigin(String origin) {
        WebView view = webView.get();
        String url = view == null ? null : view.getUrl();
        if (url == null || origin == null) return false;
        Uri page = Uri.parse(url), other = Uri.parse(origin);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(other.getHost())
                && Objects.equals(page.getScheme(), other.getScheme()) && page.getPort() == other.getPort();
    }

    public void setFilePathCallback(ValueCallback<Uri[]> callback) {
        filePathCallback = callback;
    }

    public boolean startLegacyRecordVerify(ValueCallback<Uri> callback, String acceptType, Activity activity) {
        uploadMsg = callback;
        // Returns false when no app can handle the capture intent; the stored callback then stays
        // pending until a delivery clears it.
        return recordVideo(activity);
    }

    public boolean startFileChooserVerify(WebView view, ValueCallback<Uri[]> callback, Activity activity,
                                          WebChromeClient.FileChooserParams params) {
        filePathCallback = callback;
        return recordVideo(activity);
    }

    private boolean recordVideo(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_RECORD_VERIFY);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public boolean onRecordVideoResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_RECORD_VERIFY) return false;
        // A cancelled capture or missing data still delivers null, so the page's pending chooser
        // is answered rather than left waiting.
        Uri uri = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
        deliver(uri);
        return true;
    }

    public void cancelVerify() {
        deliver(null);
    }

    private void deliver(Uri uri) {
        if (uploadMsg != null) uploadMsg.onReceiveValue(uri);
        // Both kinds of callback are answered if both are set; the array form wraps the single
        // URI, or passes null when there is no file.
        if (filePathCallback != null) filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        uploadMsg = null;
        filePathCallback = null;
    }
}
