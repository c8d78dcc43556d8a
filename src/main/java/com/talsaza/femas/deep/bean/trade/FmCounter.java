/*
 * Read-only counter record with no setters or constructor arguments, so its fields can be filled
 * only by reflection-based parsing that matches these field names.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 柜台（1020 应答的一行）
 */
public class FmCounter implements Serializable {
  private int CounterID;
  private String BrokerID;
  private String BrokerName;
  private String Remark;
  private String PlatformType;
  private String AppID;

  public int getCounterID() {
    return CounterID;
  }

  public String getBrokerID() {
    return BrokerID;
  }

  public String getBrokerName() {
    return BrokerName;
  }

  public String getRemark() {
    return Remark;
  }

  public String getPlatformType() {
    return PlatformType;
  }

  public String getAppID() {
    return AppID;
  }
}
