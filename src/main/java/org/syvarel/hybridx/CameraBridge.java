/*
 * Gives a WebView JavaScript entry points that either route a call to a lazily created named
 * handler or run the built-in pick, capture, upload and execute methods, and it reports their
 * outcome by evaluating script in the page. Calls from JavaScript are parsed from JSON, and pick,
 * capture and upload are reposted to the WebView's thread before a camera intent, the media picker
 * or an UploadTask starts. The callback function names from the latest request are kept in fields
 * and read later by onResult and onProgress. A newer request of the same kind therefore replaces
 * the name that an earlier one would be answered with. destroy releases the cached handlers and
 * drops every reference.
 */
package org.syvarel.hybridx;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.jsbridge.BaseHandler;
import org.syvarel.hybridx.jsbridge.BroadcastHandler;
import org.syvarel.hybridx.jsbridge.ClipboardHandler;
import org.syvarel.hybridx.jsbridge.DialogManager;
import org.syvarel.hybridx.jsbridge.LocationHandler;
import org.syvarel.hybridx.jsbridge.NetworkStatusHandler;
import org.syvarel.hybridx.jsbridge.PageManager;
import org.syvarel.hybridx.jsbridge.PluginManager;
import org.syvarel.hybridx.jsbridge.SecurityManager;
import org.syvarel.hybridx.jsbridge.StorageHandler;
import org.syvarel.hybridx.jsbridge.TopBarManager;
import org.syvarel.hybridx.jsbridge.UpdateCheckHandler;
import org.syvarel.hybridx.media.UploadTask;
import org.syvarel.hybridx.utils.FileUtil;
import org.syvarel.hybridx.views.media.engine.ImageEngine;
import org.syvarel.hybridx.views.picker.MediaPicker;

import pub.devrel.easypermissions.EasyPermissions;

public class CameraBridge implements PageCallback {
    private static final String TAG = "CameraBridge";
    /**
     * Handler cache keyed by the name JavaScript passes. getOrCreateHandler fills it on first use,
     * and destroy empties it and sets it to null.
     */
    private Map<String, BaseHandler> handlers;
    private Activity activity;
    private WebView webView;
    private CaptureListener listener;

    // 回调，拍照等功能使用
    private String callbackName;
    /**
     * Names of the JavaScript functions from the last upload request. onProgress calls the
     * progress one. onResult for request code 2010 calls the upload one, then sets both to
     * undefined in the page.
     */
    private String uploadCallbackName;
    private String progressCallbackName;

    /**
     * No handler is built here; each one is created on the first request that names it.
     */
    public CameraBridge(RemoteActivity activity, WebView webView, CaptureListener listener) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;

