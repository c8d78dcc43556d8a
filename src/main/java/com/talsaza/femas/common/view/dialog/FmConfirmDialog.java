/*
 * Confirm dialog with a title, an optional header, content and two buttons, configured through a
 * Builder and turned into views in onCreate. build() gets the instance from the overridable
 * newDialog() and then copies every builder field into it, so a subclass builder only supplies its
 * own type and extra fields. The fields are read once, in onCreate, which the platform runs on the
 * first show; changing them afterwards does not update the views. Each button calls its listener
 * if one was given, and otherwise calls the dismissing onPositiveClick or onNegativeClick hook.
 */
package com.talsaza.femas.common.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import app.res.common.ids.LayoutIds;
import app.socket.ResIds;
import app.res.common.ids.ViewIds;

import com.talsaza.femas.common.util.FmStringUtil;

public class FmConfirmDialog extends Dialog {

    protected ViewGroup rootView;
    protected TextView tvContent;
    protected TextView tvHeader;
    protected TextView tvTitle;
    protected TextView tvNegative;
    protected TextView tvPositive;
    protected View confirmGroups;

    protected String content;
    protected String header;
    protected String title;
    protected String positiveButtonText;
    protected String negativeButtonText;
    protected OnClickListener positiveButtonListener;
    protected OnClickListener negativeButtonListener;
    /**
     * Passed straight to setVisibility. The unset value 0 equals View.VISIBLE, so a button shows
     * unless it is hidden explicitly.
     */
    protected int positiveButtonVisibility;
    protected int negativeButtonVisibility;

    /**
     * T is the dialog class being built. These setters return Builder<T>, so setters specific to a
     * subclass must be chained before them to keep their own return type.
     */
    public static class Builder<T extends FmConfirmDialog> {
        protected final Context context;
        private String content;
        private String header;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        private OnClickListener positiveButtonListener;
        private OnClickListener negativeButtonListener;
        private int positiveButtonVisibility;
        private int negativeButtonVisibility;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Final, so every subclass gets the same field copying and only newDialog varies.
         */
        public final T build() {
            T dialog = newDialog();
            dialog.content = content;
            dialog.header = header;
            dialog.title = title;
            dialog.positiveButtonText = positiveButtonText;
            dialog.negativeButtonText = negativeButtonText;
            dialog.negativeButtonListener = negativeButtonListener;
            dialog.positiveButtonListener = positiveButtonListener;
            dialog.positiveButtonVisibility = positiveButtonVisibility;
            dialog.negativeButtonVisibility = negativeButtonVisibility;
            return dialog;
        }

        /**
         * 创建 dialog 实例，子类重写以返回自己的类型
         *
         * @return Dialog
         */
        @SuppressWarnings("unchecked")
        protected T newDialog() {
            // Subclass builders override this to return their own dialog class.
            return (T) new FmConfirmDialog(context);
        }

        /**
         * 设置 dialog 标题
         */
        public Builder<T> setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 设置 dialog 内容
         */
        public Builder<T> setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder<T> setHeader(String header) {
            this.header = header;
            return this;
        }

        /**
         * 设置 dialog 确定按钮的标题
         */
        public Builder<T> setPositiveButton(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        /**
         * 设置 dialog 确定按钮的标题
         *
         * @param onClickListener 监听
         */
        public Builder<T> setPositiveButton(String positiveButtonText,
                OnClickListener onClickListener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonListener = onClickListener;
            return this;
        }

        /**
         * 设置 dialog 取消按钮的标题
         */
        public Builder<T> setNegativeButton(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        /**
         * 设置 dialog 取消按钮的标题
         *
         * @param onClickListener 监听
         */
        public Builder<T> setNegativeButton(String negativeButtonText,
                OnClickListener onClickListener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonListener = onClickListener;
            return this;
        }

        public FmConfirmDialog.Builder<T> setPositiveButtonVisibility(int visibility) {
            this.positiveButtonVisibility = visibility;
            return this;
        }

        public FmConfirmDialog.Builder<T> setNegativeButtonVisibility(int visibility) {
            this.negativeButtonVisibility = visibility;
            return this;
        }
    }

    /**
     * @param context 上下文
     */
    protected FmConfirmDialog(Context context) {
        // Uses the shared dialog theme resource.
        super(context, ResIds.dialogTheme);
    }

    /**
     * @param context 上下文
     * @param themeResId 主题，需要主题支持对话框
     */
    protected FmConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below, because the calls that
        // follow assume they exist.
        setContentView(LayoutIds.confirmDialog);
        // Taps outside the dialog do not close it, while the back key does. Subclasses may change
        // this after calling super.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        tvTitle = findViewById(ViewIds.title);
        tvContent = findViewById(ViewIds.content);
        tvHeader = findViewById(ViewIds.header);
        confirmGroups = findViewById(ViewIds.confirmGroups);
        rootView = findViewById(ViewIds.rootView);
        tvPositive = findViewById(ViewIds.positive);
        tvNegative = findViewById(ViewIds.negative);
        tvPositive.setVisibility(positiveButtonVisibility);
        tvNegative.setVisibility(negativeButtonVisibility);
        // An empty string leaves the layout's own text in place, so a builder without button
        // labels keeps the labels from the layout.
        if (FmStringUtil.isNotEmpty(positiveButtonText)) {
            tvPositive.setText(positiveButtonText);
        }
        if (FmStringUtil.isNotEmpty(negativeButtonText)) {
            tvNegative.setText(negativeButtonText);
        }
        if (FmStringUtil.isNotEmpty(title)) {
            tvTitle.setText(title);
        }
        if (FmStringUtil.isNotEmpty(header)) {
            tvHeader.setText(header);
        }
        if (FmStringUtil.isNotEmpty(content)) {
            tvContent.setText(content);
        }
        // Checked after the header text is applied, so the header is removed from the root only
        // when neither the builder nor the layout gave it text.
        if (TextUtils.isEmpty(tvHeader.getText())) {
            rootView.removeView(tvHeader);
        }
        // When a listener is set, the dialog stays open unless that listener dismisses it. For
        // example, the update listener in FmUpdateDialog starts a download and keeps the dialog
        // shown.
        tvPositive.setOnClickListener(v -> {
            if (positiveButtonListener != null) {
                positiveButtonListener.onClick(this, BUTTON_POSITIVE);
            } else {
                onPositiveClick(v);
            }
        });

        tvNegative.setOnClickListener(v -> {
            if (negativeButtonListener != null) {
                negativeButtonListener.onClick(this, BUTTON_NEGATIVE);
            } else {
                onNegativeClick(v);
            }
        });
    }

    /**
     * 点击底部的右侧按钮调用的方法（只在 positiveButtonListener 为空时调用），如果不需要dismiss,需要重写此函数
     *
     * @param v 被点击的右侧按钮
     */
    @CallSuper
    protected void onPositiveClick(View v) {
        dismiss();
    }

    /**
     * 点击底部的左侧按钮调用的方法（只在 negativeButtonListener 为空时调用），如果不需要dismiss,需要重写此函数
     *
     * @param v 被点击的左侧按钮
     */
    @CallSuper
    protected void onNegativeClick(View v) {
        dismiss();
    }

    @Override
    public void show() {
        // Any exception thrown while showing is printed and dropped, so show() never throws to its
        // callers.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
