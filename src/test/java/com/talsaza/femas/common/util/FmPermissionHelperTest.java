/*
 * One Robolectric test takes a camera request through FmPermissionHelper: the system prompt is
 * asked and a rationale dialog opens. A denial then closes that dialog and opens another whose
 * positive button starts the app-details settings screen.
 */
package com.talsaza.femas.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.beijinqihuo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FmPermissionHelperTest {

    @Test
    public void rationaleAlongsidePromptThenSettingsOnPermanentDenial() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String[] perms = {Manifest.permission.CAMERA};
        // The empty callback is not checked; only the dialogs and the started activity are.
        FmPermissionHelper.requestForcePermissions(host, perms, "需要相机权限以拍照", () -> { });
        // the system prompt is asked at once, the top rationale shows 500 ms later
        assertEquals(Manifest.permission.CAMERA, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // 600 ms covers the 500 ms delay before the rationale dialog shows.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Dialog top = ShadowDialog.getLatestDialog();
        assertTrue(top.isShowing());

        // The code is read back from the recorded request, so the test does not depend on the
        // helper's value.
        int code = shadowOf(host).getLastRequestedPermission().requestCode;
        assertTrue(FmPermissionHelper.onRequestPermissionsResult(host, code, perms, new int[]{PackageManager.PERMISSION_DENIED}));
        assertTrue(!top.isShowing());
        Dialog settings = ShadowDialog.getLatestDialog();
        // The settings dialog's content starts with the rationale text followed by a newline.
        assertTrue(((TextView) settings.findViewById(R.id.content)).getText().toString().startsWith("需要相机权限以拍照\n"));
        settings.findViewById(R.id.positive).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
    }
}
