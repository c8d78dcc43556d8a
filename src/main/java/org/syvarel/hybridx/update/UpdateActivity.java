/*
 * Shows a centered, title-less update window offering a main app or web (h5) package update, runs
 * the download through a bound DownloadService and reacts to its callbacks. onCreate reads the
 * intent extras into fields, builds the views from them, then binds the service; the download
 * button only works once onServiceConnected has stored the service. Progress, success and failure
 * callbacks are moved onto the UI thread. A finished apk goes to the installer, while a finished
 * web package is unzipped, copied over the "www" directory and announced by a local broadcast. The
 * suppressed and pending flags are shared with UpdateManager.
 */
package org.syvarel.hybridx.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.socket.FileUtil2;

import java.io.File;
import java.util.Locale;

import org.syvarel.hybridx.ActivityStack;
import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.LayoutIds;
import org.syvarel.hybridx.update.check.UpdateChecker;
import org.syvarel.hybridx.update.model.UpdateInfo;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.update.download.DownloadService;
import org.syvarel.hybridx.update.download.DownloadListener;
import org.syvarel.hybridx.update.helper.UpdateHelper;
import org.syvarel.hybridx.utils.ApkUtils;
import org.syvarel.hybridx.utils.FileSizeUtils;
import org.syvarel.hybridx.utils.TempFileUtils;

/**
 * 升级界面，用于主程序和h5包的下载更新。
 * 同时有主程序和h5包更新时，点击取消后会再打开一次界面询问是否升级h5包。
 */
public class UpdateActivity extends Activity implements DownloadListener {
    //更新模式：0 推荐  1 强制
    private int updateMode = 0;
    //下载方式
    private int downType = 0;
    /**
     * Stays -1 unless readIntentData finds a package in the release info, and is passed unchanged
     * to DownloadService.startDownload.
     */
    private long packageId = -1;
    private UpdateParams params;

    //客户端版本号
    private String versionName = "";
    private String desc = "";
    //主包版本号
    private String mainCode = "";
    //h5包版本号
    private String subCode = "";
    //h5包描述
    private String subDesc = "";
    /**
     * Set only in the combined main-and-web case, and used after a cancel to reopen this screen
     * for the web package alone.
     */
    private UpdateInfo subInfo = null;

    //重新打开升级窗口
    private boolean reOpen = false;
    //已开始下载
    private boolean downloadStarted = false;
    //主程序apk路径
    private File apkFile;

    private ProgressBar progressBar;
    private TextView percentText;
    private TextView statusText;
    private TextView sizeText;
    private LinearLayout actionLayout;

    private LinearLayout installLayout;
    private RelativeLayout downloadLayout;

    private long fileSize;
    private DownloadService downloadService;

    private TextView closeText;

    private static final String logTag = UpdateActivity.class.getSimpleName();

    /**
     * The binder must be a DownloadService.DownloadBinder for this cast; until this runs,
     * downloadService is null and startDownload does nothing.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) service;
            downloadService = downloadBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /*
     * 设置整个Activity的大小:dp转换成px
     */
    private void setDialogSize(int width, int height) {
        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        Log.d(logTag, "onCreate: density = " + dm.density);
        // Sizes arrive in dp and are scaled by density, e.g. 260 dp at density 3.0 becomes 780 px.
        lp.width = (int) (width * dm.density); // 设置宽度
        lp.height = (int) (height * dm.density); // 设置高度
        lp.alpha = 1f;
        this.getWindow().setAttributes(lp);
        this.getWindow().setGravity(Gravity.CENTER);
    }

    private void startDownload(int downType, long packageId) {
        // Does nothing when the service is not bound yet or no params came with the intent, so an
        // early click starts no download.
        if (downloadService != null && params != null) {
            downloadService.startDownload(downType, packageId, params, this);
        }
    }

    /**
     * 安装主包的点击事件
     */
    private void onInstallClicked(View v) {
        if (apkFile != null && apkFile.exists()) {
            int result = ApkUtils.install(this, apkFile);
            // A result of 0 is taken as the installer having started, so the window closes; any
            // other result keeps it open with the install button.
            if (result == 0) {
                finish();
            }
        }
    }

