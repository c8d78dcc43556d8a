package com.wellebex.khylib.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BeanUtils {

    /**
     * 取 map 中的整数值，缺失或不是数字时为 0
     */
    public static int getMapIntValue(String key, Map<String, Object> map) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 取 map 中的字符串值，缺失时为空串
     */
    public static String getMapStringValue(String key, Map<String, Object> map) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static String getMap2Json(Map<String, Object> map) {
        return map == null ? "{}" : new JSONObject(map).toString();
    }

    public static Map<String, Object> getResMap(int errorNo, String errorInfo) {
        Map<String, Object> resMap = new HashMap<String, Object>();
        resMap.put("errorNo", errorNo);
        resMap.put("errorInfo", errorInfo);
        return resMap;
    }
}
