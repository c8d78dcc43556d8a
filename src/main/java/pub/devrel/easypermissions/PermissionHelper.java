/*
 * Runs runtime permission requests for an Activity or Fragment host through the EasyPermissions
 * library and tracks each one under a normalized request code. requestPermissions calls
 * executeRequest, which records the permissions, rationale flag, rationale text and an optional
 * cleanup in the shared RequestCache. If everything is already granted, executeRequest releases
 * the entry at once; otherwise it builds a request whose helper is replaced by SilentHostWrapper,
 * so the system prompt comes without the library's rationale step. The host must pass its
 * permission result to onRequestPermissionsResult, which hands it to ResultCallbacks and shows a
 * granted or denied toast. The callbacks release the entry once all stored permissions are held,
 * or offer the app settings screen on a permanent denial.
 */
package pub.devrel.easypermissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import app.socket.TopAlertHelper;
import com.talsaza.femas.common.util.perm.bean.EasyTopAlertStyle;
import com.talsaza.femas.common.util.perm.bean.StringPair;

import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.HybridActivity;

public class PermissionHelper {
    /**
     * Shared by every call and by ResultCallbacks; an entry lives from executeRequest until
     * release, remove or the size reset in store.
     */
    private static final RequestCache requestCache = new RequestCache();

    private static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * cleanup is held only weakly by the cache and runs when the entry is released, including the
     * immediate release when every permission is already granted.
     */
    private static void executeRequest(Object host, String[] perms, String rationale, boolean isRequested, int requestCode, Cleanup cleanup) {
        // Folds the code into a non-negative value below 65535; for example, -70000 becomes 70000
        // % 65535 = 4465. The cache is keyed by this value, and the request is made with it too.
        int reqCode = Math.abs(requestCode) % 65535;
        if (host instanceof Activity) {
            Activity activity = (Activity) host;
            // Stored before the permission check, so that release can find and run the cleanup.
            requestCache.store(reqCode, perms, isRequested, rationale, cleanup);
            if (hasPermissions(activity, perms)) {
                requestCache.release(reqCode);
            } else {
                PermissionRequest request = new PermissionRequest.Builder(activity, reqCode, perms)
                        .setRationale(rationale)
                        .setPositiveButtonText(activity.getString(AppStrings.permissionPositive))
                        .setNegativeButtonText(activity.getString(AppStrings.permissionNegative)).build();
                wrapHostField(request);
                try {
                    // Only HybridActivity hosts get a top alert carrying the rationale, shown
                    // before the system request is made; the dialog is kept weakly so result
                    // handling can dismiss it later.
                    if (activity instanceof HybridActivity) {
                        Dialog dialog = TopAlertHelper.createTopAlert(activity,
                                new StringPair("", rationale),
                                new EasyTopAlertStyle(EasyTopAlertStyle.AlertStyle.STYLE_DEFAULT));
                        if (dialog != null) {
                            requestCache.attachDialog(reqCode, dialog);
                            dialog.show();
                        }
                    }
                    EasyPermissions.requestPermissions(request);
                } catch (Exception e) {
                    // Failures while building the alert or starting the request are printed, and
                    // the cache entry stays.
                    e.printStackTrace();
                }
            }
        }
        // A host that is neither an Activity nor a Fragment stores nothing and gets no prompt.
        if (host instanceof Fragment) {
            Fragment fragment = (Fragment) host;
            requestCache.store(reqCode, perms, isRequested, rationale, cleanup);
            Context context = fragment.getContext();
            if (context != null) {
                if (hasPermissions(context, perms)) {
                    requestCache.release(reqCode);
                } else {
                    PermissionRequest request = new PermissionRequest.Builder(fragment, reqCode, perms)
                            .setRationale(rationale)
                            .setPositiveButtonText(fragment.getString(AppStrings.permissionPositive))
                            .setNegativeButtonText(fragment.getString(AppStrings.permissionNegative)).build();
                    wrapHostField(request);
                    try {
                        EasyPermissions.requestPermissions(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A fragment without a context releases its entry at once, without prompting.
                requestCache.release(reqCode);
            }
        }
    }

    // Swaps the request's helper for one that never shows a rationale before the system prompt
    private static void wrapHostField(PermissionRequest request) {
        Field[] fields = request.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Matches the first declared field whose type is the library's helper class or a
            // subclass of it.
            if (pub.devrel.easypermissions.helper.PermissionHelper.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                try {
                    pub.devrel.easypermissions.helper.PermissionHelper<?> host =
                            (pub.devrel.easypermissions.helper.PermissionHelper<?>) field.get(request);
                    field.set(request, new SilentHostWrapper<>(host));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only one field is replaced; a failed read or write leaves the original helper in
                // place.
                break;
            }
        }
    }

    public static boolean hasPermissions(@NonNull Context context,
                                         @Size(min = 1) @NonNull String... perms) {
        return EasyPermissions.hasPermissions(context, perms);
    }

    /**
     * The return value tells whether the code belonged to a request still held in the cache.
     */
    public static boolean onRequestPermissionsResult(Object host, int requestCode,
                                                     @NonNull String[] perms, @NonNull int[] grantResults) {
        String[] storedPerms = requestCache.get(requestCode);
        int succeedCount = 0;
        int failedCount = 0;
        if (storedPerms != null) {
            // Entries created through requestPermissions always carry true, so their results go
            // through EasyPermissions to ResultCallbacks; a false flag releases the entry straight
            // away.
            if (requestCache.shouldShowRationale(requestCode)) {
                EasyPermissions.onRequestPermissionsResult(requestCode, perms, grantResults,
                        new ResultCallbacks(host));
            } else {
                requestCache.release(requestCode);
            }
            // An empty grantResults counts zero successes and leads to the denied toast; two
            // grants and one refusal also show the denied message.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    succeedCount++;
                } else {
                    failedCount++;
                }
            }

            Log.d("PermissionHelper", "Permit Succeed:" + succeedCount + " Failed:" + failedCount);
            // An Activity host is itself the Context; a fragment without a context gives null and
            // no toast.
            Context context = host instanceof Fragment ? ((Fragment) host).getContext() : (Context) host;
            if (context != null) {
                if (succeedCount > 0 && failedCount == 0) {
                    showToast(context, context.getString(AppStrings.permissionGranted));
                } else {
                    showToast(context, context.getString(AppStrings.permissionDenied));
                }
            }
            return true;
        }

        //permissions prewarn
        requestCache.dismissDialog(requestCode);
        return false;
    }

    public static void requestPermissions(Object host, String rationale, int requestCode, String[] perms) {
        // Every public request passes true as the rationale flag and no cleanup.
        executeRequest(host, perms, rationale, true, requestCode, null);
    }

    /**
     * Receives the library's dispatch for one result; host is the Activity or Fragment that made
     * the request.
     */
    private static class ResultCallbacks implements EasyPermissions.PermissionCallbacks {
        private final Object host;

        public ResultCallbacks(Object host) {
            this.host = host;
        }


        @Override
        public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
            Log.d("PermissionHelper", "onRequestPermissionsResult: ");
        }

        @Override
        public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
            // The entry is released only when every stored permission is now held, so a partial
            // grant leaves it cached.
            String[] storedPerms = requestCache.get(requestCode);

            if (host instanceof Activity) {
                if (hasPermissions((Activity) host, storedPerms)) {
                    requestCache.release(requestCode);
                }
            }

            if (host instanceof Fragment) {
                Fragment fragment = (Fragment) host;
                Context context = fragment.getContext();
                if (context != null) {
                    if (hasPermissions(context, storedPerms)) {
                        requestCache.release(requestCode);
                    }
                } else {
                    // A fragment without a context releases the entry unconditionally.
                    requestCache.release(requestCode);
                }
            }
        }

