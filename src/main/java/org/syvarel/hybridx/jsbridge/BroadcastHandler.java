/*
 * Relays named messages between the page and in-app local broadcasts. A "send" call wraps an
 * action and an optional data string in an Intent and sends it through LocalBroadcastManager. A
 * "listen" call registers one receiver for a list of actions, and each matching broadcast comes
 * back to the page as a 'native-receive-broadcast' window event carrying action and data. The
 * receiver and manager are kept in fields, so a new listen replaces the old action set. unregister
 * must run before release clears activity, because it returns early without one.
 */
package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.syvarel.hybridx.PageBridge;

public class BroadcastHandler extends BaseHandler {
    /**
     * The single registered receiver; null while nothing is being listened for.
     */
    private BroadcastReceiver receiver;
    /**
     * Created lazily from the activity by whichever method needs it first, then reused.
     */
    private LocalBroadcastManager broadcastManager;

    public BroadcastHandler(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    private void dispatchToWeb(String action, String data) {
        if (null == webView) {
            return;
        }
        // The action goes through JSONObject.quote, so any text becomes a valid JS string literal.
        // The data goes through toScriptValue, so JSON payloads reach the page as values rather
        // than as strings.
        String script = String.format(
                "javascript:(function(){" +
                        "var e=document.createEvent('HTMLEvents');" +
                        "e.initEvent('native-receive-broadcast',true,true);" +
                        "e.action=%s;" +
                        "e.data=%s;" +
                        "window.dispatchEvent(e);" +
                        "})()",
                JSONObject.quote(action),
                toScriptValue(data));
        webView.evaluateJavascript(script, null);
    }

    /**
     * Turns the extra into a JS expression. Absent data becomes null, text that is exactly one
     * JSON value is re-serialized, and anything else is quoted as a string. For example
     * "{\"n\":1}" becomes an object literal and "42" becomes the number 42. "1 2" parses 1 but
     * then finds '2', so the whole text is quoted instead.
     */
    private static String toScriptValue(String data) {
        if (null == data) {
            return "null";
        }
        try {
            JSONTokener tokener = new JSONTokener(data);
            Object value = tokener.nextValue();
            // nextClean returns 0 only when nothing but whitespace follows the value, so any
            // trailing text makes the parse count as a failure.
            if (0 == tokener.nextClean()) {
                if (value instanceof String) {
                    // Re-quoting instead of passing the raw text means a bare word that the
                    // tokener accepted as a string is still emitted as a quoted literal.
                    return JSONObject.quote((String) value);
                }
                return JSONObject.NULL.equals(value) ? "null" : value.toString();
            }
        } catch (JSONException e) {
            // Not a JSON value, pass it on as a string.
        }
        return JSONObject.quote(data);
    }

    private void registerActions(JSONArray actions) {
        if (null == activity || null == actions || 0 == actions.length()) {
            Log.e("BroadcastManager", "cannot call listen() with empty actions");
            return;
        }
        IntentFilter filter = new IntentFilter();
        // optString turns each entry into text, so a non-string entry such as 5 registers the
        // action "5".
        for (int i = 0; i < actions.length(); ++i) {
            filter.addAction(actions.optString(i));
        }
        if (null == broadcastManager) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
        }
        // Cancel previous actions registered handler.
        if (null != receiver) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
        receiver = new ActionReceiver();
        broadcastManager.registerReceiver(receiver, filter);
    }

    private void broadcast(String action, String data) {
        if (null == activity) {
            return;
        }
        if (null == action || action.isEmpty()) {
            return;
        }
        Intent intent = new Intent(action);
        // dispatch passes "" when the page sends no data, so no extra is added. The receiving side
        // then reads null, and the page sees e.data as null.
        if (null != data && !data.isEmpty()) {
            intent.putExtra("data", data);
        }
        if (null == broadcastManager) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void dispatch(String api, JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }
        if ("send".equals(api)) {
            String action = jsonObject.optString("action");
            String data = jsonObject.optString("data");
            broadcast(action, data);
        } else if ("listen".equals(api)) {
            JSONArray actions = jsonObject.optJSONArray("actions");
            registerActions(actions);
        }
    }

    @Override
    public String dispatchSync(String api, JSONObject jsonObject) {
        return null;
    }

    /**
     * Public so the owner can stop delivery. It does nothing once release has cleared activity or
     * when no listen has run.
     */
    public void unregister() {
        if (null == activity || null == receiver) {
            return;
        }
        if (null == broadcastManager) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
        }
        broadcastManager.unregisterReceiver(receiver);
        receiver = null;
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers sent broadcasts on the main thread, so the WebView is
            // called here without posting.
            String action = intent.getAction();
            String data = intent.getStringExtra("data");
            dispatchToWeb(action, data);
        }
    }
}
