/*
 * Any exception on the way is logged and turns into null.
 */
package com.alvoto.ctp.info

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import java.net.NetworkInterface

/**
 * Wi-Fi 网卡的 MAC：先取 wlan0 的硬件地址，再取 WifiManager 的地址，系统给出的占位地址不算
 */
object WifiInfoReader {
    private const val UNKNOWN_MAC = "02:00:00:00:00:00"

    @SuppressLint("HardwareIds")
    fun getMacAddress(context: Context): String? {
        try {
            val hardware = NetworkInterface.getByName("wlan0")?.hardwareAddress
            // Each byte becomes two upper-case hex digits joined by colons, so the bytes 0x0A and
            // 0xFF give 0A:FF.
            if (hardware != null) return hardware.joinToString(":") { String.format("%02X", it) }
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            val mac = wm?.connectionInfo?.macAddress
            // The placeholder address is compared ignoring case, and a null address from
            // WifiManager also yields null.
            return if (mac == null || mac.equals(UNKNOWN_MAC, true)) null else mac
        } catch (e: Exception) {
            ErrorLogger.log("WifiInfoReader", "Occur exception when try to fetch Mac Address.")
        }
        return null
    }
}
