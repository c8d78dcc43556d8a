/*
 * Acts as the JavaScript interface of a hybrid page. Calls are routed by handler name to lazily
 * created handlers that share this page's PageListener, and native events are raised in the page
 * as DOM events on window. Handler lookup, creation, destroy and the typed getters synchronize on
 * the bridge, because JavascriptInterface calls arrive on a background thread and not the UI
 * thread. onResult delivers results as a native-page-result event, and the notify methods fire
 * named events such as native-page-active or native-topbar-menuitemclick. After destroy, the event
 * methods return early because webView is null.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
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

public class PageBridge implements  PageCallback {
    private static final String TAG = "HybridViewBridge";
    /**
     * Handlers keyed by the name JavaScript passes. It is guarded by the bridge's lock and set to
     * null by destroy, and getOrCreateHandler checks for that null.
     */
    private Map<String, BaseHandler> handlers;
    private Activity activity;
    private WebView webView;
    /**
     * Passed to each handler created here so that handlers can drive the page's top bar, loading
     * state and lifecycle.
     */
    private PageListener listener;

    public PageBridge(Activity activity, WebView webView, PageListener listener) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;

        handlers = new HashMap<>();
    }
    /**
     * Unlike the handlers in CameraBridge, each handler here receives the page listener. It
     * returns null after destroy and for unknown names, and only built handlers are cached, so
     * each name maps to one instance.
     */
    private synchronized BaseHandler getOrCreateHandler(String handlerName) {
        if (handlers == null) {
            return null;
        }
        BaseHandler handler = handlers.get(handlerName);
        if(handler == null) {
            if("page".equals(handlerName)) {
                handler = new PageManager(activity, webView, listener);
            } else if("widget".equals(handlerName)) {
                handler = new DialogManager(activity, webView, listener);
            } else if("topbar".equals(handlerName)) {
                handler = new TopBarManager(activity, webView, listener);
            } else if("device".equals(handlerName)) {
                handler = new ClipboardHandler(activity, webView, listener);
            } else if("broadcast".equals(handlerName)) {
                handler = new BroadcastHandler(activity, webView, listener);
            } else if("plugin".equals(handlerName)) {
                handler = new PluginManager(activity, webView, listener);
            } else if("storage".equals(handlerName)) {
                handler = new StorageHandler(activity, webView, listener);
            } else if("location".equals(handlerName)) {
                handler = new LocationHandler(activity, webView, listener);
            } else if("network".equals(handlerName)) {
                handler = new NetworkStatusHandler(activity, webView, listener);
            } else if ("security".equals(handlerName)) {
                // 安全相关
                handler = new SecurityManager(activity, webView, listener);
            } else if ("update".equals(handlerName)) {
                handler = new UpdateCheckHandler(activity, webView, listener);
            }
            if(handler != null)handlers.put(handlerName, handler);
        }

        return handler;
    }


    /**
     * Called by the script in notifyDeviceBackPress when no page listener cancelled
     * native-device-backpress. It forwards the back press to the host through onPageBack.
     */
    @JavascriptInterface
    public void __back_pressed() {
        if (listener != null) {
            listener.onPageBack();
        }
    }

    /**
     * js 调用异步接口
     * @param handler handler
     * @param method method
     * @param optParams optParams
     */
    @JavascriptInterface
    public void postAsyncMessage(String handler, String method, String optParams) {
        // A blank or unknown handler name returns before params are parsed. Invalid JSON is only
        // logged, and dispatch still runs with null params.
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
        // Returns null for a blank or unknown handler name. Otherwise the handler's dispatchSync
        // result goes straight back to JavaScript.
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

    @Override
    public void onProgress(long current, long length) {

    }

    @Override
    public void onResult(int requestCode, boolean success, String result, String extraData) {
        if (webView == null) {
            return;
        }

        // Every request code is forwarded, and result and extraData are quoted. For code 7,
        // success true, result "ok" and null extraData, the event carries requestCode 7, completed
        // true, data "ok" and extras as the string "null".
        String object =
            String.format(
                Locale.US,
                "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-result',true,true);e.requestCode=%d;e.completed=%b;e.data=%s;e.extras=%s;window.dispatchEvent(e);})()",
                requestCode,
                success,
                toJsString(result),
                toJsString(extraData));

        webView.evaluateJavascript(object, null);
    }

    /**
     * A null value becomes the quoted text "null", not the JavaScript null literal.
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Releases each cached handler and then clears every reference. Afterwards getOrCreateHandler
     * returns null and every notify method returns early.
     */
    public synchronized void destroy() {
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

    }

    /**
     * Implemented by the page's host and handed to each handler. Handlers use it to change the
     * title bar, refresh and loading indicators, capture settings and page state.
     */
    public interface PageListener {
        String getPageParams();

        void onLoadMoreStop();

        void onPageBack();

        void onPageSetFullScreen(boolean fullScreen);

        void onTopBarMenuInvalidate();

        void setRequestCode(int requestCode);

        // 标题栏相关
        void onTopBarSetTitle(String title, String subtitle);

        void onTopBarSetTitleOptions(JSONArray options, int index);

        void onTopBarSetTitleTabs(JSONArray tabs, int index);

        void onTopBarSetForegroundStyle(String style);

        void onTopBarSetBackgroundColor(String color);

        void onTopBarShow(boolean animated);

        void onTopBarHide(boolean animated);

        void onRefreshStart();

        void onLoadMoreStart();
        void onRefreshStop();
        void onLoadingHide();
        void onLoadingShow();

        void setCaptureUri(Uri captureUri);

        void setImageQuality(int quality);

        void setCacheStorage(boolean cacheStorage);

        void onPageEvent(String name, String eventData);
    }

    /**
     * Only returns a handler that an earlier JavaScript call already created; nothing is built
     * here, so null means broadcast has not been used yet. The cast holds because
     * getOrCreateHandler stores only a BroadcastHandler under this name.
     */
    public synchronized BroadcastHandler getBroadcastHandler() {
        BaseHandler handler = handlers.get("broadcast");
        return handler == null ? null : (BroadcastHandler)handler;
    }

    /**
     * Like getBroadcastHandler, it returns null until JavaScript has used "network".
     */
    public synchronized NetworkStatusHandler getNetworkHandler() {
        BaseHandler handler = handlers.get("network");
        return handler == null ? null : (NetworkStatusHandler)handler;
    }

    /**
     * Returns null until JavaScript has used "security".
     */
    public synchronized SecurityManager getSecurityHandler() {
        BaseHandler handler = handlers.get("security");
        return handler == null ? null : (SecurityManager)handler;
    }

    /**
     * Returns null until JavaScript has used "topbar".
     */
    public synchronized TopBarManager getTopBarHandler() {
        BaseHandler handler = handlers.get("topbar");
        return handler == null ? null : (TopBarManager)handler;
    }

    /**
     * 调用JS事件： 用户操作系统回退键触发某一动作
     */
    public void notifyDeviceBackPress() {
        if (webView == null) {
            return;
        }
        // The event is cancelable, so dispatchEvent returns false when a listener calls
        // preventDefault, and the page claims the back press that way. Otherwise the script calls
        // window.HybridX.__back_pressed, which expects this bridge to be registered under the name
        // HybridX.
        String script = "javascript:(function(){"
            + "var e=document.createEvent('HTMLEvents');" +
            "e.initEvent('native-device-backpress',true,true);" +
            "var handled=!window.dispatchEvent(e);" +
            "if(!handled){" +
            "window.HybridX.__back_pressed();" +
            "}" +
            "})()";
        webView.evaluateJavascript(script, null);
    }


    /**
     * 调用JS事件： 页面激活
     */
    public void notifyPageActive() {
        Log.d(TAG, "onPageActive()");
        if (webView == null) {
            return;
        }
        // The event carries no data. Listeners on window receive it because it is created to
        // bubble and to be cancelable.
        String callback = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-active',true,true);window.dispatchEvent(e);})()";

        webView.evaluateJavascript(callback, null);
    }

    /**
     * 调用JS事件： 页面关闭
     */
    public void notifyPageClose() {
        Log.d(TAG, "onPageClose()");
        if (webView == null) {
            return;
        }
        String callback = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-close',true,true);window.dispatchEvent(e);})()";

        webView.evaluateJavascript(callback, null);
    }

    public void notifyUserEvent(String name,  String eventData) {
        if (webView == null) {
            return;
        }
        // name and eventData are quoted as JavaScript strings, so a null eventData arrives as the
        // text "null". For name "share" the event's name property is the string "share".
        String callback = String.format(
            Locale.US,
            "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-userevent',true,true);e.name=%s;e.data=%s;window.dispatchEvent(e);})()",
            toJsString(name),
            toJsString(eventData));

        webView.evaluateJavascript(callback, null);
    }

    /**
     * 调用JS事件： 页面失去激活
     */
    public void notifyPageInactive() {
        Log.d(TAG, "onPageInactive()");
        if (webView == null) {
            return;
        }
        String callback = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-inactive',true,true);window.dispatchEvent(e);})()";

        webView.evaluateJavascript(callback, null);
    }

    /**
     * 调用JS事件： 加载更多
     */
    public void notifyPageLoadMore() {
        Log.d(TAG, "onPageLoadMore()");
        if (webView == null) {
            return;
        }
        String callback = "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-loadmore',true,true);window.dispatchEvent(e);})()";

        webView.evaluateJavascript(callback, null);
    }

    /**
     * 调用JS事件： 屏幕方向变化
     */
    public void notifyOrientationChange(int orientation) {
        if (webView == null) {
            return;
        }
        // The orientation value is passed through as given. With Locale.US, 1 is written as the
        // ASCII digit in e.orientation=1.
        String object = String.format(
            Locale.US,
            "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-orientationchange',true,true);e.orientation=%d;window.dispatchEvent(e);})()",
            orientation);

        webView.evaluateJavascript(object, null);
    }

    /**
     * 调用JS事件：刷新当前页面
     */
    public void notifyPageRefresh() {
        Log.d(TAG, "onPageRefresh()");
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript("javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-page-refresh',true,true);window.dispatchEvent(e);})()", null);
    }

    /**
     * 调用JS事件： 标题栏菜单项点击
     */
    public void notifyTopBarMenuItemClick(int id) {
        if (webView == null) {
            return;
        }
        // The menu item id reaches the page as the numeric e.id property of the event.
        String callback = String.format(
            Locale.US,
            "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-topbar-menuitemclick',true,true);e.id=%d;window.dispatchEvent(e);})()",
            id);

        webView.evaluateJavascript(callback, null);
    }

    /**
     * 调用JS事件： 标题栏选项变化
     */
    public void notifyTopBarTitleOptionChange(int index) {
        if (webView == null) {
            return;
        }
        // The index of the newly selected title option is written as a number into e.index.
        String callback = String.format(
            Locale.US,
            "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-topbar-titleoptionchange',true,true);e.index=%d;window.dispatchEvent(e);})()",
            index);

        webView.evaluateJavascript(callback, null);
    }

    /**
     * 调用JS事件： 标题栏标签变化
     */
    public void notifyTopBarTitleTabChange(int index) {
        if (webView == null) {
            return;
        }

        // Same form as the title option event, but fired as native-topbar-titletabchange with the
        // tab index.
        String callback = String.format(
            Locale.US,
            "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-topbar-titletabchange',true,true);e.index=%d;window.dispatchEvent(e);})()",
            index);

        webView.evaluateJavascript(callback, null);
    }
}
