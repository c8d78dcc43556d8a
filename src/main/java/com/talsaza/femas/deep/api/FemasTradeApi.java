/*
 * Singleton client for the trade service: it keeps three websocket connections (trade, query and
 * condition), sends typed requests over them and routes each JSON reply back to the caller's
 * listener. Each request is wrapped in a PendingRequest and stored in pendingRequests under its
 * request id. handleResponse parses a reply and finds that entry by id; login and max-order
 * replies use fixed ids. It then builds the callback value according to the func id, collecting
 * multi-row replies until a last-row flag arrives. Call init first to store the context and URLs,
 * and then a connect method, before making any request.
 */
package com.talsaza.femas.deep.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import app.socket.DebugLog;
import app.socket.FileUtil2;

import femas.deep.core.res.StringRes;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.interfaces.IFmSocketListener;
import com.talsaza.femas.common.interfaces.SocketEventDispatcher;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.net.FmWebSocket;
import com.talsaza.femas.common.util.FmFastJsonUtil;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.util.inner.FmAuthenUtil;
import com.talsaza.femas.deep.bean.DeepSupervise;
import com.talsaza.femas.deep.bean.trade.FmCounter;
import com.talsaza.femas.deep.bean.trade.FmFullStop;
import com.talsaza.femas.deep.bean.trade.FmOffSet;
import com.talsaza.femas.deep.bean.trade.FmPosition;
import com.talsaza.femas.deep.bean.trade.FmSuperPriceResp;
import com.talsaza.femas.deep.bean.trade.FmTradeLogin;
import com.talsaza.femas.deep.bean.trade.FmTradeLogout;
import com.talsaza.femas.deep.bean.trade.FmTradeOrder;
import com.talsaza.femas.deep.bean.trade.FmTradeRequest;
import com.talsaza.femas.deep.bean.trade.FmTradeResp;
import com.talsaza.femas.deep.bean.trade.FmTradeUser;
import com.talsaza.femas.deep.bean.trade.PendingRequest;
import com.talsaza.femas.deep.bean.trade.query.FmFullStopQuery;
import com.talsaza.femas.deep.bean.trade.query.FmMaxOrderNumQuery;
import com.talsaza.femas.deep.bean.trade.query.FmSuperPriceQuery;
import com.talsaza.femas.deep.bean.trade.query.FmTradeQuery;
import com.google.gson.reflect.TypeToken;

import femas.deep.core.listener.TradeConnectListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Each public request method picks a func id and one of the three sockets. The trade socket
 * carries login 1001, logout 1002, counter 1020 and order 1003. The query socket carries 1007,
 * 1016, 1170, 1027 and 1174. The condition socket carries stop-loss 1080.
 */
public class FemasTradeApi implements IFemasTradeApi {
  private static final String TAG = FemasTradeApi.class.getSimpleName();

  /**
   * Uses double-checked locking in getInstance; volatile makes sure other threads see a fully
   * built object. Only the application context is stored, so the static instance holds no
   * Activity.
   */
  @SuppressLint("StaticFieldLeak")
  private static volatile FemasTradeApi instance = null;

  private Context context;

  /**
   * 交易接口
   */
  private String tradeUrl;
  /**
   * Each socket object is created on first connect and reused on later connects, after it has been
   * closed.
   */
  private FmWebSocket tradeSocket;

  /**
   * 查询接口
   */
  private String queryUrl;
  private FmWebSocket querySocket;

  /**
   * 条件接口
   */
  private String conditionUrl;
  private FmWebSocket conditionSocket;

  /**
   * 交易、查询、条件
   */
  public final byte SOCKET_TYPE_TRADE = 1;
  /**
   * Instance constants passed to FmWebSocket.init; the socket echoes them back in every
   * socketListener callback, so handleResponse and connectListener can tell the connections apart.
   */
  public final byte SOCKET_TYPE_QUERY = 2;
  public final byte SOCKET_TYPE_CONDITION = 3;

