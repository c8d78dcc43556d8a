/*
 * Runs a launch screen that holds the app until the usage policy is accepted, can warn about
 * rooted or emulator devices, then starts setup work in parallel and finally opens the hybrid main
 * page. The first resume schedules the policy check. Agreement leads to startFlow, which sends the
 * ad request, the market-address request and, when enabled, the SSL certificate request, then
 * shows a guide page or a cached ad image. The market-address and certificate callbacks count down
 * initLatch, and launchMainPage waits on it before building the version-info JSON and page URI for
 * FmHybridActivity. Ad responses are saved to shared preferences and preloaded so loadAdImage can
 * show them with a countdown, while subclasses adjust the flow through the protected hooks.
 */
package com.talsaza.femas.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.socket.FileUtil2;
import app.core.common.base.LayoutIds;
import app.socket.Md5Util;
import app.core.common.base.ViewIds;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.talsaza.femas.common.api.BusinessApi;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.bean.FmAppVersionInfo;
import com.talsaza.femas.common.bean.FmCertificateData;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.interfaces.IFmPolicyRuleListener;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.net.HeaderInterceptor;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;
import com.talsaza.femas.common.view.dialog.PolicyDialog;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridX;

import retrofit2.Call;

/**
 * HybridApp 启动页
 */
public abstract class FmSplashActivity extends FmBaseActivity implements IFemasInitListener, IFmPolicyRuleListener {

    private static final String TAG = FmSplashActivity.class.getSimpleName();

    protected static final long DELAY_MILLIS_SHORT = 500;
    protected static final long DELAY_MILLIS_LONG = 1000;
    /**
     * Request code for the account page started from this screen; onActivityResult also accepts it
     * as a result code, and either match just finishes this page.
     */
    protected static final int REQUEST_CODE_FROM_SPLASH = 2333;

    /**
     * Version name read in onCreate and compared with the stored femas_app_version to detect the
     * first launch of a version.
     */
    protected String mCurAppVersionName;

    private TextView titleView;
    private ViewGroup adContainer;
    private ImageView adImageView;
    private TextView countdownView;

    /**
     * Seconds left on the ad countdown; set by startCountdown and decremented by countdownRunnable
     * on the main thread.
     */
    private int countdownSeconds;

    /**
     * Main-thread handler, created only when onCreate runs to the end; the delayed policy check,
     * countdown ticks and main-page launches are all posted through it, so countdownRunnable can
     * be cancelled with removeCallbacks.
     */
    protected Handler mHandler;

    /**
     * Market address configuration delivered by onMarketUrlCallBack; it is still null in
     * launchMainPage if the latch timed out before the callback.
     */
    private LinkConfig linkConfig;
    /**
     * True from onCreate until the first scheduled policy check runs, so repeated resumes start
     * the check only once.
     */
    private boolean pendingPolicyCheck;
    /**
     * Counts the setup steps launchMainPage waits for: one (market address) by default, replaced
     * with a latch of two in startFlow when certificate checking is on.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    @Override
    protected final boolean isFullScreen() {
        return true;
    }

    @Override
    protected final boolean isKeepScreenOn() {
        return true;
    }

    @Override
    protected final int setContentView() {
        return LayoutIds.splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        int uiOptions = window.getDecorView().getSystemUiVisibility();
        // Adds sticky immersive mode and a hidden navigation bar to the existing flags instead of
        // replacing them.
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.getDecorView().setSystemUiVisibility(uiOptions);

        // 是否显示界面加载图片
        if (!isShowWindowImage()) {
            ImageView ivWindow = findViewById(ViewIds.windowImage);
            ivWindow.setVisibility(View.GONE);
        }

        // 判断是否从启动页页入口启动的APP
        if (isShouldFinishActivity()) {
            // 判断是否需要通过本页跳转到其他页面,如通过打开网页进入APP的页面
            if (!isStartActivityFromSplash()) {
                finish();
            }
            // Returns before the views and handler are set up; pendingPolicyCheck stays false, so
            // onResume posts nothing on this page.
            return;
        }

        titleView = findViewById(ViewIds.message);
        adContainer = findViewById(ViewIds.adContainer);
        adImageView = findViewById(ViewIds.adImage);
        countdownView = findViewById(ViewIds.countdown);

        mHandler = new Handler(Looper.getMainLooper());
        mCurAppVersionName = FmSystemInfoUtil.getVersionName(this);
        pendingPolicyCheck = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 首次回到前台时延迟检查协议
        if (pendingPolicyCheck) {
            // Runs resumePolicyCheck after 1000 ms, which waits another 500 ms, so the policy
            // check starts about 1.5 s after the first resume. pendingPolicyCheck is false
            // whenever onCreate returned early, so the unset handler is never touched here.
            mHandler.postDelayed(this::resumePolicyCheck, DELAY_MILLIS_LONG);
        }
    }

    /**
     * Reached from the policy dialog, or directly from checkPolicyOrShowDialog when the policy was
     * already accepted. A refusal finishes the page and kills the app. Acceptance shows the risk
     * dialog when root checks are enabled, root or an emulator is detected and the warning has not
     * been confirmed before; otherwise startFlow runs at once.
     */
    @Override
    public void onPolicyRuleCallBack(boolean agree) {
        if (!agree) {// 不同意用户协议时,退出程序
            finish();
            FemasBaseApi.getInstance().killApp();
        } else {
            // 是否检测设备是否Root
            if (isCheckDeviceRooted()) {
                // 是否读取过设备Root提示
                boolean isReadRootTips = sharedPreferences.getBoolean("isReadRootTips", false);

                boolean isRooted = FmSystemInfoUtil.isDeviceRooted();
                boolean isSimulator = FmSystemInfoUtil.isMonitor(this);

                if ((isRooted || isSimulator) && !isReadRootTips) {
                    // Both dialog outcomes call startFlow, so the flow continues either way; only
                    // confirming records that the warning was read.
                    runOnUiThread(() -> showRiskDialog(isRooted));
                } else {
                    startFlow();
                }
            } else {
                startFlow();
            }
        }
    }

