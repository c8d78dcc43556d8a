/*
 * Stop-loss row filled by reflection; only OrderStatus has a getter, and the other fields stay
 * private.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 止损条件单（2080 应答的一行）：OrderStatus 0 未触发 1 已触发
 */
public class FmFullStop implements Serializable {
  private String InstrumentID;
  private String Direction;
  private double StopLossPrice;
  private int Volume;
  private int OrderStatus;

  public int getOrderStatus() {
    return OrderStatus;
  }
}
