/*
 * Gives activities a shared onCreate setup controlled by overridable hooks. The steps are an
 * optional full-screen layout behind a transparent status bar, keep-screen-on from a hook or a
 * stored preference, the app language, an optional layout id, and status bar styling. Subclasses
 * override setContentView(), isKeepScreenOn, isFullScreen and isResetContentView instead of
 * repeating this setup. Permission results go to FmPermissionHelper first.
 */
package com.talsaza.femas.common.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

public abstract class FmBaseActivity extends FmRootActivity {

  protected SharedPreferences sharedPreferences;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (isFullScreen()) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    sharedPreferences = FmStorageManager.getFmSharedPreferences(this);

    // 设置是否保持屏幕常亮
    String isKeepScreenOnStr = sharedPreferences.getString("isKeepScreenOn", String.valueOf(false));
    // The screen stays on if the hook returns true or the stored "isKeepScreenOn" string equals
    // "true" in any letter case; a missing key counts as "false".
    boolean isKeepScreenOn = isKeepScreenOn() || String.valueOf(true).equalsIgnoreCase(isKeepScreenOnStr);
    FmSystemInfoUtil.setScreenOn(this, isKeepScreenOn);

    // 应用支持的语言设置
    FmSystemInfoUtil.getAndSetAppLanguage(this);

    int layoutId = setContentView();
    // Zero or below, as in the default -1, means no layout is set here.
    if (layoutId > 0) {
      if (!inflateContentView(layoutId)) {
        setContentView(layoutId);
      }
    }

    // The inherited isAutoSetStatusBarStyle flag decides whether the page manager styles the
    // status bar, once the layout is in place.
    if (isAutoSetStatusBarStyle) {
      FmPageManager.onStatusBarSetStyle(this); // 设置StatusBar样式
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only results FmPermissionHelper does not handle reach the default handler.
    if (!FmPermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults))
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  protected int setContentView() {
    return -1;
  }

  protected boolean isKeepScreenOn() {
    return false;
  }

  protected boolean isFullScreen() {
    return false;
  }

  protected boolean isResetContentView() {
    return false;
  }

  /**
   * Works only when isResetContentView is true and the content frame has a parent. It removes the
   * frame and, in full-screen mode, detaches each ancestor up to the root. It then inflates the
   * layout into the topmost view reached. Returns false otherwise, so the caller falls back to
   * setContentView.
   */
  private boolean inflateContentView(int layoutId) {
    View content = findViewById(android.R.id.content);
    if (isResetContentView() && content instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) content.getParent();
      if (parent != null) {
        parent.removeView(content);

        // check if goto full screen mode.
        if (isFullScreen()) {
          ViewGroup parentParentView;
          while (parent.getParent() != null) {
            parentParentView = (ViewGroup) parent.getParent();
            parentParentView.removeView(parent);
            parent = parentParentView;
          }
        }

        // inflate base content.
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(layoutId, parent);

        return true;
      }
    }

    return false;
  }

}
