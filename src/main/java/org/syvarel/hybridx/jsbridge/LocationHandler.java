/*
 * Gives the page one-shot and continuous device positions through the platform LocationManager.
 * Each request from dispatch is posted to the UI thread, checks location permission and clears any
 * earlier registration. It then picks the first enabled provider in the order GPS, network,
 * passive. With GPS, the first satellite-status event counts usable satellites and falls back to
 * network or passive when fewer than four are found. Fixes reach the page as callback(true,
 * latitude, longitude) and failures as callback(false); one-shot requests and failures then set
 * the page function to undefined. The fields are shared by all these steps, so each new request
 * replaces the previous one.
 */
package org.syvarel.hybridx.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;
import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.PageBridge;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionHelper;

public class LocationHandler extends BaseHandler implements GpsStatus.Listener, LocationListener {
    /**
     * True while tracking. Decides whether reportLocation stops updates after the first fix and
     * whether the page function is kept.
     */
    private boolean continuous;
    private float minDistance; // Minimum distance to invoke continuous position request.
    /**
     * Page function name already filtered by callbackOf; "" means no script is run.
     */
    private String callback;
    /**
     * Reset to false when GPS monitoring starts, so onGpsStatusChanged checks satellites only on
     * the first status event of each request.
     */
    private boolean fixReported;

    public LocationHandler(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    /**
     * Posting keeps listener registration and field updates on the UI thread, the same thread
     * reportLocation runs on.
     */
    private void postStartTracking(final float distance, final String callback) {
        if (null == webView) {
            return;
        }
        webView.post(() -> startTracking(distance, callback));
    }

    private void postLocateOnce(final String callback) {
        if (null == webView) {
            return;
        }
        webView.post(() -> locateOnce(callback));
    }

    private void postStopTracking() {
        if (null == webView) {
            return;
        }
        // stopLocate is posted as well, so it runs after any locate or startLocate that was posted
        // before it.
        webView.post(this::stopTracking);
    }

    private void locateOnce(final String callback) {
        if (null == activity) {
            return;
        }
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        // Both coarse and fine access are required. Without them the system prompt is shown with
        // request code 1, and this request ends without calling the page function.
        if (!EasyPermissions.hasPermissions(activity, permissions)) {
            // Have no access location, and request it.
            PermissionHelper.requestPermissions(activity, activity.getString(AppStrings.locationRationale), 1, permissions);
            return;
        }

        // Fetch location service.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return;
        }

        // clean up.
        gpsStatusListening(locationManager, false);
        // Removing this handler first means a one-shot locate also ends any running startLocate
        // tracking, because both use the same listener.
        locationManager.removeUpdates(this);

        continuous = false;
        this.minDistance = 1000.0f; // in the case of location once, set the distance pretty big.

        this.callback = callback;

        // Example: with GPS off and network on, network is chosen and no satellite check happens,
        // because fixReported and the GPS listener are only touched on the GPS branch.
        String providerHint;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Turn on gps status monitor.
            fixReported = false;
            gpsStatusListening(locationManager, true);
            providerHint = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providerHint = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            providerHint = LocationManager.PASSIVE_PROVIDER;
        } else {
            // With no provider enabled, the page learns at once through callback(false), and its
            // function is cleared as for a finished request.
            if (null != this.callback && !this.callback.isEmpty()) {
                String script = String.format(Locale.US,"javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                        this.callback, this.callback, this.callback);
                webView.evaluateJavascript(script, null);
            }
            return;
        }
        // Updates come at most once every 1000 ms and only after a move of minDistance metres;
        // they arrive in onLocationChanged.
        locationManager.requestLocationUpdates(providerHint, 1000L, this.minDistance, this);
    }

    private void startTracking(final float distance, final String callback) {
        if (null == activity) {
            return;
        }
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (!EasyPermissions.hasPermissions(activity, permissions)) {
            // Have no location access, and request it.
            PermissionHelper.requestPermissions(activity, activity.getString(AppStrings.locationRationale), 1, permissions);
            return;
        }

        // Fetch location service.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return;
        }

        // clean up.
        gpsStatusListening(locationManager, false);
        locationManager.removeUpdates(this);

        // to real tracking:
        continuous = true;
        this.minDistance = distance; // Continuous request, distance
        // Distances below one metre are raised to 1. An "accuracy" of 0 or 0.5 tracks at 1 m,
        // while 25 stays 25.
        if (this.minDistance < 1.0f) {
            this.minDistance = 1.0f;
        }

        this.callback = callback;

