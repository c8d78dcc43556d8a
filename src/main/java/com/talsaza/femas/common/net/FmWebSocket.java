/*
 * Keeps one OkHttp WebSocket connection alive for a url and passes its events, tagged with a type
 * byte, to a listener. init stores url, protocol and listener, then calls connect. Closing, closed
 * and failure events call scheduleHeartbeat, which posts reconnect after heartbeatInterval, and
 * reconnect calls connect again. The inherited active flag marks a pending reconnect: it is set
 * when one is posted, read by connect to tell a reconnect from a first open, and cleared before
 * the new socket is made.
 */
package com.talsaza.femas.common.net;

import android.util.Log;

import app.socket.BaseWebSocket;

import com.talsaza.femas.common.interfaces.IFmSocketListener;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class FmWebSocket extends BaseWebSocket {
    private static final String TAG = "FmWebSocket";

    private byte type;
    private String url;
    private String protocol;
    private IFmSocketListener listener;

    protected void connect() {
        if (FmStringUtil.isNullOrEmpty(url)) {
            return;
        }
        // A socket with no reconnect pending means a connection is already live or opening, so a
        // second one is not made.
        if (webSocket != null && !active) {
            return;
        }
        // Captured before active is cleared below, so onOpen can choose onReconnectOpen over
        // onOpen.
        final boolean reconnecting = active;
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        Request.Builder builder = new Request.Builder().url(url);
        if (FmStringUtil.isNotEmpty(protocol)) {
            builder.header("Sec-WebSocket-Protocol", protocol);
        }
        Request request = builder.build();
        active = false;
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                heartbeatScheduled = false;
                handler.removeCallbacks(heartbeatRunnable);
                if (listener != null) {
                    if (reconnecting) {
                        listener.onReconnectOpen(type);
                    } else {
                        listener.onOpen(type);
                    }
                }
                resetTimeout();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                if (listener != null) {
                    listener.onMessage(type, text);
                }
                resetTimeout();
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                if (listener != null) {
                    listener.onMessage(type, bytes);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                Log.d(TAG, "onClosing: code = " + code + ",reason = " + reason);
                // Answers the peer's close with normal closure code 1000, then schedules a
                // reconnect. The active guard in scheduleHeartbeat keeps the onClosed that follows
                // from posting a second one.
                webSocket.close(1000, null);
                scheduleHeartbeat();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                Log.d(TAG, "onClosed: code = " + code + ",reason = " + reason);
                scheduleHeartbeat();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                Log.d(TAG, "onFailure: response = " + response + ",t=" + t.getMessage());
                scheduleHeartbeat();
            }
        });
        // shutdown() lets the already submitted connect call run but takes no new tasks; this
        // client is not used again, since each connect builds a fresh one.
        client.dispatcher().executorService().shutdown();
    }

    private void reconnect() {
        // Runs on the handler after the delay and goes ahead only while active is still set; once
        // close() has cleared url, connect returns at once.
        if (active && webSocket != null) {
            super.scheduleHeartbeat();
            connect();
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        // Clearing url makes any reconnect still posted stop at connect's empty-url check, and
        // dropping the listener ends callbacks.
        this.listener = null;
        this.url = null;
        this.protocol = null;
    }

    @Override
    protected void scheduleHeartbeat() {
        // The !active check lets only one reconnect be posted until connect clears the flag; with
        // webSocket null, connect never ran and nothing is scheduled.
        if (!active && webSocket != null) {
            active = true;
            handler.postDelayed(this::reconnect, heartbeatInterval);
        }
    }

    @Override
    protected void onHeartbeatDue() {
        if (this.listener != null) {
            this.listener.showDisconnectTip(type);
        }
    }

    public void init(byte type, String url, String protocol, IFmSocketListener listener) {
        this.type = type;
        this.init(url, protocol, listener);
    }

    public synchronized void init(String url, String protocol, IFmSocketListener listener) {
        if (FmStringUtil.isNullOrEmpty(url)) {
            return;
        }
        // Uses the base close, not this override, so url, protocol and listener are replaced here
        // rather than cleared.
        super.close();
        this.url = url;
        this.protocol = protocol;
        if (this.listener != null && this.listener != listener) {
            this.listener = null;
        }
        this.listener = listener;
        connect();
    }

    /**
     * Returns false for a null bean, no socket, a null JSON result or any exception; true from
     * send means only that the text was queued.
     */
    public synchronized boolean sendRequest(Object requestBean) {
        if (requestBean == null) {
            return false;
        }
        try {
            String text = FmGsonUtil.toJson(requestBean);
            if (this.webSocket != null && text != null) {
                return this.webSocket.send(text);
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
