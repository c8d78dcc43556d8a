/*
 * Shows a modal consent dialog for the agreement and privacy policy, records acceptance in shared
 * preferences under "hasShowRule", and ends the app when the user declines. The static show
 * overloads build the dialog through the nested Builder, which copies the rule listener and an
 * optional name-to-link map onto the dialog before it is shown. On creation, each run wrapped in
 * 《》 in the header and content views becomes a colored, underline-free clickable span that opens
 * the mapped page or forwards to the listener. checkPolicyRule and resetPolicyRule read and clear
 * the same flag that onPositiveClick sets.
 */
package com.talsaza.femas.common.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.socket.ResIdsPrimary;
import app.res.femas.common.ResStrings;
import app.socket.ResIds;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.interfaces.IFmPolicyRuleListener;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.util.Map;

/**
 * 自定义 Dialog
 */
public class PolicyDialog extends FmConfirmDialog {

    /**
     * Told true after acceptance, and asked to open the agreement or policy when a bracketed name
     * has no mapped link; may be null, in which case those calls are skipped.
     */
    protected IFmPolicyRuleListener ruleListener;
    /**
     * Maps bracketed names to page addresses. When null, every 《》 run becomes a link and clicks
     * use keyword routing; when set, runs whose name is not a key stay plain text.
     */
    protected Map<String, String> linkMap;

    protected PolicyDialog(Context context) {
        super(context, ResIds.policyDialogTheme);
    }

    /**
     * True only after the positive button has been accepted since the last reset; a missing key
     * reads as false.
     */
    public static boolean checkPolicyRule(Context context) {
        return FmStorageManager.getFmSharedPreferences(context).getBoolean("hasShowRule", false);
    }

    /**
     * Removing the key rather than writing false makes checkPolicyRule fall back to its default of
     * false.
     */
    public static void resetPolicyRule(Context context) {
        FmStorageManager.getFmSharedPreferences(context).edit().remove("hasShowRule").apply();
    }

    /**
     * Uses the header and content string resources, with no title and no link map, so every 《》 run
     * in those texts becomes a keyword-routed link.
     */
    public static void show(Context context, IFmPolicyRuleListener listener) {
        PolicyDialog dialog = new PolicyDialog.Builder(context).ruleListener(listener)
                .setHeader(context.getString(ResStrings.headerTextId))
                .setContent(context.getString(ResStrings.contentTextId))
                .setNegativeButton("不同意并退出")
                .setPositiveButton("同意")
                .build();
        dialog.show();
    }

    /**
     * Same as the resource-based overload but with caller-supplied texts and a title; the link map
     * is still left null.
     */
    public static void show(Context context, String title, String header, String content, IFmPolicyRuleListener listener) {
        PolicyDialog dialog = new PolicyDialog.Builder(context).ruleListener(listener)
                .setTitle(title)
                .setHeader(header)
                .setContent(content)
                .setNegativeButton("不同意并退出")
                .setPositiveButton("同意")
                .build();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both touch-outside and back-key cancellation are off, so the dialog can only be left
        // through one of its two buttons.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        // Runs after super.onCreate, so spans are built from whatever text the header and content
        // views hold at that point; text set later gets no links.
        this.setTextViewSpan(this.tvHeader);
        this.setTextViewSpan(this.tvContent);
    }

    @Override
    protected void onNegativeClick(View view) {
        super.onNegativeClick(view);
        // Declining ends the app after the base handling; the rule listener is not called on this
        // path and the flag stays unset.
        FemasBaseApi.getInstance().killApp();
    }

    @Override
    protected void onPositiveClick(View view) {
        // Rapid repeated taps are ignored entirely, so the flag write and listener call happen
        // only for taps that pass this check.
        if (FmSystemInfoUtil.isFastOperate()) {
            return;
        }
        super.onPositiveClick(view);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // checkPolicyRule reads true right afterwards.
        FmStorageManager.getFmSharedPreferences(this.getContext()).edit().putBoolean("hasShowRule", true).apply();
        if (this.ruleListener != null) {
            this.ruleListener.onPolicyRuleCallBack(true);
        }

    }

