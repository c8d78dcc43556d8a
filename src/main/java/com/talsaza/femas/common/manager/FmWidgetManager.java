/*
 * Shows UI feedback from any thread: a loading dialog, alert and confirm dialogs, throttled toasts
 * and system notifications. The public entry points check the host, then move to the UI thread
 * through runOnUiThread or a main-looper Handler before the private helpers build views.
 * showLoading and hideLoading share one loading dialog through a static WeakReference. Toasts
 * share a static timestamp map that remembers only the last message shown.
 */
package com.talsaza.femas.common.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.core.support.common.ViewRes;
import app.core.support.common.StringRes;
import app.socket.ResIds;

import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;

import java.lang.ref.WeakReference;

/**
 * 控件管理器
 *
 */
public class FmWidgetManager {
    /**
     * Window in milliseconds during which a repeat of the last toast text is skipped.
     */
    private static final int MIN_TOAST_INTERVAL = 2 * 1000;
    /**
     * Maps a message hashCode to the time it was last shown; showThrottledToast clears the map
     * before each insert, so it holds at most one entry.
     */
    private static final SparseArray<Long> toastTimestamps = new SparseArray<>(1);
    /**
     * Shared by showLoadingDialog and hideLoading; it is null before the first show and yields
     * null once the dialog has been collected.
     */
    private static WeakReference<AlertDialog> dialogRef;

