/*
 * Checks that an HTTPS server presents a certificate whose public key matches a locally stored
 * set, but only for hosts named in stored configuration. The certificate set is loaded lazily from
 * storage into a static factory and kept for the life of the process. checkCA answers true when no
 * check is configured or the network cannot be reached, and false on certificate errors or when no
 * key matches.
 */
package com.talsaza.femas.common.util;

import android.content.Context;
import android.util.Log;

import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.google.gson.reflect.TypeToken;

import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class FmSSLUtil {

    /**
     * 已加载的证书列表
     */
    private static FmFundRequest.SSLFactory sslFactory = null;

    /**
     * 校验通过或无需校验返回true
     * 证书校验失败返回false
     */
    public static boolean checkCA(Context context, String urlStr) {

        // URLs outside the configured hosts pass without any network access.
        if(!isUrlSSLCheck(context, urlStr)) {
            return true;
        }

        // When the stored list is empty the factory stays null and loading is retried on the next
        // call, while this call passes.
        if(null == sslFactory) {
            String loadCAList = FmStorageManager.read(context, "fm_ssl_certificate_list");
            if (FmStringUtil.isNotEmpty(loadCAList)) {
                sslFactory = FmFundRequest.loadSSLFactory(loadCAList);
            }
        }

        if(null == sslFactory) {
            return true;
        }

        HttpsURLConnection connection = null;
        try {
            //创建HTTPS的URL连接对象
            URL url = new URL(urlStr);
            //建立HTTPS连接
            connection = (HttpsURLConnection) url.openConnection();

            // The handshake is validated against the loaded certificates rather than the system
            // defaults.
            connection.setSSLSocketFactory(sslFactory.sslContext.getSocketFactory());

            //获取连接，如果证书校验失败，就会抛出SSLHandshakeException异常
            connection.connect();

            Certificate[] certs = connection.getServerCertificates();
            X509Certificate[] httpsCerts = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
            // The chain is checked again explicitly with the "RSA" auth type; a failure throws a
            // certificate exception and leads to false.
            sslFactory.trustManager.checkServerTrusted(httpsCerts, "RSA");

            // Passes if any certificate in the server chain shares a public key with any loaded
            // certificate; a chain that is trusted but has no such key still fails.
            for (X509Certificate httpsCert : httpsCerts) {
                for (FmFundRequest.MyCertificate myCertificate : sslFactory.certificates) {
                    // 比较证书
                    if(httpsCert.getPublicKey().equals(myCertificate.ca.getPublicKey())) {
                        return true;
                    }
                }
            }

            return false;

        } catch (Exception e) {
            Log.d("FmSSLUtil", "证书验证异常：" + urlStr + "|" + e);
            // Errors are sorted by their text. An SSLException or anything naming
            // java.security.cert fails; this is checked first, so it fails even if its text also
            // mentions connect. Text containing "connect" in any case, or "HostException", passes
            // as a network problem. Every other error fails.
            if (e instanceof SSLException || e.toString().contains("java.security.cert")) {
                //证书校验失败！
                return false;
            } else if (e.toString().toLowerCase().contains("connect")) {
                // 请求服务器连接失败，可能没连上网,所用返回true
            } else if (e.toString().contains("HostException")) {
                // HostException 同样返回true
            } else {
                return false;
            }
        } finally {
            // The connection is closed on every path, including the early return true.
            if (null != connection) {
                connection.disconnect();
            }
        }
        return true;
    }

    /**
     * 检测URL是否需要SSL校验
     */
    public static boolean isUrlSSLCheck(Context ctx, String urlStr) {
        boolean checkResult = false;
        String sslCheckHostConf = (String) FmStorageManager.getItem(ctx, "fmSslCheckHost", "");
        List<String> sslCheck = FmGsonUtil.fromJson(sslCheckHostConf, new TypeToken<List<String>>() {
        }.getType());
        if(null!=sslCheck) {
            for(String host:sslCheck) {
                if(FmStringUtil.isNotEmpty(urlStr) && urlStr.contains(host)) {
                    checkResult = true;
                    break;
                }
            }
        }

        return checkResult;
    }
}
