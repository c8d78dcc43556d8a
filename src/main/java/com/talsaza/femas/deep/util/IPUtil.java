/*
 * Returns an IPv4 address as dotted text; any exception during either lookup ends the search with
 * an empty string.
 */
package com.talsaza.femas.deep.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 终端 IP：Wi-Fi 连接时取其地址，否则取第一个非回环 IPv4 地址，都没有时为 ""
 */
public class IPUtil {
  public static String getIPAddress(Context context) {
    try {
      WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
      int ip = info != null ? info.getIpAddress() : 0;
      if (ip != 0) {
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
      }
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
          // Interfaces and addresses are tried in enumeration order, and the first match wins.
          if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
            return address.getHostAddress();
          }
        }
      }
    } catch (Exception ignored) {
    }
    return "";
  }
}
