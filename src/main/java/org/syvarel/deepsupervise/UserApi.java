/*
 * Collects device, SIM, network and location details into a LocalSysInfo and passes it to a native
 * library, which also provides the certificate methods. A call to cffexit_getSystemInfo stores the
 * listener and product flag, resets the collected guard, then either collects at once without a
 * location or starts location requests plus a 2000 ms timer. Whichever comes first (a fix in
 * onLocationChanged, the timer, or the GPS-quality fallback in onGpsStatusChanged) calls
 * collectInfo. collectInfo stops further updates and the timer, and its guard lets only one
 * collection through per request. The shared fields mIsInfoCollected, mIsGpsStatusChanged,
 * mIsProduct and mApiListener carry state between these callbacks, and one instance comes from
 * getInstance.
 */
package org.syvarel.deepsupervise;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.talsaza.femas.deep.util.IPUtil;
import com.talsaza.femas.deep.util.MacUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UserApi implements GpsStatus.Listener, LocationListener {
    private static final String TAG = UserApi.class.getSimpleName();

    /**
     * Byte codes for the encryptType argument of the native certificate methods; the shown Java
     * code does not read them.
     */
    public static final byte ENCRYPT_TYPE_RSA_PKCS1_PADDING = 0x31;
    public static final byte ENCRYPT_TYPE_RSA_PKCS1_OAEP_PADDING = 0x32;
    public static final byte ENCRYPT_TYPE_RSA_SSLV23_PADDING = 0x33;
    public static final byte ENCRYPT_TYPE_RSA_NO_PADDING = 0x34;
    public static final byte ENCRYPT_TYPE_SM2 = 0x35;

    public static final byte ENCRYPT_TYPE_MD5 = 0x36;
    public static final byte ENCRYPT_TYPE_SM3 = 0x37;

    static {
        // Runs once when the class loads, so every native method below needs this library present
        // or class loading fails.
        System.loadLibrary("deepsupervise");
    }

    /**
     * Written and read only under the class lock in getInstance.
     */
    private static UserApi sInstance = null;
    /**
     * Called only by cffexit_staticGetSystemInfo, before a collection starts.
     */
    private native void registerUserCertificate(boolean isProduct);
    /**
     * Called only at the end of collectInfo, with the product flag and listener stored by the
     * latest cffexit_getSystemInfo call.
     */
    private native void encryptLocalSysInfo(final LocalSysInfo localSysInfo, boolean isProduct, final Listener listener);

    @SuppressLint("HardwareIds")
    private void collectInfo(Location location) {
        // Stops location updates and the timer before the guard check, so even a duplicate call
        // cancels whatever is still pending.
        stopLocate();
        stopTimer();

        // Several paths can reach here for one request (a location fix, the timer, the GPS
        // fallback); only the first gets past this guard until cffexit_getSystemInfo resets it.
        if (mIsInfoCollected) {
            Log.w(TAG, "collectInfo: Try to Re-Collect, Stop!");
            return;
        } else {
            mIsInfoCollected = true;
        }

        /**
         * Preconditions
         */
        boolean allowedForIccId = true;
        // allowedForIccId gates ICCID, IMEI, IMSI, MEID and serial; allowedForOthers gates only
        // the phone number. Below M both stay true, and the IP and MAC below are read regardless
        // of either flag.
        boolean allowedForOthers = true;
        int targetSdkVersion = mContext.getApplicationInfo().targetSdkVersion;
        // The branch needs both the device level and the app's target level; for example, a level
        // 30 device running an app that targets 29 takes the Q branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && targetSdkVersion >= Build.VERSION_CODES.R) {
            allowedForIccId = PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE");
            allowedForOthers = PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    && PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                    && PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    && PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && targetSdkVersion >= Build.VERSION_CODES.Q) {
            allowedForIccId = PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE");
            allowedForOthers = PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    && PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    && PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowedForIccId = PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    && PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                    && PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
            // From M through the levels below Q, one permission set decides both flags.
            allowedForOthers = allowedForIccId;
        }

        /** Get MobilePhone Info */
        final TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String mobilePhoneNumber = "";
        String deviceSerialNumber = "";
        String deviceIMEI = "";
        String deviceIMEI2 = "";
        String deviceIMSI = "";
        String iccId = "";
        String deviceMEID = "";
        // With no telephony service every telephony field stays empty, which later forces
        // exception flag '3'.
        if (null != telephonyManager) {
            if (allowedForIccId) {
                String simSerialNumber;
                try {
                    // Each telephony read is wrapped on its own, so a missing permission or an
                    // unsupported call leaves just that field empty.
                    simSerialNumber = telephonyManager.getSimSerialNumber();
                } catch (Exception e) {
                    e.printStackTrace();
                    simSerialNumber = "";
                }
                simSerialNumber = null != simSerialNumber ? simSerialNumber : "";
                // ICCID is capped at 20 characters; longer values keep their first 20.
                if (simSerialNumber.length() > 20) {
                    simSerialNumber = simSerialNumber.substring(0, 20);
                }
                iccId = simSerialNumber;
            }

            /** Phone */
            if (allowedForIccId) {
                /* Device IMEI Info */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From O, getImei takes a slot index, 0 for the first slot and 1 for the
                    // second; a null result becomes an empty string.
                    String imei1;
                    try {
                        imei1 = telephonyManager.getImei(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        imei1 = "";
                    }
                    String imei2;
                    try {
                        imei2 = telephonyManager.getImei(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        imei2 = "";
                    }
                    deviceIMEI = null != imei1 ? imei1 : "";
                    // Both IMEI values are cut to their first 15 characters.
                    if (deviceIMEI.length() > 15) {
                        deviceIMEI = deviceIMEI.substring(0, 15);
                    }
                    deviceIMEI2 = null != imei2 ? imei2 : "";
                    if (deviceIMEI2.length() > 15) {
                        deviceIMEI2 = deviceIMEI2.substring(0, 15);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String imei1;
                    try {
                        // On M through N the slot-indexed getDeviceId is used instead.
                        imei1 = telephonyManager.getDeviceId(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        imei1 = "";
                    }
                    String imei2;
                    try {
                        imei2 = telephonyManager.getDeviceId(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        imei2 = "";
                    }
                    deviceIMEI = null != imei1 ? imei1 : "";
                    if (deviceIMEI.length() > 15) {
                        deviceIMEI = deviceIMEI.substring(0, 15);
                    }
                    deviceIMEI2 = null != imei2 ? imei2 : "";
                    if (deviceIMEI2.length() > 15) {
                        deviceIMEI2 = deviceIMEI2.substring(0, 15);
                    }
                } else {
                    String imei;
                    try {
                        // Below M the call takes no slot argument, so both IMEI fields come from
                        // the same call and hold the same value.
                        imei = telephonyManager.getDeviceId();
                    } catch (Exception e) {
                        e.printStackTrace();
                        imei = "";
                    }
                    String imei2;
                    try {
                        imei2 = telephonyManager.getDeviceId();
                    } catch (Exception e) {
                        e.printStackTrace();
                        imei2 = "";
                    }
                    deviceIMEI = null != imei ? imei : "";
                    if (deviceIMEI.length() > 15) {
                        deviceIMEI = deviceIMEI.substring(0, 15);
                    }
                    deviceIMEI2 = null != imei2 ? imei2 : "";
                    if (deviceIMEI2.length() > 15) {
                        deviceIMEI2 = deviceIMEI2.substring(0, 15);
                    }
                }

                /* Device IMSI Info */
                String subscriberId;
                try {
                    subscriberId = telephonyManager.getSubscriberId();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriberId = "";
                }
                // IMSI is capped at 15 characters.
                String imsi = null != subscriberId ? subscriberId : "";
                if (imsi.length() > 15) {
                    imsi = imsi.substring(0, 15);
                }
                deviceIMSI = imsi;

                /* Device MEID Info */
                String meid = "";
                // From O the MEID comes from slot 0; earlier levels fall back to getDeviceId, so
                // there the MEID field repeats the device id, cut to 14 characters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        meid = telephonyManager.getMeid(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        meid = telephonyManager.getDeviceId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                meid = meid == null ? "" : meid;
                if (meid.length() > 14) {
                    meid = meid.substring(0, 14);
                }
                deviceMEID = meid;

                /* Device SN Info */
                String serialNumber = "";
                // Build.getSerial is used from O; earlier levels read the static Build.SERIAL
                // field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        serialNumber = Build.getSerial();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    serialNumber = Build.SERIAL;
                }
                serialNumber = serialNumber == null ? "" : serialNumber;
                // The serial keeps its first 12 characters.
                if (serialNumber.length() > 12) {
                    serialNumber = serialNumber.substring(0, 12);
                }
                deviceSerialNumber = serialNumber;
            }

            /* Device Mobile Phone Info */
            if (allowedForOthers) {
                String phoneNumber;
                try {
                    // Read only when allowedForOthers is true, unlike the identifiers above.
                    phoneNumber = telephonyManager.getLine1Number();
                } catch (Exception e) {
                    e.printStackTrace();
                    phoneNumber = "";
                }
                phoneNumber = null != phoneNumber ? phoneNumber : "";
                // Keeps the last 11 characters, not the first: a 14-character number with a
                // three-character prefix loses that prefix.
                if (phoneNumber.length() > 11)
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
                mobilePhoneNumber = phoneNumber;
            }
        }

        /* AcquireTime */
        String acquireTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        /* DeviceInfo */
        String deviceName = Build.DEVICE != null ? Build.DEVICE : "";
        // Device name keeps its first 9 characters.
        if (deviceName.length() > 9)
            deviceName = deviceName.substring(0, 9);
        String deviceType = Build.TYPE;              /* 立即返回类型：user、 userdebug 和 eng */
        deviceType = null != deviceType ? deviceType : "";
        if (deviceType.length() > 12)
            deviceType = deviceType.substring(0, 12);
        // Stores a major version string mapped from the API level, not the raw level.
        String osVersion = convertVersionNo(Build.VERSION.SDK_INT);

        /* System */
        String ip = IPUtil.getIPAddress(mContext);
        // 39 characters is the longest textual IPv6 address (eight four-digit groups and seven
        // colons).
        ip = null != ip ? ip : "";
        if (ip.length() > 39)
            ip = ip.substring(0, 39);
        /* WifiMac */
        String macAddress = MacUtil.getMacAddress(mContext, ip, null);
        // The IP found above is passed to MacUtil; a null result becomes empty and the value is
        // cut to 12 characters.
        macAddress = null != macAddress ? macAddress : "";
        //macAddress增加长度限制
        if (macAddress.length() > 12)
            macAddress = macAddress.substring(0, 12);

        /** Get GPS Info */
        String longitude = "";
        double longitudeFloat;
        String latitude = "";
        double latitudeFloat;
        String gpsInfo = "";
        if (null != location) {
            /** Set Longitude、Latitude */
            longitudeFloat = location.getLongitude();
            // Strictly positive values get E and everything else, zero included, gets W with the
            // sign dropped; -122.41942 becomes "W122.419" and 0.0 becomes "W0.000".
            if (longitudeFloat > 0) {
                longitude = String.format(Locale.US, "E%.3f", longitudeFloat);
            } else {
                longitudeFloat = Math.abs(longitudeFloat);
                longitude = String.format(Locale.US, "W%.3f", longitudeFloat);
            }

            latitudeFloat = location.getLatitude();
            // Latitude follows the same rule with N and S; 31.2304 becomes "N31.230", giving
            // gpsInfo "N31.230,W122.419".
            if (latitudeFloat > 0) {
                latitude = String.format(Locale.US, "N%.3f", latitudeFloat);
            } else {
                latitudeFloat = Math.abs(latitudeFloat);
                latitude = String.format(Locale.US, "S%.3f", latitudeFloat);
            }

            // Left empty when no location was supplied, so a collection without location always
            // gets flag '3'.
            gpsInfo = latitude + "," + longitude;
        }

        LocalSysInfo localSysInfo = new LocalSysInfo();
        localSysInfo.setAcquireTime(acquireTime);
        localSysInfo.setDeviceMacAddress(macAddress);
        localSysInfo.setDeviceName(deviceName);
        localSysInfo.setDeviceSerialNumber(deviceSerialNumber);
        localSysInfo.setDeviceType(deviceType);
        localSysInfo.setGpsInfo(gpsInfo);
        localSysInfo.setICCID(iccId);
        localSysInfo.setIMEI1(deviceIMEI);
        localSysInfo.setIMEI2(deviceIMEI2);
        localSysInfo.setIMSI(deviceIMSI);
        localSysInfo.setMEID(deviceMEID);
        localSysInfo.setMobilePhoneNumber(mobilePhoneNumber);
        localSysInfo.setMobileTerminalIP(ip);
        localSysInfo.setOsVersion(osVersion);

        // Logs the full collected object, identifiers included, at warning level.
        Log.w("UserApi : ", localSysInfo.toString());

        // Any single empty field, such as a missing location or a denied permission, marks the
        // record with '3'; only a fully populated record gets '0'.
        if (TextUtils.isEmpty(acquireTime)
                || TextUtils.isEmpty(macAddress)
                || TextUtils.isEmpty(deviceName)
                || TextUtils.isEmpty(deviceSerialNumber)
                || TextUtils.isEmpty(deviceType)
                || TextUtils.isEmpty(gpsInfo)
                || TextUtils.isEmpty(iccId)
                || TextUtils.isEmpty(deviceIMEI)
                || TextUtils.isEmpty(deviceIMEI2)
                || TextUtils.isEmpty(deviceIMSI)
                || TextUtils.isEmpty(deviceMEID)
                || TextUtils.isEmpty(mobilePhoneNumber)
                || TextUtils.isEmpty(ip)
                || TextUtils.isEmpty(osVersion)) {
            /** 计入使用方的应用中的信息获取异常标识位 */
            localSysInfo.setExceptionFlag((byte) '3');
        } else {
            /** 计入使用方的应用中的信息获取异常标识位 */
            localSysInfo.setExceptionFlag((byte) '0');
        }

        // The record is handed to native code; the shown Java code returns nothing to the caller.
        encryptLocalSysInfo(localSysInfo, mIsProduct, mApiListener);
    }

    /**
     * Maps an API level to a major Android version string. For example, 26 and 27 both give "8",
     * while any level not listed, such as 33, falls to the default "13" and is logged.
     */
    private String convertVersionNo(int version) {
        String versionNo;
        switch (version) {
            case Build.VERSION_CODES.O_MR1:
            case Build.VERSION_CODES.O:
                versionNo = "8";
                break;
            case Build.VERSION_CODES.S:
                versionNo = "12";
                break;
            case Build.VERSION_CODES.R:
                versionNo = "11";
                break;
            case Build.VERSION_CODES.Q:
                versionNo = "10";
                break;
            case Build.VERSION_CODES.P:
                versionNo = "9";
                break;
            case Build.VERSION_CODES.N_MR1:
            case Build.VERSION_CODES.N:
                versionNo = "7";
                break;
            case Build.VERSION_CODES.M:
                versionNo = "6";
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
            case Build.VERSION_CODES.LOLLIPOP:
                versionNo = "5";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
            case Build.VERSION_CODES.KITKAT:
            case Build.VERSION_CODES.KITKAT_WATCH:
            case Build.VERSION_CODES.JELLY_BEAN:
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                versionNo = "4";
                break;
            default:
                versionNo = "13";
                Log.d("Unexpected value: ", version + "");
                break;
        }
        return versionNo;
    }

    /**
     * Reset by each cffexit_getSystemInfo call and set by the first collectInfo that runs.
     */
    private boolean mIsInfoCollected = false;

    private final Context mContext;
    /**
     * Makes onGpsStatusChanged judge only the first satellite status event of each request.
     */
    private boolean mIsGpsStatusChanged;
    /**
     * Starts false, but the public overloads without a flag pass true.
     */
    private boolean mIsProduct = false;

    private final Runnable mTimerRunnable;
    private final Handler mTimerHandler;

    private Listener mApiListener = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private UserApi(final Context context) {
        super();

        if (null == context) {
            throw new IllegalArgumentException("Parameter context cannot be null");
        }

        // Use application context.
        mContext = context.getApplicationContext();

        // Handler() binds to the looper of the thread running this constructor, so the timer
        // runnable runs on that thread.
        mTimerHandler = new Handler();
        // Timer fallback: when no fix arrives within 2000 ms, the best last known location is
        // used, which may be null.
        mTimerRunnable = () -> {
            Log.d(TAG, "Timer: Over 2000 ms, Use Last Location Instead");
            collectInfo(getLastKnownLocation());
        };
    }

    /**
     * CheckCertificate
     *
     * @param mobilePhoneNumber  mobilePhoneNumber
     * @param encryptedChallenge encryptedChallenge
     * @param encryptType        encryptType
     * @param encryptedData      encryptedData
     * @param origin             origin
     * @return String
     */
    public native String checkCertificate(final String mobilePhoneNumber,
                                          final String encryptedChallenge,
                                          final byte encryptType,
                                          final String encryptedData,
                                          final String origin);

    /** cffexit_registerCertificate
     * @param mobilePhoneNumber mobilePhoneNumber
     * @return  int
     */
    public native int cffexit_registerCertificate(final String mobilePhoneNumber);

    /** cffexit_prepareCertificate
     * @param userCertificate userCertificate
     * @param password        password
     * @param encryptType     encryptType
     * @param listener        listener
     */
    public native void cffexit_prepareCertificate(final String userCertificate,
                                                  final String password,
                                                  final byte encryptType,
                                                  final Listener listener);

    /**
     * Defaults the product flag to true.
     */
    public void cffexit_staticGetSystemInfo(final Listener listener) {
        cffexit_staticGetSystemInfo(true, listener);
    }
    public void cffexit_staticGetSystemInfo(boolean isProduct, final Listener listener) {
        // Registers the certificate natively before starting a collection with the same flag.
        registerUserCertificate(isProduct);
        cffexit_getSystemInfo(isProduct,listener);
    }

    /**
     * Defaults the product flag to true.
     */
    public void cffexit_getSystemInfo(final Listener listener) {
        cffexit_getSystemInfo(true, listener);
    }

    public void cffexit_getSystemInfo(boolean isProduct, final Listener listener) {
        /** Reset Listener and isProduct */
        mApiListener = listener;
        // Overwrites the listener and flag from any earlier request, and clearing the guard lets a
        // fresh collection through.
        mIsProduct = isProduct;
        mIsInfoCollected = false;

        /** Check ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION Permissions */
        boolean grantedPermission = true;
        // Both fine and coarse location must be granted; below M this is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            grantedPermission = (PackageManager.PERMISSION_GRANTED == mContext
                    .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                && (PackageManager.PERMISSION_GRANTED == mContext
                    .checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        }
        /** Have NO Permission, Collect Without Location */
        if (!grantedPermission) {
            // No permission means no location request and no timer; collection runs at once with
            // an empty GPS field.
            collectInfo(null);
            return;
        }

        final LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service the collection runs at once with no location.
        if (null == locationManager) {
            collectInfo(null);
            return;
        }

        /** Use GPS_PROVIDER On Preference */
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(TAG, "cffexit_getSystemInfo: GPS Enabled");
            mIsGpsStatusChanged = false;
            // Below R, satellite quality is checked through the GpsStatus listener. From R no
            // quality check runs; NETWORK is requested alongside GPS when enabled, and the first
            // fix to reach onLocationChanged is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                locationManager.addGpsStatusListener(this);
            } else {
                /**
                 Also Use NETWORK_PROVIDER On SDK >= 30
                 */
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Log.d(TAG, "cffexit_getSystemInfo: SDK > 30, Use NETWORK Instead");
                    startLocate(locationManager, LocationManager.NETWORK_PROVIDER);
                }
            }

            // GPS is requested in both cases, after the optional NETWORK request.
            startLocate(locationManager, LocationManager.GPS_PROVIDER);
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d(TAG, "cffexit_getSystemInfo: NETWORK Enabled");
            startLocate(locationManager, LocationManager.NETWORK_PROVIDER);
        } else {
            // Neither provider is enabled, so nothing is requested and the method returns before
            // starting the timer.
            Log.d(TAG, "cffexit_getSystemInfo: No PROVIDER Enabled, Use Last Location");
            collectInfo(getLastKnownLocation());
            return;
        }

        /** Use Last Location On Timeout */
        startTimer();
    }

    /**
     * Runs only for GPS requests below R. It checks satellite quality once per request and, on a
     * weak signal, drops GPS for NETWORK or the last known location.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onGpsStatusChanged(int event) {
        /** GPS Status Changed, Begin Detect Quality */
        if (GpsStatus.GPS_EVENT_SATELLITE_STATUS == event) {
            Log.d(TAG, "onGpsStatusChanged: GPS_EVENT_SATELLITE_STATUS");
            // Later satellite events are ignored until cffexit_getSystemInfo clears this flag.
            if (mIsGpsStatusChanged) {
                Log.w(TAG, "onGpsStatusChanged: Re-Callback GPS Status, Stop!");
                return;
            } else {
                mIsGpsStatusChanged = true;
            }

            final LocationManager locationManager =
                    (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // With no location service the collection runs without a location, and its stop calls
            // cancel the timer.
            if (null == locationManager) {
                collectInfo(null);
                return;
            }

            /** Stop GpsStatus Callback */
            locationManager.removeGpsStatusListener(this);

            /* Count Satellite SNR > 0 */
            final GpsStatus gpsStatus =
                    locationManager.getGpsStatus(null);
            // Counts satellites with a nonzero signal-to-noise ratio; the loop ends when the list
            // runs out or the count passes getMaxSatellites.
            int satelliteCnt = 0;
            if (null != gpsStatus) {
                final int maxSatellites = gpsStatus.getMaxSatellites();
                final Iterator<GpsSatellite> iterator =
                        gpsStatus.getSatellites().iterator();
                while (iterator.hasNext() && satelliteCnt <= maxSatellites) {
                    GpsSatellite satellite = iterator.next();
                    if (0 != satellite.getSnr()) {
                        satelliteCnt++;
                    }
                }
            }

            /** Weak Quality, Use NETWORK Instead */
            if (satelliteCnt < 4) {
                // Removes every update request made with this listener, including GPS; the timer
                // stays pending, so a NETWORK fix that is too slow still falls back to the last
                // known location.
                locationManager.removeUpdates(this);
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Log.d(TAG, "onGpsStatusChanged: GPS Weak, Use NETWORK Instead");
                    startLocate(locationManager, LocationManager.NETWORK_PROVIDER);
                } else {
                    Log.d(TAG, "onGpsStatusChanged: "
                            + "GPS Weak & NETWORK Disabled, Use Last Location Instead");
                    collectInfo(getLastKnownLocation());
                }
            }
        }
    }

    /**
     * Fires for whichever requested provider delivers first; the guard in collectInfo drops later
     * fixes.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: Located");
        collectInfo(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged");
    }

    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        // Returns null with no location service, and collectInfo then treats it as having no
        // location.
        final LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return null;
        }

        Location bestLocation = null;
        // Only enabled providers are checked.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (null != location) {
                // Keeps the fix with the smallest accuracy radius; a GPS fix at 12 m beats a
                // network fix at 40 m.
                if (null == bestLocation || location.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = location;
                }
            }
        }
        return bestLocation;
    }

    @SuppressLint("MissingPermission")
    private void startLocate(LocationManager locationManager, String provider) {
        Log.d(TAG, "startLocate: Locate with " + provider);
        // Updates need 1000 ms and 1000 m between deliveries, but the first fix ends the request
        // through collectInfo.
        locationManager.requestLocationUpdates(provider,1000,1000,this);
    }

    private void startTimer() {
        // Cancelled by stopTimer in collectInfo when another path collects first.
        mTimerHandler.postDelayed(mTimerRunnable, 2000);
    }

    private void stopLocate() {
        if (null == mContext) {
            return;
        }
        // Removes both the status listener and the update requests so that no callback re-enters
        // collectInfo after collection.
        final LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            /** GpsStatus listener is only registered below SDK 30 */
            locationManager.removeGpsStatusListener(this);
        }
        // Removes every provider request made with this listener.
        locationManager.removeUpdates(this);
    }

    private void stopTimer() {
        // Removes a pending timer runnable; has no effect if it already ran.
        mTimerHandler.removeCallbacks(mTimerRunnable);
    }

    /**
     * The context is used only on the first call; later calls ignore it and return the same
     * instance.
     */
    public static UserApi getInstance(final Context context) {
        synchronized (UserApi.class) {
            if (null == sInstance) {
                sInstance = new UserApi(context);
            }
            return sInstance;
        }
    }

    /**
     * Passed to the native methods; the shown Java code never invokes either callback itself.
     */
    public interface Listener {
        void onPrepared(final int errorCode, final String msg);

        void onCompleted(final int errorCode, final String msg);
    }


}
