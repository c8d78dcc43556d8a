/*
 * Builds a banner dialog from a pair of strings and returns it without showing it, so the caller
 * decides when to show and dismiss it. The first string becomes a bold heading and the second
 * plain body text, stacked in a white padded column. The window is transparent, pinned to the top
 * of the screen at full width, and does not dim the content behind it.
 */
package app.socket;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsaza.femas.common.util.perm.bean.EasyTopAlertStyle;
import com.talsaza.femas.common.util.perm.bean.StringPair;

/** A banner dialog at the top of the screen (e.g. why a permission is asked); returned unshown. */
public final class TopAlertHelper {

    public static Dialog createTopAlert(Activity activity, StringPair text, EasyTopAlertStyle style) {
        // A finishing activity cannot host a dialog, so null is returned in that case, just as it
        // is for a missing text pair.
        if (activity == null || activity.isFinishing() || text == null) {
            return null;
        }
        // Converts 16dp to pixels: on a screen with density 3.0 this gives 48.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < 2; i++) {
            String s = i == 0 ? text.first : text.second;
            // An empty half is skipped, so a pair with only a second string shows no bold heading.
            if (TextUtils.isEmpty(s)) continue;
            TextView view = new TextView(activity);
            view.setText(s);
            view.setTextColor(Color.DKGRAY);
            if (i == 0) view.setTypeface(null, Typeface.BOLD);
            content.addView(view);
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.TOP);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }
}
