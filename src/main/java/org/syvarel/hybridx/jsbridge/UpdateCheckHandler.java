/*
 * Lets the page ask for an app update check and receive the outcome. A "check" call stores the
 * page's filtered callback name and hands onUpdateResult to the UpdateManager singleton. When the
 * result comes back, both update descriptions are turned into JSON text, and the page function is
 * called as callback(result, newer, older) and then cleared. The callback lives in one field, so a
 * second check made before the first answers sends both results to the latest function.
 */
package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.PageBridge;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.AppInfo;
import org.syvarel.hybridx.update.model.ReleaseInfo;
import org.syvarel.hybridx.update.model.UpdateInfo;

public class UpdateCheckHandler extends BaseHandler {
    private String callback;

    public UpdateCheckHandler(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    /**
     * Builds one JS argument: the literal null when there is no info, otherwise JSON object text
     * embedded directly as an object literal. release and its nested pkg are added only when
     * present, and org.json drops any key put with a null value. A JSONException is logged, and
     * the partly filled object is still returned.
     */
    private String describeUpdate(UpdateInfo updateInfo) {
        if (null == updateInfo) {
            return "null";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", updateInfo.getId());
            jsonObject.put("name", updateInfo.getName());
            jsonObject.put("desc", updateInfo.getDesc());
            jsonObject.put("mode", updateInfo.getMode());
            jsonObject.put("type", updateInfo.getType());
            jsonObject.put("mainCode", updateInfo.getMainCode());
            jsonObject.put("subCode", updateInfo.getSubCode());

            ReleaseInfo releaseInfo = updateInfo.getRelease();
            if (null != releaseInfo) {
                JSONObject jsonReleaseInfo = new JSONObject();

                jsonReleaseInfo.put("id", releaseInfo.getId());
                jsonReleaseInfo.put("backlog", releaseInfo.getBacklog());

                AppInfo appInfo = releaseInfo.getPkg();
                if (null != appInfo) {
                    JSONObject jsonAppInfo = new JSONObject();

                    jsonAppInfo.put("id", appInfo.getId());
                    jsonAppInfo.put("name", appInfo.getName());
                    jsonAppInfo.put("size", appInfo.getSize());

                    jsonReleaseInfo.put("pkg", jsonAppInfo);
                }

                jsonObject.put("release", jsonReleaseInfo);
            }
        } catch (JSONException e) {
            Log.e("UpdateManager", e.getMessage(), e);
        }
        return jsonObject.toString();
    }

    private void onUpdateResult(boolean result, UpdateInfo newer, UpdateInfo older) {

        // A callback name rejected by callbackOf is "" here, so the result is dropped.
        if (null == webView || null == callback || callback.isEmpty()) {
            return;
        }

        String strNewer = describeUpdate(newer);
        String strOlder = describeUpdate(older);

        // %b writes true or false. For example, a result with only a newer update yields
        // callback(true,{"id":...},null).
        String script = String.format("javascript:(function(){if(typeof %s ==='function'){%s(%b,%s,%s);%s=undefined;}})();",
                callback, callback, result, strNewer, strOlder, callback);
        // Posted so the script runs on the UI thread, whichever thread delivers the result.
        webView.post(() -> evaluateScript(script));
    }

    private void evaluateScript(String script) {
        // Checked again because release can clear webView between posting and running.
        if (null != webView) {
            webView.evaluateJavascript(script, null);
        }
    }

    @Override
    public void dispatch(String api, JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }
        if ("check".equals(api)) {
            callback = callbackOf(jsonObject);
            // The method reference reads the callback field when the result arrives, not when the
            // check started.
            UpdateManager.getInstance().checkUpdate(this::onUpdateResult);
        }
    }

    @Override
    public String dispatchSync(String api, JSONObject jsonObject) {
        // No execute request to process.
        return null;
    }
}
