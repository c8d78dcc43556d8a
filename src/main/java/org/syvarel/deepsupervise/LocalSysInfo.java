package org.syvarel.deepsupervise;

/**
 * 终端采集信息，交给本地库加密
 */
public class LocalSysInfo {
    private String acquireTime;
    private String deviceMacAddress;
    private String deviceName;
    private String deviceSerialNumber;
    private String deviceType;
    private String gpsInfo;
    private String ICCID;
    private String IMEI1;
    private String IMEI2;
    private String IMSI;
    private String MEID;
    private String mobilePhoneNumber;
    private String mobileTerminalIP;
    private String osVersion;
    private byte exceptionFlag;

    public void setAcquireTime(String acquireTime) {
        this.acquireTime = acquireTime;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setGpsInfo(String gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

    public void setICCID(String ICCID) {
        this.ICCID = ICCID;
    }

    public void setIMEI1(String IMEI1) {
        this.IMEI1 = IMEI1;
    }

    public void setIMEI2(String IMEI2) {
        this.IMEI2 = IMEI2;
    }

    public void setIMSI(String IMSI) {
        this.IMSI = IMSI;
    }

    public void setMEID(String MEID) {
        this.MEID = MEID;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public void setMobileTerminalIP(String mobileTerminalIP) {
        this.mobileTerminalIP = mobileTerminalIP;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setExceptionFlag(byte exceptionFlag) {
        this.exceptionFlag = exceptionFlag;
    }

    /** 异常标识加各字段，以 "@" 分隔 */
    @Override
    public String toString() {
        return (char) exceptionFlag + "@" + acquireTime + "@" + mobileTerminalIP + "@" + gpsInfo + "@" + osVersion
                + "@" + deviceName + "@" + deviceType + "@" + IMEI1 + "@" + IMEI2 + "@" + MEID + "@" + deviceMacAddress
                + "@" + mobilePhoneNumber + "@" + deviceSerialNumber + "@" + IMSI + "@" + ICCID;
    }
}
