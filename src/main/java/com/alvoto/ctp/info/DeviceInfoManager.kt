/*
 * Gathers device and network attributes through Android system services, joins them into one
 * '@'-separated text record, and packs that record into a fixed 264-byte frame. Every public entry
 * point runs the same sequence: fourteen lookups that each return normalized text or an empty
 * string, a bitmask recording which fields came back empty, a call to PayloadEncoder.encodeString,
 * and then an eight-byte header written ahead of the encoded data. getCollectInfo returns the
 * frame as a new array, while the two CTP_ functions write it into a caller's array and return the
 * bitmask; the 265-byte variant also sets byte 264 and passes the array to
 * PayloadEncoder.addChecksum. Most lookups check runtime permissions through hasPermission and cap
 * their length with truncateToBytes. The object declares no mutable fields, so calls do not depend
 * on one another.
 */
package com.alvoto.ctp.info

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * 设备信息管理类
 */
object DeviceInfoManager {

    /**
     * 待采集设备信息出错时的错误码
     */
    const val EXCEPTION_CODE_TERMINAL_TYPE = 0x0001
    /**
     * Each code occupies its own bit, so the collectors OR them into one mask; for example an
     * empty IP (0x0004) plus an empty MEID (0x0200) gives 0x0204, and a fully populated record
     * gives 0.
     */
    const val EXCEPTION_CODE_OS_VERSION = 0x0010
    const val EXCEPTION_CODE_LOCATION = 0x0008
    const val EXCEPTION_CODE_IP = 0x0004
    const val EXCEPTION_CODE_COLLECT_TIME = 0x0002
    const val EXCEPTION_CODE_DEVICE_NAME = 0x0020
    const val EXCEPTION_CODE_DEVICE_TYPE = 0x0040
    const val EXCEPTION_CODE_IMEI_1 = 0x0080
    const val EXCEPTION_CODE_IMEI_2 = 0x0100
    const val EXCEPTION_CODE_MEID = 0x0200
    const val EXCEPTION_CODE_MAC_ADDRESS = 0x0400
    const val EXCEPTION_CODE_PHONE_NUMBER = 0x0800
    const val EXCEPTION_CODE_DEVICE_SERIAL = 0x1000
    const val EXCEPTION_CODE_DEVICE_IMSI = 0x2000
    const val EXCEPTION_CODE_DEVICE_ICCID = 0x4000

