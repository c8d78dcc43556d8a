package com.talsaza.femas.authen;

import android.content.Context;

import org.syvarel.hybridx.utils.DeviceUtil;

/**
 * Stand-in for the market-data licence SDK (not served by any registry), called by AuthenPlugin 1003.
 * It grants no licence: getMarketAuthenInfo always refuses with an empty licence. The device id is the app's own.
 */
public class UserApi {
    private final Context context;

    private UserApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static UserApi getInstance(Context context) {
        return new UserApi(context);
    }

    /** Always refused: no licence is granted. */
    public String getMarketAuthenInfo(String company, String date) {
        return "";
    }

    public String getDeviceId() {
        return DeviceUtil.getDeviceId(context);
    }
}
