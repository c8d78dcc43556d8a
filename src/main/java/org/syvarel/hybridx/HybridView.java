/*
 * Hosts a web page inside a RelativeLayout and links it to native Android features. The
 * constructor reads XML attributes and builds an HxWebView with fixed settings; the host then
 * calls the setters (setPageHost at least) and load(), which installs the chrome client, the
 * URL-routing client, the download handler and a PageBridge exposed to JavaScript, optionally
 * wraps the WebView in a SmartRefreshLayout, and loads the page. Requests from the page come back
 * through BridgeCallbacks, which store request state in fields that pageResult reads when the host
 * forwards onActivityResult. Lifecycle, menu, permission and back-key events from the host go into
 * the page through the bridge, and pageDestroy tears it all down.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.jsbridge.BroadcastHandler;
import org.syvarel.hybridx.jsbridge.NetworkStatusHandler;
import org.syvarel.hybridx.jsbridge.SecurityManager;
import org.syvarel.hybridx.jsbridge.TopBarManager;
import org.syvarel.hybridx.media.ImageProcessTask;
import org.syvarel.hybridx.media.VideoProcessTask;
import org.syvarel.hybridx.utils.TempFileUtils;
import org.syvarel.hybridx.views.HxWebView;
import org.syvarel.hybridx.views.imagecropper.CropImageHelper;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * HybridView encapsulates a ToolBar view (optional) and a WebView view
 */
public class HybridView extends RelativeLayout {
    /**
     * Log tag for the view's own log lines; the inner clients log under fixed literal tags
     * instead.
     */
    static final String TAG = HybridView.class.getSimpleName();

    /*
     * The hybrid view context.
     */
    private final Context context;

    /*
     * The hybrid view listener.
     */
    private Listener listener;

    /*
     * The URI linked to this view.
     */
    private String pageUrl;

    /*
     * The parameters of the page linked to this view.
     */
    private String pageParams;

    /*
     * The background color of the page
     */
    private int pageBackgroundColor;

    /*
     * Is pull to refresh enabled?
     */
    private boolean refreshEnabled;

    /*
     * Is load more enabled?
     */
    private boolean loadMoreEnabled;

    /*
     * Is zoom disabled?
     */
    private boolean zoomDisabled;

    /*
     * The scroll bar visibility definition.
     */
    private String scrollBarVisibility;

    /*
     * The activity context.
     */
    private Activity pageHost;

    /*
     * The main (content) view of this view instance.
     */
    private RelativeLayout pageContainer;

    /*
     * The loading overlay of this view instance.
     */
    private RelativeLayout loadingView;

    /*
     * The WebView object contained in this view instance.
     */
    private HxWebView webView;

    /*
     * The JavaScript bridge callback listener object.
     */
    private PageBridge.PageListener bridgeListener;

    /*
     * The JavaScript bridge linked to web page in this view instance.
     */
    private PageBridge bridge;

    /*
     * Uri of the media file being captured.
     */
    private Uri pendingImageUri = null;

    /*
     * File Chooser callback to receive selected file info.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    /*
     * Image quality level passed to the image processing task.
     */
    private int imageQuality = 1;

    /*
     * The request code of the pending page callback.
     */
    private int callbackRequestCode;

    /*
     * Whether the captured image is kept in cache storage (passed to the image processing task).
     */
    private boolean cacheStorage;

    /*
    Chrome客户端
     */
    private HybridChromeClient chromeClient = null;

    /*
    定制视图
     */
    private View customView = null;

    /**
     * The inner class is the chrome client for HybridView.
     */
    public class HybridChromeClient extends WebChromeClient {
        /**
         * Set only together with customView in onShowCustomView, so it is non-null whenever
         * customView is; onHideCustomView calls it to tell the WebView that the full-screen view
         * is gone.
         */
        private CustomViewCallback customViewCallback = null;

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Every title the page reports goes through updateTitle, which drops file names and
            // URLs before telling the listener.
            updateTitle(title);
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.d("HybridWebChromeClient", "HybridWebChromeClient.onCloseWindow()");

            // A page closing a window sends the main WebView back one history step instead; with
            // no history the request is ignored.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            Log.d("HybridWebChromeClient", "HybridWebChromeClient.onCreateWindow()");

