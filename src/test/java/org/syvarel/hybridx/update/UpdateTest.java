/*
 * Exercises app updates against a loopback UpdateServer holding key "key" and secret "secret".
 * setUp empties the process-wide ActivityStack, initialises HybridX and registers a
 * DownloadService built here, so that a bindService for that component gets its binder. check()
 * enables updates and waits for checkUpdate's three callback values, while updateScreen() waits
 * for the update activity the check starts; the tests then build UpdateActivity from that intent
 * and click through it. Across these tests checkStatus is 1 when only an APK is offered, 2 when
 * only an H5 package is, and 3 when both are.
 */
package org.syvarel.hybridx.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.syvarel.hybridx.ActivityStack;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.HybridX;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.update.download.DownloadService;
import org.syvarel.hybridx.update.model.UpdateInfo;

import static org.syvarel.hybridx.HybridActivityTest.bridge;
import static org.syvarel.hybridx.HybridActivityTest.lastScript;
import static org.syvarel.hybridx.HybridActivityTest.start;

import stubs.UpdateServer;

/** App update against the loopback update service: check, update screen, download, H5 and APK install. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateTest {
    private Application app;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        while (ActivityStack.getInstance().size() > 0) { // process-wide: other tests' activities
            ActivityStack.getInstance().pop();
        }
        // init runs after the stack is emptied and before the enableUpdate call every test makes.
        HybridX.sharedInstance().init(app);
        server = new UpdateServer("key", "secret");
        // setupService creates the service; registering its onBind binder makes a later
        // bindService for this component connect to it.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // Each test gets its own stub, and @After closes it whether the test passed or failed.
        server.close();
    }

    /** The app's check: HybridX.enableUpdate against the stub (manifest codes 1/1), then HybridX.checkUpdate. */
    private Object[] check(String secret) throws Exception {
        // Slots for hasUpdate, updateInfo and lastUpdateInfo; an array because the lambda cannot
        // assign locals.
        Object[] result = new Object[3];
        CountDownLatch latch = new CountDownLatch(1);
        // check("wrong") passes a secret that differs from the stub's, which is how the
        // bad-signature case is reached.
        HybridX.sharedInstance().enableUpdate(server.baseUrl(), "key", secret, false);
        HybridX.sharedInstance().checkUpdate((hasUpdate, updateInfo, lastUpdateInfo) -> {
            result[0] = hasUpdate;
            result[1] = updateInfo;
            result[2] = lastUpdateInfo;
            latch.countDown();
        });
        // Fails the test if the callback has not come within 10 seconds.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return result;
    }

    /** The update screen the check started (from the worker thread, right after the callback). */
    private Intent updateScreen() throws Exception {
        // peek leaves the intent queued; getNextStartedActivity then removes it, so the next call
        // waits for a later start.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of main-looper work and 20 ms sleeps, about ten seconds; the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static File www(String page) throws Exception {
        // A fresh temporary directory whose index.html holds the given text, used as an H5
        // package's content; the H5 test later reads "v2" back from the installed index.html.
        File dir = Files.createTempDirectory("www").toFile();
        Files.write(new File(dir, "index.html").toPath(), page.getBytes());
        return dir;
    }

    @Test
    public void pageCheckFindsNewerMainAndSubAndCancellingMainOffersSub() throws Exception {
        // APK 7 and H5 8 come back in the callback below; H5 9 is built from a page labelled for
        // another main version.
        server.addApk(7, "2.0.0", 2, 0, new byte[100]);
        server.addH5(8, "1.0.2", 1, 2, www("v2"));
        server.addH5(9, "0.9.9", 0, 9, www("for another main"));
        // The page check goes through the bridge, so updates are enabled here directly rather than
        // through check().
        HybridX.sharedInstance().enableUpdate(server.baseUrl(), "key", "secret", false);
        HybridActivity page = start("index.html", null);
        // The page names a callback; the answer arrives as a javascript: URL script.
        bridge(page).postAsyncMessage("update", "check", "{\"callback\":\"onUpdate\"}");
        await(() -> String.valueOf(lastScript(page)).contains("onUpdate("));
        // The script guards the call with a typeof check, then passes true, the main update (type
        // 0, a .apk) and the sub update (type 1, a .zip); the comparison stops at the zip's size.
        assertTrue(lastScript(page), lastScript(page).startsWith("javascript:(function(){if(typeof onUpdate ==='function'){onUpdate(true,"
                + "{\"id\":7,\"name\":\"2.0.0\",\"desc\":\"release 2.0.0\",\"mode\":0,\"type\":0,\"mainCode\":2,\"subCode\":1,"
                + "\"release\":{\"id\":7,\"backlog\":\"release 2.0.0\",\"pkg\":{\"id\":7,\"name\":\"2.0.0.apk\",\"size\":100}}},"
                + "{\"id\":8,\"name\":\"1.0.2\",\"desc\":\"release 1.0.2\",\"mode\":0,\"type\":1,\"mainCode\":1,\"subCode\":2,"
                + "\"release\":{\"id\":8,\"backlog\":\"release 1.0.2\",\"pkg\":{\"id\":8,\"name\":\"1.0.2.zip\",\"size\":"));
        Intent intent = updateScreen();
        // 3: both a main and a sub update were found.
        assertEquals(3, intent.getIntExtra("checkStatus", 0));

        // cancelling the main update closes the screen and offers the H5 package alone
        Activity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        // Closing finishes the screen; the follow-up screen is started from queued main-looper
        // work, so the clock is advanced 500 ms before reading it.
        activity.findViewById(IdRes.tv_close).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(app).getNextStartedActivity();
        // 2: only the sub update is offered now, carried in the subV extra with id 8.
        assertEquals(2, next.getIntExtra("checkStatus", 0));
        assertEquals(8, ((UpdateInfo) next.getSerializableExtra("subV")).getId());
    }

    @Test
    public void equalVersionFindsNoneAndBadSignatureFails() throws Exception {
        server.addH5(8, "1.0.2", 1, 2, www("v2"));
        // an H5 package already installed: stored codes 1/2 take over the manifest's 1/1
        app.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE).edit()
                .putString("hbridx_update_share_data_maincode", "1")
                .putString("hbridx_update_share_data_subcode", "2").commit();
        // Right secret: first value true and both infos null, since the stored 1/2 equals package
        // 8's codes 1/2. Wrong secret: first value false, both null.
        assertArrayEquals(new Object[]{true, null, null}, check("secret"));
        assertArrayEquals(new Object[]{false, null, null}, check("wrong"));
        // Neither check started an update screen.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void h5PackageReplacesWwwAndReloads() throws Exception {
        server.addH5(8, "1.0.2", 1, 2, www("v2"));
        // The installed pages live under files/hybridx/www; old.html is planted there to show that
        // the package replaces the directory rather than adding to it.
        File hybridx = new File(app.getFilesDir(), "hybridx");
        File old = new File(hybridx, "www/old.html");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        String[] reloaded = new String[1];
        // The reload is announced by a local broadcast; the receiver keeps the versionName it
        // carries, and its arrival ends the wait below.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                reloaded[0] = i.getStringExtra("versionName");
            }
        }, new IntentFilter("org.syvarel.hybridx.action.update"));
        // lastUpdateInfo arrives as a Map here; subCode 2 is package 8's.
        Map<?, ?> sub = (Map<?, ?>) check("secret")[2];
        assertEquals(2, sub.get("subCode"));

        // left before downloading, the update stays pending: the next page resumed shows it again
        Robolectric.buildActivity(UpdateActivity.class, updateScreen()).setup().pause().stop().destroy();
        // Resuming another activity shows the still-pending update again, with checkStatus 2.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = updateScreen();
        assertEquals(2, intent.getIntExtra("checkStatus", 0));
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        // tv_update starts the download and install; the broadcast marks the end.
        controller.get().findViewById(IdRes.tv_update).performClick();
        await(() -> reloaded[0] != null);

        assertEquals("1.0.2", reloaded[0]);
        // www holds only the new page, and both the temp directory and the downloaded 8.zip, named
        // by package id, are gone.
        assertEquals("v2", new String(Files.readAllBytes(new File(hybridx, "www/index.html").toPath())));
        assertFalse(old.exists());
        assertFalse(new File(hybridx, "temp").exists());
        assertFalse(new File(hybridx, "8.zip").exists());
        // The stored sub code now reads "2", so a later check compares against 1/2, as in
        // equalVersionFindsNoneAndBadSignatureFails.
        assertEquals("2", app.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE)
                .getString("hbridx_update_share_data_subcode", ""));
        // The update screen finishes, leaving host as the stack's only entry, and an alert dialog
        // is showing afterwards.
        assertTrue(controller.get().isFinishing());
        assertEquals(host, ActivityStack.getInstance().peek());
        assertEquals(1, ActivityStack.getInstance().size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void apkDownloadAsksForInstallPermissionThenOpensInstaller() throws Exception {
        byte[] apk = "apk bytes".getBytes();
        // Only an APK is offered, so the screen opens with checkStatus 1.
        server.addApk(7, "2.0.0", 2, 1, apk);
        check("secret");
        Intent intent = updateScreen();
        assertEquals(1, intent.getIntExtra("checkStatus", 0));
        // Install permission is withheld at first so the settings branch is taken.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(IdRes.tv_close).getVisibility()); // forced
        shadowOf(activity).getNextStartedActivityForResult(); // the check's own start is listed here too
        // tv_update downloads the APK and then asks for install permission.
        activity.findViewById(IdRes.tv_update).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        // no permission yet: the unknown-sources settings, then the install button
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The unknown-sources settings screen is started for result with request code 2110, and
        // the install button row is shown.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(2110, settings.requestCode);
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.ll_install).getVisibility());

        // After the grant, returning RESULT_OK from settings lets the screen open the installer
        // once the looper has run 100 ms.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        // The installer gets a content Uri from the app's FileProvider authority for
        // files/hybridx/7.apk, named by package id, with the APK MIME type.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.beijinqihuo.android.hybridx.provider", installer.getData().getAuthority());
        assertEquals("/files/hybridx/7.apk", installer.getData().getPath());
        // The downloaded file holds exactly the bytes the stub served.
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "hybridx/7.apk").toPath()));
    }
}
