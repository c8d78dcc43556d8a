/*
 * Bridge plugin for two keys. Key 1001 returns the MD5 hash of the parameter with a fixed suffix
 * appended, and 1003 returns a device id and a license string from UserApi as JSON object text.
 * Other keys send no callback.
 */
package com.talsaza.femas.common.plugin;

import app.socket.DebugLog;
import app.socket.Md5Util;

import com.talsaza.femas.authen.UserApi;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class AuthenPlugin implements INativePlugin {
    private static final String TAG = "AuthenPlugin";

    @Override
    public void execute(PluginContext context, String key, String parameter) {
        DebugLog.debugLog(TAG, "execute: " + key);
        switch (key) {
            case "1001":
                String result = "";
                try {
                    // A hashing failure is logged and leaves an empty result, so 1001 always calls
                    // back with success.
                    parameter = parameter + "SALT_PLACEHOLDER";
                    result = Md5Util.md5(parameter);
                } catch (Exception e) {
                    DebugLog.debugLog(TAG, "execute: " + e.getMessage());
                }
                if (FmStringUtil.isNullOrEmpty(result)) {
                    result = "";
                }
                context.callback(true, result);
                break;
            case "1003":
                // company and date become empty strings when missing. The deviceId and license
                // values are joined into the reply text as they are.
                JSONObject jsonObject = FmGsonUtil.fromJson(parameter);
                String company = jsonObject.optString("company");
                String date = jsonObject.optString("date");
                String license = UserApi.getInstance(context.getActivity()).getMarketAuthenInfo(company, date);
                String deviceId = UserApi.getInstance(context.getActivity()).getDeviceId();
                context.callback(true, "{\"deviceId\":\"" + deviceId + "\",\"license\":\"" + license + "\"}");
                break;
            default:
                break;

        }
    }

    @Override
    public void destroy() {
    }
}
