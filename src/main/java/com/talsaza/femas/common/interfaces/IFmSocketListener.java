package com.talsaza.femas.common.interfaces;

import okio.ByteString;

/**
 * Events of an FmWebSocket, each tagged with the socket's type byte.
 */
public interface IFmSocketListener {

    void onOpen(byte type);

    void onReconnectOpen(byte type);

    void onMessage(byte type, String text);

    void onMessage(byte type, ByteString bytes);

    void showDisconnectTip(byte type);
}
