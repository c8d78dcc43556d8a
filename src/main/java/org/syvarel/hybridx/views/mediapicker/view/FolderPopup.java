/*
 * Shows a popup list of the picker's folders that fills the full width and half the screen height,
 * with each row reading the folder name and its item count in brackets. The popup builds a
 * FolderAdapter over the given list and forwards ListView clicks to the listener stored in that
 * adapter. Callers use getAdapter to set that listener and the highlighted row. The list is held
 * by reference, so changes to it appear the next time the rows are drawn.
 */
package org.syvarel.hybridx.views.mediapicker.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import org.syvarel.hybridx.views.d.c.FolderItem;

/** The picker's folder list, shown over the grid; the chosen folder is marked. */
public class FolderPopup extends PopupWindow {
    private final FolderAdapter adapter;

    public FolderPopup(Activity activity, List<FolderItem> folders) {
        super(activity);
        adapter = new FolderAdapter(folders);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Clicks that arrive before a listener is set are dropped.
            if (adapter.listener != null) adapter.listener.onItemClick(view, position);
        });
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Half the display height in pixels, for example 960 on a 1920-pixel-tall screen.
        setHeight(activity.getResources().getDisplayMetrics().heightPixels / 2);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Together with the background drawable, focusable and outside-touchable let a touch
        // outside the popup or the back key dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public FolderAdapter getAdapter() {
        return adapter;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class FolderAdapter extends BaseAdapter {
        private final List<FolderItem> folders;
        /**
         * Starts at 0, so the first folder is highlighted until a caller sets another one.
         * setSelectedPosition does not redraw, so the new highlight appears only when the rows are
         * drawn again.
         */
        private int selectedPosition;
        private OnItemClickListener listener;

        FolderAdapter(List<FolderItem> folders) {
            this.folders = folders;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as a TextView, so padding, text and background are all set
            // again, and no highlight left from an earlier position carries over.
            TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            // 16 density-independent pixels converted to pixels, for example 32 at density 2.0.
            int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            FolderItem folder = folders.get(position);
            // For example, "Camera (12)" for a folder named Camera holding 12 items.
            view.setText(folder.getName() + " (" + folder.getItems().size() + ")");
            view.setBackgroundColor(position == selectedPosition ? 0xFFE0E0E0 : Color.TRANSPARENT);
            return view;
        }
    }
}