    /**
     * 关闭其它的页面只留下一个Activity
     */
    private void closeOtherActivities() {
        // Finishes each popped activity until the shared stack holds at most one entry; null pops
        // are skipped.
        while (ActivityStack.getInstance().size() > 1) {
            Activity activity = ActivityStack.getInstance().pop();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * 更新状态栏 的显示下载进度
     */
    private void showProgress(int progress) {
        // Marking the download as started stops onPause from closing the window while progress
        // arrives.
        downloadStarted = true;
        closeText.setText(getString(AppStrings.update_progress_title));
        progressBar.setProgress(progress);
        percentText.setText(String.format(Locale.getDefault(), "%d%%", progress));

        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(AppStrings.update_progress_status));
    }

    /**
     * 不更新的点击事件
     */
    private void onCancelClicked(View v) {
        // 同时有主包和h5包升级时，取消后再弹出h5包的升级窗口
        if (reOpen) {
            // Reopens only when the web info carries a package; the 500 ms delay lets finish()
            // below run first, and the new screen is started from this finishing activity.
            if (subInfo != null && subInfo.getRelease() != null && subInfo.getRelease().getPkg() != null) {
                new Handler().postDelayed(this::showUpdateDialog, 500);
            }
        }

        // Suppressing keeps UpdateManager.showUpdateIfAvailable from opening this screen again for
        // the same check result.
        UpdateManager.getInstance().setSuppressed(true);
        //关闭当前dialog
        finish();
    }

    /**
     * 从Intent中读取数据了
     * checkStatus 表示本次升级的类型
     * 1 表示客户端原生升级，只有mainV这个对象
     * 2 表示H5 升级，只有subV这个对象
     * 3 表示客户端和H5包都需要更新
     * subInfo 对象值是用在被取消时，弹出 是否下载H5包的升级dialog
     */
    private void readIntentData() {
        Intent intent = getIntent();
        params = (UpdateParams) intent.getSerializableExtra("params");
        // The intent must carry checkStatus as an Integer, because unboxing a missing extra throws
        // a NullPointerException.
        int checkStatus = (Integer) intent.getSerializableExtra("checkStatus");
        UpdateInfo useInfo = null;
        if (checkStatus == UpdateChecker.CheckCallback.CHECK_RST_MAIN_ONLY) {
            //1 表示客户端原生升级，只有mainV这个对象
            useInfo = (UpdateInfo) intent.getSerializableExtra("mainV");
        } else if (checkStatus == UpdateChecker.CheckCallback.CHECK_RST_SUB_ONLY) {
            //2 表示H5 升级，只有subV这个对象
            useInfo = (UpdateInfo) intent.getSerializableExtra("subV");
        } else if (checkStatus == UpdateChecker.CheckCallback.CHECK_RST_MAIN_SUB) {
            //3 表示客户端和H5包都需要更新
            useInfo = (UpdateInfo) intent.getSerializableExtra("mainV");
            // In the combined case the main package is shown first and the web package is
            // remembered for the reopen after a cancel.
            reOpen = true;
            subInfo = (UpdateInfo) intent.getSerializableExtra("subV");
        }

        // Any other status or a missing info object leaves every field at its default: mode 0,
        // packageId -1, fileSize 0 and empty texts.
        if (useInfo == null) {
            return;
        }

        this.updateMode = useInfo.getMode();
        this.downType = useInfo.getType();
        this.versionName = useInfo.getName();
        this.desc = useInfo.getDesc();
        // The codes are kept as strings so that onUpdateSuccess can store them with putString.
        this.mainCode = "" + useInfo.getMainCode();
        this.subCode = "" + useInfo.getSubCode();

        if (useInfo.getRelease() != null) {
            this.subDesc = useInfo.getRelease().getBacklog();
            if (useInfo.getRelease().getPkg() != null) {
                this.packageId = useInfo.getRelease().getPkg().getId();
                this.fileSize = useInfo.getRelease().getPkg().getSize();
            }
        }

        Log.d(logTag, "initdata: " +
                "updateMode = " + updateMode +
                "\n,packageId = " + packageId +
                "\n,downType = " + downType +
                "\n,versionName = " + versionName +
                "\n,desc = " + desc +
                "\n,isReOpen = " + reOpen);
    }


    /**
     * 点击了下载
     */
    private void onDownloadClicked(View v) {
        // 启动下载
        UpdateManager.getInstance().setSuppressed(true);
        startDownload(downType, packageId);
        downloadLayout.setVisibility(View.VISIBLE);
        // Once a download is chosen, the later cancel no longer reopens the window for the web
        // package.
        reOpen = false;
    }

    /**
     * 开启下载的服务
     */
    private void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    private void initViews() {
        // The window is 260 x 350 dp, and it is resized before any view is looked up.
        setDialogSize(260, 350);

        downloadLayout = findViewById(IdRes.rl_download);
        progressBar = findViewById(IdRes.pb_download);
        percentText = findViewById(IdRes.tv_progress);
        statusText = findViewById(IdRes.tv_status);
        this.closeText = findViewById(IdRes.tv_close);
        sizeText = findViewById(IdRes.tv_update);
        // The button reads the label followed by the formatted size in parentheses; the size is 0
        // when no package was found.
        String fileSizeStr = getString(AppStrings.update_button_label) + "(" +
                FileSizeUtils.format(fileSize) + ")";
        sizeText.setText(fileSizeStr);

        // 安装详情
        TextView installDetail = findViewById(IdRes.tv_header);
        installDetail.setText(getString(AppStrings.update_header));

        //最新版本
        TextView newVersionText = findViewById(IdRes.tv_version);
        newVersionText.setText(getString(AppStrings.update_version_prefix) + versionName);

        TextView descText = findViewById(IdRes.tv_desc);
        //设置文字滚动
        descText.setMovementMethod(ScrollingMovementMethod.getInstance());
        descText.setText("\n" + getString(AppStrings.update_desc_header) + "\n" + subDesc);
        //操作区域：关闭 立即升级
        actionLayout = findViewById(IdRes.ll_action);
        //下载好更新界面：安装按钮
        installLayout = findViewById(IdRes.ll_install);

        installLayout.setOnClickListener(v -> onInstallClicked(v));

        closeText.setOnClickListener(v -> onCancelClicked(v));

        sizeText.setOnClickListener(v -> onDownloadClicked(v));

        // Mode 0 keeps the close text so the user can decline, and mode 1 hides it. Any other
        // value is only logged, and the layout's own visibility stays.
        if (updateMode == 0) {
            closeText.setVisibility(View.VISIBLE);
        } else if (updateMode == 1) {
            // 如果是强制升级则不能取消升级。
            closeText.setVisibility(View.GONE);
        } else {
            Log.e(logTag, "updateMode error =" + updateMode);
        }
    }

    /**
     * 弹出h5包更新的Dialog
     */
    private void showUpdateDialog() {
        // Opens a fresh instance with the web-only status and no main info, so that instance's
        // readIntentData reads only subV.
        UpdateHelper.startUpdateActivity(this, params, UpdateChecker.CheckCallback.CHECK_RST_SUB_ONLY, null, subInfo);
    }

    /**
     * 下载成功之后，安装主包的安装包
     */
    private void openApkInstaller() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // NEW_TASK together with the read grant lets the system installer open the apk through the
        // content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this exact
        // authority is declared and its paths cover apkFile.
        String authority = getPackageName() + ".hybridx.provider";
        Log.w(logTag, "authority = " + getPackageName() + ".provider");
        Uri contentUri = FileProvider.getUriForFile(UpdateActivity.this,
                authority, apkFile);
        Log.w(logTag, "contentUri = " + contentUri);
        intent.setDataAndType(contentUri,
                "application/vnd.android.package-archive");

        startActivity(intent);
    }

