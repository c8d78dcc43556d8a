/*
 * Remote-page activity that rewrites intent extras the same way as the hybrid activity, but
 * defaults isAutoSetStatusBarStyle to true. After super.onCreate it may recolor the status bar to
 * match the toolbar and then applies the status bar style. Back closes the page with finish().
 */
package com.talsaza.femas.common.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.util.FmContextUtil;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import org.json.JSONObject;
import org.syvarel.hybridx.RemoteActivity;
import org.syvarel.hybridx.IdRes;

public class FmRemoteActivity extends RemoteActivity {

    /**
     * 返回键直接关闭当前页面
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * 解析页面 uri、params、options 参数，按需设置当前 activity 的状态栏颜色和样式
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // True stays in effect when there is no intent, no options, or no such key in the options.
        boolean isAutoSetStatusBarStyle = true;
        Intent intent = getIntent();
        if (intent != null) {
            String uriString = intent.getStringExtra("uri");
            String params = intent.getStringExtra("params");
            String options = intent.getStringExtra("options");
            if (FmStringUtil.isNullOrEmpty(uriString) && FmStringUtil.isNotEmpty(params)) {
                JSONObject paramsJsonObject = FmGsonUtil.fromJson(params);

                // 优先查找uri，找不到就查找url，都找不到也不影响。
                String pageUri = paramsJsonObject.optString("uri", paramsJsonObject.optString("url"));
                if (FmStringUtil.isNotEmpty(pageUri)) {
                    intent.putExtra("uri", pageUri);
                }
            }

            if (FmStringUtil.isNullOrEmpty(options) && FmStringUtil.isNotEmpty(params)) {
                options = params;
                intent.putExtra("options", options);
            }

            if (FmStringUtil.isNotEmpty(options)) {
                JSONObject optionsJsonObject = FmGsonUtil.fromJson(options);
                isAutoSetStatusBarStyle = optionsJsonObject.optBoolean("isAutoSetStatusBarStyle", true);
            }
        }


        super.onCreate(savedInstanceState);
        // The toolbar is looked up only after super.onCreate, so the lookup happens once the
        // superclass has done its setup.
        View toolbarView = findViewById(IdRes.toolbar);
        if (toolbarView instanceof Toolbar) {
            Drawable background = toolbarView.getBackground();
            if (background instanceof ColorDrawable) {
                int backgroundColor = ((ColorDrawable) background).getColor();
                int statusBarColor = getWindow().getStatusBarColor();
                // 工具栏和状态栏都为浅色时，让状态栏与工具栏同色
                if (FmContextUtil.isLightColor(backgroundColor)
                        && FmContextUtil.isLightColor(statusBarColor)
                        && backgroundColor != Color.TRANSPARENT
                        && statusBarColor != Color.TRANSPARENT) {
                    getWindow().setStatusBarColor(backgroundColor);
                }
            }
        }

        if (isAutoSetStatusBarStyle) {
            FmPageManager.onStatusBarSetStyle(this);
        }
    }

}
