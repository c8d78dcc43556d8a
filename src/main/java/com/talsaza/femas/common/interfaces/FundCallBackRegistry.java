/*
 * The default beforeRequest and onResponse in FmFundCallBack call these add and remove hooks,
 * whose bodies are empty.
 */
package com.talsaza.femas.common.interfaces;

public final class FundCallBackRegistry {

    // 默认空实现
    public static void addCallBack(FmFundCallBack fmFundCallBack) {
    }

    // 默认空实现
    public static void removeCallBack(FmFundCallBack fmFundCallBack) {
    }
}
