/*
 * Wires the base components together from a config object. init starts HybridX, turns on app
 * updates when the host, key and secret are all set, can install a background-switch warning, and
 * starts the trade API when any of its three URLs is set. The later getters read from the stored
 * config and return null or false before init. The class also fetches the market link config and
 * forwards analytics events to a configured listener. It owns a main-thread Handler that runs a
 * resettable trade-online timeout broadcast.
 */
package com.talsaza.femas.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.talsaza.femas.common.bean.FmBaseConfig;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.deep.api.FemasTradeApi;

import org.syvarel.hybridx.ActivityStack;
import org.syvarel.hybridx.HybridX;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;

/**
 * 基础组件入口
 */
public class FemasBaseApi {

    private FmBaseConfig config;
    private Context appContext;
    private Handler handler;
    private boolean checkDeviceHijack;
    private String businessToken;
    /**
     * setTradeOnlineTimer posts this on the main thread. Keeping the same instance lets
     * removeCallbacks cancel it.
     */
    private final Runnable tradeOnlineTimeout = () -> {
        if (appContext != null) {
            FmBroadcastManager.send(appContext, "TRADE_ONLINE_TIMEOUT", null);
        }
    };

    private FemasBaseApi() {
    }

    public static FemasBaseApi getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 初始化基础组件
     */
    public void init(Application application, FmBaseConfig config) {
        // config must be non-null, because its getters are called right away.
        this.config = config;
        this.appContext = application.getApplicationContext();
        HybridX.sharedInstance().init(application);
        if (FmStringUtil.isNotEmpty(config.getAppUpdateHost()) && FmStringUtil.isNotEmpty(config.getAppUpdateKey())
                && FmStringUtil.isNotEmpty(config.getAppUpdateSecret())) {
            HybridX.sharedInstance().enableUpdate(config.getAppUpdateHost(), config.getAppUpdateKey(),
                    config.getAppUpdateSecret(), config.isAutoCheckUpdate());
        }
        // The flag is read at init time, so setCheckDeviceHijack must be called before init to
        // have any effect.
        if (checkDeviceHijack) {
            application.registerActivityLifecycleCallbacks(new HijackCallbacks());
        }
        if (FmStringUtil.isNotEmpty(config.getTradeUrl()) || FmStringUtil.isNotEmpty(config.getQueryUrl()) || FmStringUtil.isNotEmpty(config.getConditionUrl())) {
            FemasTradeApi.getInstance().init(application, config.getTradeUrl(), config.getQueryUrl(), config.getConditionUrl());
        }
    }

    /**
     * 设备防劫持检测: 应用界面被切到后台时提示用户
     */
    public void setCheckDeviceHijack(boolean checkDeviceHijack) {
        this.checkDeviceHijack = checkDeviceHijack;
    }

    /**
     * 结束所有页面并结束进程
     */
    public void killApp() {
        ActivityStack stack = ActivityStack.getInstance();
        // Pops and finishes every activity on the stack before the process is killed.
        while (stack.size() > 0) {
            stack.pop().finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * 获取行情/交易地址配置, 结束时总回调 host (失败或地址为空时为null)
     */
    public void requestMarketUrl(String url, IFemasInitListener host, IFemasInitListener listener) {
        // An empty URL or a failed API creation skips the request and reports null at once.
        BusinessApi api = FmStringUtil.isNullOrEmpty(url) ? null : FmFundRequest.createApi(url, BusinessApi.class);
        if (api == null) {
            notifyMarketUrl(null, host, listener);
            return;
        }
        // Success and failure share notifyMarketUrl, so host and listener hear back either way,
        // with null on failure.
        FmFundRequest.enqueue(api.getLinkConfig(url), new FmFundCallBack<LinkConfig>() {
            @Override
            public void onSuccess(Call<LinkConfig> call, LinkConfig data) {
                notifyMarketUrl(data, host, listener);
            }

            @Override
            public void onFailure(Call<LinkConfig> call, Throwable t) {
                notifyMarketUrl(null, host, listener);
            }
        });
    }

    private void notifyMarketUrl(LinkConfig config, IFemasInitListener host, IFemasInitListener listener) {
        if (host != null) {
            host.onMarketUrlCallBack(config);
        }
        // The identity check stops a listener that was also passed as host from being called
        // twice.
        if (listener != null && listener != host) {
            listener.onMarketUrlCallBack(config);
        }
    }

    /**
     * The Handler is created lazily under the lock, so concurrent callers share one Handler on the
     * main looper.
     */
    public synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public boolean isEnableDebug() {
        return config != null && config.isEnableDebug();
    }

    public String getBusinessHost() {
        return config == null ? null : config.getBusinessHost();
    }

    public String getBusinessModule() {
        return config == null ? null : config.getBusinessModule();
    }

    public Map<String, Integer> getCertificateRes() {
        return config == null ? null : config.getCertificateRes();
    }

    public int[] getCertificateResIds() {
        return config == null ? null : config.getCertificateResIds();
    }

    public String getBusinessToken() {
        return businessToken;
    }

    /**
     * 交易在线定时器, 到时发出 TRADE_ONLINE_TIMEOUT 广播
     */
    public void setTradeOnlineTimer(int millis) {
        // Cancelling first keeps only one pending timeout, so each call restarts the countdown.
        // For example, calling with 5000 and then with 3000 one second later fires at 4 s from the
        // start.
        clearTradeOnlineTimer();
        getHandler().postDelayed(tradeOnlineTimeout, millis);
    }

    public void clearTradeOnlineTimer() {
        getHandler().removeCallbacks(tradeOnlineTimeout);
    }

    /**
     * 记录统计事件
     */
    public void recordEvent(Context context, String eventId, Map<String, Object> params) {
        // Events are dropped silently when init has not run, analytics is off or no listener is
        // set.
        if (config != null && config.isEnableAnalytic() && config.getAnalyticsListener() != null) {
            config.getAnalyticsListener().onEvent(context, eventId, params);
        }
    }

    private static class HijackCallbacks implements Application.ActivityLifecycleCallbacks {
        // only activities whose start was seen: one started before the callbacks were registered is not counted
        private final Set<Activity> started = new HashSet<>();

        @Override
        public void onActivityStarted(Activity activity) {
            started.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Warns only when the last started activity stops and the stop is not caused by
            // rotation or finishing. When A starts B, B starts before A stops, so the set never
            // empties along the way.
            if (started.remove(activity) && started.isEmpty() && !activity.isChangingConfigurations() && !activity.isFinishing()) {
                Toast.makeText(activity.getApplicationContext(), "APP已切换到后台运行，请注意您的账户安全", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * The instance is created when Holder is first loaded, which is on the first getInstance call.
     * Class initialization ensures only one instance is made.
     */
    private static class Holder {
        private static final FemasBaseApi INSTANCE = new FemasBaseApi();
    }
}
