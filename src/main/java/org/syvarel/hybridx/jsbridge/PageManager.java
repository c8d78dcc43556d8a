/*
 * Bridges page-level requests from web content to the host Android activity: opening other pages,
 * finishing with a result, launching activities by class name, viewing URIs, capturing or picking
 * media, and forwarding refresh, load-more, full-screen and custom events. Asynchronous requests
 * enter through dispatch, which reads fields from the JSON payload and hands them to a post*
 * method. Each post* method queues the real work on the WebView with post, so starting activities
 * and calling the listener happen on the view's UI thread in the order they were posted.
 * Synchronous queries go through dispatchSync and return a string at once. It relies on the
 * activity, webView and listener fields from BaseHandler, and any of them may be null.
 */
package org.syvarel.hybridx.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;
import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.PageBridge;
import org.syvarel.hybridx.RemoteActivity;
import org.syvarel.hybridx.utils.FileUtil;
import org.syvarel.hybridx.utils.NonceUtil;
import org.syvarel.hybridx.views.media.engine.ImageEngine;
import org.syvarel.hybridx.views.picker.MediaPicker;

import pub.devrel.easypermissions.PermissionHelper;
import pub.devrel.easypermissions.EasyPermissions;

public class PageManager extends BaseHandler {

    private static final String TAG = "PageManager";

