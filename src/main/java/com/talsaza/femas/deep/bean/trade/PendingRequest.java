/*
 * Tracks one outstanding request by ID and function, with its listener, a result list that grows
 * as answers arrive, and a free-form extra slot.
 */
package com.talsaza.femas.deep.bean.trade;

import com.talsaza.femas.deep.api.IFmTradeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 等待应答的请求：多条应答的结果累积在 results 中
 */
public class PendingRequest {
  private final int requestId;
  private final int funcId;
  private final IFmTradeListener listener;
  private final List<Object> results = new ArrayList<>();
  private Object extra;

  public PendingRequest(int requestId, int funcId, IFmTradeListener listener) {
    this.requestId = requestId;
    this.funcId = funcId;
    this.listener = listener;
  }

  public int getRequestId() {
    return requestId;
  }

  public int getFuncId() {
    return funcId;
  }

  public IFmTradeListener getListener() {
    return listener;
  }

  /**
   * Returns the live list, not a copy, so callers add results to it directly; it is never null.
   */
  public List<Object> getResults() {
    return results;
  }

  public Object getExtra() {
    return extra;
  }

  public void setExtra(Object extra) {
    this.extra = extra;
  }
}
