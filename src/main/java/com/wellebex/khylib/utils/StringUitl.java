package com.wellebex.khylib.utils;

public class StringUitl {

    public static boolean isContains(String str, String sub) {
        return str != null && sub != null && str.contains(sub);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