        @Override
        public void onPermissionsDenied(final int requestCode, @NonNull List<String> perms) {
            // True when at least one permission is permanently denied. Only then is the
            // settings dialog offered.
            boolean permanentlyDenied = false;
            Context appContext = null;
            AppSettingsDialog.Builder settingsdialog = null;
            //Check whether the permissions are permanently denied
            if (host instanceof Activity) {
                final Activity activity = (Activity) host;
                appContext = activity;
                settingsdialog = new AppSettingsDialog.Builder(activity);
                permanentlyDenied = EasyPermissions.somePermissionPermanentlyDenied(activity, perms);
            }
            if (host instanceof Fragment) {
                final Fragment fragment = (Fragment) host;
                appContext = fragment.getContext();
                settingsdialog = new AppSettingsDialog.Builder(fragment);
                permanentlyDenied = EasyPermissions.somePermissionPermanentlyDenied(fragment, perms);
            }

            // A non-null appContext means one of the branches above ran, so settingsdialog is set
            // as well.
            if (permanentlyDenied && appContext != null) {
                requestCache.getRationale(requestCode);
                final Context finalAppContext = appContext;
                settingsdialog.setRationale(AppStrings.permissionSettingsHint).
                        build().showDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings, identified by a
                        // package URI built from the package name.
                        Uri uri = Uri.parse("package:" + finalAppContext.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                        finalAppContext.startActivity(intent);
                        requestCache.dismissDialog(requestCode);
                    }
                },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The second listener only closes the pre-prompt dialog.
                        requestCache.dismissDialog(requestCode);
                    }
                });
            } else {
                // A denial that is not permanent closes the pre-prompt dialog but keeps the cache
                // entry.
                requestCache.dismissDialog(requestCode);
            }
        }
    }

    /**
     * Runs once when its request's cache entry is released; because it is held weakly, it can be
     * collected and skipped unless the caller keeps its own reference.
     */
    public interface Cleanup {
        void cleanup();
    }

    /**
     * Keyed by normalized request code; the base array holds the permissions, and four side arrays
     * hold the rationale flag, rationale text, cleanup and pre-prompt dialog for the same code.
     */
    private static class RequestCache extends SparseArray<String[]> {
        private final SparseBooleanArray rationaleFlags = new SparseBooleanArray();
        private final SparseArray<String> rationales = new SparseArray<>();
        private final SparseArray<WeakReference<Cleanup>> cleanups = new SparseArray<>();
        private final SparseArray<WeakReference<Dialog>> dialogs = new SparseArray<>();

        /**
         * Runs the cleanup if it has not been collected, then removes every trace of the code,
         * including its dialog.
         */
        public final void release(int requestCode) {
            WeakReference<Cleanup> wrCleanup = cleanups.get(requestCode);
            if (wrCleanup != null) {
                Cleanup cleanup = wrCleanup.get();
                if (cleanup != null) {
                    cleanup.cleanup();
                }
            }
            remove(requestCode);
        }

        public final void attachDialog(int code, Dialog dialog) {
            // A dialog attaches only to a code that is already stored, so store must run first.
            if (get(code) != null) {
                dialogs.put(code, new WeakReference<>(dialog));
            }
        }

        public final void store(int code, String[] permissions, boolean showRationale, String rationale, Cleanup cleanup) {
            // Once ten requests are held, the base array and three side arrays are emptied without
            // running any cleanups, and dialog references are left as they are; the eleventh
            // distinct code therefore starts an otherwise empty cache.
            if (size() >= 10) {
                clear();
                rationaleFlags.clear();
                rationales.clear();
                cleanups.clear();
            }
            // Storing an existing code replaces its earlier values, but a null cleanup keeps the
            // cleanup stored earlier for that code.
            put(code, permissions);
            rationaleFlags.put(code, showRationale);
            rationales.put(code, rationale);
            if (cleanup != null) {
                cleanups.put(code, new WeakReference<>(cleanup));
            }

        }

        public final Dialog getDialog(int code) {
            WeakReference<Dialog> wrDialog = dialogs.get(code);
            if (wrDialog != null) {
                return wrDialog.get();
            }
            return null;
        }

        public final String getRationale(int code) {
            return rationales.get(code);
        }

        public final boolean shouldShowRationale(int code) {
            return rationaleFlags.get(code, false);
        }

        public final void dismissDialog(int code) {
            // If the dialog was already collected, its stale reference stays here for remove to
            // drop.
            Dialog dialog = getDialog(code);
            if (dialog != null) {
                dialog.dismiss();
                dialog.cancel();
                dialogs.remove(code);
            }
        }

        @Override
        public final void remove(int key) {
            super.remove(key);
            rationaleFlags.delete(key);
            rationales.remove(key);
            cleanups.remove(key);
            dismissDialog(key);
            dialogs.remove(key);
        }
    }

    /**
     * Subclass of the library's helper that reports no rationale as needed and does nothing when
     * asked to show one, while passing the system request and the context lookup to the wrapped
     * helper.
     */
    private static class SilentHostWrapper<T> extends pub.devrel.easypermissions.helper.PermissionHelper<T> {

        @SuppressLint("RestrictedApi")
        private final pub.devrel.easypermissions.helper.PermissionHelper<T> delegate;

        @SuppressLint("RestrictedApi")
        private SilentHostWrapper(T host, pub.devrel.easypermissions.helper.PermissionHelper<T> delegate) {
            // The base class needs the host, which the public constructor takes from the wrapped
            // helper.
            super(host);
            this.delegate = delegate;
        }

        @SuppressLint("RestrictedApi")
        public SilentHostWrapper(pub.devrel.easypermissions.helper.PermissionHelper<T> delegate) {
            this(delegate.getHost(), delegate);
        }

        @SuppressLint("RestrictedApi")
        @Override
        public boolean shouldShowRequestPermissionRationale(@NonNull String perm) {
            // Returning false for every permission leads the library's request path to skip its
            // rationale and call directRequestPermissions.
            return false;
        }

        @SuppressLint("RestrictedApi")
        @Override
        public void showRequestPermissionRationale(@NonNull String rationale,
                                                   @NonNull String positiveButton,
                                                   @NonNull String negativeButton,
                                                   int theme,
                                                   int requestCode,
                                                   @NonNull String... permissions) {

        }

        @SuppressLint("RestrictedApi")
        @Override
        public void directRequestPermissions(int requestCode,
                                             @NonNull @Size(min = 1) String... perms) {
            delegate.directRequestPermissions(requestCode, perms);
        }

        @SuppressLint("RestrictedApi")
        @Override
        public Context getContext() {
            return delegate.getContext();
        }
    }

}
