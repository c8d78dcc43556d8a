package org.syvarel.hybridx.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** New media files for the camera, handed out as FileProvider URIs (EXTRA_OUTPUT). */
public final class FileUtils2 {

    public static Uri createImageUri(Context context, String subDir) {
        return createImageUri(context, subDir, false);
    }

    public static Uri createImageUri(Context context, String subDir, boolean inCache) {
        return createUri(context, subDir, inCache, "IMG_", ".jpg");
    }

    public static Uri createVideoUri(Context context, String subDir) {
        return createUri(context, subDir, false, "VID_", ".mp4");
    }

    private static Uri createUri(Context context, String subDir, boolean inCache, String prefix, String suffix) {
        File base = inCache ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), subDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, prefix + System.currentTimeMillis() + suffix);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".hybridx.provider", file);
    }
}
