/*
 * Runs a loopback MockWebServer whose dispatcher upgrades every request to a websocket served by a
 * new Connection listener. Each Connection parses JSON frames, appends each action to a shared
 * list and updates the shared device and account maps, which the public query methods read from
 * other threads; the concurrent collections are what let listener threads and callers share them.
 * A connection keeps the device it registered, and until then it finds its device by the frame's
 * deviceId field. close cancels the timer, closes the tracked sockets and shuts the server down,
 * and the timer calls that same close.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the push server FmPushService connects to and the update server UpdateWebSocket
 * connects to: a loopback websocket server speaking their JSON messages. Action "1" registers a
 * device (kept by device id), "2" is a heartbeat, "3"/"4" log an account in/out (kept by account),
 * "5"/"6" a telephone. Every message is answered; a registration whose version is older than the
 * one this server holds is answered with {"data":"updateVersion"}. Stops itself after a minute.
 */
public final class PushServer implements AutoCloseable {

    /** What a device registered and changed since. */
    public static final class Device {
        public volatile String deviceId, telephone, account, version, osType;
    }

    private final MockWebServer server = new MockWebServer();
    private final String latestVersion;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final List<String> actions = new CopyOnWriteArrayList<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final Timer stopTimer = new Timer(true);
    private final AtomicInteger connections = new AtomicInteger();

    public PushServer(String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Connection());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        stopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                close();
            }
        }, 60_000);
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/wukong-push";
    }

    public Device device(String deviceId) {
        return devices.get(deviceId);
    }

    /** The device id the account is logged in on, or null. */
    public String deviceOf(String account) {
        return accounts.get(account);
    }

    /** How many messages with this action arrived. */
    public int count(String action) {
        int n = 0;
        for (String a : actions) {
            n += a.equals(action) ? 1 : 0;
        }
        return n;
    }

    /** How many websocket connections were opened. */
    public int connections() {
        return connections.get();
    }

    /** Closes every open connection from the server side. */
    public void closeAll() {
        for (WebSocket ws : sockets) {
            ws.close(1001, "server going away");
        }
    }

    @Override
    public void close() {
        stopTimer.cancel();
        closeAll();
        try {
            server.shutdown();
        } catch (IOException ignore) {
        }
    }

    private static String field(JsonObject m, String key) {
        JsonElement e = m.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** a < b, comparing dotted numbers part by part. */
    private static boolean older(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One client connection; remembers which device registered on it. */
    private final class Connection extends WebSocketListener {
        private Device device;

        @Override
        public void onOpen(WebSocket ws, Response response) {
            sockets.add(ws);
            connections.incrementAndGet();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonObject m, reply = new JsonObject();
            try {
                m = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                reply.addProperty("data", "bad message");
                ws.send(reply.toString());
                return;
            }
            String action = String.valueOf(field(m, "action"));
            actions.add(action);
            Device d = device != null ? device : devices.get(String.valueOf(field(m, "deviceId")));
            reply.addProperty("action", action);
            reply.addProperty("data", "ok");
            if (action.equals("1")) {
                d = device = new Device();
                d.deviceId = field(m, "deviceId");
                d.telephone = field(m, "telephone");
                d.account = field(m, "account");
                d.version = field(m, "version");
                d.osType = field(m, "osType");
                devices.put(String.valueOf(d.deviceId), d);
                if (older(d.version, latestVersion)) {
                    reply.addProperty("data", "updateVersion");
                }
            } else if (d == null && !action.equals("2")) {
                reply.addProperty("data", "unregistered");
            } else if (action.equals("3") || action.equals("4")) {
                if (d.account != null) {
                    accounts.remove(d.account, d.deviceId);
                }
                d.account = field(m, "account");
                if (action.equals("3") && d.account != null) {
                    accounts.put(d.account, String.valueOf(d.deviceId));
                }
            } else if (action.equals("5") || action.equals("6")) {
                d.telephone = field(m, "telephone");
            } else if (!action.equals("2")) {
                reply.addProperty("data", "unknown action");
            }
            ws.send(reply.toString());
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            sockets.remove(ws);
            ws.close(code, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            sockets.remove(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            sockets.remove(ws);
        }
    }
}
