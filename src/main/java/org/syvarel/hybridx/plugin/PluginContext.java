package org.syvarel.hybridx.plugin;

import android.app.Activity;
import android.webkit.WebView;

/** What a plugin call sees: its host activity and the page's named callback. */
public class PluginContext {
    private final Activity activity;
    private final WebView webView;
    private final String callback;

    public PluginContext(Activity activity, WebView webView, String callback) {
        this.activity = activity;
        this.webView = webView;
        this.callback = callback;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Calls the page's callback with (success, 'data'). The callback is kept, so a plugin may call
     * it again (progress); data goes in single quotes as the plugin gives it.
     */
    public void callback(final boolean success, final String data) {
        if (webView == null || callback == null || callback.isEmpty()) {
            return;
        }
        final String script = String.format("javascript:(function(){if(typeof %s ==='function'){%s(%b,'%s');}})();",
                callback, callback, success, data);
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
