/*
 * Carries page requests for the native top bar: show or hide, title and subtitle, title tabs or
 * options, background colour, foreground style and the menu. dispatch reads the JSON payload and
 * calls a setter that posts a listener call onto the WebView's UI thread, so the host applies each
 * change. The menu works differently: setMenuItems keeps the raw JSON in menuJson and only asks
 * the listener to invalidate the menu. populateMenu then parses that JSON into menu entries with
 * coloured text or font-glyph icons.
 */
package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.DimenResIds;
import org.syvarel.hybridx.PageBridge;
import org.syvarel.hybridx.text.TextDrawable;
import org.syvarel.hybridx.text.TypefaceCache;

/**
 * 标题栏管理
 */
public class TopBarManager extends BaseHandler {

    /**
     * Raw JSON array text from the last setMenuItems call, parsed again by each populateMenu call.
     * A payload without items stores an empty string, which populateMenu treats as no menu.
     */
    private String menuJson = null;

    /**
     * 构造函数
     *
     * @param activity 为了做一些系统控件，需要跟Activity打交道
     * @param webView  借助webView的post, 实现主线程操作
     * @param listener 回调Java的控制层
     */
    public TopBarManager(Activity activity, WebView webView, PageBridge.PageListener listener) {
        super(activity, webView, listener);
    }

    /**
     * Missing fields fall back to org.json defaults: animated is false, text fields are empty
     * strings, and index is 0. Absent tabs or options arrays come back as null and are passed on
     * to the listener as they are.
     */
    @Override
    public void dispatch(String action, JSONObject data) {
        if ("show".equals(action)) {
            if (data == null) {
                return;
            }
            this.show(data.optBoolean("animated"));
        } else if ("hide".equals(action)) {
            if (data == null) {
                return;
            }
            this.hide(data.optBoolean("animated"));
        } else if ("setTitle".equals(action)) {
            if (data == null) {
                return;
            }
            this.setTitle(data.optString("title"));
        } else if ("setTitles".equals(action)) {
            if (data == null) {
                return;
            }
            this.setTitles(data.optString("title"), data.optString("subTitle"));
        } else if ("setTitleTabs".equals(action)) {
            if (data == null) {
                return;
            }
            this.setTitleTabs(data.optJSONArray("tabs"), data.optInt("index", 0));
        } else if ("setTitleOptions".equals(action)) {
            if (data == null) {
                return;
            }
            this.setTitleOptions(data.optJSONArray("options"), data.optInt("index", 0));
        } else if ("setMenuItems".equals(action)) {
            if (data == null) {
                return;
            }
            this.setMenuItems(data.optString("items"));
        } else if ("setBackgroundColor".equals(action)) {
            if (data == null) {
                return;
            }
            this.setBackgroundColor(data.optString("color"));
        } else if ("setForegroundStyle".equals(action)) {
            if (data == null) {
                return;
            }
            this.setForegroundStyle(data.optString("style"));
        }
    }

