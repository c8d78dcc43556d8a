/*
 * Lets the page write to and read from the system clipboard and read a device identifier. Copying
 * is asynchronous: the text is posted to the WebView's UI thread and set there as a plain-text
 * clip. Paste and getDeviceId answer synchronously through dispatchSync. The clipboard paths do
 * nothing once the activity has been released.
 */
package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;
import org.syvarel.hybridx.PageBridge;
import org.syvarel.hybridx.utils.DeviceUtil;

public class ClipboardHandler extends BaseHandler {
    public ClipboardHandler(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    private void postCopy(final String text) {
        if (null == webView) {
            return;
        }
        // webView.post runs writeClipboard on the UI thread. activity is checked only at that
        // point, so a release in between drops the copy.
        webView.post(() -> writeClipboard(text));
    }

    /**
     * Joins the text of every item of the primary clip with no separator. Returns "" when there is
     * no clip, no item text or no activity.
     */
    private String readClipboard() {
        String data = "";
        if (null == activity) {
            return data;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (null != clipboard) {
            if (clipboard.hasPrimaryClip()) {
                ClipData clipData = clipboard.getPrimaryClip();
                if (null != clipData) {
                    int count = clipData.getItemCount();
                    for (int i = 0; i < count; ++i) {
                        ClipData.Item item = clipData.getItemAt(i);
                        if (null != item.getText()) {
                            data += item.getText();
                        }
                    }
                }
            }
        }
        return data;
    }

    private void writeClipboard(String text) {
        if (null == activity) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", text);
        if (null != clipboard) {
            clipboard.setPrimaryClip(clipData);
        }
    }

    @Override
    public void dispatch(String api, JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }
        if ("copy".equals(api)) {
            // A missing "text" key yields "", so a copy with no text sets an empty clip.
            String text = jsonObject.optString("text");
            postCopy(text);
        }
    }

    @Override
    public String dispatchSync(String api, JSONObject jsonObject) {
        if ("paste".equals(api)) {
            return readClipboard();
        } else if ("getDeviceId".equals(api)) {
            return DeviceUtil.getDeviceId(activity);
        }
        // Any other sync API answers null.
        return null;
    }
}
