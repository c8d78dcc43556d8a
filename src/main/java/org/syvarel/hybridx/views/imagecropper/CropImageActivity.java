/*
 * Reads the source Uri and target size from the launching intent, decodes the image, cuts the
 * largest centred region with the target aspect, scales it to exactly that size and saves it as a
 * JPEG in the cache's "crop" folder. onCreate does all the work on the calling thread and finishes
 * at once, while crop only builds the bitmap. Any exception along the way gives result code 204
 * with the source Uri as data; success gives RESULT_OK with a file Uri to the new JPEG.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The plain crop screen: crops the centre of the source to the asked aspect, scales it to the
 * asked size and writes a JPEG to the cache. RESULT_OK gives its Uri; 204 gives the source back.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImageHelper.EXTRA_SOURCE);
        // When the size extras are absent both sides default to 400, so the output is a 400x400
        // square.
        int width = intent.getIntExtra(CropImageHelper.EXTRA_WIDTH, 400);
        int height = intent.getIntExtra(CropImageHelper.EXTRA_HEIGHT, 400);
        try {
            File dir = new File(getCacheDir(), "crop");
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream throws and the 204 path runs.
            dir.mkdirs();
            File out = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
            Bitmap cropped = crop(source, width, height);
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            // The bitmap is freed only after compress has written the file, because a recycled
            // bitmap has no pixels left to encode.
            cropped.recycle();
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (Exception e) {
            Log.e(TAG, "crop failed", e);
            // The caller reads getData either way, so after a failure it gets its own source Uri
            // back and must check the result code to tell the two cases apart.
            setResult(204, new Intent().setData(source));
        }
        finish();
    }

    private Bitmap crop(Uri source, int width, int height) throws Exception {
        Bitmap bitmap;
        try (InputStream is = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(is);
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image: " + source);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // the largest centred part of the source with the asked aspect
        int cw = Math.min(w, (int) ((long) h * width / height));
        int ch = Math.min(h, (int) ((long) w * height / width));
        Bitmap part = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
        Bitmap scaled = Bitmap.createScaledBitmap(part, width, height, true);
        // When the region covers the whole source, Bitmap.createBitmap can return the same object,
        // so the source is recycled only when a separate copy was made.
        if (part != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