    /**
     * 采集商户参数及待采集设备信息
     */
    @JvmStatic
    @JvmOverloads
    fun getCollectInfo(context: Context, isAesEnc: Boolean = true): ByteArray? {
        // Accumulates the plain record: a leading '5' followed by fourteen fields, each prefixed
        // with '@', in a fixed order, so a field is identified only by its position.
        val encodeStringBuilder = StringBuilder()
        var errorCode = 0

        // Appends '@' for every field even when the value is null or blank, which keeps positions
        // stable; with values "a", "" and "c" the record reads 5@a@@c.
        val appendInfo = { info: String? ->
            encodeStringBuilder.append("@")
            if (!info.isNullOrBlank()) encodeStringBuilder.append(info) else encodeStringBuilder.append("")
        }

        //1.商户参数编码字段
        encodeStringBuilder.append('5')
        // The clock is read once in GMT+08:00, and both the text timestamp and header bytes 2 to 7
        // come from this same Calendar, so they always describe the same second.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"))
        val collectTime = calendar.time

        //2.待采集项：（采集时间、IP地址、位置信息、手机操作系统版本、手机终端型号、设备类型、手机IMEI1、手机IMEI2、MEID、MAC、电话号码、设备序列号、IMSI、ICCID）
        val collectTimeStr = formatTime(collectTime)
        appendInfo(collectTimeStr)
        // The bit is set only when the lookup returns exactly an empty string; every lookup here
        // returns "" rather than null for a missing value, so this comparison is what drives the
        // mask.
        if (collectTimeStr == "") {
            errorCode = errorCode or EXCEPTION_CODE_COLLECT_TIME
        }

        val ip = getIpAddress(context)
        appendInfo(ip)
        if (ip == "") {
            errorCode = errorCode or EXCEPTION_CODE_IP
        }

        val location = getLocation(context)
        appendInfo(location)
        if (location == "") {
            errorCode = errorCode or EXCEPTION_CODE_LOCATION
        }

        val systemVer = getOsVersion()
        appendInfo(systemVer)
        if (systemVer == "") {
            errorCode = errorCode or EXCEPTION_CODE_OS_VERSION
        }

        val deviceName = getDeviceName()
        appendInfo(deviceName)
        if (deviceName == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_NAME
        }

        val deviceType = getDeviceType()
        appendInfo(deviceType)
        if (deviceType == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_TYPE
        }

        // Both IMEI slots are read before either is appended, but the record order is still IMEI1
        // then IMEI2.
        val imei1 = getImei1(context)
        val imei2 = getImei2(context)
        appendInfo(imei1)
        appendInfo(imei2)
        if (imei1 == "") errorCode = errorCode or EXCEPTION_CODE_IMEI_1
        if (imei2 == "") errorCode = errorCode or EXCEPTION_CODE_IMEI_2

        val meid = getMeid(context)
        appendInfo(meid)
        if (meid == "") {
            errorCode = errorCode or EXCEPTION_CODE_MEID
        }

        val macAddress = getMacAddress(context)
        appendInfo(macAddress)
        if (macAddress == "") {
            errorCode = errorCode or EXCEPTION_CODE_MAC_ADDRESS
        }

        val lineNumber = getPhoneNumber(context)
        appendInfo(lineNumber)
        if (lineNumber == "") {
            errorCode = errorCode or EXCEPTION_CODE_PHONE_NUMBER
        }

        val serialNo = getDeviceSerial(context)
        appendInfo(serialNo)
        if (serialNo == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_SERIAL
        }

        val imsi = getImsi(context)
        appendInfo(imsi)
        if (imsi == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_IMSI
        }

        val iccid = getIccid(context)
        appendInfo(iccid)
        if (iccid == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_ICCID
        }

        // The flag is '0' only when every field was found, and any missing field turns it into
        // '3'; this function does not return the detailed mask.
        val paramsCode = if (errorCode == 0) {
            '0'
        } else {
            '3'
        }

        val data = encodeStringBuilder.toString()
        val encodeData = PayloadEncoder.encodeString(data, 1)

        // A null or empty encoding aborts with null, so no partial frame is returned.
        if (encodeData == null || encodeData.isEmpty()) {
            Log.e(DeviceInfoManager::class.java.getSimpleName(), "Error:Encode data error !")
            return null
        }

        // The frame holds 8 header bytes (version, flag, six date and time bytes) followed by room
        // for 256 bytes of encoded data; trailing bytes the data does not reach stay zero.
        val totalLen = 264
        val buffer = ByteArray(totalLen)
        //协议版本号
        buffer[0] = 0x01
        //参数查询应答标识
        buffer[1] = paramsCode.code.toByte()
        //日期
        buffer[2] = (calendar.get(Calendar.YEAR) - 2000).toByte()
        // Calendar.MONTH is zero-based, so January (0) is written as 1; the year above is stored
        // as its offset from 2000, so year 2000 + n becomes n.
        buffer[3] = (calendar.get(Calendar.MONTH) + 1).toByte()
        buffer[4] = calendar.get(Calendar.DAY_OF_MONTH).toByte()
        // HOUR_OF_DAY ranges from 0 to 23, so the header hour is in 24-hour form, in GMT+08:00.
        buffer[5] = calendar.get(Calendar.HOUR_OF_DAY).toByte()
        buffer[6] = calendar.get(Calendar.MINUTE).toByte()
        buffer[7] = calendar.get(Calendar.SECOND).toByte()
        //数据
        System.arraycopy(encodeData, 0, buffer, 8, encodeData.size)

        // With isAesEnc false the frame is returned as built; with true it goes to
        // PayloadEncoder.addChecksum first, and a -1 result makes the function return null
        // instead.
        if (isAesEnc) {
            if (PayloadEncoder.addChecksum(buffer) == -1) {
                Log.e(DeviceInfoManager::class.java.getSimpleName(), "Error:Encode data error !")
                return null
            }
        }
        // The frame is returned even when the flag is '3', so a null result signals only an
        // encoding or checksum failure, never missing fields.
        return buffer
    }

