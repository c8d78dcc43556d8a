/*
 * Hosts a full-screen web page in an HxWebView and connects its browser events to native code.
 * onCreate takes the page address from the "uri" extra, or else from the "uri" or "pageUrl" key of
 * the JSON "params" extra. It then configures the WebView, attaches the three client objects
 * below, and exposes a CXHybridJsBridge to page scripts. The WebView client keeps http and https
 * links inside the view and hands tel, sms, mailto and geo links to other apps. The chrome client
 * shows JavaScript alert, confirm and prompt as FmConfirmDialog popups and drives the progress
 * bar.
 */
package com.talsaza.femas.common.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.resources.hybrid.values.Ids;
import app.resources.hybrid.values.Layouts;
import app.resources.hybrid.values.Strings;

import com.talsaza.femas.common.api.impl.CXHybridJsBridge;
import com.talsaza.femas.common.manager.FmWidgetManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;

import org.json.JSONObject;
import org.syvarel.hybridx.views.HxWebView;

/**
 * Suppresses the lint warning for enabling JavaScript, which onCreate turns on so page scripts and
 * the bridge can run.
 */
@SuppressLint ("SetJavaScriptEnabled")
public class CXHybridActivity extends FmBaseActivity {
  
  // Taken from the layout in onCreate and set to null in onDestroy after it is destroyed, which is
  // why the back handler and the window callbacks test it for null.
  private HxWebView webView;
  
  private ProgressBar progressBar;
  // Receives this activity and the WebView; onDestroy calls its destroy only after the WebView has
  // been torn down.
  private CXHybridJsBridge jsBridge;
  
  @Override
  protected boolean isFullScreen() {
    // Returning true makes FmBaseActivity.onCreate lay the content out behind a transparent status
    // bar.
    return true;
  }
  
  @Override
  public void onBackPressed() {
    // Back first walks the WebView's own history; the activity closes only when there is no
    // earlier page or the view is gone.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }
  
  @Override
  protected void onCreate(Bundle bundle) {
    // The base onCreate runs first, applying the full-screen, screen-on and language settings; its
    // setContentView() hook is not overridden here and returns -1, so the base sets no layout and
    // this line below does.
    super.onCreate(bundle);
    
    setContentView(Layouts.hybridActivity);
    
    webView = findViewById(Ids.webView);
    progressBar = findViewById(Ids.progressBar);
    
    Intent intent = getIntent();
    String uri = intent.getStringExtra("uri");
    JSONObject params = FmGsonUtil.fromJson(intent.getStringExtra("params"));
    JSONObject options = FmGsonUtil.fromJson(intent.getStringExtra("options"));
    if (FmStringUtil.isNullOrEmpty(uri)) {
      uri = params.optString("uri", params.optString("pageUrl"));
    }
    
    WebSettings settings = webView.getSettings();
    settings.setDefaultTextEncodingName("UTF-8");
    // Appends " HybridX/Android" to the stock user agent, so every request from this view carries
    // that suffix; the log below prints the combined string.
    settings.setUserAgentString(settings.getUserAgentString() + " HybridX/Android");
    
    Log.d("CXHybridActivity", "onCreate: UA=" + settings.getUserAgentString());
    
    // 是否启用JavaScript支持
    settings.setJavaScriptEnabled(true);
    // 是否允许页面中打开新窗口
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    // 是否允许多窗口
    settings.setSupportMultipleWindows(true);
    // 是否支持缩放
    settings.setSupportZoom(true);
    // 是否启用内置缩放机制
    settings.setBuiltInZoomControls(true);
    // 是否启用显示内置缩放控制
    settings.setDisplayZoomControls(false);
    // Scripts on file URLs may not read content from other origins.
    settings.setAllowUniversalAccessFromFileURLs(false);
    
    settings.setUseWideViewPort(true);//将图片调整到适合WEBView的大小
    settings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
    
    // DOM storage, database and app cache let page scripts keep local data, while the
    // LOAD_NO_CACHE mode set below still fetches every resource from the network.
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAppCacheEnabled(true);// 启用或禁用缓存访问
    
    // 文字大小百分比
    settings.setTextZoom(100);
    
    // LOAD_CACHE_ELSE_NETWORK：只要本地有，无论是否过期，或者no-cache
    // LOAD_CACHE_ONLY：不使用网络，只读取本地缓存 数据
    // LOAD_DEFAULT：（默认）根据cache-control决定是否从网络上取数据
    // LOAD_NO_CACHE：不使用缓存，只从网络获取数据
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    
    // Compatibility mode lets an https page load some http subresources instead of blocking all of
    // them.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);// 设置混合内容模式
    
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);//设定支持第三方cookies
    
    webView.requestFocusFromTouch();
    
    // The clients are attached before any load, so the first navigation already goes through them.
    webView.setWebViewClient(new WKWebViewClient());
    webView.setWebChromeClient(new WKWebChromeClient());
    webView.setDownloadListener(new WKDownloadListener());
    
    // Add JavaScript Interface
    jsBridge = new CXHybridJsBridge(this, webView);
    // Page scripts reach the bridge as the global object HybridX.
    webView.addJavascriptInterface(jsBridge, "HybridX");
    
    // Load page
    if (bundle != null) {
      // 恢复WebView的状态
      webView.restoreState(bundle);
    } else {
      // A saved bundle means the activity is being recreated; restoring the saved page and history
      // takes the place of loading the uri again.
      if (uri != null && !uri.isEmpty()) {
        // load url
        webView.loadUrl(uri);
      } else {
        Log.d("CXHybridActivity", "onCreate: 未指定要载入的页面");
      }
    }
    
  }
  
