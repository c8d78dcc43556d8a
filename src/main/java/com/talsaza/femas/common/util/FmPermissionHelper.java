/*
 * Wraps EasyPermissions runtime permission requests for an Activity or Fragment host and reports
 * the outcome through a no-argument listener. Each request code is derived from the hash of its
 * permission array. The code is stored in the static PermissionArray registry together with the
 * force flag, the rationale tip, a weakly held listener and a softly held dialog. The host must
 * forward its onRequestPermissionsResult here so the registered entry can run the listener and be
 * cleaned up. For forced requests the result goes through Receiver, which calls back only when
 * every permission is held and otherwise may offer a link to the app's settings page. The
 * library's PermissionRequest has its helper swapped by reflection for a proxy that can show its
 * own confirm dialog before the system prompt.
 */
package com.talsaza.femas.common.util;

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
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.socket.StringRes;
import app.socket.TopAlertHelper;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.perm.bean.EasyTopAlertStyle;
import com.talsaza.femas.common.util.perm.bean.StringPair;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.helper.BaseSupportPermissionsHelper;
import pub.devrel.easypermissions.helper.PermissionHelper;

public class FmPermissionHelper {

	/**
	 * Static registry shared by every request path and by the result callbacks; an entry lives
	 * until callBack or remove clears it, or until the ten-entry limit wipes it.
	 */
	private static final PermissionArray permissionArray = new PermissionArray();

