/*
 * Layout resource constant for the hybrid web activity screen.
 */
package app.resources.hybrid.values;

import com.beijinqihuo.android.R;

public final class Layouts {
    public static final int hybridActivity = R.layout.cx_hybrid_activity;
}
