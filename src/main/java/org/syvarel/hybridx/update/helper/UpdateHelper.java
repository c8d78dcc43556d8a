/*
 * Prepares update-check parameters and opens the update screen. loadParams takes the main and sub
 * version codes from the app's manifest meta-data. Codes stored in shared preferences override
 * them when they continue the same main version, and the method records which source won. It
 * returns an UpdateParams for UpdateChecker. startUpdateActivity later passes those params and the
 * check result to UpdateActivity. isValidUrl guards the base URL.
 */
package org.syvarel.hybridx.update.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.syvarel.hybridx.ColorResIds;
import org.syvarel.hybridx.update.UpdateActivity;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.UpdateInfo;
import org.syvarel.hybridx.update.model.UpdateParams;

/**
 * 程序更新配置工具。
 */
public class UpdateHelper
{
    /**
     * 获取更新程序的配置信息。
     *
     * @param context 安卓环境的上下文。
     * @param baseUrl 提供服务的域的基本地址。
     * @param appKey 应用程序的唯一标识。
     * @param secret 用于创建签名的密钥。
     * @return 一个对象，包括应用更新检查信息的默认参数。
     */
    public static UpdateParams loadParams(Context context, String baseUrl, String appKey, String secret)
    {
        // This stays null, meaning no check should run, when the URL, key, secret or either
        // version code is unusable.
        UpdateParams params = null;

        if (isValidUrl(baseUrl) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(secret)) {
            ApplicationInfo info = null;
            try {
                PackageManager pm = context.getPackageManager();
                // GET_META_DATA is needed for info.metaData to be filled in; without it the bundle
                // is null and both codes stay -1.
                info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            int mainCode = -1;
            int subCode = -1;
            if (info != null) {
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    // Bundle.getInt returns 0 for a missing or non-integer key, and the >= 1 check
                    // below rejects that just as it rejects -1.
                    mainCode = info.metaData.getInt("main-version-code");
                    subCode = info.metaData.getInt("sub-version-code");
                }
            }

            if (mainCode >= 1 && subCode >= 1) {
                SharedPreferences prefs = context.getSharedPreferences("hbridx_update_share_data", Activity.MODE_PRIVATE);
                boolean isLocal = true;
                if (prefs != null) {
                    String storedMainCode = prefs.getString("hbridx_update_share_data_maincode", "");
                    String storedSubCode = prefs.getString("hbridx_update_share_data_subcode", "");
                    // Stored codes are strings. Both must be present and numeric, otherwise the
                    // manifest codes are kept.
                    if (!TextUtils.isEmpty(storedMainCode) && !TextUtils.isEmpty(storedSubCode)) {
                        try {
                            int mCode = Integer.parseInt(storedMainCode);
                            int sCode = Integer.parseInt(storedSubCode);

                            // Stored codes win only when the main code is the same and the sub
                            // code is equal or higher. Example: manifest 2/5 with stored 2/7 gives
                            // 2/7, while stored 2/3 or 3/9 falls back to 2/5.
                            if (mCode == mainCode && sCode >= subCode) {
                                isLocal = false;
                                mainCode = mCode;
                                subCode = sCode;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // When the manifest codes win, the stored codes are cleared and the status flag is
                // set to false, so stale values are not reused. Otherwise the flag is set to true
                // and the stored codes are kept.
                if (isLocal) {
                    Log.w("UpdateHelper", "package path  , mainCode =" + mainCode + ",subCode = " + subCode);
                    SharedPreferences.Editor edit = context.getSharedPreferences("hbridx_update_share_data", Activity.MODE_PRIVATE).edit();
                    edit.putBoolean("hbridx_update_share_data_status", false);
                    edit.putString("hbridx_update_share_data_maincode", "");
                    edit.putString("hbridx_update_share_data_subcode", "");
                    edit.apply();
                } else {
                    Log.w("UpdateHelper", "native path  , mainCode =" + mainCode + ",subCode = " + subCode);
                    SharedPreferences.Editor edit = context.getSharedPreferences("hbridx_update_share_data", Activity.MODE_PRIVATE).edit();
                    edit.putBoolean("hbridx_update_share_data_status", true);
                    edit.apply();
                }
                params = new UpdateParams();
                params.setBaseUrl(baseUrl);
                params.setAppKey(appKey);
                params.setSecret(secret);
                params.setMainCode(mainCode);
                params.setSubCode(subCode);
            }
        }

        return params;
    }

    /**
     * 启动更新页面 <code> UpdateActivity </code>，并传入更新检查参数与结果。
     *
     * @param context 在包装 <code> intent </code> 时要使用的上下文。
     * @param params  初始化服务参数。
     * @param checkStatus  更新检查的结果。在此过程之前，UpdateChecker 应已检查完成。
     * @param mainV 主版本更新时的内容。
     * @param subV  子版本更新时的内容。
     */
    public static void startUpdateActivity(Context context, UpdateParams params, int checkStatus, UpdateInfo mainV, UpdateInfo subV)
    {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as an
        // Application; the transition override applies only when an Activity is given.
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        intent.putExtra("checkStatus", checkStatus);
        intent.putExtra("mainV", mainV);
        intent.putExtra("subV", subV);
        context.startActivity(intent);
        
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(ColorResIds.enterAnim, ColorResIds.exitAnim);
        }

        // This runs after startActivity, so the manager's pending flag is reset only once the
        // launch has been requested.
        UpdateManager.getInstance().setPending(false);
    }

    /**
     * 此函数确定字符串是否为有效的 URL。
     *
     * @param url 要检查的字符串
     * @return 如果字符串是有效的 URL，则为 <code> True </code>。
     */
    private static boolean isValidUrl(String url)
    {
        boolean valid = true;

        // Null or empty fails without parsing. Otherwise java.net.URL must accept the string,
        // which requires a known protocol such as http or https; the host is not checked.
        if (url == null || url.length() <= 0) {
            valid = false;
        } else {
            try {
                new URL(url);
            } catch (MalformedURLException e) {
                valid = false;
                Log.d("UpdateHelper", "isValidURL: e =" + e);
            }
        }

        return valid;
    }
}
