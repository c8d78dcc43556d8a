/*
 * Static helpers that put asset and archive contents on disk. readAssetText reads an asset into a
 * string. copyAssetsDir walks an asset tree recursively through AssetManager.list and writes each
 * leaf file under a target root. unzip extracts an archive into the same directory that holds it,
 * and checks every entry with isInsideDir so that nothing is written outside that directory.
 * Errors are printed rather than thrown: the reader returns whatever text it already has, and the
 * copy and unzip methods return false.
 */
package app.socket;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.talsaza.femas.common.util.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil2 {

    private static final String TAG = "d";

    public static String readAssetText(Context context, String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = context.getAssets().open(fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // A newline is appended after every line, so the result always ends with one, even
            // when the asset does not. On an exception, the text read so far is returned, which
            // may be empty.
            while ((line = in.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            in.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static boolean copyAssetsDir(Context context, String path, String toPath) {
        try {
            AssetManager assetManager = context.getAssets();
            // list gives an empty array for a plain file, and that is how files are told apart
            // from directories. An empty directory therefore also takes the file branch, where
            // open fails and the method returns false.
            String[] list = assetManager.list(path);
            if (list.length > 0) {// 如果是目录
                // The full asset path is kept under the root. For example, path "web/css" with
                // toPath "/data/x" creates "/data/x/web/css".
                File file = new File(toPath + File.separator + path);
                boolean isSuccess = false;
                if (!file.exists()) {
                    isSuccess = file.mkdirs();
                    if (!isSuccess) {
                        return false;
                    }
                }
                for (String s : list) {
                    // toPath stays the same at every level, because the child path carries the
                    // nesting. The first failing child ends the walk with false, and files already
                    // copied are left in place.
                    if (!copyAssetsDir(context, path + File.separator + s, toPath)) {
                        return false;
                    }
                }
            } else {
                InputStream is = assetManager.open(path);
                FileHelper.writeInternalFile(is, new File(toPath), path);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The archive is read from filePath/zipName and unpacked into filePath. Escaping entries and
     * failed directory creation return false at once, leaving earlier entries on disk. An
     * exception while writing one file is only printed, and extraction moves on to the next entry.
     */
    public static boolean unzip(String filePath, String zipName) {
        File savePathDir = new File(filePath);
        if (!savePathDir.exists()) {
            boolean isSuccess = savePathDir.mkdirs();
            if (!isSuccess) {
                return false;
            }
        }
        if (!savePathDir.isDirectory()) {
            return false;
        }
        boolean success = false;
        try (FileInputStream fis = new FileInputStream(filePath + File.separator + zipName);
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry zipEntry = null;
            boolean createSuccess = true;
            while ((zipEntry = zin.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    File target = new File(filePath + File.separator + zipEntry.getName());
                    // An entry such as "../x" resolves outside savePathDir, so the whole
                    // extraction stops here.
                    if (!isInsideDir(savePathDir, target)) {
                        return false;
                    }
                    if (!target.exists()) {
                        createSuccess = target.mkdirs();
                        if (!createSuccess) {
                            return false;
                        }
                    }
                } else {
                    try {
                        int BUFFER_SIZE = 4 * 1024;
                        int count = 0;
                        byte[] data = new byte[BUFFER_SIZE];
                        File unzipFile = new File(filePath + File.separator + zipEntry.getName());
                        if (!isInsideDir(savePathDir, unzipFile)) {
                            return false;
                        }
                        if (unzipFile.getParent() == null) {
                            return false;
                        }
                        File parentDirectory = new File(unzipFile.getParent());
                        if (!parentDirectory.exists()) {
                            createSuccess = parentDirectory.mkdirs();
                            if (!createSuccess) {
                                return false;
                            }
                        }
                        FileOutputStream fos = new FileOutputStream(unzipFile);
                        try (BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE)) {
                            // read returns -1 at the end of the current entry, not at the end of
                            // the archive, so this loop copies exactly one entry in 4096-byte
                            // chunks.
                            while ((count = zin.read(data, 0, BUFFER_SIZE)) != -1) {
                                dest.write(data, 0, count);
                            }
                            dest.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after getNextEntry returns null, meaning every entry was visited.
            success = true;
            Log.i(TAG, "unzip success ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Canonical paths resolve "." and ".." before comparing. The appended separator keeps a
     * sibling such as "/data/app2" from matching base "/data/app", while the base directory itself
     * counts as inside.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

}
