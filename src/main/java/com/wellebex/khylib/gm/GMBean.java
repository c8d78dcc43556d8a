package com.wellebex.khylib.gm;

/**
 * 国密参数，由页面传入；status 决定 GmManager.certGm 执行的操作.
 */
public class GMBean {

    private String callback;
    private String status;
    private String userName;
    private String certSn;
    private String realName;
    private String password;
    private String mAuthUrl;
    private String appId;
    private String appSecret;
    private String base64HttpsTrustCert;
    private String signCode;
    private String plainText;

    public String getCallback() {
        return callback;
    }

    public String getStatus() {
        return status;
    }

    public String getUserName() {
        return userName;
    }

    public String getCertSn() {
        return certSn;
    }

    public String getRealName() {
        return realName;
    }

    public String getPassword() {
        return password;
    }

    public String getmAuthUrl() {
        return mAuthUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getBase64HttpsTrustCert() {
        return base64HttpsTrustCert;
    }

    public String getSignCode() {
        return signCode;
    }

    public String getPlainText() {
        return plainText;
    }
}