  @Override
  protected void onDestroy() {
    // The view is detached from its container before destroy(), and the field is nulled so later
    // callbacks skip it.
    RelativeLayout webViewContainer = findViewById(Ids.webViewContainer);
    if (webViewContainer != null && webView != null) {
      webViewContainer.removeView(webView);
      webView.removeAllViews();
      webView.destroy();
      webView = null;
    }
    
    if (jsBridge != null)
      jsBridge.destroy();
    
    super.onDestroy();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stores the WebView's back-forward list in the bundle that onCreate later hands to
    // restoreState.
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // 保存WebView的状态
      webView.saveState(outState);
    }
  }
  
  @Override
  protected void onStop() {
    super.onStop();
  }
  
  // Downloads are not saved by this activity; each download URL is handed to whichever installed
  // app accepts an ACTION_VIEW intent for it.
  private class WKDownloadListener implements DownloadListener {
    /**
     * 下载监听
     * */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
      Log.d("CXHybridActivity", "onDownloadStart: " + url);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      try {
        startActivity(intent);
      } catch (Exception e) {
        // If no app takes the intent, the toast names the MIME type the page reported.
        FmWidgetManager.toast(CXHybridActivity.this, "未找到匹配的应用以打开文件类型：" + mimetype);
      }
    }
  }
  
  private class WKWebViewClient extends WebViewClient {
    
    /**
     * 页面加载完成
     * */
    @Override
    public void onPageFinished(WebView webView, String url) {
      super.onPageFinished(webView, url);
    }
    
    /**
     * 发现错误回调
     * */
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
      super.onReceivedError(webView, errorCode, description, failingUrl);
      // Each load error is also shown as a toast in the form "code: description".
      FmWidgetManager.toast(CXHybridActivity.this, errorCode + ": " + description);
    }
    
    @SuppressLint ("WebViewClientOnReceivedSslError")
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Cancelling refuses any page whose certificate fails validation; the user is offered no way
      // to proceed.
      handler.cancel(); // 不忽略证书错误
    }
    
    /**
     * 拦截自定义协议跳转
     * */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      // http and https load in this view; tel opens the dialer; sms and mailto start
      // ACTION_SENDTO; geo starts ACTION_VIEW. Any other scheme returns false and the WebView
      // handles it itself. If no app matches, a toast is shown and the final return true drops the
      // link.
      if ("http".equals(scheme) || "https".equals(scheme)) {
        // Loading the URL here and then returning true below means the WebView does not also start
        // its own load for this request.
        view.loadUrl(url);
      } else if ("tel".equals(scheme)) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          FmWidgetManager.toast(CXHybridActivity.this, "未找到匹配的拨号应用");
        }
      } else if ("sms".equals(scheme)) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          FmWidgetManager.toast(CXHybridActivity.this, "未找到匹配的短信应用");
        }
      } else if ("mailto".equals(scheme)) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          FmWidgetManager.toast(CXHybridActivity.this, "未找到匹配的电子邮件应用");
        }
      } else if ("geo".equals(scheme)) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          FmWidgetManager.toast(CXHybridActivity.this, "未找到匹配的地图应用");
        }
      } else {
        return false;
      }
      // Reached for http/https and after a failed intent launch; in both cases the WebView does
      // not load the URL itself.
      return true;
    }
  }
  
  private class WKWebChromeClient extends WebChromeClient {
    
    @Override
    public void onCloseWindow(WebView window) {
      // Popup URLs are loaded into this same view (see onCreateWindow), so a page's window.close()
      // steps back one history entry instead of closing the activity.
      if (webView != null && webView.canGoBack()) {
        webView.goBack();
      }
    }
    
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      // 创建新的 WebView 弹出面板
      WebView popupWebView = new WebView(view.getContext());
      popupWebView.setWebViewClient(new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
          handler.cancel(); // 不忽略证书错误
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
          Log.d("CXHybridActivity", "RemoteWebChromeClient.onCreateWindow() ==> shouldOverrideUrlLoading() url=" + url);
          if (CXHybridActivity.this.webView != null) CXHybridActivity.this.webView.loadUrl(url);
          popupWebView.destroy();
          return true;
        }
      });
      
      // 将 WebView 添加到弹出面板中
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      // The new view must be set on the transport carried by resultMsg, and the message sent, for
      // the WebView to finish the window request.
      transport.setWebView(popupWebView);
      resultMsg.sendToTarget();
      
      return true;
    }
    
    @Override
    public boolean onJsAlert(WebView webView, String url, final String message, final JsResult result) {
      // The alert shows one button: it sits in the negative slot and the positive button is
      // hidden.
      FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(CXHybridActivity.this)
        .setTitle(getString(Strings.alertTitle))
        .setContent(message)
        .setNegativeButton(getString(Strings.alertConfirm), (dialogInterface, i) -> confirmAlert(result, dialogInterface, i))
        .setPositiveButtonVisibility(View.GONE)
        .build();
      dialog.show();
      // Not cancelable, so the page stays blocked until the button calls result.confirm.
      dialog.setCancelable(false);
      
      // Returning true means this client handles the alert and the WebView shows no dialog of its
      // own.
      return true;
    }
    
    @Override
    public boolean onJsConfirm(WebView webView, String url, final String message, final JsResult result) {
      FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(CXHybridActivity.this)
        .setTitle(getString(Strings.confirmTitle))
        .setContent(message)
        .setPositiveButton(null, (dialogInterface, i) -> confirmPositive(result, dialogInterface, i))
        .setNegativeButton(null, (dialogInterface, i) -> cancelConfirm(result, dialogInterface, i))
        .build();
      
      dialog.show();
      // Because the dialog can only close through a button, each confirm ends in exactly one of
      // result.confirm or result.cancel.
      dialog.setCancelable(false);
      return true;
    }
    
    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, final JsPromptResult result) {
      // PROMPT需要输入框，所以新建一个LinearLayout装入EditText，再替换对话框的内容
      
      LinearLayout layout = new LinearLayout(CXHybridActivity.this);
      // The same size params are reused when the layout is put into the dialog's content area
      // below.
      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layout.setLayoutParams(layoutParams);// 设置LinearLayout Size
      layout.setOrientation(LinearLayout.VERTICAL);
      // Padding values are raw pixels, not dp.
      layout.setPadding(20, 30, 20, 25);// 设置LinearLayout的PADDING
      
      // editText
      final EditText editText = new EditText(CXHybridActivity.this);
      editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      editText.setFocusable(true);
      editText.setFocusableInTouchMode(true);
      
      layout.addView(editText);//layout主控件
      
      // The page's message becomes the title, because the content area is replaced by the input
      // field after show().
      FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(CXHybridActivity.this)
        .setTitle(message)
        .setPositiveButton(null, (dialogInterface, i) -> confirmPrompt(result, editText, dialogInterface, i))
        .setNegativeButton(null, (dialogInterface, i) -> cancelPrompt(result, dialogInterface, i))
        .build();
      dialog.show();
      dialog.setCancelable(false);
      
      ViewGroup contentContainer = dialog.findViewById(Ids.dialogContent);
      contentContainer.removeAllViews();
      contentContainer.addView(layout, layoutParams);
      
      // 填入默认值并将光标移到末尾
      editText.setText(defaultValue);
      // Puts the cursor after the default text; a default of "abc" places it at index 3.
      editText.setSelection(defaultValue.length());
      editText.requestFocus();
      
      return true;
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);//加载进度
      // 更新加载进度条
      if (newProgress == 100) {
        progressBar.setVisibility(View.GONE);
      } else {
        if (progressBar.getVisibility() == View.GONE) {
          progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(newProgress);
      }
    }
    
    @Override
    public void onReceivedTitle(WebView view, String title) {
      super.onReceivedTitle(view, title);
    }
    
    /**
     * Each helper dismisses the dialog before resolving the JavaScript result; cancelling makes
     * prompt() return null in the page.
     */
    private static void cancelPrompt(JsPromptResult result, DialogInterface dialogInterface, int i) {
      dialogInterface.dismiss();
      result.cancel();
    }
    
    private static void confirmPrompt(JsPromptResult result, EditText editText, DialogInterface dialogInterface, int i) {
      //获取用户输入的字符串
      dialogInterface.dismiss();
      // The typed text, possibly empty, becomes prompt()'s return value.
      result.confirm(editText.getText().toString());
    }
    
    private static void confirmAlert(JsResult result, DialogInterface dialogInterface, int i) {
      dialogInterface.dismiss();
      result.confirm();
    }
    
    /**
     * confirm() returns true in the page; cancelConfirm below makes it return false.
     */
    private static void confirmPositive(JsResult result, DialogInterface dialogInterface, int i) {
      dialogInterface.dismiss();
      result.confirm();
    }
    
    private static void cancelConfirm(JsResult result, DialogInterface dialogInterface, int i) {
      dialogInterface.dismiss();
      result.cancel();
    }
    
  }
}