    /**
     * Stores the market configuration for launchMainPage and releases one latch count.
     */
    @Override
    public void onMarketUrlCallBack(LinkConfig config) {
        linkConfig = config;

        // 获取交易地址配置结束后认为初始化结束
        initLatch.countDown();
    }

    /**
     * Handles returns from the account page (2333), the user guide (request code 1) and ad pages
     * (request code 2). Only the account page case finishes directly; otherwise the main page is
     * opened unless the app is already running, in which case this page just finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 从本页跳转的页面返回时,直接结束本页
        if (requestCode == REQUEST_CODE_FROM_SPLASH || resultCode == REQUEST_CODE_FROM_SPLASH) {
            finish();
            return;
        }

        if (FmSystemInfoUtil.isAppAlreadyRunning(this)) {
            finish();
        } else {
            launchMainPage();
        }
    }

    /**
     * 当新版本,执行的操作
     */
    protected void doNewVersionOption() {
    }

    /**
     * 是否启动引导页
     */
    protected boolean isNeedLaunchUserGuidePage() {
        // By default the guide page is shown on the first launch of each version name.
        return isNewVersionName();
    }

    /**
     * 是否为当前版本的第一次启动
     */
    protected final boolean isNewVersionName() {
        // The empty default means a fresh install always counts as a new version.
        String preVersionName = sharedPreferences.getString("femas_app_version", "");
        return !preVersionName.equals(mCurAppVersionName);
    }

