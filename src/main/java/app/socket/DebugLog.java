/*
 * Writes a debug-level log line only while the shared debug switch is on; otherwise it skips the
 * write and returns -1.
 */
package app.socket;

import android.util.Log;

import com.talsaza.femas.common.api.FemasBaseApi;

public class DebugLog {
    public static int debugLog(String tag, String msg) {
        if (FemasBaseApi.getInstance().isEnableDebug()) {
            return Log.d(tag, msg);
        } else {
            return -1;
        }
    }
}