    private void showDownloadFailed() {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(AppStrings.update_failed_status));
        closeText.setText(getString(AppStrings.update_failed_title));
        closeText.setVisibility(View.VISIBLE);
    }

    /**
     * h5 下载成功，将数据提交到，sp 中
     */
    private void onUpdateSuccess() {

        // apply() writes to disk asynchronously, but the in-memory values are updated at once, so
        // the reads just below already see the new codes.
        String sharedName = "hbridx_update_share_data";
        SharedPreferences sharedPreferences = getSharedPreferences(
                sharedName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("hbridx_update_share_data_maincode", mainCode);
        editor.putString("hbridx_update_share_data_subcode", subCode);
        editor.putBoolean("hbridx_update_share_data_status", true);
        editor.apply();

        String maincode = sharedPreferences.getString("hbridx_update_share_data_maincode", "");
        String subcode = sharedPreferences.getString("hbridx_update_share_data_subcode", "");

        Log.w(logTag, "onSuccess: h5 update ," +
                "\n, maincode = " + maincode +
                "\n, subcode = " + subcode);

        //升级到最新的h5包之后，所有打开的h5界面，全部关闭掉。
        closeOtherActivities();
        // 弹出升级成功的提示。
        showSuccessDialog();

        // 发出一个广播，告诉首页需要刷新。
        Intent intent = new Intent();
        // Receivers registered with LocalBroadcastManager for this action get the new versionName.
        intent.setAction("org.syvarel.hybridx.action.update");
        intent.putExtra("versionName", versionName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showSuccessDialog() {
        // The success dialog is hosted by the activity on top of ActivityStack; when the stack is
        // empty, no dialog is shown.
        Activity currentActivity = ActivityStack.getInstance().peek();
        if (currentActivity != null) {
            Resources resources = currentActivity.getResources();
            new AlertDialog.Builder(currentActivity).setTitle(
                    resources.getString(AppStrings.update_success_title)).setMessage(
                    resources.getString(AppStrings.update_success_message) + versionName)
                    .setPositiveButton(resources.getString(AppStrings.dialog_ok), null)
                    .setCancelable(false).create().show();
        }
    }

    @Override
    public void onFailed() {
        Log.d(logTag, "onFailed: ");
        // Download callbacks can come from a non-UI thread, so every view change goes through
        // runOnUiThread.
        runOnUiThread(this::showDownloadFailed);
    }

    @Override
    public void onProgress(int progress) {
        runOnUiThread(() -> showProgress(progress));
    }

    /**
     * 下载完成后，调起安装程序
     */
    @Override
    public void onSuccess(int downloadType, String dir, String fileName) {

        Log.d(logTag, "onSuccess: downloadType " + downloadType + "，" +
                "dir =" + dir + "，fileName = " + fileName);
        // Type 0 is handled as the main apk and type 1 as the web zip; any other type is ignored.
        if (downloadType == 0) {
            downloadStarted = true;
            apkFile = new File(dir + File.separator + fileName);
            //主包可以安装
            if (apkFile.exists()) {
                int result = ApkUtils.install(this, apkFile);
                if (result == 0) {
                    finish();
                } else {
                    // When install does not return 0, the action area is swapped for the install
                    // button so onInstallClicked can retry.
                    installLayout.setVisibility(View.VISIBLE);
                    actionLayout.setVisibility(View.GONE);
                }
            }
        } else if (downloadType == 1) {
            //解压h5包
            if (FileUtil2.unzip(dir, fileName)) {
                //h5包升级成功
                String targetDir = dir + File.separator + "temp";
                String existDir = dir + File.separator + "www";
                //原来的www目录先改名留作备份，复制失败时还原
                File backupDir = new File(dir + File.separator + "www_bak");
                // The old backup is removed first so that the rename of www to www_bak can
                // succeed; www_bak then holds the previous content until the copy ends.
                TempFileUtils.deleteDir(backupDir);
                new File(existDir).renameTo(backupDir);
                boolean result = TempFileUtils.copyDir(targetDir, existDir);
                if (result) {
                    File delTempDir = new File(targetDir);
                    TempFileUtils.deleteDir(delTempDir);
                    TempFileUtils.deleteDir(backupDir);
                    TempFileUtils.deleteFile(dir + File.separator + fileName);
                    runOnUiThread(this::onUpdateSuccess);
                } else {
                    // On a failed copy, the partial www is deleted and the backup is renamed back,
                    // which restores the previous web content.
                    TempFileUtils.deleteDir(new File(existDir));
                    backupDir.renameTo(new File(existDir));
                    runOnUiThread(this::showDownloadFailed);
                }
            } else {
                runOnUiThread(this::showDownloadFailed);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult: requestCode = " + requestCode + "," +
                "resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the install-permission request, both outcomes show the install button.
        // Only when the permission is now held does the installer open, after 100 ms.
        if (requestCode == ApkUtils.REQUEST_INSTALL_PERMISSION) {
            // 取消安装 resultCode = 0;
            if (resultCode == RESULT_CANCELED) {
                installLayout.setVisibility(View.VISIBLE);
                actionLayout.setVisibility(View.GONE);
            } else {
                installLayout.setVisibility(View.VISIBLE);
                actionLayout.setVisibility(View.GONE);
                if (!ApkUtils.hasInstallPermission(this)) {
                    Log.w(logTag, "auth permission failure");
                } else {
                    // 延迟打开安装界面
                    new Handler().postDelayed(this::openApkInstaller, 100);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏设置，隐藏窗口所有装饰
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.activity_update);
        readIntentData();
        initViews();

        bindDownloadService();

    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate; every created instance binds, so every destroyed one
        // unbinds.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so it never closes the window; the user must use the
        // on-screen buttons.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the window is paused before any progress or a finished apk, it closes and marks the
        // update pending. showUpdateIfAvailable can then open it again later.
        if (!downloadStarted) {
            // 标记仍有待提示的更新
            UpdateManager.getInstance().setPending(true);
            downloadStarted = false;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
