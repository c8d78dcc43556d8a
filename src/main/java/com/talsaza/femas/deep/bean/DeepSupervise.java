/*
 * Holds the collected text, fixed at construction, plus a code, key version, type, IP and MAC that
 * are filled in afterwards through setters.
 */
package com.talsaza.femas.deep.bean;

import java.io.Serializable;

/**
 * 看穿式监管采集结果
 */
public class DeepSupervise implements Serializable {
  /**
   * Final and set only by the constructor; the other fields start as 0 or null until their setters
   * run.
   */
  private final String collectInfo;
  private int code;
  private String keyVersion;
  private String type;
  private String ip;
  private String mac;

  public DeepSupervise(String collectInfo) {
    this.collectInfo = collectInfo;
  }

  public String getCollectInfo() {
    return collectInfo;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getKeyVersion() {
    return keyVersion;
  }

  public void setKeyVersion(String keyVersion) {
    this.keyVersion = keyVersion;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getMac() {
    return mac;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }
}
