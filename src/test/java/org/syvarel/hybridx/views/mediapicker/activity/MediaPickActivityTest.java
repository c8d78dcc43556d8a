/*
 * Drives the media picker, its preview and the cropper over FakeMediaStore, a ContentProvider
 * registered under the "media" authority that answers from rows the tests insert. setUp resets the
 * store and MediaCache, grants storage permissions and adds three JPEGs 640, 641 and 642 pixels
 * wide, each taken later than the last, so a width names the image. Each activity is built by
 * Robolectric from the intent its caller started for result, and its result is handed back with
 * receiveResult, from preview to picker to page. Page tests read the JSON passed to the page's
 * callback from the WebView's last evaluated script.
 */
package org.syvarel.hybridx.views.mediapicker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.syvarel.hybridx.CameraBridge;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.HybridActivityTest;
import org.syvarel.hybridx.RemoteActivity;
import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.utils.BitmapScaler;
import org.syvarel.hybridx.views.e.e.MediaCache;
import org.syvarel.hybridx.views.imagecropper.CropImageActivity;
import org.syvarel.hybridx.views.media.engine.ImageEngine;
import org.syvarel.hybridx.views.mediapicker.view.HackyViewPager;
import org.syvarel.hybridx.views.picker.MediaPicker;

/** The picker over a media store the test fills: pick and process, the limit, single-select crop. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {

    /** A media store: rows inserted as ContentValues, files opened from their _data path. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Rows of every table in insertion order. The list is static, so every provider instance
         * sees the same rows, including the one UploadTaskTest registers. setUp clears it, and a
         * row's index plus one is its id.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
            row.put("table", uri.getPath());
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                if (uri.getPath().equals(row.getAsString("table"))
                        || uri.equals(ContentUris.withAppendedId(Uri.parse("content://media" + row.get("table")), row.getAsLong("_id")))) {
                    Object[] values = new Object[projection.length];
                    // Columns a row never got come back null; projection must be non-null.
                    for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ids run across all tables, so id minus one indexes rows directly; the file at the
            // row's DATA path is opened read-only.
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every Uri, video ones included, reports image/jpeg.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }

        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A plain activity that starts pickers for result in the picker-only tests.
     */
    private Activity host;
    /**
     * Image Uris in insertion order: index i is img i, 640 + i wide, and index 2 is the newest,
     * shown first in the grid.
     */
    private final List<Uri> images = new ArrayList<>();

    /**
     * FileProvider keeps each authority's roots in a static cache, but every Robolectric test has
     * its own data dir: forget them around these tests (capture makes a FileProvider Uri).
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static map, so it is read with a null target; emptying it makes
        // FileProvider compute its roots again for this test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        // Storage reads and writes are granted up front; refusedStorageClosesThePicker withdraws
        // the read permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both are static and survive between tests, so they are reset before rows are added.
        FakeMediaStore.rows.clear();
        MediaCache.getInstance().reset();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            File file = new File(host.getCacheDir(), "img" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A width of 640 + i makes each image identifiable by width in results, e.g. 642
                // for img2.
                Bitmap.createBitmap(640 + i, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, i == 0 ? "Camera" : "Screenshots");
            // Dates taken rise by 1 ms, so img2 is newest and takes grid position 0, while img0
            // takes position 2.
            values.put(MediaStore.MediaColumns.DATE_TAKEN, 1_700_000_000_000L + i);
            images.add(host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        }
    }

    /** Starts the picker the way the bridges do and waits for its grid. */
    private MediaPickActivity openPicker(int max, boolean edit) throws Exception {
        // Images only, waiting for three cells.
        return openPicker(max, edit, false, 3);
    }

    private MediaPickActivity openPicker(int max, boolean edit, boolean videos, int count) throws Exception {
        // The builder is a singleton, so each call sets the options it depends on; request code
        // 2007.
        MediaPicker.getInstance().setImageEnabled(true).setVideoEnabled(videos).setMaxCount(max)
                .setShowCamera(true).setImageEngine(new ImageEngine(host)).setEditable(edit).start(host, 2007);
        return pickerStartedBy(host, count);
    }

    private static MediaPickActivity pickerStartedBy(Activity from, int count) throws Exception {
        // Takes the intent off the caller's queue, so the picker must be the next activity started
        // for result.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class, intent).setup().get();
        RecyclerView grid = picker.findViewById(IdRes.mediaGrid);
        // Media load reaches the grid through the main looper; up to 200 rounds of 10 ms wait for
        // count cells, and the exact count is then asserted.
        for (int i = 0; i < 200 && grid.getChildCount() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, grid.getChildCount());
        return picker;
    }

    /** Opens a remote page and returns its bridge ("HybridX"). */
    private static RemoteActivity remotePage() {
        // Storage is reported mounted before the page and its bridge are created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("uri", "http://127.0.0.1/page.html");
        return Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    }

    /** Waits for the page's callback script and returns the JSON it passes: cb(true,<json>). */
    private static String awaitCallback(WebView webView, String callback) throws Exception {
        // Up to 3000 rounds of 10 ms, about 30 seconds, checking the last script for a success
        // call.
        for (int i = 0; i < 3000; i++) {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains(callback + "(true,")) {
                // Cuts the JSON between "(true," and ");cb=undefined"; for onPicked the start is
                // the index of onPicked(true, plus 8 + 6 = 14.
                return script.substring(script.indexOf(callback + "(true,") + callback.length() + 6, script.indexOf(");" + callback + "=undefined"));
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no callback: " + shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static View cell(MediaPickActivity picker, int position, int id) {
        RecyclerView grid = picker.findViewById(IdRes.mediaGrid);
        // findViewHolderForAdapterPosition only finds cells currently bound, which the grid wait
        // ensures for the positions used here.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void pageGetsTwoPickedImagesAsProcessedJson() throws Exception {
        RemoteActivity page = remotePage();
        // The WebView the page created, looked up by id.
        WebView webView = page.findViewById(IdRes.webView);
        // The bridge is the object the page registered as its "HybridX" JavaScript interface.
        CameraBridge bridge = (CameraBridge) shadowOf(webView).getJavascriptInterface("HybridX");
        // A multi-select image pick whose processed result goes to onPicked.
        bridge.postAsyncMessage("pick", "{\"mime\":\"image/*\",\"multi\":true,\"level\":2,\"callback\":\"onPicked\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // peek keeps the intent queued for pickerStartedBy, while this copy identifies the page's
        // request in receiveResult.
        Intent started = shadowOf(page).peekNextStartedActivityForResult().intent;
        MediaPickActivity picker = pickerStartedBy(page, 3);
        // Position 0 is img2 and position 2 is img0, because the grid lists the newest first.
        cell(picker, 0, IdRes.mediaCheck).performClick();
        cell(picker, 2, IdRes.mediaCheck).performClick();
        picker.findViewById(IdRes.confirm).performClick();

        // The picker returns its selection as a Uri list under "selected-media-uris".
        ArrayList<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected-media-uris");
        assertEquals(List.of(images.get(2), images.get(0)), uris); // newest first, in the order picked
        // The picker's result is handed to the page, which processes each Uri before calling back.
        shadowOf(page).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JSONArray array = new JSONArray(awaitCallback(webView, "onPicked"));
        assertEquals(2, array.length());
        JSONObject first = array.getJSONObject(0);
        assertEquals(images.get(2).toString(), first.getString("path"));
        // A width of 642 identifies img2; the item also carries its height, a non-zero length and
        // JPEG data URIs for the thumbnail and preview.
        assertEquals(642, first.getInt("width"));
        assertEquals(480, first.getInt("height"));
        assertTrue(first.getLong("length") > 0);
        assertTrue(first.getString("thumbnail").startsWith("data:image/jpeg;base64,"));
        assertTrue(first.getString("preview").startsWith("data:image/jpeg;base64,"));
        assertEquals(images.get(0).toString(), array.getJSONObject(1).getString("path"));
    }

    @Test
    public void scalerStopsAtQualityZeroWhenEvenThatIsTooLarge() {
        // The scaled bitmap is returned even when compression stops at quality zero: 1200×900
        // scaled to width 600 keeps 4:3, so the height is 900 × 600 / 1200 = 450.
        Bitmap scaled = BitmapScaler.scaleAndCompress(Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888), 600, 10);
        assertEquals(600, scaled.getWidth());
        assertEquals(450, scaled.getHeight());
    }

    @Test
    public void localPagePicksThroughPagePick() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HybridActivity page = HybridActivityTest.start("index.html", null);
        // Local pages use the "page" message with a requestCode instead of a callback; multi false
        // makes the picker single-select.
        HybridActivityTest.bridge(page).postAsyncMessage("page", "pick",
                "{\"mime\":\"image/*\",\"multi\":false,\"level\":1,\"requestCode\":31}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(page).peekNextStartedActivityForResult().intent;
        MediaPickActivity picker = pickerStartedBy(page, 3);
        // Single-select: tapping img1's thumbnail opens the preview, whose confirm picks it.
        cell(picker, 1, IdRes.mediaThumb).performClick();
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, open).setup().get();
        preview.findViewById(IdRes.confirm).performClick();
        // Results are passed back by hand, first from preview to picker, then from picker to page.
        shadowOf(picker).receiveResult(open, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(page).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The answer is a script that sets e.requestCode=31 and e.completed=true; it is checked up
        // to 3000 times 10 ms apart, without running the looper.
        for (int i = 0; i < 3000 && !String.valueOf(HybridActivityTest.lastScript(page)).contains("e.requestCode=31;"); i++) {
            Thread.sleep(10);
        }
        String script = HybridActivityTest.lastScript(page);
        assertTrue(script, script.contains("e.requestCode=31;e.completed=true;"));
        // e.extras= is 9 characters; JSONTokener reads the quoted string after it, whose text is
        // the JSON array of picked items.
        String extras = (String) new JSONTokener(script.substring(script.indexOf("e.extras=") + 9)).nextValue();
        JSONObject item = new JSONArray(extras).getJSONObject(0);
        assertEquals(images.get(1).toString(), item.getString("path"));
        // A width of 641 identifies img1.
        assertEquals(641, item.getInt("width"));
    }

    @Test
    public void pageCapturesAndCropsAPhoto() throws Exception {
        // The camera permission lets capture go straight to the camera intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RemoteActivity page = remotePage();
        WebView webView = page.findViewById(IdRes.webView);
        CameraBridge bridge = (CameraBridge) shadowOf(webView).getJavascriptInterface("HybridX");
        String capture = "{\"mime\":\"image/*\",\"edit\":true,\"level\":1,\"callback\":\"onShot\"}";
        // a cancelled shot answers the page too
        bridge.postAsyncMessage("capture", capture);
        shadowOf(Looper.getMainLooper()).idle();
        // The camera intent is taken and answered RESULT_CANCELED with no data.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onShot(false,"));

        bridge.postAsyncMessage("capture", capture);
        shadowOf(Looper.getMainLooper()).idle();
        // The camera is asked to write into the Uri passed as EXTRA_OUTPUT.
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An 800×600 JPEG is written through the content resolver before the camera's RESULT_OK is
        // delivered.
        try (java.io.OutputStream out = page.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);

        // edit true sends the shot on to the cropper before the page is answered.
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
        // Setting the cropper up is enough for it to set a result, which goes back to the page.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(page).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        JSONObject shot = new JSONArray(awaitCallback(webView, "onShot")).getJSONObject(0);
        // The shot reaches the page at 400×400.
        assertEquals(400, shot.getInt("width"));
        assertEquals(400, shot.getInt("height"));
    }

    @Test
    public void pageGetsAPickedVideoWithItsDurationInSeconds() throws Exception {
        // 4096 zero bytes; the length check below compares against this count.
        File file = new File(host.getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(file.toPath(), new byte[4096]);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The duration is in milliseconds: 2500 ms.
        values.put(MediaStore.MediaColumns.DURATION, 2500);
        Uri video = host.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // what the platform's retriever would read from the clip
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        DataSource clip = DataSource.toDataSource("clip");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        // The 1280×720 frame at time 1 is where the thumbnail comes from.
        ShadowMediaMetadataRetriever.addFrame(clip, 1, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        // the clip arrives in parts, as from a pipe: available() sees only the first
        shadowOf(host.getContentResolver()).registerInputStreamSupplier(video, () -> new SequenceInputStream(
                new ByteArrayInputStream(new byte[1024]), new ByteArrayInputStream(new byte[3072])));

        RemoteActivity page = remotePage();
        WebView webView = page.findViewById(IdRes.webView);
        CameraBridge bridge = (CameraBridge) shadowOf(webView).getJavascriptInterface("HybridX");
        // No multi flag and videos only: a single-select picker with one cell.
        bridge.postAsyncMessage("pick", "{\"mime\":\"video/*\",\"callback\":\"onVideo\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(page).peekNextStartedActivityForResult().intent;
        MediaPickActivity picker = pickerStartedBy(page, 1);
        // single-select: a video opens the preview, whose confirm picks the page shown
        cell(picker, 0, IdRes.mediaThumb).performClick();
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, open).setup().get();
        preview.findViewById(IdRes.confirm).performClick();
        shadowOf(picker).receiveResult(open, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(page).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Width and height come from the retriever metadata, and length counts the whole stream.
        JSONObject item = new JSONArray(awaitCallback(webView, "onVideo")).getJSONObject(0);
        assertEquals(video.toString(), item.getString("path"));
        assertEquals(1280, item.getInt("width"));
        assertEquals(720, item.getInt("height"));
        assertEquals(3, item.getInt("duration")); // 2.5 s rounds up
        assertEquals(4096, item.getLong("length"));
        assertTrue(item.getString("thumbnail").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void selectionLimitRefusesOneMore() throws Exception {
        // At most two, no editing.
        MediaPickActivity picker = openPicker(2, false);
        cell(picker, 0, IdRes.mediaCheck).performClick();
        cell(picker, 1, IdRes.mediaCheck).performClick();
        // The third pick is refused with the limit toast, and the confirm text shows picked/max.
        cell(picker, 2, IdRes.mediaCheck).performClick();

        assertEquals(String.format(picker.getString(AppStrings.selectionLimit), 2), ShadowToast.getTextOfLatestToast());
        assertEquals("完成(2/2)", ((android.widget.TextView) picker.findViewById(IdRes.confirm)).getText().toString());
        // unpicking one makes room again
        cell(picker, 0, IdRes.mediaCheck).performClick();
        cell(picker, 2, IdRes.mediaCheck).performClick();
        picker.findViewById(IdRes.confirm).performClick();
        ArrayList<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected-media-uris");
        assertEquals(List.of(images.get(1), images.get(0)), uris);
    }

    @Test
    public void singleSelectWithEditReturnsTheCroppedImage() throws Exception {
        // At most one, with editing: tapping a thumbnail goes straight to the cropper.
        MediaPickActivity picker = openPicker(1, true);
        cell(picker, 1, IdRes.mediaThumb).performClick();

        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper sets RESULT_OK on setup, with no user action.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        ArrayList<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected-media-uris");
        assertEquals(1, uris.size());
        // The returned Uri's path names a file the cropper wrote, and it decodes as 400×400.
        Bitmap cropped = BitmapFactory.decodeFile(uris.get(0).getPath());
        assertEquals(400, cropped.getWidth());
        assertEquals(400, cropped.getHeight());
    }

    @Test
    public void previewPlaysVideoSelectsAndCropsInPlace() throws Exception {
        // A video row with no file, taken later than every image, so it is the first of four
        // cells.
        ContentValues video = new ContentValues();
        video.put(MediaStore.MediaColumns.DATE_TAKEN, 1_800_000_000_000L);
        video.put(MediaStore.MediaColumns.DURATION, 5000);
        Uri videoUri = host.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        // Videos and images together, up to nine, in four cells.
        MediaPickActivity picker = openPicker(9, false, true, 4);
        cell(picker, 0, IdRes.mediaThumb).performClick();
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, open).setup().get();
        TextView title = preview.findViewById(IdRes.title);
        // The title is page/total, and cropping is hidden on a video page.
        assertEquals("1/4", title.getText().toString());
        assertEquals(View.GONE, preview.findViewById(IdRes.cropLayout).getVisibility());

        HackyViewPager pager = preview.findViewById(IdRes.viewPager);
        View play = pager.getChildAt(0).findViewById(IdRes.previewPlay);
        play.performClick();
        Intent view = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(videoUri, view.getData());
        assertEquals("video/*", view.getType());

        // Page index 2 is img1 (the order is video, img2, img1, img0).
        pager.setCurrentItem(2);
        assertEquals("3/4", title.getText().toString());
        // Selecting it makes the confirm show one of nine.
        preview.findViewById(IdRes.selectLayout).performClick();
        assertEquals("完成(1/9)", ((TextView) preview.findViewById(IdRes.confirm)).getText().toString());
        // Cropping in the preview adds a page: the total becomes 5 while the title stays on the
        // third.
        preview.findViewById(IdRes.cropLayout).performClick();
        Intent crop = shadowOf(preview).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper's result goes to the preview, not the picker.
        shadowOf(preview).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        assertEquals("3/5", title.getText().toString());

        preview.findViewById(IdRes.confirm).performClick();
        // The preview's confirm returns to the picker, whose result is img1's Uri.
        shadowOf(picker).receiveResult(open, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        ArrayList<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected-media-uris");
        assertEquals(List.of(images.get(1)), uris);

        // a new video-only picker: the video alone, no crop from this session
        MediaPicker.getInstance().setImageEnabled(false).setVideoEnabled(true).setImageEngine(new ImageEngine(host)).start(host, 2007);
        pickerStartedBy(host, 1);
    }

    @Test
    public void refusedStorageClosesThePicker() {
        // Read storage is denied, so the picker asks for it on setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaPicker.getInstance().setImageEngine(new ImageEngine(host)).start(host, 2007);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class, intent).setup().get();
        String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);

        // The answer is delivered by hand with request code 2 and both entries denied; the picker
        // then toasts, finishes and returns RESULT_CANCELED.
        picker.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(picker.getString(AppStrings.permissionDenied), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
