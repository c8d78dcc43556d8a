/*
 * Hosts a HybridView page below a toolbar and links the two in both directions. Lifecycle, back,
 * menu, permission, result and configuration events go to the view. The view calls back through
 * HybridView.Listener to change fullscreen, top-bar visibility, colors, title, title options or
 * tabs, and to go back. onCreate relies on BaseActivity having resolved the page fields, then
 * reuses a preloaded view from HybridX for a fresh main page or builds a new one. Back presses go
 * to the page first; the real back step runs only when the page answers with onPageBack.
 */
package org.syvarel.hybridx;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.syvarel.hybridx.utils.ColorUtil;
import org.syvarel.hybridx.views.OptionSpinner;
import org.syvarel.hybridx.views.TabBarView;

import pub.devrel.easypermissions.PermissionHelper;

public class HybridActivity extends BaseActivity implements HybridView.Listener {

    private final static String TAG = "HybridActivity";

    /**
     * Holds the activity weakly so a queued message does not keep a destroyed activity alive; a
     * cleared reference turns the message into a no-op. Only what == 100 is handled.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<HybridActivity> activityRef = null;

        ActivityHandler(HybridActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HybridActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (100 == msg.what) {
                activity.navigateBack();
            }
        }
    }

    // Members
    private boolean firstLaunch = true;

    private HybridView hybridView = null;
    /**
     * Created in onCreate on the main thread, so its messages run on that thread's looper.
     */
    private ActivityHandler handler = null;

