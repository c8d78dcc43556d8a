/*
 * Tip dialog that shows one piece of text. The Builder stores the content and writes it into the
 * protected text field. onCreate, run on the first show, inflates the tip layout and puts that
 * text into its text view.
 */
package com.talsaza.femas.common.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import app.res.common.ids.LayoutIds;
import app.socket.ResIds;
import app.res.common.ids.ViewIds;

public class FmTipDialog extends Dialog {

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
     * Protected so the Builder of the deprecated subclass can set it. It is read only in onCreate.
     */
    protected String text;

    /**
     * @param context context
     */
    protected FmTipDialog(Context context) {
        super(context, ResIds.dialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.tipDialog);
        TextView view = findViewById(ViewIds.tipText);
        view.setText(text);
    }

    @Override
    public void show() {
        // Any exception thrown while showing is printed and dropped, so callers never receive it.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