    /**
     * 获取商户参数
     *
     * @param resultArr 结果数组，长度至少为265
     */
    @JvmStatic
    fun CTP_GetSystemInfo(context: Context, resultArr: ByteArray): Int {
        // Needs 265 bytes: the first 264 receive the frame, and byte 264 is set below before the
        // whole array goes to addChecksum.
        if (resultArr.size < 265) {
            Log.e(DeviceInfoManager::class.java.getSimpleName(), "Error:resultArr length < 265 ")
            return -1
        }
        // Returns -1 for a short array, -2 when encoding fails, and otherwise the field mask,
        // which is 0 or positive because the highest bit used is 0x4000; the two negative codes
        // therefore cannot collide with a mask.
        val result = CTP_GetSystemInfoUnAesEncode(context, resultArr)
        if (result == -1 || result == -2) {
            return result
        }

        //add aes data
        resultArr[264] = 0x50
        // The entire caller array is passed, including any bytes past index 264, and a -1 result
        // is reported as -2, the same code used for an encoding failure.
        val ret = PayloadEncoder.addChecksum(resultArr)
        if (ret == -1) {
            Log.e(DeviceInfoManager::class.java.getSimpleName(), "Error:Encode data error !")
            return -2
        }

        // On success the mask from the unencrypted build is returned unchanged, so callers get the
        // same missing-field detail from both CTP_ functions.
        return result
    }

    /**
     * 获取商户参数(无AES加密)
     *
     * @param resultArr 结果数组，长度至少为264
     */
    @JvmStatic
    fun CTP_GetSystemInfoUnAesEncode(context: Context, resultArr: ByteArray): Int {

        // Checked before any collection work, so an undersized array is never partly written.
        if (resultArr.size < 264) {
            Log.e(DeviceInfoManager::class.java.getSimpleName(), "Error:resultArr length < 264 ")
            return -1
        }

        // Builds the record exactly as getCollectInfo does; a change to field order or to the
        // leading '5' in one body has to be mirrored in the other for their frames to match.
        val encodeStringBuilder = StringBuilder()
        var errorCode = 0

        val appendInfo = { info: String? ->
            encodeStringBuilder.append("@")
            if (!info.isNullOrBlank()) encodeStringBuilder.append(info) else encodeStringBuilder.append("")
        }

        //1.商户参数编码字段
        encodeStringBuilder.append('5')
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"))
        val collectTime = calendar.time

        //2.待采集项：（采集时间、IP地址、位置信息、手机操作系统版本、手机终端型号、设备类型、手机IMEI1、手机IMEI2、MEID、MAC、电话号码、设备序列号、IMSI、ICCID）
        val collectTimeStr = formatTime(collectTime)
        appendInfo(collectTimeStr)
        if (collectTimeStr == "") {
            errorCode = errorCode or EXCEPTION_CODE_COLLECT_TIME
        }

        val ip = getIpAddress(context)
        appendInfo(ip)
        if (ip == "") {
            errorCode = errorCode or EXCEPTION_CODE_IP
        }

        val location = getLocation(context)
        appendInfo(location)
        if (location == "") {
            errorCode = errorCode or EXCEPTION_CODE_LOCATION
        }

        val systemVer = getOsVersion()
        appendInfo(systemVer)
        if (systemVer == "") {
            errorCode = errorCode or EXCEPTION_CODE_OS_VERSION
        }

        val deviceName = getDeviceName()
        appendInfo(deviceName)
        if (deviceName == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_NAME
        }

        val deviceType = getDeviceType()
        appendInfo(deviceType)
        if (deviceType == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_TYPE
        }

        val imei1 = getImei1(context)
        val imei2 = getImei2(context)
        appendInfo(imei1)
        appendInfo(imei2)
        if (imei1 == "") errorCode = errorCode or EXCEPTION_CODE_IMEI_1
        if (imei2 == "") errorCode = errorCode or EXCEPTION_CODE_IMEI_2

        val meid = getMeid(context)
        appendInfo(meid)
        if (meid == "") {
            errorCode = errorCode or EXCEPTION_CODE_MEID
        }

        val macAddress = getMacAddress(context)
        appendInfo(macAddress)
        if (macAddress == "") {
            errorCode = errorCode or EXCEPTION_CODE_MAC_ADDRESS
        }

        val lineNumber = getPhoneNumber(context)
        appendInfo(lineNumber)
        if (lineNumber == "") {
            errorCode = errorCode or EXCEPTION_CODE_PHONE_NUMBER
        }

        val serialNo = getDeviceSerial(context)
        appendInfo(serialNo)
        if (serialNo == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_SERIAL
        }

        val imsi = getImsi(context)
        appendInfo(imsi)
        if (imsi == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_IMSI
        }

        val iccid = getIccid(context)
        appendInfo(iccid)
        if (iccid == "") {
            errorCode = errorCode or EXCEPTION_CODE_DEVICE_ICCID
        }

        // The flag byte follows the same rule: '0' (0x30) when the mask is 0, otherwise '3'
        // (0x33).
        val paramsCode = if (errorCode == 0) {
            '0'
        } else {
            '3'
        }

        val data = encodeStringBuilder.toString()
        val encodeData = PayloadEncoder.encodeString(data, 1)

        // Returns -2 without touching resultArr, so on an encoding failure the caller's buffer
        // keeps its previous contents.
        if (encodeData == null || encodeData.isEmpty()) {
            Log.e(DeviceInfoManager::class.java.getSimpleName(), "Encode data error !")
            return -2
        }

        val totalLen = 264
        val buffer = ByteArray(totalLen)
        //协议版本号
        buffer[0] = 0x01
        //参数查询应答标识
        buffer[1] = paramsCode.code.toByte()
        //日期
        buffer[2] = (calendar.get(Calendar.YEAR) - 2000).toByte()
        buffer[3] = (calendar.get(Calendar.MONTH) + 1).toByte()
        buffer[4] = calendar.get(Calendar.DAY_OF_MONTH).toByte()
        buffer[5] = calendar.get(Calendar.HOUR_OF_DAY).toByte()
        buffer[6] = calendar.get(Calendar.MINUTE).toByte()
        buffer[7] = calendar.get(Calendar.SECOND).toByte()
        //数据
        System.arraycopy(encodeData, 0, buffer, 8, encodeData.size)
        // The frame is assembled in a local buffer and copied only at the end, so only the first
        // 264 bytes of resultArr change and any later bytes keep their values.
        System.arraycopy(buffer, 0, resultArr, 0, totalLen)

        // Unlike getCollectInfo, this hands the caller the full mask, e.g. 0x0800 when only the
        // phone number is missing.
        return errorCode
    }

