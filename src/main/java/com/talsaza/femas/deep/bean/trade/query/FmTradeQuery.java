/*
 * Immutable query holding one instrument ID, shared by several query methods of IFemasTradeApi.
 */
package com.talsaza.femas.deep.bean.trade.query;

import java.io.Serializable;

/**
 * 查询条件：InstrumentID 为空时查全部
 */
public class FmTradeQuery implements Serializable {
  private final String InstrumentID;

  public FmTradeQuery(String instrumentID) {
    this.InstrumentID = instrumentID;
  }
}
