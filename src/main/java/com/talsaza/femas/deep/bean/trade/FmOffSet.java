/*
 * Per-exchange record filled by reflection; it has no accessors.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 平今/平昨顺序（1170 OffsetList 的一项）
 */
public class FmOffSet implements Serializable {
  private String ExchangeID;
  private int CloseYesterdayFirst;
}
