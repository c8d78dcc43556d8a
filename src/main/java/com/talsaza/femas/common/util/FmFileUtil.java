/*
 * File helpers for app-private text storage, external-or-internal file locations, turning a path
 * or file/content URI into a readable File, and MIME lookup by extension; save and read pair up as
 * UTF-8 text under the same file name, and both read and getFileFromUrl buffer whole streams in
 * memory through readBytes.
 */
package com.talsaza.femas.common.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具类
 */
public class FmFileUtil {

    /**
     * 保存文本到应用内部文件(openFileOutput)
     */
    public static boolean save(Context context, String fileName, String data) {
        if (context == null || FmStringUtil.isNullOrEmpty(fileName) || data == null) {
            return false;
        }
        // MODE_PRIVATE replaces any earlier content rather than appending; any write error is
        // printed and reported as false.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 读取应用内部文件, 不存在时返回null
     */
    public static String read(Context context, String fileName) {
        if (context == null || FmStringUtil.isNullOrEmpty(fileName)) {
            return null;
        }
        // Covers both a missing file and a read error: each ends in null.
        try (InputStream in = context.openFileInput(fileName)) {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 应用外部存储目录下的文件
     */
    public static File setExternalFile(Context context, String dirType, String name) {
        File dir = context.getExternalFilesDir(dirType);
        if (dir == null) {
            // Without external storage the file goes under filesDir/dirType instead, so the
            // returned location can differ between devices.
            dir = new File(context.getFilesDir(), dirType);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    /**
     * 由路径或 file:// / content:// 地址得到文件, content 内容复制到缓存目录
     */
    public static File getFileFromUrl(Context context, String url) {
        if (FmStringUtil.isNullOrEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            if ("content".equals(uri.getScheme())) {
                // Content is copied into the cache under its last path segment, overwriting any
                // cached file of that name, and the copy is returned without the isFile check
                // applied below.
                File file = new File(context.getCacheDir(), uri.getLastPathSegment());
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    out.write(readBytes(in));
                }
                return file;
            }
            File file = new File("file".equals(uri.getScheme()) ? uri.getPath() : url);
            return file.isFile() ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (FmStringUtil.isNullOrEmpty(extension)) {
            return null;
        }
        // Lower-casing makes report.PDF look up pdf.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Reads to end of stream into memory and leaves closing to the caller's try-with-resources.
     */
    private static byte[] readBytes(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
