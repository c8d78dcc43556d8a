/*
 * Single callback carrying a success flag and an untyped payload.
 */
package com.talsaza.femas.deep.api;

/**
 * 交易回调：data 为成功时的结果（JSON、数量、列表或对象），失败时的提示
 */
public interface IFmTradeListener {
  void callBack(boolean isSuccess, Object data);
}
