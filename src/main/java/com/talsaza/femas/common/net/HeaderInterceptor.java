/*
 * OkHttp interceptor that sends each request with the header map given at construction.
 */
package com.talsaza.femas.common.net;

import app.socket.DebugLog;

import java.io.IOException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    private final Map<String, String> headers;

    public HeaderInterceptor(final Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        Request request = chain.request();
        Headers hs = Headers.of(headers);
        // headers() replaces all headers already on the request rather than adding to them, so
        // only the map's entries are sent.
        request = request.newBuilder()
                .headers(hs)
                .build();
        DebugLog.debugLog("HeaderInterceptor", "intercept: request:" + request);
        return chain.proceed(request);
    }
}
