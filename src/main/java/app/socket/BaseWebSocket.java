/*
 * Keeps an OkHttp WebSocket alive with timers posted on a main-looper Handler. resetTimeout starts
 * an idle countdown: after idleTimeout a heartbeat frame is sent and a second countdown of
 * pongTimeout begins, which cancels the socket unless resetTimeout runs again first.
 * scheduleHeartbeat posts a single delayed call to the subclass hook onHeartbeatDue, guarded by
 * the heartbeatScheduled and active flags. close clears active, cancels the socket and drops every
 * pending timer.
 */
package app.socket;

import android.os.Handler;
import android.os.Looper;

import okhttp3.WebSocket;

public abstract class BaseWebSocket {

    protected int idleTimeout = 8000; // 空闲多久后发送心跳
    protected int pongTimeout = 8000; // ping超时
    protected int heartbeatInterval = 2000; // ping心跳间隔

    protected WebSocket webSocket;
    protected boolean heartbeatScheduled;
    protected boolean active;
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Cancel drops the connection at once with no close handshake, and any exception from it is
     * swallowed.
     */
    private final Runnable timeoutRunnable = this::cancelConnection;
    private final Runnable pingRunnable = this::pingAndScheduleTimeout;

    protected Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (heartbeatScheduled) {
                onHeartbeatDue();
            }
        }
    };

    private void cancelConnection() {
        if (null != webSocket) {
            try {
                webSocket.cancel();
            } catch (Exception ignore) {
            }
        }
    }

    private void pingAndScheduleTimeout() {
        sendHeartbeat();
        handler.postDelayed(timeoutRunnable, pongTimeout);
    }

    private void sendHeartbeat() {
        if (null != webSocket) {
            try {
                String message = heartbeatMessage();
                webSocket.send(message);
            } catch (Exception ignore) {
            }
        }
    }

    protected String heartbeatMessage() {
        return "{\"func_id\":999 ,\"request_id\":222}";
    }

    protected abstract void onHeartbeatDue();

    protected void resetTimeout() {
        // Removing both runnables first keeps at most one countdown pending. With the defaults, a
        // ping goes out 8000 ms after the last reset, and the socket is cancelled 8000 ms after
        // that if no reset comes in between.
        handler.removeCallbacks(pingRunnable);
        handler.removeCallbacks(timeoutRunnable);
        if (null == webSocket) {
            return;
        }
        handler.postDelayed(pingRunnable, idleTimeout);
    }

    /**
     * Marking the socket inactive first makes scheduleHeartbeat refuse to post. If cancel throws,
     * the reference is kept. Every runnable still queued on this socket's handler is dropped.
     */
    protected synchronized void close() {
        active = false;
        if (null != webSocket) {
            try {
                webSocket.cancel();
                webSocket = null;
            } catch (Exception ignore) {
            }
        }
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            heartbeatScheduled = false;
        }
    }

    protected void scheduleHeartbeat() {
        // Running the runnable does not clear this flag; in this class only close does. After one
        // post, further calls do nothing until then.
        if (!heartbeatScheduled && active && null != webSocket) {
            heartbeatScheduled = true;
            handler.postDelayed(heartbeatRunnable, heartbeatInterval);
        }
    }
}
