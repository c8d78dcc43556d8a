package org.syvarel.hybridx.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * 操作内部存储文件、创建相机媒体文件的工具类。
 */
@SuppressWarnings("unused")
public class FileUtil
{
    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * 将新字符串追加到内部存储中的现有文件。
     *
     * @param context 安卓环境的上下文。
     * @param filename 要更新的文件的名称。如果存在，将以追加模式打开该文件，否则将创建一个新文件。
     * @param string 要追加的新内容。
     * @return 如果操作成功完成，则为 <code> True </code>。
     */
    public static boolean appendFile(Context context, String filename, String string) {
        // Any null argument or a blank filename returns false without touching storage.
        return context != null
                && filename != null && !filename.trim().isEmpty()
                && string != null
                && writeFile(context, filename, string, Context.MODE_APPEND);
    }

    /**
     * 从内部存储读取文件内容的实用程序函数。
     *
     * @param context 安卓环境的上下文。
     * @param filename 要打开用于读取的文件的名称。
     * @return 文件中已读取的内容（各行不含换行符）。
     */
    public static String readFile(Context context, String filename) {
        // Returns "" for invalid arguments. It also returns "" when the file is missing or cannot
        // be opened, because that exception is only logged.
        if (context == null
                || filename == null || filename.trim().isEmpty()) {
            return "";
        }

        // Read the full contents of the file, appending the string.
        StringBuilder builder = new StringBuilder();

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader sr = null;

        try {
            // Open the file for reading and read the full contents.
            fis = context.openFileInput(filename);
            isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            sr = new BufferedReader(isr);

            // readLine strips line separators and none are added back, so "a\nb" reads as "ab". A
            // failure in the middle of reading returns what was read so far.
            for (String line; (line = sr.readLine()) != null; ) {
                builder.append(line);
            }
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        finally {
            try {
                // Close the open streams.
                if (sr != null) sr.close();
                if (isr != null) isr.close();
                if (fis != null) fis.close();
            }
            catch (Exception cl) {
                Log.e(TAG, Log.getStackTraceString(cl));
            }
        }
        return builder.toString();
    }

    /**
     * 从内部文件存储中删除文件的实用程序函数。
     *
     * @param context 安卓环境的上下文。
     * @param filename 要删除的文件的名称。
     * @return 如果操作成功完成，则为 <code> True </code>。
     */
    public static boolean removeFile(Context context, String filename) {
        // deleteFile returns false when the file does not exist.
        return context != null
                && filename != null && !filename.trim().isEmpty()
                && context.deleteFile(filename);
    }

    /**
     * 将数据保存到内部存储中的文件的实用程序功能。
     *
     * @param context 安卓环境的上下文。
     * @param filename 要创建或覆盖的文件的名称。
     * @param string 要保存到文件的新内容。
     * @return 如果操作成功完成，则为 <code> True </code>。
     */
    public static boolean saveFile(Context context, String filename, String string) {
        // MODE_PRIVATE truncates an existing file, whereas appendFile passes MODE_APPEND to keep
        // the existing content.
        return context != null
                && filename != null && !filename.trim().isEmpty()
                && string != null
                && writeFile(context, filename, string, Context.MODE_PRIVATE);
    }

    /**
     * 用于写入文件操作的公共方法。
     *
     * @param context 安卓环境的上下文。
     * @param filename 要创建或覆盖的文件的名称。
     * @param string 要保存到文件的新内容。
     * @param mode 文件访问模式，以覆盖或追加内容。
     * @return 如果操作成功完成，则为 <code> True </code>。
     */
    private static boolean writeFile(Context context, String filename, String string, int mode) {
        // The public callers already check context; this repeats the check for direct use.
        if (context == null) {
            return false;
        }

        boolean rst = false;

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = context.openFileOutput(filename, mode);
            osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            osw.write(string);
            osw.flush();
            // The result becomes true only after the write and flush succeed. An error while
            // closing afterwards is logged and does not change the result.
            rst = true;
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        finally {
            // Close the open streams.
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
            catch (Exception cl) {
                Log.e(TAG, Log.getStackTraceString(cl));
            }
        }
        return rst;
    }

    /** New media files for the camera, handed out as FileProvider URIs (EXTRA_OUTPUT). */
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
