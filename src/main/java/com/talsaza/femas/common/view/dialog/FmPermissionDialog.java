/*
 * Permission explanation dialog built on the confirm dialog. It lists permission groups, each with
 * an icon, a name and a description, in a RecyclerView placed where the content text would be.
 * show() first drops every group whose permissions are null or already granted and skips showing
 * when none remain, so the list bound in onCreate holds only groups that still need a grant. With
 * force set, the dialog cannot be cancelled and has no negative button.
 */
package com.talsaza.femas.common.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.common.ids.LayoutIds;
import app.res.common.ids.StringIds;
import app.res.common.ids.ViewIds;

import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.view.BaseQuickAdapter;
import com.talsaza.femas.common.view.BaseViewHolder;
import com.talsaza.femas.common.view.FmFontText;
import com.talsaza.femas.common.view.FmScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class FmPermissionDialog extends FmConfirmDialog {

    private static final String TAG = FmPermissionDialog.class.getSimpleName();

    public static class Builder extends FmConfirmDialog.Builder<FmPermissionDialog> {

        private List<PermissionItem> permissionItems;

        private boolean force;

        public Builder(Context context) {
            super(context);
        }

        /**
         * The items are copied into the dialog when it is built, so the removals in show() leave
         * this list unchanged.
         */
        public Builder beanList(List<PermissionItem> items) {
            permissionItems = items;
            return this;
        }

        public Builder isForce(boolean isForce) {
            force = isForce;
            return this;
        }

        @Override
        protected FmPermissionDialog newDialog() {
            FmPermissionDialog dialog = new FmPermissionDialog(context);
            if (permissionItems != null) {
                // addAll copies the references into the dialog's own list. A null builder list
                // leaves that list empty, and show() then returns without displaying anything.
                dialog.permissionItems.addAll(permissionItems);
            }
            dialog.force = force;
            return dialog;
        }
    }

    /**
     * One row of the dialog. getPermissions is the group checked in show(), and the font icon is
     * the hex string that FmFontText turns into a glyph.
     */
    public static class PermissionItem implements Serializable {
        private String[] permissions;
        private String fontIcon;
        private String description;
        private String name;

        public String getDescription() {
            return description;
        }

        public String getFontIcon() {
            return fontIcon;
        }

        public String getName() {
            return name;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setFontIcon(String fontIcon) {
            this.fontIcon = fontIcon;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPermissions(String[] permissions) {
            this.permissions = permissions;
        }
    }

    /**
     * Private, with a View constructor that the reflection in BaseQuickAdapter reaches through
     * setAccessible. The adapter below names this class as its second type argument so that the
     * reflection finds it.
     */
    private static class PermissionDialogViewHolder extends BaseViewHolder {

        public PermissionDialogViewHolder(@NonNull View view) {
            super(view);
        }

        /**
         * 设置文字
         *
         * @param viewId 文本控件的id
         * @param text 文本
         */
        public final void setDescription(@IdRes int viewId, CharSequence text) {
            View view = mView.findViewById(viewId);
            // Views of any other type are ignored, and so is an id that is not found.
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
        }

        /**
         * 设置 font-icon-text
         *
         * @param viewId FmFontText 的id
         * @param text 文本
         */
        public final void setFontIcon(@IdRes int viewId, String text) {
            View view = mView.findViewById(viewId);
            // Goes through FmFontText.setText, which parses the string as hex.
            if (view instanceof FmFontText) {
                ((FmFontText) view).setText(text);
            }
        }
    }

    private boolean force;
    private final List<PermissionItem> permissionItems = new ArrayList<>();

    private FmPermissionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the parent has set the dialog cancelable and applied the built button
        // visibility, so force overrides both.
        setCancelable(!force);
        tvNegative.setVisibility(force ? View.GONE : View.VISIBLE);
        // The default title is used only when none was built.
        if (FmStringUtil.isNullOrEmpty(title)) {
            tvTitle.setText(getContext().getString(StringIds.permissionTitle));
        }
        FmScrollView scrollView = findViewById(ViewIds.scroll);
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setHasFixedSize(true);
        // The adapter shares permissionItems, which show() has already filtered, because onCreate
        // runs during the first show.
        BaseQuickAdapter<PermissionItem, PermissionDialogViewHolder> adapter =
                new BaseQuickAdapter<PermissionItem, PermissionDialogViewHolder>(permissionItems,
                        LayoutIds.permissionItem) {
                    @Override
                    protected void onBindViewHolder(PermissionDialogViewHolder holder,
                            PermissionItem item) {
                        holder.setText(ViewIds.permissionName, item.getName());
                        holder.setDescription(ViewIds.permissionDesc, item.getDescription());
                        holder.setFontIcon(ViewIds.permissionIcon, item.getFontIcon());
                    }

                    @Override
                    protected PermissionDialogViewHolder onCreateViewHolder(View view) {
                        // Rows are disabled, so taps on them are not delivered to the click
                        // listener that the adapter attaches at bind time.
                        view.setEnabled(false);
                        // The base implementation reads this anonymous class's generic superclass,
                        // whose second argument is PermissionDialogViewHolder, and builds the
                        // holder through its View constructor.
                        return super.onCreateViewHolder(view);
                    }
                };
        recyclerView.setAdapter(adapter);
        // The content text view is replaced by the list inside the height-capped scroll view.
        scrollView.removeView(tvContent);
        scrollView.addView(recyclerView);
    }

    @Override
    public final void show() {
        // For example, with three items where the second is fully granted, index 1 is removed and
        // i steps back, so the former third item, now at index 1, is checked next.
        for (int i = 0; i < permissionItems.size(); i++) {
            PermissionItem item = permissionItems.get(i);
            String[] permissions = item.getPermissions();
            // hasPermissions is true only when every permission in the group is granted, so a
            // partly granted group stays in the list.
            if (permissions == null || EasyPermissions.hasPermissions(getContext(), permissions)) { // 这个权限组已经有权限了，不显示
                Log.d(TAG, "beanList remove: " + i);
                permissionItems.remove(i);
                i--;
            }
        }
        // With nothing left to ask for, the dialog is not shown and onCreate does not run.
        if (permissionItems.isEmpty()) {
            Log.d(TAG, "beanList isEmpty");
            return;
        }
        super.show();
    }
}
