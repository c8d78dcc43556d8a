/*
 * Wraps fastjson parsing with non-public fields enabled, turning any parse failure, malformed text
 * included, into a null result.
 */
package com.talsaza.femas.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/**
 * fastjson 解析：嵌套对象可读入字符串字段，失败返回 null
 */
public class FmFastJsonUtil {
  public static <T> T parseObject(String text, Class<T> clazz) {
    try {
      return JSON.parseObject(text, clazz, Feature.SupportNonPublicField);
    } catch (Exception e) {
      return null;
    }
  }
}
