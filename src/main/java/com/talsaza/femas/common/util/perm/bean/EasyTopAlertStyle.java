package com.talsaza.femas.common.util.perm.bean;

/** The look of a top alert. */
public class EasyTopAlertStyle {
    public enum AlertStyle { STYLE_DEFAULT }

    public final AlertStyle style;

    public EasyTopAlertStyle(AlertStyle style) {
        this.style = style;
    }
}
