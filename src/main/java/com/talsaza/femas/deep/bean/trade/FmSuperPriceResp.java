/*
 * Wraps the list of per-instrument tick rows; getSuperList returns null if parsing never sets the
 * list.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;
import java.util.List;

/**
 * 超价跳数（1174）
 */
public class FmSuperPriceResp implements Serializable {
  private List<SuperPrice> SuperList;

  public List<SuperPrice> getSuperList() {
    return SuperList;
  }

  public static class SuperPrice implements Serializable {
    private String InstrumentID;
    private int Tick;
  }
}
