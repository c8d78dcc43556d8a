/*
 * Turns a Uri into a readable file path, and copies or deletes files and directory trees.
 * getPathFromUri and saveCopy both end in copyUri, which opens the content stream and hands it to
 * copyStream. copyDir reaches copyStream through openFile for each regular file. Failures are
 * logged and reported as null or false rather than thrown.
 */
package org.syvarel.hybridx.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 临时文件工具类：Uri 与文件路径的转换、文件和目录的复制与删除。
 */
public class TempFileUtils
{
    private static final String TAG = TempFileUtils.class.getSimpleName();

    /**
     * 取得 Uri 对应的、已存在的文件路径。content:// 先查 MediaStore 的 _data 列，
     * 查不到或文件不可读时复制一份到缓存目录。
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // A file Uri already names a path, so its path is returned as is, without checking that
        // the file exists.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other scheme, such as http, yields null; only content Uris go on to the query and
        // copy.
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The column index is checked because a provider may leave _data out of its result. A
            // missing column, an empty cursor or a query exception all fall through to copying.
            if (c != null && c.moveToFirst() && c.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0) {
                String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                // A recorded path is used only when it is readable now; otherwise the content is
                // copied.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getPathFromUri: ", e);
        }
        // File.getName keeps only the last name part, so a segment like "primary:DCIM/a.jpg"
        // becomes "a.jpg". Without a segment the name ends in "_".
        String name = uri.getLastPathSegment() == null ? "" : new File(uri.getLastPathSegment()).getName();
        // The millisecond prefix keeps repeated copies of the same name apart.
        File file = new File(context.getCacheDir(), "temp_" + System.currentTimeMillis() + "_" + name);
        return copyUri(context, uri, file) ? file.getAbsolutePath() : null;
    }

    /**
     * 同 {@link #getPathFromUri(Context, Uri)}。
     */
    public static String getFilePath(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    /**
     * 删除 Uri 指向的临时文件（拍照或录像取消时）。
     */
    public static void delete(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        try {
            // A file Uri deletes only a regular file at that path. Other schemes go to the
            // provider's delete, and its failures, such as a SecurityException, are logged.
            if ("file".equals(uri.getScheme())) {
                deleteFile(uri.getPath());
            } else {
                context.getContentResolver().delete(uri, null, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "delete: ", e);
        }
    }

    /**
     * 将 Uri 的内容另存一份到应用的图片目录。
     */
    public static void saveCopy(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        // The external pictures directory is null when external storage is unavailable, so
        // internal files are used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Each call writes a new copy_<millis>.jpg, and a failed copy is only logged.
        copyUri(context, uri, new File(dir, "copy_" + System.currentTimeMillis() + ".jpg"));
    }

    /**
     * 递归删除目录及其内容。
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        // Children are removed depth-first before the directory itself. listFiles is null for a
        // plain file, so a file ends the recursion and is deleted directly.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Only this delete decides the result: if any child remained, the directory is not empty
        // and this returns false.
        return dir.delete();
    }

    /**
     * 删除单个文件。
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Gives false for a directory or a missing path, as well as for a failed delete.
        return file.isFile() && file.delete();
    }

    /**
     * 递归复制目录 src 的内容到 dst。
     */
    public static boolean copyDir(String src, String dst) {
        File from = new File(src);
        File to = new File(dst);
        // The destination is created with its parents when missing, and a source that is not a
        // directory fails at once.
        if (!from.isDirectory() || (!to.isDirectory() && !to.mkdirs())) {
            return false;
        }
        File[] children = from.listFiles();
        if (children == null) {
            return false;
        }
        // Copying stops at the first failed child and leaves what was already copied in place.
        for (File child : children) {
            File target = new File(to, child.getName());
            boolean ok = child.isDirectory()
                    ? copyDir(child.getPath(), target.getPath())
                    : copyStream(openFile(child), target);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static InputStream openFile(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            Log.w(TAG, "openFile: ", e);
            return null;
        }
    }

    private static boolean copyUri(Context context, Uri uri, File target) {
        try {
            // openInputStream can throw, for example FileNotFoundException or SecurityException;
            // both become false.
            return copyStream(context.getContentResolver().openInputStream(uri), target);
        } catch (Exception e) {
            Log.w(TAG, "copyUri: ", e);
            return false;
        }
    }

    private static boolean copyStream(InputStream in, File target) {
        if (in == null) {
            return false;
        }
        // copyStream owns the stream it is given. Past the null check it closes the stream on
        // every path, even when the target file cannot be opened.
        try (InputStream is = in; OutputStream os = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            // Reads up to 8192 bytes at a time and writes only the n bytes read, until read
            // returns -1 at end of stream.
            for (int n; (n = is.read(buf)) != -1; ) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "copyStream: ", e);
            return false;
        }
    }
}
