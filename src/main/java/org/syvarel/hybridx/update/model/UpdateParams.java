package org.syvarel.hybridx.update.model;

import java.io.Serializable;

/**
 * 更新检查的参数：服务地址、appKey、签名密钥和本地主包/h5包版本号。
 */
public class UpdateParams implements Serializable
{
    private String baseUrl;
    private String appKey;
    private String secret;
    private int mainCode;
    private int subCode;

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getAppKey() { return appKey; }
    public void setAppKey(String appKey) { this.appKey = appKey; }
    public String getSecret() { return secret; }
    public void setSecret(String secret) { this.secret = secret; }
    public int getMainCode() { return mainCode; }
    public void setMainCode(int mainCode) { this.mainCode = mainCode; }
    public int getSubCode() { return subCode; }
    public void setSubCode(int subCode) { this.subCode = subCode; }
}
