/*
 * Tests FmFundRequest's network helpers against an okhttp MockWebServer, which is shut down after
 * each test. Each test waits on a CountDownLatch that the callback counts down on success or
 * failure, bounded to ten seconds, so a hung request fails instead of blocking. One test downloads
 * a file and checks progress, size and a query suffix. The other builds a Retrofit API over an SSL
 * factory loaded from PEM text and checks that a wrong pin is refused.
 */
package com.talsaza.femas.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talsaza.femas.common.interfaces.FmFundCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit2.Call;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FmFundRequestTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadFileReportsProgressThenFinishes() throws Exception {
        // The body is 5000 zero bytes, and the assertions below expect the first progress report
        // to be 40, that is 2000 of 5000 bytes, and the last to be 100.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[5000])));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "f.apk");
        // Progress may arrive off the test thread, so a copy-on-write list is used, and the
        // latch's await orders these writes before the reads below.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        String[] finished = {null};
        CountDownLatch done = new CountDownLatch(1);
        FmFundRequest.downloadFile(server.url("/f.apk").toString(), file, new FmFundCallBack.FmDownloadFileListener() {
            public void onFinished(String filePath) { finished[0] = filePath; done.countDown(); }
            // Failure only releases the latch, so finished stays null and the next assertion
            // reports it.
            public void onFailure(Throwable e) { done.countDown(); }
            public void onProgress(int p, long current, long total) { progress.add(p); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(file.getAbsolutePath(), finished[0]);
        assertEquals(5000, file.length());
        assertEquals(Integer.valueOf(40), progress.get(0));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // The request path carries a numeric query after the file name, matched by regex because
        // its value changes per call.
        assertTrue(server.takeRequest().getPath().matches("/f.apk\\?\\d+"));
    }

    /** Fetches the url over a client trusting and pinning the given PEMs; returns the failure or null. */
    private Throwable get(String url, String pems) throws Exception {
        BusinessApi api = FmFundRequest.createApi(url, BusinessApi.class, FmFundRequest.loadSSLFactory(pems));
        Throwable[] failure = {null};
        CountDownLatch done = new CountDownLatch(1);
        FmFundRequest.enqueue(api.getData(url), new FmFundCallBack<HashMap<String, Object>>() {
            public void onSuccess(Call<HashMap<String, Object>> call, HashMap<String, Object> data) {
                // If this assertion fails on the callback thread, countDown is skipped, so the
                // await below times out and fails the test.
                assertEquals("ok", data.get("state"));
                done.countDown();
            }
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) { failure[0] = t; done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return failure[0];
    }

    @Test
    public void pinningRefusesAWrongPin() throws Exception {
        // certificateAuthority(0) allows no intermediate CA, so leaf is signed directly by ca;
        // other is self-signed and serves only as a wrong pin.
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("ca").build();
        HeldCertificate leaf = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build();
        HeldCertificate other = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // The server presents leaf with ca as its chain, and false leaves the proxy-tunnel mode
        // off.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate()).build()
                .sslSocketFactory(), false);
        // Two answers are queued but only the first is used: the client pinned to the wrong key
        // must fail before sending any HTTP request, which the request count of 1 confirms.
        server.enqueue(new MockResponse().setBody("{\"state\":\"ok\"}"));
        server.enqueue(new MockResponse().setBody("{\"state\":\"ok\"}"));
        server.start();
        String url = "https://localhost:" + server.getPort() + "/q";
        // trusted CA, and localhost pinned to the key it really serves
        assertNull(get(url, ca.certificatePem() + leaf.certificatePem()));
        // the same trusted CA, but localhost pinned to another key
        Throwable t = get(url, ca.certificatePem() + other.certificatePem());
        assertTrue(String.valueOf(t), t instanceof javax.net.ssl.SSLPeerUnverifiedException);
        assertEquals(1, server.getRequestCount());
    }
}
