/*
 * Hosts a web page for H5 face verification and connects its camera and file-picker needs to
 * Android. The page's camera requests and file chooser calls arrive in the inner chrome client,
 * which stores the pending request or callback and then asks the activity for the camera
 * permission or starts a picker. The activity checks the camera permission, requests it, or sends
 * the user to settings. Results come back through onRequestPermissionsResult and onActivityResult,
 * which re-enter the chrome client or hand data to FaceVerifyManager. fileChooserCallback and
 * recordVerify carry state between these asynchronous steps.
 */
package com.solvaren.app.verify;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beijinqihuo.android.R;
import com.talsaza.femas.common.activity.FmRemoteActivity;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.util.FmGsonUtil;

import org.syvarel.hybridx.views.HxWebView;

/* H5人脸识别页面 */


public class FaceVerifyActivity extends FmRemoteActivity {
    /**
     * Camera request code for the legacy flow in enterOldFaceVerify; it is also passed to the
     * settings screen, so returning from there re-runs the permission check.
     */
    private static final int REQUEST_CAMERA_AND_SOME_PERMISSION = 11;
    /**
     * Camera request code used when a page's WebView PermissionRequest is pending; it is likewise
     * reused for the settings round-trip.
     */
    private static final int REQUEST_CAMERA_PERMISSION_TRTC = 12;
    /**
     * Results with this code are passed to FaceVerifyManager.onRecordVideoResult.
     */
    private static final int REQUEST_CODE_RECORD_VERIFY = 17;
    /**
     * Request code for the system file picker. Its result is passed back to the page through
     * fileChooserCallback.
     */
    private static final int REQUEST_CODE_FILE_CHOOSER = 66688;

    private HxWebView webView;
    /**
     * Created in initWebView; the permission callbacks call into it, so they depend on onCreate
     * having run initWebView.
     */
    private H5FaceChromeClient chromeClient;
    /**
     * Pending page callback for the current file chooser. The inner chrome client writes this
     * field, since it has no field of its own by that name. The field is cleared once a result is
     * delivered or the picker can't start, so this activity passes at most one value to each
     * callback.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Whether the last camera request was for the recording path; it survives the asynchronous
     * permission and settings steps and is then passed to enterOldFaceVerify.
     */
    private boolean recordVerify;
    /**
     * The settings prompt currently shown, or null; its buttons clear it, and so does onDestroy.
     */
    AlertDialog permissionDialog;
    /**
     * Non-static inner class, so the unqualified fileChooserCallback below is the activity's
     * field. permissionRequest holds the WebView camera request until the runtime permission is
     * settled.
     */
    class H5FaceChromeClient extends WebChromeClient {
        private final FaceVerifyActivity activity;
        private ValueCallback<Uri> filePathCallback;
        private String acceptType;
        private FileChooserParams fileChooserParams;
        private WebView webView;
        private PermissionRequest permissionRequest;


        public H5FaceChromeClient(FaceVerifyActivity activity) {
            this.activity = activity;
        }


        /**
         * Returns true only when FaceVerifyManager starts the chosen flow. With record set, it
         * uses the legacy record verify with filePathCallback and acceptType; otherwise it uses
         * the file chooser verify with the stored WebView, callback and params. Callers reach it
         * only after the camera permission is held.
         */
        public boolean enterOldFaceVerify(boolean record) {
            Log.d("H5FaceWebChromeClient", "enterOldFaceVerify");
            //相机权限已授权，进入旧版刷脸流程
            if (record) {
                if (FaceVerifyManager.getInstance().startLegacyRecordVerify(this.filePathCallback, this.acceptType, activity))
                    return true;
            } else {
                if (FaceVerifyManager.getInstance().startFileChooserVerify(webView, fileChooserCallback, activity, fileChooserParams))
                    return true;
            }
            return false;
        }

