/*
 * Exercises CXHybridActivity through the two routes a loaded page uses: the HybridX JavaScript
 * interface and the WebView's chrome client. The page URL comes from the pageUrl param. A plugin
 * call is posted asynchronously and its answer is read from the last evaluated script.
 * window.prompt and window.alert are then answered through FmConfirmDialog, and closePage finishes
 * the activity. Async bridge messages take effect only once the main looper is idled, so each one
 * is followed by idle().
 */
package com.talsaza.femas.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import app.resources.hybrid.values.Ids;

import com.beijinqihuo.android.R;
import com.talsaza.femas.common.api.impl.CXHybridJsBridge;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CXHybridActivityTest {

    @Test
    public void pageRunsPluginsPromptsAndClosesThroughTheBridge() throws Exception {
        String url = "http://127.0.0.1:8080/cx/index.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CXHybridActivity.class)
                .putExtra("params", "{\"pageUrl\":\"" + url + "\"}");
        CXHybridActivity activity = Robolectric.buildActivity(CXHybridActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(Ids.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // The bridge is fetched by the name the page sees it under, and the cast fails the test if
        // something else is registered there.
        CXHybridJsBridge bridge = (CXHybridJsBridge) shadowOf(webView).getJavascriptInterface("HybridX");

        bridge.postAsyncMessage("execute", new JSONObject().put("className", "com.talsaza.femas.common.plugin.AuthenPlugin")
                .put("action", "1001").put("params", "p").put("callback", "onSign").toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The expected signature is the MD5 of the params with the salt text appended, as
        // lowercase hex. BigInteger with signum 1 keeps the value positive, and %032x restores
        // leading zeros, giving 32 digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("pSALT_PLACEHOLDER".getBytes("UTF-8"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript(),
                shadowOf(webView).getLastEvaluatedJavascript().contains("onSign(true,'" + String.format("%032x", new BigInteger(1, md5)) + "')"));

        // window.prompt: an input in the confirm dialog's content area, its text goes back to the page
        String[] answer = {null};
        // The lambda runs when the prompt is confirmed and copies out the returned string; the
        // one-element array lets the lambda assign it.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "名称", "abc", result);
        FmConfirmDialog dialog = (FmConfirmDialog) ShadowDialog.getLatestDialog();
        ViewGroup content = dialog.findViewById(Ids.dialogContent);
        ((EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).setText("xyz");
        dialog.findViewById(R.id.positive).performClick();
        assertEquals("xyz", answer[0]);

        // window.alert: back leaves the dialog up, so only its button answers the page
        Boolean[] alerted = {null};
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, "提示", new JsResult(r -> alerted[0] = r.getResult()));
        FmConfirmDialog alert = (FmConfirmDialog) ShadowDialog.getLatestDialog();
        alert.onBackPressed();
        assertTrue(alert.isShowing());
        // The alert's negative button still confirms it, so the page receives TRUE.
        alert.findViewById(R.id.negative).performClick();
        assertEquals(Boolean.TRUE, alerted[0]);

        // closePage takes an empty payload, and the activity is finishing only after the looper
        // has run it.
        bridge.postAsyncMessage("closePage", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
