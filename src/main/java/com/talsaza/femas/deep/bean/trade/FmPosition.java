/*
 * Position row with no accessors, filled and read only through reflection.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 持仓（2007 应答的一行）
 */
public class FmPosition implements Serializable {
  private String InstrumentID;
  private String Direction;
  private int Position;
}
