/*
 * Copies an input stream into a file under a base directory, creating missing parent directories
 * first; the stream is closed both when mkdirs fails and, through try-with-resources, after
 * copying or a write error.
 */
package com.talsaza.femas.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    /**
     * 把输入流写到 dir/relPath，按需创建上级目录；结束后关闭输入流。
     */
    public static void writeInternalFile(InputStream is, File dir, String relPath) throws IOException {
        File file = new File(dir, relPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            is.close();
            throw new IOException("mkdirs failed: " + parent);
        }
        // Assigning is to a resource variable makes try-with-resources close it; an existing file
        // at the target is overwritten, copied in 8 KB chunks.
        try (InputStream in = is; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
