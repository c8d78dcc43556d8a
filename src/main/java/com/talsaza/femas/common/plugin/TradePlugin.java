/*
 * Starts the trade module's online-status timer when action "1001" is received, with the period
 * given in minutes. destroy clears that timer through the same FemasBaseApi singleton, so it stops
 * when the plugin is torn down. Other actions are ignored.
 */
package com.talsaza.femas.common.plugin;

import app.socket.DebugLog;

import com.talsaza.femas.common.api.FemasBaseApi;

import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class TradePlugin implements INativePlugin {

    private static final String TAG = TradePlugin.class.getSimpleName();

    @Override
    public void execute(PluginContext context, String action, String data) {
        DebugLog.debugLog(TAG, "execute: " + action);
        // 设置交易模块在线状态定时器
        if ("1001".equals(action)) {
            setOnlineTimer(data);
        }
    }

    private void clearOnlineTimer() {
        FemasBaseApi.getInstance().clearTradeOnlineTimer();
    }

    private void setOnlineTimer(String data) {
        try {
            // The data is in minutes, so "5" gives 5 * 60 * 1000 = 300000 ms. Null or non-numeric
            // data throws NumberFormatException, which is caught, so the timer is left as it was
            // and no callback is sent. Values above 35791 minutes go past int range and wrap.
            int millis = Integer.parseInt(data) * 60 * 1000;
            FemasBaseApi.getInstance().setTradeOnlineTimer(millis);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        clearOnlineTimer();
        DebugLog.debugLog(TAG, "destroy.");
    }
}
