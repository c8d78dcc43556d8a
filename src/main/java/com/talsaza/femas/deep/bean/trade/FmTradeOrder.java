/*
 * Immutable order payload whose direction and offset codes are passed as strings.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 报单（1003）：Direction 0 买 1 卖，OffsetFlag 0 开仓 1 平仓，StopLossPrice 大于 0 时附带止损条件单
 */
public class FmTradeOrder implements Serializable {
  private final String InstrumentID;
  private final String Direction;
  private final String OffsetFlag;
  private final double LimitPrice;
  private final int Volume;
  private final double StopLossPrice;

  /**
   * Example: buying 2 lots to open at 3500 with a stop at 3450 is new FmTradeOrder(id, "0", "0",
   * 3500, 2, 3450); pass 0 as stopLossPrice for no stop order.
   */
  public FmTradeOrder(String instrumentID, String direction, String offsetFlag, double limitPrice,
      int volume, double stopLossPrice) {
    this.InstrumentID = instrumentID;
    this.Direction = direction;
    this.OffsetFlag = offsetFlag;
    this.LimitPrice = limitPrice;
    this.Volume = volume;
    this.StopLossPrice = stopLossPrice;
  }
}
