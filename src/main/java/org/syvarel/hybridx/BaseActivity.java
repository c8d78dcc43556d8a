/*
 * Reads page settings for a screen and turns them into theme, status-bar, navigation-bar,
 * orientation and fullscreen state. Settings come from the launching intent's "uri" and "options"
 * extras first, then from the app's and the activity's manifest meta-data. onCreate fills the
 * protected fields, then calls setOrientation, setFullscreen and applyStatusBarStyle in that
 * order, so later calls can overwrite system UI flags set by earlier ones. Subclasses read the
 * same fields and call applyStatusBarStyle again after changing them. A paused flag swallows back
 * and key presses while the screen is stopped or has saved its state.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.utils.ColorUtil;

@SuppressLint("SourceLockedOrientationActivity")
public class BaseActivity extends AppCompatActivity {
    // Constants
    private final static String TAG = "BaseActivity";

    /**
     * Set true by onSaveInstanceState and onStop, and false by onCreate, onStart and onResume.
     * While it is true, onBackPressed does nothing and onKeyDown consumes every key, so no
     * navigation runs after state has been saved.
     */
    private boolean paused = false;

    // Parameters
    protected String pageUri = null;
    /**
     * Raw JSON text from the "options" extra, parsed once in onCreate into the fields below.
     */
    protected String pageOptions = null;

    protected String title = null;
    protected String subTitle = null;

    /**
     * Compared case-insensitively with "hidden", "visible" and "dark". Any other value, including
     * empty or null, takes the default branch wherever these strings are checked.
     */
    protected String topBarVisibility = null;
    protected String statusBarVisibility = null;
    protected String topBarForegroundStyle = null;

    /**
     * Color.TRANSPARENT doubles as "not set": onCreate consults activity meta-data only for a
     * color still equal to it. An option that explicitly asks for transparent is therefore
     * replaced by the manifest value.
     */
    protected int topBarBackgroundColor = Color.TRANSPARENT;
    protected int naviBarBackgroundColor = Color.TRANSPARENT;
    /**
     * 1 means portrait, 2 landscape and 3 unspecified. The default 0 leaves the requested
     * orientation untouched.
     */
    protected int orientations = 0;

    /**
     * True when the intent carries neither "uri" nor "options". When options are present, their
     * "isMainPage" value (default false) decides instead.
     */
    protected boolean mainPage = false;
    protected boolean fullscreen = false;
    protected int pageBackgroundColor = Color.TRANSPARENT;
    protected boolean pageRefreshEnabled = false;
    protected boolean pageLoadMoreEnabled = false;
    protected boolean pageZoomDisabled = false;
    protected  String pageScrollBarVisibility = null;

    /**
     * Hook for subclasses to change the status-bar tint derived from the top-bar color. Here it
     * returns its input, so the status bar matches the top bar exactly.
     */
    protected int adjustStatusBarColor(int color) {
        return color;
    }

    @SuppressLint("InlinedApi")
    protected void applyStatusBarStyle() {
        // In fullscreen, the immersive flags set by setFullscreen must survive, and the
        // setSystemUiVisibility call at the end would replace them.
        if (fullscreen) {
            return;
        }
        Window window = getWindow();
        // Flags start from zero and are written as a whole set at the end, so any flag not added
        // here is cleared. Example: top bar "hidden", status bar visibility unset, style "dark",
        // API 26 and no navigation color give LAYOUT_FULLSCREEN, LIGHT_STATUS_BAR and
        // LIGHT_NAVIGATION_BAR over a transparent status bar.
        int systemUIFlags = 0;
        if ("hidden".equalsIgnoreCase(topBarVisibility)) {
            if (statusBarVisibility != null && !statusBarVisibility.isEmpty() && statusBarVisibility.equalsIgnoreCase("visible")) {
                // status bar stays visible without the top bar; its color is used unadjusted
                window.setStatusBarColor(topBarBackgroundColor);
            } else {
                // Lets page content extend under the status bar, which is made transparent so the
                // content shows through.
                systemUIFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        } else {
            int statusBarColor = adjustStatusBarColor(topBarBackgroundColor);
            window.setStatusBarColor(statusBarColor);
        }
        if ("dark".equalsIgnoreCase(topBarForegroundStyle)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                systemUIFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            // Light navigation icons are requested only when no explicit navigation-bar color was
            // set and the API level supports the flag.
            if (naviBarBackgroundColor == Color.TRANSPARENT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                systemUIFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        } else {
            // A light or unset foreground style gets a stable layout instead of light status
            // icons.
            systemUIFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (naviBarBackgroundColor == Color.TRANSPARENT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                systemUIFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(systemUIFlags);
    }

    protected void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Stores the flag first because applyStatusBarStyle checks it. Turning fullscreen off rebuilds
     * the normal status-bar flags rather than leaving them cleared.
     */
    protected void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreen) {
            // Hides both system bars in sticky immersive mode and lays content out beneath them.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                             | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                             | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                                             | View.SYSTEM_UI_FLAG_IMMERSIVE
                                                             | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            applyStatusBarStyle();
        }
    }

    // 1: portrait, 2: landscape, 3: unspecified
    protected void setOrientation(int orientation) {
        // Any other value, including the default 0, changes nothing.
        if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Landscape also hides the system bars and sets the window's FLAG_FULLSCREEN. In
            // onCreate, the setFullscreen call that follows replaces these visibility flags, but
            // the window flag remains.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                             View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                             View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                             View.SYSTEM_UI_FLAG_LOW_PROFILE |
                                                             View.SYSTEM_UI_FLAG_IMMERSIVE |
                                                             View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (orientation == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onBackPressed() {
        // While paused, a back press is dropped rather than deferred.
        if (paused) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        paused = false;
        Intent intent = getIntent();
        pageUri = intent.getStringExtra("uri");
        pageOptions = intent.getStringExtra("options");
        if (pageUri == null && pageOptions == null) {
            mainPage = true;
        }
        // optString returns an empty string for a missing key, which is why the meta-data
        // fallbacks below test isEmpty as well as null.
        if (pageOptions != null && !pageOptions.isEmpty()) {
            try {
                JSONObject options = new JSONObject(pageOptions);
                title = options.optString("title");
                subTitle = options.optString("subTitle");
                topBarVisibility = options.optString("topBarVisibility");
                statusBarVisibility = options.optString("statusBarVisibility");
                topBarForegroundStyle = options.optString("topBarForegroundStyle");
                topBarBackgroundColor = ColorUtil.parseColor(options.optString("topBarBackgroundColor"));
                naviBarBackgroundColor = ColorUtil.parseColor(options.optString("naviBarBackgroundColor"));
                orientations = options.optInt("orientations", 0);
                // Replaces the earlier main-page guess: a page launched with options is a main
                // page only if the options say so.
                mainPage = options.optBoolean("isMainPage", false);
                fullscreen = options.optBoolean("isFullscreen", false);
                pageBackgroundColor = ColorUtil.parseColor(options.optString("pageBackgroundColor"));
                pageRefreshEnabled = options.optBoolean("pageRefreshEnabled", false);
                pageLoadMoreEnabled = options.optBoolean("pageLoadMoreEnabled", false);
                pageZoomDisabled = options.optBoolean("pageZoomDisabled", false);
                pageScrollBarVisibility = options.optString("pageScrollBarVisibility");
            } catch (JSONException e) {
                // Invalid JSON makes the constructor throw before any field is assigned. Every
                // option then stays at its default, and the meta-data below fills in what it can.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo != null) {
            // The app-level "main-page" meta-data supplies the URI only when the intent gave none.
            if (appInfo.metaData != null && pageUri == null) {
                pageUri = appInfo.metaData.getString("main-page", null);
            }
        }
        ActivityInfo activityInfo = null;
        try {
            activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Activity meta-data fills only the settings the options left unset, meaning null, empty
        // or transparent.
        if (activityInfo != null && activityInfo.metaData != null) {
            if (topBarVisibility == null || topBarVisibility.isEmpty()) {
                topBarVisibility = activityInfo.metaData.getString("topbar-visibility", null);
            }
            if (statusBarVisibility == null || statusBarVisibility.isEmpty()) {
                statusBarVisibility = activityInfo.metaData.getString("statusbar-visibility", null);
            }
            if (topBarForegroundStyle == null || topBarForegroundStyle.isEmpty()) {
                topBarForegroundStyle = activityInfo.metaData.getString("topbar-foreground-style", null);
            }
            if (topBarBackgroundColor == Color.TRANSPARENT) {
                topBarBackgroundColor = ColorUtil.parseColor(activityInfo.metaData.getString("topbar-background-color", null));
            }
            if (naviBarBackgroundColor == Color.TRANSPARENT) {
                naviBarBackgroundColor = ColorUtil.parseColor(activityInfo.metaData.getString("navibar-background-color", null));
            }
            if (pageBackgroundColor == Color.TRANSPARENT) {
                pageBackgroundColor = ColorUtil.parseColor(activityInfo.metaData.getString("page-background-color", null));
            }
            // Meta-data can turn fullscreen on but cannot turn it off.
            if (!fullscreen) {
                fullscreen = activityInfo.metaData.getBoolean("fullscreen", false);
            }
            if (pageScrollBarVisibility == null || pageScrollBarVisibility.isEmpty()) {
                pageScrollBarVisibility = activityInfo.metaData.getString("page-scrollbar-visibility", null);
            }
        }
        boolean topBarTitleIsDark = "dark".equalsIgnoreCase(topBarForegroundStyle);
        // The theme follows the resolved foreground style; "dark" selects the dark-foreground
        // theme.
        setTheme(topBarTitleIsDark ? StringResIds.hybridThemeDarkForeground : StringResIds.hybridTheme);
        // An unset top-bar color gives a black status bar.
        if (topBarBackgroundColor != Color.TRANSPARENT) {
            int statusBarColor = adjustStatusBarColor(topBarBackgroundColor);
            getWindow().setStatusBarColor(statusBarColor);
        } else {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        // Navigation-bar color priority: the explicit navigation color, then the top-bar color,
        // then black.
        if (naviBarBackgroundColor != Color.TRANSPARENT) {
            getWindow().setNavigationBarColor(naviBarBackgroundColor);
        } else if (topBarBackgroundColor != Color.TRANSPARENT) {
            getWindow().setNavigationBarColor(topBarBackgroundColor);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        // Order matters here. setFullscreen(false) calls applyStatusBarStyle, which overwrites the
        // flags setOrientation set. When fullscreen is true, the final applyStatusBarStyle returns
        // at once, so the immersive flags stay.
        setOrientation(orientations);
        setFullscreen(fullscreen);
        applyStatusBarStyle();
        Log.d(TAG, "BaseActivity.onCreate() isMainPage=" + mainPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() isMainPage=" + mainPage);
        // Only logs; nothing here ends the app when the main page is destroyed.
        if (mainPage) {
            Log.d(TAG, "MainPage Destroyed, App Exit...");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the key as handled, so nothing else receives it while paused.
        if (paused) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks the screen paused as soon as state is saved, which can happen before onStop.
        super.onSaveInstanceState(outState);
        paused = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }
}
