package com.wellebex.base;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the UFX system-info SDK (not served): init collects what Android gives (time,
 * model, OS version, maker, Android ID); getSysInfo is them joined by "@" in Base64,
 * getSysInfoCompletion one '1'/'0' per field, getAbnormalType the number of empty fields and
 * getDetailError their names. It holds no key.
 */
public class HsSysInfoUtils {
  private static final String[] NAMES = {"time", "model", "osVersion", "manufacturer", "androidId"};
  private static final HsSysInfoUtils INSTANCE = new HsSysInfoUtils();
  private String[] fields = new String[NAMES.length];

  public static HsSysInfoUtils getInstance() {
    return INSTANCE;
  }

  public void init(Context context) {
    fields = new String[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
        Build.MODEL, Build.VERSION.RELEASE, Build.MANUFACTURER,
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)};
  }

  public String getSysInfo() {
    String info = TextUtils.join("@", fields);
    return Base64.encodeToString(info.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  public String getSysInfoCompletion() {
    StringBuilder sb = new StringBuilder();
    for (String field : fields) {
      sb.append(TextUtils.isEmpty(field) ? '0' : '1');
    }
    return sb.toString();
  }

  public String getAbnormalType() {
    return String.valueOf(missing().size());
  }

  public String getDetailError() {
    return TextUtils.join(",", missing());
  }

  private List<String> missing() {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < NAMES.length; i++) {
      if (TextUtils.isEmpty(fields[i])) {
        names.add(NAMES[i]);
      }
    }
    return names;
  }
}
