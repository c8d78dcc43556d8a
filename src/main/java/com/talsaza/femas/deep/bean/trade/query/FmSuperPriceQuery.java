/*
 * Immutable single-field query naming one instrument by ID, serialised by reflection.
 */
package com.talsaza.femas.deep.bean.trade.query;

import java.io.Serializable;

/**
 * 超价跳数查询（1174）
 */
public class FmSuperPriceQuery implements Serializable {
  private final String InstrumentID;

  public FmSuperPriceQuery(String instrumentID) {
    this.InstrumentID = instrumentID;
  }
}
