/*
 * Reports the user's policy decision. The two link clicks default to PolicyRuleOpener, which
 * receives this listener and the context.
 */
package com.talsaza.femas.common.interfaces;

import android.content.Context;

/**
 * 用户协议/隐私政策弹窗回调
 */
public interface IFmPolicyRuleListener {

    void onPolicyRuleCallBack(boolean agree);

    default void onPrivacyPolicyClick(Context context) {
        PolicyRuleOpener.openPrivacyPolicy(this, context);
    }

    default void onUserAgreementClick(Context context) {
        PolicyRuleOpener.openUserAgreement(this, context);
    }
}
