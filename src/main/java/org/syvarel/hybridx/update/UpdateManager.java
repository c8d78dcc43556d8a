/*
 * A process-wide singleton that runs update checks with stored app settings, keeps the latest
 * result and decides whether to open the update screen. init must come first: it stores the
 * context and credentials, loads params, and can schedule a check two seconds later. Each check
 * result is passed to the optional callback and then to showUpdateIfAvailable. That method starts
 * the screen only while pending is true and suppressed is false, and UpdateActivity changes these
 * two flags through the setters.
 */
package org.syvarel.hybridx.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.syvarel.hybridx.update.model.UpdateInfo;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.update.check.UpdateChecker;
import org.syvarel.hybridx.update.helper.UpdateHelper;

/**
 * app更新总管理器 - 单例模式
 * <p>
 * <p>  支持1、主程序 2、h5包更新
 */
public class UpdateManager {

    /**
     * 检查更新后的App配置信息
     */
    private UpdateParams params;

    /**
     * 检查更新回调接口
     */
    public interface CheckCallback {
        /**
         * @param success 检查更新是否成功
         * @param main 主程序升级信息
         * @param sub h5包升级信息
         */
        void onResult(boolean success, UpdateInfo main,UpdateInfo sub);
    }

    /**
     * pending means an update result is waiting to be shown; suppressed holds it back until the
     * next check that finds updates.
     */
    private boolean pending = false;
    private boolean suppressed = false;

    private int checkStatus;

    private UpdateInfo mainInfo;
    private UpdateInfo subInfo;


    /**
     * 获取升级管理器单例
     */
    public static UpdateManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 处理检查更新的结果
     */
    private void onCheckResult(CheckCallback callback, int status, UpdateInfo mainInfo, UpdateInfo subInfo) {
        Log.i(LOG_TAG, "onCheckResult() status=" + status);
        checkStatus = status;
        this.mainInfo = mainInfo;
        this.subInfo = subInfo;
        boolean needShowUpdate = true;
        switch (status) {
            case UpdateChecker.CheckCallback.CHECK_RST_MAIN_ONLY: // 正常升级
            case UpdateChecker.CheckCallback.CHECK_RST_SUB_ONLY: // 子包升级
            case UpdateChecker.CheckCallback.CHECK_RST_MAIN_SUB: // 正常&&子包升级
                // 需要弹框提示更新
                pending = true;
                // Each new update result clears an earlier suppression, so a later check can show
                // the prompt again.
                suppressed = false;
                break;
            default:
                needShowUpdate = false;
        }
        if (callback != null) {
            // -1 means the check failed and gives success false; NONE gives success with no infos;
            // any other status passes both infos on.
            if (status == -1) {
                // 检查更新失败
                callback.onResult(false, null,null);
            } else if (status == UpdateChecker.CheckCallback.CHECK_RST_NONE) {
                // 不需要更新
                callback.onResult(true, null,null);
            } else {
                //需要更新
                callback.onResult(true, mainInfo,subInfo);
            }
        }
        // Uses the context stored by init, so a check run before init has no context to start the
        // screen from.
        if (needShowUpdate) {
            // 需要更新时弹出更新提示
            showUpdateIfAvailable(appContext);
        }
    }

    private static final String LOG_TAG = "UpdateManager";

    /**
     * App的全局上下文
     */
    private Context appContext;

    /**
     * The holder class creates the instance on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final UpdateManager INSTANCE = new UpdateManager();
    }

    private void checkUpdateDefault() {
        checkUpdate(null);
    }

    /**
     * 检查更新信息，结果通过回调的onResult()返回
     */
    public void checkUpdate(final CheckCallback callback) {
        // Params are reloaded on every check from the values stored by init.
        params = UpdateHelper.loadParams(appContext, baseUrl, appKey, secret);
        (new UpdateChecker()).checkUpdate(params, (status, mainInfo, subInfo) -> {
            onCheckResult(callback, status, mainInfo, subInfo);
        });
    }

    private String baseUrl;
    private String appKey;
    private String secret;
    /**
     * 如果有更新，直接根据当前状态判断是否弹出更新提示窗口
     */
    public void showUpdateIfAvailable(Context appContext) {
        // Both flags are read without synchronization, so calls are expected on one thread, such
        // as the main thread.
        if (pending && !suppressed) {
            UpdateHelper.startUpdateActivity(appContext, params, checkStatus, mainInfo, subInfo);
        }
    }

    /**
     * 初始化数据
     * @param delayCheck 是否延时检查更新
     */
    public synchronized void init(Context context
            , String baseUrl
            , String appKey
            , String secret
            , boolean delayCheck) {
        Log.i(LOG_TAG, "init() +++");
        this.appContext = context;
        this.baseUrl = baseUrl;
        this.appKey = appKey;
        this.secret = secret;
        // The delayed check below uses a Handler bound to the calling thread's Looper, so init
        // must run on a thread that has one.
        params = UpdateHelper.loadParams(appContext, baseUrl, appKey,secret);
        // 延迟2秒去请求更新的参数数据
        if (delayCheck) {
            (new Handler()).postDelayed(this::checkUpdateDefault, 2000);
        }
        Log.i(LOG_TAG, "init() ---");
    }

    /**
     * 设置是否暂不提示更新
     */
    public void setSuppressed(boolean suppress) {
        this.suppressed = suppress;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
