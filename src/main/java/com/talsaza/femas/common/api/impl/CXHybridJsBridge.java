/*
 * Connects script in a WebView to native code for one Activity. Script passes a method name and a
 * string argument to postSyncMessage or postAsyncMessage, which reflectively call the matching
 * FmHybridBridge method on this object. execute loads a plugin class by name, caches one instance
 * per class name, and reports failures through the PluginContext callback. After destroy clears
 * the Activity and WebView, execute and async messages do nothing.
 */
package com.talsaza.femas.common.api.impl;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talsaza.femas.common.api.FmHybridBridge;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.syvarel.hybridx.jsbridge.BaseHandler;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class CXHybridJsBridge implements FmHybridBridge {
    private Activity activity;
    private WebView webView;
    /**
     * Cache from fully qualified class name to the plugin instance that execute created; entries
     * stay until destroy removes them.
     */
    private final HashMap<String, INativePlugin> plugins;

    public CXHybridJsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        plugins = new HashMap<>();
    }

    /**
     * Destroys the plugin cached under this key before dropping the entry; a key that is not in
     * the map is ignored.
     */
    private void destroyPlugin(String action) {
        if (plugins.containsKey(action)) {
            INativePlugin plugin = plugins.get(action);
            if (plugin != null)
                plugin.destroy();
            plugins.remove(action);
        }
    }

    private void invokeMethod(String method, String arg) {
        try {
            // Only public methods of FmHybridBridge that take exactly one String can be reached;
            // any lookup or invocation failure is printed and swallowed.
            Method target = FmHybridBridge.class.getMethod(method, String.class);
            target.invoke(this, arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closePage(String params) {
        Log.d("CXHybridJsBridge", "closePage: ");
        if (activity != null)
            activity.finish();
    }

    public void destroy() {
        activity = null;
        webView = null;
        // iterate over a copy, destroyPlugin removes entries from the map
        for (String action : new ArrayList<>(plugins.keySet())) {
            destroyPlugin(action);
        }
    }

    @Override
    public void execute(String data) {
        Log.d("CXHybridJsBridge", "execute: ");
        // Expects a JSON object with className, action, params and a callback entry; optString
        // yields an empty string for a missing key, so a call without className fails the class
        // lookup and gets the not-found callback.
        JSONObject params = FmGsonUtil.fromJson(data);
        String className = params.optString("className");
        String action = params.optString("action");
        String pluginParams = params.optString("params");
        String callback = BaseHandler.callbackOf(params, "callback");

        if (activity != null && webView != null) {
            INativePlugin plugin = null;
            PluginContext context = new PluginContext(activity, webView, callback);
            if (plugins.containsKey(className)) {
                plugin = plugins.get(className);
            } else {
                try {
                    // Loads the class without running its static initializers; a class that does
                    // not implement INativePlugin leaves plugin null and is not cached, so it is
                    // looked up again on every call, and newInstance needs an accessible
                    // no-argument constructor.
                    Class<?> pluginClass = Class.forName(className, false, getClass().getClassLoader());
                    if (INativePlugin.class.isAssignableFrom(pluginClass)) {
                        plugin = (INativePlugin) pluginClass.newInstance();
                        plugins.put(className, plugin);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (plugin == null) {
                String message = String.format("Plugin: %s not found", className);
                Log.e("CXHybridJsBridge", message);
                context.callback(false, message);
                return;
            }

            // Exceptions the plugin throws during this call become a failure callback that carries
            // the exception message.
            try {
                plugin.execute(context, action, pluginParams);
            } catch (Exception e) {
                String message = String.format("Plugin: %s execute error: %s", className, e.getMessage());
                Log.e("CXHybridJsBridge", message);
                context.callback(false, message);
            }
        }
    }

    @Override
    public void goAppStore(String androidId) {
        Log.d("CXHybridJsBridge", "goAppStore: ");
        FmSystemInfoUtil.goAppShop(activity, activity.getPackageName(), null);
    }

    @Override
    public void openAppPageUrl(String data) {
        Log.d("CXHybridJsBridge", "openAppPageUrl: ");
        FmPageManager.openH5(activity, data, null, null);
    }

    @JavascriptInterface
    public void postAsyncMessage(String method, String arg) {
        Log.d("CXHybridJsBridge", "postAsyncMessage: ");
        // View.post queues the call on the WebView's UI thread, so the script caller returns
        // before the method runs.
        if (webView != null)
            webView.post(() -> invokeMethod(method, arg));
    }

    @JavascriptInterface
    public void postSyncMessage(String method, String arg) {
        Log.d("CXHybridJsBridge", "postSyncMessage: ");
        // Runs the target on the thread that delivered the script call, so the script waits for
        // it; the lookup and error handling match invokeMethod, without the post.
        try {
            Method target = FmHybridBridge.class.getMethod(method, String.class);
            target.invoke(this, arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setWeChatShare(String data) {
        Log.d("CXHybridJsBridge", "setWeChatShare: ");
    }
}
