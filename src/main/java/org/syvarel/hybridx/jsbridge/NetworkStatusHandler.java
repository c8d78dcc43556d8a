/*
 * Reports the device's connection kind to the page as 0, 1 or 2. getStatus answers synchronously
 * from ConnectivityManager. listen registers one receiver for connectivity-change broadcasts,
 * which pushes the current value to the page as a 'native-network-statuschange' window event. The
 * receiver stays registered until unregister is called, and that must happen before release clears
 * activity.
 */
package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;
import org.syvarel.hybridx.PageBridge;

public class NetworkStatusHandler extends BaseHandler {
    private BroadcastReceiver receiver;

    public NetworkStatusHandler(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    // 0: no network, 1: any available network other than wifi, 2: wifi.
    private int currentNetworkType() {
        int networkType = 0;
        if (null == activity) {
            return networkType;
        }
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != manager) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // An active network that reports available counts as 1 whatever its transport, and
            // only the wifi type raises it to 2. No active network leaves 0.
            if (null != networkInfo && networkInfo.isAvailable()) {
                int type = networkInfo.getType();
                networkType = 1;
                if (ConnectivityManager.TYPE_WIFI == type) {
                    networkType = 2;
                }
            }
        }
        return networkType;
    }

    private void registerReceiver() {
        // Repeated listen calls are ignored while a receiver exists, so the page gets one event
        // per change.
        if (null == activity || null != receiver) {
            return;
        }
        receiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the activity context because the connectivity change is a system
        // broadcast.
        activity.registerReceiver(receiver, filter);
    }

    public void unregister() {
        if (null == activity || null == receiver) {
            return;
        }
        activity.unregisterReceiver(receiver);
        receiver = null;
    }

    private void notifyStatus() {
        // Reads the status fresh from ConnectivityManager instead of from the intent, so the event
        // carries the same value getStatus would return.
        int status = currentNetworkType();
        if (null == webView) {
            return;
        }
        // The number arrives as e.status, for example 2 on wifi; Locale.US keeps %d in ASCII
        // digits.
        String script = String.format(Locale.US,
                "javascript:(function(){" +
                        "var e=document.createEvent('HTMLEvents');" +
                        "e.initEvent('native-network-statuschange',true,true);" +
                        "e.status=%d;" +
                        "window.dispatchEvent(e);" +
                        "})()",
                status);
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void dispatch(String api, JSONObject jsonObject) {
        if ("listen".equals(api)) {
            registerReceiver();
        }
    }

    @Override
    public String dispatchSync(String api, JSONObject jsonObject) {
        if ("getStatus".equals(api)) {
            // Returned as text, for example "2" on wifi, because sync answers are strings.
            return "" + currentNetworkType();
        }
        return null;
    }

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("NetworkManager", "Network status changed.");
            notifyStatus();
        }
    }
}
