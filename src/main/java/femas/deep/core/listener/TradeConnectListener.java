package femas.deep.core.listener;

import com.talsaza.femas.deep.bean.trade.FmTradeResp;

/**
 * 交易、查询、条件连接的事件
 */
public interface TradeConnectListener {
  void onOpen(byte socketType);

  void onReconnectOpen(byte socketType);

  void onResponse(byte socketType, FmTradeResp resp);
}
