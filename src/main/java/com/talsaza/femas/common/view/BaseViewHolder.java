/*
 * Generic RecyclerView holder that keeps its root view and sets text on child views by id.
 */
package com.talsaza.femas.common.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表通用 ViewHolder
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    protected View mView;

    public BaseViewHolder(@NonNull View view) {
        super(view);
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public void setText(@IdRes int viewId, CharSequence text) {
        View view = mView.findViewById(viewId);
        // A missing id or a non-text view is skipped silently; Button and EditText extend
        // TextView, so they are set.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
