/*
 * Immutable login payload: every field is final and set once by the constructor, and the
 * capitalised field names become the keys when it is serialised by reflection.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 登录请求
 */
public class FmTradeLogin implements Serializable {
  private final String UserID;
  private final String Password;
  private final int CounterID;
  private final String DeviceID;
  private final String BrokerID;
  private final String IP;
  private final String Mac;
  private final String AppID;
  private final String SystemInfo;
  private final String OsType;
  private final String Version;
  private final int ClientType;

  /**
   * Argument order matters: ten strings and two ints, with counterID third and clientType last, so
   * swapped string arguments compile without error.
   */
  public FmTradeLogin(String userID, String password, int counterID, String deviceID,
      String brokerID, String ip, String mac, String appID, String systemInfo, String osType,
      String version, int clientType) {
    this.UserID = userID;
    this.Password = password;
    this.CounterID = counterID;
    this.DeviceID = deviceID;
    this.BrokerID = brokerID;
    this.IP = ip;
    this.Mac = mac;
    this.AppID = appID;
    this.SystemInfo = systemInfo;
    this.OsType = osType;
    this.Version = version;
    this.ClientType = clientType;
  }
}
