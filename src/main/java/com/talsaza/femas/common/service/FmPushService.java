/*
 * Android service that holds a push WebSocket connection and answers a simple Messenger request.
 * Both onBind and onStartCommand connect the PushWebSocket to an address taken from the intent,
 * while onUnbind and onDestroy close it. Binding clients receive a Messenger whose handler replies
 * to message code 1001 with code 1000 and a greeting string.
 */
package com.talsaza.femas.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.socket.PushWebSocket;

public class FmPushService extends Service {

    private static final String TAG = FmPushService.class.getSimpleName();
    private final PushBinder binder = new PushBinder();
    private final PushWebSocket pushClient = new PushWebSocket();
    /**
     * The handler runs on the main looper, so handleMessage executes on the UI thread whichever
     * binder thread delivered the message.
     */
    private final Messenger messenger = new Messenger(new PushHandler(Looper.getMainLooper()));
    /**
     * Set in onCreate, which the system runs before onBind and onStartCommand, so
     * connectPushServer receives an initialised context.
     */
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: " + intent);
        connectPushServer(intent);
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: ");
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        pushClient.close();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: " + intent + " / " + flags + " / " + startId);
        connectPushServer(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: " + intent);
        pushClient.close();
        return super.onUnbind(intent);
    }

    /**
     * The intent's extra "pushUrl" (a setting) replaces the push server's address.
     */
    private void connectPushServer(Intent intent) {
        // A null intent, which a restarted sticky service can receive in onStartCommand, or a
        // missing extra falls back to the built-in default address.
        String url = intent == null ? null : intent.getStringExtra("pushUrl");
        pushClient.connect(url != null ? url : "ws://192.168.133.57:8075/wukong-push", context);
    }

    /**
     * Declared static so the handler keeps no reference to the service instance.
     */
    private static class PushHandler extends Handler {

        private PushHandler(Looper looper) {
            super(looper);

        }

        @Override
        public void handleMessage(Message msg) {
            // Only code 1001 is answered. Every other code is ignored without a reply.
            if (msg.what == 1001) {
                Log.d(TAG, "handleMessage: " + msg.getData().get("msg"));
                // Senders must set replyTo, because a null receiver would throw at send, outside
                // the RemoteException catch.
                Messenger receiver = msg.replyTo;

                // Message.obtain takes a Message from the system pool instead of allocating a new
                // one.
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("msg", "你好客户端，我是Service");
                message.setData(bundle);
                message.what = 1000;

                try {
                    receiver.send(message);
                } catch (RemoteException e) {
                    // A RemoteException here usually means the client's process is gone. It is
                    // only printed, and the service keeps running.
                    e.printStackTrace();
                }
            }
        }
    }

    public class PushBinder extends Binder {
        public FmPushService getService() {
            return FmPushService.this;
        }
    }
}
