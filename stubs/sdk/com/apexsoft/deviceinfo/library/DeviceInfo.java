package com.apexsoft.deviceinfo.library;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the ApexSoft device-info SDK (not served): it collects what Android gives
 * (time, model, OS version, maker, Android ID) and answers with them joined by "@" in Base64,
 * code 0 when every field is there, else the number of empty fields. It holds no key.
 */
public class DeviceInfo {
  private final Context context;

  private DeviceInfo(Context context) {
    this.context = context.getApplicationContext();
  }

  public static DeviceInfo getInstance(Context context) {
    return new DeviceInfo(context);
  }

  public DeviceResult getInfo(int type, int encrypt) {
    String[] fields = {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
        Build.MODEL, Build.VERSION.RELEASE, Build.MANUFACTURER,
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)};
    int missing = 0;
    for (String field : fields) {
      missing += TextUtils.isEmpty(field) ? 1 : 0;
    }
    String info = TextUtils.join("@", fields);
    return new DeviceResult(missing, Base64.encodeToString(info.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "none");
  }
}
