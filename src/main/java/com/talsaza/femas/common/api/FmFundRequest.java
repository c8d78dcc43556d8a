/*
 * Builds Retrofit clients and runs downloads, uploads and callback dispatch on top of them.
 * createApi assembles an OkHttpClient with 10-second timeouts, no proxy, a cache-busting GET
 * interceptor, optional custom TLS trust and pinning, debug header logging and the caller's
 * interceptors, then normalizes the base URL. The loadSSLFactory variants parse X.509 certificates
 * from PEM text, raw resources or a host-to-resource map into MyCertificate lists, which
 * createSslFactory turns into a keystore-backed trust manager plus public-key pins. download,
 * downloadFile and uploadFiles each build a fresh BusinessApi for their URL. They pass results
 * through enqueue, which maps Retrofit callbacks onto FmFundCallBack's beforeRequest, onResponse,
 * onSuccess and onFailure.
 */
package com.talsaza.femas.common.api;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.talsaza.femas.common.bean.FmFileRequestBody;
import com.talsaza.femas.common.bean.UploadBean;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.java8.Java8CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class FmFundRequest {

    /**
     * Carries everything createApi needs to replace the default TLS trust; with the two-argument
     * constructor, certificates and certificatePinner stay null and createApi installs no pinning.
     */
    public static class SSLFactory {
        public List<MyCertificate> certificates;
        public SSLContext sslContext;
        public X509TrustManager trustManager;
        public CertificatePinner certificatePinner;

        public SSLFactory(SSLContext sslContext, X509TrustManager trustManager) {
            this.sslContext = sslContext;
            this.trustManager = trustManager;
        }

        public SSLFactory(List<MyCertificate> certificates, SSLContext ssl, X509TrustManager trust, CertificatePinner pinner) {
            this.sslContext = ssl;
            this.trustManager = trust;
            this.certificatePinner = pinner;
            this.certificates = certificates;
        }
    }

    /**
     * Makes each GET URL unique by appending the current time in milliseconds as a bare query
     * part, so caches along the way cannot serve an earlier response.
     */
    private static class FmDefaultInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if ("GET".equalsIgnoreCase(request.method())) {
                String url = request.url() + (request.url().query() == null ? "?" : "&") + System.currentTimeMillis();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * Overrides the client's 10-second defaults for each call that passes through it; all values
     * are in seconds, and uploadFiles uses 300 for each.
     */
    public static class TimeoutInterceptor implements Interceptor {

        private final int connectTimeout;
        private final int readTimeout;
        private final int writeTimeout;

        public TimeoutInterceptor(int connectTimeout, int readTimeout, int writeTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // The with*Timeout methods return a new chain rather than changing this one, so the
            // request must proceed on newChain for the values to apply.
            Chain newChain = chain
                    .withConnectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .withReadTimeout(readTimeout, TimeUnit.SECONDS)
                    .withWriteTimeout(writeTimeout, TimeUnit.SECONDS);
            return newChain.proceed(originalRequest);
        }
    }

    /**
     * Pairs a certificate with the keystore alias it is stored under and the host pattern its pin
     * is registered for.
     */
    public static class MyCertificate {
        public String alias;
        public String hostName;
        public X509Certificate ca;

        public MyCertificate(String alias, String hostName, X509Certificate ca) {
            this.alias = alias;
            this.hostName = hostName;
            this.ca = ca;
        }
    }

    /**
     * Returns null when Retrofit rejects the base URL or fails to build, so every caller must
     * check the result before use.
     */
    public static <T> T createApi(String baseUrl, final Class<T> clazz, SSLFactory sslFactory, Interceptor... interceptors) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY) // 禁用代理
                .addInterceptor(new FmDefaultInterceptor());
//### 加载https证书，启用证书验证 开始
        if (sslFactory != null) {
            // The trust manager passed here must be the one the SSLContext was initialized with;
            // createSslFactory builds both from the same factory.
            builder.sslSocketFactory(sslFactory.sslContext.getSocketFactory(), sslFactory.trustManager);
            if (sslFactory.certificatePinner != null)
                builder.certificatePinner(sslFactory.certificatePinner);
        }
//### 加载https证书，启用证书验证 结束
        FemasBaseApi base = FemasBaseApi.getInstance();
        if (base.isEnableDebug()) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(FmFundRequest::logDebug);
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(logging);
        }
        if (interceptors != null) {
            for (Interceptor i : interceptors)
                if (i != null)
                    builder.addInterceptor(i);
        }

        // Retrofit requires a base URL whose path ends in "/", so one is inserted before any query
        // string or appended at the end.
        if (FmStringUtil.isNotEmpty(baseUrl)) {
            final String[] match = baseUrl.split("\\?", 2);
            if (match.length > 1) {
                if (!match[0].endsWith("/"))
                    baseUrl = match[0] + "/?" + match[1];
            } else if (!baseUrl.endsWith("/"))
                baseUrl += "/";
        }
        final OkHttpClient client = builder.build();
        try {
            return new Retrofit.Builder().baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(Java8CallAdapterFactory.create())
                    .callbackExecutor(Executors.newSingleThreadExecutor())
                    .build()
                    .create(clazz);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T createApi(String baseUrl, final Class<T> clazz, Interceptor... interceptors) {
        return FmFundRequest.createApi(baseUrl, clazz, null, interceptors);
    }


    /**
     * Each subject-alternative-name entry is a list of [type, value]; type 2 is dNSName in X.509,
     * and the first such entry wins. Any parsing exception, or a certificate without names, yields
     * null.
     */
    private static String extractDnsName(X509Certificate certificate) {
        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    Integer dnsNameType = (Integer) altName.get(0); // DNS_NAME 为 2
                    String value = (String) altName.get(1);
                    if (dnsNameType == 2) {
                        return value;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null; // 找不到 DNSName 的情况下
    }

    /**
     * Takes the first CN attribute of the RFC 2253 subject string; for example,
     * "CN=example.com,O=Org" gives "example.com". Returns null when there is none.
     */
    private static String getCommonName(X509Certificate certificate) {
        X500Principal principal = certificate.getSubjectX500Principal();
        String name = principal.getName();
        String[] parts = name.split(",");
        for (String part : parts) {
            if (part.trim().startsWith("CN=")) {
                return part.trim().substring(3);
            }
        }
        return null;
    }

    /**
     * Prefers a SAN DNS name and falls back to the subject CN; the result can still be null and
     * becomes the pin's host pattern.
     */
    private static String getHostName(X509Certificate certificate) {
        String name = FmFundRequest.extractDnsName(certificate);
        if (name == null)
            name = FmFundRequest.getCommonName(certificate);
        return name;
    }

    /**
     * Each pin is "sha256/" followed by the Base64 of a SHA-256 digest over the certificate's
     * encoded public key, registered under that certificate's host name. Any exception drops all
     * pinning by returning null, while the trust store built by the caller still applies.
     */
    private static CertificatePinner createCertificatePinner(List<MyCertificate> mcs) {
        if (null == mcs || mcs.isEmpty()) return null;

        CertificatePinner.Builder pinner = new CertificatePinner.Builder();
        try {
            for (MyCertificate certificate : mcs) {
                byte[] publicKeyBytes = certificate.ca.getPublicKey().getEncoded();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] digest = md.digest(publicKeyBytes);
                String pin = "sha256/" + Base64.encodeToString(digest, Base64.NO_WRAP);
                pinner.add(certificate.hostName, pin);
            }
            Log.i("FmFundRequest", "loadTrustedPinner success.");
            return pinner.build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an empty in-memory keystore, adds each certificate under its alias, and derives a
     * trust manager that accepts only chains ending in those certificates. An alias used twice
     * overwrites the earlier entry. Any failure returns null, and createApi then falls back to the
     * platform's default trust.
     */
    private static SSLFactory createSslFactory(List<MyCertificate> mcs) {
        if (null == mcs || mcs.isEmpty()) return null;

        try {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments initializes an empty keystore; setCertificateEntry
            // throws if this step is skipped.
            keyStore.load(null, null);

            for (MyCertificate certificate : mcs) {
                keyStore.setCertificateEntry(certificate.alias, certificate.ca);
            }

            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // The first trust manager is assumed to be the X509 one; the default algorithm on
            // Android returns one.
            X509TrustManager trust = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            CertificatePinner pinner = createCertificatePinner(mcs);

            Log.i("FmFundRequest", "loadSSLFactory success.");
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return new SSLFactory(mcs, sslContext, trust, pinner);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The returned factory is null for empty input or when any certificate fails to parse, since
     * the loader then returns null.
     */
    public static SSLFactory loadSSLFactory(String ...certificatesStr)
    {
        return createSslFactory(loadCertificatesFromPem(certificatesStr));
    }

    public static SSLFactory loadSSLFactory(Context ctx, int[] certificatesId) {
        return createSslFactory(loadCertificatesFromIds(ctx, certificatesId));
    }

    public static SSLFactory loadSSLFactory(Context ctx, Map<String,Integer> certificates) {
        return createSslFactory(loadCertificatesFromMap(ctx, certificates));

    }

    /**
     * Aliases follow array position ("ca0", "ca1", ...), and host names come from each
     * certificate. One unreadable resource fails the whole list by returning null.
     */
    private static List<MyCertificate> loadCertificatesFromIds(Context ctx, int[] certificatesId)
    {
        List<MyCertificate> mcs = new ArrayList<>();
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < certificatesId.length; i++) {
                // The stream is closed only after a successful parse; an exception skips the close
                // and goes straight to the catch.
                final InputStream caInput = ctx.getResources().openRawResource(certificatesId[i]);
                final X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                caInput.close();
                String name = FmFundRequest.getHostName(ca);
                mcs.add(new MyCertificate("ca" + i, name, ca));
            }
            return mcs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each argument may hold a chain of several PEM blocks, and every block becomes its own entry.
     * Aliases use the piece index, so skipped pieces leave gaps in the numbering but no
     * duplicates.
     */
    private static List<MyCertificate> loadCertificatesFromPem(String ...certificatesStr)
    {
        List<MyCertificate> mcs = new ArrayList<>();
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<String> certStrList = new ArrayList<>();
            for (String pemChain : certificatesStr) {
                // The lookbehind split keeps the END marker on each piece. For example,
                // "A...END\nB...END\n" gives three pieces, and the last one, holding only
                // whitespace, is skipped below.
                String[] certs = pemChain.split("(?<=-----END CERTIFICATE-----)"); // 保留结尾标记
                certStrList.addAll(Arrays.asList(certs));
            }
            for (int i = 0; i < certStrList.size(); i++) {
                String certPEM = certStrList.get(i);
                certPEM = certPEM.replace("-----BEGIN CERTIFICATE-----", "")
                        .replace("-----END CERTIFICATE-----", "")
                        .replaceAll("\\s", ""); // 去掉所有空白字符（换行、空格）
                // 跳过空内容
                if (certPEM.isEmpty()) continue;

                // Once the markers and all whitespace are stripped, only the Base64 DER body
                // remains to decode.
                byte[] decoded = Base64.decode(certPEM, Base64.DEFAULT);
                final InputStream caInput = new ByteArrayInputStream(decoded);
                final X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                caInput.close();
                String name = FmFundRequest.getHostName(ca);
                mcs.add(new MyCertificate("ca" + i, name, ca));
            }
            return mcs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Here the map key supplies the pin host name directly instead of reading it from the
     * certificate, and the alias comes from the resource id rather than position.
     */
    private static List<MyCertificate> loadCertificatesFromMap(Context ctx, Map<String,Integer> certificates)
    {
        List<MyCertificate> mcs = new ArrayList<>();
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Map.Entry<String,Integer> item : certificates.entrySet()) {
                final InputStream caInput = ctx.getResources().openRawResource(item.getValue());
                final X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                caInput.close();
                int i = item.getValue();
                String name = item.getKey();
                mcs.add(new MyCertificate("ca" + i, name, ca));
            }
            return mcs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void logDebug(String msg) {
        Log.d("OkHttp", msg);
    }

    public static void download(String url, FmFundCallBack.FmDownloadListener listener) {
        BusinessApi api = FmFundRequest.createApi(url, BusinessApi.class);
        if (api == null) {
            listener.onFailure(new NullPointerException());
            return;
        }
        Call<ResponseBody> call = api.download(url);
        FmFundRequest.enqueue(call, new FmFundCallBack<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, ResponseBody body) {
                listener.onSuccess(body);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                listener.onFailure(throwable);
            }
        });

    }

    /**
     * The target is created through FmFileUtil in the external Downloads directory; a failure
     * there reaches the listener before any request is made.
     */
    public static void downloadFile(Context ctx, String url, String name, FmFundCallBack.FmDownloadFileListener listener)
    {
        try {
            File file = FmFileUtil.setExternalFile(ctx, Environment.DIRECTORY_DOWNLOADS, name);
            FmFundRequest.downloadFile(url, file, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(e);
        }
    }

    /**
     * Writes the body to exFile as it arrives, reporting progress after each chunk. It runs on the
     * client's callback thread, as set up in createApi.
     */
    public static void downloadFile(String url, File exFile, FmFundCallBack.FmDownloadFileListener listener) {
        BusinessApi api = FmFundRequest.createApi(url, BusinessApi.class);
        if (api == null) {
            listener.onFailure(new NullPointerException());
            return;
        }
        Call<ResponseBody> call = api.download(url);
        FmFundRequest.enqueue(call, new FmFundCallBack<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, ResponseBody body) {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    byte[] bytes = new byte[2048];
                    inputStream = body.byteStream();
                    fileOutputStream = new FileOutputStream(exFile);
                    long total = 0;
                    long contentLength = body.contentLength();
                    int len;
                    while ((len = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, len);
                        total += len;
                        // For example, 1024 bytes of 4096 gives 25.
                        int progress = (int) (total * 1.0f / contentLength * 100);
                        listener.onProgress(progress, total, contentLength);
                    }
                    listener.onFinished(exFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close(); // 关闭输入流
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close(); // 关闭输出流
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                listener.onFailure(throwable);
            }
        });

    }

    /**
     * Null arguments make this a silent no-op. Otherwise beforeRequest runs on the calling thread,
     * and onResponse always comes first on the callback thread, before exactly one of onSuccess or
     * onFailure.
     */
    public static <T> void enqueue(Call<T> call, FmFundCallBack<T> callBack) {
        if (call == null || callBack == null)
            return;
        callBack.beforeRequest();
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, retrofit2.Response<T> response) {
                callBack.onResponse();
                if (null == response) {
                    callBack.onFailure(call, new NullPointerException());
                    return;
                }
                T body = response.body();
                // Only a 2xx status with a non-null body counts as success; exceptions thrown by
                // onSuccess are printed and swallowed, not turned into onFailure.
                if (null != body && response.isSuccessful()) {
                    try {
                        callBack.onSuccess(call, body);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (response.errorBody() != null) {
                        try {
                            // The server's error body text becomes the exception message; when
                            // reading it fails, the IOException is reported instead.
                            Exception e = new Exception(response.errorBody().string());
                            callBack.onFailure(call, e);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callBack.onFailure(call, e);
                        }
                    } else {
                        callBack.onFailure(call, new NullPointerException());
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable throwable) {
                callBack.onResponse();
                throwable.printStackTrace();
                callBack.onFailure(call, throwable);
            }
        });
    }

    private static void notifyUploadProgress(FmFundCallBack.FmUploadFilesListener listener, long bytesWritten, long totalSize) {
        // For example, 512 bytes written of 2048 gives progress 25.
        float progress = (bytesWritten * 1.f / totalSize) * 100;
        listener.onProgress((int) progress, bytesWritten, totalSize);
    }

    public static void uploadFiles(Context ctx, String url, List<UploadBean.FileItem> files, FmFundCallBack.FmUploadFilesListener listener) {
        // Uploads can run long, so this call raises all three timeouts to 300 seconds; other calls
        // keep the client's 10-second defaults.
        TimeoutInterceptor timeout = new TimeoutInterceptor(300, 300, 300);
        BusinessApi api = FmFundRequest.createApi(url, BusinessApi.class, timeout);
        if (api == null) {
            listener.onFailure(new NullPointerException());
            return;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Every file goes into a form part named "file". Entries whose path cannot be resolved to
        // a File, or that have no usable name, are left out without any report to the listener.
        for (int i = 0; i < files.size(); i++) {
            UploadBean.FileItem fileItem = files.get(i);
            File fileToUpload = FmFileUtil.getFileFromUrl(ctx, fileItem.getFilePath());
            if (fileToUpload != null) {
                String fileName = fileItem.getFileName();
                if (FmStringUtil.isNullOrEmpty(fileName))
                {
                    fileName = fileToUpload.getName();
                }
                if (FmStringUtil.isNullOrEmpty(fileName))
                    continue;

                String contentType = FmFileUtil.getMimeType(fileToUpload.getPath());
                // When no MIME type can be derived from the path, a wildcard type based on the
                // item's declared file type is used.
                if (FmStringUtil.isNullOrEmpty(contentType)) {
                    String fileType = fileItem.getFileType();
                    if ("image".equalsIgnoreCase(fileType))
                        contentType = "image/*";
                    else if ("video".equalsIgnoreCase(fileType))
                        contentType = "video/*";
                    else
                        contentType = "file/*";
                }
                RequestBody body = RequestBody.create(
                        MediaType.parse(contentType),
                        fileToUpload
                );
                builder.addFormDataPart("file", fileName, body);
            }
        }


        MultipartBody multipartBody;
        try {
            multipartBody = builder.build();
        } catch (IllegalStateException noPart) {
            listener.onFailure(noPart);
            return;
        }

        // 使用自定义的 RequestBody 包装
        FmFileRequestBody progressBody = new FmFileRequestBody(multipartBody, (bytesWritten, totalSize) -> {
            FmFundRequest.notifyUploadProgress(listener, bytesWritten, totalSize);
        });
        Call<UploadBean.Response> call = api.upload(url, progressBody);
        FmFundRequest.enqueue(call, new FmFundCallBack<UploadBean.Response>() {
            @Override
            public void onSuccess(Call<UploadBean.Response> call, UploadBean.Response response) {
                listener.onFinished(response);
            }

            @Override
            public void onFailure(Call<UploadBean.Response> call, Throwable throwable) {
                listener.onFailure(throwable);
            }
        });

    }
}
