/*
 * Receives progress as current out of total, and a result with action, success flag, message and
 * data.
 */
package org.syvarel.hybridx;

public interface PageCallback {
    void onProgress(long current, long total);

    void onResult(int action, boolean success, String message, String data);
}