  /**
   * Fixed keys in pendingRequests, because replies for func 1001 and 1018 are matched to these ids
   * instead of their own request_id. As a result only one login and one max-order query can be
   * pending at a time; a second put replaces the first entry.
   */
  private final int loginRequestId = -999;
  private final int maxOrderNumRequestId = -998;
  /**
   * Shared by all three sockets and replaced by the last connect call. initTradeConnect,
   * initQueryConnect and initConditionConnect pass null, which clears it.
   */
  private TradeConnectListener connectListener;
  /** The login's deep-info callback: FemasDeepApi holds it only weakly, so it is kept here. */
  private IFmDeepListener deepListener;

  /**
   * Concurrent map because replies arrive on socket threads while requests are put from the
   * caller's thread.
   */
  private final ConcurrentHashMap<Integer, PendingRequest>
      pendingRequests =
      new ConcurrentHashMap<>();

  /**
   * Shared by all three sockets. Text frames go to handleResponse, and any exception there is
   * logged and swallowed so it does not reach the socket. Binary frames and disconnect tips are
   * forwarded to SocketEventDispatcher with this listener as the source.
   */
  private final IFmSocketListener socketListener = new IFmSocketListener() {
    @Override
    public void onMessage(byte socketType, String text) {
      try {
        handleResponse(socketType, text);
      } catch (Exception e) {
        DebugLog.debugLog(TAG, "onMessage: " + socketType + " / " + e.getMessage());
      }
    }

    @Override
    public void onMessage(byte socketType, ByteString bytes) {
      SocketEventDispatcher.notifyBinaryMessage(this, socketType, bytes);
    }

    @Override
    public void onOpen(byte socketType) {
      DebugLog.debugLog(TAG, "onOpen: " + socketType);
      // Open events go only to the most recent connect caller's listener, if one is set.
      if (connectListener != null) {
        connectListener.onOpen(socketType);
      }
    }

    @Override
    public void onReconnectOpen(byte socketType) {
      DebugLog.debugLog(TAG, "onReconnectOpen: " + socketType);
      if (connectListener != null) {
        connectListener.onReconnectOpen(socketType);
      }
    }

    @Override
    public void showDisconnectTip(byte socketType) {
      SocketEventDispatcher.notifyError(this, socketType);
    }
  };

  private FemasTradeApi() {
  }

  /**
   * 返回单例对象
   *
   * @return FemasTradeApi
   */
  public static FemasTradeApi getInstance() {
    if (null == instance) {
      synchronized (FemasTradeApi.class) {
        if (null == instance) {
          instance = new FemasTradeApi();
        }
      }
    }
    return instance;
  }

  /**
   * Must run before any other method, since the error paths, device id lookups and storage calls
   * all read context.
   */
  public void init(Context context, String tradeUrl, String queryUrl, String conditionUrl) {
    setConfig(context, tradeUrl, queryUrl, conditionUrl);
  }

  private synchronized void setConfig(Context context, String tradeUrl,
      String queryUrl, String conditionUrl) {
    if (context == null) {
      throw new IllegalArgumentException("Context cannot be null.");
    }
    // An empty or null URL keeps the previously stored value, so a later init can update one
    // endpoint alone.
    this.context = context.getApplicationContext();
    if (FmStringUtil.isNotEmpty(tradeUrl)) {
      this.tradeUrl = tradeUrl;
    }
    if (FmStringUtil.isNotEmpty(queryUrl)) {
      this.queryUrl = queryUrl;
    }
    if (FmStringUtil.isNotEmpty(conditionUrl)) {
      this.conditionUrl = conditionUrl;
    }
  }

  @Override
  public void tradeLogin(Activity activity, String userID, String password, FmCounter counter,
      IFmTradeListener listener) {
    // The error callback uses context, so this throws if init was never called.
    if (FmStringUtil.isNullOrEmpty(userID)
        || FmStringUtil.isNullOrEmpty(password)
        || counter == null) {
      if (listener != null) {
        listener.callBack(false, context.getString(StringRes.ERROR_PARAM));
      }
      return;
    }
    // Login is a two-step process: device and supervision info is fetched first, and only on
    // success is the password encrypted with the public key from the asset file and the login
    // sent. On failure the listener receives errorMsg from that first step.
    FemasDeepApi.getInstance(context).getDeepInfo(activity, counter.getPlatformType(), deepListener = (isSuccess, errorMsg, supervise) -> {
      if (isSuccess) {
        doLogin(userID, FmAuthenUtil
                .encrypt(password, FileUtil2.readAssetText(context, "pub_trade_login.pem")), counter,
            supervise, listener);
      } else if (listener != null) {
        listener.callBack(false, errorMsg);
      }
    });
  }

