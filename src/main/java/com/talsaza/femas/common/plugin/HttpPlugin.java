/*
 * Deprecated bridge plugin that runs an HTTP call described by a JSON parameter. Key 1001 posts
 * the params map to url plus path, and 1002 issues a GET to the joined url. Each call gets its own
 * header and timeout interceptors, while an SSL factory is loaded once and kept on the instance.
 * On success the reply goes back through the plugin callback as escaped JSON text; on failure the
 * error message is passed instead.
 */
package com.talsaza.femas.common.plugin;

import android.util.Log;

import com.talsaza.femas.common.api.BusinessApi;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.interfaces.FundCallBackRegistry;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.net.HeaderInterceptor;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSSLUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import retrofit2.Call;

@Deprecated
public class HttpPlugin implements INativePlugin {

    private FmFundRequest.SSLFactory sslFactory = null;

    @Override
    public void execute(final PluginContext context, String key, String parameter) {
        final HttpParams params = FmGsonUtil.fromJson(parameter, HttpParams.class);
        if (params == null) {
            Log.d("HttpPlugin", "execute: 参数解析失败");
            return;
        }
        // Joins url and path with exactly one slash: url a/b and path /c become a/b/ and c.
        if (!params.url.endsWith("/")) {
            params.url = params.url + "/";
        }
        if (params.path.startsWith("/")) {
            params.path = params.path.replaceFirst("/", "");
        }
        // A missing header map becomes an empty one, so the request is then sent with no headers.
        HeaderInterceptor headerInterceptor = new HeaderInterceptor(params.header != null ? params.header : new HashMap<>());
        // timeout is divided by 1000 with integer division: 2500 gives 2, and anything under 1000,
        // zero included, keeps the 3 set here.
        int time = 3;
        if (params.timeout >= 1000) {
            time = params.timeout / 1000;
        }
        FmFundRequest.TimeoutInterceptor timeoutInterceptor = new FmFundRequest.TimeoutInterceptor(time, time, time);
        Call<HashMap<String, Object>> call = null;
        boolean sslCheck = FmSSLUtil.isUrlSSLCheck(context.getActivity(), params.url);
        // Sources are tried in order: stored base64 certificates, the certificate resource map,
        // then resource ids. Each runs only while sslFactory is still null, so the first that
        // yields a factory wins, and it is kept and passed for later calls too.
        if (sslCheck) {
            //证书文件加载
            String fileContentBase64 = FmStorageManager.read(context.getActivity(), "fm_ssl_certificate_list");
            if (FmStringUtil.isNotEmpty(fileContentBase64) && sslFactory == null) {
                sslFactory = FmFundRequest.loadSSLFactory(fileContentBase64);
            }
            Map<String, Integer> resMap = FemasBaseApi.getInstance().getCertificateRes();
            if (resMap != null && !resMap.isEmpty() && sslFactory == null) {
                sslFactory = FmFundRequest.loadSSLFactory(context.getActivity(), resMap);
            }
            int[] resArr = FemasBaseApi.getInstance().getCertificateResIds();
            if (resArr != null && resArr.length > 0 && sslFactory == null) {
                sslFactory = FmFundRequest.loadSSLFactory(context.getActivity(), resArr);
            }
        }
        switch (key) {
            case "1001":
                BusinessApi api = FmFundRequest.createApi(params.url, BusinessApi.class, sslFactory, headerInterceptor, timeoutInterceptor);
                if (api == null) {
                    Log.d("HttpPlugin", "execute: api创建失败");
                    return;
                }
                // Only entries with a non-empty key and a non-null value are posted.
                HashMap<String, Object> param = new HashMap<>();
                if (params.params != null && !params.params.isEmpty()) {
                    for (String paramKey : params.params.keySet()) {
                        if (FmStringUtil.isNotEmpty(paramKey)) {
                            Object paramValue = params.params.get(paramKey);
                            if (paramValue != null) {
                                param.put(paramKey, paramValue);
                            }
                        }
                    }
                }
                call = api.postData(params.path, param);
                break;
            case "1002":
                // For GET, the joined url is both the client base and the request url.
                api = FmFundRequest.createApi(params.url + params.path, BusinessApi.class, sslFactory, headerInterceptor, timeoutInterceptor);
                if (api == null) {
                    Log.d("HttpPlugin", "execute: api创建失败");
                    return;
                }
                call = api.getData(params.url + params.path);
                break;
            default:
                break;

        }
        // Keys other than 1001 and 1002 leave call null and end here without a callback.
        if (call == null) {
            Log.d("HttpPlugin", "execute: call创建失败");
            return;
        }
        FmFundRequest.enqueue(call, new FmFundCallBack<HashMap<String, Object>>() {
            @Override
            public void beforeRequest() {
                // The callback is held in FundCallBackRegistry between beforeRequest and
                // onResponse.
                FundCallBackRegistry.addCallBack(this);
            }

            @Override
            public void onSuccess(Call<HashMap<String, Object>> call, HashMap<String, Object> response) {
                String newResult = FmGsonUtil.toJson(response);
                if (FmStringUtil.isNotEmpty(newResult)) {
                    // Backslashes are escaped first so the ones added for quotes and control
                    // characters are not doubled; for example, the text a"b becomes a\"b.
                    newResult = newResult.replace("\\", "\\\\");
                    newResult = newResult.replace("\"", "\\\"");
                    newResult = newResult.replace("'", "\\'");
                    newResult = newResult.replace("\n", "\\n");
                    newResult = newResult.replace("\r", "\\r");
                    newResult = newResult.replace("\t", "\\t");
                }
                context.callback(true, newResult);
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                // The success flag is true when the error message parses as a JSON map and false
                // otherwise; the message is passed unchanged either way.
                HashMap<String, Object> errorJson = FmGsonUtil.fromJson(t.getMessage(), new TypeToken<HashMap<String, Object>>() {
                }.getType());
                context.callback(errorJson != null, t.getMessage());
                Log.d("HttpPlugin", "onFailure: " + t + "\n" + params.url + params.path);
            }

            @Override
            public void onResponse() {
                FundCallBackRegistry.removeCallBack(this);
            }
        });
    }

    static class HttpParams implements Serializable {
        protected String url;
        protected String path;
        protected HashMap<String, Object> params;
        protected HashMap<String, String> header;
        protected int timeout;
    }

    @Override
    public void destroy() {

    }
}
