/*
 * Immutable envelope that pairs a function ID and a request ID with an arbitrary payload object.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

/**
 * 请求报文 {func_id, request_id, data}
 */
public class FmTradeRequest implements Serializable {
  private final int func_id;
  private final int request_id;
  private final Object data;

  /**
   * Stored as func_id and request_id, the wire key names.
   */
  public FmTradeRequest(int funcId, int requestId, Object data) {
    this.func_id = funcId;
    this.request_id = requestId;
    this.data = data;
  }
}
