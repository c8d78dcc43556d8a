/*
 * Receives the outcome of collection: a success flag, error text and the collected result.
 */
package com.talsaza.femas.deep.api;

import com.talsaza.femas.deep.bean.DeepSupervise;

/**
 * 看穿式信息回调
 */
public interface IFmDeepListener {
  void callBack(boolean isSuccess, String errorMsg, DeepSupervise supervise);
}
