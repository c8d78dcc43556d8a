/*
 * Static hooks that take an init listener with a config or a parameter list; both bodies are
 * empty, so calls do nothing.
 */
package com.talsaza.femas.common.interfaces;

import com.talsaza.femas.common.bean.LinkConfig;

import java.util.List;

public final class FemasInitCallbacks {

    // 默认空实现
    public static void notifyInitWithConfig(IFemasInitListener listener, LinkConfig config) {
    }

    // 默认空实现
    public static void notifyInitWithList(IFemasInitListener listener, List params) {
    }
}
