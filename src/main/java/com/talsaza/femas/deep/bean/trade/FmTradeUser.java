/*
 * User identity record: UserID, CounterID and BrokerID can be changed through setters, while
 * broker name, remark and platform type are fixed at construction and have no getters here.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 登录的用户，以 TRADE_USER 缓存（键名 UserID、BrokerID、CounterID）
 */
public class FmTradeUser implements Serializable {
  private String UserID;
  private int CounterID;
  private String BrokerID;
  private final String BrokerName;
  private final String Remark;
  private final String PlatformType;

  /**
   * counterID is an int like FmCounter's CounterID, and the three display strings mirror
   * FmCounter's BrokerName, Remark and PlatformType.
   */
  public FmTradeUser(String userID, int counterID, String brokerID, String brokerName,
      String remark, String platformType) {
    this.UserID = userID;
    this.CounterID = counterID;
    this.BrokerID = brokerID;
    this.BrokerName = brokerName;
    this.Remark = remark;
    this.PlatformType = platformType;
  }

  public String getUserID() {
    return UserID;
  }

  public void setUserID(String userID) {
    this.UserID = userID;
  }

  public int getCounterID() {
    return CounterID;
  }

  public void setCounterID(int counterID) {
    this.CounterID = counterID;
  }

  public String getBrokerID() {
    return BrokerID;
  }

  public void setBrokerID(String brokerID) {
    this.BrokerID = brokerID;
  }
}
