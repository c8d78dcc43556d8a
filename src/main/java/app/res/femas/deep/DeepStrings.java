/*
 * Holds the string resource shown as the permission rationale for collection.
 */
package app.res.femas.deep;

import com.beijinqihuo.android.R;

/** 看穿式采集的提示文字 */
public final class DeepStrings {
  public static final int permissionRationale = R.string.fm_deep_permission_rationale;
}
