/*
 * Delays the app's main-process setup until the user has agreed to the policy. If agreement is
 * already on record, setup runs at once in onCreate; otherwise it waits for an in-app
 * AGREE_APP_RULE broadcast. The initialized flag lets initOnce run the subclass hook at most once,
 * even if the broadcast arrives again.
 */
package com.talsaza.femas.common.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.view.dialog.PolicyDialog;

/**
 * 应用基类: 用户同意协议后才初始化主进程
 */
public class FmApplication extends Application {

    private boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        if (PolicyDialog.checkPolicyRule(this)) {
            initOnce();
        } else {
            FmBroadcastManager.listen(this, new String[]{"AGREE_APP_RULE"}, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    initOnce();
                }
            });
        }
    }

    private void initOnce() {
        if (!initialized) {
            initialized = true;
            initMainProcessAfterUserAgree();
        }
    }

    /**
     * 用户同意协议后初始化主进程
     */
    protected void initMainProcessAfterUserAgree() {
    }
}
