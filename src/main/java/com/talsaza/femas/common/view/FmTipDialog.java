/*
 * Deprecated alias of the dialog-package tip dialog. Its Builder stores the content and writes it
 * into the inherited text field, which the parent's onCreate displays.
 */
package com.talsaza.femas.common.view;

import android.content.Context;

/**
 * @deprecated 此类将被废弃，使用{@link com.talsaza.femas.common.view.dialog.FmTipDialog}代替
 */
@Deprecated
public class FmTipDialog extends com.talsaza.femas.common.view.dialog.FmTipDialog {

    @Deprecated
    public static class Builder {
        private final Context context;
        private String content;

        public Builder(Context context) {
            this.context = context;
        }

        public FmTipDialog build() {
            FmTipDialog tipDialog = new FmTipDialog(context);
            tipDialog.text = content;
            return tipDialog;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }
    }

    /**
     * Private, so instances come only from this Builder.
     */
    private FmTipDialog(Context context) {
        super(context);
    }
}
