/*
 * Holds one process-wide HybridX that reads the app's manifest meta-data at startup to preload
 * fonts and open a main HybridView, configures the UpdateManager, and hands update results to
 * callers as plain maps. init stores the application context that enableUpdate and the font and
 * page loaders depend on, so init has to run first. Update checks go through UpdateManager and
 * return through notifyUpdateCheckResult, which turns each UpdateInfo into a map before calling
 * the Listener.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.syvarel.hybridx.text.TypefaceCache;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.UpdateInfo;

public class HybridX {

    public interface Listener {
        /**
         * 更新检查结果监听器接口。
         * 
         * @param hasUpdate 是否有可用的更新
         * @param updateInfo 更新详情，可能为null
         * @param lastUpdateInfo 上一次的更新信息，可能为null
         */
        void onUpdateCheckResult(boolean hasUpdate, Map<String, Object> updateInfo, Map<String, Object> lastUpdateInfo);
    }

    /** For params in page. */
    public static final class Params {
        private Params() {}

        public static final String PAGE_URI = "uri";
        public static final String PAGE_OPTIONS = "options";
        public static final String PAGE_PARAMS = "params";
    }

    public static final class Update {
        private Update() {}

        public static final String EXTRA_VERSION_NAME = "versionName";
    }

    /**
     * The JVM initialises this holder class lazily and only once, so the singleton is created on
     * the first sharedInstance call without explicit locking. The lint suppression covers the
     * instance keeping the Context that init stores.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final HybridX instance = new HybridX();
    }

    /**
     * Application context stored by init and null until then; enableUpdate and both loaders read
     * it.
     */
    private Context context;
    /**
     * Set only by loadMainPage when the manifest names a main page, and cleared by
     * resetHybridView.
     */
    private HybridView hybridView = null;
    private boolean sslCertificateCheck = true;
    private WebRequestListener webRequestListener;

    private HybridX() {
    }

    public static HybridX sharedInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 内部用，返回APP的主要HybridView对象。
     */
    HybridView getHybridView() {
        return this.hybridView;
    }

    /**
     * 检查更新.
     */
    public synchronized void checkUpdate(Listener listener) {
        // The lambda adapts UpdateManager's UpdateInfo callback to the public Listener, which
        // receives maps instead of model objects.
        UpdateManager.getInstance().checkUpdate((hasUpdate, updateInfo, lastUpdateInfo) -> notifyUpdateCheckResult(listener, hasUpdate, updateInfo, lastUpdateInfo));
    }

    /** 清除内部的HybridView */
    void resetHybridView() {
        this.hybridView = null;
    }

    /**
     * 是否进行证书检查。此项默认开启。
     *
     * @param sslCertificateCheck 是否检查证书
     */
    public void enableSSLCertificateCheck(boolean sslCertificateCheck) {
        this.sslCertificateCheck = sslCertificateCheck;
    }

    /**
     * 启用更新,并指定baseUrl、appKey和appSecret.
     *
     * @param baseUrl 基础地址
     * @param appKey appKey
     * @param appSecret appSecret
     */
    public synchronized void enableUpdate(String baseUrl, String appKey, String appSecret) {
        enableUpdate(baseUrl, appKey, appSecret, true);
    }

    /**
     * 启用更新，可指定是否自动检查更新。
     *
     * @param baseUrl 基础地址
     * @param appKey appKey
     * @param appSecret appSecret
     * @param autoCheck 是否自动检查更新
     */
    public synchronized void enableUpdate(String baseUrl, String appKey, String appSecret, boolean autoCheck) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("baseUrl cannot be null or empty.");
        }
        if (appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("appKey cannot be null or empty.");
        }
        if (appSecret == null || appSecret.isEmpty()) {
            throw new IllegalArgumentException("appSecret cannot be null or empty.");
        }

        String apiUrl = baseUrl.endsWith("/") ?
                baseUrl + "api" : baseUrl + "/api";

        UpdateManager updateManager = UpdateManager.getInstance();
        // Passes the field context, which stays null if init has not been called yet.
        updateManager.init(context, apiUrl, appKey, appSecret, autoCheck);
    }

    /**
     * 获取请求监听器对象。
     *
     * @return 请求监听器对象
     */
    public WebRequestListener getListener() {
        return webRequestListener;
    }

    /**
     * 初始化。 建议在 Application 中调用此方法。
     *
     * @param application App级的 application 对象。
     */
    public synchronized void init(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("Application cannot be null.");
        }

        // The callbacks are registered before the meta-data is read, so they are already in place
        // when the main page view is created.
        application.registerActivityLifecycleCallbacks(new HybridLifecycleCallbacks());
        context = application.getApplicationContext();

        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is needed for appInfo.metaData to be filled; if the lookup fails,
            // appInfo stays null and both loaders return without doing anything.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("HybridX", "", e);
        }

        loadFonts(appInfo);

        loadMainPage(appInfo);
    }

    /**
     * 是否进行证书检查，此项默认开启。
     */
    public boolean isCheckSSLCertificate() {
        return sslCertificateCheck;
    }

    private void loadFonts(ApplicationInfo appInfo) {
        if (appInfo == null || appInfo.metaData == null) return;

        // Load fonts from manifest.
        String f = appInfo.metaData.getString("load-fonts", null);
        if (f != null && !f.isEmpty()) {

            // With "load-fonts" set to "A|B", the keys A and B are looked up in meta-data, and
            // empty parts such as those in "A||B" are skipped. The value under each key is an
            // asset path.
            String[] fontNames = f.split("\\|");
            for (String fontName : fontNames) {
                if (fontName == null || fontName.isEmpty()) continue;

                f = appInfo.metaData.getString(fontName);
                if (f == null || f.isEmpty()) continue;

                Typeface typeface = null;
                try {
                    // For example, if key A maps to "fonts/a.ttf", the asset "www/fonts/a.ttf" is
                    // loaded and cached under the name "A". A failure is logged and skips only
                    // that font.
                    typeface = Typeface.createFromAsset(context.getAssets(), "www/" + f);
                } catch (Exception ex) {
                    Log.e("HybridX", Log.getStackTraceString(ex));
                }
                if (typeface != null) {
                    TypefaceCache.getInstance().put(fontName, typeface);
                }
            }
        }
    }

    private static void notifyUpdateCheckResult(Listener listener
            , boolean hasUpdate, UpdateInfo updateInfo, UpdateInfo lastUpdateInfo) {
        // With a null listener the result is silently dropped.
        if (listener != null) {
            Map<String, Object> ui = null;
            // Each map is built only for a non-null info, so a null UpdateInfo reaches the
            // listener as a null map, as the interface documents. Both maps use the same five
            // keys.
            if (updateInfo != null) {
                ui = new HashMap<>();
                ui.put("name", updateInfo.getName());
                ui.put("mode", updateInfo.getMode());
                ui.put("mainCode", updateInfo.getMainCode());
                ui.put("subCode", updateInfo.getSubCode());
                ui.put("desc", updateInfo.getDesc());
            }
            Map<String, Object> lastUi = null;
            if (lastUpdateInfo != null) {
                lastUi = new HashMap<>();
                lastUi.put("name", lastUpdateInfo.getName());
                lastUi.put("mode", lastUpdateInfo.getMode());
                lastUi.put("mainCode", lastUpdateInfo.getMainCode());
                lastUi.put("subCode", lastUpdateInfo.getSubCode());
                lastUi.put("desc", lastUpdateInfo.getDesc());
            }
            listener.onUpdateCheckResult(hasUpdate, ui, lastUi);
        }
    }

    private void loadMainPage(ApplicationInfo appInfo) {
        if (appInfo == null || appInfo.metaData == null) return;

        // Start main page.
        String f = appInfo.metaData.getString("main-page", null);
        if (f != null && !f.isEmpty()) {
            // The view is built with the application context instead of an Activity, and it is
            // given the manifest's "main-page" value as its page URI.
            this.hybridView = new HybridView(context);
            this.hybridView.setPageUri(f);
            this.hybridView.reloadIfUrlSet();
        }
    }

    /**
     * This is a plain assignment with no locking, and getListener returns whatever was stored
     * last, which may be null.
     */
    public void setWebRequestListener(WebRequestListener webRequestListener) {
        this.webRequestListener = webRequestListener;
    }
}
