/*
 * Static socket hooks, each taking a listener and an event byte, for text, binary, connect,
 * disconnect and error events; every body is empty, so no listener is notified.
 */
package com.talsaza.femas.common.interfaces;

import okio.ByteString;

public final class SocketEventDispatcher {

    // ========== SOCKET 事件默认空实现 ==========

    public static void notifyTextMessage(IFmSocketListener listener, byte event, String msg) {
    }

    public static void notifyBinaryMessage(IFmSocketListener listener, byte event, ByteString bytes) {
    }

    public static void notifyConnected(IFmSocketListener listener, byte event) {
    }

    public static void notifyDisconnected(IFmSocketListener listener, byte event) {
    }

    public static void notifyError(IFmSocketListener listener, byte event) {
    }
}