        /**
         * Called once the camera permission is held, to answer the WebView request that
         * onPermissionRequest stored. The version guard is there because PermissionRequest exists
         * only from API 21.
         */
        public void enterTrtcFaceVerify() {
            Log.d("H5FaceWebChromeClient", "enterTrtcFaceVerify");
            //这里是腾讯云人脸识别摄像权限申请
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (permissionRequest != null && permissionRequest.getOrigin() != null) {
                    Log.d("H5FaceWebChromeClient", "enterTrtcFaceVerify getOrigin()!=null");
                    // Only a request whose origin FaceVerifyManager accepts gets its resources
                    // granted; for any other origin the request is neither granted nor denied.
                    if (FaceVerifyManager.getInstance().isFaceVerifyOrigin(permissionRequest.getOrigin().toString())) {
                        Log.d("H5FaceWebChromeClient", "enterTrtcFaceVerify 授权成功");
                        permissionRequest.grant(permissionRequest.getResources());
                        permissionRequest.getOrigin();
                    } else {
                        Log.d("H5FaceWebChromeClient", "enterTrtcFaceVerify 授权成识别");
                    }
                } else if (permissionRequest == null) {
                    Log.d("H5FaceWebChromeClient", "enterTrtcFaceVerify request==null");
                    if (null != webView && webView.canGoBack())
                        webView.goBack();
                }
            }
        }

