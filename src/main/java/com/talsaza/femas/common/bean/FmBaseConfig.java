/*
 * Carries the update server host and credentials, hot-update and environment flags, trade, query
 * and condition request addresses, business host and module, an analytics switch and listener, and
 * certificate resources. It is built once through the nested Builder and then only read through
 * getters. No value is validated or defaulted beyond Java's own defaults, so any Builder setter
 * left uncalled yields null, false or a null array.
 */
package com.talsaza.femas.common.bean;

import com.talsaza.femas.common.interfaces.IFmAnalyticsListener;

import java.io.Serializable;
import java.util.Map;

/**
 * 用于控制应用提供商的差性化
 */
public class FmBaseConfig implements Serializable {
    private final String countlyKey;
    /**
     * The update host, key and secret are stored and returned as given; this class never combines
     * or checks them.
     */
    private final String appUpdateHost;
    private final String appUpdateKey;
    private final String appUpdateSecret;

    /**
     * Still copied and returned even though deprecated, so existing callers keep reading whatever
     * the Builder set.
     */
    @Deprecated
    private final boolean isAutoCheckUpdate;

    /**
     * All three flags are false when the matching Builder setter is not called.
     */
    private final boolean isEnableHotUpdate;
    private final boolean isDevEnvironment;
    private final boolean enableDebug;

    // 交易请求地址
    private final String tradeUrl;
    // 查询请求地址
    private final String queryUrl;

    /**
     * Third request address alongside trade and query, set by Builder.conditionUrl.
     */
    private final String conditionUrl;

    private final String businessHost;
    private final String businessModule;

    /**
     * The flag and the listener are independent: enabling analytics does not require a listener,
     * and a listener may be set with the flag off.
     */
    private final boolean isEnableAnalytic;
    /**
     * Held in a Serializable class, so Java serialization of this config succeeds only when the
     * listener is null or itself Serializable.
     */
    private final IFmAnalyticsListener analyticsListener;

    /**
     * Certificates can be given as a map from string keys to Integer values, as an int array, or
     * both; the two are stored side by side and never merged.
     */
    private final Map<String, Integer> certificateRes;
    private final int[] certificateResIds;


    /**
     * Copies each Builder field one-to-one, so a Builder can be reused and each build() snapshots
     * its current values.
     */
    private FmBaseConfig(Builder data) {
        this.countlyKey = data.countlyKey;
        this.appUpdateHost = data.appUpdateHost;
        this.appUpdateKey = data.appUpdateKey;
        this.appUpdateSecret = data.appUpdateSecret;
        this.isAutoCheckUpdate = data.isAutoCheckUpdate;
        this.isEnableHotUpdate = data.isEnableHotUpdate;
        this.isDevEnvironment = data.isDevEnvironment;
        this.enableDebug = data.enableDebug;
        this.tradeUrl = data.tradeUrl;
        this.queryUrl = data.queryUrl;
        this.conditionUrl = data.conditionUrl;
        this.businessHost = data.businessHost;
        this.businessModule = data.businessModule;
        this.isEnableAnalytic = data.isEnableAnalytic;
        this.analyticsListener = data.analyticsListener;
        this.certificateRes = data.certificateRes;
        this.certificateResIds = data.certificateResIds;
    }

    public IFmAnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }

    public String getAppUpdateHost() {
        return appUpdateHost;
    }

    public String getAppUpdateKey() {
        return appUpdateKey;
    }

    public String getAppUpdateSecret() {
        return appUpdateSecret;
    }

    public String getBusinessHost() {
        return businessHost;
    }

    public String getBusinessModule() {
        return businessModule;
    }

    public Map<String, Integer> getCertificateRes() {
        return certificateRes;
    }

    /**
     * Returns the same array that was passed to the Builder, not a copy, so a write by any caller
     * changes what every other caller sees.
     */
    public int[] getCertificateResIds() {
        return certificateResIds;
    }

    public String getConditionUrl() {
        return conditionUrl;
    }

    public String getCountlyKey() {
        return countlyKey;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public String getTradeUrl() {
        return tradeUrl;
    }

    @Deprecated
    public boolean isAutoCheckUpdate() {
        return isAutoCheckUpdate;
    }

    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    public boolean isEnableAnalytic() {
        return isEnableAnalytic;
    }

    public boolean isEnableDebug() {
        return enableDebug;
    }

    public boolean isEnableHotUpdate() {
        return isEnableHotUpdate;
    }

    /**
     * Every setter returns this for chaining; call build() last, because setters called after
     * build() do not reach an object already built.
     */
    public static class Builder implements Serializable {
        private String countlyKey;
        private String appUpdateHost;
        private String appUpdateKey;
        private String appUpdateSecret;

        @Deprecated
        private boolean isAutoCheckUpdate;

        private boolean isEnableHotUpdate;
        private boolean isDevEnvironment;
        private boolean enableDebug;
        private String tradeUrl;
        private String queryUrl;
        private String conditionUrl;
        private String businessHost;
        private String businessModule;
        private boolean isEnableAnalytic;
        private IFmAnalyticsListener analyticsListener;
        private Map<String, Integer> certificateRes;
        private int[] certificateResIds;


        public Builder() {
        }

        public Builder analyticsListener(IFmAnalyticsListener analyticsListener) {
            this.analyticsListener = analyticsListener;
            return this;
        }

        public Builder appUpdateHost(String appUpdateHost) {
            this.appUpdateHost = appUpdateHost;
            return this;
        }

        public Builder appUpdateKey(String appUpdateKey) {
            this.appUpdateKey = appUpdateKey;
            return this;
        }

        public Builder appUpdateSecret(String appUpdateSecret) {
            this.appUpdateSecret = appUpdateSecret;
            return this;
        }

        public FmBaseConfig build() {
            return new FmBaseConfig(this);
        }

        public Builder businessHost(String businessHost) {
            this.businessHost = businessHost;
            return this;
        }

        public Builder businessModule(String businessModule) {
            this.businessModule = businessModule;
            return this;
        }

        /**
         * Keeps the caller's map reference, so later changes to that map show in the built config.
         */
        public Builder certificateRes(Map<String, Integer> certificates) {
            this.certificateRes = certificates;
            return this;
        }

        /**
         * Keeps the caller's array reference, so do not reuse or modify the array after building.
         */
        public Builder certificateResIds(int[] certificates) {
            this.certificateResIds = certificates;
            return this;
        }

        public Builder conditionUrl(String conditionUrl) {
            this.conditionUrl = conditionUrl;
            return this;
        }

        public Builder countlyKey(String countlyKey) {
            this.countlyKey = countlyKey;
            return this;
        }

        public Builder enableDebug(boolean enableDebug) {
            this.enableDebug = enableDebug;
            return this;
        }

        @Deprecated
        public Builder isAutoCheckUpdate(boolean isAutoCheckUpdate) {
            this.isAutoCheckUpdate = isAutoCheckUpdate;
            return this;
        }

        public Builder isDevEnvironment(boolean isDevEnvironment) {
            this.isDevEnvironment = isDevEnvironment;
            return this;
        }

        public Builder isEnableAnalytic(boolean isEnableAnalytic) {
            this.isEnableAnalytic = isEnableAnalytic;
            return this;
        }

        public Builder isEnableHotUpdate(boolean isEnableHotUpdate) {
            this.isEnableHotUpdate = isEnableHotUpdate;
            return this;
        }

        public Builder queryUrl(String queryUrl) {
            this.queryUrl = queryUrl;
            return this;
        }

        public Builder tradeUrl(String tradeUrl) {
            this.tradeUrl = tradeUrl;
            return this;
        }
    }


}