        handlers = new HashMap<>();
    }
    /**
     * Returns the cached handler for a name or builds one from the fixed set of names. Every
     * handler created here gets null as its third argument. For example, the first "storage" call
     * creates a StorageHandler and later calls reuse that instance.
     */
    private BaseHandler getOrCreateHandler(String handlerName) {
        BaseHandler handler = handlers.get(handlerName);
        if(handler == null) {
            if("page".equals(handlerName)) {
                handler = new PageManager(activity, webView, null);
            } else if("widget".equals(handlerName)) {
                handler = new DialogManager(activity, webView, null);
            } else if("topbar".equals(handlerName)) {
                handler = new TopBarManager(activity, webView, null);
            } else if("device".equals(handlerName)) {
                handler = new ClipboardHandler(activity, webView, null);
            } else if("broadcast".equals(handlerName)) {
                handler = new BroadcastHandler(activity, webView, null);
            } else if("plugin".equals(handlerName)) {
                handler = new PluginManager(activity, webView, null);
            } else if("storage".equals(handlerName)) {
                handler = new StorageHandler(activity, webView, null);
            } else if("location".equals(handlerName)) {
                handler = new LocationHandler(activity, webView, null);
            } else if("network".equals(handlerName)) {
                handler = new NetworkStatusHandler(activity, webView, null);
            } else if ("security".equals(handlerName)) {
                // 安全相关
                handler = new SecurityManager(activity, webView, null);
            } else if ("update".equals(handlerName)) {
                handler = new UpdateCheckHandler(activity, webView, null);
            }
            // Only handlers that were built are stored, so an unknown name never enters the map
            // and yields null again on each call.
            if(handler != null)handlers.put(handlerName, handler);
        }

        return handler;
    }

    /**
     * Handles the built-in methods of the two-argument entry point. pick, capture and upload read
     * their options from params and return at once when it is null. execute forwards to the plugin
     * handler, and any other method name is ignored.
     */
    private void handleAsyncMethod(String method, JSONObject params) {
        Log.d(TAG, "asyncHandle() method=" + method);
        if("pick".equals(method)) {
            if(params == null) {
                return;
            }

            // Missing keys fall back to org.json defaults: an empty mime, false flags and level 0.
            // An empty mime later matches neither image nor video and ends in the unsupported-type
            // toast.
            String mime = params.optString("mime");
            boolean edit = params.optBoolean("edit");
            boolean multi = params.optBoolean("multi");
            int level = params.optInt("level");
            // Set before the launch so that onResult can call the page's function when the result
            // arrives.
            callbackName = BaseHandler.callbackOf(params, "callback");

            startPick(mime, multi, edit, level);
        } else if("capture".equals(method)) {
            if(params == null) {
                return;
            }

            String mime = params.optString("mime");
            boolean edit = params.optBoolean("edit");
            int level = params.optInt("level");
            callbackName = BaseHandler.callbackOf(params, "callback");

            startCapture(mime, edit, level);
        } else if("upload".equals(method)) {
            if(params == null) {
                return;
            }

            // UploadTask receives the nested "params" object, while the callback names sit beside
            // it at the top level.
            JSONObject param = params.optJSONObject("params");
            uploadCallbackName = BaseHandler.callbackOf(params, "callback");
            progressCallbackName = BaseHandler.callbackOf(params, "progress");

            postUpload(param);
        } else if("execute".equals(method)) {
            // execute passes the whole params object, which may be null, to the plugin handler
            // under the same method name.
            BaseHandler handler = getOrCreateHandler("plugin");
            if(handler == null) {
                return;
            }

            handler.dispatch(method, params);
        }
    }

    private String handleSyncMethod(String method, JSONObject params) {
        // 处理同步接口请求

        return null;
    }

    /**
     * 在UI线程中开始上传
     * @param param 参数
     */
    private void postUpload(JSONObject param) {
        // Returns when destroy has run. Posting moves the work off the background thread that
        // JavascriptInterface calls arrive on.
        if ((webView == null) || (activity == null)) {
            return;
        }
        webView.post(() -> {
            startUpload(param);
        });
    }

    /**
     * 回调JS 上传进度
     * @param current 当前已上传的字节数
     * @param length 总上传文件大小
     */
    @Override
    public void onProgress(long current, long length) {
        if (webView == null) {
            return;
        }

        // The progress name fills both %s slots, once for the typeof check and once for the call.
        // For a name onProg with 512 of 2048 bytes sent, the script runs onProg(512,2048) only if
        // onProg is a function. Locale.US keeps the digits ASCII.
        String object = String.format(
            Locale.US,
            "javascript:(function(){if(typeof %s ==='function'){%s(%d,%d);}})();",
            progressCallbackName,
            progressCallbackName,
            current,
            length);


        webView.evaluateJavascript(object, null);
    }


    /**
     * 统一处理拍照、选图、上传、返回结果，结果回调给网页.
     * @param requestCode 请求码
     * @param success 回调成功失败，拍照选择成功失败等
     * @param result 未使用
     * @param jsonData 回调结果
     */
    @Override
    public void onResult(int requestCode, boolean success, String result, String jsonData) {
        if (webView == null) {
            return;
        }

        String script = null;
        // Pick and capture codes all share the single callbackName, so each of these results goes
        // to whichever callback the most recent pick or capture request set.
        if(2007 == requestCode                      ||
            2008 == requestCode                      ||
            2001 == requestCode                      ||
            2002 == requestCode                      ||
            2003 == requestCode                      ||
            2005 == requestCode                      ||
            2006 == requestCode
                ) {
            // The success flag is written as a bare true or false. jsonData goes in unquoted, so
            // the page reads it as a JavaScript expression. The global is then set to undefined so
            // the callback fires once.
            script = String.format(
                Locale.US,
                "javascript:(function(){if(typeof %s ==='function'){%s(%s,%s);%s=undefined;}})();",
                callbackName,
                callbackName,
                !success ? "false" : "true",
                jsonData,
                callbackName);

        } else if(2010 == requestCode) {    // 上传
            // Unlike the branch above, the upload data is quoted as a JavaScript string, and the
            // script clears both the upload and the progress callback.
            script = String.format(
                Locale.US,
                "javascript:(function(){if(typeof %s ==='function'){%s(%s,%s);%s=undefined;%s=undefined;}})();",
                uploadCallbackName,
                uploadCallbackName,
                !success ? "false" : "true",
                toJsString(jsonData),
                uploadCallbackName,
                progressCallbackName);
        }

        // Request codes outside both branches build no script, so the page hears nothing.
        if (script != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * String.valueOf turns null into the text null before quoting, so a null value reaches
     * JavaScript as the string "null" and not as the null literal.
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Releases each cached handler and then clears every reference. After this, the null checks in
     * postUpload, startCapture, startPick, onProgress and onResult make those methods return
     * early.
     */
    public void destroy() {
        for(BaseHandler handler : handlers.values()) {
            if(handler != null) {
                handler.release();
            }
        }
        handlers.clear();
        handlers = null;
        activity = null;
        webView = null;
        listener = null;
        callbackName = null;
        uploadCallbackName = null;
        progressCallbackName = null;
    }

    /**
     * Two-argument form for the built-in methods. Invalid JSON is logged and the method still runs
     * with null params, which pick, capture and upload treat as nothing to do.
     */
    @JavascriptInterface
    public void postAsyncMessage(String method, String optParams) {
        if (method == null || method.isEmpty()) {
            return;
        }

        JSONObject params = null;
        if (optParams != null && !optParams.isEmpty()) {
            try {
                params = new JSONObject(optParams);
            } catch (JSONException e) {
                Log.e(TAG, "postAsyncMessage() parse params error: " + e.getMessage());
            }
        }

        handleAsyncMethod(method, params);
    }

    /**
     * Parses params the same way and hands back whatever handleSyncMethod returns.
     */
    @JavascriptInterface
    public String postSyncMessage(String method, String optParams) {
        if (method == null || method.isEmpty()) {
            return null;
        }

        JSONObject params = null;
        if (optParams != null && !optParams.isEmpty()) {
            try {
                params = new JSONObject(optParams);
            } catch (JSONException e) {
                Log.e(TAG, "postSyncMessage() parse params error: " + e.getMessage());
            }
        }

        return handleSyncMethod(method, params);
    }

    /**
     * js 调用异步接口
     * @param handler handler
     * @param method method
     * @param optParams optParams
     */
    @JavascriptInterface
    public void postAsyncMessage(String handler, String method, String optParams) {
        // An empty or unknown handler name returns before params are parsed. A parse failure is
        // only logged, and dispatch still runs with null params.
        if (handler == null || handler.isEmpty() || method == null || method.isEmpty()) {
            return;
        }
        BaseHandler h = getOrCreateHandler(handler);
        if (h == null) {
            return;
        }

        JSONObject params = null;
        if (optParams != null && !optParams.isEmpty()) {
            try {
                params = new JSONObject(optParams);
            } catch (JSONException e) {
                Log.d(TAG, "postAsyncMessage() parse params error: " + e.getMessage());
            }
        }

        h.dispatch(method, params);
    }

    /**
     * js 调用同步接口
     *
     * @param handler handler
     * @param method  method
     * @param optParams optParams
     * @return 返回值
     */
    @JavascriptInterface
    public String postSyncMessage(String handler, String method, String optParams) {
        // Same checks as the async form. It returns null for a missing or unknown handler, and
        // otherwise passes the handler's dispatchSync result straight back to JavaScript.
        if (handler == null || handler.isEmpty() || method == null || method.isEmpty()) {
            return null;
        }
        BaseHandler h = getOrCreateHandler(handler);
        if (h == null) {
            return null;
        }

        JSONObject params = null;
        if (optParams != null && !optParams.isEmpty()) {
            try {
                params = new JSONObject(optParams);
            } catch (JSONException e) {
                Log.d(TAG, "postSyncMessage() parse params error: " + e.getMessage());
            }
        }

        return h.dispatchSync(method, params);
    }

    /**
     * Told when a capture or pick begins, with the level from the request. For camera capture it
     * is told again with the output Uri before the camera app starts.
     */
    public interface CaptureListener {
        void onCaptureStart(int level);

        void onCaptureUriReady(Uri uri);
    }

    private void showToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }



    /**
     * Runs on the WebView's thread. Without the camera and storage permissions it only requests
     * them, with request code 2104, and returns without launching. This call does not resume after
     * the grant.
     */
    private void launchCamera(int level, String mime, boolean edit) {
        // 申请权限
        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(
                activity,
                activity.getString(AppStrings.cameraPermissionRationale),
                2104,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return;
        }

        // 系统默认的Action，根据拍摄的类型来确认是摄像还是拍照
        String action;
        // 请求码依靠拍摄类型和edit参数来确认
        int requestCode;
        // 拍照或者拍视频的输出Uri
        Uri contentUri;

        // Checked before onCaptureStart, so no start notice is sent when external storage is not
        // mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(AppStrings.externalStorageUnavailable));
            return;
        }
        listener.onCaptureStart(level);

        if (mime.contains("image")) {
            action = MediaStore.ACTION_IMAGE_CAPTURE;
            requestCode = edit ? 2002 : 2001;

            contentUri = FileUtil.createImageUri(activity, "Camera");
        } else if (mime.contains("video")) {
            action = MediaStore.ACTION_VIDEO_CAPTURE;
            requestCode = 2003;

            contentUri = FileUtil.createVideoUri(activity, "Camera");
        } else {
            showToast(activity, activity.getString(AppStrings.unsupportedMediaType));
            return;
        }
        // The Uri is handed over before the intent starts, so the owner already holds it when the
        // camera result comes back.
        if (listener != null) {
            listener.onCaptureUriReady(contentUri);
        }

        Intent cameraIntent = new Intent();
        cameraIntent.setAction(action);
        // EXTRA_OUTPUT tells the camera app to write to contentUri. The grant flags give that app
        // read and write access to the content Uri.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        cameraIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, true);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // A missing camera app shows a toast, and any other launch failure is only logged. In
        // neither case is the page's callback called.
        try {
            activity.startActivityForResult(cameraIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            showToast(activity, activity.getString(AppStrings.cameraAppNotFound));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Uses the same storage check as launchCamera but requests no permission. Image picks use
     * request code 2007 and video picks use 2008.
     */
    private void launchPicker(int level, String mime, boolean multi, boolean edit) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(AppStrings.externalStorageUnavailable));
            return;
        }

        boolean onlyImage;
        int requestCode;

        listener.onCaptureStart(level);

        if (mime.contains("image")) {
            onlyImage = true;
            requestCode = 2007;
        } else if (mime.contains("video")) {
            onlyImage = false;
            requestCode = 2008;
        } else {
            showToast(activity, activity.getString(AppStrings.unsupportedMediaType));
            return;
        }

        int maxSelectable;
        // With multi set, up to 9 items can be chosen; otherwise exactly one.
        if (multi) {
            maxSelectable = 9;
        } else {
            maxSelectable = 1;
        }

        // Each pick allows either images or videos but not both. The picker also offers a camera
        // entry, and the request code chosen above is the one its result comes back with.
        MediaPicker
            .getInstance()
            .setImageEnabled(onlyImage)
            .setVideoEnabled(!onlyImage)
            .setMaxCount(maxSelectable)
            .setShowCamera(true)
            .setImageEngine(new ImageEngine(activity))
            .setEditable(edit)
            .start(activity, requestCode);
    }

    /**
     * Gives this bridge to the task as its callback with request code 2010. onResult answers that
     * code through uploadCallbackName, and onProgress uses progressCallbackName.
     */
    private void startUpload(JSONObject param) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(activity, activity.getString(AppStrings.externalStorageUnavailable));
            return;
        }

        UploadTask task = new UploadTask(activity, this, 2010);
        task.execute(param);
    }

    private void startCapture(String mime, boolean edit, int level) {
        if ((webView == null) || (activity == null)) {
            return;
        }
        // Defers to the WebView's thread and reorders the arguments to launchCamera's level, mime,
        // edit order.
        webView.post(() -> {
            launchCamera(level, mime, edit);
        });
    }

    private void startPick(String mime, boolean multi, boolean edit, int level) {
        if ((webView == null) || (activity == null)) {
            return;
        }
        // Same deferral as startCapture, with the arguments in launchPicker's order.
        webView.post(() -> {
            launchPicker(level, mime, multi, edit);
        });
    }
}
