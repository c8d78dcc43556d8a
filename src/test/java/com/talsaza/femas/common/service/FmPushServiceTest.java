/*
 * Robolectric tests start FmPushService with an intent whose "pushUrl" extra points at a local
 * PushServer, then check what that server records. The checks cover registration on start, page
 * login and logout broadcasts arriving as account messages, a ping after silence, a reconnect
 * after dropped connections, and the Messenger reply. Server lookups use the id FmSystemInfoUtil
 * gives for the application context. Each test builds its own server, intent and service from the
 * field initialisers.
 */
package com.talsaza.femas.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvarel.hybridx.HybridActivityTest.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.syvarel.hybridx.HybridActivityTest;
import org.syvarel.hybridx.HybridX;
import org.syvarel.hybridx.PageBridge;

import app.socket.BaseWebSocket;

import stubs.PushServer;

/** FmPushService against the loopback push server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FmPushServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PushServer server = newServer();
    /**
     * Needs server, which is declared above; the same intent goes later to onStartCommand, onBind
     * and onUnbind.
     */
    private final Intent intent = new Intent(context, FmPushService.class).putExtra("pushUrl", server.url());
    /**
     * create() runs only onCreate; tests that need a registered device call start().
     */
    private final FmPushService service = Robolectric.buildService(FmPushService.class, intent).create().get();
    private final String deviceId = FmSystemInfoUtil.getDeviceId(context);

    /**
     * A field initialiser under the implicit constructor cannot throw checked exceptions, so a
     * failing server start becomes an AssertionError that fails the test.
     */
    private static PushServer newServer() {
        try {
            return new PushServer("1.0");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits (at most 5 s) for cond, running the main looper and moving its clock by step ms. */
    public static void await(long step, BooleanSupplier cond) throws InterruptedException {
        // 250 rounds of a 20 ms sleep give about 5 s of wall time; with step 100 the looper clock
        // may move up to 25 s, while step 0 only runs tasks already due.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
        assertTrue(cond.getAsBoolean());
    }

    @After
    public void tearDown() {
        service.onUnbind(intent);
        server.close();
    }

    private void start() throws InterruptedException {
        // Step 0 below leaves the looper clock alone, so registration must arrive within real time
        // and through tasks already due.
        service.onStartCommand(intent, 0, 1);
        await(0, () -> server.device(deviceId) != null);
    }

    @Test
    public void startRegistersTheDeviceAtTheConfiguredServer() throws InterruptedException {
        start();
        PushServer.Device d = server.device(deviceId);
        assertEquals("未登录", d.account);
        assertEquals("未登录", d.telephone);
        assertEquals("android", d.osType);
    }

    @Test
    public void pageLoginBroadcastReachesTheServerAsAccountLogin() throws InterruptedException {
        start();
        HybridX.sharedInstance().init(RuntimeEnvironment.getApplication());
        PageBridge page = bridge(HybridActivityTest.start("index.html", null));
        // The login data carries action "3" and account 8001; the server then maps that account to
        // this device.
        page.postAsyncMessage("broadcast", "send", "{\"action\":\"LOGIN_ACCOUNT\",\"data\":{\"action\":\"3\",\"account\":\"8001\"}}");
        await(0, () -> deviceId.equals(server.deviceOf("8001")));
        page.postAsyncMessage("broadcast", "send", "{\"action\":\"LOGOUT_ACCOUNT\",\"data\":{\"action\":\"4\",\"account\":\"8001\"}}");
        await(0, () -> server.deviceOf("8001") == null);
        assertEquals("已注销", server.device(deviceId).account);
        service.onUnbind(intent); // closed: a later page broadcast has no socket to go to
        FmBroadcastManager.send(context, "LOGIN_ACCOUNT", "{\"action\":\"3\",\"account\":\"8001\"}");
        // One "3" and one "4" are counted, so the broadcast sent after onUnbind added none.
        assertEquals(2, server.count("3") + server.count("4"));
    }

    @Test
    public void destroyAfterAStartWithoutBindClosesTheSocket() throws Exception {
        start();
        service.onDestroy();
        // webSocket is declared on BaseWebSocket, so the get below works only if pushClient holds
        // a BaseWebSocket.
        Field client = FmPushService.class.getDeclaredField("pushClient");
        Field socket = BaseWebSocket.class.getDeclaredField("webSocket");
        client.setAccessible(true);
        socket.setAccessible(true);
        assertNull(socket.get(client.get(service)));
    }

    @Test
    public void withoutAUrlThePageBroadcastIsDroppedAndALaterStartRegisters() throws InterruptedException {
        // Nothing is asserted after the next broadcast: the test checks that it does not throw and
        // that start() with the real URL still registers.
        service.onStartCommand(new Intent(context, FmPushService.class).putExtra("pushUrl", ""), 0, 1);
        FmBroadcastManager.send(context, "LOGIN_ACCOUNT", "{\"action\":\"3\",\"account\":\"8001\"}");
        shadowOf(Looper.getMainLooper()).idle();
        start();
    }

    @Test
    public void pingsAfterSilenceAndReconnectsAfterServerClose() throws InterruptedException {
        start();
        // No ping within 7900 ms of looper time; the await then moves 100 ms per round until
        // exactly one "2" is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertEquals(0, server.count("2"));
        await(100, () -> server.count("2") == 1);
        server.closeAll();
        // The count reaches 2 only if the service connects again on its own.
        await(200, () -> server.connections() == 2);
    }

    @Test
    public void messengerAnswers1001With1000() {
        List<Message> replies = new ArrayList<>();
        Message msg = Message.obtain(null, 1001);
        // The looper recycles each Message after dispatch, so the handler keeps a copy.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m))));
        try {
            new Messenger(service.onBind(intent)).send(msg);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, replies.get(0).what);
        assertEquals("你好客户端，我是Service", replies.get(0).getData().getString("msg"));
    }
}
