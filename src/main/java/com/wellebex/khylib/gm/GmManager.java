/*
 * Bridges a web page to the GmSdk certificate component. certGm stores the bean and picks an SDK
 * call by the bean's status string: init, sign-user, certificate check or text signing, each
 * tagged with a request code. The SDK answers through one GmListener, registered on the first
 * certGm call, which reads the latest stored bean. It either chains the next step (init leads to
 * the certificate check, sign-user to applying for a certificate) or reports to JavaScript through
 * KhyHandle.callJSFunc, logging instead when no handle is set. Static helpers expose the SDK
 * version and HTTP get/post through GmHttps.
 */
package com.wellebex.khylib.gm;

import android.content.Context;
import android.widget.Toast;

import com.wellebex.khy.gm.GmHttps;
import com.wellebex.khy.gm.GmListener;
import com.wellebex.khy.gm.GmSdk;
import com.wellebex.khylib.handle.KhyHandle;
import com.wellebex.khylib.utils.BeanUtils;
import com.wellebex.khylib.utils.FileUtils;
import com.wellebex.khylib.utils.StringUitl;
import com.wellebex.khylib.utils.WriteLogFile;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GmManager {

    public Context context;
    public KhyHandle handle;
    public GmSdk sdk = null;
    public GmListener listener;
    public boolean checkBtn = false;
    public GMBean bean;

    public GmManager(Context context, KhyHandle handle) {
        sdk = new GmSdk(context);
        this.context = context;
        this.handle = handle;
    }

    /**
     * Any exception from the SDK is swallowed and turned into an empty string, so callers never
     * see a throw here.
     */
    public static String getGmVersion() {
        try {
            return GmSdk.getVersion();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 发送Http协议的get请求
     *
     * @param url
     * @return
     */
    public static Map<String, Object> sendHttpGet(Context context, String url) {
        return GmHttps.getInstance(context).sendHttp(url, false, null);
    }

    /**
     * 发送Http协议的post请求
     *
     * @param param
     * @return
     */
    public static Map<String, Object> sendHttpPost(Context context, String url, String param) {
        return GmHttps.getInstance(context).sendHttp(url, true, param);
    }

    /**
     * 国密证书相关操作
     *
     * @param bean 国密参数，按 status 执行对应操作
     */
    public void certGm(final GMBean bean) {
        // A null bean is only logged; the listener is not created, so a later direct initGM call
        // just logs too.
        if (bean == null) {
            WriteLogFile.witeLog("国密参数对象为空");
            return;
        }
        this.bean = bean;
        // Built and registered only on the first call. Each result is reported with the bean of the
        // latest call: its callback, status and user name.
        if (listener == null) {
            listener = new GmListener() {
                @Override
                public void handleResult(int what, Map<String, Object> resultMap) {
                    // Cleared on every callback, success or error, before any other handling.
                    checkBtn = false;
                    GMBean bean = GmManager.this.bean;
                    WriteLogFile.witeLog("handleResult: 国密回调结果：" + resultMap.toString());
                    final int errorNo = BeanUtils.getMapIntValue("errorNo", resultMap);
                    final String errorInfo = BeanUtils.getMapStringValue("errorInfo", resultMap);
                    String callback = bean.getCallback();
                    final String status = bean.getStatus();
                    // Any nonzero errorNo goes straight to the callback with the error text,
                    // whatever the request code; e.g. the errorNo 3 made by checkCertExist for a
                    // "_bak" serial reaches JS as (status, "3", "证书重新申请").
                    if (errorNo != 0) {
                        if (handle == null) {
                            WriteLogFile.witeLog(callback + "('" + status + "','" + errorNo + "','" + errorInfo + "')");
                        } else {
                            handle.callJSFunc(buildJsCall(callback, status, errorNo, errorInfo));
                        }
                    } else {
                        String cert = null;
                        switch (what) {
                            case 100:
                                // init
                                checkCertExist(bean.getUserName(), bean.getCertSn());
                                break;
                            case 200:
                                // sign
                                sdk.applyGMCert(300, bean.getUserName(), bean.getRealName(), bean.getUserName().substring(5), bean.getPassword());
                                break;
                            case 300:
                                // 申请证书
                                Map<String, Object> resMap = sdk.getCert(bean.getUserName());
                                cert = BeanUtils.getMap2Json(resMap);
                                if (handle == null) {
                                    WriteLogFile.witeLog(callback + "('" + status + "','" + errorNo + "','" + errorInfo + "')");
                                } else {
                                    handle.callJSFunc(buildJsCall(callback, status, 0, cert));
                                }
                                break;
                            case 500:
                                // 文本签名
                                cert = BeanUtils.getMapStringValue("signValue", resultMap);
                                if (handle == null) {
                                    WriteLogFile.witeLog(callback + "('" + status + "','" + errorNo + "','" + errorInfo + "')");
                                } else {
                                    handle.callJSFunc(buildJsCall(callback, status, 0, cert));
                                }
                                break;
                            case 600:
                                // 证书检查
                                if (handle == null) {
                                    WriteLogFile.witeLog(callback + "('" + status + "','" + errorNo + "','" + errorInfo + "')");
                                } else {
                                    // A certificate that exists is reported with code 0 and an
                                    // empty value.
                                    handle.callJSFunc(buildJsCall(callback, status, 0, ""));
                                }
                                break;
                            default:
                                WriteLogFile.witeLog("gmCert: 证书码错误");
                                break;
                        }
                    }
                }
            };
            sdk.setGMListener(listener);
        }

        // "1" runs init, "2" sign-user, "3" the check, and both "4" and "5" text signing; any
        // other status, null included, does nothing.
        String status = bean.getStatus();
        if ("1".equals(status)) {
            try {
                initGM(bean.getmAuthUrl(), bean.getAppId(), bean.getAppSecret(), bean.getBase64HttpsTrustCert());
            } catch (Throwable t) {
                listener.handleResult(100, BeanUtils.getResMap(-1, "国密组件暂不支持"));
                Toast.makeText(context, "国密组件暂不支持", Toast.LENGTH_LONG).show();
            }
        } else if ("2".equals(status)) {
            sdk.signUserGMCert(200, bean.getUserName(), bean.getSignCode());
        } else if ("3".equals(status)) {
            checkCertExist(bean.getUserName(), bean.getCertSn());
        } else if ("4".equals(status) || "5".equals(status)) {
            sdk.signGM(500, bean.getUserName(), bean.getPassword(), bean.getPlainText());
        }
    }

    /**
     * 检查证书是否存在，证书序列号含 _bak 时直接回调重新申请.
     * @param userName 用户名
     * @param certSn 证书序列号
     */
    public void checkCertExist(String userName, String certSn) {
        // A serial containing "_bak" skips the SDK and fakes an errorNo 3 result, which the
        // listener sends to JS as an error so the page can apply again.
        if (StringUitl.isContains(certSn, "_bak")) {
            // 证书重新申请
            Map<String, Object> resMap = new HashMap();
            resMap.put("errorNo", 3);
            resMap.put("errorInfo", "证书重新申请");
            listener.handleResult(600, resMap);
        } else {
            sdk.checkCertExist(600, userName);
        }
    }

    public void initGM(final String authUrl, String appId, String appSecret, String base64HttpsTrustCert) {
        // The listener exists only once certGm has run; before that, a call here is just logged.
        if (listener == null) {
            WriteLogFile.witeLog("Init监听为空");
            return;
        }

        if (StringUitl.isBlank(authUrl)) {
            listener.handleResult(100, BeanUtils.getResMap(-1, "服务器地址不能为空"));
            return;
        }
        String[] authUrlParts = authUrl.split("://");
        String host = authUrlParts.length > 1 ? authUrlParts[1].split("/")[0] : null;
        String base64TrustCert = null;
        // The trust certificate is loaded only for https; for other schemes null is passed to the
        // SDK.
        if ("https".equalsIgnoreCase(authUrlParts[0])) {
            base64TrustCert = FileUtils.getCertBase64(base64HttpsTrustCert);
        }

        // An address without a scheme, or an https address without a usable trust certificate, is
        // rejected with the same message as an empty address.
        if (StringUitl.isBlank(host) || "https".equalsIgnoreCase(authUrlParts[0]) && StringUitl.isBlank(base64TrustCert)) {
            listener.handleResult(100, BeanUtils.getResMap(-1, "服务器地址不能为空"));
            return;
        }
        sdk.initGM(100, host, appId, appSecret, base64TrustCert);
    }

    /**
     * JSONObject.quote escapes quotes, backslashes and control characters, so each value becomes a
     * JS string literal; String.valueOf turns null into "null". Example: status 2, code 0, value
     * a"b gives cb("2","0","a\"b").
     */
    private static String buildJsCall(String callback, String status, int code, String value) {
        return callback + "(" + JSONObject.quote(String.valueOf(status)) + ","
                + JSONObject.quote(String.valueOf(code)) + ","
                + JSONObject.quote(String.valueOf(value)) + ")";
    }

    public boolean isCheckBtn() {
        return checkBtn;
    }

    public void setCheckBtn(boolean checkBtn) {
        this.checkBtn = checkBtn;
    }
}
