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
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.PageCallback;
import org.syvarel.hybridx.media.ImageProcessTask;
import org.syvarel.hybridx.views.e.e.MediaCache;
import org.syvarel.hybridx.views.imagecropper.CropImageActivity;
import org.syvarel.hybridx.views.media.engine.ImageEngine;
import org.syvarel.hybridx.views.mediapicker.view.HackyViewPager;
import org.syvarel.hybridx.views.picker.MediaPicker;

/** The picker over a media store the test fills: pick and process, the limit, single-select crop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaPickActivityTest {

    /** A media store: rows inserted as ContentValues, files opened from their _data path. */
    public static class FakeMediaStore extends ContentProvider {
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
                    for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }

        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Activity host;
    private final List<Uri> images = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FakeMediaStore.rows.clear();
        MediaCache.getInstance().reset();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            File file = new File(host.getCacheDir(), "img" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(640 + i, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, i == 0 ? "Camera" : "Screenshots");
            values.put(MediaStore.MediaColumns.DATE_TAKEN, 1_700_000_000_000L + i);
            images.add(host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        }
    }

    /** Starts the picker the way the bridges do and waits for its grid. */
    private MediaPickActivity openPicker(int max, boolean edit) throws Exception {
        return openPicker(max, edit, false, 3);
    }

    private MediaPickActivity openPicker(int max, boolean edit, boolean videos, int count) throws Exception {
        MediaPicker.getInstance().setImageEnabled(true).setVideoEnabled(videos).setMaxCount(max)
                .setShowCamera(true).setImageEngine(new ImageEngine(host)).setEditable(edit).start(host, 2007);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class, intent).setup().get();
        RecyclerView grid = picker.findViewById(IdRes.mediaGrid);
        for (int i = 0; i < 200 && grid.getChildCount() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, grid.getChildCount());
        return picker;
    }

    private static View cell(MediaPickActivity picker, int position, int id) {
        RecyclerView grid = picker.findViewById(IdRes.mediaGrid);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void twoPickedImagesComeBackAsProcessedJson() throws Exception {
        MediaPickActivity picker = openPicker(9, false);
        cell(picker, 0, IdRes.mediaCheck).performClick();
        cell(picker, 2, IdRes.mediaCheck).performClick();
        picker.findViewById(IdRes.confirm).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected-media-uris");
        assertEquals(List.of(images.get(2), images.get(0)), uris); // newest first, in the order picked

        String[] json = new String[1];
        new ImageProcessTask(host, new PageCallback() {
            @Override public void onProgress(long current, long total) { }

            @Override public void onResult(int id, boolean ok, String result, String data) {
                json[0] = id + ":" + ok + ":" + data;
            }
        }, 2, 2007).execute(uris.toArray(new Uri[0]));
        for (int i = 0; i < 3000 && json[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(json[0], json[0].startsWith("2007:true:"));
        JSONArray array = new JSONArray(json[0].substring("2007:true:".length()));
        assertEquals(2, array.length());
        JSONObject first = array.getJSONObject(0);
        assertEquals(images.get(2).toString(), first.getString("path"));
        assertEquals(642, first.getInt("width"));
        assertEquals(480, first.getInt("height"));
        assertTrue(first.getLong("length") > 0);
        assertTrue(first.getString("thumbnail").startsWith("data:image/jpeg;base64,"));
        assertTrue(first.getString("preview").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void selectionLimitRefusesOneMore() throws Exception {
        MediaPickActivity picker = openPicker(2, false);
        cell(picker, 0, IdRes.mediaCheck).performClick();
        cell(picker, 1, IdRes.mediaCheck).performClick();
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
        MediaPickActivity picker = openPicker(1, true);
        cell(picker, 1, IdRes.mediaThumb).performClick();

        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        ArrayList<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected-media-uris");
        assertEquals(1, uris.size());
        Bitmap cropped = BitmapFactory.decodeFile(uris.get(0).getPath());
        assertEquals(400, cropped.getWidth());
        assertEquals(400, cropped.getHeight());
    }

    @Test
    public void previewPlaysVideoSelectsAndCropsInPlace() throws Exception {
        ContentValues video = new ContentValues();
        video.put(MediaStore.MediaColumns.DATE_TAKEN, 1_800_000_000_000L);
        video.put(MediaStore.MediaColumns.DURATION, 5000);
        Uri videoUri = host.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        MediaPickActivity picker = openPicker(9, false, true, 4);
        cell(picker, 0, IdRes.mediaThumb).performClick();
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, open).setup().get();
        TextView title = preview.findViewById(IdRes.title);
        assertEquals("1/4", title.getText().toString());
        assertEquals(View.GONE, preview.findViewById(IdRes.cropLayout).getVisibility());

        HackyViewPager pager = preview.findViewById(IdRes.viewPager);
        View play = pager.getChildAt(0).findViewById(IdRes.previewPlay);
        play.performClick();
        Intent view = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(videoUri, view.getData());
        assertEquals("video/*", view.getType());

        pager.setCurrentItem(2);
        assertEquals("3/4", title.getText().toString());
        preview.findViewById(IdRes.selectLayout).performClick();
        assertEquals("完成(1/9)", ((TextView) preview.findViewById(IdRes.confirm)).getText().toString());
        preview.findViewById(IdRes.cropLayout).performClick();
        Intent crop = shadowOf(preview).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(preview).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        assertEquals("3/5", title.getText().toString());

        preview.findViewById(IdRes.confirm).performClick();
        shadowOf(picker).receiveResult(open, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        ArrayList<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected-media-uris");
        assertEquals(List.of(images.get(1)), uris);
    }
}
