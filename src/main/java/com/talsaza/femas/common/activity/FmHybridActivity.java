/*
 * Extends the hybrid web-container activity with extra handling around intent arguments, loading
 * view, permissions and lifecycle. Before the superclass creates the page, onCreate fills in
 * missing intent extras from the "params" JSON: "uri" comes from params, and params stands in for
 * options. It then reads isAutoSetStatusBarStyle from the options JSON, defaulting to false, and
 * applies the status bar style once super.onCreate has run. showLoading and hideLoading reach the
 * loading overlay inside the superclass's HybridView through reflection, and onPause hides it.
 * Most lifecycle overrides log and swallow exceptions rather than letting them propagate.
 */
package com.talsaza.femas.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.HybridView;

public class FmHybridActivity extends HybridActivity {

    /**
     * 通过反射找到父类中 HybridView 内的加载布局，并设置其可见性
     */
    private void setLoadingVisibility(int visibility) {
        // Only fields declared directly on HybridActivity, this class's superclass, are searched.
        // Fields inherited from further up are not seen.
        Class<?> thisSuperClass = FmHybridActivity.class.getSuperclass();
        if (thisSuperClass == null) {
            return;
        }

        // Only the first field typed exactly HybridView is used; the method returns after handling
        // it, whether or not a layout matched.
        for (Field field : thisSuperClass.getDeclaredFields()) {
            if (!field.getType().equals(HybridView.class)) {
                continue;
            }

            field.setAccessible(true);
            try {
                HybridView hybridView = (HybridView) field.get(this);
                if (hybridView == null) {
                    return;
                }

                Class<?> hybridViewClass = hybridView.getClass();
                // The loading overlay is taken to be the first RelativeLayout field whose first
                // child is a LinearLayout; RelativeLayout fields that don't match are skipped.
                for (Field layoutField : hybridViewClass.getDeclaredFields()) {
                    if (!layoutField.getType().equals(RelativeLayout.class)) {
                        continue;
                    }

                    layoutField.setAccessible(true);
                    RelativeLayout relativeLayout = (RelativeLayout) layoutField.get(hybridView);
                    if (relativeLayout != null && relativeLayout.getChildAt(0) instanceof LinearLayout) {
                        relativeLayout.setVisibility(visibility);
                        return;
                    }
                }
                // Reached when no RelativeLayout field matched, so the visibility is left
                // unchanged.
                return;
            } catch (IllegalAccessException e) {
                // An access failure is only printed; control falls through to the return below.
                e.printStackTrace();
            }
            return;
        }
    }

    public void showLoading() {
        setLoadingVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        setLoadingVisibility(View.GONE);
    }

    /**
     * 解析页面 uri、params、options 参数，按需设置当前 activity 的状态栏样式
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            boolean isAutoSetStatusBarStyle = false;
            Intent intent = getIntent();
            if (intent != null) {
                String uriString = intent.getStringExtra("uri");
                String params = intent.getStringExtra("params");
                String options = intent.getStringExtra("options");
                // An explicit "uri" extra always wins. For example, with no uri extra and params
                // {"url":"page/a"}, the uri extra becomes "page/a".
                if (FmStringUtil.isNullOrEmpty(uriString) && FmStringUtil.isNotEmpty(params)) {
                    JSONObject paramsJsonObject = FmGsonUtil.fromJson(params);

                    // 优先查找uri，找不到就查找url，都找不到也不影响。
                    String pageUri = paramsJsonObject.optString("uri", paramsJsonObject.optString("url"));
                    if (FmStringUtil.isNotEmpty(pageUri)) {
                        intent.putExtra("uri", pageUri);
                    }
                }

                // When no separate options are passed, the params JSON doubles as options. It is
                // written back to the intent so later readers see the same value.
                if (FmStringUtil.isNullOrEmpty(options) && FmStringUtil.isNotEmpty(params)) {
                    options = params;
                    intent.putExtra("options", options);
                }

                if (FmStringUtil.isNotEmpty(options)) {
                    JSONObject optionsJsonObject = FmGsonUtil.fromJson(options);
                    // Without options, or without this key, the status bar style is left alone.
                    isAutoSetStatusBarStyle = optionsJsonObject.optBoolean("isAutoSetStatusBarStyle", false);
                }
            }

            // The extras rewritten above are already on the intent when the superclass runs.
            super.onCreate(savedInstanceState);

            if (isAutoSetStatusBarStyle) {
                FmPageManager.onStatusBarSetStyle(this);
            }
        } catch (Exception e) {
            Log.e("FmHybridActivity", "Exception in onCreate", e);
        }
    }

    /**
     * 处理权限请求结果
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results the helper reports as unhandled reach the superclass. The method is final,
        // so subclasses cannot bypass this routing.
        boolean isHandled = FmPermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        if (!isHandled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * acitivy start 生命周期回调
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
            // 设置当前页面是否屏幕常亮
            String isKeepScreenOnValString = FmStorageManager.getFmSharedPreferences(this).getString("isKeepScreenOn", String.valueOf(false));
            // The preference is stored as a string and compared case-insensitively, so "TRUE" also
            // counts. A missing value falls back to "false".
            boolean isKeepScreenOn = String.valueOf(true).equalsIgnoreCase(isKeepScreenOnValString);
            FmSystemInfoUtil.setScreenOn(this, isKeepScreenOn);

            // 设置当前的语言
            FmSystemInfoUtil.getAndSetAppLanguage(this);
        } catch (Exception e) {
            Log.e("FmHybridActivity", "Exception in onStart", e);
        }
    }

    /**
     * activity resume 生命周期函数
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            Log.e("FmHybridActivity", "Exception in onResume", e);
        }
    }

    /**
     * activity stop 周期函数
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
            Log.e("FmHybridActivity", "Exception in onStop", e);
        }
    }

    /**
     * activity destory 周期函数
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            Log.e("FmHybridActivity", "Exception in onDestroy", e);
        }
    }

    @Override
    protected void onPause() {
        // The loading overlay is hidden every time the page pauses, so it is not still showing
        // when the page returns.
        super.onPause();
        // 页面暂停时隐藏加载视图
        hideLoading();
    }
}
