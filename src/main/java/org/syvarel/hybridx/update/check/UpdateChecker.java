/*
 * Builds a signed GET request from UpdateParams, fetches the latest-version JSON on a new thread,
 * and reports the outcome through CheckCallback. checkUpdate validates and signs the parameters
 * and starts the thread. fetchVersion reads the body, passes the "main" and "sub" objects under
 * "content" to parseVersionInfo, and picks a result code from which of them came back. Each check
 * has its own connection and results, and nothing is shared between calls.
 */
package org.syvarel.hybridx.update.check;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.syvarel.hybridx.update.model.AppInfo;
import org.syvarel.hybridx.update.model.ReleaseInfo;
import org.syvarel.hybridx.update.model.UpdateInfo;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.utils.NonceUtil;
import org.syvarel.hybridx.utils.SignatureUtil;

/**
 * 版本更新检查实用程序。
 * <P>
 * 用于从安卓程序检查更新版本。此类中的操作是异步的。
 */
public class UpdateChecker
{
    /**
     * 针对此类的常规调试标记。
     */
    private static final String TAG = "UpdateChecker";

    /**
     * 从 JSONObject 分析 <code> UpdateInfo </code> 的表示。
     *
     * @param j 具有从HTTP请求接收到的版本信息的 Json 对象。
     * @return 解析得到的更新信息；参数为 null 时返回 null。
     */
    private UpdateInfo parseVersionInfo(JSONObject j)
    {
        if (j == null) return null;

        // Each opt call falls back to 0 or an empty string when the key is missing or has another
        // type, so a partial object still yields an UpdateInfo with default fields instead of
        // failing.
        UpdateInfo v = new UpdateInfo();
        v.setId(j.optLong("id"));
        v.setName(j.optString("name"));
        v.setType(j.optInt("type"));
        v.setMode(j.optInt("mode"));
        v.setMainCode(j.optInt("mainCode"));
        v.setSubCode(j.optInt("subCode"));
        v.setDesc(j.optString("desc"));

        // release and its nested pkg are optional; without them the UpdateInfo or ReleaseInfo
        // simply has no release or package set.
        JSONObject releaseJo = j.optJSONObject("release");
        if (releaseJo != null) {
            ReleaseInfo r = new ReleaseInfo();
            r.setId(releaseJo.optLong("id"));
            r.setBacklog(releaseJo.optString("backlog"));

            JSONObject pkgJo = releaseJo.optJSONObject("pkg");
            if (pkgJo != null) {
                AppInfo p = new AppInfo();
                p.setId(pkgJo.optLong("id"));
                p.setName(pkgJo.optString("name"));
                p.setSize(pkgJo.optLong("size"));
                r.setPkg(p);
            }

            v.setRelease(r);
        }

        return v;
    }

