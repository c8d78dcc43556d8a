package com.wellebex.khylib.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class FileUtils {

    /**
     * 证书内容（PEM 或 base64）转为 base64 的 DER，不是可用的 X.509 证书时返回 null
     */
    public static String getCertBase64(String cert) {
        if (StringUitl.isBlank(cert)) {
            return null;
        }
        try {
            String b64 = cert.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(b64, Base64.DEFAULT)));
            return Base64.encodeToString(x509.getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            WriteLogFile.witeLog("证书解析失败：" + e.getMessage());
            return null;
        }
    }
}
