/*
 * One Robolectric test runs a forced update through FmUpdateDialog. A MockWebServer serves an
 * 8000-byte body at /app.apk, and a positive click downloads it and starts an APK install intent.
 * The dialog then stays open with the negative button hidden, the positive label changed to
 * fm_install, and a second click starting the install again.
 */
package com.talsaza.femas.common.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.beijinqihuo.android.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FmUpdateDialogTest {

    @Test
    public void forcedUpdateDownloadsThenInstallsAndStaysOpen() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[8000])));
            // FileProvider keeps each authority's roots in a static cache; Robolectric gives every test new dirs
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            // sCache is static, so get(null) reads it; clearing it before the dialog is shown
            // makes the download's file URI use this test's directories.
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The final true makes the update forced, which hides the negative button.
            FmUpdateDialog.showUpdate(activity, "1.4.0", server.url("/app.apk").toString(), true);
            FmUpdateDialog dialog = (FmUpdateDialog) ShadowDialog.getLatestDialog();
            assertEquals(View.GONE, dialog.tvNegative.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61)); // a tap, not a repeat
            dialog.tvPositive.performClick();
            Intent install = null;
            // Up to 500 rounds of 20 ms, about 10 s; the main looper is idled each round so
            // callbacks posted by the download can run, and the loop stops at the first started
            // activity.
            for (int i = 0; i < 500 && install == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                install = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // A forced dialog is still showing after the install starts.
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.fm_install), dialog.tvPositive.getText().toString());
            assertEquals(View.VISIBLE, dialog.confirmGroups.getVisibility());
            // install again from the dialog
            dialog.tvPositive.performClick();
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        }
    }
}