    /**
     * 获取当前采集SDK版本号
     */
    @JvmStatic
    fun CTP_GetDataCollectApiVersion(): String = "Acme_pro_1.0_20240716_7374"

    /**
     * 获取定位经纬度
     */
    private fun getLocation(context: Context): String {
        // The provider's text is read as longitude first and latitude second, split on a comma.
        val locationStr = LocationProvider.getLocation(context)
        val sb = StringBuilder()
        // Null, empty or whitespace-only input gives an empty field, which sets the location bit
        // in the caller.
        if (locationStr.isNullOrEmpty() || locationStr.trim().isEmpty()) {
            return sb.append("").toString()
        }
        val location = locationStr.split(",")
        val longitude = location[0].toDouble()
        // Each sign becomes a hemisphere letter and the minus is dropped, latitude first:
        // "116.40,-39.90" becomes "S39.90,E116.40". A zero value counts as N or E.
        if (location[1].toDouble() >= 0) sb.append("N") else sb.append("S")
        if (location[1].contains('-')) {
            sb.append(location[1].substring(1))
        } else {
            sb.append(location[1])
        }
        sb.append(",")
        if (longitude >= 0.0) sb.append("E") else sb.append("W")
        if (location[0].contains('-')) {
            sb.append(location[0].substring(1))
        } else {
            sb.append(location[0])
        }
        return sb.toString()
    }

    /**
     * Mac地址
     */
    private fun getMacAddress(context: Context): String {
        // Without ACCESS_WIFI_STATE no lookup is attempted, including the randomized fallback.
        if (!hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return ""
        }
        var macAddress = WifiInfoReader.getMacAddress(context)
        // The randomized fallback is tried only on Android Q and later, and only when the primary
        // reader returned null or blank.
        if (macAddress.isNullOrBlank() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            macAddress = getRandomizedMacAddress(context)
        }
        var rs = ""
        if (!macAddress.isNullOrBlank()) {
            // Separators are removed, then the value is capped at 12 characters and uppercased:
            // "a4:5e:60:1b:2c:3d" becomes "A45E601B2C3D".
            rs = macAddress.replace(":", "")
                .replace("-", "")
            rs = truncateToBytes(rs.trim(), 12).uppercase(Locale.getDefault())
        }
        return rs
    }

