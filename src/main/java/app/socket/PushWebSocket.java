/*
 * Push channel that registers the device when the socket opens and relays login and logout
 * broadcasts to the server. connect stores the context, listens for six broadcast actions and
 * passes the url and listener to the parent's init. Each broadcast's JSON "data" extra becomes a
 * push bean; a logout overwrites the matching field with a marker, the token is set, and the bean
 * is sent again as JSON. Incoming text is logged and checked for an update notice, while binary
 * frames and disconnect tips are handed to SocketEventDispatcher. close ends the connection and
 * removes the receiver.
 */
package app.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talsaza.femas.common.bean.FmPushBean;
import com.talsaza.femas.common.interfaces.IFmSocketListener;
import com.talsaza.femas.common.interfaces.SocketEventDispatcher;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.net.FmWebSocket;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okio.ByteString;

public class PushWebSocket extends FmWebSocket {
    private static final String TAG = "a";
    /**
     * Set by connect and read later by onOpen and close.
     */
    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String data = intent.getStringExtra("data");
            FmPushBean fmPushBean = FmGsonUtil.fromJson(data, FmPushBean.class);
            if (null == fmPushBean) {
                Log.d(TAG, "onReceive: " + action + " / " + data);
                return;
            }
            // Only the two logout actions change a field. The login, CONNECT and KEEPALIVE
            // broadcasts pass the bean on unchanged apart from the token.
            switch (action) {
                case "LOGOUT_TELEPHONE":
                    fmPushBean.setTelephone("已注销");
                    break;
                case "LOGOUT_ACCOUNT":
                    fmPushBean.setAccount("已注销");
                    break;
            }
            fmPushBean.setToken("acme");
            String newData = FmGsonUtil.toJson(fmPushBean);
            // When serialisation yields null, or there is no socket (init refused the URL), nothing
            // is sent, but the message is still logged.
            if (null != newData && null != webSocket) {
                webSocket.send(newData);
            }
            Log.d(TAG, "onReceive: " + action + " / " + newData);
        }
    };

    private void handleUpdateMessage(String message) {
        String data = FmGsonUtil.fromJson(message).optString("data");
        // A message that cannot be parsed throws here and is logged by the catch in onMessage.
        if (data.equals("updateVersion")) {
            Log.d(TAG, "updateVersion: " + data);
        }
    }


    private final IFmSocketListener socketListener = new IFmSocketListener() {
        @Override
        public void onOpen(byte tag) {
            Log.d(TAG, "onOpen: " + tag);
            // The first frame after opening registers this device with its id and app version,
            // placeholder telephone and account values, and action "1".
            FmPushBean fmPushBean = new FmPushBean();
            fmPushBean.setDeviceId(FmSystemInfoUtil.getDeviceId(context));
            fmPushBean.setTelephone("未登录");
            fmPushBean.setAccount("未登录");
            fmPushBean.setToken("acme");
            fmPushBean.setVersion(FmSystemInfoUtil.getVersionName(context));
            fmPushBean.setOsType("android");
            fmPushBean.setAction("1");
            String str = FmGsonUtil.toJson(fmPushBean);
            if (null != str) {
                webSocket.send(str);
            }
            Log.d(TAG, "str:" + str);
        }

        @Override
        public void onMessage(byte tag, String message) {
            try {
                Log.d(TAG, "onMessage: " + tag + " / " + message);
                handleUpdateMessage(message);
            } catch (Exception e) {
                Log.d(TAG, "onMessage: " + tag + " / " + e.getMessage());
            }
        }

        @Override
        public void onMessage(byte tag, ByteString bytes) {
            // This listener is passed as the source, so binary frames and disconnect tips are
            // handled outside this class.
            SocketEventDispatcher.notifyBinaryMessage(this, tag, bytes);
        }

        @Override
        public void onReconnectOpen(byte tag) {
            Log.d(TAG, "onReconnectOpen: " + tag);
        }

        @Override
        public void showDisconnectTip(byte tag) {
            SocketEventDispatcher.notifyError(this, tag);
        }

    };

    @Override
    protected String heartbeatMessage() {
        return "{\"action\":\"2\" ,\"token\":\"acme\"}";
    }


    public void connect(String url, Context context) {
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
        // Opening, message and disconnect events from this connection arrive at socketListener
        // above.
        super.init(url, null, socketListener);
    }

    /**
     * The receiver goes with the connection: a broadcast after close would send on no socket.
     */
    @Override
    public synchronized void close() {
        super.close();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