    /**
     * 启动主页面
     */
    protected final void launchMainPage() {
        // 等待初始化结束
        try {
            // Blocks up to 3 s for the setup callbacks; the await result is ignored, so after a
            // timeout the page opens with whatever linkConfig holds, possibly null.
            initLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        boolean isNewVersion = isNewVersionName();
        // The new version name is saved before doNewVersionOption, so isNewVersionName returns
        // false from here on, while isNewVersion keeps the earlier answer for isFirstInstall.
        if (isNewVersion) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("femas_app_version", mCurAppVersionName);
            editor.apply();

            doNewVersionOption();
        }

        int versionCode = FmSystemInfoUtil.getVersionCode(this);
        FmAppVersionInfo.Builder builder = new FmAppVersionInfo.Builder("android")
                .currentVersion(mCurAppVersionName)
                .currentReleaseTime("")
                .currentVersionNum(versionCode)
                .isFirstInstall(isNewVersion)
                .appName(FmSystemInfoUtil.getAppName(this));
        // Only the first link entry supplies the push, query, detail and warn addresses;
        // config_url is passed to the builder as is.
        if (linkConfig != null) {
            List<String> configUrl = linkConfig.getConfig_url();
            builder.ipConfig(configUrl);

            List<LinkConfig.LinkItem> linkList = linkConfig.getLink();
            if (linkList != null && !linkList.isEmpty()) {
                LinkConfig.LinkItem linkItem = linkList.get(0);

                builder.ipPush(linkItem.getIp_push())
                        .ipQuery(linkItem.getIp_query())
                        .ipDeail(linkItem.getIp_detail())
                        .ipWarn(linkItem.getIp_warn());
            }
        }

        // mPageUri from the base class defaults to index.html when empty.
        if (FmStringUtil.isNullOrEmpty(mPageUri)) {
            mPageUri = "index.html";
        }

        // Routes without html become hash routes of index.html: trade, /trade and #/trade all
        // become index.html#/trade.
        if (!mPageUri.contains("html")) {
            if (mPageUri.startsWith("/")) {
                mPageUri = "index.html#" + mPageUri;
            } else if (mPageUri.startsWith("#/")) {
                mPageUri = "index.html" + mPageUri;
            } else {
                mPageUri = "index.html#/" + mPageUri;
            }
        }

        // The second segment after splitting on # becomes indexPageName: index.html#/trade gives
        // /trade. A URI containing html but no # sets no page name.
        if (mPageUri.contains("#")) {
            String[] split = mPageUri.split("#");
            if (split.length > 1) {
                builder.indexPageName(split[1]);
            }
        }

        // The options JSON marks the target as the main page with a hidden top bar.
        Map<String, Object> optionMap = new HashMap<>();
        optionMap.put("isMainPage", Boolean.TRUE);
        optionMap.put("topBarVisibility", "hidden");

        launchHybridH5MainPage(mPageUri, builder, optionMap);
    }

