/*
 * Runs the same setup as FmBaseActivity for AppCompat screens, after first reading the page
 * arguments. Before super.onCreate it takes uri, options and params from intent extras and fills
 * gaps from same-named query parameters of the intent's data URI. It then derives a missing uri or
 * options from params and reads isAutoSetStatusBarStyle from the options. Activity results are
 * also passed to FmPageManager.onFragmentActivityResult.
 */
package com.talsaza.femas.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import org.json.JSONObject;

public abstract class FmCompatBaseActivity extends AppCompatActivity {
  /**
   * Page arguments kept as raw strings; options and params hold JSON text that FmGsonUtil parses
   * when needed.
   */
  protected String mPageUri;
  protected String mPageOptions;
  protected String mPageParams;

  protected SharedPreferences sharedPreferences;

  /**
   * Stays false unless the options JSON (or params used as options) sets isAutoSetStatusBarStyle
   * to true.
   */
  protected boolean isAutoSetStatusBarStyle = false;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    FmPageManager.onFragmentActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    mPageUri = intent.getStringExtra("uri");
    mPageOptions = intent.getStringExtra("options");
    mPageParams = intent.getStringExtra("params");

    // 从uri中解析参数
    Uri data = intent.getData();
    // Extras win; a query parameter fills a value only when it is null or empty, so ?uri=x sets
    // mPageUri only when the "uri" extra is absent.
    if (data != null) {
      if (TextUtils.isEmpty(mPageUri)) {
        mPageUri = data.getQueryParameter("uri");
      }
      if (TextUtils.isEmpty(mPageOptions)) {
        mPageOptions = data.getQueryParameter("options");
      }
      if (TextUtils.isEmpty(mPageParams)) {
        mPageParams = data.getQueryParameter("params");
      }
    }

    if (FmStringUtil.isNullOrEmpty(mPageUri) && FmStringUtil.isNotEmpty(mPageParams)) {
      JSONObject params = FmGsonUtil.fromJson(mPageParams);
      // With no uri but a params string, uri comes from params.uri, else params.url.
      mPageUri = params.optString("uri", params.optString("url"));
    }

    if (FmStringUtil.isNullOrEmpty(mPageOptions) && FmStringUtil.isNotEmpty(mPageParams)) {
      // Without options, the params JSON also serves as options, so a params object can carry
      // isAutoSetStatusBarStyle.
      mPageOptions = mPageParams;
    }

    if (FmStringUtil.isNotEmpty(mPageOptions)) {
      JSONObject options = FmGsonUtil.fromJson(mPageOptions);
      isAutoSetStatusBarStyle = options.optBoolean("isAutoSetStatusBarStyle", isAutoSetStatusBarStyle);
    }

    // The base onCreate runs only after all page arguments are resolved.
    super.onCreate(savedInstanceState);
    getSupportActionBar();

    if (isFullScreen()) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    sharedPreferences = FmStorageManager.getFmSharedPreferences(this);

    // 设置是否保持屏幕常亮
    String isKeepScreenOnStr = sharedPreferences.getString("isKeepScreenOn", String.valueOf(false));
    boolean isKeepScreenOn = isKeepScreenOn() || String.valueOf(true).equalsIgnoreCase(isKeepScreenOnStr);
    FmSystemInfoUtil.setScreenOn(this, isKeepScreenOn);

    // 应用支持的语言设置
    FmSystemInfoUtil.getAndSetAppLanguage(this);

    int layoutId = setContentView();
    if (layoutId > 0) {
      // The layout is set the normal way unless inflateContentView already put it in place.
      if (!inflateContentView(layoutId)) {
        setContentView(layoutId);
      }
    }

    if (isAutoSetStatusBarStyle) {
      FmPageManager.onStatusBarSetStyle(this); // 设置StatusBar样式
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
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
   * Like FmBaseActivity's version, except that every ancestor above the content frame is detached
   * whether or not the screen is full-screen before the layout is inflated into the topmost view.
   */
  private boolean inflateContentView(int layoutId) {
    View content = findViewById(android.R.id.content);
    if (isResetContentView() && content instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) content.getParent();
      if (parent != null) {
        parent.removeView(content);
        ViewGroup parentParentView;
        while (parent.getParent() != null) {
          parentParentView = (ViewGroup) parent.getParent();
          parentParentView.removeView(parent);
          parent = parentParentView;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(layoutId, parent);
        return true;
      }
    }

    return false;
  }

}
