/*
 * Checks how FaceVerifyActivity answers a page's camera request from its WebView. CameraRequest is
 * a hand-built PermissionRequest that keeps whatever grant receives, so a test reads granted to
 * see whether the activity's WebChromeClient allowed the camera. A null value means nothing was
 * granted. One test covers the runtime-permission round trip and the origin check, and the other
 * covers a camera permission already held with the SDK level set to 21.
 */
package com.solvaren.app.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beijinqihuo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FaceVerifyActivityTest {
    /** A page's camera request, as the WebView hands it over. */
    static class CameraRequest extends PermissionRequest {
        final Uri origin;
        /**
         * Stays null until grant is called, and deny leaves it null, so a denied request and an
         * unanswered one look the same here.
         */
        String[] granted;

        CameraRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        /**
         * Only video capture is asked for, and this array is what the assertions compare granted
         * against.
         */
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { }
    }

    @Test
    public void grantsTheCameraToItsOwnPageOnly() {
        String url = "https://127.0.0.1:8443/face/index.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceVerifyActivity.class)
                .putExtra("params", "{\"url\":\"" + url + "\"}");
        FaceVerifyActivity activity = Robolectric.buildActivity(FaceVerifyActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.remote_webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" HybridX/Android;kyc/h5face;kyc/2.0"));
        WebChromeClient client = shadowOf(webView).getWebChromeClient();

        // This origin has the same scheme, host and port as the loaded page. Without the camera
        // permission the request is held: nothing is granted, a permission request with code 12
        // goes out, and only the PERMISSION_GRANTED result completes the grant.
        CameraRequest own = new CameraRequest("https://127.0.0.1:8443/");
        client.onPermissionRequest(own);
        assertNull(own.granted);
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(own.getResources(), own.granted);

        // The three origins are a foreign host, plain http on the same host and port, and the same
        // host on port 9443; none may be granted, and each origin is the assertion message so a
        // failure names it.
        for (String origin : new String[]{"https://evil.example/", "http://127.0.0.1:8443/", "https://127.0.0.1:9443/"}) {
            CameraRequest other = new CameraRequest(origin);
            client.onPermissionRequest(other);
            assertNull(origin, other.granted);
        }
    }

    @Test
    public void grantsAnAllowedCameraAtOnceOnApi21() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceVerifyActivity.class)
                .putExtra("params", "{\"url\":\"https://127.0.0.1:8443/face/index.html\"}");
        FaceVerifyActivity activity = Robolectric.buildActivity(FaceVerifyActivity.class, intent).setup().get();
        WebChromeClient client = shadowOf((WebView) activity.findViewById(R.id.remote_webview)).getWebChromeClient();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraRequest own = new CameraRequest("https://127.0.0.1:8443/");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static final, so it is overwritten by reflection and restored in finally so
        // level 21 cannot leak into later tests. With the camera already granted, the request is
        // expected to be granted at once, with no permission round trip.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        try {
            client.onPermissionRequest(own);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertArrayEquals(own.getResources(), own.granted);
    }
}