        /**
         * Every JavaScript confirm dialog is answered as confirmed without any UI; returning true
         * tells WebView the dialog was handled.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,  JsResult result) {

            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue,result);
        }

        //腾讯云人脸识别摄像权限申请
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Requests with no origin, or from another origin, are ignored and stay pending. A
            // matching request is stored so that enterTrtcFaceVerify can grant it. If the camera
            // permission is already held, requestCameraPermission(true, false) calls
            // enterTrtcFaceVerify at once.
            if (request != null && request.getOrigin() != null && FaceVerifyManager.getInstance().isFaceVerifyOrigin(request.getOrigin().toString())){
                Log.d("H5FaceWebChromeClient", "onPermissionRequest 发起腾讯h5刷脸的相机授权");
                permissionRequest = request;
                if (activity != null) {
                    activity.requestCameraPermission(true,false);
                }
            }

        }


        /**
         * Stores the WebView, callback and params for enterOldFaceVerify and hands the callback to
         * FaceVerifyManager. It then opens the picker intent built from the params; the chosen
         * files return through onActivityResult under REQUEST_CODE_FILE_CHOOSER.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0)
                Log.d("H5FaceWebChromeClient", "onShowFileChooser-------acceptType=" + fileChooserParams.getAcceptTypes()[0]);
            else
               Log.d("H5FaceWebChromeClient", "onShowFileChooser-------acceptType=null");
            this.webView = webView;
            fileChooserCallback = callback;
            this.fileChooserParams = fileChooserParams;

            FaceVerifyManager.getInstance().setFilePathCallback(callback);

            Intent intent = fileChooserParams.createIntent();
            try {
                if (activity != null)
                    activity.startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
            } catch (ActivityNotFoundException e) {
                // No activity can handle the picker intent, so returning false tells WebView this
                // callback will not be invoked.
                fileChooserCallback = null;
                return false;
            }
            return true;
        }


    }

    /**
     * Routes returning activities by request code. The two camera codes arrive when the settings
     * screen opened by openAppSettings closes, and they check the permission again using the saved
     * recordVerify. For the picker, a result other than RESULT_OK makes parseResult return null,
     * so the page receives null as a cancel. The callback is then cleared so it is never called
     * twice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("FaceVerifyActivity","onActivityResult --------"+requestCode);
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == REQUEST_CODE_RECORD_VERIFY) {
            //录制视频返回
            Log.d("FaceVerifyActivity","onActivityResult recordVideo");
            // If FaceVerifyManager does not consume the result, the method still ends, because no
            // later branch matches this code.
            if (FaceVerifyManager.getInstance().onRecordVideoResult(requestCode, resultCode, data))
                return;

        }else if (requestCode == REQUEST_CAMERA_PERMISSION_TRTC) {
            Log.d("FaceVerifyActivity","onActivityResult camera");
            //这里是腾讯云人脸识别摄像权限申请
            requestCameraPermission(true,recordVerify);
        }else if (requestCode == REQUEST_CAMERA_AND_SOME_PERMISSION) {
            Log.d("FaceVerifyActivity","onActivityResult cameraAndSome");
            requestCameraPermission(false,recordVerify);
        } else if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            //文件选择结果回传给网页
            if (null != fileChooserCallback) {
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileChooserCallback = null;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 状态栏使用深色样式
        FmPageManager.onStatusBarSetStyle(this, "dark");
        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is torn down after super.onDestroy, removing child views before destroy; any
        // exception is printed and swallowed so the dialog cleanup below still runs.
        try {
            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dismissing a dialog that is still showing before the activity is gone avoids a
        // leaked-window error.
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            permissionDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and finishes the activity only when there is none;
        // the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            }else
                finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView follows the activity lifecycle: it pauses here, resumes in onResume, and
        // stops loading in onStop.
        webView.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only CAMERA is ever requested, so grantResults[0] is its result. An empty array, which
        // Android delivers when a request is interrupted, ends the method with no action.
        switch (requestCode) {
            case REQUEST_CAMERA_AND_SOME_PERMISSION:
                if (grantResults.length <= 0) {
                    return; // no grantResults，
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("FaceVerifyActivity", "PERMISSION_QUEST_CAMERA_RECORD_VERIFY GRANTED ");
                    // Granted, so the legacy flow continues in the mode saved by
                    // requestCameraPermission.
                    chromeClient.enterOldFaceVerify(recordVerify);

                } else {
                    // After a denial, false here means the system will no longer show the dialog
                    // (the user chose not to be asked again), so the user is sent toward settings;
                    // otherwise the verification is cancelled.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        //用户勾选了不再询问，提示用户手动打开权限
                        Toast.makeText(this, "请前往设置->应用->权限中打开相机权限，否则功能无法正常运行", Toast.LENGTH_LONG).show();
                        promptPermissionSettings(REQUEST_CAMERA_AND_SOME_PERMISSION);
                    } else {
                        Log.d("FaceVerifyActivity", "onRequestPermissionsResult  camera deny");
                        onPermissionDenied();
                    }
                }
                break;

            case REQUEST_CAMERA_PERMISSION_TRTC:
                if (grantResults.length <= 0) {
                    return; // no grantResults，

                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("FaceVerifyActivity","onRequestPermissionsResult grant");
                    // Granted, so enterTrtcFaceVerify grants the stored WebView request.
                    chromeClient.enterTrtcFaceVerify();

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    //用户拒绝权限并勾选了不再提醒，提示用户手动打开权限
                    Log.d("FaceVerifyActivity","onRequestPermissionsResult deny");
                    // The same rule as above applies: denied with no rationale due means the
                    // dialog can't appear again, so settings is the only way left. Unlike the
                    // legacy case, no toast is shown.
                    promptPermissionSettings(REQUEST_CAMERA_PERMISSION_TRTC);
                } else {
                    Log.d("FaceVerifyActivity","拒绝权限并且之前没有点击不再提醒");
                    onPermissionDenied();
                }
                break;
            default:
                // Request codes this class did not issue go to the base class.
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.stopLoading();
    }


    private void initWebView() {

        // webView is used without null checks in onPause, onResume, onStop and onKeyDown, so the
        // layout must contain remote_webview.
        webView = findViewById(R.id.remote_webview);
        WebSettings webSettings = webView.getSettings();
        // 在UA中追加刷脸标识
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " HybridX/Android;kyc/h5face;kyc/2.0");
        Log.d("FaceVerifyActivity","initWebView: UA="+webSettings.getUserAgentString());
        // This client only logs, and every override defers to the WebViewClient defaults: an SSL
        // error cancels the load, and links keep loading in this WebView.
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("FaceVerifyActivity","wbtest onPageFinished():"+url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("FaceVerifyActivity","wbtest onPageStarted():"+url);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.e("FaceVerifyActivity","webview访问网址ssl证书无效！");
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
              Log.d("FaceVerifyActivity","wbtest shouldOverrideUrlLoading():"+view.getUrl());
                return super.shouldOverrideUrlLoading(view, request);
            }


        });

        // Both clients are attached and FaceVerifyManager configures the WebView before loadUrl,
        // so the first page already gets these callbacks.
        chromeClient = new H5FaceChromeClient(this);
        webView.setWebChromeClient(chromeClient);

       FaceVerifyManager.getInstance().setupWebView(webView,getApplicationContext());

        // The page URL is the url field of the JSON string in the params intent extra.
        String params = getIntent().getStringExtra("params");
        String url = FmGsonUtil.fromJson(params).optString("url");
       webView.loadUrl(url);

    }

    /**
     * 提示用户前往设置打开权限
     */
    private void promptPermissionSettings(int requestCode){
        showPermissionSettingsDialog(requestCode);
    }

