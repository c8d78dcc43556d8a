/*
 * Immutable query with the fields of an order minus volume and stop price, so it describes a
 * prospective order.
 */
package com.talsaza.femas.deep.bean.trade.query;

import java.io.Serializable;

/**
 * 最大可报单数量查询（1016）
 */
public class FmMaxOrderNumQuery implements Serializable {
  private final String InstrumentID;
  private final String Direction;
  private final String OffsetFlag;
  private final double LimitPrice;

  public FmMaxOrderNumQuery(String instrumentID, String direction, String offsetFlag,
      double limitPrice) {
    this.InstrumentID = instrumentID;
    this.Direction = direction;
    this.OffsetFlag = offsetFlag;
    this.LimitPrice = limitPrice;
  }
}