	/**
	 * Used to report the overall grant outcome once a registered result arrives.
	 */
	private static void showCenteredToast(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0); // Set the toast to the center of the screen
		toast.show();
	}

	/**
	 * SparseArray of permission arrays keyed by request code, with parallel maps for the force
	 * flag, tip, listener and dialog of the same code; listeners are held weakly and dialogs
	 * softly, so a collected one simply reads back as null.
	 */
	static class PermissionArray extends SparseArray<String[]> {
		private final SparseBooleanArray forceRequest = new SparseBooleanArray();
		private final SparseArray<String> tips = new SparseArray<>();
		private final SparseArray<WeakReference<OnPermissionListener>> listeners = new SparseArray<>();
		private final SparseArray<SoftReference<Dialog>> dialogs = new SparseArray<>();

		/**
		 * 执行权限回调并移除该请求的记录
		 */
		public final void callBack(int requestCode) {
			// If the listener was collected or never given, nothing runs, but the entry is still
			// removed; a repeated call for the same code therefore finds no listener.
			if (listeners.get(requestCode) != null) {
				OnPermissionListener listener = listeners.get(requestCode).get();
				if (listener != null) {
					listener.callBack();
				}
			}
			remove(requestCode);
		}

		public final Dialog getDialog(int requestCode) {
			SoftReference<Dialog> ref = dialogs.get(requestCode);
			return ref != null ? ref.get() : null;
		}

		public final String getTip(int requestCode) {
			return tips.get(requestCode);
		}

		public final boolean isForce(int requestCode) {
			return forceRequest.get(requestCode, false);
		}

		public final void put(int requestCode, Dialog dialog) {
			// A dialog is attached only when permissions are already registered under this code,
			// so the five-argument put must run first.
			if (get(requestCode) != null) {
				dialogs.put(requestCode, new SoftReference<>(dialog));
			}
		}

		public final void put(int requestCode, String[] permissions, boolean forcerequest, String tip) {
			put(requestCode, permissions, forcerequest, tip, null);
		}

		public final void put(int requestCode, String[] permissions, boolean forcerequest, String tip,
							  OnPermissionListener listener) {
			// 保持元素数量少，达到10个时清空
			if (size() >= 10) {
				clear();
				forceRequest.clear();
				tips.clear();
				listeners.clear();
			}

			// The stored array is what get(requestCode) returns, and its presence is what marks
			// the code as a known request.
			super.put(requestCode, permissions);

			forceRequest.put(requestCode, forcerequest);
			tips.put(requestCode, tip);

			// With a null listener no entry is made, and callBack then only removes the request.
			if (listener != null) {
				listeners.put(requestCode, new WeakReference<>(listener));
			}
		}

		@Override
		public final void remove(int index) {
			super.remove(index);
			forceRequest.delete(index);
			tips.remove(index);
			listeners.remove(index);
			removeDialog(index);
			dialogs.remove(index);
		}

		public final void removeDialog(int requestCode) {
			Dialog dialog = getDialog(requestCode);
			// If the soft reference was already cleared, nothing is dismissed and the map entry
			// stays until remove.
			if (dialog != null) {
				dialog.dismiss();
				dialog.cancel();
				dialogs.remove(requestCode);
			}
		}
	}

	/**
	 * 是否已拥有某权限
	 *
	 * @param perms
	 *            需要处理的权限组
	 * @return true 已拥有所有权限
	 */
	public static boolean hasPermissions(Context context, @NonNull String... perms) {
		// True only when every listed permission is already granted.
		return EasyPermissions.hasPermissions(context, perms);
	}

	/**
	 * activity或fragment的onRequestPermissionsResult()调用，将请求结果传给EasyPermission库处理
	 *
	 * @param requestCode
	 *            请求码
	 * @param permissions
	 *            权限列表
	 * @param grantResults
	 *            回调结果
	 */
	public static boolean onRequestPermissionsResult(@NonNull Object host, int requestCode,
													 @NonNull String[] permissions, @NonNull int[] grantResults) {
		int succSum = 0;
		int failSum = 0;

		// Returns true only for a registered code. Forced requests hand the raw result to
		// EasyPermissions, which calls Receiver. Non-forced requests run the listener at once,
		// whatever was granted. The toast reports success only when at least one result was
		// granted and none failed: 2 granted and 0 denied gives success, 2 and 1 gives failure,
		// and an empty result array also gives failure.
		if (permissionArray.get(requestCode) != null) {
			if (permissionArray.isForce(requestCode)) {
				EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, new Receiver(host));
			} else {
				permissionArray.callBack(requestCode);
			}

			for (int grantResult : grantResults) {
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					succSum++;
				} else {
					failSum++;
				}
			}
			Log.d("FmPermissionHelper", "Permit " + "Succeed:" + succSum + " Failed:" + failSum);
			// A detached Fragment has no context, and then no toast is shown.
			Context ct = host instanceof Fragment ? ((Fragment) host).getContext() : (Context) host;
			if (ct != null) {
				String toastText = succSum > 0 && failSum == 0 ? ct.getString(StringRes.fm_permission_set_success)
						: ct.getString(StringRes.fm_permission_set_failed);
				showCenteredToast(ct, toastText);
			}
			// The top alert shown while the system prompt is up is dismissed in both branches.
			permissionArray.removeDialog(requestCode);
			Log.d("FmPermissionHelper", "onRequestPermissionsResult: true.");
			return true;
		} else {
			permissionArray.removeDialog(requestCode);
			Log.d("FmPermissionHelper", "onRequestPermissionsResult: false.");
		}

		return false;
	}

	/**
	 * Bridges library callbacks for forced requests back to the registry, using the host to choose
	 * the Activity or Fragment checks.
	 */
	private static class Receiver implements EasyPermissions.PermissionCallbacks {

		private final Object host;

		public Receiver(Object host) {
			this.host = host;
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
											   @NonNull int[] grantResults) {
			Log.d("FmPermissionHelper", "onRequestPermissionsResult: ");
		}

		@Override
		public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
			// perms may hold only the newly granted subset, so every cached permission is checked
			// again before the listener runs; a Fragment with no context is treated as granted.
			String[] cachePerms = permissionArray.get(requestCode);
			if (host instanceof Activity && hasPermissions((Activity) host, cachePerms)) {
				permissionArray.callBack(requestCode);
			}
			if (host instanceof Fragment) {
				Context ctx = ((Fragment) host).getContext();
				if (ctx == null || hasPermissions(ctx, cachePerms)) {
					permissionArray.callBack(requestCode);
				}
			}
		}

		@Override
		public void onPermissionsDenied(final int requestCode, @NonNull List<String> perms) {
			// 用户拒绝无法使用功能，跳转setting
			permissionArray.isForce(requestCode);
			// showRationale becomes true only when the library reports some denied permission as
			// permanently denied. In that case a non-cancelable dialog shows the stored tip plus a
			// settings hint. The listener is not run on this path.
			boolean showRationale = false;
			Context context = null;
			if (host instanceof Activity) {
				Activity activity = (Activity) host;
				context = activity;
				showRationale = EasyPermissions.somePermissionPermanentlyDenied(activity, perms);
			}
			if (host instanceof Fragment) {
				Fragment fragment = (Fragment) host;
				context = fragment.getContext();
				showRationale = EasyPermissions.somePermissionPermanentlyDenied(fragment, perms);
			}

			if (showRationale) {
				// 引导用户打开设置界面
				String tip = permissionArray.getTip(requestCode);
				tip = tip + "\n" + context.getString(StringRes.fm_permission_set_hint);
				Context tmpContext = context;
				FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(context).setContent(tip)
						.setPositiveButton(context.getString(StringRes.fm_common_went_to_set),
								(dialogInterface, which) -> {
									// The "package:" URI opens this app's own details page in
									// system settings.
									Uri packageURI = Uri.parse("package:" + tmpContext.getPackageName());
									tmpContext.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI));
									dialogInterface.dismiss();
								})
						.setNegativeButtonVisibility(View.VISIBLE)
						.setNegativeButton(context.getString(StringRes.fm_common_cancel),
								((dialogInterface, which) -> dialogInterface.dismiss())).build();
				dialog.setCancelable(false);
				// Dismissal by either button also dismisses the request's top alert.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						permissionArray.removeDialog(requestCode);
					}
				});
				dialog.show();
			} else {
				// The entry stays registered here; only the top alert is dismissed.
				permissionArray.removeDialog(requestCode);
			}
		}
	}

	/**
	 * 强制请求权限，未拥有权限则弹出对话框提示用户开启并执行接口
	 *
	 * @param host
	 * @param perms
	 *            需要处理的权限组
	 * @param rationale
	 *            需求描述
	 * @param listener
	 *            回调接口
	 */
	public static void requestForcePermissions(Object host, String[] perms, String rationale, OnPermissionListener listener) {
		// Hashing the array contents means the same permissions in the same order always map to
		// the same code, so a repeat request overwrites the earlier entry and listener.
		doRequestPermissions(host, perms, rationale, true, Math.abs(Arrays.hashCode(perms)), listener);
	}

	/**
	 * 请求权限 （不推荐）
	 *
	 * @param host
	 * @param perms 需要处理的权限组
	 * @param rationale 需求描述
	 * @param listener 回调接口
	 */
	@Deprecated
	public static void requestPermissions(Object host, String[] perms, String rationale, OnPermissionListener listener) {
		// Non-forced: the listener runs as soon as any result arrives, granted or not.
		doRequestPermissions(host, perms, rationale, false, Math.abs(Arrays.hashCode(perms)), listener);
	}

	@Deprecated
	public static void requestPermissions(Object host, String[] perms, String rationale, boolean forcerequest,
			OnPermissionListener listener) {
		doRequestPermissions(host, perms, rationale, forcerequest, Math.abs(Arrays.hashCode(perms)), listener);
	}

	/**
	 * 执行权限请求
	 *
	 * @param host
	 *            宿主容器
	 * @param perms
	 *            需要申请的权限
	 * @param rationale
	 *            权限使用用途
	 * @param forcerequest
	 *            是否强制请求
	 * @param rawRequestCode
	 *            请求码，取绝对值后对65535取模
	 * @param listener
	 *            回调接口
	 */
	@SuppressLint("RestrictedApi")
	private static void doRequestPermissions(Object host, String[] perms, String rationale, boolean forcerequest,
											 int rawRequestCode, OnPermissionListener listener) {
		// Keeps the code below 65535, within the 16-bit range Android accepts for permission
		// request codes; for example a hash of -131075 gives abs 131075, and 131075 % 65535 = 5.
		final int requestCode = Math.abs(rawRequestCode) % 65535;
		if (host instanceof Activity) {
			final Activity activity = (Activity) host;

			// Registering before the check lets callBack find the listener when the permissions
			// are already held, in which case it runs synchronously and no prompt appears.
			permissionArray.put(requestCode, perms, forcerequest, rationale, listener);
			if (hasPermissions(activity, perms)) {
				permissionArray.callBack(requestCode);
			} else {
				PermissionRequest helper = new PermissionRequest.Builder(activity, requestCode, perms).setRationale(rationale)
						.setPositiveButtonText(activity.getString(StringRes.fm_common_label_permission))
						.setNegativeButtonText(activity.getString(StringRes.fm_common_cancel)).build();
				// The helper must be swapped before requestPermissions, since the request is
				// carried out through that helper.
				wrapHelperWithProxy(helper, forcerequest);

				try {
					Dialog dialog = TopAlertHelper.createTopAlert(activity, new StringPair("", rationale), new EasyTopAlertStyle(EasyTopAlertStyle.AlertStyle.STYLE_DEFAULT));
					if (dialog != null) {
						permissionArray.put(requestCode, dialog);
						// The alert appears 500 ms later and is looked up again by code, so if the
						// result already arrived and removeDialog dropped it, nothing is shown.
						FemasBaseApi.getInstance().getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Dialog dialog = permissionArray.getDialog(requestCode);
								if (dialog != null) {
									dialog.show();
								} else {
									Log.d("FmPermissionHelper", "postDelayed dialog run is null.");
								}
							}
						}, 500L);
					} else {
						Log.d("FmPermissionHelper", "doRequestPermissions dialog is null.");
					}
					// It shares the try block with the alert setup, so an exception there also
					// skips the permission request itself.
					EasyPermissions.requestPermissions(helper);
				} catch (Exception e) {
					Log.d("FmPermissionHelper", "doRequestPermissions error: " + e.getMessage());
				}

			}
		}
		// A host that is neither an Activity nor a Fragment matches no branch: nothing is
		// registered, requested or called back.
		if (host instanceof Fragment) {
			final Fragment fragment = (Fragment) host;

			permissionArray.put(requestCode, perms, forcerequest, rationale, listener);
			Context ctx = fragment.getContext();
			if (ctx == null || hasPermissions(ctx, perms)) {
				permissionArray.callBack(requestCode);
			} else {

				PermissionRequest helper = new PermissionRequest.Builder(fragment, requestCode, perms).setRationale(rationale).setPositiveButtonText(fragment
						.getString(StringRes.fm_common_label_permission)).setNegativeButtonText(fragment
						.getString(StringRes.fm_common_cancel)).build();
				wrapHelperWithProxy(helper, forcerequest);

				try {
					EasyPermissions.requestPermissions(helper);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Replaces the first declared field of PermissionRequest whose type is a PermissionHelper. On
	 * a reflection failure the stack trace is printed and the original helper stays in use; with
	 * no such field the request is unchanged.
	 */
	private static void wrapHelperWithProxy(PermissionRequest request, boolean showConfirmDialog) {
		for (Field field : request.getClass().getDeclaredFields()) {
			if (PermissionHelper.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				try {
					PermissionHelper<?> delegateHelper = (PermissionHelper<?>) field.get(request);
					PermissionsHelperProxy<?> proxy = new PermissionsHelperProxy<>(delegateHelper,
							showConfirmDialog);
					field.set(request, proxy);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Keeps the original host and delegates context and direct requests. With showConfirmDialog
	 * true, which forced requests pass, a rationale request shows the app's own confirm dialog
	 * before the system prompt.
	 */
	@SuppressLint("RestrictedApi")
	private static class PermissionsHelperProxy<T> extends PermissionHelper<T> {

		private final PermissionHelper<T> delegate;
		private final boolean showConfirmDialog;

		@SuppressLint("RestrictedApi")
		public PermissionsHelperProxy(PermissionHelper<T> delegate) {
			this(delegate, false);
		}

		@SuppressLint("RestrictedApi")
		public PermissionsHelperProxy(PermissionHelper<T> delegate, boolean showConfirmDialog) {
			this(delegate.getHost(), delegate, showConfirmDialog);
		}

		@SuppressLint("RestrictedApi")
		private PermissionsHelperProxy(@NonNull T host, PermissionHelper<T> realHelper, boolean showConfirmDialog) {
			super(host);
			this.delegate = realHelper;
			this.showConfirmDialog = showConfirmDialog;
		}

		@Override
		public Context getContext() {
			return delegate.getContext();
		}

		@Override
		public boolean shouldShowRequestPermissionRationale(@NonNull String perm) {
			// Answers false for every permission.
			return false;// 没有这个功能，当被拒绝了，显示一个按钮允许需要手动去系统授于权限。
		}

		@Override
		public void showRequestPermissionRationale(@NonNull String rationale, @NonNull String positiveButton,
												   @Nullable String negativeButton, int theme, int requestCode, @NonNull String... perms) {
			if (showConfirmDialog) {
				FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(getContext()).setContent(rationale)
						.setPositiveButton(positiveButton,
								(dialogInterface, which) -> requestAfterConfirm(requestCode, perms, dialogInterface, which))
						.setNegativeButtonVisibility(View.VISIBLE)
						.setNegativeButton(getContext().getString(StringRes.fm_common_cancel),
								(dialogInterface, which) -> dismissDialog(dialogInterface, which))
						.build();

				dialog.setCancelable(false);
				dialog.show();
			} else {
				delegate.directRequestPermissions(requestCode, perms);
			}
		}

		private void requestAfterConfirm(int requestCode, String[] perms, DialogInterface dialogInterface, int which) {
			// The system request is issued before the dialog closes; the cancel button only
			// dismisses, leaving the registry entry in place.
			delegate.directRequestPermissions(requestCode, perms);
			dialogInterface.dismiss();
		}

		private static void dismissDialog(DialogInterface dialogInterface, int which) {
			dialogInterface.dismiss();
		}

		@Override
		public void directRequestPermissions(int requestCode, @NonNull String... perms) {
			delegate.directRequestPermissions(requestCode, perms);
		}

	}

	/**
	 * Same delegation and confirm-dialog behavior as PermissionsHelperProxy, but also forwards
	 * getSupportFragmentManager.
	 */
	@Deprecated
	private static class FmPermissionsHelperProxy<T> extends BaseSupportPermissionsHelper<T> {

		private final BaseSupportPermissionsHelper<T> delegate;
		private final boolean showConfirmDialog;

		@SuppressLint("RestrictedApi")
		public FmPermissionsHelperProxy(BaseSupportPermissionsHelper<T> delegate) {
			this(delegate, false);
		}

		@SuppressLint("RestrictedApi")
		public FmPermissionsHelperProxy(BaseSupportPermissionsHelper<T> delegate, boolean showConfirmDialog) {
			this(delegate.getHost(), delegate, showConfirmDialog);
		}

		@SuppressLint("RestrictedApi")
		private FmPermissionsHelperProxy(@NonNull T host, BaseSupportPermissionsHelper<T> realHelper, boolean showConfirmDialog) {
			super(host);
			this.delegate = realHelper;
			this.showConfirmDialog = showConfirmDialog;
		}

		@Override
		public Context getContext() {
			return delegate.getContext();
		}

		@Override
		public FragmentManager getSupportFragmentManager() {
			return delegate.getSupportFragmentManager();
		}

		@Override
		public boolean shouldShowRequestPermissionRationale(@NonNull String perm) {
			return false;// 没有这个功能，当被拒绝了，显示一个按钮允许需要手动去系统授于权限。
		}

		@Override
		public void showRequestPermissionRationale(@NonNull String rationale, @NonNull String positiveButton,
												   @Nullable String negativeButton, int theme, int requestCode, @NonNull String... perms) {
			if (showConfirmDialog) {
				FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(getContext()).setContent(rationale)
						.setPositiveButton(positiveButton,
								(dialogInterface, which) -> requestAfterConfirm(requestCode, perms, dialogInterface, which))
						.setNegativeButtonVisibility(View.VISIBLE)
						.setNegativeButton(getContext().getString(StringRes.fm_common_cancel),
								(dialogInterface, which) -> dismissDialog(dialogInterface, which))
						.build();

				dialog.setCancelable(false);
				dialog.show();
			} else {
				delegate.directRequestPermissions(requestCode, perms);
			}
		}

		private void requestAfterConfirm(int requestCode, String[] perms, DialogInterface dialogInterface, int which) {
			delegate.directRequestPermissions(requestCode, perms);
			dialogInterface.dismiss();
		}

		private static void dismissDialog(DialogInterface dialogInterface, int which) {
			dialogInterface.dismiss();
		}

		@Override
		public void directRequestPermissions(int requestCode, @NonNull String... perms) {
			delegate.directRequestPermissions(requestCode, perms);
		}

	}

	/**
	 * No grant details are passed, so a listener that needs the outcome must check hasPermissions
	 * itself.
	 */
	public interface OnPermissionListener {
		void callBack();
	}

	/**
	 * 非强制请求权限
	 * 限制重复请求频率：距上次请求不足2天时直接执行回调
	 */
	public static void requestUnForcePermissions(Context ctx, String[] perms, String rationale, int requestCode, OnPermissionListener listener) {
		// The last request time is stored per request code, with -1 meaning never. If the last
		// request was at T, a call at T+1 day runs the listener without prompting. A call at T+3
		// days requests again and stores the new time.
		long lastTime = (long) FmStorageManager.getItem(ctx, "fm_permission_" + requestCode, -1L);
		// 2 days is 172,800,000 ms; the long factor makes the product long.
		long diffTime = 1000 * 60 * 60 * 24 * 2L;
		long nowTime = System.currentTimeMillis();

		if(lastTime > 0 && nowTime > 0 && nowTime - lastTime < diffTime) {
			if (null != listener){
				listener.callBack();
			}
		} else {
			doRequestPermissions(ctx, perms, rationale, false, requestCode, listener);

			FmStorageManager.setItem(ctx, "fm_permission_" + requestCode, nowTime);
		}
	}
}
