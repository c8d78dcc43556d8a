/*
 * Wraps androidx.biometric for one activity. The constructor asks BiometricManager once whether
 * weak biometrics can be used and keeps the status code, and the query methods read that code or
 * the keyguard. authenticate shows the system prompt and maps its results onto AuthCallback on the
 * main thread. Check canAuthenticate before authenticate, since the prompt needs a
 * FragmentActivity.
 */
package org.syvarel.hybridx.views.biometric;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import org.syvarel.hybridx.AppStrings;

/** Fingerprint/face checks and the system biometric prompt (androidx.biometric) for one activity. */
public class BiometricHelper {

    public interface AuthCallback {
        void onSucceeded();

        void onUsePassword();

        void onFailed();

        void onError(int errorCode, String errString);

        void onCancel();
    }

    private final Activity activity;
    private final boolean allowDeviceCredential;
    /**
     * Read only at construction, so biometrics enrolled or removed later show up only in a new
     * helper.
     */
    private final int status;
    private final KeyguardManager keyguardManager;

    private BiometricHelper(Activity activity, boolean allowDeviceCredential) {
        this.activity = activity;
        this.allowDeviceCredential = allowDeviceCredential;
        this.status = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        this.keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public static BiometricHelper create(Activity activity, boolean allowDeviceCredential) {
        return new BiometricHelper(activity, allowDeviceCredential);
    }

    public boolean isHardwareDetected() {
        // Every status except the two hardware errors counts as hardware present, including
        // success and none-enrolled.
        return status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && status != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    }

    public boolean hasEnrolledBiometrics() {
        // True for any status other than the hardware errors and none-enrolled, so it differs from
        // canAuthenticate's BIOMETRIC_SUCCESS test.
        return isHardwareDetected() && status != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    public boolean isDeviceSecure() {
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    public boolean isSystemPasswordSet() {
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    public boolean canAuthenticate() {
        // The FragmentActivity test guards the cast in authenticate.
        return status == BiometricManager.BIOMETRIC_SUCCESS && activity instanceof FragmentActivity;
    }

    /** Shows the prompt; its negative button ("use password" or "cancel") answers onUsePassword. */
    public void authenticate(final AuthCallback callback) {
        // An activity that is not a FragmentActivity throws ClassCastException here.
        BiometricPrompt prompt = new BiometricPrompt((FragmentActivity) activity,
                ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                // Reports a rejected attempt while the prompt stays open, so it can arrive several
                // times before a final result.
                callback.onFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancellation by the user or the system goes to onCancel. Any other code, such as
                // a lockout, passes through to onError with its message.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    callback.onUsePassword();
                } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(errorCode, String.valueOf(errString));
                }
            }
        });
        // allowDeviceCredential only picks the negative button's label; the prompt is not told to
        // accept the device credential.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(AppStrings.biometricTitle))
                .setNegativeButtonText(activity.getString(allowDeviceCredential
                        ? AppStrings.biometricUsePassword : AppStrings.button_cancel))
                .build());
    }
}