    /**
     * Android Q及以上，从已配置的网络中获取随机Mac地址
     */
    private fun getRandomizedMacAddress(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            wifiManager?.let {
                // Both Wi-Fi state and fine location must be granted; if either is missing the
                // method falls through to the empty result.
                if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
                    && hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    var configs: List<WifiConfiguration>? = null
                    try {
                        // A thrown exception is logged and leaves configs null, which the
                        // emptiness check below turns into an empty result.
                        configs = wifiManager.configuredNetworks
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch Mac Address on Android Q.")
                    }
                    if (!configs.isNullOrEmpty()) {
                        // Returns the first saved network whose randomized address prints as
                        // non-empty text, in the order of the list WifiManager returns.
                        for (config in configs) {
                            if (config != null && config.randomizedMacAddress != null) {
                                // MacAddress.toString gives colon-separated lowercase hex, which
                                // getMacAddress then strips and uppercases.
                                val mac = config.randomizedMacAddress.toString()
                                if (mac.isNotEmpty()) {
                                    return mac
                                }
                            }
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * 获取操作系统版本号
     */
    private fun getOsVersion(): String {
        val version = Build.VERSION.RELEASE
        if (!version.isNullOrBlank()) {
            // Release strings are capped at 5 bytes, so a release of 7 ASCII characters keeps only
            // its first 5.
            return truncateToBytes(version.trim(), 5)
        }
        return ""
    }

    /**
     * 获取设备名称
     */
    private fun getDeviceName(): String {
        val deviceName = Build.DEVICE
        // A blank value comes back as empty, so the caller sets the device-name bit.
        if (!deviceName.isNullOrBlank()) {
            return truncateToBytes(deviceName.trim(), 9) //最长9个字节
        }
        return ""
    }

    /**
     * 获取设备类型
     */
    private fun getDeviceType(): String {
        // Build.TYPE values such as "user" or "userdebug" fit well within the 12-byte cap, so
        // truncation only affects longer custom values.
        val type = Build.TYPE
        if (!type.isNullOrBlank()) {
            return truncateToBytes(type.trim(), 12)
        }
        return ""
    }

    /**
     * 获取手机号码
     */
    @SuppressLint("MissingPermission")
    private fun getPhoneNumber(context: Context): String {
        // If no TelephonyManager is returned, everything is skipped and the empty default comes
        // back.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        var lineNumber = ""
        tm?.let {
            // Any one of the three permissions is enough to attempt the read; the method returns
            // early only when all three are missing.
            if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)
                && !hasPermission(context, Manifest.permission.READ_SMS)
                && !hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS)) {
                ErrorLogger.log("DeviceInfoManager", "Can not get LineNumber,does not have required permission.")
                return lineNumber
            } else {
                try {
                    // A null line number becomes empty, and an exception is logged and also leaves
                    // it empty.
                    lineNumber = tm.line1Number ?: ""
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch LineNumber.")
                }
                if (!lineNumber.isNullOrBlank()) {
                    lineNumber = lineNumber.trim() //电话号码最长11个字节
                    // Keeps the last 11 characters rather than the first, so a 14-character "+86…"
                    // number loses its 3-character prefix; because this uses substring rather than
                    // truncateToBytes, inner whitespace is not collapsed.
                    if (lineNumber.length > 11) {
                        lineNumber = lineNumber.substring(lineNumber.length - 11)
                    }
                }
            }
        }
        return lineNumber
    }

    /**
     * 获取获取IMSI(国际移动用户识别码)
     */
    @SuppressLint("MissingPermission")
    private fun getImsi(context: Context): String {
        val androidVersion = Build.VERSION.SDK_INT
        var imsi = ""
        // From Android Q on, the read is attempted without the READ_PHONE_STATE check, and only
        // SecurityException is caught in this branch.
        if (androidVersion >= Build.VERSION_CODES.Q) {
            try {
                // A null TelephonyManager returns empty at once, from inside the try.
                val tManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""
                imsi = tManager.subscriberId ?: ""
            } catch (e: SecurityException) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch IMSI on Android Q.")
            }
            return if (!imsi.isNullOrBlank()) {
                truncateToBytes(imsi.trim(), 15) //国际移动用户识别码长度为15字节
            } else ""
        }
        // Below Q the permission is checked first, and any Exception from the read is caught.
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            ErrorLogger.log("DeviceInfoManager", "Can not get IMSI,does not have required permission.")
            return imsi
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        tm?.let {

            try {
                imsi = tm.subscriberId ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch IMSI.")
            }
            if (!imsi.isNullOrBlank()) {
                imsi = truncateToBytes(imsi.trim(), 15) //国际移动用户识别码长度为15字节
            }
        }
        return imsi
    }

