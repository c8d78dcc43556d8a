/*
 * Shows one remote web page in a WebView under a toolbar and routes its links, popups, downloads,
 * file choosers and fullscreen video through inner client classes. onCreate sets up the toolbar
 * and WebView from inherited page settings, installs the clients and a CameraBridge exposed to
 * scripts as "HybridX", then restores saved state or loads pageUri. Links on pageUri's host stay
 * in the view, while other sites and schemes such as tel, sms, mailto and geo go to other apps.
 * Camera, crop and picker results come back through onActivityResult, which uses pendingUri and
 * imageQuality from CaptureCallback and hands the media to processing tasks or reports failure to
 * jsBridge. onDestroy tears down the WebView and bridge and nulls webView, and the save and result
 * paths check for that null.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.text.TextDrawable;
import org.syvarel.hybridx.media.ImageProcessTask;
import org.syvarel.hybridx.media.VideoProcessTask;
import org.syvarel.hybridx.utils.TempFileUtils;
import org.syvarel.hybridx.views.HxWebView;
import org.syvarel.hybridx.views.imagecropper.CropImageHelper;
import org.syvarel.hybridx.views.imagecropper.CropImageView;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

@SuppressLint("setJavaScriptEnabled")
public class RemoteActivity extends BaseActivity
    implements EasyPermissions.PermissionCallbacks {

  /**
   * Set in onCreate and nulled in onDestroy; onSaveInstanceState and most of onActivityResult skip
   * work while it is null.
   */
  private HxWebView webView;
  private ProgressBar progressBar;
  /**
   * Pending file chooser callback, held from onShowFileChooser until the result for request 2000
   * arrives, then cleared so a value is delivered only once.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Non-null only while a fullscreen view from the page replaces the WebView in its parent.
   */
  private View customView = null;
  private CameraBridge jsBridge;
  /**
   * File the next capture result refers to, set through CaptureCallback and read by the 2001, 2002
   * and 2003 result branches.
   */
  private Uri pendingUri = null;
  /**
   * Quality level passed to ImageProcessTask; it stays 1 until onCaptureStart supplies another.
   */
  private int imageQuality = 1;

  /**
   * Receives capture details from the bridge and stores them on the activity, so onActivityResult
   * can pick the right file and quality later.
   */
  private class CaptureCallback implements CameraBridge.CaptureListener {
    @Override
    public void onCaptureStart(int level) {
      RemoteActivity.this.imageQuality = level;
    }

    @Override
    public void onCaptureUriReady(Uri uri) {
      RemoteActivity.this.pendingUri = uri;
    }
  }

  private class HybridChromeClient extends WebChromeClient {
    private CustomViewCallback customViewCallback = null;

    @Override
    public void onCloseWindow(WebView window) {
      Log.d("RemoteActivity", "HybridWebChromeClient.onCloseWindow()");
      // A popup window is destroyed, but the main view is kept; it only steps back in its history
      // if it can.
      if (window != RemoteActivity.this.webView) { window.destroy(); }
      if (RemoteActivity.this.webView.canGoBack()) { RemoteActivity.this.webView.goBack(); }
    }

    /**
     * Supplies a temporary WebView for window.open and target links, which exists only to catch
     * its first navigation and move it to the main view.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      final WebView popup = new WebView(view.getContext());
      popup.setWebViewClient(new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
          handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          Log.d("RemoteActivity", "RemoteWebChromeClient.onCreateWindow() ==> shouldOverrideUrlLoading() url=" + url);
          // Reuses the main routing rules against the main view: if they handle the URL (same-host
          // http load, another app, or a dialog) nothing more is done; otherwise the main view
          // loads it itself.
          if (!new HybridViewClient().shouldOverrideUrlLoading(RemoteActivity.this.webView, url)) {
            RemoteActivity.this.webView.loadUrl(url);
          }
          // The popup has served its purpose once its URL is routed, so it is destroyed and the
          // navigation is consumed by returning true.
          popup.destroy();
          return true;
        }
      });
      // Handing the popup to the transport and sending the message is how the WebView learns which
      // view hosts the new window.
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      transport.setWebView(popup);
      resultMsg.sendToTarget();
      return true;
    }

    @Override
    public void onHideCustomView() {
      // Nothing is showing, so there is nothing to restore and the callback is not invoked.
      if (customView == null) { return; }

      ViewGroup parent = (ViewGroup) customView.getParent();
      parent.removeView(customView);
      customView = null;
      // Index 0 puts the WebView back as the first child, the bottom of the drawing order, so its
      // siblings stay drawn above it.
      parent.addView(RemoteActivity.this.webView, 0);
      customViewCallback.onCustomViewHidden();
      setFullscreen(false);
    }

    /**
     * Returning false for alert, confirm and prompt leaves the WebView's default dialog handling
     * in place.
     */
    @Override
    public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
      return false;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
      return false;
    }

    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
      return false;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
      // At 100 the bar is hidden; at 35 it is made visible if hidden and set to 35.
      if (newProgress == 100) { progressBar.setVisibility(View.GONE); }
      else {
        if (progressBar.getVisibility() == View.GONE) {
          progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(newProgress);
      }
    }

    @Override
    public void onReceivedTitle(WebView window, String title) {
      super.onReceivedTitle(window, title);
      updateTitle(title);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // Only one fullscreen view is allowed; a second request is refused by telling its callback
      // at once that it is hidden.
      if (customView != null) {
        callback.onCustomViewHidden();
        return;
      }
      view.setBackgroundColor(Color.BLACK);
      // The WebView is detached rather than destroyed, so onHideCustomView can put it back in the
      // same parent.
      ViewGroup parent = (ViewGroup) RemoteActivity.this.webView.getParent();
      parent.removeView(RemoteActivity.this.webView);
      parent.addView(view);
      customView = view;
      customViewCallback = callback;
      setFullscreen(true);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
      RemoteActivity.this.filePathCallback = filePathCallback;
      // The chooser intent comes from the page's own parameters, so accepted types and multiple
      // selection follow what the page asked for.
      Intent contentSelectionIntent = fileChooserParams.createIntent();
      try {
        startActivityForResult(contentSelectionIntent, 2000);
      } catch (ActivityNotFoundException e) {
        // With no app to pick files, the callback is dropped and false is returned, so the WebView
        // does not wait for a result from this activity.
        RemoteActivity.this.filePathCallback = null;
        return false;
      }
      return true;
    }
  }

  private class HybridViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // The injected viewport meta blocks user scaling even though onCreate enables zoom support,
      // so pages with zoom disabled cannot be pinched.
      if (pageZoomDisabled) {
        // 修改 WebView 的 viewport 屬性 - 停用 zoom
        view.evaluateJavascript(
            "javascript:(function(){" +
                "var e=document.createElement('meta');e.name='viewport';" +
                "e.content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,minimum-scale=1.0,user-scalable=no,viewport-fit=cover\";" +
                "document.getElementsByTagName('head')[0].appendChild(e);" +
                "})()",
            null);
      }
      // 更新標題
      updateTitle(view.getTitle());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      // The toast shows the code, a colon, then the description; code -2 with description "x"
      // reads "-2: x".
      showToast(errorCode + ": " + description);
    }

    /**
     * Any certificate error stops the load; the user is never offered a way to proceed.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // 遇到 SSL 認證錯誤時取消載入
      handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      // A URL with no scheme skips every branch below and returns false. Returning true for http
      // and https means the WebView never loads these on its own; every such load goes through the
      // host check.
      if ("http".equals(scheme) || "https".equals(scheme)) {
        // Only the opened page's host stays here, with the bridge; other sites go to the browser
        if (uri.getHost() != null && uri.getHost().equalsIgnoreCase(Uri.parse(pageUri).getHost())) {
          // Loading explicitly keeps same-host navigation inside this view, where the HybridX
          // bridge is attached.
          view.loadUrl(url);
        } else {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (ActivityNotFoundException e) {
            showToast("未找到匹配的浏览器应用");
          }
        }
        return true;
      }
      if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          showToast("未找到匹配的拨号应用");
          return true;
        }
      }
      if ("sms".equals(scheme)) {
        // SENDTO with the original URL keeps the recipient in the data for the receiving app;
        // mailto below works the same way.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          showToast("未找到匹配的短信应用");
          return true;
        }
      }
      if ("mailto".equals(scheme)) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          showToast("未找到匹配的电子邮件应用");
          return true;
        }
      }
      // weixin and geo links are handed whole to any app that views them; each branch returns true
      // whether or not an app was found.
      if ("weixin".equals(scheme)) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          showToast("未找到匹配的地图应用");
          return true;
        }
      }
      if ("geo".equals(scheme)) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          showToast("未找到匹配的地图应用");
          return true;
        }
      }
      // Any failure to launch, not only a missing activity, shows a dialog whose install button
      // opens the payment app's download page in an external viewer.
      if (url.startsWith("alipays:") || url.startsWith("alipay")) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
          new AlertDialog.Builder(RemoteActivity.this)
              .setMessage("未检测到支付宝客户端，请安装后重试")
              .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Uri alipayUrl = Uri.parse("https://d.alipay.com");
                  startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                }
              }).setNegativeButton("取消", null).show();
        }
        return true;
      }
      // Other schemes fall through to the WebView's own loading.
      return false;
    }
  }

  /**
   * Builds a text glyph icon for the toolbar; textSize is in scaled pixels, so it follows the
   * user's font size setting.
   */
  private TextDrawable createMenuIcon(String label, int color, int textSize) {
    TextDrawable icon = new TextDrawable(this);
    icon.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, textSize);
    icon.setTextColor(color);
    icon.setAlignment(Layout.Alignment.ALIGN_CENTER);
    icon.setText(label);
    return icon;
  }

  /**
   * Downloads are never saved in-app: the URL is handed to any app that can view it, and without
   * one only a toast naming the MIME type is shown.
   */
  private class ExternalDownloadListener implements DownloadListener {
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
      Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
      openFileIntent.setData(Uri.parse(url));
      try {
        startActivity(openFileIntent);
      } catch (ActivityNotFoundException e) {
        showToast("未找到匹配的应用以打开文件类型：" + mimetype);
      }
    }
  }

  private void scanMediaFile(Uri fileUri) {
    // The broadcast is sent only below Android N; on N and later this method does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { return; }
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
    this.sendBroadcast(mediaScanIntent);
  }

  /**
   * The three values are inserted as raw HTML in order: title, message, detail. A null base URL
   * loads the page without an origin.
   */
  private void showErrorPage(String title, String message, String detail) {
    String template = "<html><head><title>%s</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\"/></head><body>ERROR: %s。<br><br>%s</body></html>";
    String html = String.format(template, title, message, detail);
    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
  }

  private void updateTitle(String title) {
    if (title == null) { return; }
    if (title.startsWith("file://") || title.startsWith("http://") || title.startsWith("https://")
        || title.endsWith(".html") || title.endsWith(".htm")) {
      return;
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar == null) { return; }
    actionBar.setTitle(title);
  }

  /**
   * Dispatches on request code: 2000 file chooser, 2001 image capture, 2002 capture then crop,
   * 2003 video, 2005 crop result, 2007 and 2008 picked images and videos; 2004, 2006 and unknown
   * codes do nothing.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("RemoteActivity", String.format("onActivityResult(%d, %d)", requestCode, resultCode));
    // The file chooser is handled before the webView check, because the WebView is waiting on
    // filePathCallback.
    if (requestCode == 2000) {
      if (null != this.filePathCallback) {
        // parseResult turns a cancelled or empty result into null, which the WebView takes as the
        // chooser being cancelled.
        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        this.filePathCallback.onReceiveValue(results);
        this.filePathCallback = null;
      }
      return;
    }
    // After onDestroy the bridge is destroyed too, so no further results are delivered.
    if (webView == null) { return; }
    if (requestCode == 2001) {
      // Failure also covers a missing pendingUri; the temporary file is removed and the bridge is
      // told code 2001 failed, with empty strings.
      if (resultCode == Activity.RESULT_OK && this.pendingUri != null) {
        scanMediaFile(this.pendingUri);
        new ImageProcessTask(this, jsBridge, imageQuality, requestCode).execute(this.pendingUri);
      } else {
        TempFileUtils.delete(this, this.pendingUri);
        jsBridge.onResult(requestCode, false, "", "");
      }
      return;
    }
    if (requestCode == 2002) {
      if (resultCode == Activity.RESULT_OK && this.pendingUri != null) {
        scanMediaFile(this.pendingUri);
        // The crop screen starts with code 2005, so its outcome returns to the 2005 branch, which
        // reports under 2005 rather than 2002.
        CropImageHelper.fromUri(this.pendingUri)
            .setGuidelines(CropImageView.Guidelines.ON)
            .setCropShape(CropImageView.CropShape.RECTANGLE)
            .setCropSize(400, 400)
            .start(this, 2005);
      } else {
        TempFileUtils.delete(this, this.pendingUri);
        jsBridge.onResult(requestCode, false, "", "");
      }
      return;
    }
    if (requestCode == 2003) {
      if (resultCode == Activity.RESULT_OK && this.pendingUri != null) {
        scanMediaFile(this.pendingUri);
        new VideoProcessTask(this, jsBridge, requestCode).execute(this.pendingUri);
      } else {
        TempFileUtils.delete(this, this.pendingUri);
        jsBridge.onResult(requestCode, false, "", "");
      }
      return;
    }
    if (requestCode == 2004) {
      return;
    }
    if (requestCode == 2005) {
      if (resultCode != Activity.RESULT_OK) {
        jsBridge.onResult(requestCode, false, "", "");
        return;
      }
      // The cropped file, not pendingUri, is what gets scanned and processed at the stored
      // quality.
      final Uri resultUri = CropImageHelper.getResult(data).getUri();
      scanMediaFile(resultUri);
      new ImageProcessTask(this, jsBridge, imageQuality, requestCode).execute(resultUri);
      return;
    }
    if (requestCode == 2006) {
      return;
    }
    if (requestCode == 2007) {
      if (resultCode != Activity.RESULT_OK) {
        jsBridge.onResult(requestCode, false, "", "");
        return;
      }
      // The picker's Uris arrive in the "selected-media-uris" extra; a missing list counts as
      // failure, while the list contents are passed straight to the task.
      final ArrayList<Uri> selectedUris = data.getParcelableArrayListExtra("selected-media-uris");
      if (selectedUris == null) {
        jsBridge.onResult(requestCode, false, "", "");
        return;
      }
      new ImageProcessTask(this, jsBridge, imageQuality, requestCode)
          .execute(selectedUris.toArray(new Uri[0]));
      return;
    }
    if (requestCode == 2008) {
      if (resultCode != Activity.RESULT_OK) {
        jsBridge.onResult(requestCode, false, "", "");
        return;
      }
      final ArrayList<Uri> selectedUris = data.getParcelableArrayListExtra("selected-media-uris");
      if (selectedUris == null) {
        jsBridge.onResult(requestCode, false, "", "");
        return;
      }
      // Same flow as 2007, but picked files go to the video task, which takes no quality level.
      new VideoProcessTask(this, jsBridge, requestCode)
          .execute(selectedUris.toArray(new Uri[0]));
      return;
    }
  }

  @Override
  public void onBackPressed() {
    // History comes first, so Back steps through pages and only leaves the activity when there is
    // none.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before the action bar is configured, so the home/up button is always enabled here.
    mainPage = false;
    setContentView(LayoutIds.activityRemote);
    Toolbar toolbar = findViewById(IdRes.toolbar);
    if (toolbar != null) {
      // A color of 0 leaves the toolbar's own background in place.
      if (topBarBackgroundColor != 0) { toolbar.setBackgroundColor(topBarBackgroundColor); }
      setSupportActionBar(toolbar);
    }
    final ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setDisplayUseLogoEnabled(false);
      supportActionBar.setDisplayShowHomeEnabled(false);
      supportActionBar.setDisplayShowTitleEnabled(true);
      supportActionBar.setDisplayShowCustomEnabled(true);
      supportActionBar.setHomeButtonEnabled(!mainPage);
      supportActionBar.setDisplayHomeAsUpEnabled(!mainPage);
      if (title != null) { supportActionBar.setTitle(title); }
      if (subTitle != null) { supportActionBar.setSubtitle(subTitle); }
      // The top bar is hidden only for "hidden" in any letter case.
      if ("hidden".equalsIgnoreCase(topBarVisibility)) { supportActionBar.hide(); }
    }

    webView = findViewById(IdRes.webView);
    final WebSettings webSettings = webView.getSettings();
    {
      webSettings.setDefaultTextEncodingName("UTF-8");
      // The suffix lets pages tell they are running in this container.
      webSettings.setUserAgentString(webSettings.getUserAgentString() + " HybridX/Android");
      Log.d("RemoteActivity", "onCreate: UA=" + webSettings.getUserAgentString());
      webSettings.setJavaScriptEnabled(true);
      // Together with multiple window support, script-opened windows reach onCreateWindow instead
      // of replacing the page.
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      webSettings.setSupportMultipleWindows(true);
      // Zoom is supported with pinch gestures only, since the on-screen buttons are hidden;
      // onPageFinished may still block it per page.
      webSettings.setSupportZoom(true);
      webSettings.setBuiltInZoomControls(true);
      webSettings.setDisplayZoomControls(false);
      webSettings.setAllowUniversalAccessFromFileURLs(false);
      webSettings.setUseWideViewPort(true);
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setDomStorageEnabled(true);
      webSettings.setDatabaseEnabled(true);
      webSettings.setAppCacheEnabled(true);
      webSettings.setTextZoom(100);
      webSettings.setAllowFileAccess(true);
      // Every load goes to the network and ignores the HTTP cache.
      webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    webView.requestFocusFromTouch();
    webView.setWebViewClient(new HybridViewClient());
    webView.setWebChromeClient(new HybridChromeClient());
    webView.setDownloadListener(new ExternalDownloadListener());
    // The bridge must exist before addJavascriptInterface, and it reports captures back through
    // CaptureCallback into this activity's fields.
    jsBridge = new CameraBridge(this, webView, new CaptureCallback());
    webView.addJavascriptInterface(jsBridge, "HybridX");
    progressBar = findViewById(IdRes.progressBar);
    // Unlike the top bar check, only the exact lowercase "hidden" turns scroll bars off.
    if ("hidden".equals(pageScrollBarVisibility)) {
      webView.setVerticalScrollBarEnabled(false);
      webView.setHorizontalScrollBarEnabled(false);
    } else {
      webView.setVerticalScrollBarEnabled(true);
      webView.setHorizontalScrollBarEnabled(true);
    }
    // Clients and the bridge are installed before any load, so even the first page is routed
    // through them; an empty or null pageUri shows the error page instead.
    if (savedInstanceState != null) { webView.restoreState(savedInstanceState); }
    else {
      if (pageUri == null || pageUri.isEmpty()) { showErrorPage("未指定页面", "未指定要载入的页面", ""); }
      else { webView.loadUrl(pageUri); }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // 根據 menuIconColorAttr 屬性，取得圖示主題
    final TypedValue typedValue = new TypedValue();
    // The theme attribute must resolve to a color resource; if it holds a raw color, resourceId is
    // 0 and getColor throws.
    getTheme().resolveAttribute(DimenResIds.menuIconColorAttr, typedValue, true);
    final int color = getResources().getColor(typedValue.resourceId);
    MenuItem item;
    // Ids -2 and -1 are matched in onOptionsItemSelected; order 0 and 1 place refresh before
    // close.
    item = menu.add(Menu.NONE, -2, 0, "刷新");
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    item.setIcon(createMenuIcon("⟳", color, 24));
    item = menu.add(Menu.NONE, -1, 1, "关闭");
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    item.setIcon(createMenuIcon("✕", color, 18));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // The WebView is taken out of its container before destroy, so a destroyed view is never left
    // in the layout.
    final RelativeLayout webViewContainer = findViewById(IdRes.webViewContainer);
    webViewContainer.removeView(webView);
    webView.removeAllViews();
    webView.destroy();
    // Nulling webView is what the checks in onSaveInstanceState and onActivityResult rely on.
    webView = null;
    jsBridge.destroy();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    // The toolbar's up button behaves like Back: history first, then finish.
    if (itemId == android.R.id.home) {
      if (webView.canGoBack()) {webView.goBack(); }
      else { finish(); }
    } else
    if (itemId == -2) {
      // Stopping first cancels a load in progress before the reload starts.
      webView.stopLoading();
      webView.reload();
    } else
    if (itemId == -1) { finish(); }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    // Only a permanently denied permission leads to the app settings dialog; an ordinary denial
    // does nothing here.
    if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
      new AppSettingsDialog.Builder(this).build().show(); // 有權限被永久拒絕時，顯示前往應用設定的對話框
    }
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // EasyPermissions calls back onPermissionsGranted and onPermissionsDenied on this activity
    // before the counts below are made.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    // 統計授權結果並提示使用者
    int over = 0;
    int fail = 0;
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_GRANTED) { ++over; }
      else { ++fail; }
    }
    Log.d("RemoteActivity", "授权成功：" + over + " 失败：" + fail);
    showToast((over > 0 && fail == 0) ? "授权成功" : "授权失败");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // After onDestroy the WebView is gone, so there is no state to save.
    if (this.webView != null) {
      this.webView.saveState(outState);
    }
  }

  @Override
  protected void onStop() {
    // Any load still in progress stops when the activity leaves the screen.
    this.webView.stopLoading();
    super.onStop();
  }
}
