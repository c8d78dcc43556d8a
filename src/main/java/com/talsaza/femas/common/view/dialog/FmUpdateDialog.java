/*
 * App update prompt built on the confirm dialog; showUpdate is the public entry point, because its
 * Builder is private. The positive button starts an APK download whose callbacks are posted to the
 * progress bar's thread. Progress hides the buttons and shows the bar and label added in onCreate,
 * failure shows a toast and dismisses, and completion starts installation. In force mode the
 * dialog cannot be cancelled, has no negative button, and after the download stays open with an
 * install button that runs installation again.
 */
package com.talsaza.femas.common.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.common.ids.StringIds;

import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.manager.FmWidgetManager;
import com.talsaza.femas.common.util.FmContextUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.FmProgressBar;

public class FmUpdateDialog extends FmConfirmDialog {

    /**
     * Copied from the Builder, and read in onCreate and when the download completes.
     */
    private boolean force;

    private static class Builder extends FmConfirmDialog.Builder<FmUpdateDialog> {

        private String downloadUrl;

        private boolean force;

        public Builder(Context context) {
            super(context);
        }

        public Builder downLoadUrl(String url) {
            downloadUrl = url;
            return this;
        }

        public Builder isForce(boolean isForce) {
            force = isForce;
            return this;
        }

        @Override
        protected FmUpdateDialog newDialog() {
            FmUpdateDialog dialog = new FmUpdateDialog(context);
            dialog.downloadUrl = downloadUrl;
            dialog.force = force;
            return dialog;
        }
    }

    private FmProgressBar progressBar;
    private TextView progressText;
    private String downloadUrl;

    private FmUpdateDialog(Context context) {
        super(context);
    }

    /**
     * Synchronized, and it returns early whenever isFastOperate reports true, before any download
     * starts.
     */
    private synchronized void startDownload() {
        if (FmSystemInfoUtil.isFastOperate()) { // 避免重复点击
            return;
        }
        FmContextUtil.downloadApk(getContext(), downloadUrl, new FmFundCallBack.FmDownloadFileListener() {

            // Runs on the view's thread through post, like the other two handlers below.
            private void onDownloadFailed() {
                FmWidgetManager.toast(getContext(),
                        getContext().getString(StringIds.downloadFailed));
                FmUpdateDialog.this.dismiss();
            }

            // The bar's maximum is the builder default of 100, and ProgressBar clamps values
            // outside 0 to max.
            private void onDownloadProgress(int progress) {
                progressBar.setProgress(progress);
                if (confirmGroups.getVisibility() != View.GONE) {
                    confirmGroups.setVisibility(View.GONE); // 不再显示确定取消按钮
                }
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Throwable e) {
                // onFailure, onProgress and onFinished post to the view's thread before touching any views.
                progressBar.post(() -> onDownloadFailed());
            }

            @Override
            public void onFinished(String fileUrl) {
                progressBar.post(() -> onDownloadComplete());
            }

            @Override
            public void onProgress(int progress, long currentLength, long totalLength) {
                progressBar.post(() -> onDownloadProgress(progress));
            }
        });
    }

    private void setProgressVisibility(int visibility) {
        if (progressBar.getVisibility() != visibility) {
            progressBar.setVisibility(visibility);
        }
        if (progressText.getVisibility() != visibility) {
            progressText.setVisibility(visibility);
        }
    }

    /**
     * Receives the DialogInterface that the positive handler in FmConfirmDialog passes, which is
     * this dialog itself, so the cast holds.
     */
    private static void onUpdateClick(DialogInterface dialog, int which) {
        ((FmUpdateDialog) dialog).startDownload();
    }

    private void onInstallClick(View view) {
        onDownloadComplete();
    }

    private void onDownloadComplete() {
        FmContextUtil.installApk(getContext());
        // With force set, the buttons come back with the positive one relabelled and rewired to
        // install again, replacing the handler from FmConfirmDialog. Without force, the dialog
        // closes after installation starts.
        if (force) {
            tvPositive.setText(getContext().getString(StringIds.install));
            tvPositive.setOnClickListener(v -> onInstallClick(v));
            confirmGroups.setVisibility(View.VISIBLE);
            setProgressVisibility(View.GONE);
        } else {
            dismiss();
        }
    }

    // 弹出非强制更新提示
    public static void showUpdate(Context context, String content, String downloadUrl) {
        showUpdate(context, content, downloadUrl, false);
    }

    /**
     * 弹出更新提示
     *
     * @param content 更新内容，显示在文字描述
     * @param downloadUrl 下载地址
     * @param force 是否强制更新
     */
    public static void showUpdate(Context context, String content, String downloadUrl,
            boolean force) {
        // The subclass setters come first because the inherited ones return
        // Builder<FmUpdateDialog>, which lacks them; build() still returns FmUpdateDialog.
        FmUpdateDialog dialog = new Builder(context)
                .isForce(force)
                .downLoadUrl(downloadUrl)
                .setContent(content)
                .setTitle(context.getString(StringIds.updateTitle))
                .setPositiveButton(context.getString(StringIds.confirm),
                        FmUpdateDialog::onUpdateClick)
                .build();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the parent's setup, so it overrides the cancelable flag and button visibility
        // set there.
        setCancelable(!force);
        tvNegative.setVisibility(force ? View.GONE : View.VISIBLE);
        progressBar = new FmProgressBar.Builder(getContext()).build();
        int height = FmContextUtil.dip2px(15.0F);
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        // A bar not yet added to a parent usually has no layout params, so the else branch gives
        // it MATCH_PARENT width and a height of dip2px(15).
        if (params != null) {
            params.height = height;
        } else {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
            );
        }
        progressBar.setLayoutParams(params);
        progressText = new TextView(getContext());
        progressText.setText(getContext().getString(StringIds.downloading));
        progressText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        progressText.setGravity(Gravity.CENTER);
        tvHeader.setGravity(Gravity.CENTER);
        // Both views start hidden and are appended as the last children of the root view.
        setProgressVisibility(View.GONE);
        rootView.addView(progressBar);
        rootView.addView(progressText);
    }
}
