/*
 * Drives the page's "upload" and "pick" messages through a CameraBridge built over a
 * RemoteActivity whose WebView records each script it is asked to evaluate instead of running it,
 * so tests read the callbacks as text. upload() posts a message naming callback "onUp" and
 * progress "onProg", then runs the main looper and polls the recorded scripts until the completion
 * call appears. The tests cover three cases: a 300,000-byte upload from the fake media store to
 * the loopback stub, a pick posted during an upload that leaves the upload's callback in place
 * while progress after destroy() adds nothing, and a missing file that fails without any request.
 */
package org.syvarel.hybridx.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.syvarel.hybridx.CameraBridge;
import org.syvarel.hybridx.RemoteActivity;
import org.syvarel.hybridx.views.mediapicker.activity.MediaPickActivityTest;

import stubs.UploadServer;

/** The page's "upload" goes through CameraBridge and UploadTask to the upload stub, with progress. */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {
    /**
     * Every script the recorded page was asked to evaluate, in order; JUnit makes a fresh instance
     * per test, so it starts empty each time.
     */
    private final List<String> scripts = new ArrayList<>();

    /** The camera bridge of a remote page whose scripts are recorded. */
    private CameraBridge bridgeOfARemotePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("uri", "http://127.0.0.1/page.html");
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
        // Overriding evaluateJavascript keeps scripts out of the WebView entirely: onUp and onProg
        // are only appended to scripts and matched as text, never run.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        activity.addContentView(page, new ViewGroup.LayoutParams(1, 1));
        return new CameraBridge(activity, page, null);
    }

    /** Posts "upload" as the remote page does and returns the callback script. */
    private String upload(JSONObject params) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The message body carries the upload parameters and the two global function names the
        // bridge calls later; both names reappear in the completion script's cleanup suffix.
        bridgeOfARemotePage().postAsyncMessage("upload",
                new JSONObject().put("params", params).put("callback", "onUp").put("progress", "onProg").toString());
        // Completion arrives after work outside the test thread, so each round runs queued
        // main-looper tasks, scans for the completion script and sleeps 10 ms; 1000 rounds give
        // about ten seconds before the AssertionError.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts) {
                // Only the completion call contains "onUp("; progress scripts call onProg and are
                // skipped.
                if (script.contains("onUp(")) return script;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no upload callback");
    }

    @Test
    public void uploadReachesTheStubWithItsFieldsAndProgress() throws Exception {
        // A fixed seed gives the same 300,000 bytes every run; that count is what the final
        // progress and the stored size are checked against.
        byte[] bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");
        Files.write(file.toPath(), bytes);
        // the page passes a content:// Uri from the media store
        Robolectric.setupContentProvider(MediaPickActivityTest.FakeMediaStore.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        try (UploadServer server = new UploadServer()) {
            // As the assertions below check, key names the multipart field the file is sent in,
            // headers reach the request and params arrive as form fields.
            String result = upload(new JSONObject().put("url", server.url("/upload"))
                    .put("headers", new JSONObject().put("X-Token", "t1"))
                    .put("params", new JSONObject().put("orderId", "42"))
                    .put("path", uri.toString()).put("key", "attachment"));

            // The last script is the completion, so the one before it is the final progress call,
            // which must report all 300000 of 300000 bytes.
            assertTrue(scripts.get(scripts.size() - 2), scripts.get(scripts.size() - 2).contains("onProg(300000,300000)"));
            // The response sits between the 11 characters of onUp(true," and the suffix that
            // clears both globals; e.g. onUp(true,"X");onUp=undefined;onProg=undefined; yields X.
            String base64 = result.substring(result.indexOf("onUp(true,\"") + 11, result.indexOf("\");onUp=undefined;onProg=undefined;"));
            // The stub's answer arrives Base64-encoded without line breaks; decoded, it is JSON
            // listing the form fields and the stored files.
            JSONObject body = new JSONObject(new String(Base64.decode(base64, Base64.NO_WRAP), "UTF-8"));
            assertEquals("42", body.getJSONObject("fields").getString("orderId"));
            JSONObject stored = body.getJSONArray("files").getJSONObject(0);
            assertEquals("attachment", stored.getString("field"));
            assertEquals("report.bin", stored.getString("name"));
            assertEquals(300_000, stored.getLong("size"));
            // The stub records each request it received; the first holds the header and the raw
            // bytes of the attachment part.
            UploadServer.Upload upload = server.uploads().get(0);
            assertEquals("t1", upload.headers.get("X-Token"));
            assertArrayEquals(bytes, upload.files.get("attachment").toByteArray());
        }
    }

    @Test
    public void aPickDuringUploadKeepsItsCallbackAndProgressAfterDestroyIsDropped() throws Exception {
        CameraBridge bridge = bridgeOfARemotePage();
        // This upload has neither url nor path; it only needs to be pending when the pick and the
        // result arrive.
        bridge.postAsyncMessage("upload", "{\"params\":{},\"callback\":\"onUp\",\"progress\":\"onProg\"}");
        bridge.postAsyncMessage("pick", "{\"mime\":\"image\",\"callback\":\"onPick\"}");
        // A result for request code 2010 lands in onUp, not onPick: the pick posted after the
        // upload has not taken over the upload's callback.
        bridge.onResult(2010, true, "", "ok");
        // Index 0 shows this is the first script evaluated for this bridge.
        assertTrue(scripts.get(0), scripts.get(0).contains("onUp(true,\"ok\")"));
        bridge.destroy();
        // Progress reported after destroy() produces no script, so the list still holds one entry.
        bridge.onProgress(1, 2);
        assertEquals(1, scripts.size());
    }

    @Test
    public void aMissingFileFailsWithoutPosting() throws Exception {
        try (UploadServer server = new UploadServer()) {
            String result = upload(new JSONObject().put("url", server.url("/upload")).put("path", "file:///no/such/file"));
            assertTrue(result, result.contains("onUp(false,\"\");"));
            assertTrue(server.uploads().isEmpty());
        }
    }
}