    /**
     * Reads the current flags and removes only LAYOUT_HIDE_NAVIGATION, leaving the flags written
     * by applyStatusBarStyle intact.
     */
    private void clearLayoutFlag() {
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        visibility &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Calls BaseActivity.onBackPressed directly, skipping this class's override, which would hand
     * the press back to the page. The paused check there still applies.
     */
    private void navigateBack() {
        super.onBackPressed();
    }

    private void selectTopBarOption(int optionIndex) {
        if (hybridView != null) {
            hybridView.topBarOptionSelectChange(optionIndex);
        }
    }

    /**
     * Adds LAYOUT_HIDE_NAVIGATION to the current flags and removes it again 10 ms later on this
     * thread. The decor view therefore sees two visibility changes and ends with that bit cleared.
     */
    private void scheduleLayoutFlagReset() {
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(visibility);

        new Handler().postDelayed(this::clearLayoutFlag, 10);
    }

    private void selectTopBarTab(int tabIndex) {
        if (hybridView != null) {
            hybridView.topBarTabSelectChange(tabIndex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.format("onActivityResult(%d, %d)", requestCode, resultCode));
        // Results reach the page only while a view exists; after onDestroy they are dropped.
        if (hybridView != null) {
            hybridView.pageResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The page decides whether to go back and answers through onPageBack. Without a view,
        // pressing back does nothing.
        Log.d(TAG, "HybridActivity.onBackPressed()");
        if (hybridView != null) {
            hybridView.pageBackPress();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (hybridView != null) {
            // The page learns the new orientation before the superclass handles the change.
            hybridView.pageOrientationChange(newConfig.orientation);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // super.onCreate has already applied the theme and resolved every page field used below.
        setContentView(LayoutIds.activityLayoutId);
        handler = new ActivityHandler(this);

        Intent intent = getIntent();
        String params = intent.getStringExtra("params");

        // pageLayout
        RelativeLayout pageLayout = findViewById(IdRes.pageLayoutId);

        Toolbar toolbar = findViewById(IdRes.toolbarId);
        if (toolbar != null) {
            // A configured top-bar color paints the toolbar; otherwise the theme's toolbar
            // background stays.
            if (topBarBackgroundColor != Color.TRANSPARENT) {
                toolbar.setBackgroundColor(topBarBackgroundColor);
            }
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // Only non-main pages show the up button; its press arrives in onOptionsItemSelected
            // as android.R.id.home.
            actionBar.setHomeButtonEnabled(!mainPage);
            actionBar.setDisplayHomeAsUpEnabled(!mainPage);
            if (title != null) {
                actionBar.setTitle(title);
            }
            if (subTitle != null) {
                actionBar.setSubtitle(subTitle);
            }
            if ("hidden".equalsIgnoreCase(topBarVisibility)) {
                actionBar.hide();
            }
        }
        // Remote WebView debugging is turned on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The shared view is read and resetHybridView is called before any branch. The preloaded
        // view is used only for a main page created without saved state; in every other case it
        // gets pageDestroy.
        HybridView instanceHybridView = HybridX.sharedInstance().getHybridView();
        HybridX.sharedInstance().resetHybridView();
        if (mainPage) {
            if (savedInstanceState == null) {
                hybridView = instanceHybridView;
            } else {
                if (instanceHybridView != null) {
                    instanceHybridView.pageDestroy();
                }
            }
        } else {
            if (instanceHybridView != null) {
                instanceHybridView.pageDestroy();
            }
        }

        // hybridView
        if (hybridView == null) {
            // When there is no usable preloaded view, a new one is built; both paths receive the
            // same settings below.
            hybridView = new HybridView(this);
            Log.d(TAG, "No-Preload");
        }
        // Host, URI, params, appearance flags and listener are all set before load() is called.
        hybridView.setPageHost(this);
        hybridView.setPageUri(pageUri);
        hybridView.setPageParams(params);
        hybridView.setPageBackgroundColor(pageBackgroundColor);
        hybridView.setPageRefreshEnabled(pageRefreshEnabled);
        hybridView.setPageLoadMoreEnabled(pageLoadMoreEnabled);
        hybridView.setPageZoomDisabled(pageZoomDisabled);
        hybridView.setPageScrollBarVisibility(pageScrollBarVisibility);
        hybridView.setListener(this);
        hybridView.load();
        // A preloaded view may still belong to another parent, and Android refuses to add a view
        // that already has one, so it is detached first.
        ViewGroup parent = (ViewGroup) hybridView.getParent();
        if (parent != null) {
            parent.removeView(hybridView);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                   ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, IdRes.toolbarId);
        pageLayout.removeView(hybridView);
        // Index 1 places the page after the first existing child of pageLayout and requires at
        // least one child there. The BELOW rule keeps it under the toolbar.
        pageLayout.addView(hybridView, 1, layoutParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // The page is destroyed before super.onDestroy, and the field is nulled so later callbacks
        // skip it.
        if (hybridView != null) {
            hybridView.pageDestroy();
            hybridView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The up arrow is handled like a system back press and goes to the page first. Other item
        // ids go to the page, which built the menu in onPrepareOptionsMenu.
        if (itemId == android.R.id.home) {
            this.onBackPressed();
        } else {
            if (hybridView != null) {
                hybridView.topBarMenuItemSelect(itemId);
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPageBack() {
        // Posting instead of calling navigateBack directly lets the back step run after this page
        // callback has returned.
        Message message = new Message();
        message.what = 100;
        handler.sendMessage(message);
    }

    @Override
    public void onPageEvent(String eventName, String eventData) {
        Log.d(TAG, "onPageEvent() name=" + eventName + " data=" + eventData);
    }

    @Override
    public void onPageSetFullScreen(boolean fullScreen) {
        // Leaving fullscreen shows the action bar again only if the page's top bar is not meant to
        // stay hidden.
        setFullscreen(fullScreen);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (fullScreen) {
                actionBar.hide();
            } else if (!"hidden".equalsIgnoreCase(topBarVisibility)) {
                actionBar.show();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        // pageInactive pairs with pageActive in onResume. pageClose is added only when the
        // activity is finishing, not when it is merely covered.
        if (hybridView != null) {
            hybridView.pageInactive();
            if (this.isFinishing()) {
                hybridView.pageClose();
            }
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare, so its items reflect the page's
        // current state; onTopBarMenuInvalidate triggers this.
        menu.clear();
        if (hybridView != null) {
            hybridView.topBarMenuPrepare(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // When PermissionHelper returns true, the result stops there and neither the superclass
        // nor the page sees it.
        if (PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (hybridView != null) {
            hybridView.requestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        if (hybridView != null) {
            // The first resume follows load() in onCreate and is skipped. Later resumes, each
            // after an onPause, tell the page it is active again.
            if (!this.firstLaunch) {
                hybridView.pageActive();
            }
        }
        if (this.firstLaunch) {
            this.firstLaunch = false;
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        if (hybridView != null) {
            hybridView.pageStop();
        }
        super.onStop();
    }

    @Override
    public void onTopBarHide(boolean animated) {
        // Ignored in fullscreen or when the bar is already hidden, so repeated calls do nothing.
        // The state string changes before applyStatusBarStyle reads it.
        if (fullscreen) {
            return;
        }
        if ("hidden".equalsIgnoreCase(topBarVisibility)) {
            return;
        }
        topBarVisibility = "hidden";
        applyStatusBarStyle();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        this.scheduleLayoutFlagReset();
    }

    @Override
    public void onTopBarMenuInvalidate() {
        this.invalidateOptionsMenu();
    }

    @Override
    public void onTopBarSetBackgroundColor(String color) {
        // Ignored while the top bar is hidden, so a later onTopBarShow keeps the earlier color.
        if ("hidden".equalsIgnoreCase(topBarVisibility)) {
            return;
        }
        if (color == null || color.isEmpty()) {
            return;
        }
        topBarBackgroundColor = ColorUtil.parseColor(color);
        Toolbar toolbar = findViewById(IdRes.toolbarId);
        if (toolbar != null) {
            toolbar.setBackgroundColor(topBarBackgroundColor);
        }
        int statusBarColor = adjustStatusBarColor(topBarBackgroundColor);
        getWindow().setStatusBarColor(statusBarColor);
        // The navigation bar follows the top bar only when no explicit navigation-bar color was
        // configured, the same rule onCreate uses.
        if (naviBarBackgroundColor == Color.TRANSPARENT) {
            getWindow().setNavigationBarColor(topBarBackgroundColor);
        }
    }

    @Override
    public void onTopBarSetForegroundStyle(String style) {
        // A null or non-"dark" style takes the light branch for both the status icons and the
        // toolbar text.
        topBarForegroundStyle = style;
        applyStatusBarStyle();
        Toolbar toolbar = findViewById(IdRes.toolbarId);
        if (toolbar != null) {
            Resources resources = getResources();
            if ("dark".equalsIgnoreCase(style)) {
                toolbar.setTitleTextColor(resources.getColor(ColorRes.colorTitleDark));
                toolbar.setSubtitleTextColor(resources.getColor(ColorRes.colorSubtitleDark));
            } else {
                toolbar.setTitleTextColor(resources.getColor(ColorRes.colorTitleLight));
                toolbar.setSubtitleTextColor(resources.getColor(ColorRes.colorSubtitleLight));
            }
        }
    }

    @Override
    public void onTopBarSetTitle(String title, String subTitle) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // Removing the custom view drops any option spinner or tab bar, so the plain title shows.
        actionBar.setCustomView(null);
        actionBar.setTitle(title);
        actionBar.setSubtitle(subTitle);
    }

    @Override
    public void onTopBarSetTitleOptions(JSONArray options, int selectedIndex) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowCustomEnabled(true);
        // The old custom view is removed first, so an empty or null list leaves the bar with just
        // its title.
        actionBar.setCustomView(null);
        if (options == null || options.length() == 0) {
            return;
        }
        // spinner
        OptionSpinner spinner = new OptionSpinner(this);
        // Selection changes go to the page by index.
        spinner.setListener((option) -> {
            this.selectTopBarOption(option);
        });
        // adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, LayoutIds.spinnerItemLayoutId);
        for (int i = 0; i < options.length(); i++) {
            String title = options.optString(i);
            adapter.add(title);
        }
        spinner.setAdapter(adapter);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                         ViewGroup.LayoutParams.MATCH_PARENT,
                                                                         Gravity.CENTER);
        actionBar.setCustomView(spinner, layoutParams);
        spinner.setSelection(selectedIndex);
    }

    @Override
    public void onTopBarSetTitleTabs(JSONArray tabs, int selectedIndex) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(null);
        if (tabs == null || tabs.length() == 0) {
            return;
        }
        // TabBarView
        TabBarView tabBarView = new TabBarView(this);
        tabBarView.setListener((tab) -> {
            this.selectTopBarTab(tab);
        });
        for (int i = 0; i < tabs.length(); i++) {
            String tab = tabs.optString(i);
            TabBarView.TabItemView tabItemView = new TabBarView.TabItemView(this);
            tabItemView.setText(tab);
            tabBarView.addTab(tabItemView);
        }
        // The action bar's current height becomes the tab bar's minimum; before the first layout
        // this height can be 0.
        int height = actionBar.getHeight();
        tabBarView.setMinimumHeight(height);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                         ViewGroup.LayoutParams.MATCH_PARENT,
                                                                         Gravity.CENTER);
        actionBar.setCustomView(tabBarView, layoutParams);
        tabBarView.selectTab(selectedIndex);
    }

    @Override
    public void onTopBarShow(boolean animated) {
        if (fullscreen) {
            return;
        }
        // Acts only while the bar is hidden. Setting "visible" also makes applyStatusBarStyle take
        // the non-hidden branch with the adjusted top-bar color.
        if (!"hidden".equalsIgnoreCase(topBarVisibility)) {
            return;
        }
        topBarVisibility = "visible";
        applyStatusBarStyle();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        this.scheduleLayoutFlagReset();
    }

}
