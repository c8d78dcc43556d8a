/*
 * Sets up the base framework for the app: builds a non-debug, non-dev config whose host and module
 * come from system properties, turns on device hijack checking, then initializes the framework
 * with this application.
 */
package com.solvaren.app;

import com.talsaza.femas.common.activity.FmApplication;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmBaseConfig;

/**
 * 应用主入口
 */

public class Application extends FmApplication {

    /**
     * An unset property makes System.getProperty return null, which the builder receives as is.
     */
    @Override
    protected void initMainProcessAfterUserAgree() {
        // 基础组件配置
        FmBaseConfig fmBaseConfig = new FmBaseConfig.Builder()
                .enableDebug(false)
                .isDevEnvironment(false) // 建议这里的debug开关与enableDebug保持一致
                .businessHost(System.getProperty("femas.businessHost"))
                .businessModule(System.getProperty("femas.businessModule"))
                .build();
        // 打开设备防劫持检测
        FemasBaseApi.getInstance().setCheckDeviceHijack(true);
        // 基础组件初始化
        FemasBaseApi.getInstance().init(this, fmBaseConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
