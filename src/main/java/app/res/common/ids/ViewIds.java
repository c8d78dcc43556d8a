/*
 * View ID constants for finding parts of the shared dialog layouts. They cover the title, content
 * and header texts; the confirm group with its positive and negative buttons; the root, tip text
 * and scroll container; and the name, description and icon views of a permission row.
 */
package app.res.common.ids;

import com.beijinqihuo.android.R;

/**
 * 通用对话框控件
 */
public final class ViewIds {
    public static final int title = R.id.title;
    public static final int content = R.id.content;
    public static final int header = R.id.header;
    public static final int confirmGroups = R.id.confirmGroups;
    public static final int rootView = R.id.rootView;
    public static final int positive = R.id.positive;
    public static final int negative = R.id.negative;
    public static final int tipText = R.id.tipText;
    public static final int scroll = R.id.scroll;
    public static final int permissionName = R.id.permissionName;
    public static final int permissionDesc = R.id.permissionDesc;
    public static final int permissionIcon = R.id.permissionIcon;
}