    /**
     * 调用服务网关端点来检查更新信息。
     *
     * @param reqUrl 表示服务网关端点的 URL 的字符串。
     * @param callback 提供函数进行回调更新信息检索操作的结果。
     */
    private void fetchVersion(String reqUrl, CheckCallback callback)
    {
        // These stay null unless the matching part of the response parses, and they are handed to
        // the callback as they stand, whatever rstCode ends up being.
        UpdateInfo mainV = null;
        UpdateInfo subV = null;

        HttpURLConnection conn = null;
        InputStream is = null;

        // -1 is the failure value. It survives a non-200 status, any exception, and a body without
        // a "content" object, and it matches none of the CheckCallback constants.
        int rstCode = -1;
        try {
            URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);

            int code = conn.getResponseCode();
            Log.i(TAG, "check response.status=" + code);

            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                // get content from InputStream
                byte[] buf = new byte[1024];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                for (int c; (c = is.read(buf)) != -1; ) {
                    bos.write(buf, 0, c);
                }
                bos.close();

                // The whole body must be one JSON object; invalid JSON throws JSONException, which
                // the catch below turns into rstCode -1.
                String strResult = bos.toString();
                JSONObject jResult = new JSONObject(strResult);

                int status = jResult.optInt("status", 0);
                String message = jResult.optString("message", "");
                Log.d(TAG, "status: " + status + " message: " + message);

                JSONObject content;
                if ((content = jResult.optJSONObject("content")) != null) {
                    JSONObject v;

                    if ((v = content.optJSONObject("main")) != null) {
                        mainV = parseVersionInfo(v);
                    }
                    if ((v = content.optJSONObject("sub")) != null) {
                        subV = parseVersionInfo(v);
                    }

                    // Example: content {"main": {...}} with no "sub" gives mainV set and subV
                    // null, so rstCode is CHECK_RST_MAIN_ONLY (1). An empty content object gives
                    // CHECK_RST_NONE (0). The top-level status and message are only logged and
                    // never affect this choice.
                    if (mainV != null && subV != null) {
                        rstCode = CheckCallback.CHECK_RST_MAIN_SUB;
                    } else if (mainV != null) {
                        rstCode = CheckCallback.CHECK_RST_MAIN_ONLY;
                    } else if (subV != null) {
                        rstCode = CheckCallback.CHECK_RST_SUB_ONLY;
                    } else {
                        rstCode = CheckCallback.CHECK_RST_NONE;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, such as a malformed URL, an I/O error, a timeout after the 10-second
            // connect or read limit, or a JSON error, is logged and not rethrown, so the callback
            // below still runs.
            Log.w(TAG, "", e);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // This runs on the worker thread started by checkUpdate, so a callback that touches the UI
        // has to switch to the main thread itself.
        if (callback != null) {
            callback.onResult(rstCode, mainV, subV);
        }
    }

    /**
     * 异步检查更新版本信息。
     *
     * @param params 提供更新检查服务的参数。
     * @param callback 接收更新检查结果。
     */
    public void checkUpdate(UpdateParams params, CheckCallback callback)
    {
        if (params != null) {
            String baseUrl = params.getBaseUrl();
            String appKey  = params.getAppKey();
            String secret  = params.getSecret();
            int mainCode   = params.getMainCode();
            int subCode    = params.getSubCode();

            // A null params, a blank URL, key or secret, or a code below 1 starts no request and
            // never calls the callback. Only the field checks log an error.
            if (!TextUtils.isEmpty(baseUrl)
                    && !TextUtils.isEmpty(appKey)
                    && !TextUtils.isEmpty(secret)
                    && mainCode >= 1 && subCode >= 1) {

                // The millisecond timestamp and a nonce from NonceUtil.generate(10) are signed
                // together with the key and secret. Both values are then sent in the query next to
                // the signature, while the secret itself is never put in the URL.
                String timestamp = "" + System.currentTimeMillis();
                String nonce = NonceUtil.generate(10);

                String sig = SignatureUtil.sign(appKey, secret, timestamp, nonce);

                String url = baseUrl + "/v1/versions/latest"
                        + "?" + "app_key="   + appKey
                        + "&" + "timestamp=" + timestamp
                        + "&" + "nonce="     + nonce
                        + "&" + "signature=" + sig
                        + "&" + "platform="  + "android"
                        + "&" + "main_code=" + mainCode
                        + "&" + "sub_code="  + subCode
                        ;
                // Each call starts a new plain thread, so checkUpdate returns at once and several
                // checks can run side by side without waiting for one another.
                new Thread(() -> fetchVersion(url, callback)).start();

            } else {
                Log.e(TAG, "params can not null ");
            }
        }
    }

    /**
     * 处理更新检查结果的回调接口。
     */
    public interface CheckCallback
    {
        /**
         * 请求完成后处理更新信息检索的结果。
         *
         * @param rstCode 请求结果的代码。
         * @param mainV 返回更新信息主版本的结果。此参数可以为 NULL，也可以包含适当的信息。
         * @param subV 返回有关更新信息子版本的结果。此参数可以为 NULL，也可以包含适当的信息。
         */
        void onResult(int rstCode, UpdateInfo mainV, UpdateInfo subV);
        /**
         * 未检索到任何更新信息。
         */
        int CHECK_RST_NONE = 0;
        /**
         * 主版本中的信息可以更新。
         */
        int CHECK_RST_MAIN_ONLY = 1;
        /**
         * 可以更新子版本中的信息。
         */
        int CHECK_RST_SUB_ONLY = 2;
        /**
         * 主版本和子版本都需要更新。
         */
        int CHECK_RST_MAIN_SUB = 3;
    }
}