        String providerHint;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Turn on gps status monitor.
            fixReported = false;
            gpsStatusListening(locationManager, true);
            providerHint = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providerHint = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            providerHint = LocationManager.PASSIVE_PROVIDER;
        } else {
            if (null != this.callback && !this.callback.isEmpty()) {
                String script = String.format(Locale.US,"javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                        this.callback, this.callback, this.callback);
                webView.evaluateJavascript(script, null);
            }
            return;
        }
        // Unlike the one-shot path, these updates go on until stopLocate, release or another
        // request removes them.
        locationManager.requestLocationUpdates(providerHint, 1000L, this.minDistance, this);
    }

    // GpsStatus listeners throw UnsupportedOperationException for apps targeting above API 30:
    // there the satellite check is skipped and the chosen provider is used as it is.
    private void gpsStatusListening(LocationManager locationManager, boolean on) {
        try {
            if (on) {
                locationManager.addGpsStatusListener(this);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (UnsupportedOperationException e) {
            Log.d("XLocationManager", "GpsStatus unsupported: " + e.getMessage());
        }
    }

    /**
     * Runs on the UI thread via onLocationChanged. For a one-shot request the GPS listener and
     * updates are removed before the page is called, so later fixes are not reported.
     */
    private void reportLocation(Location location) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return;
        }

        // One-shot request: stop listening after the first location.
        if (!continuous) {
            gpsStatusListening(locationManager, false);
            locationManager.removeUpdates(this);
        }

        if (null != callback && !callback.isEmpty()) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            Log.d("XLocationManager", "Location Changed: latitude=" + latitude + " longitude=" + longitude);

            String script;
            // The coordinates are joined into the format pattern as Double.toString text, which
            // has a dot decimal and no '%', so the pattern stays valid. For example, 31.2304 and
            // 121.4737 give callback(true,31.2304,121.4737).
            if (continuous) {
                script = String.format(Locale.US,"javascript:(function(){if(typeof %s ==='function'){%s(true," +
                                latitude + "," + longitude + ");}})();",
                        callback, callback);
            } else {
                script = String.format(Locale.US,"javascript:(function(){if(typeof %s ==='function'){%s(true,"
                                + latitude + "," + longitude + ");%s=undefined;}})();",
                        callback, callback, callback);
            }
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Used when GPS is rejected and no fallback provider is enabled; the caller checks first that
     * callback is non-empty.
     */
    private void clearCallback() {
        String script = String.format(Locale.US,"javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(script, null);
    }

    /**
     * Stops the native updates only; the page function is neither called nor cleared.
     */
    private void stopTracking() {
        if (null == activity) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return;
        }
        gpsStatusListening(locationManager, false);
        locationManager.removeUpdates(this);
    }

    // The page is gone: stop the updates, or the next fix reaches a released handler.
    @Override
    public void release() {
        stopTracking();
        super.release();
    }

    @Override
    public void dispatch(String api, JSONObject args) {
        if ("locate".equals(api)) {
            if (null == args) {
                return;
            }
            String callback = callbackOf(args);
            postLocateOnce(callback);
        } else if ("startLocate".equals(api)) {
            if (null == args) {
                return;
            }
            // "accuracy" is used as the minimum distance in metres between updates. A missing or
            // non-numeric value gives 0, which startTracking raises to 1.
            float distance = (float) args.optDouble("accuracy", 0);
            String callback = callbackOf(args);
            postStartTracking(distance, callback);
        } else if ("stopLocate".equals(api)) {
            // stopLocate needs no arguments, so it is handled even when args is null.
            postStopTracking();
        }
    }

    @Override
    public String dispatchSync(String api, JSONObject args) {
        return null;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Only satellite-status events are handled; start, stop and first-fix events fall through.
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // When satellite status is changed, check whether the satellite is valid.
                // A valid satellite -- one with a non-zero signal-to-noise ratio
                if (fixReported) {
                    return;
                }
                // Set before the checks below, so even an early return leaves the check done for
                // this request.
                fixReported = true;
                if (null == activity) {
                    return;
                }

                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (null == locationManager) {
                    return;
                }
                // The GPS listener is removed so that no further status events arrive; the
                // satellites are read once.
                gpsStatusListening(locationManager, false);

                GpsStatus status = locationManager.getGpsStatus(null);
                int maxSatellites = status.getMaxSatellites();
                Iterator<GpsSatellite> it = status.getSatellites().iterator();
                int count = 0;
                // Counts only satellites with a non-zero signal-to-noise ratio, and the loop ends
                // once the count passes maxSatellites.
                while (it.hasNext() && count <= maxSatellites) {
                    GpsSatellite satellite = it.next();

                    if (0.0f != satellite.getSnr()) {
                        count++;
                    }
                }
                Log.d("XLocationManager", "Found valid satellites: " + count);
                // Example: three satellites with signal give count 3, so GPS updates are removed
                // and network, else passive, takes over with the same minDistance and mode. With
                // five, GPS stays.
                if (count < 4) {
                    // Insufficient visible satellites, Remove gpsProvider listener
                    locationManager.removeUpdates(this);
                    // Convert to use network/passive  provider
                    String providerHint;
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        providerHint = LocationManager.NETWORK_PROVIDER;
                    } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        providerHint = LocationManager.PASSIVE_PROVIDER;
                    } else {
                        if (null != callback && !callback.isEmpty()) {
                            // Posted because clearCallback calls the WebView, which belongs to the
                            // UI thread.
                            webView.post(this::clearCallback);
                        }
                        return;
                    }
                    locationManager.requestLocationUpdates(providerHint, 1000L, minDistance, this);
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Note:
        // which providers through which the callback is invoked:
        // network, passive, or gps (under highly battery consumption.)
        webView.post(() -> reportLocation(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}
