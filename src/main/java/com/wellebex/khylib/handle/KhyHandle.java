/*
 * A process-wide Handler singleton holding the WebView, its container layout and the host
 * Activity; it runs page work on the thread whose Looper it was built on. The call helpers post
 * "javascript:" URLs through the static instance, so JS calls from any thread run on that thread.
 * handleMessage drives the page UI: -100 swaps between a loading view and the WebView, -101 marks
 * the page loaded, -104 sets cookies and then loads the stored url, and -102/-105 show alert
 * dialogs. setWebView, setLayout and setActivity must run before those messages, since the cases
 * use the fields they set.
 */
package com.wellebex.khylib.handle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wellebex.khylib.utils.EncodingUtils;
import com.wellebex.khylib.view.LLoading;

import org.json.JSONObject;

public class KhyHandle extends Handler {

    /**
     * Set only by getKhyHandle; the call helpers post through this field rather than this, so
     * getKhyHandle must have run first.
     */
    public static KhyHandle instance;

    public String url;
    public boolean pageLoaded = false;
    public boolean loadingShown = false;
    public WebView webView;
    public RelativeLayout layout;
    public String appVersion;
    public String channel;
    public Activity activity;

    /**
     * Created lazily with no locking; the no-arg Handler constructor binds to the Looper of the
     * first caller's thread, which must have one.
     */
    public static KhyHandle getKhyHandle() {
        if (instance == null) {
            instance = new KhyHandle();
        }
        return instance;
    }

    /**
     * 原生通知js
     *
     * @param func
     */
    public void callJSFunc(final String func) {
        final StringBuffer function = new StringBuffer("javascript:").append(func);
        instance.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl(function.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 通知js json值
     *
     * @param jsonVal
     */
    public void callJsonJSFunc(final String func, final JSONObject jsonVal) {
        instance.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first argument is always the string '81'; the JSON object goes in
                    // through its toString form.
                    webView.loadUrl("javascript:" + func + "('81'," + jsonVal+")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 通知js
     *
     * @param func
     */
    public void callPostJSFunc(final String func) {
        final StringBuffer function = new StringBuffer("javascript:").append(func);
        instance.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // postUrl is given an empty UTF-8 body.
                    byte[] postData = EncodingUtils.getBytes("", "UTF-8");
                    webView.postUrl(function.toString(), postData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs at once on the calling thread, before the posted postUrl has run.
        webView.clearHistory();
    }

    /**
     * 获取app版本信息
     *
     * @return
     */
    public String getAppVersion() {
        return this.appVersion;
    }

    /**
     * 获取渠道名
     *
     * @return
     */
    public String getChannel() {
        return this.channel;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -101:// 页面加载完毕
                Log.d("handle", "页面加载完成");
                pageLoaded = true;
                // If the loading view is on screen, -100 is sent again so it is swapped for the
                // WebView.
                if (loadingShown) {
                    sendEmptyMessage(-100);
                }
                break;
            case -102:// 页面加载错误
                AlertDialog.Builder errBuilder = new AlertDialog.Builder(activity);
                errBuilder.setMessage("页面加载错误，请检查网络重试");
                errBuilder.setTitle("提示");
                errBuilder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog errDialog = errBuilder.create();
                errDialog.show();
                break;
            case -103:// 读取当前页面地址
                if (webView != null) {
                    webView.getUrl();
                }
                break;
            case -104:// 同步cookie
                int apiVersion = Build.VERSION.SDK_INT;
                // Below Lollipop, CookieSyncManager must exist before CookieManager is used and is
                // synced after; from Lollipop on, third-party cookies are turned on for this
                // WebView instead.
                if (apiVersion < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.createInstance(activity);
                }
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = msg.getData().getString("cookies");
                // The cookie target is the url without its query, e.g. ".../page?a=1" becomes
                // ".../page".
                String host = url.split("\\?")[0];
                if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {// 5.0以上允许第三方cookie
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                cookieManager.setAcceptCookie(true);
                // Every existing cookie is removed first, so only the string from the message's
                // "cookies" extra stays.
                cookieManager.removeAllCookie();
                cookieManager.setCookie(host, cookies);
                if (apiVersion < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                }
                // Loaded after the cookies are set, so the first request carries them.
                webView.loadUrl(url);
                break;
            case -100:// 显示loading
                // Emptied each time, so the layout holds just one child: the WebView or the
                // loading view.
                layout.removeAllViews();
                if (pageLoaded) {// 页面都加载完成了
                    layout.addView(webView);
                    loadingShown = false;
                } else {// 页面尚未加载完成
                    final WindowManager windowManager = activity.getWindowManager();
                    // The loading view is sized to the whole display.
                    int width = windowManager.getDefaultDisplay().getWidth();
                    int height = windowManager.getDefaultDisplay().getHeight();

                    LLoading loading = new LLoading(activity, width, height);
                    loading.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                    layout.addView(loading);
                    loadingShown = true;
                }
                break;
            case -105:
                // 服务器证书错误提示
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("服务器证书错误或已过期，请联系开户机构确认，是否忽略此问题继续开户（建议咨询开户机构意见）？");
                builder.setTitle("警告");
                builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

        }
    }

    /**
     * 浏览器SSL验证失败时传入的处理器，当前不做处理
     *
     * @param sslErrorHandler
     */
    public void setSslErrorHandler(SslErrorHandler sslErrorHandler) {
    }

    /**
     * 设置页面加载webview
     *
     * @param webView
     * @param url
     */
    public void setWebView(WebView webView, String url) {
        // Clearing both flags makes the next -100 show the loading view until -101 arrives for the
        // new page.
        this.webView = webView;
        this.pageLoaded = false;
        this.loadingShown = false;
        this.url = url;
    }

    public void setLayout(RelativeLayout layout) {
        this.layout = layout;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
