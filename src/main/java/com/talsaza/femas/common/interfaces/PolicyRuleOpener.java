/*
 * Opens the privacy policy or the user agreement as a remote web page. The URL is built from the
 * business host that FemasBaseApi returns, and nothing opens when that host is empty.
 */
package com.talsaza.femas.common.interfaces;

import android.content.Context;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.util.FmStringUtil;

/**
 * 软件打开产品协议和隐私政策信息
 */
public final class PolicyRuleOpener {

    public static void openPrivacyPolicy(IFmPolicyRuleListener listener, Context targetContext) {
        // The host is checked before use so that an empty host never produces a bare relative
        // path.
        if (FmStringUtil.isNotEmpty(FemasBaseApi.getInstance().getBusinessHost())) {
            // openRemoteH5 appends a timestamp query because this URL has no '?', and the JSON
            // option passes the page title.
            FmPageManager.openRemoteH5(targetContext,
                    FemasBaseApi.getInstance().getBusinessHost() + "policy/private.html", "{\"title\":\"隐私政策\"}");
        }
    }

    public static void openUserAgreement(IFmPolicyRuleListener listener, Context targetContext) {
        if (FmStringUtil.isNotEmpty(FemasBaseApi.getInstance().getBusinessHost())) {
            FmPageManager.openRemoteH5(targetContext,
                    FemasBaseApi.getInstance().getBusinessHost() + "policy/client.html", "{\"title\":\"用户协议\"}");
        }
    }
}
