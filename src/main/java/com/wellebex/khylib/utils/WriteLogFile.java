package com.wellebex.khylib.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志写入 logcat 及临时目录（应用缓存目录）下的 khylib.log
 */
public class WriteLogFile {

    public static synchronized void witeLog(String msg) {
        Log.i("khylib", msg);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        try (FileWriter writer = new FileWriter(new File(System.getProperty("java.io.tmpdir"), "khylib.log"), true)) {
            writer.write(time + " " + msg + "\n");
        } catch (Exception e) {
            Log.w("khylib", "写日志文件失败", e);
        }
    }
}
