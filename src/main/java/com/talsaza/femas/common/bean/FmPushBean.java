/*
 * A holder of the device, telephone, account, token, version, OS type and action fields of a push
 * server message. The fields can only be set; nothing in the class reads them back.
 */
package com.talsaza.femas.common.bean;

/**
 * Push server message: registration (action 1), and the login state the page broadcasts.
 */
public class FmPushBean {
    private String deviceId;
    private String telephone;
    private String account;
    private String token;
    private String version;
    private String osType;
    private String action;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
