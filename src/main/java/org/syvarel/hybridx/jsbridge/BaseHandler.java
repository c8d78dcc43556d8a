package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;
import org.syvarel.hybridx.PageBridge;

public abstract class BaseHandler {
    protected Activity activity;
    protected WebView webView;
    protected PageBridge.PageListener listener;

    public BaseHandler(Activity activity, WebView webView, PageBridge.PageListener listener) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
    }

    public void release() {
        activity = null;
        webView = null;
        listener = null;
    }

    /**
     * The page's callback name from data, or "" unless it is a plain JS name such as onDone or
     * app.cb. The name goes into evaluated script, so nothing else may pass.
     */
    protected static String callbackOf(JSONObject data) {
        return callbackOf(data, "callback");
    }

    /** The same for the callback name under key, such as "progress". */
    public static String callbackOf(JSONObject data, String key) {
        String name = data.optString(key);
        return name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*") ? name : "";
    }

    public abstract void dispatch(String api, JSONObject jsonObject);
    public abstract String dispatchSync(String api, JSONObject jsonObject);
}
