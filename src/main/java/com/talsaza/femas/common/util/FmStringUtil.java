/*
 * String helpers: emptiness checks that treat blank text and the literal "null" as empty, a digit
 * check, random nonces and process-wide counter ids, and resource lookup under a given or default
 * locale.
 */
package com.talsaza.femas.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 *
 * 处理String的类：判空，格式判断，随机数，id类，多语言字符串
 * 
 */
public class FmStringUtil {

    /* Counter for unique IDs */
    private static final AtomicInteger idCounter = new AtomicInteger();

    private static final SecureRandom RANDOM = new SecureRandom();

    /* Generate pseudo-random numbers */
    private static String randomDigits(int count) {
        // One digit is appended per pass, so the loop runs exactly count times; a count of zero or
        // less gives "".
        StringBuilder sb = new StringBuilder();
        while (sb.length() < count) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.substring(0, count);
    }

    /**
     * Generate a pseudo-random identifier
     *
     * @param timestamp when the nonce is being generated
     * @return a pseudo-random identifier
     */
    public static String generateNonce(long timestamp) {
        // Fifteen random digits followed by the timestamp in base 36; for example a timestamp of
        // 36 becomes "10", giving a 17-character nonce.
        return randomDigits(15) + Long.toString(timestamp, 36);
    }

    /**
     * 生成一个基于当前应用生命周期计数的id
     * 
     * @return 返回一个整型id
     */
    public static int getAtomicId() {
        // Starts at 0 in each process and rises by one per call; after Integer.MAX_VALUE it wraps
        // to negative values.
        return idCounter.getAndIncrement();
    }
    

    
    public static String getStringByLanguage(
    		Context context,
     		String lang,
     		String area,
            int resId) {
    	Locale locale = new Locale(lang, area);
    	// A copy of the current configuration is changed, so the caller's context keeps its own
    	// locale; only the new context resolves resId in lang and area.
    	Configuration config = new Configuration(context.getResources().getConfiguration());
    	config.setLocale(locale);
        Context localizedContext = context.createConfigurationContext(config);
        
        return localizedContext.getResources().getString(resId);
    }
    
    public static String getStringDefault(
    		Context context,
            int resId) {
    	
    	//获取默认语言
        Locale locale = Locale.getDefault();
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        Context localizedContext = context.createConfigurationContext(config);
        
        return localizedContext.getResources().getString(resId);
    }

	/**
	 * 判断null或空字符串
	 * @param str
	 * @return
	 */
	public static boolean isNullOrEmpty(String str) {
		return !isNotEmpty(str);
	}
  
	/**
	 * 不为空返回true
	 * @param str
	 * @return
	 */
	public static boolean isNotEmpty(String str) {
		// False for null, "", whitespace only, and "null" in any case even with padding, such as "
		// NULL ".
		return !TextUtils.isEmpty(str) && !"".equals(str.trim()) && !"null".equalsIgnoreCase(str.trim());
	}
   
	/**
	 * 是否为纯数字
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
        // With matches() and "*", the empty string counts as numeric; a null str throws
        // NullPointerException.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
	}
   
	/**
	 * 可空转成字符串
	 * @param obj 字符串或者包装类等
	 * @return String 如果为null，返回""，不为null，则返回String对象
	 */
	public static String valueOf(Object obj) {
		// A null obj becomes "null", which isNotEmpty rejects, so it returns ""; blank text and
		// the string "null" also return "".
		String str = String.valueOf(obj);
   	 if(FmStringUtil.isNotEmpty(str)) {
   		 return str;
   	 } else {
   		 return "";
   	 }
	}
}
