package org.syvarel.hybridx.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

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
import org.robolectric.annotation.Config;
import org.syvarel.hybridx.PageCallback;
import org.syvarel.hybridx.views.mediapicker.activity.MediaPickActivityTest;

import stubs.UploadServer;

/** UploadTask posts the page's file and fields to the upload stub, reporting progress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UploadTaskTest {
    private final List<long[]> progress = new ArrayList<>();
    private String result;

    private void upload(JSONObject params) throws InterruptedException {
        new UploadTask(RuntimeEnvironment.getApplication(), new PageCallback() {
            @Override public void onProgress(long current, long total) { progress.add(new long[]{current, total}); }

            @Override public void onResult(int id, boolean ok, String r, String data) { result = id + ":" + ok + ":" + data; }
        }, 2010).execute(params);
        for (int i = 0; i < 1000 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void uploadReachesTheStubWithItsFieldsAndProgress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        File file = new File(context.getCacheDir(), "report.bin");
        Files.write(file.toPath(), bytes);
        // the page passes a content:// Uri from the media store
        Robolectric.setupContentProvider(MediaPickActivityTest.FakeMediaStore.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        try (UploadServer server = new UploadServer()) {
            upload(new JSONObject().put("url", server.url("/upload"))
                    .put("headers", new JSONObject().put("X-Token", "t1"))
                    .put("params", new JSONObject().put("orderId", "42"))
                    .put("path", uri.toString()).put("key", "attachment"));

            assertTrue(result, result.startsWith("2010:true:"));
            JSONObject body = new JSONObject(new String(Base64.decode(result.substring(10), Base64.NO_WRAP), "UTF-8"));
            assertEquals("42", body.getJSONObject("fields").getString("orderId"));
            JSONObject stored = body.getJSONArray("files").getJSONObject(0);
            assertEquals("attachment", stored.getString("field"));
            assertEquals("report.bin", stored.getString("name"));
            assertEquals(300_000, stored.getLong("size"));
            UploadServer.Upload upload = server.uploads().get(0);
            assertEquals("t1", upload.headers.get("X-Token"));
            assertArrayEquals(bytes, upload.files.get("attachment").toByteArray());
            assertArrayEquals(new long[]{300_000, 300_000}, progress.get(progress.size() - 1));
        }
    }

    @Test
    public void aMissingFileFailsWithoutPosting() throws Exception {
        try (UploadServer server = new UploadServer()) {
            upload(new JSONObject().put("url", server.url("/upload")).put("path", "file:///no/such/file"));
            assertEquals("2010:false:", result);
            assertTrue(server.uploads().isEmpty());
        }
    }
}