    /**
     * Final step of every launch path: the version-info JSON is stored under two keys, then
     * FmHybridActivity is started with the uri, params and options extras. setFlags replaces any
     * earlier flags with CLEAR_TASK, and CLEAR_TOP is added for index.html URIs. finish runs in
     * finally, so this page closes even when startActivity throws.
     */
    protected void launchHybridH5MainPage(String uri, String params, String options) {
        // 保存版本信息
        FmStorageManager.save(this, "femas_version_info", params);
        FmStorageManager.save(this, "talsaza_version_info", params);

        Intent intent = new Intent(this, FmHybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        intent.putExtra("$IS_FEMAS_MAIN_PAGE", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            if (uri.startsWith("index.html")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }

    /**
     * Serializes the built FmAppVersionInfo to JSON and delegates to the string overload.
     */
    protected void launchHybridH5MainPage(String uri, FmAppVersionInfo.Builder builder, String options) {
        launchHybridH5MainPage(uri, FmGsonUtil.toJson(builder.build()), options);
    }

    /**
     * Serializes the option map to JSON; launchMainPage uses this overload.
     */
    protected void launchHybridH5MainPage(String uri, FmAppVersionInfo.Builder builder, Map optionMap) {
        launchHybridH5MainPage(uri, builder, FmGsonUtil.toJson(optionMap));
    }

    /**
     * 替换为对应应用的引导页
     */
    protected void launchUserGuidePage(int[] imgResIds) {
        // With no images the guide is skipped and the main page opens after 500 ms; startFlow
        // passes null, so this implementation then always takes this branch.
        if (imgResIds == null || imgResIds.length == 0) {
            mHandler.postDelayed(this::launchMainPage, DELAY_MILLIS_SHORT);
            return;
        }

        Intent in = new Intent(this, FmUserGuideActivity.class);
        in.putExtra("image_res_ids", imgResIds);
        try {
            // Request code 1 returns control to onActivityResult, which opens the main page when
            // the guide closes.
            startActivityForResult(in, 1);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the ad request asynchronously; failures are only logged, and a success hands the first
     * ad item to parseADResp, or null when the list is null or empty, which clears the saved ad.
     */
    protected void onADDownLoad(Call<FmAD> call) {
        FmFundRequest.enqueue(call, new FmFundCallBack<FmAD>() {
            @Override
            public void onFailure(Call<FmAD> call, Throwable error) {
                error.printStackTrace();
            }

            @Override
            public void onSuccess(Call<FmAD> call, FmAD data) {
                List<FmAD.AdItem> dataList = data.getData();
                FmAD.AdItem adItem = (dataList == null || dataList.isEmpty()) ? null : dataList.get(0);
                parseADResp(adItem);
            }
        });
    }

    /**
     * Runs once the policy is accepted and any risk warning is handled. SSL checking is switched
     * off and the use-native-http item removed until a certificate response turns checking back
     * on. The latch is widened to two before the certificate request so both it and the
     * market-address request must finish. The ad request is only built when a business module is
     * configured; otherwise null is passed.
     */
    private void startFlow() {
        FmBroadcastManager.send(this, "AGREE_APP_RULE", null);

        // 一级页面校验是否开启http层证书校验
        FmStorageManager.removeItem(this, "use-native-http");
        HybridX.sharedInstance().enableSSLCertificateCheck(false);

        if (isCheckSSLCertificate()) {
            initLatch = new CountDownLatch(2); // 证书校验作为额外的一个初始化过程
            querySSLCertificate(null, null);
        }

        String module = FemasBaseApi.getInstance().getBusinessModule();
        BusinessApi adApi = FmStringUtil.isNullOrEmpty(module) ? null
                : FmFundRequest.createApi(FemasBaseApi.getInstance().getBusinessHost(), BusinessApi.class);
        onADDownLoad(adApi == null ? null : adApi.getAllAdvertisement(module));
        // This activity is passed as the init listener, so its onMarketUrlCallBack releases the
        // latch.
        requestMarketUrl(null, null);

        // 是否从APP启动页页直接进入APP的页面,如通过打开网页进入APP
        if (isStartActivityFromSplash()) {
            // The account page has already been started; its result finishes this page in
            // onActivityResult, so no guide or ad is shown.
            return;
        }

        // 判断是否启动引导页,否则加载广告图
        if (isNeedLaunchUserGuidePage()) {
            launchUserGuidePage(null);
        } else {
            loadAdImage();
        }
    }

    /**
     * Confirming records isReadRootTips so the warning is not shown on later launches.
     */
    private void onRiskDialogConfirm(DialogInterface dialog, int i) {
        dialog.dismiss();
        startFlow();
        sharedPreferences.edit().putBoolean("isReadRootTips", true).apply();
    }

    /**
     * Cancelling continues the flow without recording it, so the warning appears again on the next
     * launch.
     */
    private void onRiskDialogCancel(DialogInterface dialog) {
        startFlow();
    }

    /**
     * Only errorCode "0" counts as success. An active SSL flag re-enables HybridX certificate
     * checking; the certificate version, the certificates joined with newlines and the host names
     * as a JSON array are stored for later requests. The latch is released whatever the outcome,
     * including failed or inactive responses.
     */
    private void handleCertificateData(FmCertificateData certificateData) {
        if ("0".equals(certificateData.getErrorCode())) {
            FmCertificateData.Data data = certificateData.getData();
            if (data != null && data.isSSLActive()) {
                HybridX.sharedInstance().enableSSLCertificateCheck(true);

                FmCertificateData.Certificate certificate = data.getCertificate();
                if (certificate != null) {
                    FmStorageManager.setItem(this, "use-native-http-version", certificate.getVersion());

                    List<FmCertificateData.Domain> domainList = certificate.getDomains();
                    StringBuilder cert = new StringBuilder();
                    List<String> domains = new ArrayList<>();
                    // Certificates and domains are collected in the same order, one certificate
                    // per line.
                    for (FmCertificateData.Domain domain : domainList) {
                        cert.append(domain.getCertificate()).append("\n");
                        domains.add(domain.getDomain());
                    }

                    FmStorageManager.save(this, "fm_ssl_certificate_list", cert.toString());
                    FmStorageManager.setItem(this, "fmSslCheckHost", FmGsonUtil.toJson(domains));
                }
            }
        }

        // 获取SSL证书配置结束后认为初始化结束
        initLatch.countDown();
    }

    private void setTitleText(String msg) {
        titleView.setText(msg);
    }

    /**
     * Picks the root message when isRooted is true, otherwise the emulator message; only the
     * confirm button is visible.
     */
    private void showRiskDialog(boolean isRooted) {
        FmConfirmDialog.Builder builder = new FmConfirmDialog.Builder<>(this)
                .setTitle("风险提示")
                .setContent(isRooted ? "当前设备运行环境可能存在root安全风险，请谨慎使用APP" : "当前设备运行环境可能是模拟器环境，请谨慎使用APP")
                .setPositiveButton("确定", this::onRiskDialogConfirm)
                .setNegativeButtonVisibility(View.GONE);

        FmConfirmDialog confirmDialog = builder.build();
        confirmDialog.setOnCancelListener(this::onRiskDialogCancel);
        confirmDialog.show();
    }

    /**
     * 弹出App使用协议/政策弹窗
     */
    private void checkPolicyOrShowDialog() {
        // An earlier acceptance skips the dialog; otherwise PolicyDialog reports the user's choice
        // back through onPolicyRuleCallBack.
        if (isPolicyRuleAccepted()) {
            // 已经同意协议, 进入下一流程, 第一次打开APP, 请求证书/行情地址操作
            onPolicyRuleCallBack(true);
        } else {
            showPolicyDialog();
        }
    }

    private void resumePolicyCheck() {
        // Runs once even if several resumes posted it; clearing the flag before posting the 500 ms
        // delayed check stops later posts from repeating it.
        if (!pendingPolicyCheck) {
            return;
        }
        pendingPolicyCheck = false;
        mHandler.postDelayed(this::runPolicyCheck, DELAY_MILLIS_SHORT);
    }

    /**
     * 是否同意APP使用协议/政策
     */
    private boolean isPolicyRuleAccepted() {
        return PolicyDialog.checkPolicyRule(this);
    }

    /**
     * 是否需要从本页继续切走
     */
    protected boolean isStartActivityFromSplash() {
        // 判断是否需要通过本页跳转到其他页面,如通过打开网页进入APP的页面
        if (!FmStringUtil.isNotEmpty(mPageUri) || !mPageUri.startsWith("openAccount")) {
            // Only URIs starting with openAccount are handled here; everything else returns false
            // and the normal flow continues.
            return false;
        }

        // The part after the first & becomes brokerId when no page params were supplied:
        // openAccount&B01 yields {"brokerId":"B01"}. Non-empty mPageParams take priority.
        String[] split = mPageUri.split("&");
        String params = mPageParams;
        if (FmStringUtil.isNullOrEmpty(params) && split.length > 1) {
            params = "{\"brokerId\":\"" + split[1] + "\"}";
        }

        try {
            // 通过浏览器进入 直接打开账号开户页面
            Intent hybridIntent = new Intent("com.talsaza.femas.open.action.OPEN_ACTIVITY");
            // 因为新的intent不能直接通过匹配, 所以添加了category键值
            hybridIntent.addCategory(getPackageName());
            hybridIntent.putExtra("params", params);
            hybridIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started for result with 2333 so its return finishes this page; a failed start
            // returns false and the caller carries on.
            startActivityForResult(hybridIntent, REQUEST_CODE_FROM_SPLASH);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判定是否需要结束此页面
     */
    private boolean isShouldFinishActivity() {
        // Only an accepted policy can end this page early: the app must already be running and the
        // launch intent must not set is_splash_page to false. A missing extra counts as a splash
        // launch, a null intent does not.
        boolean isAccept = isPolicyRuleAccepted();

        // 未同意协议, 不需要结束本页面,但是需要显示协议弹窗
        if (!isAccept) {
            return false;
        }

        Intent intent = getIntent();
        // 需要判断是否再次启动页面
        boolean isShouldFinish = FmSystemInfoUtil.isAppAlreadyRunning(this) && (intent != null && intent.getBooleanExtra("is_splash_page", true));
        Log.d(TAG, "isShouldFinishActivity: " + isShouldFinish);
        return isShouldFinish;
    }

    private void runPolicyCheck() {
        checkPolicyOrShowDialog();
    }

    private void loadAdImage() {
        // Shows the ad URL saved by parseADResp. The value is read when this runs, and since the
        // ad request is asynchronous it may come from an earlier response.
        String adUrl = sharedPreferences.getString("femasAdUrl", "");

        if (FmStringUtil.isNullOrEmpty(adUrl)) {
            // With no saved ad the main page opens after 1000 ms.
            mHandler.postDelayed(this::launchMainPage, DELAY_MILLIS_LONG);
            return;
        } else {
            // 判断Activity是否Destroy
            if (isDestroyed() || isFinishing()) {
                // A destroyed or finishing page returns without loading and without scheduling the
                // main page.
                return;
            }
        }

        // 创建一个超时为3秒的OkHttpClient对象。
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .build();

        // 使用OkHttpUrlLoader工厂进行网络请求加载
        OkHttpUrlLoader.Factory factory = new OkHttpUrlLoader.Factory(okHttpClient);

        // 将OkHttpUrlLoader工厂注册到Glide中去。
        Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class, factory);

        // Glide's URL loader was just replaced by a 3 s OkHttp client on the shared Glide
        // instance; the bitmap goes to adImageTarget, which shows it and starts the countdown.
        Glide.with(this)
                .asBitmap()
                .load(adUrl)
                .listener(new RequestListener<Bitmap>() {
                    // Returning true marks the failure as handled, so the target is not notified;
                    // the main page opens after 500 ms instead.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Log.d(TAG, "onLoadFailed: ");
                        mHandler.postDelayed(this::launchAfterFailure, DELAY_MILLIS_SHORT);
                        return true;
                    }

                    private void launchAfterFailure() {
                        launchMainPage();
                    }

                    // Returning false lets Glide deliver the bitmap to adImageTarget.
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE) // 设置磁盘缓存
                .timeout(3 * 1000)
                .into(adImageTarget);
    }

    /**
     * 倒计时
     */
    private void startCountdown() {
        // Removes any pending tick so a restart never runs two countdowns; the duration defaults
        // to 3 s when none is saved.
        mHandler.removeCallbacks(countdownRunnable);
        countdownSeconds = sharedPreferences.getInt("femasAdDuration", 3);
        countdownView.setText(countdownSeconds + "");
        // The first tick comes after 1500 ms, then one per second: with 3 the label shows 3, then
        // 2 at 1.5 s, 1 at 2.5 s, and the main page opens at 3.5 s.
        mHandler.postDelayed(countdownRunnable, DELAY_MILLIS_LONG + DELAY_MILLIS_SHORT);
    }

    /**
     * Each tick decrements the count and reposts itself; skip and handled ad clicks remove it.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            --countdownSeconds;
            if (countdownSeconds <= 0) {
                launchMainPage();
            } else {
                countdownView.setText(countdownSeconds + "");
                mHandler.postDelayed(this, DELAY_MILLIS_LONG);
            }
        }
    };

    protected void updateMsgView(String str) {
        // Posts to the UI thread so callers on background threads can update the message view.
        runOnUiThread(() -> setTitleText(str));
    }

    /**
     * Subclasses return true to fetch SSL certificates in startFlow.
     */
    protected boolean isCheckSSLCertificate() {
        return false;
    }

    /**
     * Subclasses return true to enable the root and emulator warning.
     */
    protected boolean isCheckDeviceRooted() {
        return false;
    }

    /**
     * 是否显示加载图片
     *
     * @return true显示  false不显示
     */
    protected boolean isShowWindowImage() {
        return true;
    }

    protected void requestMarketUrl(String marketUrl, IFemasInitListener listener) {
        // startFlow passes nulls here; this activity is always given as the init listener.
        FemasBaseApi.getInstance().requestMarketUrl(marketUrl, this, listener);
    }

    protected void showPolicyDialog() {
        // The activity is both the context and the policy listener, so the user's choice returns
        // to onPolicyRuleCallBack.
        PolicyDialog.show(this, this);
    }

    protected final <T extends FmAD.AdItem> void parseADResp(T adItem) {
        // Normalizes the ad item so id and eventId, and picUrl and adPic, hold the same value,
        // preferring id and picUrl. A null item or an empty picture URL clears femasAdUrl so no ad
        // is shown.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (adItem == null) {
            editor.remove("femasAdUrl").apply();
            return;
        }

        String adId = adItem.getId();
        if (FmStringUtil.isNullOrEmpty(adId)) {
            adId = adItem.getEventId();
        }

        String picUrl = adItem.getPicUrl();
        if (FmStringUtil.isNullOrEmpty(picUrl)) {
            picUrl = adItem.getAdPic();
        }

        adItem.setId(adId);
        adItem.setEventId(adId);
        adItem.setPicUrl(picUrl);
        adItem.setAdPic(picUrl);

        if (FmStringUtil.isNullOrEmpty(picUrl)) {
            editor.remove("femasAdUrl").apply();
            return;
        }

        editor.putString("femasAdUrl", picUrl);

        String isLink = adItem.getIsLink();
        // The link is kept unless isLink is exactly "0"; an empty isLink also keeps it. When not
        // kept, femasAdInfo is removed so ad clicks do nothing.
        boolean keepLink = FmStringUtil.isNullOrEmpty(isLink) || !"0".equals(isLink);
        if (keepLink) {
            String link = adItem.getLink();
            if (FmStringUtil.isNotEmpty(link)) {
                // An id is appended only when the link has no query: page.html with id 7 becomes
                // page.html?id=7, while page.html?a=1 stays unchanged.
                if (FmStringUtil.isNotEmpty(adId) && !link.contains("?")) {
                    link += "?id=" + adId;
                }
                adItem.setLink(link);
            }
            editor.putString("femasAdInfo", FmGsonUtil.toJson(adItem));
        } else {
            editor.remove("femasAdInfo");
        }

        // A positive duration is saved for startCountdown; zero or negative falls back to its 3 s
        // default.
        int durationSec = adItem.getDuration();
        if (durationSec > 0) {
            editor.putInt("femasAdDuration", durationSec);
        } else {
            editor.remove("femasAdDuration");
        }
        editor.apply();

        // 检查Activity是否结束
        if (isDestroyed() || isFinishing()) {
            // Preferences are already written before this check, so a closing page still keeps the
            // ad for loadAdImage.
            return;
        }

        // 创建一个超时为3秒的OkHttpClient对象。
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .build();

        // 使用OkHttpUrlLoader工厂进行网络请求加载
        OkHttpUrlLoader.Factory factory = new OkHttpUrlLoader.Factory(okHttpClient);

        // 将OkHttpUrlLoader工厂注册到Glide中去。
        Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class, factory);

        // Preloads into the disk cache with the same RESOURCE strategy as loadAdImage, so a later
        // display of this URL can use the cached bitmap; both listeners only log.
        Glide.with(this)
                .asBitmap()
                .load(picUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Log.d(TAG, "onPreLoadFailed: ");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        Log.d(TAG, "onResourceReady: ");
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE) // 设置磁盘缓存
                .timeout(3 * 1000)
                .preload();
    }

    /**
     * Builds signed headers: app version code, channel, a nonce derived from the current time, the
     * timestamp, and an MD5 sign of nonce, timestamp and a fixed salt. If hashing fails the sign
     * header is empty. An empty host or module falls back to the FemasBaseApi values.
     */
    protected void querySSLCertificate(String host, String module) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("user-app-version-num", String.valueOf(FmSystemInfoUtil.getVersionCode(this)));
        headers.put("user-apk-channel", FmSystemInfoUtil.getApkChannel(this));

        // 时间戳
        long timestamp = System.currentTimeMillis();
        String nonce = FmStringUtil.generateNonce(timestamp);

        String sign = "";
        try {
            sign = Md5Util.md5(nonce + timestamp + "SIGN_SALT_PLACEHOLDER");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        headers.put("nonce", nonce);
        headers.put("timestamp", String.valueOf(timestamp));
        headers.put("sign", sign);

        HeaderInterceptor interceptor = new HeaderInterceptor(headers);

        if (FmStringUtil.isNullOrEmpty(host)) {
            host = FemasBaseApi.getInstance().getBusinessHost();
        }
        if (FmStringUtil.isNullOrEmpty(module)) {
            module = FemasBaseApi.getInstance().getBusinessModule();
        }

        BusinessApi businessApi = FmFundRequest.createApi(host, BusinessApi.class, interceptor);
        // Both early exits release the latch so launchMainPage does not wait on a request that
        // never runs.
        if (businessApi == null) {
            // 接口创建失败时,直接结束此初始化过程
            initLatch.countDown();
            return;
        }

        if (FmStringUtil.isNullOrEmpty(module)) {
            // 如果模块名称不存在，认为当前HybridX APP不需要SSL证书，此次为无效请求
            initLatch.countDown();
            return;
        }

        int version = (int) FmStorageManager.getItem(this, "use-native-http-version", -1);
        String sslCertStr = FmStorageManager.read(this, "fm_ssl_certificate_list");
        String sslCheckHost = (String) FmStorageManager.getItem(this, "fmSslCheckHost", "");
        // The stored version is sent only with complete cached data; otherwise -1 is sent.
        if (FmStringUtil.isNullOrEmpty(sslCertStr) || FmStringUtil.isNullOrEmpty(sslCheckHost)) {
            version = -1;
        }

        FmFundRequest.enqueue(businessApi.getSSLCertificate(module, version), new FmFundCallBack<FmCertificateData>() {
            // On failure a response bundled in assets is parsed and handled instead; if it cannot
            // be parsed, the latch is not released here and launchMainPage relies on its 3 s
            // timeout.
            @Override
            public void onFailure(Call<FmCertificateData> call, Throwable error) {
                String data = FileUtil2.readAssetText(FmSplashActivity.this, "fm_ssl_certificate_response.txt");
                FmCertificateData certificateData = FmGsonUtil.fromJson(data, FmCertificateData.class);
                if (certificateData != null) {
                    handleCertificateData(certificateData);
                }
            }

            @Override
            public void onSuccess(Call<FmCertificateData> call, FmCertificateData data) {
                handleCertificateData(data);
            }
        });
    }

    /**
     * 点击广告图片
     */
    public void onAdClick(View view) {
        // isFastOperate blocks repeated taps. The saved ad JSON is read back;
        // onAdImageClick(String) gets the link, or the eventId when there is no link. If that is
        // not handled and a link exists, the JSON overload decides. A handled click stops the
        // countdown, so the main page opens when the ad page returns through onActivityResult.
        if (FmSystemInfoUtil.isFastOperate()) {
            return;
        }
        String adItemStr = sharedPreferences.getString("femasAdInfo", "");
        FmAD.AdItem adItem = FmGsonUtil.fromJson(adItemStr, FmAD.AdItem.class);
        if (adItem == null) {
            return;
        }
        String link = adItem.getLink();
        String id = adItem.getEventId();
        boolean handle = false;
        if (FmStringUtil.isNotEmpty(link)) {
            handle = onAdImageClick(link);
        } else if (FmStringUtil.isNotEmpty(id)) {
            handle = onAdImageClick(id);
        }

        if (!handle && FmStringUtil.isNotEmpty(link)) {
            handle = onAdImageClick(link, FmGsonUtil.fromJson(adItemStr));
        }

        if (handle) {
            mHandler.removeCallbacks(countdownRunnable);
        }
    }

    public void onSkipClick(View view) {
        if (FmSystemInfoUtil.isFastOperate()) {
            return;
        }
        // Cancels the countdown before opening the main page so the tick cannot launch it a second
        // time.
        mHandler.removeCallbacks(countdownRunnable);
        launchMainPage();
    }

    protected boolean onAdImageClick(String content) {
        // Hook returning false by default, so links fall through to the JSON overload.
        return false;
    }

    protected boolean onAdImageClick(String content, JSONObject jsonObject) {
        String type = jsonObject.optString("type").toLowerCase();
        String params = jsonObject.optString("params", jsonObject.optString("param"));
        String options = jsonObject.optString("options", jsonObject.optString("option"));

        switch (type) {
            case "native":
                // 暂不进行内置页面的打开
                return false;
            case "h5":
                FmPageManager.openH5ForResult(this, content, params, options, 2);
                return true;
            case "url":
                FmPageManager.openRemoteH5ForResult(this, content, params, options, 2);
                return true;
            default:
                if (FmStringUtil.isNotEmpty(content) && !FmStringUtil.isNumeric(content)) {
                    if (content.startsWith("http") || content.startsWith("www.")) {
                        FmPageManager.openRemoteH5ForResult(this, content, params, options, 2);
                    } else {
                        FmPageManager.openH5ForResult(this, content, params, options, 2);
                    }
                    return true;
                } else {
                    return false;
                }
        }
    }

    /**
     * Receives the ad bitmap from loadAdImage, shows the ad container and starts the countdown;
     * onLoadCleared does nothing.
     */
    private final CustomTarget<Bitmap> adImageTarget = new CustomTarget<Bitmap>() {
        @Override
        public void onLoadCleared(Drawable placeholder) {

        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            adImageView.setImageBitmap(resource);
            adContainer.setVisibility(View.VISIBLE);
            startCountdown();
        }
    };
}
