/*
 * Splash activity that turns on the root check, opens the privacy policy and user agreement as
 * remote H5 pages titled by a JSON parameter, and opens the hybrid main page after setting the
 * build's release time.
 */
package com.solvaren.app;

import android.content.Context;

import com.beijinqihuo.android.R;
import com.talsaza.femas.common.activity.FmSplashActivity;
import com.talsaza.femas.common.bean.FmAppVersionInfo;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.manager.FmPageManager;

/**
 * 默认启动活动
 */

public class MainActivity extends FmSplashActivity {

    @Override
    protected boolean isCheckDeviceRooted() {
        // 开启设备root检测
        return true;
    }

    /**
     * The context argument is unused; the page opens from this activity, the same way as in
     * onUserAgreementClick.
     */
    @Override
    public void onPrivacyPolicyClick(Context context) {
        FmPageManager.openRemoteH5(this,
                "https://www.trading.example:9090/policy/private.html",
                "{\"title\":\"隐私政策\"}");
    }

    @Override
    public void onUserAgreementClick(Context context) {
        FmPageManager.openRemoteH5(this,
                "https://www.trading.example:9090/policy/client.html",
                "{\"title\":\"用户协议\"}");
    }

    /**
     * The incoming params are dropped: the page always opens as the main page with a hidden top
     * bar, and the release time comes from the release_time string resource.
     */
    @Override
    public void launchHybridH5MainPage(String urlPrefix, FmAppVersionInfo.Builder builder, String params) {
        // 设置当前版本的构建时间
        builder.currentReleaseTime(getString(R.string.release_time));
        // 以首页方式打开，并隐藏顶部导航栏
        super.launchHybridH5MainPage(urlPrefix, builder, "{\"isMainPage\":true,\"topBarVisibility\":\"hidden\"}");

    }

    @Override
    protected void requestMarketUrl(String params, IFemasInitListener listener) {
        super.requestMarketUrl(params, listener);
    }

}
