/*
 * Decodes a Base64 image and writes it into the shared image collection as a PNG, returning false
 * if any step fails.
 */
package com.talsaza.femas.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.OutputStream;

public class Base64BitmapUtil {

    /**
     * 把 base64 图片（可带 data:image/...;base64, 前缀）保存到相册，成功返回 true。
     */
    public static boolean saveImageToGallery(Context context, String base64) {
        if (FmStringUtil.isNullOrEmpty(base64)) {
            return false;
        }
        try {
            // Drops everything up to the first comma, so "data:image/png;base64,AAAA" keeps
            // "AAAA". With no comma, indexOf gives -1 and the whole string is kept.
            byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return false;
            }
            ContentValues values = new ContentValues();
            // The millisecond timestamp gives each save its own name, and the image is re-encoded
            // as PNG whatever format it came in.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                // PNG is lossless, so the quality argument of 100 has no effect. A null stream or
                // a failed compress returns false.
                return out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
