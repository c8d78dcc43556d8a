/*
 * Abstract base activity that resolves the page arguments into protected fields during onCreate.
 * Each of uri, options and params comes from the intent extra first; when that is empty and the
 * intent has a data Uri, it falls back to the query parameter of the same name. The same
 * params-to-uri and params-to-options fallbacks as the hybrid activity then apply. Subclasses can
 * read the fields once super.onCreate returns.
 */
package com.talsaza.femas.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import org.json.JSONObject;

public abstract class FmRootActivity extends Activity {

// =============================================================================================
//
// 页面参数属性
//
// =============================================================================================

    protected String mPageUri;

    protected String mPageOptions;

    protected String mPageParams;

    /**
     * Starts as false and is overwritten only when options contain the key.
     */
    protected boolean isAutoSetStatusBarStyle = false;

// =============================================================================================
//
// 生命周期方法定义
//
// =============================================================================================

    /**
     * 从 Intent 的 extras 或 data 查询参数中解析页面 uri、options、params，并读取是否自动设置状态栏样式
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPageUri = intent.getStringExtra("uri");
        mPageOptions = intent.getStringExtra("options");
        mPageParams = intent.getStringExtra("params");
        Uri data = intent.getData();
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
            JSONObject paramsJsonObject = FmGsonUtil.fromJson(mPageParams);

            // 优先查找uri，找不到就查找url，都找不到也不影响。
            // Unlike the hybrid and remote activities, this always overwrites the field. If
            // neither key exists, optString yields "", not null.
            mPageUri = paramsJsonObject.optString("uri", paramsJsonObject.optString("url"));
        }

        if (FmStringUtil.isNullOrEmpty(mPageOptions) && FmStringUtil.isNotEmpty(mPageParams)) {
            mPageOptions = mPageParams;
        }

        if (FmStringUtil.isNotEmpty(mPageOptions)) {
            JSONObject optionsJsonObject = FmGsonUtil.fromJson(mPageOptions);
            // The field's current value is the default, so an options JSON without the key keeps
            // false.
            isAutoSetStatusBarStyle = optionsJsonObject.optBoolean("isAutoSetStatusBarStyle", isAutoSetStatusBarStyle);
        }
    }
}
