/*
 * Drives UpdateWebSocket against a local PushServer stub under Robolectric. Each test connects,
 * waits through await until the server has seen this device under the id from FmSystemInfoUtil,
 * and then checks one behaviour. The behaviours are an update dialog when the server offers
 * version "999.0", a login broadcast that reaches the server only after a later server message,
 * and a second registration after the server drops every connection. Every test closes the socket
 * in a finally block, so no connection outlives its test.
 */
package app.socket;

import static com.talsaza.femas.common.service.FmPushServiceTest.await;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.FmUpdateDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.PushServer;

/** UpdateWebSocket against the loopback update server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateWebSocketTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String deviceId = FmSystemInfoUtil.getDeviceId(context);
    /**
     * JUnit makes a new instance for each test method, so every test gets its own socket and the
     * same device id.
     */
    private final UpdateWebSocket socket = new UpdateWebSocket();

    @Test
    public void updateVersionFromServerShowsTheUpdateDialog() throws Exception {
        // A started activity is set up before connecting; only this test expects a dialog to
        // appear.
        Robolectric.buildActivity(Activity.class).setup();
        // The version given to PushServer is the one the server offers; "999.0" leads to the
        // update dialog, while the "0" used in the other tests leaves none.
        try (PushServer server = new PushServer("999.0")) {
            socket.connect(server.url(), context);
            await(0, () -> server.device(deviceId) != null);
            await(50, () -> ShadowDialog.getLatestDialog() instanceof FmUpdateDialog);
        } finally {
            socket.close();
        }
    }

    @Test
    public void pendingLoginIsSentAfterTheNextServerMessage() throws Exception {
        try (PushServer server = new PushServer("0")) {
            socket.connect(server.url(), context);
            await(0, () -> server.device(deviceId) != null);
            // Broadcasts a LOGIN_ACCOUNT message for account 8002, and idling the main looper
            // delivers it.
            FmBroadcastManager.send(context, "LOGIN_ACCOUNT", "{\"action\":\"3\",\"account\":\"8002\"}");
            shadowOf(Looper.getMainLooper()).idle();
            // Right after the broadcast the server has no device for account 8002, so the login is
            // held until the next server message, which the next await waits for.
            assertNull(server.deviceOf("8002"));
            await(1000, () -> deviceId.equals(server.deviceOf("8002")));
            assertNull(ShadowDialog.getLatestDialog());
            Thread.sleep(300); // the server's answer to the login arrives: heartbeat and reply are queued
            // After closing, 10 seconds of main-looper time run the queued work against the closed
            // socket, and the test fails if any of it throws.
            socket.close();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        } finally {
            socket.close();
        }
    }

    @Test
    public void reconnectsAndRegistersAgainAfterTheServerCloses() throws Exception {
        try (PushServer server = new PushServer("0")) {
            socket.connect(server.url(), context);
            // The server's count of type "1" messages serves as the registration tally; it must
            // reach 1 before closeAll drops every connection.
            await(0, () -> server.count("1") == 1);
            server.closeAll();
            // The reconnect must register again, raising the tally to exactly 2.
            await(200, () -> server.count("1") == 2);
        } finally {
            socket.close();
        }
    }
}