    protected void setTextViewSpan(TextView view) {
        String str = String.valueOf(view.getText());
        // Empty text returns before touching the view, so no movement method or highlight change
        // is applied to it.
        if (TextUtils.isEmpty(str)) {
            return;
        }

        final Context context = this.getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(str);

        int start, end;
        // Scans for the opening bracket; for "See 《Terms》 now", 《 is at index 4, indexOf finds 》
        // at 10, linkName becomes "Terms" and both spans cover [4, 11), brackets included.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if ('《' == chars[i]) {
                start = i;
                end = str.indexOf('》', start);
                // With no closing 》 after the opening one, indexOf returns -1 and the bracket
                // stays plain text.
                if (end > start) {
                    final String linkName = str.substring(start + 1, end);

                    // Skipping here leaves i unchanged, so the scan continues inside the skipped
                    // brackets and a nested 《 could still start a link.
                    if (null != linkMap && !linkMap.containsKey(linkName)) {
                        continue;
                    }

                    builder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {

                            String link = null;
                            if (linkMap != null) {
                                link = linkMap.get(linkName);
                            }

                            if (FmStringUtil.isNotEmpty(link)) {
                                if (link.startsWith("http") || link.startsWith("www.")) {
                                    FmPageManager.openRemoteH5(view.getContext(), link, "{\"title\":\"" + linkName + "\"}");
                                } else {
                                    FmPageManager.openH5(view.getContext(), link, null, "{\"title\":\"" + linkName + "\"}");
                                }
                            } else {
                                // Without a mapped link the name decides: containing 协议 routes to
                                // the agreement callback, else containing 政策 to the policy
                                // callback, else the click does nothing. A name with both words
                                // counts as an agreement.
                                if (linkName.contains("协议")) {
                                    if (ruleListener != null) {
                                        ruleListener.onUserAgreementClick(context);
                                    }
                                } else if (linkName.contains("政策")) {
                                    if (ruleListener != null) {
                                        ruleListener.onPrivacyPolicyClick(context);
                                    }
                                }
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // The base call applies the default link color and underline; only the
                            // underline is switched off, and the color comes from the
                            // ForegroundColorSpan below.
                            super.updateDrawState(ds);
                            /* 取消下划线 */
                            ds.setUnderlineText(false);
                        }
                    }, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Colors the same range as the clickable span with the primary resource color
                    // rather than the default link color.
                    builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ResIdsPrimary.resourceId)), start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Jumping to the closing bracket makes the loop increment resume just after 》,
                    // so the text between the brackets is not rescanned.
                    i = end;
                }
            }
        }
        // A transparent highlight hides the background flash when a link is pressed, and
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
        // would only be colored.
        view.setHighlightColor(ContextCompat.getColor(context, android.R.color.transparent));
        /* 开始响应点击事件 */
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // The builder replaces the original text even when no bracketed run was found.
        view.setText(builder);
    }

    /**
     * Listener and link map stay pending until newDialog, so the order of builder calls does not
     * matter and each built dialog gets the values current at build time.
     */
    public static class Builder extends FmConfirmDialog.Builder<PolicyDialog> {
        private IFmPolicyRuleListener pendingRuleListener;
        private Map<String, String> pendingLinkMap;

        public Builder(Context context) {
            super(context);
        }

        public Builder ruleListener(IFmPolicyRuleListener listener) {
            this.pendingRuleListener = listener;
            return this;
        }

        public Builder linkMap(Map<String, String> links) {
            this.pendingLinkMap = links;
            return this;
        }

        @Override
        protected PolicyDialog newDialog() {
            // Both fields are assigned before the dialog is returned and shown, so they are in
            // place when onCreate builds the spans.
            PolicyDialog dialog = new PolicyDialog(context);
            dialog.ruleListener = this.pendingRuleListener;
            dialog.linkMap = this.pendingLinkMap;
            return dialog;
        }
    }
}
