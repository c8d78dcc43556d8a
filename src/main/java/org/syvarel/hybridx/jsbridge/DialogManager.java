/*
 * Turns web page requests into native Android UI: toast, alert, confirm, prompt, single choice and
 * a modal progress dialog, plus plain loading show and hide events passed to the listener.
 * dispatch reads each action's fields from the JSON payload and calls a bridge method. The bridge
 * method posts the work to the WebView's UI thread, where a show method builds the dialog after
 * checking that the activity is still alive. Replies go back to the page through a script that
 * calls the named global callback and then clears it. The only state kept between calls is the
 * current modal progress dialog.
 */
package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.AppStrings;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.LayoutIds;
import org.syvarel.hybridx.PageBridge;

/**
 * 弹窗管理
 */
public class DialogManager extends BaseHandler {

    /**
     * 加载状态对话框
     */
    private ProgressDialog loadingDialog = null;

    /**
     * 构造函数
     * @param activity 为了做一些系统控件，需要跟Activity打交道
     * @param webView 借助webView的post, 实现主线程操作
     * @param listener 回调Java的控制层
     */
    public DialogManager(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    /**
     * Routes each action name to its bridge method. Unknown actions are ignored without error, and
     * so is a null payload for every action that reads fields. Missing fields fall back to
     * org.json defaults: an empty string, false, or the given default. So a toast with no duration
     * is short, and a prompt with no type is type 1.
     */
    @Override
    public void dispatch(String action, JSONObject data) {
        if ("toast".equals(action)) {
            if (data == null) {
                return;
            }
            this.toast(data.optString("message"), data.optInt("duration", Toast.LENGTH_SHORT));
        } else if ("alert".equals(action)) {
            if (data == null) {
                return;
            }
            this.alert(data.optString("message"), callbackOf(data));
        } else if ("confirm".equals(action)) {
            if (data == null) {
                return;
            }
            this.confirm(data.optString("message"), callbackOf(data));
        } else if ("prompt".equals(action)) {
            if (data == null) {
                return;
            }
            this.prompt(data.optInt("type", 1), data.optString("text"), callbackOf(data));
        } else if ("choose".equals(action)) {
            if (data == null) {
                return;
            }
            this.choose(data.optString("title"), data.optJSONArray("items"), callbackOf(data));
        } else if ("showLoading".equals(action)) {
            this.showLoading();
        } else if ("hideLoading".equals(action)) {
            this.hideLoading();
        } else if ("showModalLoading".equals(action)) {
            if (data == null) {
                return;
            }
            // Without a cancelable field optBoolean yields false, so the modal loading gets no
            // Cancel button and only hideModalLoading can close it.
            this.showModalLoading(data.optString("message"), data.optBoolean("cancelable"), callbackOf(data));
        } else if ("hideModalLoading".equals(action)) {
            this.hideModalLoading();
        }
    }

    /**
     * Ignores both arguments and returns null for every action. Results reach the page only
     * through the callbacks that the dialogs invoke.
     */
    @Override
    public String dispatchSync(String action, JSONObject data) {
        //同dispatch, 不需要同步返回
        return null;
    }

    /**
     * The non-modal loading indicator belongs to the listener, not to this class. The event is
     * dropped if there is no listener or the activity is finishing.
     */
    private void notifyLoadingShown() {
        //android操作必须在主线程
        if (activity != null && !activity.isFinishing() && listener != null) {
            listener.onLoadingShow();
        }
    }

    /**
     * Uses the same guards as notifyLoadingShown, so a hide that arrives after the activity starts
     * finishing is lost.
     */
    private void notifyLoadingHidden() {
        if (activity != null && !activity.isFinishing() && listener != null) {
            listener.onLoadingHide();
        }
    }

    /**
     * The single button is registered as the negative button and calls cancel rather than dismiss.
     * Tapping it and pressing Back therefore reach the same OnCancelListener, and the callback
     * runs with no arguments either way.
     */
    private void showAlert(String message, final String callback) {
        // A finishing or absent activity cannot host the dialog, so the request is dropped and the
        // callback is never called.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getString(AppStrings.title_notice));
        builder.setMessage(message);

        builder.setNegativeButton(this.activity.getString(AppStrings.button_ok), new DialogInterface.OnClickListener() {
            //取消的话，默认是直接关闭对话框
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        //cancel之后的回调，需要JS侧重置回调
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (callback != null && !callback.isEmpty()) {
                    // The script calls the named global only if it is a function, then sets it to
                    // undefined so a later script finds nothing to call. callbackOf lets only
                    // a plain JS name through, e.g. "onDone" or "app.cb".
                    String javascript = String.format("javascript:(function(){" +
                            "if(typeof %s ==='function'){" +
                            "%s();" +
                            "%s=undefined;}})();", callback, callback, callback);
                    webView.evaluateJavascript(javascript, null);
                }
            }
        });
        builder.create();
        builder.show();
    }

