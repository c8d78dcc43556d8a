/*
 * A static wrapper over LocalBroadcastManager for sending and receiving in-process broadcasts by
 * action name.
 */
package com.talsaza.femas.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsaza.femas.common.util.FmStringUtil;

/**
 * 应用内广播 (同步送达), 数据放在 extra "data"
 */
public class FmBroadcastManager {

    public static void send(Context context, String action, String data) {
        Intent intent = new Intent(action);
        // Null or empty data adds no extra, so receivers read null for the data extra in both
        // cases.
        if (FmStringUtil.isNotEmpty(data)) {
            intent.putExtra("data", data);
        }
        // sendBroadcastSync runs the matching receivers on the calling thread before it returns.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    public static void listen(Context context, String[] actions, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // One filter covers every given action, so a single receiver gets all of them.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }
}
