package org.syvarel.hybridx.utils;

import java.util.Locale;

/**
 * 文件大小的显示格式。
 */
public class FileSizeUtils
{
    /**
     * 字节数转为 B、KB、MB、GB 表示，如 1536 → "1.50KB"。
     */
    public static String format(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int i = 0;
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[i]);
    }
}