    private void showToast(int duration, String message) {
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }

        int len = Toast.LENGTH_SHORT;
        // Only duration 1 selects the long toast. 0, which is the dispatch default, and any other
        // value such as 2 or 3000 give the short one, so a value in milliseconds still yields a
        // short toast.
        if (duration == 1) {
            len = Toast.LENGTH_LONG;
        }

        Toast toast = Toast.makeText(this.activity, message, len);
        //设置显示位置，居中
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The dialog is not cancelable, so its only exits are the two buttons. The callback receives
     * true for OK or false for Cancel, and the script clears the global after either call.
     */
    private void showConfirm(String message, final String callback) {
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getString(AppStrings.title_confirm));
        builder.setMessage(message);
        builder.setCancelable(false);//控制物理键执行能否取消，同系统点击对话框外区域，硬件的Back键

        builder.setPositiveButton(this.activity.getString(AppStrings.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null && !callback.isEmpty()) {
                    String javascript = String.format("javascript:(function(){" +
                            "if(typeof %s ==='function'){" +
                            "%s(true);" +
                            "%s=undefined;}})();", callback, callback, callback);
                    webView.evaluateJavascript(javascript, null);
                }
            }
        });
        builder.setNegativeButton(this.activity.getString(AppStrings.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null && !callback.isEmpty()) {
                    String javascript = String.format("javascript:(function(){" +
                            "if(typeof %s ==='function'){" +
                            "%s(false);" +
                            "%s=undefined;}})();", callback, callback, callback);
                    webView.evaluateJavascript(javascript, null);
                }
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Type 1 inflates one text field prefilled with text. Type 2 inflates a password field with no
     * prefill. Type 3 inflates a username field prefilled with text plus a password field. Any
     * other type adds no view and leaves only the title and buttons. Buttons are added only when a
     * callback is given; without one the dialog has no buttons, stays cancelable, and is closed
     * with Back without reporting anything.
     */
    private void showPrompt(int type, String text, final String callback) {
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }
        EditText promptText = null;
        EditText usernameInput = null;
        EditText pwdInput = null;

        View view = null;
        if (type == 1) {
            view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_prompt, null);
            promptText = view.findViewById(IdRes.prompt_text);
            promptText.setText(text);
        } else if (type == 2) {
            view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_prompt_password, null);
            pwdInput = view.findViewById(IdRes.prompt_password);
        } else if (type == 3) {
            view = LayoutInflater.from(this.activity).inflate(LayoutIds.dialog_prompt_login, null);
            usernameInput = view.findViewById(IdRes.login_username);
            usernameInput.setText(text);
            pwdInput = view.findViewById(IdRes.login_password);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getString(AppStrings.title_prompt));
        if (callback != null && !callback.isEmpty()) {
            builder.setCancelable(false);//控制物理键执行能否取消，同系统点击对话框外区域，硬件的Back键
            // textInput is the username field for type 3 and the plain field otherwise, which is
            // null for type 2 or unknown types. finalPwdInput is set only for types 2 and 3. They
            // are final copies so the OK listener can read the fields when it fires.
            final EditText textInput = type == 3 ? usernameInput : promptText;
            final EditText finalPwdInput = type == 2 || type == 3 ? pwdInput : null;
            builder.setPositiveButton(this.activity.getString(AppStrings.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String textVal = null;
                    String pwdVal = null;
                    if (textInput != null) {
                        textVal = textInput.getText().toString();
                    }
                    if (finalPwdInput != null) {
                        pwdVal = finalPwdInput.getText().toString();
                    }
                    if (callback != null && !callback.isEmpty()) {
                        //JS侧在回调函数中的参考
                        // true, text, pwd
                        String javascript = String.format("javascript:(function(){" +
                                "if(typeof %s ==='function'){" +
                                "%s(true,'%s','%s');" +
                                "%s=undefined;}})();", callback, callback, escapeJs(textVal), escapeJs(pwdVal), callback);
                        webView.evaluateJavascript(javascript, null);
                    }
                }
            });
            builder.setNegativeButton(this.activity.getString(AppStrings.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (callback != null && !callback.isEmpty()) {
                        //JS侧, true/false
                        String javascript = String.format("javascript:(function(){" +
                                "if(typeof %s ==='function'){" +
                                "%s(false);" +
                                "%s=undefined;}})();", callback, callback, callback);
                        webView.evaluateJavascript(javascript, null);
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();

        if (view != null) {
            // The inflated layout is set on the created dialog before show, so the fields appear
            // together with the title and buttons from the builder.
            dialog.setView(view);
        }
        dialog.show();
    }

    //转义后放入JS单引号字符串，避免输入内容破坏脚本
    private static String escapeJs(String value) {
        // null passes through unchanged. Backslashes are doubled before the other replacements so
        // that the backslashes those add are not doubled again; for example a\'b becomes a\\\'b.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void showChoice(JSONArray options, String title, final String callback) {
        // A null or empty list shows nothing and never calls back.
        if (this.activity == null || this.activity.isFinishing() || options == null || options.length() == 0) {
            return;
        }

        int n = options.length();
        String[] items = new String[n];
        for (int j = 0; j < n; j++) {
            // optString turns numbers and other values into their string form and turns a JSON
            // null into an empty row.
            items[j] = options.optString(j);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        // Picking a row dismisses rather than cancels, so the cancel listener stays silent. The
        // page gets callback(true, index) with the zero-based row, for example callback(true,2)
        // for the third item. Locale.US keeps the %d output in ASCII digits.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null && !callback.isEmpty()) {
                    String javascript = String.format(Locale.US,"javascript:(function(){" +
                            "if(typeof %s ==='function'){" +
                            "%s(true,%d);" +
                            "%s=undefined;}})();", callback, callback, which, callback);
                    webView.evaluateJavascript(javascript, null);
                }

            }
        });
        // Cancel calls cancel so it shares the OnCancelListener with Back, and the page gets
        // callback(false) either way.
        builder.setNegativeButton(this.activity.getString(AppStrings.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (callback != null && !callback.isEmpty()) {
                    String javascript = String.format(Locale.US,"javascript:(function(){" +
                            "if(typeof %s ==='function'){" +
                            "%s(false);" +
                            "%s=undefined;}})();", callback, callback, callback);
                    webView.evaluateJavascript(javascript, null);
                }
            }
        });
        builder.create();
        builder.show();
    }

    private void showLoadingDialog(String message, boolean cancelable, final String callback) {
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }

        // Only one modal dialog is tracked. A visible one is dismissed and replaced, so repeated
        // showModalLoading calls do not stack dialogs and a single hideModalLoading closes the
        // newest.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new ProgressDialog(this.activity);
        loadingDialog.setTitle(this.activity.getString(AppStrings.title_notice));
        loadingDialog.setMessage(message);
        // Back and an outside tap never close it. With cancelable set, a Cancel button is added.
        // It dismisses the dialog and calls the callback with no arguments.
        loadingDialog.setCancelable(false);
        if (cancelable) {
            loadingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.activity.getString(AppStrings.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Closing this way leaves loadingDialog set but no longer showing, so a later
                    // hideModalLoading finds nothing to dismiss.
                    dialog.dismiss();
                    if (callback != null && !callback.isEmpty()) {
                        //JS的话，执行一下回调
                        String javascript = String.format("javascript:(function(){" +
                                "if(typeof %s ==='function'){" +
                                "%s();" +
                                "%s=undefined;}})();", callback, callback, callback);
                        webView.evaluateJavascript(javascript, null);
                    }
                }
            });
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }

        // Clearing the field after dismiss lets the next showModalLoading build a fresh dialog. If
        // the activity is finishing, the method returns early and the field keeps its old value.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    //--------------------------------------桥调用方法---------------------------------------------
    private void toast(String message, int duration) {
        // Each bridge method does nothing without a WebView. Otherwise it queues its work behind
        // earlier posts, so for example a toast requested after an alert is shown after that alert
        // is built.
        if (webView == null) {
            return;
        }
        //android操作必须在主线程
        webView.post(() -> showToast(duration, message));
    }

    private void alert(String message, String callback) {
        if (webView == null) {
            return;
        }
        //android操作必须在主线程
        webView.post(() -> showAlert(message, callback));
    }

    private void confirm(String message, String callback) {
        if (webView == null) {
            return;
        }
        //android操作必须在主线程
        webView.post(() -> showConfirm(message, callback));
    }

    private void prompt(int type, String text, String callback) {
        if (webView == null) {
            return;
        }
        //android操作必须在主线程
        webView.post(() -> showPrompt(type, text, callback));
    }

    private void choose(String title, JSONArray options, String callback) {
        if (webView == null) {
            return;
        }
        //android操作必须在主线程
        webView.post(() -> showChoice(options, title, callback));
    }

    private void showLoading() {
        if (webView == null) {
            return;
        }
        // Unlike the modal variant, this only posts the event for the listener, with no dialog and
        // no message.
        webView.post(() -> notifyLoadingShown());
    }

    private void hideLoading() {
        if (webView == null) {
            return;
        }
        webView.post(() -> notifyLoadingHidden());
    }

    private void showModalLoading(String message, boolean cancelable, String callback) {
        if (webView == null) {
            return;
        }
        //android操作必须在主线程
        webView.post(() -> showLoadingDialog(message, cancelable, callback));
    }

    private void hideModalLoading() {
        if (webView == null) {
            return;
        }
        //android操作必须在主线程
        webView.post(this::dismissLoadingDialog);
    }
}
