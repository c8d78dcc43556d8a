/*
 * Runs native plugins named by the page. An "execute" request names a class, an action, parameters
 * and a callback; the work is posted to the WebView's UI thread. There the class is loaded by
 * reflection, instantiated once, cached by name and reused for later calls. Success or failure is
 * reported back through a PluginContext bound to the callback name. A "destroy" request runs on
 * the calling thread, releases the cached instance and removes it, so the next execute creates a
 * fresh one.
 */
package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.syvarel.hybridx.PageBridge;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class PluginManager extends BaseHandler {

    private static final String TAG = "PluginManager";

    /**
     * Maps each class name to its single live plugin instance. It is shared between the posted
     * execute work and destroy calls made on the dispatching thread.
     */
    private final ConcurrentHashMap<String, INativePlugin> plugins = new ConcurrentHashMap<>();

    public PluginManager(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    @Override
    public void dispatch(String type, JSONObject data) {
        // Every request without a payload is ignored, including destroy.
        if (data == null) {
            return;
        }
        if ("execute".equals(type)) {
            final String className = data.optString("className");
            final String action = data.optString("action");
            final String params = data.optString("params");
            final String callbackName = callbackOf(data);
            postExecute(className, action, params, callbackName);
        } else if ("destroy".equals(type)) {
            final String className = data.optString("className");
            destroyPlugin(className);
        }
    }

    @Override
    public String dispatchSync(String type, JSONObject data) {
        return null;
    }

    private void postExecute(final String className, final String action,
                             final String params, final String callbackName) {
        Log.d(TAG, "execute()");
        if (webView == null) {
            return;
        }
        webView.post(() -> executePlugin(callbackName, className, action, params));
    }

    private void executePlugin(final String callbackName, final String className,
            final String action, final String params) {
        if (activity == null || webView == null) {
            return;
        }
        // The context is created before the lookup so that a load failure can still be reported to
        // the page's callback.
        PluginContext pluginContext = new PluginContext(activity, webView, callbackName);
        INativePlugin plugin = null;
        if (plugins.containsKey(className)) {
            plugin = plugins.get(className);
        } else {
            try {
                // The class is loaded without running its static initialisers. A class that does
                // not implement INativePlugin is never instantiated or cached and ends up being
                // reported as not found.
                Class<?> pluginClass = Class.forName(className, false,
                        PluginManager.class.getClassLoader());
                if (INativePlugin.class.isAssignableFrom(pluginClass)) {
                    // The no-argument constructor is required; a missing constructor or a class
                    // that cannot be found is logged, and the request is reported as not found.
                    plugin = (INativePlugin) pluginClass.newInstance();
                    plugins.put(className, plugin);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        if (plugin == null) {
            String errMessage = String.format("Plugin: %s not found", className);
            Log.e(TAG, errMessage);
            pluginContext.callback(false, errMessage);
            return;
        }
        // Exceptions thrown by the plugin are turned into a failed callback carrying the message.
        // The cached instance is kept for later calls.
        try {
            plugin.execute(pluginContext, action, params);
        } catch (Exception e) {
            String errMessage = String.format("Plugin: %s execute error: %s",
                    className, e.getMessage());
            Log.e(TAG, errMessage);
            pluginContext.callback(false, errMessage);
        }
    }

    /**
     * Calls the plugin's destroy hook before removing it from the cache. Names that are not cached
     * are ignored.
     */
    private void destroyPlugin(final String className) {
        if (plugins.containsKey(className)) {
            INativePlugin instance = plugins.get(className);
            if (instance != null) {
                instance.destroy();
            }
            plugins.remove(className);
        }
    }

}