    /**
     * 获取获取手机SIM卡的序列号
     */
    @SuppressLint("MissingPermission")
    private fun getIccid(context: Context): String {
        val androidVersion = Build.VERSION.SDK_INT
        var iccid = ""
        // Uses the same version split as getImsi, with a 20-byte cap instead of 15.
        if (androidVersion >= Build.VERSION_CODES.Q) {
            try {
                val tManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""
                iccid = tManager.simSerialNumber ?: ""
            } catch (e: SecurityException) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch ICCID on Android Q.")
            }
            return if (!iccid.isNullOrBlank()) {
                truncateToBytes(iccid.trim(), 20) //SIM卡的序列号，SIM卡为20位数号
            } else ""
        }
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            ErrorLogger.log("DeviceInfoManager", "Can not get ICCID,does not have required permission.")
            return iccid
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        tm?.let {

            try {
                iccid = tm.simSerialNumber ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch ICCID.")
            }
            if (!iccid.isNullOrBlank()) {
                iccid = truncateToBytes(iccid.trim(), 20) //SIM卡的序列号，SIM卡为20位数号
            }
        }
        return iccid
    }

    /**
     * 获取获取手机内置芯片号1
     */
    @SuppressLint("MissingPermission")
    private fun getImei1(context: Context): String {
        val androidVersion = Build.VERSION.SDK_INT
        var imei1 = ""
        if (androidVersion >= Build.VERSION_CODES.Q) {
            try {
                val tManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""
                // Slot 0 is tried first, and the slot-less getter is the fallback when that
                // returns null or empty.
                imei1 = tManager.getImei(0) ?: ""
                if (imei1.isEmpty()) {
                    imei1 = tManager.imei ?: ""
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-1 on Android Q.")
            }
            return if (!imei1.isNullOrBlank()) {
                truncateToBytes(imei1.trim(), 15) //国际移动设备身份识别码号SIM卡最多为15字节
            } else ""
        }
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            ErrorLogger.log("DeviceInfoManager", "Can not get IMEI-1,does not have required permission.")
            return imei1
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        tm?.let {

            try {
                // Below Q the getter depends on the release: getImei on O through P, slotted
                // getDeviceId on M and N, and slot-less getDeviceId before M; each slotted call
                // falls back to the slot-less one.
                if (androidVersion >= Build.VERSION_CODES.O) {
                    imei1 = tm.getImei(0) ?: ""
                    if (imei1.isNullOrEmpty()) imei1 = tm.imei ?: ""
                } else if (androidVersion >= Build.VERSION_CODES.M) {
                    imei1 = tm.getDeviceId(0) ?: ""
                    if (imei1.isNullOrEmpty()) imei1 = tm.deviceId ?: ""
                } else {
                    imei1 = tm.deviceId ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-1.")
            }
            if (!imei1.isNullOrBlank()) {
                imei1 = truncateToBytes(imei1.trim(), 15) //国际移动设备身份识别码号SIM卡最多为15字节
            }
        }
        return imei1
    }

    /**
     * 获取手机内置芯片号2
     */
    @SuppressLint("MissingPermission")
    private fun getImei2(context: Context): String {
        val androidVersion = Build.VERSION.SDK_INT
        var imei2 = ""
        if (androidVersion >= Build.VERSION_CODES.Q) {
            try {
                val tManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""
                // Only slot 1 is read, with no slot-less fallback, unlike getImei1.
                imei2 = tManager.getImei(1) ?: ""
            } catch (e: SecurityException) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-2 on Android Q.")
            }
            return if (!imei2.isNullOrBlank()) {
                truncateToBytes(imei2.trim(), 15) //国际移动设备身份识别码号SIM卡最多为15字节
            } else ""
        }
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            ErrorLogger.log("DeviceInfoManager", "Can not get IMEI-2,does not have required permission.")
            return imei2
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        tm?.let {

            try {
                // Below M neither branch runs, so IMEI2 stays empty and its bit is set in the
                // mask.
                if (androidVersion >= Build.VERSION_CODES.O) {
                    imei2 = tm.getImei(1) ?: ""
                } else if (androidVersion >= Build.VERSION_CODES.M) {
                    imei2 = tm.getDeviceId(1) ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch IMEI-2.")
            }
            if (!imei2.isNullOrBlank()) {
                imei2 = truncateToBytes(imei2.trim(), 15) //国际移动设备身份识别码号SIM卡最多为15字节
            }
        }
        return imei2
    }

    /**
     * 获取MEID
     */
    @SuppressLint("MissingPermission")
    private fun getMeid(context: Context): String {
        val androidVersion = Build.VERSION.SDK_INT
        var meid = ""
        if (androidVersion >= Build.VERSION_CODES.Q) {
            // Here the TelephonyManager lookup sits outside the try, and the fallback order is the
            // slot-less getter, then slot 0, then slot 1.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""
            try {
                meid = tm.getMeid() ?: ""
                if (meid.isNullOrEmpty()) meid = tm.getMeid(0) ?: ""
                if (meid.isNullOrEmpty()) meid = tm.getMeid(1) ?: ""
            } catch (e: SecurityException) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch MEID on Android Q.")
            }
            return if (!meid.isNullOrBlank()) {
                truncateToBytes(meid.trim(), 14) //MEID号7个字节，14位数字
            } else ""
        }
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            ErrorLogger.log("DeviceInfoManager", "Can not get MEID,does not have required permission.")
            return meid
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        tm?.let {

            try {
                // On O through P the order is slot 0, slot 1, then the slot-less getter; on M and
                // N getDeviceId is used instead, trying slot 1 when slot 0 was empty and the
                // slot-less call only if slot 1 returns null.
                if (androidVersion >= Build.VERSION_CODES.O) {
                    meid = tm.getMeid(0) ?: ""
                    if (meid.isNullOrEmpty()) meid = tm.getMeid(1) ?: ""
                    if (meid.isNullOrEmpty()) meid = tm.getMeid() ?: ""
                } else if (androidVersion >= Build.VERSION_CODES.M) {
                    meid = tm.getDeviceId(0) ?: ""
                    if (meid.isNullOrEmpty()) meid = tm.getDeviceId(1) ?: tm.deviceId ?: ""
                } else {
                    meid = tm.deviceId ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch MEID.")
            }
            if (!meid.isNullOrBlank()) {
                meid = truncateToBytes(meid.trim(), 14) //MEID号7个字节，14位数字
            }
        }
        return meid
    }

    /**
     * 获取设备序列号，（SN）
     */
    @SuppressLint("MissingPermission")
    private fun getDeviceSerial(context: Context): String {
        val androidVersion = Build.VERSION.SDK_INT
        var sn: String? = ""
        // On Q and later Build.getSerial is called without a permission check; a SecurityException
        // leaves sn as "", so the field is empty.
        if (androidVersion >= Build.VERSION_CODES.Q) {
            try {
                sn = Build.getSerial()
            } catch (e: SecurityException) {
                e.printStackTrace()
                ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch Device Serial on Android Q.")
            }
            return if (!sn.isNullOrBlank()) {
                truncateToBytes(sn.trim(), 12).uppercase(Locale.getDefault()) //序列号最短1个字节，常用12个字节
            } else ""
        } else if (androidVersion >= Build.VERSION_CODES.O) {
            // On O through P, a missing READ_PHONE_STATE gives an empty serial, while any
            // exception from getSerial falls back to Build.SERIAL.
            if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                sn = ""
            } else {
                try {
                    sn = Build.getSerial()
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch Device Serial on Android O+.")
                    sn = Build.SERIAL
                }
            }
        } else {
            sn = Build.SERIAL
        }
        // Shared tail for the pre-Q paths, with a 12-byte cap and uppercase, so "abc123" becomes
        // "ABC123".
        if (!sn.isNullOrBlank()) {
            return truncateToBytes(sn.trim(), 12).uppercase(Locale.getDefault()) //序列号最短1个字节，常用12个字节
        }
        return ""
    }

    /**
     * 获取IP地址
     */
    private fun getIpAddress(context: Context): String {
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            ErrorLogger.log("DeviceInfoManager", "Can not get IP Address,does not have required permission.")
            return ""
        } else {
            var ip = ""
            // The network type picks the lookup: 2 reads the Wi-Fi connection info, 1 and 3 scan
            // the network interfaces, and 0 leaves the field empty.
            val netType = getNetworkType(context)
            //wifi
            if (netType == 2) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                //int形式的IP转为点分十进制字符串
                val intIP2StringIP = { ipInt: Int ->
                    "${ipInt and 0xFF}.${ipInt shr 8 and 0xFF}.${ipInt shr 16 and 0xFF}.${ipInt shr 24 and 0xFF}"
                }
                ip = if (wifiInfo != null) intIP2StringIP(wifiInfo.ipAddress) else ""
            }
            //cellular / ethernet
            else if (netType == 1 || netType == 3) {
                try {
                    // Takes the first non-loopback IPv4 address in enumeration order, which need
                    // not belong to the interface the active network uses; the labeled break
                    // leaves both loops at once.
                    val en = NetworkInterface.getNetworkInterfaces()
                    scan@ while (en.hasMoreElements()) {
                        val ni = en.nextElement()
                        val enIp = ni.inetAddresses
                        while (enIp.hasMoreElements()) {
                            val netAddress = enIp.nextElement()
                            if (netAddress is Inet4Address && !netAddress.isLoopbackAddress) {
                                ip = netAddress.hostAddress
                                break@scan
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorLogger.log("DeviceInfoManager", "Occur exception when try to fetch IP Address.")
                }
            }
            if (!ip.isNullOrBlank()) {
                // Both branches yield IPv4 dotted text of at most 15 characters, so the 39-byte
                // cap leaves them unchanged.
                ip = truncateToBytes(ip, 39) //IP: 15字节；IPV6: 39字节
            }
            return ip
        }
    }

    /**
     * 获取网路类型
     */
    private fun getNetworkType(context: Context): Int {
        /*
         * 0-无网络
         * 1-移动网络
         * 2-wifi
         * 3-以太网
         */
        var networkType = 0
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return networkType
        } else {
            val connectManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            connectManager?.let {

                // On M and later the active network's transports are tested ethernet first, then
                // Wi-Fi, then cellular, so a network reporting both ethernet and Wi-Fi is classed
                // as 3; a network with none of the three keeps 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectManager.activeNetwork?.let {
                        // Missing capabilities return 0 directly from the method.
                        val capabilities =
                            connectManager.getNetworkCapabilities(connectManager.activeNetwork)
                                ?: return networkType
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            networkType = 3
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            networkType = 2
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            networkType = 1
                        }
                    }
                } else {
                    // Before M the legacy NetworkInfo type is mapped, and types other than mobile,
                    // Wi-Fi and ethernet keep 0.
                    val info = connectManager.activeNetworkInfo
                    info?.let {
                        when (info.type) {

                            ConnectivityManager.TYPE_MOBILE -> {
                                networkType = 1
                            }
                            ConnectivityManager.TYPE_WIFI -> {
                                networkType = 2
                            }
                            ConnectivityManager.TYPE_ETHERNET -> {
                                networkType = 3
                            }
                        }
                    }
                }
            }
        }
        return networkType
    }

    /**
     * Both collectors pass calendar.time, the same instant whose fields fill header bytes 2 to 7.
     */
    private fun formatTime(date: Date): String {
        return try {
            // A new SimpleDateFormat is made per call because the class is not thread-safe. It
            // formats in GMT+08:00, as the header date bytes are read, and yields 19 characters. On
            // an exception it returns "", which sets the collect-time bit.
            val df: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE)
            df.timeZone = TimeZone.getTimeZone("GMT+08:00")
            df.format(date)
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
    }

    /**
     * 将连续两个及以上的空白字符替换为一个空格
     */
    fun trimBuffer(content: String): String {
        // Only runs of two or more whitespace characters are replaced, so a single tab stays: "a
        // \t b" becomes "a b", while "a\tb" is unchanged. Leading and trailing runs shrink to one
        // space rather than disappearing.
        val p = Pattern.compile("\\s{2,}")
        val m = p.matcher(content)
        return m.replaceAll(" ")
    }

    /**
     * 确保字符串的长度不超过指定字节数，并且不在中文字符中间切断
     *
     * @param s 输入的字符串
     * @param maxByteLength 最大字节长度
     * @return 截断后的字符串
     */
    private fun truncateToBytes(s: String, maxByteLength: Int): String {
        val trimmed = trimBuffer(s)
        // The fast path measures with the platform default charset; text that fits is returned
        // whole, already collapsed by trimBuffer.
        val bytes = trimmed.toByteArray()
        if (bytes.size <= maxByteLength) {
            return trimmed
        }

        val buffer = StringBuilder()
        var currentByteLength = 0
        // Otherwise characters are counted one by one, 3 for those isChineseChar accepts and 1 for
        // any other, stopping before the cap is passed: "中文ab" with a cap of 5 keeps "中", because
        // adding '文' would make 6.
        for (c in trimmed) {
            val charLength = if (c.isChineseChar()) 3 else 1
            if (currentByteLength + charLength > maxByteLength) {
                break
            }
            buffer.append(c)
            currentByteLength += charLength
        }
        return buffer.toString()
    }

    /**
     * 扩展函数判断字符是否为中文
     *
     * @return 是否为中文字符
     */
    private fun Char.isChineseChar(): Boolean {
        // Covers U+4E00 through U+9FA5 only; characters outside this range count as one byte in
        // truncateToBytes.
        return this in '\u4E00'..'\u9FA5' // 中文字符的 Unicode 范围
    }

    private fun hasPermission(context: Context, permission: String): Boolean {
        var hasPermission = true
        // Before M, permissions are granted at install time and this returns true without
        // checking; from M on, a denial is also logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                ErrorLogger.log("DeviceInfoManager", "No permission:$permission")
            }
        }
        return hasPermission
    }

}