    /**
     * 请前往设置->应用->权限中打开相关权限，否则功能无法正常运行！
     * @param requestCode    请求码
     */
    private void showPermissionSettingsDialog(final int requestCode) {
        // The dialog can't be cancelled, so the user must choose. OK opens app settings with the
        // same request code, so onActivityResult checks the camera again on return. Cancel ends
        // the verification through FaceVerifyManager. Both buttons clear permissionDialog so
        // onDestroy doesn't dismiss it a second time.
        permissionDialog= new AlertDialog.Builder(this)
                .setTitle("权限申请提示")
                .setMessage("请前往设置->应用->权限中打开相关权限，否则功能无法正常运行！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null!=permissionDialog &&permissionDialog.isShowing()){
                            permissionDialog.dismiss();
                        }
                        permissionDialog= null;
                        openAppSettings(requestCode);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null!=permissionDialog &&permissionDialog.isShowing()){
                            permissionDialog.dismiss();
                        }
                        permissionDialog= null;
                        FaceVerifyManager.getInstance().cancelVerify();

                    }
                })
                .setCancelable(false)
                .show();

    }

    /*权限拒绝提示*/
    private void onPermissionDenied(){
        Toast.makeText(this,"用户拒绝了权限,5秒后按钮可再点击", Toast.LENGTH_SHORT).show();
        // After telling the user the permission was denied, ends the current verification through
        // FaceVerifyManager.
        FaceVerifyManager.getInstance().cancelVerify();
    }
    /**
     * 打开APP系统权限
     * @param requestCode 请求码
     */
    private void openAppSettings(int requestCode){
        // The package URI points the details screen at this app. If no activity resolves the
        // intent, nothing is started and the verification stays where it was.
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        if (getPackageManager().resolveActivity(intent, 0) != null){
            startActivityForResult(intent,requestCode);
        }
    }
        //申请相机权限，已授权时直接进入刷脸流程
        public void requestCameraPermission(boolean trtc,boolean record){
            // Public so the chrome client can call it. recordVerify is saved first because the
            // result arrives later, in onRequestPermissionsResult or onActivityResult. If the
            // camera is already granted, it goes straight to the flow chosen by trtc. Otherwise,
            // on API 23 and up it requests CAMERA, and the rationale check only changes the log;
            // below 23, where no runtime request exists, it shows the settings prompt. Example:
            // trtc true, not granted, on API 30, requests with code 12; a grant then reaches
            // enterTrtcFaceVerify.
            recordVerify=record;
            if (checkPermissionStatus(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.d("FaceVerifyActivity","checkSelfPermission false");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.CAMERA)) {
                        Log.d("FaceVerifyActivity","shouldShowRequestPermissionRationale true");
                        if (trtc) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA_PERMISSION_TRTC);
                        }else{
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA_AND_SOME_PERMISSION);
                        }
                    } else {
                        Log.d("FaceVerifyActivity","shouldShowRequestPermissionRationale false");
                        if (trtc) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA_PERMISSION_TRTC);
                        }else{
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CAMERA_AND_SOME_PERMISSION);
                        }
                    }
                } else {
                    if (trtc) {
                        promptPermissionSettings(REQUEST_CAMERA_PERMISSION_TRTC);
                    }else{
                        promptPermissionSettings(REQUEST_CAMERA_AND_SOME_PERMISSION);
                    }
                }
            }else {
                Log.d("FaceVerifyActivity","checkSelfPermission true");
                if (trtc) {
                    chromeClient.enterTrtcFaceVerify();
                }else{
                    chromeClient.enterOldFaceVerify(recordVerify);
                }
            }

        }

        private int checkPermissionStatus(String permission) {
            int status=0;
            // From API 23 this uses the runtime check, and below it PackageManager.checkPermission
            // for this package; either way the result is compared with PERMISSION_GRANTED by the
            // caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) status = ContextCompat.checkSelfPermission(this, permission);
            else status = this.getPackageManager().checkPermission(permission, this.getPackageName());
            Log.d("FaceVerifyActivity", "checkSdkPermission "+(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?">=23 ":"<23 =") + status
                    + " permission=" + permission);
            return status;
        }

}