    public PageManager(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    /**
     * Routes each known type name to its handler and ignores unknown types. Types that need a
     * payload are dropped when data is null. Missing keys do not fail: optString yields an empty
     * string, optInt 0 and optBoolean false, so a request without "requestCode" uses request code
     * 0.
     */
    @Override
    public void dispatch(String type, JSONObject data) {
        if ("open".equals(type)) {
            if (data == null) {
                return;
            }
            final String uri = data.optString("uri");
            final String params = data.optString("params");
            final String options = data.optString("options");
            postOpen(uri, params, options);
        } else if ("openForResult".equals(type)) {
            if (data == null) {
                return;
            }
            final String uri = data.optString("uri");
            final String params = data.optString("params");
            final String options = data.optString("options");
            final int requestCode = data.optInt("requestCode");
            postOpenForResult(uri, params, options, requestCode);
        } else if ("close".equals(type)) {
            postClose();
        } else if ("closeWithResult".equals(type)) {
            if (data == null) {
                return;
            }
            final boolean completed = data.optBoolean("completed");
            final String result = data.optString("result");
            postCloseWithResult(completed, result);
        } else if ("launch".equals(type)) {
            if (data == null) {
                return;
            }
            final String className = data.optString("className");
            final String params = data.optString("params");
            postLaunch(className, params);
        } else if ("launchForResult".equals(type)) {
            if (data == null) {
                return;
            }
            final String className = data.optString("className");
            final String params = data.optString("params");
            final int requestCode = data.optInt("requestCode");
            postLaunchForResult(className, params, requestCode);
        } else if ("openUrl".equals(type)) {
            if (data == null) {
                return;
            }
            final String url = data.optString("url");
            final String options = data.optString("options");
            postOpenUrl(url, options);
        } else if ("view".equals(type)) {
            if (data == null) {
                return;
            }
            final String uri = data.optString("uri");
            final String mime = data.optString("mime");
            postView(uri, mime);
        } else if ("capture".equals(type)) {
            if (data == null) {
                return;
            }
            final String mime = data.optString("mime");
            final boolean edit = data.optBoolean("edit");
            final int level = data.optInt("level");
            final int requestCode = data.optInt("requestCode");
            boolean isCache = data.optBoolean("isCacheStorage");
            // Editing forces non-cache storage. For example, edit=true with isCacheStorage=true
            // captures with isCache=false, which also makes captureMedia ask for the storage
            // permissions as well as the camera.
            if (edit) {
                isCache = false;
            }
            final String permissionTip = data.optString("permissionTip");
            postCapture(mime, edit, level, requestCode, isCache, permissionTip);
        } else if ("pick".equals(type)) {
            if (data == null) {
                return;
            }
            final String mime = data.optString("mime");
            final boolean multi = data.optBoolean("multi");
            final boolean edit = data.optBoolean("edit");
            final int level = data.optInt("level");
            final int requestCode = data.optInt("requestCode");
            final String permissionTip = data.optString("permissionTip");
            postPick(mime, multi, edit, level, requestCode, permissionTip);
        } else if ("setFullScreen".equals(type)) {
            if (data == null) {
                return;
            }
            final boolean fullScreen = data.optBoolean("fullScreen");
            postSetFullScreen(fullScreen);
        } else if ("startRefresh".equals(type)) {
            postRefreshStart();
        } else if ("stopRefresh".equals(type)) {
            postRefreshStop();
        } else if ("startLoadMore".equals(type)) {
            postLoadMoreStart();
        } else if ("stopLoadMore".equals(type)) {
            postLoadMoreStop();
        } else if ("fireEvent".equals(type)) {
            if (data == null) {
                return;
            }
            final String name = data.optString("name");
            final String eventData = data.optString("data");
            postFireEvent(name, eventData);
        }
    }

    /**
     * Answers on the calling thread, unlike dispatch, and returns null for an unknown type.
     */
    @Override
    public String dispatchSync(String type, JSONObject data) {
        if ("getParams".equals(type)) {
            return fetchParams();
        } else if ("getOrientation".equals(type)) {
            // The orientation is returned as a decimal string of the Configuration constant, for
            // example "1" for portrait or "2" for landscape.
            return "" + getOrientation();
        }
        return null;
    }

    /**
     * Each post* method drops the request when there is no WebView. Otherwise it defers the work
     * to the view's message queue instead of running it on the calling thread.
     */
    private void postOpen(final String uri, final String params, final String options) {
        if (webView == null) {
            return;
        }
        webView.post(() -> openHybridActivity(uri, params, options));
    }

    private void postOpenForResult(final String uri, final String params,
                                  final String options, final int requestCode) {
        if (webView == null) {
            return;
        }
        webView.post(() -> openHybridActivityForResult(uri, params, options, requestCode));
    }

    private void postClose() {
        if (webView == null) {
            return;
        }
        webView.post(this::finishActivity);
    }

    private void postCloseWithResult(final boolean completed, final String result) {
        // The log runs before the null check, so requests that are dropped are still logged.
        Log.d(TAG, String.format("closeWithResult(%b, '%s')", completed, result));
        if (webView == null) {
            return;
        }
        webView.post(() -> finishWithResult(completed, result));
    }

    private void postLaunch(final String className, final String params) {
        if (className == null) {
            Log.e(TAG, "launch() className cannot be null");
            return;
        }
        if (webView == null) {
            return;
        }
        webView.post(() -> launchByName(className, params));

    }

    private void postLaunchForResult(final String className, final String params, final int requestCode) {
        if (className == null) {
            Log.e(TAG, "launch() className cannot be null");
            return;
        }
        if (webView == null) {
            return;
        }
        webView.post(() -> launchForResult(className, params, requestCode));
    }

    private void postOpenUrl(final String url, final String options) {
        if (webView == null) {
            return;
        }
        webView.post(() -> openRemoteActivity(url, options));
    }

    private void postView(final String uri, final String mime) {
        if (webView == null) {
            return;
        }
        webView.post(() -> openUri(uri, mime));
    }

    private void postCapture(final String mime, final boolean edit, final int level,
                            final int requestCode, final boolean isCacheStorage,
                            final String permissionTip) {
        if (webView == null) {
            return;
        }
        webView.post(() -> captureMedia(isCacheStorage, permissionTip, requestCode, level,
                mime, edit));
    }

    private void postPick(final String mime, final boolean multi, final boolean edit,
                         final int level, final int requestCode, final String permissionTip) {
        if (webView == null) {
            return;
        }
        webView.post(() -> pickMedia(requestCode, level, permissionTip, mime, multi, edit));
    }

    private void postSetFullScreen(final boolean fullScreen) {
        if (webView == null) {
            return;
        }
        webView.post(() -> notifyFullScreen(fullScreen));
    }

    private void postRefreshStart() {
        if (webView == null) {
            return;
        }
        webView.post(this::notifyRefreshStart);
    }

    private void postRefreshStop() {
        if (webView == null) {
            return;
        }
        webView.post(this::notifyRefreshStop);
    }

    private void postLoadMoreStart() {
        if (webView == null) {
            return;
        }
        webView.post(this::notifyLoadMoreStart);
    }

    private void postLoadMoreStop() {
        if (webView == null) {
            return;
        }
        webView.post(this::notifyLoadMoreStop);
    }

    private void postFireEvent(final String name, final String data) {
        if (webView == null) {
            return;
        }
        webView.post(() -> notifyPageEvent(name, data));
    }

    /**
     * Does nothing when the context or message is null. The toast is centred on screen instead of
     * using the default position.
     */
    private void showToast(Context context, String message) {
        if (context != null && message != null) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Starts a new HybridActivity and passes the three strings through unchanged as extras. A
     * missing activity class produces a visible toast, and any other failure is only logged.
     */
    private void openHybridActivity(final String uri, final String params, final String options) {
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(activity, HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "HybridActivity Not Found");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Same as openHybridActivity, but the result comes back to this activity under the requestCode
     * supplied by the page.
     */
    private void openHybridActivityForResult(final String uri, final String params,
                                            final String options,
                                            final int requestCode) {
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(activity, HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "HybridActivity Not Found");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The URL is stored under the "uri" extra, not "url", and no "params" extra is set.
     */
    private void openRemoteActivity(final String url, final String options) {
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(activity, RemoteActivity.class);
        intent.putExtra("uri", url);
        intent.putExtra("options", options);
        try {
           activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "RemoteActivity Not Found");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * setClassName with a Context resolves the class inside this app's own package, so only
     * activities of this application can be reached. An unknown name shows a toast that includes
     * the name.
     */
    private void launchByName(final String className, final String params) {
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setClassName(activity, className);
        intent.putExtra("params", params);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "Activity not found with className: " + className);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void launchForResult(final String className, final String params, final int requestCode) {
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setClassName(activity, className);
        intent.putExtra("params", params);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, "Activity not found with className: " + className);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * completed maps to RESULT_OK and anything else to RESULT_CANCELED. The result string travels
     * back in the "result" extra. setResult must come before finish, or the caller would not
     * receive it.
     */
    private void finishWithResult(final boolean completed, final String result) {
        if (activity == null) {
            return;
        }
        int resultCode = Activity.RESULT_CANCELED;
        if (completed) {
            resultCode = Activity.RESULT_OK;
        }
        final Intent intent = new Intent();
        intent.putExtra("result", result);
        activity.setResult(resultCode, intent);
        activity.finish();
    }

    /**
     * An empty or null uri is ignored. Without a mime type only the data is set, and the system
     * infers the type from the URI. FLAG_ACTIVITY_NEW_TASK makes the viewer start in its own task.
     */
    private void openUri(final String uri, final String mime) {
        if (activity == null) {
            return;
        }
        if (uri == null || uri.isEmpty()) {
            return;
        }
        final Uri parsedUri = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mime != null && !mime.isEmpty()) {
            intent.setDataAndType(parsedUri, mime);
        } else {
            intent.setData(parsedUri);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, activity.getString(AppStrings.NO_APP_FOUND) + uri);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Checks permissions and storage, records capture settings on the listener, then starts the
     * system camera for a photo or a video. When permissions are missing it only requests them
     * under code 2104 and returns; this call does not continue the capture afterwards.
     */
    private void captureMedia(final boolean isCacheStorage, final String permissionTip,
                              final int requestCode, final int level,
                              final String mime, final boolean edit) {
        if (activity == null || listener == null) {
            return;
        }
        String[] perms = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Cache storage needs only the camera permission. Every other case also asks for external
        // read and write access.
        if (isCacheStorage) {
            perms = new String[]{
                    Manifest.permission.CAMERA,
            };
        }
        String tip = permissionTip;
        // A null or blank tip from the page falls back to the app's default permission prompt
        // text.
        if (permissionTip == null || NonceUtil.isBlank(permissionTip)) {
           tip = activity.getString(AppStrings.DEFAULT_PERMISSION_TIP);
        }
        if (!EasyPermissions.hasPermissions(activity, perms)) {
            PermissionHelper.requestPermissions(activity, tip, 2104, perms);
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(AppStrings.SDCARD_UNAVAILABLE));
            return;
        }
        // These listener values are set before the mime type is checked. An unsupported type
        // therefore still overwrites the stored request code, quality and cache flag.
        listener.setRequestCode(requestCode);
        listener.setImageQuality(level);
        listener.setCacheStorage(isCacheStorage);
        String action;
        int rCode = 0;
        Uri uri;
        if (mime.contains("image")) {
            action = MediaStore.ACTION_IMAGE_CAPTURE;
            if (edit) {
                rCode = 2002;
            } else {
                rCode = 2001;
            }
            // The cache flag only affects image files; video always goes through createVideoUri
            // without it.
            uri = FileUtil.createImageUri(activity, "Camera", isCacheStorage);
        } else if (mime.contains("video")) {
            action = MediaStore.ACTION_VIDEO_CAPTURE;
            rCode = 2003;
            uri = FileUtil.createVideoUri(activity, "Camera");
        } else {
            showToast(activity, activity.getString(AppStrings.UNSUPPORTED_MEDIA_TYPE));
            return;
        }
        listener.setCaptureUri(uri);
        final Intent intent = new Intent();
        intent.setAction(action);
        // EXTRA_OUTPUT tells the camera app where to write, and the grant flags let it read and
        // write that URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, rCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, activity.getString(AppStrings.CAMERA_NOT_FOUND));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void pickMedia(final int requestCode, final int level, final String permissionTip,
                          final String mime, final boolean isMulti, final boolean isEdit) {
        if (activity == null || listener == null) {
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(AppStrings.SDCARD_UNAVAILABLE));
            return;
        }
        listener.setRequestCode(requestCode);
        listener.setImageQuality(level);
        String[] perms = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!EasyPermissions.hasPermissions(activity, perms)) {
            String tip = permissionTip;
            if (permissionTip == null || NonceUtil.isBlank(permissionTip)) {
                tip = activity.getString(AppStrings.DEFAULT_PERMISSION_TIP);
            }
            PermissionHelper.requestPermissions(activity, tip, 2103, perms);
            return;
        }
        // Image wins when both words appear, so only one media kind is ever enabled. Picker
        // results return under code 2007 for images and 2008 for video. multi allows up to 9
        // items, and otherwise 1.
        if (mime.contains("image") || mime.contains("video")) {
            int rCode = 0 ;
            boolean useImage = false, useVideo = false;
            if (mime.contains("image")) {
                rCode = 2007;
                useImage = true;
            } else if (mime.contains("video")) {
                rCode = 2008;
                useVideo = true;
            }
            int maxCount = 1;
            if (isMulti) {
                maxCount = 9;
            }
            final MediaPicker picker = MediaPicker.getInstance();
            picker.setImageEnabled(useImage).setVideoEnabled(useVideo)
                    .setMaxCount(maxCount).setShowCamera(true)
                    .setImageEngine(new ImageEngine(activity))
                    .setEditable(isEdit).start(activity, rCode);
        } else if (mime.equalsIgnoreCase("*/*")) {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMulti);
            activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), 1999);
        } else {
            showToast(activity, activity.getString(AppStrings.UNSUPPORTED_MEDIA_TYPE));
        }
    }

    /**
     * Each notify* method forwards one page event to the listener and silently drops it when no
     * listener is set.
     */
    private void notifyFullScreen(final boolean fullScreen) {
        if (listener != null) {
            listener.onPageSetFullScreen(fullScreen);
        }
    }

    private void notifyRefreshStart() {
        if (listener != null) {
            listener.onRefreshStart();
        }
    }

    private void notifyRefreshStop() {
        if (listener != null) {
            listener.onRefreshStop();
        }
    }

    private void notifyLoadMoreStart() {
        if (listener != null) {
            listener.onLoadMoreStart();
        }
    }

    private void notifyLoadMoreStop() {
        if (listener != null) {
            listener.onLoadMoreStop();
        }
    }

    private void notifyPageEvent(final String name, final String data) {
        if (listener != null) {
            listener.onPageEvent(name, data);
        }
    }

    /**
     * Returns null when there is no listener, and dispatchSync passes that null back to the page.
     */
    private String fetchParams() {
        if (listener == null) {
            return null;
        }
        return listener.getPageParams();
    }

    /**
     * Reads the orientation from the WebView's own context configuration. Without a view it
     * reports ORIENTATION_UNDEFINED, which is 0.
     */
    private int getOrientation() {
        Log.d(TAG, "PageManager.getOrientation()");
        if (webView == null) {
            return Configuration.ORIENTATION_UNDEFINED;
        }
        final Resources resources = webView.getContext().getResources();
        return resources.getConfiguration().orientation;
    }

}