  private void doLogin(String userID, String encryptedPassword, FmCounter counter,
      DeepSupervise supervise, IFmTradeListener listener) {
    // IP, MAC and collected info come from the supervision data returned by getDeepInfo.
    FmTradeLogin login =
        new FmTradeLogin(userID, encryptedPassword, counter.getCounterID(),
            FmSystemInfoUtil.getDeviceId(context), counter.getBrokerID(), supervise.getIp(),
            supervise.getMac(), counter.getAppID(), supervise.getCollectInfo(), "android",
            FmSystemInfoUtil.getVersionName(context), 147);

    PendingRequest pendingRequest = new PendingRequest(loginRequestId, 1001, listener);
    // This user is filled in from the login reply and saved as TRADE_USER, which buildUserKey
    // reads on later connects.
    pendingRequest.setExtra(
        new FmTradeUser(userID, counter.getCounterID(), counter.getBrokerID(),
            counter.getBrokerName(), counter.getRemark(), counter.getPlatformType()));
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), login);
    sendTradeRequest(request, pendingRequest);
  }

  @Override
  public void tradeLogout(String userID, FmCounter counter, IFmTradeListener listener) {
    if (FmStringUtil.isNullOrEmpty(userID) || counter == null) {
      if (listener != null) {
        listener.callBack(false, context.getString(StringRes.ERROR_PARAM));
      }
      return;
    }
    FmTradeLogout logout =
        new FmTradeLogout(userID, counter.getCounterID(),
            FmSystemInfoUtil.getDeviceId(context), counter.getBrokerID());
    // Logout and the other requests take a fresh id from getAtomicId, so several of them can be
    // pending at once.
    PendingRequest pendingRequest = new PendingRequest(
        FmStringUtil.getAtomicId(), 1002, listener);
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), logout);
    sendTradeRequest(request, pendingRequest);
  }

  @Override
  public void queryCounter(IFmTradeListener listener) {
    PendingRequest pendingRequest = new PendingRequest(
        FmStringUtil.getAtomicId(), 1020, listener);
    // No body; the server answers with one reply per counter, which are collected under func 1020.
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), null);
    sendTradeRequest(request, pendingRequest);
  }

  @Override
  public void queryOption(FmTradeQuery query, IFmTradeListener listener) {
    PendingRequest pendingRequest = new PendingRequest(
        FmStringUtil.getAtomicId(), 1007, listener);
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), query);
    sendQueryRequest(request, pendingRequest);
  }

  @Override
  public void tradeOrder(FmTradeOrder order, IFmTradeListener listener) {
    PendingRequest pendingRequest = new PendingRequest(
        FmStringUtil.getAtomicId(), 1003, listener);
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), order);
    sendTradeRequest(request, pendingRequest);
  }

  @Override
  public void queryMaxOrderNum(FmMaxOrderNumQuery query, IFmTradeListener listener) {
    PendingRequest pendingRequest = new PendingRequest(
        maxOrderNumRequestId, 1016, listener);
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), query);
    sendQueryRequest(request, pendingRequest);
  }

  @Override
  public void queryCloseYesterdayFirst(FmTradeQuery query, IFmTradeListener listener) {
    PendingRequest pendingRequest = new PendingRequest(
        FmStringUtil.getAtomicId(), 1170, listener);
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), query);
    sendQueryRequest(request, pendingRequest);
  }

  @Override
  public void queryTaoLiOption(FmTradeQuery query, IFmTradeListener listener) {
    PendingRequest pendingRequest = new PendingRequest(
        FmStringUtil.getAtomicId(), 1027, listener);
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), query);
    sendQueryRequest(request, pendingRequest);
  }

  @Override
  public void querySuperPriceTick(FmSuperPriceQuery query, IFmTradeListener listener) {
    PendingRequest pendingRequest = new PendingRequest(
        FmStringUtil.getAtomicId(), 1174, listener);
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), query);
    sendQueryRequest(request, pendingRequest);
  }

  @Override
  public void queryStopLoss(FmFullStopQuery query, IFmTradeListener listener) {
    PendingRequest pendingRequest = new PendingRequest(
        FmStringUtil.getAtomicId(), 1080, listener);
    // Kept as extra so the 2080 rows can be filtered by the query type.
    pendingRequest.setExtra(query);
    FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), query);
    sendConditionRequest(request, pendingRequest);
  }

  public void initConditionConnect() {
    connectConditionSocket(null, null, null);
  }

  private void connectQuerySocket(String businessToken, String userKey, TradeConnectListener tradeListener) {
    String token;
    // An empty argument falls back to the business token; the same rule applies in all three
    // connect methods.
    if (FmStringUtil.isNullOrEmpty(businessToken)) {
      token = getBusinessTokenOrDefault();
    } else {
      token = businessToken;
    }
    String key;
    if (FmStringUtil.isNullOrEmpty(userKey)) {
      key = buildUserKey();
    } else {
      key = userKey;
    }
    // Closing first and then reusing the object means a reconnect replaces the live connection
    // instead of opening a second one.
    closeQuerySocket();
    if (querySocket == null) {
      querySocket = new FmWebSocket();
    }
    this.connectListener = tradeListener;
    // For example, token "abc" and key "u1_b2_3_d" give the URL queryUrl + "?wsToken=abc" and the
    // param "abc,u1_b2_3_d".
    String wsUrl = String.format("%s?wsToken=%s", queryUrl, token);
    String wsParam = token + "," + key;
    querySocket.init(SOCKET_TYPE_QUERY, wsUrl, wsParam, socketListener);
  }

  /**
   * 初始化所有连接
   *
   * @param tradeUserID 交易用户标识
   * @param tradeListener 交易接口回调
   */
  public void initAllConnect(String tradeUserID, TradeConnectListener tradeListener) {
    // One token is read once and shared by all three sockets, with tradeUserID as the user key;
    // connectListener ends up as tradeListener.
    String businessToken = getBusinessTokenOrDefault();
    connectTradeSocket(businessToken, tradeUserID, tradeListener);
    connectQuerySocket(businessToken, tradeUserID, tradeListener);
    connectConditionSocket(businessToken, tradeUserID,
        tradeListener);
  }

  private void sendConditionRequest(FmTradeRequest request, PendingRequest pendingReq) {
   // If the condition socket was never connected, the request is not sent and its listener is
   // never called.
   if (conditionSocket == null) {
     return;
   }
   // 先缓存请求（应答可能先于 sendRequest 返回而到达），发送失败再移除
   if (pendingReq.getListener() != null) {
     pendingRequests.put(pendingReq.getRequestId(), pendingReq);
   }
   if (!conditionSocket.sendRequest(request)) {
     pendingRequests.remove(pendingReq.getRequestId());
   }
  }

  private void connectConditionSocket(String businessToken, String userKey, TradeConnectListener tradeListener) {
    String token;
    if (FmStringUtil.isNullOrEmpty(businessToken)) {
      token = getBusinessTokenOrDefault();
    } else {
      token = businessToken;
    }
    String key;
    if (FmStringUtil.isNullOrEmpty(userKey)) {
      key = buildUserKey();
    } else {
      key = userKey;
    }
    closeConditionSocket();
    if (conditionSocket == null) {
      conditionSocket = new FmWebSocket();
    }
    this.connectListener = tradeListener;
    String wsUrl = String.format("%s?wsToken=%s", conditionUrl, token);
    String wsParam = token + "," + key;
    conditionSocket.init(SOCKET_TYPE_CONDITION, wsUrl, wsParam, socketListener);
  }

  public void initQueryConnect() {
    connectQuerySocket(null, null, null);
  }

  private void sendQueryRequest(FmTradeRequest request, PendingRequest pendingReq) {
    if (querySocket == null) {
     return;
   }
   // 先缓存请求（应答可能先于 sendRequest 返回而到达），发送失败再移除
   if (pendingReq.getListener() != null) {
     pendingRequests.put(pendingReq.getRequestId(), pendingReq);
   }
   if (!querySocket.sendRequest(request)) {
     pendingRequests.remove(pendingReq.getRequestId());
   }
  }

  public void initTradeConnect() {
    connectTradeSocket(null, null, null);
  }

  private void connectTradeSocket(String businessToken, String userKey, TradeConnectListener tradeListener) {
    String tradeToken;
    if (FmStringUtil.isNullOrEmpty(businessToken)) {
      tradeToken = getBusinessTokenOrDefault();
    } else {
      tradeToken = businessToken;
    }
    String tradeUserKey;
    if (FmStringUtil.isNullOrEmpty(userKey)) {
      tradeUserKey = buildUserKey();
    } else {
      tradeUserKey = userKey;
    }
    closeTradeSocket();
    if (tradeSocket == null) {
      tradeSocket = new FmWebSocket();
    }
    this.connectListener = tradeListener;
    String wsUrl = String.format("%s?wsToken=%s", tradeUrl, tradeToken);
    String tradeWsParam = tradeToken + "," + tradeUserKey;
    tradeSocket.init(SOCKET_TYPE_TRADE, wsUrl, tradeWsParam, socketListener);
  }

  private void sendTradeRequest(FmTradeRequest request, PendingRequest pendingReq) {
    if (tradeSocket == null) {
     return;
   }
   // 先缓存请求（应答可能先于 sendRequest 返回而到达），发送失败再移除
   if (pendingReq.getListener() != null) {
     pendingRequests.put(pendingReq.getRequestId(), pendingReq);
   }
   if (!tradeSocket.sendRequest(request)) {
     pendingRequests.remove(pendingReq.getRequestId());
   }
  }

  public void closeAllConnect() {
    closeTradeSocket();
    closeQuerySocket();
    closeConditionSocket();
    // Clearing drops in-flight requests, so their listeners are never called; the socket objects
    // stay for reuse.
    pendingRequests.clear();
  }

  private void closeConditionSocket() {
    if (conditionSocket != null) {
      conditionSocket.close();
    }
  }

  private void closeQuerySocket() {
    if (querySocket != null) {
      querySocket.close();
    }
  }

  private void closeTradeSocket() {
    if (tradeSocket != null) {
      tradeSocket.close();
    }
  }

  private String getBusinessTokenOrDefault() {
    // Returns the fixed default string when FemasBaseApi has no business token.
    String businessToken = FemasBaseApi.getInstance().getBusinessToken();
    if (FmStringUtil.isNotEmpty(businessToken)) {
      return businessToken;
    }
    // 默认token
    return "YOUR_DEFAULT_WS_TOKEN";
  }

  private String buildUserKey() {
    // Reads the user saved after a successful login. For example, UserID "u1", BrokerID "b2",
    // CounterID 3 and device id "d" give "u1_b2_3_d". A missing CounterID gives 0, and with
    // nothing stored the key is the empty string.
    String json = FmStorageManager.read(context, "TRADE_USER");
    String userKey = "";
    if (FmStringUtil.isNotEmpty(json)) {
      JSONObject jsonObject = FmGsonUtil.fromJson(json);
      String userID = jsonObject.optString("UserID");
      String brokerID = jsonObject.optString("BrokerID");
      int counterID = jsonObject.optInt("CounterID");
      String deviceId = FmSystemInfoUtil.getDeviceId(context);
      userKey = userID + "_" + brokerID + "_" + counterID + "_" + deviceId;
    }
    return userKey;
  }

  private void handleResponse(byte socketType, String result) {
     FmTradeResp resp = FmFastJsonUtil.parseObject(result, FmTradeResp.class);
     if (resp == null) {
       return;
     }
     int funcID = resp.getFunc_id();
     // Func 999 replies are dropped before even connectListener sees them.
     if (999 == funcID) {
      return;
    }
    // connectListener receives every other parsed reply, whether or not a pending request matches
    // it.
    if (connectListener != null) {
       connectListener.onResponse(socketType, resp);
    }

    int requestId = resp.getRequest_id();
    // 登录返回requestId不一致
    if (1001 == funcID) {
       requestId = loginRequestId;
    }
    if (1018 == funcID) {
      requestId = maxOrderNumRequestId;
    }
    // A reply with no tracked request ends here, after connectListener has seen it.
    if (!pendingRequests.containsKey(requestId)) {
      return;
    }
    PendingRequest pendingRequest = pendingRequests.get(requestId);
    if (pendingRequest == null || pendingRequest.getListener() == null) {
      pendingRequests.remove(requestId);
      return;
    }
    IFmTradeListener listener = pendingRequest.getListener();
    String errorCode = resp.getErrorCode();
    String errorMsg = resp.getError_msg();
    // The error code takes priority over the error text. For example, an empty errorCode with
    // error_msg "-1" yields "-1", which is reported as a network error, and the entry is removed.
    String message = FmStringUtil.isNullOrEmpty(errorCode) ? errorMsg : errorCode;
    if ("-1".equals(message)) {
      listener.callBack(false, context.getString(StringRes.ERROR_NETWORK));
      pendingRequests.remove(requestId);
      return;
    }
    DebugLog.debugLog(TAG, "parseRespData: 111111111111111111111111 / " + requestId + " / " + funcID);
    String dataJson = resp.getData();
    // Success is error_id 0 alone; message is only used as the failure value.
    boolean isSuccess = resp.getError_id() == 0;
    switch (funcID) {
      case 1001: // 登录
        if (isSuccess) {
          Object extra = pendingRequest.getExtra();
          if (extra instanceof FmTradeUser) {
            FmTradeUser user = (FmTradeUser) extra;
            // loginResp返回userID、brokerID、counterID
            JSONObject jsonObject = FmGsonUtil.fromJson(dataJson);
            // Each reply field overrides the value filled in at doLogin and falls back to it when
            // missing.
            user.setUserID(jsonObject.optString("UserID", user.getUserID()));
            user.setBrokerID(jsonObject.optString("BrokerID", user.getBrokerID()));
            user.setCounterID(jsonObject.optInt("CounterID", user.getCounterID()));
            // 缓存一个登录的用户
            String json = FmGsonUtil.toJson(user);
            FmStorageManager.save(context, "TRADE_USER", json);
          }
        }
        listener.callBack(isSuccess, isSuccess ? dataJson : message);
        // A conditional removal, so a new login the callback started under the same fixed id is
        // not dropped.
        pendingRequests.remove(loginRequestId, pendingRequest);
        break;
      case 1002: // 登出
        if (isSuccess) {
          // 退出后删除TRADE_USER缓存
          context.deleteFile("TRADE_USER");
        }
        // The listener receives a fixed success or failure string, not the reply data.
        listener.callBack(isSuccess, context.getString(isSuccess ? StringRes.LOGOUT_SUCCESS : StringRes.LOGOUT_FAILED));
        pendingRequests.remove(requestId);
        break;
      case 1018: //最大报单数量
        int maxOrderNum = 0;
        if (isSuccess) {
          JSONObject jsonObject = FmGsonUtil.fromJson(dataJson);
          maxOrderNum = jsonObject.optInt("MaxVolume");
        }
        // On success the value is an int; for example, "MaxVolume":5 gives 5. A missing field
        // gives 0 and still counts as success.
        listener.callBack(isSuccess, isSuccess ? maxOrderNum : message);
        break;
      case 1020: // counter
        if (isSuccess) {
          FmCounter counter = FmGsonUtil.fromJson(dataJson, FmCounter.class);
          if (counter != null) {
            pendingRequest.getResults().add(counter);
          }
        }
        // Either flag spelling marks the last row; earlier rows return here so that the entry,
        // with its growing results list, stays pending.
        if (resp.getIsLast() == 1 || resp.getIs_last() == 1) {
          boolean isHasReference = !pendingRequest.getResults().isEmpty();
          // Success here means at least one counter was collected, so a last row carrying no
          // counter gives a failure with the reply's message.
          listener.callBack(isHasReference,
              isHasReference ? pendingRequest.getResults() : message);
        } else {
          // 等待最后一条数据
          return;
        }
        break;
      case 1170: // closeYesterdayFirst
        List<FmOffSet> list = null;
        if (isSuccess) {
          JSONObject jsonObject = FmGsonUtil.fromJson(dataJson);
          String arrayJson = jsonObject.optString("OffsetList");
          list = FmGsonUtil.fromJson(arrayJson, new TypeToken<List<FmOffSet>>() {}.getType());
        }
        // Unlike the streamed cases, an empty "OffsetList" such as [] still parses to a list and
        // is reported as success.
        boolean isHasReference = list != null;
        listener.callBack(isHasReference, isHasReference ? list : message);
        break;
      case 1174: // superPriceData
        FmSuperPriceResp superPriceResp = null;
        if (isSuccess) {
          superPriceResp = FmGsonUtil.fromJson(dataJson, FmSuperPriceResp.class);
        }
        // The reply must parse and also contain a super list to count as success.
        boolean hasReference = superPriceResp != null && superPriceResp.getSuperList() != null;
        listener.callBack(hasReference, hasReference ? superPriceResp : message);
        break;
      case 2007: // position
        if (isSuccess) {
          FmPosition position = FmGsonUtil.fromJson(dataJson, FmPosition.class);
          if (position != null) {
            pendingRequest.getResults().add(position);
          }
        }
        if (resp.getIsLast() == 1 || resp.getIs_last() == 1) {
          boolean hasResults = !pendingRequest.getResults().isEmpty();
          listener.callBack(hasResults, hasResults ? pendingRequest.getResults() : message);
        } else {
          // 等待最后一条数据
          return;
        }
        break;
      case 2080: // stop loss
        if (isSuccess) {
          FmFullStop fullStop = FmGsonUtil.fromJson(dataJson, FmFullStop.class);
          if (fullStop != null) {
            Object extra = pendingRequest.getExtra();
            // Rows are kept only when the extra is the stop-loss query, which queryStopLoss always
            // sets.
            if (extra instanceof FmFullStopQuery) {
              FmFullStopQuery stopQuery = (FmFullStopQuery) extra;
              int type = stopQuery.getType();
              // Type ALL keeps every row; type NO keeps rows with orderStatus 0, and type DONE
              // keeps rows with orderStatus 1. For example, a DONE query drops a row whose status
              // is 0.
              if (type != FmFullStopQuery.FEMAS_FULL_STOP_TYPE_ALL) {
                int orderStatus = fullStop.getOrderStatus();
                if ((orderStatus == 0 && type == FmFullStopQuery.FEMAS_FULL_STOP_TYPE_NO) || (orderStatus == 1 && type == FmFullStopQuery.FEMAS_FULL_STOP_TYPE_DONE)) {
                  pendingRequest.getResults().add(fullStop);
                }
              } else {
                pendingRequest.getResults().add(fullStop);
              }
            }
          }
        }
        // As with counters, the results list keeps growing across rows until the last-row flag,
        // and an empty result is a failure.
        if (resp.getIsLast() == 1 || resp.getIs_last() == 1) {
          boolean hasResults = !pendingRequest.getResults().isEmpty();
          listener.callBack(hasResults, hasResults ? pendingRequest.getResults() : message);
        } else {
          // 等待最后一条数据
          return;
        }

        break;
    }
    // Reached after a final reply. A func id with no case, such as an order reply, removes the
    // entry without calling the listener. A request the callback sent again under the same fixed id
    // stays.
    pendingRequests.remove(requestId, pendingRequest);
    DebugLog.debugLog(TAG, "parseRespData: 22222222222222222222 / " + requestId + " / " + funcID);
  }

}
