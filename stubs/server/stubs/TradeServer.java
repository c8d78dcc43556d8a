/*
 * Loads an RSA PKCS#8 key from a PEM path relative to the working directory, adds one user and
 * four counter rows, then starts a MockWebServer that answers 403 to a missing or empty wsToken or
 * any other path, and otherwise upgrades to a listener that hands each frame to handle. handle is
 * synchronized, so frames from all sockets change the plain HashMaps one at a time. It routes by
 * func_id: 999, 1001 and 1020 are open to anyone, while every other func needs a logged-in socket
 * or a key user who is logged in on some socket. Orders move funds and per-user position counts
 * keyed "instrument/direction", and closing a whole position sets OrderStatus 1 on the matching
 * stop-loss rows. Every reply goes through send, which sets error_id 1 and the message whenever an
 * error is passed. close only shuts the server down.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Loopback stand-in for the trade servers that FemasTradeApi talks to (three websockets:
 * /trade, /query, /condition, each needing a wsToken in its URL). Frames are JSON
 * {func_id, request_id, data}; 999 pings are answered. Login (1001) decrypts the password with the
 * private half of the key pair whose public half is the asset pub_trade_login.pem
 * (trade_login_key.pem beside this file) and needs the terminal's collected info. It keeps users,
 * counters, positions, stop-loss orders and funds, and answers each func from them: 1020 counters,
 * 1003 orders, 1007 positions (rows 2007), 1016 max volume (1018), 1170 close-yesterday-first,
 * 1174 super price ticks, 1080 stop-loss orders (rows 2080); rows end with isLast=1. The query and
 * condition sockets act for the user named in their Sec-WebSocket-Protocol key. It stops by itself
 * after ten minutes if not closed before.
 */
public final class TradeServer implements AutoCloseable {
  private final MockWebServer server = new MockWebServer();
  private final Gson gson = new Gson();
  private final PrivateKey loginKey;
  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, Double> funds = new HashMap<>();
  private final Map<String, String> brokers = new HashMap<>();
  private final List<JsonObject> counters = new ArrayList<>();
  private final Map<String, Map<String, Integer>> positions = new HashMap<>();
  private final Map<String, List<JsonObject>> stopLosses = new HashMap<>();
  private final Map<String, Integer> closeYesterdayFirst = new LinkedHashMap<>();
  private final Map<String, Integer> superTicks = new LinkedHashMap<>();
  private final Map<WebSocket, String> loggedIn = new HashMap<>();

