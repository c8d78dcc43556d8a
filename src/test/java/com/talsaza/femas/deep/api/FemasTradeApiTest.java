/*
 * Robolectric tests of FemasTradeApi against a local TradeServer. setUp grants permissions, points
 * the trade, query and condition URLs at the server through FemasBaseApi.init, and opens every
 * connection for account 8001. Answers reach the test two ways: each listener call queues (ok,
 * data) in results, and each raw FmTradeResp frame passed to onResponse is queued in frames. The
 * helpers poll these queues while idling the main looper. login picks the first counter before
 * logging in, and order waits for the func 1003 frame.
 */
package com.talsaza.femas.deep.api;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmBaseConfig;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.deep.bean.trade.FmCounter;
import com.talsaza.femas.deep.bean.trade.FmTradeOrder;
import com.talsaza.femas.deep.bean.trade.FmTradeResp;
import com.talsaza.femas.deep.bean.trade.query.FmFullStopQuery;
import com.talsaza.femas.deep.bean.trade.query.FmMaxOrderNumQuery;
import com.talsaza.femas.deep.bean.trade.query.FmTradeQuery;

import femas.deep.core.listener.TradeConnectListener;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.TradeServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FemasTradeApiTest {
  /**
   * The instance from getInstance is reused across tests; tearDown closes its connections and the
   * server.
   */
  private final FemasTradeApi api = FemasTradeApi.getInstance();
  private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
  private final LinkedBlockingQueue<FmTradeResp> frames = new LinkedBlockingQueue<>();
  private final IFmTradeListener listener = (ok, data) -> results.add(new Object[]{ok, data});
  private final Application app = RuntimeEnvironment.getApplication();
  private TradeServer server;

  @Before
  public void setUp() throws Exception {
    shadowOf(app).grantPermissions(READ_PHONE_NUMBERS, READ_PHONE_STATE, ACCESS_NETWORK_STATE,
        ACCESS_WIFI_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    // A new server for each test, closed in tearDown.
    server = new TradeServer();
    // the URLs reach FemasTradeApi through FemasBaseApi.init, as the app starts it
    FemasBaseApi.getInstance().init(app, new FmBaseConfig.Builder().tradeUrl(server.url("trade"))
        .queryUrl(server.url("query")).conditionUrl(server.url("condition")).build());
    // Only onResponse records anything; open and reconnect events are ignored.
    api.initAllConnect("8001", new TradeConnectListener() {
      public void onOpen(byte socketType) {
      }

      public void onReconnectOpen(byte socketType) {
      }

      public void onResponse(byte socketType, FmTradeResp resp) {
        frames.add(resp);
      }
    });
  }

  @After
  public void tearDown() {
    api.closeAllConnect();
    server.close();
  }

  private <T> T poll(LinkedBlockingQueue<T> queue) throws InterruptedException {
    // Up to 500 rounds, about 10 s; the looper is idled before each 20 ms wait so main-thread
    // callbacks can queue their items.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T item = queue.poll(20, TimeUnit.MILLISECONDS);
      if (item != null) {
        return item;
      }
    }
    throw new AssertionError("no reply");
  }

  /**
   * Takes the oldest queued result, so results pair with requests in the order they were added;
   * the data becomes the failure message when the flag differs from ok.
   */
  private Object[] call(Object ok, Runnable request) throws InterruptedException {
    request.run();
    Object[] result = poll(results);
    assertEquals(String.valueOf(result[1]), ok, result[0]);
    return result;
  }

  private FmCounter login(String password) throws InterruptedException {
    // The server lists four counters; the first, a ctp one, is used for login.
    List<?> rows = (List<?>) call(true, () -> api.queryCounter(listener))[1];
    assertEquals(4, rows.size());
    FmCounter counter = (FmCounter) rows.get(0);
    assertEquals("ctp", counter.getPlatformType());
    Activity activity = Robolectric.setupActivity(Activity.class);
    // Success is expected only for the password "123456".
    call(password.equals("123456"), () -> {
      api.tradeLogin(activity, "8001", password, counter, listener);
      System.gc(); // the deep-info collection must not lose the login callback
    });
    return counter;
  }

  /**
   * Frames with other func ids are discarded until the 1003 one, whose error_id must be 0.
   */
  private void order(FmTradeOrder order) throws InterruptedException {
    api.tradeOrder(order, listener);
    FmTradeResp resp;
    do {
      resp = poll(frames);
    } while (resp.getFunc_id() != 1003);
    assertEquals(resp.getError_msg(), 0, resp.getError_id());
  }

  @Test
  public void loginWithRightPasswordThenLogout() throws Exception {
    FmCounter counter = login("123456");
    // A right login stores TRADE_USER with user 8001, counter id 1 and broker 9999; logout answers
    // "退出成功" and removes it.
    assertTrue(FmStorageManager.read(app, "TRADE_USER").contains("\"UserID\":\"8001\",\"CounterID\":1,\"BrokerID\":\"9999\""));
    assertEquals("退出成功", call(true, () -> api.tradeLogout("8001", counter, listener))[1]);
    assertNull(FmStorageManager.read(app, "TRADE_USER"));
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    login("654321");
    assertNull(FmStorageManager.read(app, "TRADE_USER"));
    // With no stored session the position query fails with "未登录".
    assertEquals("未登录", call(false, () -> api.queryOption(new FmTradeQuery(null), listener))[1]);
  }

  @Test
  public void orderChangesPositionsAndStopLoss() throws Exception {
    login("123456");
    order(new FmTradeOrder("au2612", "0", "0", 500, 2, 480));
    // After the first order, positions show one au2612 row, Direction "0", Position 2. One
    // stop-loss is listed for the NO type, and the DONE query fails.
    Object positions = call(true, () -> api.queryOption(new FmTradeQuery(null), listener))[1];
    assertEquals("[{\"InstrumentID\":\"au2612\",\"Direction\":\"0\",\"Position\":2}]", FmGsonUtil.toJson(positions));
    assertEquals(1, ((List<?>) call(true, () -> api.queryStopLoss(new FmFullStopQuery(FmFullStopQuery.FEMAS_FULL_STOP_TYPE_NO), listener))[1]).size());
    call(false, () -> api.queryStopLoss(new FmFullStopQuery(FmFullStopQuery.FEMAS_FULL_STOP_TYPE_DONE), listener));

    // The second order has "1" where the first had "0" and a last argument of 0. It makes the
    // positions and NO-type stop-loss queries fail, while the ALL type still lists one entry.
    order(new FmTradeOrder("au2612", "1", "1", 510, 2, 0));
    call(false, () -> api.queryOption(new FmTradeQuery(null), listener));
    call(false, () -> api.queryStopLoss(new FmFullStopQuery(FmFullStopQuery.FEMAS_FULL_STOP_TYPE_NO), listener));
    assertEquals(1, ((List<?>) call(true, () -> api.queryStopLoss(new FmFullStopQuery(FmFullStopQuery.FEMAS_FULL_STOP_TYPE_ALL), listener))[1]).size());
  }

  @Test
  public void maxOrderNumber() throws Exception {
    login("123456");
    // the closing query is sent from the opening one's callback, under the same fixed request id
    api.queryMaxOrderNum(new FmMaxOrderNumQuery("au2612", "0", "0", 1000), (ok, data) -> {
      results.add(new Object[]{ok, data});
      api.queryMaxOrderNum(new FmMaxOrderNumQuery("au2612", "1", "1", 1000), listener);
    });
    assertEquals(100, poll(results)[1]);
    assertEquals(0, poll(results)[1]);
  }
}
