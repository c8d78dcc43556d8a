/*
 * Resolves a MAC by looking up the interface that owns the given IP, then falls back to Wi-Fi info
 * when that yields nothing or UNKNOWN_MAC; params, when not null, records interfaceMac, records
 * wifiMac when the fallback runs, and records macError on an exception.
 */
package com.talsaza.femas.deep.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.HashMap;

/**
 * 终端 MAC（12 位大写十六进制）：先取 ip 所在网卡的地址，再取 Wi-Fi 的地址；各步结果写入 params
 */
public class MacUtil {
  private static final String UNKNOWN_MAC = "020000000000";

  public static String getMacAddress(Context context, String ip, HashMap<String, Object> params) {
    String mac = "";
    try {
      NetworkInterface ni = TextUtils.isEmpty(ip) ? null : NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
      byte[] hardware = ni != null ? ni.getHardwareAddress() : null;
      if (hardware != null) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hardware) {
          // %02X prints each byte as two upper-case hex digits, negative bytes included, so six
          // bytes give 12 characters, e.g. 0x0A becomes 0A.
          sb.append(String.format("%02X", b));
        }
        mac = sb.toString();
      }
      put(params, "interfaceMac", mac);
      if (mac.isEmpty() || UNKNOWN_MAC.equals(mac)) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        String wifiMac = info != null && info.getMacAddress() != null ? info.getMacAddress().replace(":", "").toUpperCase() : "";
        put(params, "wifiMac", wifiMac);
        // Wi-Fi text such as aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF; a Wi-Fi value equal to
        // UNKNOWN_MAC yields an empty result.
        mac = UNKNOWN_MAC.equals(wifiMac) ? "" : wifiMac;
      }
    } catch (Exception e) {
      put(params, "macError", e.getMessage());
    }
    // After an exception this is whatever was found before it, possibly empty.
    return mac;
  }

  private static void put(HashMap<String, Object> params, String key, Object value) {
    if (params != null) {
      params.put(key, value);
    }
  }
}
