// Stand-in (stubs/sdk) for the national-crypto (GM) SDK, which no registry serves; see the class comment.
package com.wellebex.khy.gm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the national-crypto (GM) SDK's HTTP helper, which is not served by any registry.
 * It sends the request to the URL it is given (a form body for POST) and answers errorNo 0 and the
 * body under "result" for a 2xx reply, else errorNo the HTTP status (or -1 when the call fails) and
 * errorInfo the reason.
 */
public class GmHttps {

    private static GmHttps instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

    public static synchronized GmHttps getInstance(Context context) {
        if (instance == null) {
            instance = new GmHttps();
        }
        return instance;
    }

    public Map<String, Object> sendHttp(String url, boolean post, String param) {
        Map<String, Object> res = new HashMap<String, Object>();
        Request.Builder request = new Request.Builder().url(url);
        if (post) {
            request.post(RequestBody.create(param == null ? "" : param,
                    MediaType.get("application/x-www-form-urlencoded; charset=utf-8")));
        }
        try (Response response = client.newCall(request.build()).execute()) {
            res.put("errorNo", response.isSuccessful() ? 0 : response.code());
            res.put("errorInfo", response.message());
            res.put("result", response.body().string());
        } catch (Exception e) {
            res.put("errorNo", -1);
            res.put("errorInfo", String.valueOf(e.getMessage()));
        }
        return res;
    }
}
