package org.syvarel.hybridx.utils;

/**
 * 字符串工具类。
 */
public class StringUtil
{
    /**
     * 是否为非空的纯数字字符串；null 和 "" 返回 false。
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }
}
