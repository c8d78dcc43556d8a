/*
 * Trading operations: login and logout against a counter, the counter list, several queries and
 * order placement; every method returns void and reports its outcome through the given
 * IFmTradeListener.
 */
package com.talsaza.femas.deep.api;

import android.app.Activity;

import com.talsaza.femas.deep.bean.trade.FmCounter;
import com.talsaza.femas.deep.bean.trade.FmTradeOrder;
import com.talsaza.femas.deep.bean.trade.query.FmFullStopQuery;
import com.talsaza.femas.deep.bean.trade.query.FmMaxOrderNumQuery;
import com.talsaza.femas.deep.bean.trade.query.FmSuperPriceQuery;
import com.talsaza.femas.deep.bean.trade.query.FmTradeQuery;

/**
 * 交易接口
 */
public interface IFemasTradeApi {
  void tradeLogin(Activity activity, String userID, String password, FmCounter counter, IFmTradeListener listener);

  /**
   * Logout takes the user ID and a counter, but no password.
   */
  void tradeLogout(String userID, FmCounter counter, IFmTradeListener listener);

  void queryCounter(IFmTradeListener listener);

  /**
   * A query with an empty InstrumentID covers all instruments.
   */
  void queryOption(FmTradeQuery query, IFmTradeListener listener);

  void tradeOrder(FmTradeOrder order, IFmTradeListener listener);

  void queryMaxOrderNum(FmMaxOrderNumQuery query, IFmTradeListener listener);

  void queryCloseYesterdayFirst(FmTradeQuery query, IFmTradeListener listener);

  void queryTaoLiOption(FmTradeQuery query, IFmTradeListener listener);

  void querySuperPriceTick(FmSuperPriceQuery query, IFmTradeListener listener);

  void queryStopLoss(FmFullStopQuery query, IFmTradeListener listener);
}
