/*
 * Response envelope with no setters, filled by reflection; data is kept as a raw string, so its
 * payload needs its own parse into a bean or list.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 应答报文
 */
public class FmTradeResp implements Serializable {
  private int func_id;
  private int request_id;
  private int error_id;
  private String error_msg;
  private String errorCode;
  private String data;
  /**
   * Two spellings of the last-part flag are present, each with its own getter.
   */
  private int isLast;
  private int is_last;

  public int getFunc_id() {
    return func_id;
  }

  public int getRequest_id() {
    return request_id;
  }

  public int getError_id() {
    return error_id;
  }

  public String getError_msg() {
    return error_msg;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getData() {
    return data;
  }

  public int getIsLast() {
    return isLast;
  }

  public int getIs_last() {
    return is_last;
  }
}
