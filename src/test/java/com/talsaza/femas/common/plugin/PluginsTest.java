/*
 * Each plugin is driven as a page would drive it: run builds an execute message with the class
 * name under the plugin package, an action code, params and the callback name cb. Plugins answer
 * by evaluating scripts on the Page WebView, which only records them. await polls that list while
 * idling the main looper, so answers posted from worker threads are seen. The bridge's plugin map
 * and the plugins' private fields are read by reflection, and the shared MockWebServer is shut
 * down after each test.
 */
package com.talsaza.femas.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talsaza.femas.common.api.impl.CXHybridJsBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.UploadServer;

/** The page runs each femas plugin by class name through the bridge's execute (postSyncMessage). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PluginsTest {
    /** The page's WebView: keeps every script the plugins ask it to run. */
    static class Page extends WebView {
        /**
         * Copy-on-write, because plugins may add scripts from worker threads while await is
         * iterating.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    private Activity activity;
    private Page page;
    private CXHybridJsBridge bridge;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // A new activity, page and bridge are built for each test, so no plugin instance carries
        // over between tests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page(activity);
        activity.setContentView(page);
        bridge = new CXHybridJsBridge(activity, page);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void run(String plugin, String action, String params) throws Exception {
        JSONObject call = new JSONObject().put("className", "com.talsaza.femas.common.plugin." + plugin)
                .put("action", action).put("params", params).put("callback", "cb");
        bridge.postSyncMessage("execute", call.toString());
    }

    /** Waits (bounded) for the page callback holding text; returns its script. */
    private String await(String text) throws Exception {
        // Up to 500 rounds of idle plus a 20 ms sleep, about ten seconds, so background work that
        // posts to the main looper gets time to land.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : page.scripts) if (s.contains(text)) return s;
            Thread.sleep(20);
        }
        // fail throws, so the return after it is never reached.
        fail("no callback with " + text + " in " + page.scripts);
        return null;
    }

    private void grant(String... permissions) {
        // Permissions are granted on the application, which the activity's permission checks
        // consult.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void unknownPluginAnswersNotFound() throws Exception {
        run("NoSuchPlugin", "1001", "");
        // The error names the full class name the message asked for.
        await("cb(false,'Plugin: com.talsaza.femas.common.plugin.NoSuchPlugin not found')");
    }

    @Test
    public void audioRecordsThenStopsAndUploads() throws Exception {
        run("AudioPlugin", "1001", "");
        // Without the record and storage permissions, the start action 1001 answers with a
        // permission error.
        await("cb(false,'暂无权限')");
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        run("AudioPlugin", "1001", "");
        await("cb(true,'开始录音')");
        // the microphone's recording lands where the recorder was told to write it
        Field field = AudioPlugin.class.getDeclaredField("recordPath");
        field.setAccessible(true);
        // The recording path is read from the plugin instance the bridge kept after the successful
        // start. Writing 3000 bytes there gives the stop action a file to upload.
        Object plugin = pluginOf("AudioPlugin");
        File recorded = new File((String) field.get(plugin));
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[3000]);
        }
        // The stop action 1002 with isUpload set and an empty uploadUrl must fail before any
        // upload.
        run("AudioPlugin", "1002", "{\"isUpload\":true,\"uploadUrl\":\"\"}");
        await("cb(false,'上传地址为空')");
        try (UploadServer upload = new UploadServer()) {
            run("AudioPlugin", "1002", "{\"isUpload\":true,\"uploadUrl\":\"" + upload.url("/femas/file") + "\"}");
            String js = await("errorCode");
            // On success the page gets JSON with errorCode 0 and a data URL under the server's
            // /stored/0/ path ending in the recording's file name, and the server saw 3000 bytes
            // in the file part.
            assertTrue(js, js.contains("cb(true,'{\"errorCode\":\"0\",\"data\":\"" + upload.url("/stored/0/")));
            assertTrue(js, js.contains(recorded.getName()));
            assertEquals(3000, upload.uploads().get(0).files.get("file").size());
        }
    }

    /** A device's recorder: start fails while the microphone is busy; stop fails before any audio came. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates the shadow itself; the test turns it on only around
         * the one start that must fail.
         */
        static boolean busy;

        @Implementation
        protected void start() {
            if (busy) throw new RuntimeException("start failed.");
            super.start();
        }

        @Implementation
        protected void stop() {
            // Every stop throws, so each stop in the test goes through the failure branch.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void audioRecorderIsReleasedWhenStopOrStartFailsAndOnDestroy() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Field field = AudioPlugin.class.getDeclaredField("recorder");
        field.setAccessible(true);
        run("AudioPlugin", "1001", "");
        MediaRecorder recorder = (MediaRecorder) field.get(pluginOf("AudioPlugin"));
        // Stopping right after start hits the throwing stop, and the recorder must still end up
        // released.
        run("AudioPlugin", "1002", "{}"); // stopped at once
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // busy is reset right after the run call, so only that start fails and the next one
        // succeeds.
        DeviceRecorder.busy = true;
        run("AudioPlugin", "1001", "");
        DeviceRecorder.busy = false;
        await("cb(false,'录音失败')");
        // After a failed start the plugin's recorder field is null.
        assertNull(field.get(pluginOf("AudioPlugin")));
        run("AudioPlugin", "1001", "");
        recorder = (MediaRecorder) field.get(pluginOf("AudioPlugin"));
        // Destroying the bridge must release the recorder of a recording that is still running.
        bridge.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    private Object pluginOf(String name) throws Exception {
        // The bridge keys its plugin instances by full class name.
        Field plugins = CXHybridJsBridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        return ((java.util.Map<?, ?>) plugins.get(bridge)).get("com.talsaza.femas.common.plugin." + name);
    }

    @Test
    public void authenSignsWithSaltAndGetsNoLicence() throws Exception {
        run("AuthenPlugin", "1001", "abc");
        // The same salted MD5 check as in the activity test, here for params abc.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("abcSALT_PLACEHOLDER".getBytes("UTF-8"));
        await("cb(true,'" + String.format("%032x", new BigInteger(1, md5)) + "')");
        // Action 1003 answers with a license field, empty in this setup, and a deviceId that must
        // not be empty.
        run("AuthenPlugin", "1003", "{\"company\":\"c\",\"date\":\"20260101\"}");
        String js = await("license");
        assertTrue(js, js.contains("\"license\":\"\"}"));
        assertFalse(js, js.contains("\"deviceId\":\"\""));
    }

    @Test
    public void httpPostsFormAndGets() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"msg\":\"ok\"}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":7}"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
        server.start();
        String base = server.url("/api").toString();
        // Action 1001 posts params as a form, with numbers sent as their JSON text (2, 560.5); the
        // path is joined onto the base path, and header entries become request headers.
        run("HttpPlugin", "1001", "{\"url\":\"" + base + "\",\"path\":\"/order\",\"params\":{\"a\":\"1\",\"volume\":2,\"price\":560.5},\"header\":{\"x-k\":\"v\"}}");
        await("cb(true,'{\\\"msg\\\":\\\"ok\\\"}')");
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("/api/order", post.getPath());
        assertEquals(Set.of("a=1", "volume=2", "price=560.5"), Set.of(post.getBody().readUtf8().split("&")));
        assertEquals("v", post.getHeader("x-k"));
        // no header given; a JSON error body still counts as an answer
        run("HttpPlugin", "1002", "{\"url\":\"" + base + "\",\"path\":\"q\"}");
        await("cb(true,'{\"code\":7}')");
        // The GET action 1002 appends a numeric query to a path that has none.
        assertTrue(server.takeRequest().getPath().matches("/api/q\\?\\d+"));
        // When the path already has a query, the number follows an ampersand, and a 404 with a
        // body that is not JSON answers false with that body text.
        run("HttpPlugin", "1002", "{\"url\":\"" + base + "\",\"path\":\"q?code=cu2409\"}");
        await("cb(false,'gone')");
        assertTrue(server.takeRequest().getPath().matches("/api/q\\?code=cu2409&\\d+"));
    }

    @Test
    public void mediaPlaysVibratesAndStops() throws Exception {
        // Every media source reports a 300 ms duration and no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Action 1002 vibrates for time seconds, so 2 gives 2000 ms; 1003 plays the default tone
        // with a 1000 ms vibration; 1004 stops both and clears the player.
        run("MediaPlugin", "1002", "{\"time\":\"2\"}");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());
        run("MediaPlugin", "1003", "{}");
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        // The player is a static field of FmMediaUtil, so it is read with a null target.
        Field player = com.talsaza.femas.common.util.FmMediaUtil.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertNotNull("the default tone plays", player.get(null));
        assertTrue(((android.media.MediaPlayer) player.get(null)).isPlaying());
        run("MediaPlugin", "1004", "");
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(null, player.get(null));
    }

    @Test
    public void systemDownloadsApkWithProgressThenInstalls() throws Exception {
        // FileProvider keeps each authority's roots in a static cache; Robolectric gives every test new dirs
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[10000])));
        server.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // a tap, not a repeat
        // Action 1001 takes the download URL as the raw params string, not as JSON.
        run("SystemPlugin", "1001", server.url("/app.apk").toString());
        await("cb(true,'100')");
        // The first script must be a one- or two-digit progress value, so progress is reported
        // before the final 100.
        assertTrue(page.scripts.get(0), page.scripts.get(0).matches(".*cb\\(true,'\\d{1,2}'\\).*")); // progress first
        Intent install = null;
        // The install activity starts on a later main-looper turn after the download, so the loop
        // polls up to 100 times, about two seconds.
        for (int i = 0; i < 100 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is written to the app's external Download directory, named after the package,
        // with all 10000 served bytes.
        assertEquals(10000, new File(activity.getExternalFilesDir("Download"), activity.getPackageName() + ".apk").length());
    }

    @Test
    public void systemBlocksScreenshotsAndGivesDeviceInfo() throws Exception {
        // Action 1005 with true sets FLAG_SECURE on the window, which blocks screenshots, and
        // false clears it.
        run("SystemPlugin", "1005", "true");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        run("SystemPlugin", "1005", "false");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        activity.setTitle("交易");
        run("SystemPlugin", "1012", "");
        // The regex strips the callback wrapper from both ends so the JSON answer can be parsed;
        // it carries the activity title and its local class name.
        JSONObject info = new JSONObject(await("screenName").replaceAll("^.*cb\\(true,'|'\\);}}\\)\\(\\);$", ""));
        assertEquals("交易", info.getString("title"));
        assertEquals(activity.getLocalClassName(), info.getString("screenName"));
    }

    @Test
    public void tradeTimerIsSetForItsMinutesAndClearedOnDestroy() throws Exception {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Drains earlier main-looper work first, so the next scheduled task is the timer.
        looper.idle();
        // Action 1001 with 2 minutes schedules a task at now plus 2 × 60000 = 120000 ms.
        run("TradePlugin", "1001", "2");
        assertEquals(android.os.SystemClock.uptimeMillis() + 120000, looper.getNextScheduledTaskTime().toMillis());
        // Destroying the bridge removes the timer, leaving nothing scheduled, which the looper
        // reports as Duration.ZERO.
        bridge.destroy();
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void uploadSendsEveryFileWithProgress() throws Exception {
        run("UploadPlugin", "1001", "{\"url\":\"\"}");
        // Params without uploadUrl or fileList answer with the parameter error.
        await("cb(false,'参数错误或不完整')");
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File a = new File(activity.getCacheDir(), "a.png"), b = new File(activity.getCacheDir(), "b.txt");
        try (FileOutputStream out = new FileOutputStream(a)) { out.write(new byte[5000]); }
        try (FileOutputStream out = new FileOutputStream(b)) { out.write("hello".getBytes()); }
        try (UploadServer upload = new UploadServer()) {
            // no path exists: nothing to send, and the page hears so
            run("UploadPlugin", "1001", "{\"uploadUrl\":\"" + upload.url("/femas/files") + "\",\"fileList\":[{\"filePath\":\"/no/such.png\"}]}");
            await("cb(false,'上传失败，请稍后再试')");
            run("UploadPlugin", "1001", "{\"uploadUrl\":\"" + upload.url("/femas/files") + "\",\"fileList\":["
                    + "{\"filePath\":\"" + a + "\",\"fileType\":\"image\"},{\"filePath\":\"file://" + b + "\",\"fileName\":\"note.txt\"}]}");
            String js = await("errorCode");
            assertTrue(js, js.contains("a.png") && js.contains("note.txt"));
            // Progress scripts carry the curSize and totalSize fields.
            String progress = await("curSize");
            assertTrue(progress, progress.contains("\"totalSize\":"));
        }
    }
}
