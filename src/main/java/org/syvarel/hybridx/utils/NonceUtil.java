package org.syvarel.hybridx.utils;

import java.security.SecureRandom;

/**
 * 随机串工具类。
 */
public class NonceUtil
{
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成指定长度的随机字母数字串（可直接拼入 URL）。
     */
    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * 字符串为 null 或只含空白字符时返回 true。
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