            // The new window is a throwaway WebView that is never shown: its first navigation is
            // caught, replayed in the main webView, and then the child is destroyed.
            WebView childView = new WebView(view.getContext());
            childView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate error in the child window cancels the load.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("HybridWebChromeClient",
                            "HybridWebChromeClient.onCreateWindow() ==> shouldOverrideUrlLoading() url=" + url);
                    // Runs the URL through the same scheme rules as the main view. If
                    // HybridWebViewClient returns false (an unknown scheme), the main webView
                    // loads it itself; for schemes it handles, such as tel or https, the URL has
                    // already been dispatched. Returning true stops the child from loading
                    // anything.
                    if (!new HybridWebViewClient().shouldOverrideUrlLoading(webView, url)) {
                        webView.loadUrl(url);
                    }
                    childView.destroy();
                    return true;
                }
            });
            // The transport in resultMsg.obj is how the WebView receives the new window;
            // setWebView must come before sendToTarget, and returning true reports that a window
            // was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childView);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * For JS Alert Dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Every JsResult must be settled exactly once or the page stays blocked in alert(). OK
            // confirms, and since this dialog is cancelable, back or an outside tap cancels.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(pageHost);

            alertBuilder.setTitle(pageHost.getString(AppStrings.jsAlertTitle));
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            alertBuilder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });
            alertBuilder.create();
            alertBuilder.show();

            return true;
        }

        /**
         * For JS Confirm Dialog.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(pageHost);

            confirmBuilder.setTitle(pageHost.getString(AppStrings.jsConfirmTitle));
            confirmBuilder.setMessage(message);
            // Not cancelable, so the two buttons are the only way out, and each of them settles
            // the JsResult.
            confirmBuilder.setCancelable(false);
            confirmBuilder.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            confirmBuilder.setNeutralButton(android.R.string.cancel,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            confirmBuilder.create();
            confirmBuilder.show();

            return true;
        }

        /**
         * For JS Prompt Dialog.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // The EditText is wrapped in a padded vertical LinearLayout that becomes the dialog's
            // custom view; setPadding takes pixels, so the spacing does not scale with density.
            LinearLayout layout = new LinearLayout(pageHost);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(20, 30, 20, 25);
            final EditText inputText = new EditText(pageHost);
            inputText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            inputText.setFocusable(true);
            inputText.setFocusableInTouchMode(true);
            layout.addView(inputText);

            AlertDialog.Builder promptBuilder = new AlertDialog.Builder(pageHost);

            // The prompt message is shown as the dialog title, not as body text.
            promptBuilder.setTitle(message);
            promptBuilder.setView(layout);
            promptBuilder.setCancelable(false);
            promptBuilder.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm(inputText.getText().toString());
                        }
                    });
            promptBuilder.setNegativeButton(android.R.string.cancel,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            promptBuilder.create();
            promptBuilder.show();

            // The default value is filled in after show(), with the cursor at its end; OK returns
            // whatever text is in the field at that moment.
            inputText.setText(defaultValue);
            inputText.setSelection(defaultValue.length());
            inputText.requestFocus();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // The callback is kept until pageResult receives request code 2000, so the host
            // activity must forward its onActivityResult there. If no activity can handle the
            // chooser intent, the callback is dropped and false hands the request back to the
            // WebView.
            fileChooserCallback = callback;
            Intent intent = params.createIntent();

            try {
                pageHost.startActivityForResult(intent, 2000);
            } catch (ActivityNotFoundException e) {
                fileChooserCallback = null;
                return false;
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /*
          全屏播放
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen view at a time: a second request is refused at once by
            // reporting it hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Full screen swaps views inside the WebView's current parent, which is pageContainer
            // or the refresh layout depending on how load() built the page; the webView is kept
            // and not destroyed.
            view.setBackgroundColor(Color.BLACK);
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            parent.addView(view);
            customView = view;
            customViewCallback = callback;

            // Full-screen state is reported to the listener; pageBackPress checks customView to
            // leave this mode.
            if (listener != null) listener.onPageSetFullScreen(true);
        }

        @Override
        public void onHideCustomView() {
            // Returns early when nothing is full screen, so both pageBackPress and the WebView can
            // call this without the swap running twice.
            if (customView == null) return;
            ViewGroup parent = (ViewGroup) customView.getParent();
            parent.removeView(customView);
            customView = null;
            // The webView goes back at index 0, the bottom of its parent's drawing order, where
            // load() first placed it.
            parent.addView(webView, 0);

            // The WebView is told the custom view is gone only after the views have been swapped
            // back.
            customViewCallback.onCustomViewHidden();
            if (listener != null) listener.onPageSetFullScreen(false);
        }
    }


    /**
     * The inner class is the WebView client for HybridView.
     */
    public class HybridWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Log.d("HybridViewClient", "onPageStarted() url: " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Handle specific URI scheme
            String scheme = Uri.parse(url).getScheme();
            Intent intent;

            // Dispatch on the URL scheme. Returning true means this method has dealt with the URL
            // and the WebView must not load it itself; only an unknown scheme returns false and
            // lets the WebView navigate normally. For example, "tel:123" opens the dialer and
            // returns true, while "about:blank" returns false. The comparison is case-sensitive.
            if ("file".equals(scheme)) {
                // Load file from the app's own page folders
                if (isAppPageUri(Uri.parse(url))) {
                    // A file URL inside the app's page folders is loaded explicitly into this
                    // view; any other file URL is only logged. Both cases return true, so the
                    // WebView never opens a file URL on its own.
                    view.loadUrl(url);
                } else {
                    Log.w("HybridViewClient", "File outside page folders not loaded: " + url);
                }
                return true;
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                // Web links never load in this view: each one opens a RemoteActivity with the URL
                // under the "uri" extra.
                intent = new Intent(pageHost, RemoteActivity.class);
                intent.putExtra("uri", url);
                try {
                    pageHost.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("HybridViewClient", "RemoteActivity Not Found");
                }
                return true;
            } else if ("tel".equals(scheme)) {
                // tel, sms, mailto and geo each go to a system intent with the whole URL as data.
                // If no app handles it, a toast text from AppStrings tells the user, and the URL
                // still counts as handled.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                try {
                    pageHost.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(pageHost.getString(AppStrings.telNotSupported));
                }
                return true;
            } else if ("sms".equals(scheme)) {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                try {
                    pageHost.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(pageHost.getString(AppStrings.smsNotSupported));
                }
                return true;
            } else if ("mailto".equals(scheme)) {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                try {
                    pageHost.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(pageHost.getString(AppStrings.mailNotSupported));
                }
                return true;
            } else if ("geo".equals(scheme)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    pageHost.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(pageHost.getString(AppStrings.geoNotSupported));
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.d("HybridViewClient", "onPageFinished() url: " + url);

            // Enable images loading
            WebSettings settings = view.getSettings();
            // initViews turns automatic image loading off; the first finished page turns it back
            // on, and the check stops later pages from setting it again.
            if (!settings.getLoadsImagesAutomatically()) {
                settings.setLoadsImagesAutomatically(true);
            }

            // Disable page zooming: inject a fixed viewport meta tag
            if (zoomDisabled) {
                // Appends a non-zoomable viewport meta tag to the first head element each time a
                // page finishes, so it needs JavaScript enabled and a page that has a head
                // element. zoomDisabled is read here on each page, so setPageZoomDisabled takes
                // effect on the next page.
                String script = "javascript:(function(){" +
                        "var e=document.createElement('meta');" +
                        "e.name='viewport';" +
                        "e.content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,minimum-scale=1.0,user-scalable=no\";" +
                        "document.getElementsByTagName('head')[0].appendChild(e);" +
                        "})()";
                view.evaluateJavascript(script, null);
            }

            // Update page title
            updateTitle(view.getTitle());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            Log.d("HybridViewClient", "onLoadResource() url: " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Reject pages with SSL errors.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the load fail on any certificate problem; no path lets it proceed.
            handler.cancel();
            Log.d(TAG, "onReceivedSslError: " + error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Log.d(TAG, "shouldInterceptRequest: " + request.getUrl().toString());
            WebResourceResponse resourceResponse = null;
            // Requests are intercepted only when HybridX has SSL certificate checking on and a
            // WebRequestListener is registered. If either condition is false, or the listener
            // returns null, the WebView's default handling is used.
            if (HybridX.sharedInstance().isCheckSSLCertificate()) {
                WebRequestListener listener = HybridX.sharedInstance().getListener();
                if (null != listener) {
                    resourceResponse = listener.shouldInterceptRequest(view.getContext(), request);
                }
            }
            return null == resourceResponse ? super.shouldInterceptRequest(view, request) : resourceResponse;
        }
    }

    /**
     * The inner class is the bridge callback for HybridView.
     */
    private class BridgeCallbacks implements PageBridge.PageListener {
        @Override
        public String getPageParams() {
            // Returns the raw params string from XML or setPageParams; it is null when neither
            // supplied one.
            return pageParams;
        }

        @Override
        public void setRequestCode(int requestCode) {
            // Stores the page's own request id; pageResult reports most media and file results
            // under this id rather than the Android request code.
            callbackRequestCode = requestCode;
        }

        @Override
        public void setCacheStorage(boolean flag) {
            // Kept for the ImageProcessTask started for codes 2001 and 2005; the task for code
            // 2007 does not receive it.
            cacheStorage = flag;
        }

        @Override
        public void onRefreshStop() {
            // refreshLayout exists only when load() enabled refresh or load more; otherwise these
            // calls do nothing.
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
        }

        @Override
        public void setCaptureUri(Uri uri) {
            // The URI a capture is written to. Codes 2001, 2002 and 2003 read it when the capture
            // returns and delete it through TempFileUtils on failure.
            pendingImageUri = uri;
        }

        @Override
        public void setImageQuality(int quality) {
            // Passed unchanged to every ImageProcessTask; it starts at 1.
            imageQuality = quality;
        }

        @Override
        public void onLoadMoreStart() {
            if (refreshLayout != null) {
                if (null != webView) {
                    // Scrolls far down (y = 100000) so the page sits at its end before the
                    // load-more footer is started from code.
                    webView.scrollTo(0, 100000);
                }

                refreshLayout.autoLoadMore();
            }
        }

        @Override
        public void onRefreshStart() {
            if (refreshLayout != null) {
                if (null != webView) {
                    // Scrolls to the top first, where the refresh header appears, then starts the
                    // refresh from code.
                    webView.scrollTo(0, 0);
                }

                refreshLayout.autoRefresh();
            }
        }

        @Override
        public void onLoadingHide() {
            // loadingView is the view found under IdRes.topBar in initViews; the page shows and
            // hides it with these two calls.
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingShow() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTopBarMenuInvalidate() {
            // This and the remaining callbacks only forward to the host listener, and each one is
            // dropped when no listener is set or after pageDestroy has cleared it.
            if (listener != null) listener.onTopBarMenuInvalidate();
        }

        @Override
        public void onLoadMoreStop() {
            if (refreshLayout != null) {
                refreshLayout.finishLoadMore();
            }
        }

        @Override
        public void onPageBack() {
            if (listener != null) listener.onPageBack();
        }

        @Override
        public void onPageEvent(String name, String params) {
            if (listener != null) listener.onPageEvent(name, params);
        }

        @Override
        public void onPageSetFullScreen(boolean fullScreen) {
            if (listener != null) listener.onPageSetFullScreen(fullScreen);
        }

        @Override
        public void onTopBarSetBackgroundColor(String color) {
            if (listener != null) listener.onTopBarSetBackgroundColor(color);
        }

        @Override
        public void onTopBarSetForegroundStyle(String style) {
            if (listener != null) listener.onTopBarSetForegroundStyle(style);
        }

        @Override
        public void onTopBarSetTitle(String title, String subTitle) {
            if (listener != null) listener.onTopBarSetTitle(title, subTitle);
        }

        @Override
        public void onTopBarHide(boolean animated) {
            if (listener != null) listener.onTopBarHide(animated);
        }

        @Override
        public void onTopBarShow(boolean animated) {
            if (listener != null) listener.onTopBarShow(animated);
        }

        @Override
        public void onTopBarSetTitleOptions(JSONArray options, int curOption) {
            if (listener != null) listener.onTopBarSetTitleOptions(options, curOption);
        }

        @Override
        public void onTopBarSetTitleTabs(JSONArray tabs, int curTab) {
            if (listener != null) listener.onTopBarSetTitleTabs(tabs, curTab);
        }
    }

    /**
     * The inner class is the generic download handler for WebView.
     */
    private class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // Nothing is saved here: the URL is handed to whatever app can view it, and only when
            // none exists does a toast show, naming the MIME type.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            try {
                pageHost.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(pageHost.getString(AppStrings.downloadNotSupported) + mimeType);
            }
        }
    }

    /**
     * The content view of this page for refresh or load more.
     */
    private SmartRefreshLayout refreshLayout;

    public HybridView(Context context) {
        // Views created in code have no attributes, so every option keeps its field default until
        // the setters run.
        this(context, null);
    }

    public HybridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        if (attrs != null) {
            // Reads the page options from XML. Absent strings come back null, and an absent color
            // gives 0, which initViews replaces with the built-in background. The TypedArray is
            // recycled before initViews runs.
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.hybridView);
            pageUrl = a.getString(Styleables.hybridViewPageUri);
            pageParams = a.getString(Styleables.hybridViewPageParams);
            pageBackgroundColor = a.getColor(Styleables.hybridViewPageBackgroundColor, 0);
            refreshEnabled = a.getBoolean(Styleables.hybridViewPageRefreshEnabled, false);
            loadMoreEnabled = a.getBoolean(Styleables.hybridViewPageLoadMoreEnabled, false);
            zoomDisabled = a.getBoolean(Styleables.hybridViewPageZoomDisabled, false);
            a.recycle();
        }

        // Must run after the attributes are read, because initViews applies pageBackgroundColor to
        // the container and the WebView.
        initViews(context);
    }

    @SuppressLint("setJavaScriptEnabled")
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the layout into this view itself; pageContainer and loadingView are looked up
        // from it below.
        inflater.inflate(LayoutIds.hybridView, this);

        // Zero means unset, both here and in setPageBackgroundColor, so a fully transparent black
        // background cannot be chosen.
        if (pageBackgroundColor == 0) {
            pageBackgroundColor = 0xffefeff4;
        }

        pageContainer = findViewById(IdRes.pageContainer);
        pageContainer.setBackgroundColor(pageBackgroundColor);

        // Remote debugging of WebView contents is turned on only in debuggable builds; the switch
        // is static and applies to every WebView in the process.
        boolean isDebug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Configure the WebView
        webView = new HxWebView(context);
        webView.setBackgroundColor(pageBackgroundColor);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();

        // Set default text encoding
        webSettings.setDefaultTextEncodingName("UTF-8");

        // Pages and servers can detect this view by the " HybridX/Android" suffix added to the
        // default user agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " HybridX/Android");
        Log.d(TAG, "initViews: UA=" + webSettings.getUserAgentString());

        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);

        // JS打开Window
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows supported, window.open and target=_blank links reach
        // onCreateWindow instead of loading in place.
        webSettings.setSupportMultipleWindows(true);

        // File pages may not read other origins
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Set viewport scale: fixed, fit to the screen
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setOffscreenPreRaster exists only from API 23.
            webSettings.setOffscreenPreRaster(true);
        }
        webSettings.setLoadWithOverviewMode(true);

        // DOM storage API
        webSettings.setDomStorageEnabled(true);

        // Database API
        webSettings.setDatabaseEnabled(true);

        // Cache API
        webSettings.setAppCacheEnabled(true);

        // Set text font size
        webSettings.setTextZoom(100);

        // Allows accessing file:// urls
        webSettings.setAllowFileAccess(true);

        // Set cache mode: do not use the cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Set mixed content mode: compatibility mode
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Enable zoom, hide the zoom controls
        webSettings.setSupportZoom(true);
        // Zoom support stays on with the on-screen controls hidden; onPageFinished can still fix
        // the scale with a viewport tag when zoomDisabled is set.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Disable images loading before onPageFinished()
        webSettings.setLoadsImagesAutomatically(false);

        // Enable third-party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // The WebView is configured here but not yet placed in the layout; load() later adds it to
        // pageContainer or to a refresh layout.
        webView.requestFocusFromTouch();
        // Remove old webView from parent if not null
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }

        loadingView = findViewById(IdRes.topBar);
    }

    /**
     * Load resources from URL.
     */
    public void load() {
        // Setters must run before load(): it reads pageHost, scrollBarVisibility, refreshEnabled,
        // loadMoreEnabled and pageUrl once. It throws when setPageHost was not called, since the
        // dialogs, intents and bridge all use the activity.
        if (pageHost == null) {
            throw new IllegalStateException("Host activity cannot be null.");
        }

        Log.d(TAG, "load: ");

        // Add chrome client callback for HxWebView
        chromeClient = new HybridChromeClient();
        // chromeClient is kept in a field so pageBackPress can leave full screen through it.
        webView.setWebChromeClient(chromeClient);

        // Add web view client callback
        webView.setWebViewClient(new HybridWebViewClient());

        // Add download handler for HxWebView
        webView.setDownloadListener(new DownloadHandler());

        // Create JS callbacks for HybridView and a new JS bridge
        bridgeListener = new BridgeCallbacks();
        bridge = new PageBridge(pageHost, webView, bridgeListener);
        // Page JavaScript sees the bridge as the global object HybridX; the interface is injected
        // into pages loaded after this call, which is why it is added before reload().
        webView.addJavascriptInterface(bridge, "HybridX");

        // Configure hybrid view for content(scroll and refresh)
        if ("hidden".equals(scrollBarVisibility)) {
            // Disable vertical and horizontal scroll bar
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        } else {
            // Enable vertical and horizontal scroll bar
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
        }

        // Add webView to contentView
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Without refresh or load more, the WebView goes straight into pageContainer at index 0,
        // beneath the other children of the inflated layout; removing it first avoids the
        // exception addView throws for a view that already has a parent.
        if (!refreshEnabled && !loadMoreEnabled) {
            pageContainer.removeView(webView);
            pageContainer.addView(webView, 0, contentParams);
        } else {
            // Otherwise a SmartRefreshLayout wraps the WebView. A header is added only for refresh
            // and a footer only for load more, so refresh on and load more off gives pull-down
            // only.
            refreshLayout = new SmartRefreshLayout(pageHost);

            // pull to refresh feature
            if (refreshEnabled) {
                refreshLayout.setRefreshHeader(new ClassicsHeader(pageHost));
                // Pulling down calls refreshPage, which only notifies the page; the header stays
                // until the page calls onRefreshStop.
                refreshLayout.setOnRefreshListener(this::refreshPage);
            }

            // load more feature
            if (loadMoreEnabled) {
                refreshLayout.setRefreshFooter(new ClassicsFooter(pageHost));
                // Load more fires only on an explicit pull-up, not on its own when scrolling
                // reaches the end.
                refreshLayout.setEnableAutoLoadMore(false);
                refreshLayout.setOnLoadMoreListener(this::loadMorePage);
            }

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            refreshLayout.addView(webView, params);

            pageContainer.addView(refreshLayout, 0, contentParams);
        }

        // Start load URL into WebView
        if (pageUrl == null || pageUrl.isEmpty()) {
            // URI is empty, load an error page with message
            loadErrorPage("未指定页面", "未指定要载入的页面", "请通过Manifest文件或PageManager的open()/openForResult()方法指定要加载的页面");
        } else {
            // A non-empty URL goes through reload(), which adds a local folder prefix unless the
            // URL is remote.
            this.reload();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach registers for the local update broadcast and each detach unregisters it, so
        // a view removed from the window does not reload; receiving the broadcast calls reload()
        // directly.
        IntentFilter intentfilter = new IntentFilter("org.syvarel.hybridx.action.update");
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver, intentfilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadReceiver);
    }

    /**
     * Unlike reload(), checks for a destroyed WebView and a missing URL first, so calling it
     * before load() or after pageDestroy does nothing.
     */
    void reloadIfUrlSet() {
        if (null != webView && null != pageUrl && !pageUrl.isEmpty()) {
            reload();
        }
    }

    /**
     * Load an error page into the WebView
     *
     * @param title     页面标题
     * @param errorMsg  错误信息
     * @param errorHelp 帮助信息
     */
    private void loadErrorPage(String title, String errorMsg, String errorHelp) {
        final String errorPageFormat = "<html><head><title>%s</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\"/></head><body>ERROR: %s。<br><br>%s</body></html>";

        // The three %s slots take title, message and help in that order.
        String errorHTML = String.format(errorPageFormat, title, errorMsg, errorHelp);
        webView.loadDataWithBaseURL(null, errorHTML, "text/html", "UTF-8", null);
    }

    /**
     * onRefresh callback for refresh view. Call the JavaScript bridge method here.
     */
    private void refreshPage(final RefreshLayout refreshLayout) {
        // Only notifies the page; closing the header is left to the page through onRefreshStop,
        // and nothing is sent if the bridge is gone.
        Log.d(TAG, "onRefresh()");

        if (bridge != null) {
            bridge.notifyPageRefresh();
        }
    }

    /**
     * onLoadMore callback for refresh view. Call the JavaScript bridge method here.
     */
    private void loadMorePage(final RefreshLayout refreshLayout) {
        Log.d(TAG, "onLoadMore()");

        // The footer is scheduled to close after 2000 ms whether or not the page answers; an
        // earlier onLoadMoreStop closes it sooner.
        refreshLayout.finishLoadMore(2000);

        if (bridge != null) {
            bridge.notifyPageLoadMore();
        }
    }

    /**
     * Update the hybrid view title
     *
     * @param title web page title
     */
    private void updateTitle(String title) {
        // Skip titles that look like file names or URLs
        if (null != title && !title.contains(".htm") && !title.startsWith("file://") && !title.startsWith("http://") && !title.startsWith("https://")) {
            if (listener != null) listener.onTopBarSetTitle(title, null);
        }
    }

    /**
     * Check whether a file URI points into the app's page folders
     *
     * @param uri file URI
     */
    private boolean isAppPageUri(Uri uri) {
        StringBuilder path = new StringBuilder();
        for (String segment : uri.getPathSegments()) {
            if ("..".equals(segment)) return false;
            if (".".equals(segment)) continue;
            path.append('/').append(segment);
        }
        String normalized = path.toString();
        // The second allowed root is filesDir/hybridx/www/, the folder reload() uses when the
        // update flag is set; the trailing separator keeps a sibling such as www2 from matching.
        String localBase = new File(context.getFilesDir(), "hybridx" + File.separator + "www").getAbsolutePath() + File.separator;
        return normalized.startsWith("/android_asset/www/") || normalized.startsWith(localBase);
    }

    /**
     * Display a toast message
     *
     * @param message toast message
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(pageHost, message, Toast.LENGTH_SHORT);
        // Shown at screen center instead of the default bottom position; it uses pageHost, so
        // setPageHost must have been called.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Update the URL of WebView and reload the content.
     */
    public void reload() {
        // The flag in private preferences picks the pages folder under filesDir over the bundled
        // assets folder.
        boolean local = this.context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE).getBoolean("hbridx_update_share_data_status", false);
        String path = "";
        boolean remote = pageUrl.startsWith("http://") || pageUrl.startsWith("https://") || pageUrl.startsWith("www.");
        if (local && !remote) {
            path = "file:///" + this.context.getFilesDir().getAbsolutePath() + File.separator + "hybridx" + File.separator + "www" + File.separator;
        } else if (!remote) {
            // 加载本地文件
            path = "file:///android_asset/www/";
        }
        // After pageDestroy webView is null and nothing is loaded.
        if (null != webView) {
            webView.loadUrl(path + pageUrl);
            Log.d(TAG, "reload: ");
        }
    }

    /**
     * setters.
     */
    public void setListener(Listener listener) {
        // The setters store values for load() to read. After load(), only values read again later
        // still take effect: zoomDisabled in onPageFinished, pageParams when the page asks, and
        // pageUrl on the next reload().
        this.listener = listener;
    }

    public void setPageUri(String url) {
        pageUrl = url;
    }

    public void setPageParams(String params) {
        pageParams = params;
    }

    public void setPageHost(Activity activity) {
        pageHost = activity;
    }

    public void setPageBackgroundColor(int color) {
        // Unlike the other setters, this applies at once to both views; 0 is ignored, as in
        // initViews.
        if (color != 0) {
            pageBackgroundColor = color;
            pageContainer.setBackgroundColor(pageBackgroundColor);
            webView.setBackgroundColor(pageBackgroundColor);
        }
    }

    public void setPageScrollBarVisibility(String visibility) {
        scrollBarVisibility = visibility;
    }

    public void setPageRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setPageLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setPageZoomDisabled(boolean disabled) {
        zoomDisabled = disabled;
    }

    /**
     * Hybrid view listener interface.
     */
    public interface Listener {
        /**
         * Implemented by the host; every call is guarded by a null check, so none reaches the host
         * once pageDestroy has cleared the listener.
         */
        void onPageBack();

        void onPageEvent(String name, String params);

        void onPageSetFullScreen(boolean fullScreen);

        void onTopBarHide(boolean animated);

        void onTopBarShow(boolean animated);

        void onTopBarSetBackgroundColor(String color);

        void onTopBarSetForegroundStyle(String style);

        void onTopBarSetTitle(String title, String subTitle);

        void onTopBarSetTitleOptions(JSONArray optionTitles, int curOption);

        void onTopBarSetTitleTabs(JSONArray tabTitles, int curTab);

        void onTopBarMenuInvalidate();
    }

    /**
     * Reloads the page when an update broadcast is received.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads on every update broadcast while attached; reload() reads the preference flag
            // again, so changing it and broadcasting moves the page between the asset and filesDir
            // folders.
            reload();
        }
    };

    /**
     * Notify the page that it became active.
     */
    public void pageActive() {
        // The notify methods below do nothing before load() creates the bridge or after
        // pageDestroy clears it.
        if (bridge != null) {
            bridge.notifyPageActive();
        }
    }

    /**
     * Leave full screen playback, or pass the back key to the page.
     */
    public void pageBackPress() {
        // Back first leaves full-screen video; only when nothing is full screen is the key passed
        // on to the page.
        if (null != customView) {
            if (null != chromeClient) {
                chromeClient.onHideCustomView();
            }
        } else if (bridge != null) {
            bridge.notifyDeviceBackPress();
        }
    }

    /**
     * Notify the page that it is being closed.
     */
    public void pageClose() {
        if (bridge != null) {
            bridge.notifyPageClose();
        }
    }

    /**
     * Release the bridge and destroy the WebView.
     */
    public void pageDestroy() {
        Log.d(TAG, "pageDestroy()");

        // release plugins and data
        if (bridge != null) {
            // Receivers held by the bridge's handlers are unregistered before the bridge itself is
            // destroyed and dropped.
            BroadcastHandler broadcastHandler = bridge.getBroadcastHandler();
            if (broadcastHandler != null) broadcastHandler.unregister();

            NetworkStatusHandler networkStatusHandler = bridge.getNetworkHandler();
            if (networkStatusHandler != null) networkStatusHandler.unregister();

            bridge.destroy();
            bridge = null;
        }

        if (bridgeListener != null) {
            bridgeListener = null;
        }

        // destroy webview
        ViewGroup parent = (ViewGroup) webView.getParent();
        // The WebView is detached and stripped of its clients and listener before destroy();
        // afterwards webView is null, so load() cannot run again on this view.
        if (parent != null) {
            parent.removeView(webView);
        }
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.setDownloadListener(null);
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        webView = null;

        // Clearing the listener stops any late callback from reaching the host.
        listener = null;
    }

    /**
     * Call JavaScript function to pass custom event to page.
     */
    public void pageEvent(String name, String params) {
        if (bridge != null) {
            bridge.notifyUserEvent(name, params);
        }
    }

    /**
     * Notify the page that it became inactive.
     */
    public void pageInactive() {
        if (bridge != null) {
            bridge.notifyPageInactive();
        }
    }

    /**
     * Notify the page of an orientation change.
     *
     * @param orientation the Android screen orientation
     */
    public void pageOrientationChange(int orientation) {
        if (bridge != null) {
            bridge.notifyOrientationChange(orientation);
        }
    }

    /**
     * Handle activity results for the page.
     */
    public void pageResult(int requestCode, int resultCode, final Intent intent) {
        // Code 2000 is handled before the bridge check, so a file chooser result reaches the
        // WebView even without a bridge. parseResult gives null on cancel, and the callback is
        // cleared so it is settled only once.
        if (2000 == requestCode) {
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                );
                fileChooserCallback = null;
            }

            return;
        }

        // All remaining codes report through the bridge and are dropped if it is gone.
        if (bridge == null) return;

        boolean success = true;
        String message = "";
        String data = "";

        // Code 1999 collects URIs into a JSON array like [{"path":"..."}] and reports it under
        // callbackRequestCode; a non-OK result or an empty list reports failure with empty message
        // and data.
        if (1999 == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                bridge.onResult(callbackRequestCode, false, "", "");
                return;
            }

            JSONArray itemArray = new JSONArray();

            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();

                    if (uri != null) {
                        try {
                            JSONObject fileInfo = new JSONObject();
                            fileInfo.put("path", uri.toString());
                            itemArray.put(fileInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The getData() URI is used only when ClipData gave nothing, so a single pick is not
            // counted twice.
            if (itemArray.length() == 0) {
                Uri uri = intent.getData();
                if (uri != null) {
                    try {
                        JSONObject fileInfo = new JSONObject();
                        fileInfo.put("path", uri.toString());
                        itemArray.put(fileInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (itemArray.length() > 0) {
                this.bridge.onResult(callbackRequestCode, true, "", itemArray.toString());
            } else {
                this.bridge.onResult(callbackRequestCode, false, "", "");
            }

            return;
        }

        if (2001 == requestCode) {
            // For codes 2001 and 2003, a successful capture goes to ImageProcessTask or
            // VideoProcessTask, which report to the bridge themselves; any other outcome deletes
            // the file at pendingImageUri and reports failure.
            if (resultCode == Activity.RESULT_OK && pendingImageUri != null) {
                // Scan media file
                scanMediaFile(pendingImageUri);

                // Process captured image
                ImageProcessTask task = new ImageProcessTask(
                        pageHost, bridge, imageQuality, callbackRequestCode, cacheStorage);
                task.execute(pendingImageUri);
            } else {
                TempFileUtils.delete(pageHost, pendingImageUri);
                bridge.onResult(callbackRequestCode, false, "", "");
            }

            return;
        }

        if (2002 == requestCode) {
            // Code 2002 does not return the image directly: it opens the cropper on
            // pendingImageUri with a 400 by 400 rectangle, and the cropped result comes back to
            // this method as code 2005.
            if (resultCode == Activity.RESULT_OK && pendingImageUri != null) {
                // Scan media file
                scanMediaFile(pendingImageUri);

                // Launch CropImageActivity
                CropImageHelper
                        .fromUri(pendingImageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setCropSize(400, 400)
                        .start(pageHost, 2005);
            } else {
                TempFileUtils.delete(pageHost, pendingImageUri);
                bridge.onResult(callbackRequestCode, false, "", "");
            }

            return;
        }

        if (2003 == requestCode) {
            if (resultCode == Activity.RESULT_OK && pendingImageUri != null) {
                // Scan media file
                scanMediaFile(pendingImageUri);

                // Process captured video
                VideoProcessTask task = new VideoProcessTask(pageHost, bridge, callbackRequestCode);
                task.execute(pendingImageUri);
            } else {
                TempFileUtils.delete(pageHost, pendingImageUri);
                bridge.onResult(callbackRequestCode, false, "", "");
            }

            return;
        }

        // Codes 2004 and 2006 are accepted and ignored.
        if (2004 == requestCode) {
            return;
        }

        if (2005 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Get cropped image
                Uri imgUri = CropImageHelper.getResult(intent).getUri();
                // The cropped file is processed with the same quality and cache flag as a direct
                // capture; the media scan runs after the task has started.
                ImageProcessTask task = new ImageProcessTask(
                        pageHost, bridge, imageQuality, callbackRequestCode, cacheStorage);
                task.execute(imgUri);

                // Scan media file
                scanMediaFile(imgUri);
            } else {
                bridge.onResult(callbackRequestCode, false, "", "");
            }

            return;
        }

        if (2006 == requestCode) {
            return;
        }

        if (2007 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Codes 2007 and 2008 read a URI list under "selected-media-uris"; a missing list
                // or a non-OK result reports failure, otherwise every URI goes to a single task.
                ArrayList<Uri> resultUris = intent.getParcelableArrayListExtra("selected-media-uris");
                if (resultUris != null) {
                    // The list is copied into a Uri array for the task's varargs execute.
                    Uri[] media = resultUris.toArray(new Uri[resultUris.size()]);
                    ImageProcessTask task = new ImageProcessTask(pageHost, bridge, imageQuality, callbackRequestCode);
                    task.execute(media);
                } else {
                    bridge.onResult(callbackRequestCode, false, "", "");
                }
            } else {
                bridge.onResult(callbackRequestCode, false, "", "");
            }

            return;
        }

        if (2008 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> resultUris = intent.getParcelableArrayListExtra("selected-media-uris");
                if (resultUris != null) {
                    Uri[] media = resultUris.toArray(new Uri[resultUris.size()]);
                    VideoProcessTask task = new VideoProcessTask(pageHost, bridge, callbackRequestCode);
                    task.execute(media);
                } else {
                    bridge.onResult(callbackRequestCode, false, "", "");
                }
            } else {
                bridge.onResult(callbackRequestCode, false, "", "");
            }

            return;
        }

        if (2009 == requestCode) {
            // Code 2009 only informs the SecurityManager; no onResult is sent.
            if (null != bridge.getSecurityHandler()) {
                SecurityManager security = bridge.getSecurityHandler();
                if (resultCode == Activity.RESULT_OK) {
                    security.notifyAuthResult(true);
                } else {
                    security.notifyAuthResult(false);
                }
            }

            return;
        }

        // Any other code is reported under its own request code. On RESULT_OK the "result" extra
        // becomes data: an intent without extras leaves data empty, and a bundle without the key
        // gives null. Any other result code reports failure with empty data.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) data = bundle.getString("result");
            }
        } else {
            success = false;
        }

        bridge.onResult(requestCode, success, message, data);
    }

    private void scanMediaFile(Uri fileUri) {
        // The explicit scan broadcast is sent only below API 24; from API 24 on, nothing is sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
            pageHost.sendBroadcast(intent);
        }
    }

    public void pageStop() {
        // Only logs; nothing is passed to the page.
        Log.d(TAG, "pageStop: ");
    }

    /**
     * Hook the top bar menu button.
     */
    public void topBarMenuItemSelect(int menuId) {
        // The menu id of the selected top bar item is passed straight to the page.
        if (bridge != null) {
            bridge.notifyTopBarMenuItemClick(menuId);
        }
    }

    /**
     * Hook the top bar menu button.
     */
    public void topBarMenuPrepare(final Menu menu) {
        // The page fills the options menu through the bridge's TopBarManager; nothing is added
        // before load() or after pageDestroy.
        if (bridge != null) {
            final TopBarManager instance = bridge.getTopBarHandler();
            if (instance != null) {
                instance.populateMenu(menu);
            }
        }
    }

    /**
     * Inject the top bar title click event.
     */
    public void topBarOptionSelectChange(int selectedIndex) {
        // The index the user picked in the top bar is passed straight to the page; the tab variant
        // below works the same way.
        if (bridge != null) {
            bridge.notifyTopBarTitleOptionChange(selectedIndex);
        }
    }

    /**
     * Inject the top bar title click event.
     */
    public void topBarTabSelectChange(int selectedIndex) {
        if (bridge != null) {
            bridge.notifyTopBarTitleTabChange(selectedIndex);
        }
    }

    /**
     * Handle the result of an Android system permission request.
     **/
    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions routes the result to these callbacks. Only the denial case acts: it
        // shows the app settings dialog when a permission is permanently denied, and does nothing
        // without a host activity.
        EasyPermissions.PermissionCallbacks callbacks = new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            }

            @Override
            public void onPermissionsGranted(int requestCode, List<String> list) {
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> list) {
                if (pageHost == null) {
                    return;
                }

                if (EasyPermissions.somePermissionPermanentlyDenied(pageHost, list)) {
                    new AppSettingsDialog.Builder(pageHost).build().show();
                }
            }
        };

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, callbacks);

        int successCount = 0;
        int failedCount = 0;

        // The toast is worked out separately from EasyPermissions: granted only if at least one
        // result is present and none failed. For example, [GRANTED, DENIED] gives 1 and 1, so the
        // denied toast shows; an empty array also shows denied.
        for (int permission : grantResults) {
            if (permission == PackageManager.PERMISSION_GRANTED) {
                successCount++;
            } else {
                failedCount++;
            }
        }

        Log.d(TAG, "Permit Succeed:" + successCount + " Failed:" + failedCount);

        if (successCount > 0 && failedCount == 0) {
            showToast(pageHost.getString(AppStrings.permissionGranted));
        } else {
            showToast(pageHost.getString(AppStrings.permissionDenied));
        }
    }
}
