/*
 * Offers biometric authentication to web content. Synchronous "support" returns a numeric
 * capability code, and asynchronous "auth" shows a biometric prompt on the UI thread. The outcome
 * is sent back as 'true' or 'false' to a JavaScript function whose name is kept in a field. If the
 * user chooses the password option and system passwords are allowed, it starts the
 * device-credential screen with request code 2009. notifyAuthResult is public, so other code can
 * report a result to the stored callback as well.
 */
package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;
import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.PageBridge;
import org.syvarel.hybridx.views.biometric.BiometricHelper;

public class SecurityManager extends BaseHandler {

    private static final String TAG = "SecurityManager";

    /**
     * Holds the callback of the most recent auth request only; a new request replaces it before
     * any earlier result arrives.
     */
    private String callbackName;

    public SecurityManager(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    @Override
    public void dispatch(String type, JSONObject data) {
        if (data == null) {
            return;
        }
        if ("auth".equals(type)) {
            boolean useSystemPassword = data.optBoolean("useSysPwd");
            String callback = callbackOf(data);
            postAuth(useSystemPassword, callback);
        }
    }

    @Override
    public String dispatchSync(String type, JSONObject data) {
        if ("support".equals(type)) {
            return "" + checkSupport();
        }
        return null;
    }

    private void postAuth(final boolean useSystemPassword, final String callbackName) {
        Log.d(TAG, "auth callbackName: " + callbackName);
        if (webView == null) {
            return;
        }
        // Stored before posting, so every prompt callback reports to this request's function.
        this.callbackName = callbackName;
        webView.post(() -> authenticate(useSystemPassword));
    }

    /**
     * Returns the code of the first check that fails: 3 for no hardware, 4 for nothing enrolled, 5
     * when the device is not secure, and 6 when no system password is set. It returns 2 when all
     * checks pass, and 0 without a view or activity. An exception keeps whatever code was set
     * before it, which is 5 if the helper could not be created.
     */
    private int checkSupport() {
        Log.d(TAG, "support");
        if (webView == null || activity == null) {
            return 0;
        }
        int checkCode = 5;
        try {
            BiometricHelper helper = BiometricHelper.create(activity, true);
            if (!helper.isHardwareDetected()) {
                checkCode = 3;
            } else if (!helper.hasEnrolledBiometrics()) {
                checkCode = 4;
            } else if (!helper.isDeviceSecure()) {
                checkCode = 5;
            } else if (!helper.isSystemPasswordSet()) {
                checkCode = 6;
            } else {
                checkCode = 2;
            }
        } catch (Exception e) {
            Log.w(TAG, "support err: " + e.getMessage());
        }
        Log.d(TAG, "support checkCode: " + checkCode);
        return checkCode;
    }

    public void notifyAuthResult(final boolean authOk) {
        if (webView == null || callbackName == null || callbackName.isEmpty()) {
            return;
        }
        // The function is called only if it exists on the page. The flag is passed as a quoted
        // string, so a callback named onAuth receives onAuth('true') or onAuth('false').
        String script = String.format("javascript:(function(){if(typeof %s ==='function'){%s('%s');}})();", callbackName, callbackName, authOk);
        Log.d(TAG, "callback script: " + script);
        webView.evaluateJavascript(script, null);
    }

    private void authenticate(final boolean useSystemPassword) {
        if (activity == null) {
            return;
        }
        try {
            final BiometricHelper helper = BiometricHelper.create(activity, useSystemPassword);
            // When authentication is unavailable it returns without notifying the page, so the
            // page gets no callback for this request.
            if (!helper.canAuthenticate()) {
                return;
            }
            helper.authenticate(new BiometricHelper.AuthCallback() {
                @Override
                public void onSucceeded() {
                    Log.d(TAG, "onSucceeded");
                    notifyAuthResult(true);
                }

                // With system passwords allowed, the device-credential screen is opened and no
                // result is sent from here. Otherwise the request is reported as failed.
                @Override
                public void onUsePassword() {
                    Log.d(TAG, "onUsePassword useSystemPassword: " + useSystemPassword);
                    if (useSystemPassword) {
                        requestDeviceCredential();
                    } else {
                        notifyAuthResult(false);
                    }
                }

                // A rejected attempt and a cancellation send nothing to the page. Only success,
                // the password fallback and errors produce a result.
                @Override
                public void onFailed() {
                    Log.d(TAG, "onFailed");
                }

                @Override
                public void onError(int errorCode, String errString) {
                    Log.d(TAG, "onError code: " + errorCode + ", reason: " + errString);
                    notifyAuthResult(false);
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "onCancel");
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "auth err: " + e.getMessage());
        }
    }

    private void requestDeviceCredential() {
        // Without a secure lock screen, a long toast tells the user to set one up and no
        // credential screen opens. A null confirm intent also ends the request silently.
        final KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (manager == null) {
            return;
        }
        if (!manager.isKeyguardSecure()) {
            String tips = activity.getString(AppStrings.SCREEN_LOCK_PROMPT)
                    + "Go to 'Settings -> Security -> Screenlock' to set up a lock screen";
            Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = manager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            activity.startActivityForResult(intent, 2009);
        }
    }
}
