/*
 * Describes the app for other parts of the program: version details, display name, several server
 * addresses, trade instrument list, platform, first-install flag and free-form extras. Values are
 * set only through the nested Builder and copied once into final fields by build(), so a built
 * object never changes its own references. Lists and maps are stored by reference, so later edits
 * to a collection passed to the Builder show through in every object built from it.
 */
package com.talsaza.femas.common.bean;

import android.os.Build;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 版本信息
 */
public class FmAppVersionInfo implements Serializable {
    private final String currentReleaseTime;
    private final String currentVersion;
    private final int currentVersionNum;

    // 当前APP在该交易平台的名称
    private final String appName;

    // 日志上传地址
    private final String ip_push;

    // 安全联网分析日志上传地址
    private final String ip_warn;

    // 相应查询地址
    private final String ip_query;

    // 相应配置地址
    private final List<String> ip_config;

    /**
     * Filled by the Builder's ipDeail method.
     */
    private final String ip_detail;

    // 是否首次安装
    private final boolean isFirstInstall;

    // 交易合约列表
    private final List<FmTradeInstrument> tradeInstrumentList;

    // 交易所平台名称
    private final String platform;

    /**
     * Not settable: read from Build.VERSION.RELEASE when build() runs, so it reflects the device
     * the object was built on.
     */
    private final String osVersion;

    /**
     * Free-form values given to Builder.extras; null when extras were never set.
     */
    private final Map<String, Object> extras;

    /**
     * Set by Builder.indexPageName; the Builder has no method named pageName.
     */
    private final String pageName;

    /**
     * Copies every Builder field one-to-one with no checks, so unset strings and collections stay
     * null, the version number stays 0 and the flag stays false.
     */
    private FmAppVersionInfo(Builder data) {
        this.platform = data.platform;
        this.appName = data.appName;
        this.currentVersion = data.currentVersion;
        this.currentReleaseTime = data.currentReleaseTime;
        this.currentVersionNum = data.currentVersionNum;
        this.tradeInstrumentList = data.tradeInstrumentList;
        this.isFirstInstall = data.isFirstInstall;
        this.ip_push = data.ip_push;
        this.ip_query = data.ip_query;
        this.ip_config = data.ip_config;
        this.ip_detail = data.ip_detail;
        this.ip_warn = data.ip_warn;
        this.pageName = data.pageName;
        this.extras = data.extras;
        this.osVersion = Build.VERSION.RELEASE;
    }

    /**
     * Mutable and reusable: each build() call snapshots the current values, so changing the
     * Builder afterwards does not affect objects already built, apart from collections they share.
     */
    public static class Builder implements Serializable {
        private String platform;
        private String appName;
        private String currentVersion;
        private String currentReleaseTime;
        private int currentVersionNum;
        private List<FmTradeInstrument> tradeInstrumentList;
        private boolean isFirstInstall;
        private String ip_push;
        private String ip_query;
        private List<String> ip_config;
        private String ip_detail;
        private String ip_warn;
        private String pageName;
        private Map<String, Object> extras;

        public Builder() {
        }

        /**
         * Same as calling platform(platform) on an empty Builder.
         */
        public Builder(String platform) {
            this.platform = platform;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public FmAppVersionInfo build() {
            return new FmAppVersionInfo(this);
        }

        public Builder currentReleaseTime(String currentReleaseTime) {
            this.currentReleaseTime = currentReleaseTime;
            return this;
        }

        public Builder currentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
            return this;
        }

        public Builder currentVersionNum(int currentVersionNum) {
            this.currentVersionNum = currentVersionNum;
            return this;
        }

        public Builder extras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        public Builder indexPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        public Builder ipConfig(List<String> ip_config) {
            this.ip_config = ip_config;
            return this;
        }

        public Builder ipDeail(String ip_detail) {
            this.ip_detail = ip_detail;
            return this;
        }

        public Builder ipPush(String ip_push) {
            this.ip_push = ip_push;
            return this;
        }

        public Builder ipQuery(String ip_query) {
            this.ip_query = ip_query;
            return this;
        }

        public Builder ipWarn(String ip_warn) {
            this.ip_warn = ip_warn;
            return this;
        }

        public Builder isFirstInstall(boolean isFirstInstall) {
            this.isFirstInstall = isFirstInstall;
            return this;
        }

        public Builder platform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder tradeInstrumentList(List<FmTradeInstrument> tradeInstrumentList) {
            this.tradeInstrumentList = tradeInstrumentList;
            return this;
        }
    }
}
