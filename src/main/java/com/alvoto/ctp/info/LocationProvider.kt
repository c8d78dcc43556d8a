/*
 * Reads the cached fixes of every enabled provider and formats the best one as text; it never
 * starts new location updates.
 */
package com.alvoto.ctp.info

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import java.util.Locale

/**
 * 最近一次定位（精度最高的可用提供者），返回 "经度,纬度"，无权限或无定位时为 null
 */
object LocationProvider {
    @SuppressLint("MissingPermission")
    fun getLocation(context: Context): String? {
        // Either fine or coarse permission is enough; only when both are missing does the method
        // log and return null.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ErrorLogger.log("LocationProvider", "Can not get location,does not have required permission.")
            return null
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        // Providers with no cached fix drop out, and the smallest accuracy radius wins, so a 5 m
        // fix beats a 30 m fix.
        val location = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.minByOrNull { it.accuracy }
            ?: return null
        // Locale.US keeps a dot as the decimal separator with six decimals, giving text such as
        // 12.500000,-3.250000.
        return String.format(Locale.US, "%.6f,%.6f", location.longitude, location.latitude)
    }
}
