/*
 * Lists the names and single-string signatures of the methods a page can call on the native side.
 */
package com.talsaza.femas.common.api;

/**
 * 页面通过 HybridX.postAsyncMessage / postSyncMessage(method, arg) 调用的方法，按名称反射查找。
 */
public interface FmHybridBridge {
    void closePage(String params);

    void execute(String data);

    void goAppStore(String androidId);

    void openAppPageUrl(String data);

    void setWeChatShare(String data);
}
