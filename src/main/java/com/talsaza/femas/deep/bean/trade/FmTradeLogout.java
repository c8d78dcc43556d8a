/*
 * Immutable logout payload with the same user, counter, device and broker identity fields as the
 * login payload, but no password.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 登出请求
 */
public class FmTradeLogout implements Serializable {
  private final String UserID;
  private final int CounterID;
  private final String DeviceID;
  private final String BrokerID;

  public FmTradeLogout(String userID, int counterID, String deviceID, String brokerID) {
    this.UserID = userID;
    this.CounterID = counterID;
    this.DeviceID = deviceID;
    this.BrokerID = brokerID;
  }
}
