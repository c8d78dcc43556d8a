package com.talsaza.femas.common.interfaces;

import com.talsaza.femas.common.bean.LinkConfig;

/**
 * 基础组件初始化回调
 */
public interface IFemasInitListener {

    /**
     * 行情/交易地址配置获取结束, 失败时为null
     */
    void onMarketUrlCallBack(LinkConfig config);
}
