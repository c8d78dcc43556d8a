/*
 * Query type codes are 0 for all, 1 for not triggered and 2 for triggered; FmFullStop.OrderStatus
 * instead numbers untriggered as 0 and triggered as 1.
 */
package com.talsaza.femas.deep.bean.trade.query;

import java.io.Serializable;

/**
 * 止损单查询（1080）：全部、未触发、已触发
 */
public class FmFullStopQuery implements Serializable {
  public static final int FEMAS_FULL_STOP_TYPE_ALL = 0;
  public static final int FEMAS_FULL_STOP_TYPE_NO = 1;
  public static final int FEMAS_FULL_STOP_TYPE_DONE = 2;

  private final int Type;

  public FmFullStopQuery(int type) {
    this.Type = type;
  }

  public int getType() {
    return Type;
  }
}