    /**
     * 创建加载动画Dialog对话框
     *
     * @param host the host
     * @return AlertDialog alert dialog
     */
    private static AlertDialog createLoadingDialog(Context host) {
        // The dialog starts non-cancelable here, but showLoadingDialog switches it to cancelable
        // before showing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(host, ResIds.loadingDialogTheme);
        builder.setView(ViewRes.loadingView);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * 弹出警告框
     *
     * @param host the host
     * @param msg  the msg
     */
    public static void alert(Activity host, String msg) {
        // A null or finishing host returns early, so no dialog is built for an activity that is
        // going away.
        if (host == null || host.isFinishing()) {
            return;
        }
        // runOnUiThread runs the lambda at once on the UI thread and posts it otherwise, so alert
        // may be called from any thread.
        host.runOnUiThread(() -> showAlertDialog(host, msg));
    }

    /**
     * 显示加载动画
     *
     * @param host the host
     */
    private static void showLoadingDialog(Activity host) {
        // The first call seeds the reference so that the get below has a dialog to read.
        if (dialogRef == null) {
            dialogRef = new WeakReference<>(createLoadingDialog(host));
        }

        AlertDialog dialog = dialogRef.get();
        // A dialog whose owner activity is not this host is dismissed and dropped, so that a new
        // one can be built below.
        if (dialog != null && host != dialog.getOwnerActivity()) {
            dialog.dismiss();
            dialog = null;
        }

        // Covers both a collected reference and the owner mismatch above; the new dialog replaces
        // the shared reference.
        if (dialog == null) {
            dialog = createLoadingDialog(host);
            dialogRef = new WeakReference<>(dialog);
        }

        // The back key may cancel the dialog but an outside touch may not, which overrides the
        // non-cancelable setting from the builder.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void showAlertDialog(Activity host, String msg) {
        // Only a negative button, labelled with the cancel text, is shown; no callback is
        // attached, so the button simply closes the dialog.
        new FmConfirmDialog.Builder<>(host)
                .setTitle(host.getString(StringRes.titleText))
                .setContent(msg)
                .setNegativeButton(host.getString(StringRes.cancelText))
                .setPositiveButtonVisibility(View.GONE)
                .build()
                .show();
    }

    /**
     * 显示消息提示框
     *
     * @param host     the host
     * @param title    标题
     * @param msg      信息
     * @param callback 回调
     */
    public static void confirm(Activity host,
                               String title,
                               String msg,
                               IConfirmCallback callback) {
        if (host == null || host.isFinishing()) {
            return;
        }
        // A null or empty title becomes "", kept in a separate effectively final local so that the
        // lambda can capture it.
        String shownTitle = FmStringUtil.isNullOrEmpty(title) ? "" : title;
        host.runOnUiThread(() -> showConfirmDialog(host, shownTitle, msg, callback));
    }

    private static void showConfirmDialog(Activity host,
                                          String title,
                                          String msg,
                                          IConfirmCallback callback) {
        // Both buttons pass a null label and so keep the builder's own text; a click dismisses the
        // dialog and reports true or false to callback.
        new FmConfirmDialog.Builder<>(host)
                .setTitle(title)
                .setContent(msg)
                .setPositiveButton(null, (dialogInterface, i) -> onPositiveClick(callback, dialogInterface, i))
                .setNegativeButton(null, (dialogInterface, i) -> onNegativeClick(callback, dialogInterface, i))
                .build()
                .show();
    }

    private static void showThrottledToast(Context host, String msg, int duration, int gravity) {
        // Throttling keys on hashCode, so two different texts with equal hash codes count as the
        // same message.
        int hashCode = msg.hashCode();
        long now = System.currentTimeMillis();
        Long lastToastTime = toastTimestamps.get(hashCode);
        // Example: the same text at 10000 ms and again at 11500 ms gives a gap of 1500 < 2000, so
        // the second toast is dropped; at 12000 ms the gap of 2000 is not below the limit, so it
        // shows.
        if (lastToastTime != null && (now - lastToastTime) < MIN_TOAST_INTERVAL) {
            return;
        }
        Toast toast = Toast.makeText(host, msg, duration);
        int yOffset = toast.getYOffset();
        // TOP makes the default offset positive, BOTTOM keeps the system offset, and any other
        // gravity, such as CENTER, uses zero.
        if (gravity == Gravity.TOP) {
            yOffset = Math.abs(yOffset);
        } else if (gravity != Gravity.BOTTOM) {
            yOffset = 0;
        }
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
        // Clearing first keeps only the newest text, so the alternating texts A, B, A each show
        // even within two seconds.
        toastTimestamps.clear();
        toastTimestamps.put(hashCode, now);
    }

    private static void showToastOnUiThread(Context host, String msg, int duration, int gravity) {
        // Passes the application context rather than the activity, just as the non-activity path
        // in toast does.
        showThrottledToast(host.getApplicationContext(), msg, duration, gravity);
    }

    private static void onPositiveClick(IConfirmCallback callback, DialogInterface dialogInterface, int i) {
        // The dialog is dismissed before the callback runs; a null callback just closes the
        // dialog.
        dialogInterface.dismiss();
        if (callback != null) {
            callback.callBack(true);
        }
    }

    /**
     * Mirrors onPositiveClick but reports false.
     */
    private static void onNegativeClick(IConfirmCallback callback, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (callback != null) {
            callback.callBack(false);
        }
    }

    /**
     * 隐藏加载动画
     */
    public static void hideLoading() {
        // Does nothing when no loading dialog was ever shown or when the dialog has been
        // collected.
        if (dialogRef != null) {
            AlertDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * 显示加载动画
     *
     * @param host the host
     */
    public static void showLoading(Activity host) {
        // Same early exit as alert, followed by the same move to the UI thread.
        if (host == null || host.isFinishing()) {
            return;
        }
        host.runOnUiThread(() -> showLoadingDialog(host));
    }

    /**
     * 显示通知
     *
     * @param host  the host
     * @param title 通知标题
     * @param tag   通知内容
     */
    public static void showNotification(Context host, String title, String tag) {
        // With no intent, the notification has no tap action and takes the time-based id.
        showNotification(host, title, tag, null);
    }

    /**
     * Show notification.
     *
     * @param host  the host
     * @param title 通知标题
     * @param tag   通知内容
     * @param intent 点击通知时启动的 Intent, 可为空
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void showNotification(Context host,
                                        String title,
                                        String tag,
                                        Intent intent) {
        Context context = host.getApplicationContext();
        // By default the id is the current milliseconds cast to int, so separate calls get
        // different ids unless they fall in the same millisecond, and later notifications do not
        // replace earlier ones.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent contentIntent = null;
        if (intent != null) {
            // An int extra "msgId" overrides that id; reusing a msgId replaces the earlier
            // notification, and with FLAG_UPDATE_CURRENT it also updates the matching
            // PendingIntent's extras.
            notificationId = intent.getIntExtra("msgId", notificationId);
            contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the launcher icon by name at runtime and falls back to a drawable;
        // getIdentifier returns 0 when the resource is missing.
        int iconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        if (iconId == 0) {
            iconId = context.getResources().getIdentifier("fm_bg_transparent", "drawable", context.getPackageName());
        }
        // When neither icon exists the method returns without posting, because a notification
        // needs a small icon.
        if (iconId == 0) {
            return;
        }

        Notification notification;
        // From Android O a channel is required; its id is the package name, and it is created on
        // every call, which is permitted for an id that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, context.getPackageName())
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(tag)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            NotificationChannel channel = new NotificationChannel(context.getPackageName(), "消息通知", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            mNM.createNotificationChannel(channel);
        } else {
            // Before Android O there is no channel, so vibration, sound and high priority are set
            // on the notification itself.
            notification = new Notification.Builder(context)
                    .setVibrate(new long[]{300, 300, 300, 300})
                    .setSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(tag)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
        }
        //notificationId用于区分是不同的消息
        mNM.notify(notificationId, notification);
    }

    /**
     * 默认在中间位置显示Toast信息
     *
     * @param host     宿主上下文
     * @param msg      信息
     */
    public static void toast(Activity host, String msg) {
        toast(host, msg, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 默认在中间位置显示Toast信息
     *
     * @param host     宿主上下文
     * @param msg      信息
     */
    public static void toast(Context host, String msg) {
        toast(host, msg, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 显示Toast信息, 相同内容在短时间内不重复显示
     *
     * @param host     宿主上下文
     * @param msg      信息
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     * @param gravity  Gravity.CENTER or Gravity.TOP or Gravity.BOTTOM
     */
    public static void toast(Context host, String msg, int duration, int gravity) {
        // A null host or empty text does nothing, which also keeps msg.hashCode from running on
        // null.
        if (host == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // An activity goes through a finishing check and runOnUiThread; any other context shows
        // the toast directly on the main thread or posts it to the main looper.
        if (host instanceof Activity) {
            Activity activity = (Activity) host;
            if (activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(() -> showToastOnUiThread(host, msg, duration, gravity));
        } else {
            if (FmSystemInfoUtil.isMainThread()) {
                showThrottledToast(host.getApplicationContext(), msg, duration, gravity);
            } else {
                // Off the main thread, the toast is posted to the main looper and this returns.
                new Handler(Looper.getMainLooper()).post(() -> showThrottledToast(host.getApplicationContext(), msg, duration, gravity));
            }
        }
    }

    /**
     * 提示框回调
     */
    public interface IConfirmCallback {
        /**
         * 回调
         * @param confirmed true: 点击确认
         */
        void callBack(boolean confirmed);
    }
}
