/*
 * Opens its own OkHttp WebSocket and answers the server on a timer that restarts with every
 * message. connect(String, Context) stores the url and context, listens for six broadcast actions
 * and opens the socket, and onOpen then sends a registration frame. The receiver only records
 * action, telephone and account; nothing goes out until the next text message arrives. Each
 * message cancels the previous timers and schedules a reply 100 ms later and a heartbeat 8000 ms
 * later. The reply shows an update dialog when the message asks for it, then sends the recorded
 * action once. Closing and failure callbacks call scheduleHeartbeat.
 */
package app.socket;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.net.FmWebSocket;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.FmUpdateDialog;
import com.google.gson.JsonObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWebSocket extends FmWebSocket {
    private static final String TAG = "c";
    /**
     * Holds the latest raw "data" extra from a broadcast; it is only logged.
     */
    private String receivedData = "";
    private String telephone = "";
    private String account = "";
    /**
     * Pending action from the last broadcast, where "" means there is nothing to send.
     * replyRunnable sends it once and then clears it.
     */
    private String action = "";
    private String url;

    /**
     * url and context must already be set, so call connect(String, Context) instead. onOpen reads
     * the context. Overrides FmWebSocket's, so its reconnect uses this url.
     */
    @Override
    protected void connect() {
        // A new client is built on every connect. NO_PROXY makes the socket connect directly and
        // ignore any system proxy.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .readTimeout(5, TimeUnit.SECONDS)   //设置读取超时时间
                .writeTimeout(5, TimeUnit.SECONDS)  //设置写入超时时间
                .connectTimeout(5, TimeUnit.SECONDS) //设置连接超时时间
                .proxy(Proxy.NO_PROXY)
                .build();
        // OkHttp rejects a null or malformed url here with an exception.
        Request request = new Request.Builder().url(url).build();
        active = false;
        // The socket is stored as soon as it is created. onOpen sends through this field rather
        // than through its own parameter.
        webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("deviceId", FmSystemInfoUtil.getDeviceId(context));
                jsonObject.addProperty("telephone", "未登录");
                jsonObject.addProperty("account", "未登录");
                jsonObject.addProperty("token", "acme");
                jsonObject.addProperty("version", FmSystemInfoUtil.getVersionName(context));
                jsonObject.addProperty("osType", "android");
                jsonObject.addProperty("action", "1");
                String str = FmGsonUtil.toJson(jsonObject);
                DebugLog.debugLog(TAG, "str:" + str);
                UpdateWebSocket.this.webSocket.send(str);
                DebugLog.debugLog(TAG, "onOpen response = " + response);
            }

            //重写父类的onMessage方法，处理文本消息
            @Override
            public void onMessage(WebSocket webSocket, String message) {
                super.onMessage(webSocket, message);
                DebugLog.debugLog(TAG, "onMessage: " + message);
                //收到消息后取消上一轮的两个Runnable，再重新安排心跳和回复
                handler.removeCallbacks(idleHeartbeatRunnable);
                handler.removeCallbacks(replyRunnable);
                // Both runnables write into this one object. A heartbeat that fires after a reply
                // therefore also carries any account or telephone the reply added, with action
                // overwritten to "2".
                JsonObject jsonObject = new JsonObject();
                // A heartbeat goes out only 8000 ms after the latest text message, and each new
                // message pushes it back. If no further message arrives after it, no more
                // heartbeats are sent.
                idleHeartbeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        jsonObject.addProperty("action", "2");
                        jsonObject.addProperty("token", "acme");
                        String str = FmGsonUtil.toJson(jsonObject);
                        DebugLog.debugLog(TAG, "str:  " + str);
                        UpdateWebSocket.this.webSocket.send(str);
                    }
                };
                replyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This parses the message captured by this onMessage call. If it is
                            // not JSON, the exception is printed and the pending action is still
                            // sent below.
                            JSONObject jsonObject = new JSONObject(message);
                            if (jsonObject.optString("data").equals("updateVersion")) {
                                DebugLog.debugLog(TAG, jsonObject.optString("data"));
                                showUpdateDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!action.equals("")) {
                            jsonObject.addProperty("action", action);
                            jsonObject.addProperty("token", "acme");
                            // Actions "3" and "5" carry the broadcast's account or telephone, "4"
                            // and "6" send a logout marker, and any other non-empty action goes
                            // out with only action and token. For example, a broadcast with action
                            // "3" and account "u1" leads to a frame with action "3", the token and
                            // account "u1", sent 100 ms after the next message.
                            switch (action) {
                                case "3":
                                    jsonObject.addProperty("account", account);
                                    break;
                                case "4":
                                    jsonObject.addProperty("account", "已注销");
                                    break;
                                case "5":
                                    jsonObject.addProperty("telephone", telephone);
                                    break;
                                case "6":
                                    jsonObject.addProperty("telephone", "已注销");
                                    break;
                            }
                            // Clearing the action before sending means each recorded action is
                            // sent at most once, however many messages follow.
                            action = "";
                            String str = FmGsonUtil.toJson(jsonObject);
                            UpdateWebSocket.this.webSocket.send(str);
                        }
                    }
                };
                handler.postDelayed(idleHeartbeatRunnable, 8000);
                // A new message within these 100 ms cancels this reply and schedules a fresh one
                // built from the newer message.
                handler.postDelayed(replyRunnable, 100);
            }

            //重写父类的closed方法
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                DebugLog.debugLog(TAG, "onClosed: code = " + code + ",reason = " + reason);
                // The onClosing and onFailure callbacks below also end in the parent's
                // scheduleHeartbeat.
                scheduleHeartbeat();
            }

            //重写父类的onClosing
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                DebugLog.debugLog(TAG, "onClosing: code = " + code + ",reason = " + reason);
                // Answers the server's close with normal-closure code 1000, using the socket
                // passed to this callback.
                webSocket.close(1000, null);
                scheduleHeartbeat();
            }

            //重写父类的onFailure
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                DebugLog.debugLog(TAG, "onFailure: response = " + response + ",t=" + t.getMessage());
                scheduleHeartbeat();
            }

            //重写父类的onMessage方法。处理字节
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                // Binary frames are only logged, decoded as UTF-8.
                DebugLog.debugLog(TAG, "onMessage bytes = " + bytes.utf8());
            }
        });
        //最后记得关闭
        client.dispatcher().executorService().shutdown();
    }

    /**
     * Reads ActivityThread.mActivities through reflection and shows the update dialog on the first
     * record whose paused flag is false, then returns that activity. The map's iteration order
     * decides which activity wins when several are unpaused. It returns null when none is unpaused
     * or when a reflection step throws one of the caught exceptions.
     */
    public Activity showUpdateDialog() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            //获取到mActivities
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

            Activity activity = null;
            for (Object record : activities.values()) {
                Class<?> activityRecordClass = record.getClass();
                //获取到是否暂停
                Field pausedField = activityRecordClass.getDeclaredField("paused");//paused
                pausedField.setAccessible(true);
                boolean isPause = pausedField.getBoolean(record);
                if (!isPause) {
                    //Activity
                    Field activityField = activityRecordClass.getDeclaredField("activity");//activity
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(record);
                    DebugLog.debugLog(TAG, activity.getLocalClassName());
                    FmUpdateDialog.showUpdate(activity, "系统向您推送了最新版本", "https://download.example:9090/release/1.4.0/app-release.apk");
                    return activity;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Runnable idleHeartbeatRunnable;
    private Runnable replyRunnable;
    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A non-JSON extra replaces receivedData but leaves the other three fields as they
            // were. A JSON object without "action" sets action to "", which drops any pending
            // action.
            receivedData = intent.getStringExtra("data");
            try {
                JSONObject jsonObject = new JSONObject(receivedData);
                action = jsonObject.optString("action");
                telephone = jsonObject.optString("telephone");
                account = jsonObject.optString("account");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DebugLog.debugLog(TAG, "onReceive: " + receivedData + "/" + action + "/" + telephone + "/" + account);
        }
    };

    /**
     * url and context are stored first because the request and onOpen read them.
     */
    public void connect(String url, Context context) {
        this.url = url;
        this.context = context;
        // Removing any earlier registration first stops repeated connect calls from stacking
        // receivers.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        FmBroadcastManager.listen(context, new String[]{"CONNECT",
                "KEEPALIVE",
                "LOGIN_ACCOUNT",//登录
                "LOGOUT_ACCOUNT",//注销
                "LOGIN_TELEPHONE",//登录
                "LOGOUT_TELEPHONE", //注销
        }, receiver);
        // Opens the socket with the url just stored; onOpen later reads the stored context.
        connect();
    }
}
