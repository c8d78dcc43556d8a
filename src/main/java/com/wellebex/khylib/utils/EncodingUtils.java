package com.wellebex.khylib.utils;

import java.io.UnsupportedEncodingException;

public class EncodingUtils {

    /**
     * 按给定字符集取字节，字符集不支持时用平台默认字符集
     */
    public static byte[] getBytes(String data, String charset) {
        if (data == null || StringUitl.isBlank(charset)) {
            throw new IllegalArgumentException("data and charset may not be empty");
        }
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }
}
