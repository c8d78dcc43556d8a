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
import org.syvarel.hybridx.HybridLifecycleCallbacks;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.update.download.DownloadService;
import org.syvarel.hybridx.update.model.UpdateInfo;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateTest {
    private Application app;
    private UpdateServer server;
    private final Object[] result = new Object[3];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new UpdateServer("key", "secret");
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        while (ActivityStack.getInstance().size() > 0) {
            ActivityStack.getInstance().pop();
        }
    }

    /** Runs UpdateManager's check against the stub (manifest codes 1/1) and returns the started update screen, if any. */
    private Intent check(String secret) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        UpdateManager.getInstance().init(app, server.baseUrl() + "/api", "key", secret, false);
        UpdateManager.getInstance().checkUpdate((success, main, sub) -> {
            result[0] = success;
            result[1] = main;
            result[2] = sub;
            latch.countDown();
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        Thread.sleep(200); // the screen is started right after the callback, on the same thread
        return shadowOf(app).getNextStartedActivity();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static File www(String page) throws Exception {
        File dir = Files.createTempDirectory("www").toFile();
        Files.write(new File(dir, "index.html").toPath(), page.getBytes());
        return dir;
    }

    @Test
    public void checkFindsNewerMainAndSubAndCancellingMainOffersSub() throws Exception {
        server.addApk(7, "2.0.0", 2, 0, new byte[100]);
        server.addH5(8, "1.0.2", 1, 2, www("v2"));
        server.addH5(9, "0.9.9", 0, 9, www("old main"));
        Intent intent = check("secret");
        assertEquals(true, result[0]);
        UpdateInfo main = (UpdateInfo) result[1];
        UpdateInfo sub = (UpdateInfo) result[2];
        assertEquals(2, main.getMainCode());
        assertEquals(0, main.getType());
        assertEquals(100, main.getRelease().getPkg().getSize());
        assertEquals(8, sub.getRelease().getPkg().getId());
        assertEquals(1, sub.getType());
        assertEquals(3, intent.getIntExtra("checkStatus", 0));

        // cancelling the main update closes the screen and offers the H5 package alone
        Activity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        activity.findViewById(IdRes.tv_close).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(app).getNextStartedActivity();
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
        assertNull(check("secret"));
        assertEquals(true, result[0]);
        assertNull(result[1]);
        assertNull(result[2]);

        assertNull(check("wrong"));
        assertEquals(false, result[0]);
    }

    @Test
    public void h5PackageReplacesWwwAndReloads() throws Exception {
        server.addH5(8, "1.0.2", 1, 2, www("v2"));
        File hybridx = new File(app.getFilesDir(), "hybridx");
        File old = new File(hybridx, "www/old.html");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        app.registerActivityLifecycleCallbacks(new HybridLifecycleCallbacks()); // as HybridX.init does
        String[] reloaded = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                reloaded[0] = i.getStringExtra("versionName");
            }
        }, new IntentFilter("org.syvarel.hybridx.action.update"));

        // left before downloading, the update stays pending: the next page resumed shows it again
        Robolectric.buildActivity(UpdateActivity.class, check("secret")).setup().pause().stop().destroy();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("checkStatus", 0));
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        controller.get().findViewById(IdRes.tv_update).performClick();
        await(() -> reloaded[0] != null);

        assertEquals("1.0.2", reloaded[0]);
        assertEquals("v2", new String(Files.readAllBytes(new File(hybridx, "www/index.html").toPath())));
        assertFalse(old.exists());
        assertFalse(new File(hybridx, "temp").exists());
        assertFalse(new File(hybridx, "8.zip").exists());
        assertEquals("2", app.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE)
                .getString("hbridx_update_share_data_subcode", ""));
        assertTrue(controller.get().isFinishing());
        assertEquals(1, ActivityStack.getInstance().size());
        assertEquals(host, ActivityStack.getInstance().peek());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void apkDownloadAsksForInstallPermissionThenOpensInstaller() throws Exception {
        byte[] apk = "apk bytes".getBytes();
        server.addApk(7, "2.0.0", 2, 1, apk);
        Intent intent = check("secret");
        assertEquals(1, intent.getIntExtra("checkStatus", 0));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(IdRes.tv_close).getVisibility()); // forced
        shadowOf(activity).getNextStartedActivityForResult(); // the check's own start is listed here too
        activity.findViewById(IdRes.tv_update).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        // no permission yet: the unknown-sources settings, then the install button
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(2110, settings.requestCode);
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.ll_install).getVisibility());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.beijinqihuo.android.hybridx.provider", installer.getData().getAuthority());
        assertEquals("/files/hybridx/7.apk", installer.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "hybridx/7.apk").toPath()));
    }
}
