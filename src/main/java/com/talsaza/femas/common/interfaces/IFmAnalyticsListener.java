/*
 * Receives analytics events with the caller's context, an event ID and a parameter map.
 */
package com.talsaza.femas.common.interfaces;

import android.content.Context;

import java.util.Map;

/**
 * 统计事件监听
 */
public interface IFmAnalyticsListener {

    void onEvent(Context context, String eventId, Map<String, Object> params);
}
