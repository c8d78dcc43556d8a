/*
 * An immutable snapshot of the current page's name and title together with the device brand, model
 * and OS release, built through Builder.
 */
package com.talsaza.femas.common.bean;

import android.os.Build;

import java.io.Serializable;

/**
 * 设备信息
 */
public class FmDeviceInfo implements Serializable {
    // 当前页面名称
    private final String screenName;

    // 当前页面标题
    private final String title;

    private final String brand;

    private final String model;

    private final String osVersion;

    private FmDeviceInfo(Builder data) {
        this.screenName = data.screenName;
        this.title = data.title;
        // The device fields come from android.os.Build at construction, not from the builder. A
        // serialized copy therefore keeps the values of the device that built it.
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
    }

    public static class Builder implements Serializable {
        private String screenName;
        private String title;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public FmDeviceInfo build() {
            return new FmDeviceInfo(this);
        }
    }
}