  public TradeServer() throws Exception {
    String pem = new String(Files.readAllBytes(Paths.get("stubs/server/stubs/trade_login_key.pem")), StandardCharsets.US_ASCII);
    loginKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
        Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
    addUser("8001", "123456", "9999", 100000);
    String[][] rows = {{"1", "ctp"}, {"2", "432"}, {"3", "111"}, {"4", "311"}};
    for (String[] row : rows) {
      JsonObject counter = new JsonObject();
      counter.addProperty("CounterID", Integer.parseInt(row[0]));
      counter.addProperty("BrokerID", "9999");
      counter.addProperty("BrokerName", "仿真期货");
      counter.addProperty("Remark", "柜台" + row[0]);
      counter.addProperty("PlatformType", row[1]);
      counter.addProperty("AppID", "client_sim_1.0");
      counters.add(counter);
    }
    closeYesterdayFirst.put("SHFE", 1);
    closeYesterdayFirst.put("INE", 1);
    closeYesterdayFirst.put("DCE", 0);
    superTicks.put("au2612", 2);
    superTicks.put("rb2610", 3);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String token = request.getRequestUrl().queryParameter("wsToken");
        if (token == null || token.isEmpty() || !path.matches("/(trade|query|condition)")) {
          return new MockResponse().setResponseCode(403);
        }
        String protocol = request.getHeader("Sec-WebSocket-Protocol");
        String key = protocol != null && protocol.contains(",") ? protocol.substring(protocol.indexOf(',') + 1) : "";
        String user = key.contains("_") ? key.substring(0, key.indexOf('_')) : key;
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
          @Override
          public void onMessage(WebSocket ws, String text) {
            handle(ws, user, JsonParser.parseString(text).getAsJsonObject());
          }
        });
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    new Timer(true).schedule(new TimerTask() {
      @Override
      public void run() {
        close();
      }
    }, 600_000);
  }

  public void addUser(String userID, String password, String brokerID, double available) {
    passwords.put(userID, password);
    brokers.put(userID, brokerID);
    funds.put(userID, available);
  }

  public String url(String path) {
    return "ws://127.0.0.1:" + server.getPort() + "/" + path;
  }

  @Override
  public void close() {
    try {
      server.shutdown();
    } catch (Exception ignored) {
    }
  }

  private synchronized void handle(WebSocket ws, String keyUser, JsonObject req) {
    int func = req.get("func_id").getAsInt();
    int requestId = req.has("request_id") ? req.get("request_id").getAsInt() : 0;
    JsonObject data = req.has("data") && req.get("data").isJsonObject() ? req.getAsJsonObject("data") : new JsonObject();
    String user = loggedIn.containsKey(ws) ? loggedIn.get(ws) : loggedIn.containsValue(keyUser) ? keyUser : null;
    if (func == 999) {
      send(ws, 999, requestId, null, null, 0);
    } else if (func == 1001) {
      login(ws, requestId, data);
    } else if (func == 1020) {
      rows(ws, 1020, requestId, counters);
    } else if (user == null) {
      send(ws, func == 1007 ? 2007 : func == 1016 ? 1018 : func == 1080 ? 2080 : func, requestId, "未登录", null, 1);
    } else if (func == 1002) {
      boolean ok = user.equals(str(data, "UserID"));
      if (ok) {
        loggedIn.values().removeIf(user::equals);
      }
      send(ws, 1002, requestId, ok ? null : "用户不符", null, 1);
    } else if (func == 1003) {
      send(ws, 1003, requestId, order(user, data), null, 1);
    } else if (func == 1007) {
      List<JsonObject> list = new ArrayList<>();
      positions.getOrDefault(user, new HashMap<>()).forEach((k, v) -> {
        String[] parts = k.split("/");
        if (v > 0 && (str(data, "InstrumentID").isEmpty() || parts[0].equals(str(data, "InstrumentID")))) {
          list.add(obj("InstrumentID", parts[0], "Direction", parts[1], "Position", v));
        }
      });
      rows(ws, 2007, requestId, list);
    } else if (func == 1016) {
      double price = data.has("LimitPrice") ? data.get("LimitPrice").getAsDouble() : 0;
      int max = "1".equals(str(data, "OffsetFlag"))
          ? position(user, str(data, "InstrumentID"), opposite(str(data, "Direction")))
          : price > 0 ? (int) (funds.get(user) / price) : 0;
      send(ws, 1018, requestId, null, obj("MaxVolume", max), 1);
    } else if (func == 1170) {
      JsonArray list = new JsonArray();
      closeYesterdayFirst.forEach((k, v) -> list.add(obj("ExchangeID", k, "CloseYesterdayFirst", v)));
      JsonObject reply = new JsonObject();
      reply.add("OffsetList", list);
      send(ws, 1170, requestId, null, reply, 1);
    } else if (func == 1174) {
      JsonArray list = new JsonArray();
      superTicks.forEach((k, v) -> {
        if (str(data, "InstrumentID").isEmpty() || k.equals(str(data, "InstrumentID"))) {
          list.add(obj("InstrumentID", k, "Tick", v));
        }
      });
      JsonObject reply = new JsonObject();
      reply.add("SuperList", list);
      send(ws, 1174, requestId, null, reply, 1);
    } else if (func == 1080) {
      rows(ws, 2080, requestId, stopLosses.getOrDefault(user, new ArrayList<>()));
    } else {
      send(ws, func, requestId, "不支持的功能号", null, 1);
    }
  }

  private void login(WebSocket ws, int requestId, JsonObject data) {
    String userID = str(data, "UserID");
    String password;
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, loginKey);
      password = new String(cipher.doFinal(Base64.getDecoder().decode(str(data, "Password"))), StandardCharsets.UTF_8);
    } catch (Exception e) {
      password = null;
    }
    String error = null;
    if (password == null || !password.equals(passwords.get(userID))) {
      error = "用户名或密码错误";
    } else if (!str(data, "BrokerID").equals(brokers.get(userID))) {
      error = "经纪公司不符";
    } else if (str(data, "SystemInfo").isEmpty()) {
      error = "缺少终端采集信息";
    }
    if (error == null) {
      loggedIn.put(ws, userID);
    }
    send(ws, 1001, requestId, error, error == null
        ? obj("UserID", userID, "BrokerID", brokers.get(userID), "CounterID", data.get("CounterID").getAsInt()) : null, 1);
  }

  /** Applies an order to the user's funds, positions and stop-loss orders; returns the refusal or null. */
  private String order(String user, JsonObject data) {
    String instrument = str(data, "InstrumentID");
    String direction = str(data, "Direction");
    int volume = data.has("Volume") ? data.get("Volume").getAsInt() : 0;
    double price = data.has("LimitPrice") ? data.get("LimitPrice").getAsDouble() : 0;
    if (instrument.isEmpty() || volume <= 0 || price <= 0) {
      return "报单参数错误";
    }
    Map<String, Integer> held = positions.computeIfAbsent(user, k -> new HashMap<>());
    if ("1".equals(str(data, "OffsetFlag"))) {
      String closed = opposite(direction);
      int left = position(user, instrument, closed) - volume;
      if (left < 0) {
        return "可平仓位不足";
      }
      held.put(instrument + "/" + closed, left);
      funds.put(user, funds.get(user) + price * volume);
      if (left == 0) {
        for (JsonObject stop : stopLosses.getOrDefault(user, new ArrayList<>())) {
          if (instrument.equals(str(stop, "InstrumentID")) && closed.equals(str(stop, "Direction"))) {
            stop.addProperty("OrderStatus", 1);
          }
        }
      }
      return null;
    }
    if (price * volume > funds.get(user)) {
      return "可用资金不足";
    }
    funds.put(user, funds.get(user) - price * volume);
    held.merge(instrument + "/" + direction, volume, Integer::sum);
    double stopLoss = data.has("StopLossPrice") ? data.get("StopLossPrice").getAsDouble() : 0;
    if (stopLoss > 0) {
      stopLosses.computeIfAbsent(user, k -> new ArrayList<>()).add(obj("InstrumentID", instrument,
          "Direction", direction, "StopLossPrice", stopLoss, "Volume", volume, "OrderStatus", 0));
    }
    return null;
  }

  private int position(String user, String instrument, String direction) {
    return positions.getOrDefault(user, new HashMap<>()).getOrDefault(instrument + "/" + direction, 0);
  }

  private static String opposite(String direction) {
    return "0".equals(direction) ? "1" : "0";
  }

  private void rows(WebSocket ws, int func, int requestId, List<JsonObject> rows) {
    if (rows.isEmpty()) {
      send(ws, func, requestId, "无记录", null, 1);
    }
    for (int i = 0; i < rows.size(); i++) {
      send(ws, func, requestId, null, rows.get(i), i == rows.size() - 1 ? 1 : 0);
    }
  }

  private void send(WebSocket ws, int func, int requestId, String error, JsonObject data, int isLast) {
    JsonObject reply = obj("func_id", func, "request_id", requestId, "error_id", error == null ? 0 : 1,
        "error_msg", error == null ? "" : error, "isLast", isLast);
    if (data != null) {
      reply.add("data", data);
    }
    ws.send(gson.toJson(reply));
  }

  private static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? "" : e.getAsString();
  }

  private JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
    }
    return o;
  }
}