    /**
     * Adds one item per array element to the given menu and does not clear it first. Each element
     * may carry id, mode, content, icon, color and name. A malformed string or a non-object
     * element throws JSONException, which is logged and stops the loop; items already added stay.
     */
    public void populateMenu(Menu menu){
        if (activity == null || menu == null || menuJson == null || menuJson.isEmpty()) {
            return;
        }

        try {
            JSONArray menuArray = new JSONArray(menuJson);
            for (int i = 0, len = menuArray.length(); i < len; i++) {
                JSONObject item = menuArray.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                int menuItemId = item.optInt("id");
                // mode defaults to 1, an always-visible action. Any other value places the item in
                // the overflow with its plain title.
                int mode = item.optInt("mode", 1);
                String title = item.optString("content");
                String icon = item.optString("icon");
                String colorStr = item.optString("color");
                String font = item.optString("name");

                MenuItem menuItem = menu.add(Menu.NONE, menuItemId, 0, title);
                int color;
                if (colorStr.isEmpty()) {
                    //不设置则从系统主题配置获取
                    TypedValue onPrimary = new TypedValue();
                    activity.getTheme().resolveAttribute(DimenResIds.menuIconColorAttr, onPrimary, true);
                    color = activity.getResources().getColor(onPrimary.resourceId);
                } else {
                    try {
                        color = Color.parseColor(colorStr);
                    } catch (Exception e) {
                        //容错，给一个默认值
                        Log.w("TopBarManager", "Invalid Color Value: " + colorStr);
                        // A string that Color.parseColor rejects, such as "red1", falls back to 0,
                        // the fully transparent ARGB value.
                        color = 0;
                    }
                }
                if (mode == 1) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Only action items without an icon get the colour as a span over their title.
                    // Overflow items are never coloured.
                    if (icon.isEmpty()) {
                        //设置文字颜色
                        SpannableStringBuilder builder = new SpannableStringBuilder(title);
                        builder.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        menuItem.setTitle(builder);
                    }
                } else {
                    //仅显示title
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }

                // An item with no icon, whose font is not in TypefaceCache, or whose icon is not a
                // valid hex code point shows its title only.
                if (icon.isEmpty()) {
                    continue;
                }
                //未指定字体名时使用默认的图标字体
                if (font.isEmpty()) {
                    font = "iconfont";
                }
                Typeface typeface = TypefaceCache.getInstance().get(font);

                if (typeface == null) {
                    continue;
                }
                try {
                    // icon holds a hex code point: "e600" parses to 0xE600 and becomes that single
                    // character, and values above 0xFFFF become a surrogate pair. Non-hex text, or
                    // a value past 0x10FFFF, throws an IllegalArgumentException subtype, and the
                    // item keeps its title.
                    int unicode = Integer.parseInt(icon, 16);
                    icon = new String(Character.toChars(unicode));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // The glyph is drawn at 22dp, centred, in the resolved colour and looked-up
                // typeface, and it becomes the item's icon.
                TextDrawable drawable = new TextDrawable(activity);
                drawable.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 22f);
                drawable.setTextColor(color);
                drawable.setAlignment(Layout.Alignment.ALIGN_CENTER);
                drawable.setTypeface(typeface);
                drawable.setText(icon);

                menuItem.setIcon(drawable);
            }
        } catch (JSONException e) {
            Log.e("TopBarManager", Log.getStackTraceString(e));
        }
    }

    /**
     * Nothing is answered synchronously; every action gets null here.
     */
    @Override
    public String dispatchSync(String action, JSONObject data) {
        //同dispatch, 不需要同步返回
        return null;
    }

    /**
     * Passes the subtitle straight to the listener; it is an empty string when the payload had no
     * subTitle.
     */
    private void applyTitle(String title, String subTitle) {
        //android操作必须在主线程
        if (listener != null) {
            listener.onTopBarSetTitle(title, subTitle);
        }
    }

    /**
     * Reuses the same listener call as applyTitle. A plain title arrives with a null subtitle,
     * where setTitles sends a string.
     */
    private void applyTitleOnly(String title) {
        //android操作必须在主线程
        if (listener != null) {
            listener.onTopBarSetTitle(title, null);
        }
    }

    private void applyHidden(boolean animated) {
        //android操作必须在主线程
        if (listener != null) {
            listener.onTopBarHide(animated);
        }
    }

    private void applyShown(boolean animated) {
        //android操作必须在主线程
        if (listener != null) {
            listener.onTopBarShow(animated);
        }
    }

    /**
     * Only tells the host that the menu changed. The items themselves come from menuJson when
     * populateMenu is called.
     */
    private void invalidateMenu() {
        if (listener != null) {
            listener.onTopBarMenuInvalidate();
        }
    }

    private void applyBackgroundColor(String color) {
        if (listener != null) {
            listener.onTopBarSetBackgroundColor(color);
        }
    }

    private void applyForegroundStyle(String color) {
        if (listener != null) {
            listener.onTopBarSetForegroundStyle(color);
        }
    }

    private void applyTitleOptions(JSONArray options, int index) {
        if (listener != null) {
            listener.onTopBarSetTitleOptions(options, index);
        }
    }

    private void applyTitleTabs(JSONArray options, int index) {
        if (listener != null) {
            listener.onTopBarSetTitleTabs(options, index);
        }
    }

    /**
     * Each setter is a no-op without a WebView. Otherwise it posts the matching apply method,
     * which keeps top-bar changes in the order the page sent them.
     */
    private void show(boolean animated) {
        if (webView != null) {
            webView.post(() -> applyShown(animated));
        }
    }

    private void hide(boolean animated) {
        if (webView != null) {
            webView.post(() -> applyHidden(animated));
        }
    }

    private void setMenuItems(String items) {
        if (webView != null) {
            // menuJson is written before the invalidation is posted, so the posted call already
            // sees the new items. With no WebView, nothing is stored.
            menuJson = items;
            webView.post(this::invalidateMenu);
        }
    }

    private void setTitle(String title) {
        if (webView != null) {
            webView.post(() -> applyTitleOnly(title));
        }
    }

    private void setTitles(String title, String subTitle) {
        if (webView != null) {
            webView.post(() -> applyTitle(title, subTitle));
        }
    }

    private void setTitleTabs(JSONArray options, int index) {
        if (webView != null) {
            webView.post(() -> applyTitleTabs(options, index));
        }
    }

    private void setTitleOptions(JSONArray options, int index) {
        if (webView != null) {
            webView.post(() -> applyTitleOptions(options, index));
        }
    }

    private void setBackgroundColor(String color) {
        if (webView != null) {
            webView.post(() -> applyBackgroundColor(color));
        }
    }

    private void setForegroundStyle(String color) {
        if (webView != null) {
            webView.post(() -> applyForegroundStyle(color));
        }
    }
}
