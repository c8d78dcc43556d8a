/*
 * Drives GmManager.certGm through statuses 1 to 5 as a page would, reading each answer back from
 * the javascript: URL that the handle loads into the WebView. One manager lives for a whole test,
 * so the certificate applied under status 2 is the one later checked, password-tested and used for
 * signing. The status-5 signature is verified against the public key in that certificate, and
 * sendHttpPost is checked on its own against a local MockWebServer.
 */
package com.wellebex.khylib.gm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.wellebex.khylib.handle.KhyHandle;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GmManagerTest {

    private static final String USER = "\"callback\":\"gmBack\",\"userName\":\"13800138000\"";
    private Application app;
    private WebView webView;
    private GmManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        webView = new WebView(app);
        // Clearing the static instance before getKhyHandle gives each test a fresh handle bound to
        // this test's WebView.
        KhyHandle.instance = null;
        KhyHandle.getKhyHandle().setWebView(webView, "http://127.0.0.1/open");
        manager = new GmManager(app, KhyHandle.getKhyHandle());
    }

    /** Runs certGm with the page's JSON and returns the arguments of the JS call the page gets. */
    private JSONArray certGm(String json) throws Exception {
        // USER is spliced in front of the page JSON, so a key given again in json, such as
        // userName, appears twice in what Gson reads.
        manager.certGm(new Gson().fromJson("{" + USER + "," + json + "}", GMBean.class));
        // Runs the work queued on the main looper so the callback URL has been loaded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:gmBack("));
        // 18 is the length of javascript:gmBack( and the last character is the closing
        // parenthesis, so javascript:gmBack("3","0","") leaves "3","0","", which is wrapped in
        // brackets and parsed as a three-element array.
        return new JSONArray("[" + js.substring(18, js.length() - 1) + "]");
    }

    private static void assertCall(JSONArray call, String status, String code, String value) throws Exception {
        assertArrayEquals(new Object[]{status, code, value}, new Object[]{call.get(0), call.get(1), call.get(2)});
    }

    @Test
    public void statusesOneToFiveApplyACertificateAndSignWithItsKey() throws Exception {
        // certSn is empty, so the status-1 lookup is expected to answer code 2 with the not-found
        // message.
        String init = "\"mAuthUrl\":\"http://127.0.0.1:8443/gm/auth\",\"appId\":\"kh\",\"appSecret\":\"s\",\"certSn\":\"\"";
        assertCall(certGm("\"status\":\"1\"," + init), "1", "2", "证书不存在");
        JSONArray applied = certGm("\"status\":\"2\",\"signCode\":\"834512\",\"realName\":\"张三\",\"password\":\"pw1\"");
        assertEquals("2", applied.get(0));
        assertEquals("0", applied.get(1));
        JSONObject certInfo = new JSONObject(applied.getString(2));
        Certificate cert = Certificate.getInstance(Base64.decode(certInfo.getString("cert")));
        // certSn is the certificate serial in lowercase hex without leading zeros, as
        // BigInteger.toString(16) writes it.
        assertEquals(cert.getSerialNumber().getValue().toString(16), certInfo.getString("certSn"));
        assertTrue(cert.getSubject().toString(), cert.getSubject().toString().contains("CN=张三"));
        // The subject must carry SERIALNUMBER containing 138000, the last six digits of the user
        // name in USER.
        assertTrue(cert.getSubject().toString().contains("SERIALNUMBER=138000"));

        assertCall(certGm("\"status\":\"3\",\"certSn\":\"" + certInfo.getString("certSn") + "\""), "3", "0", "");
        // A password other than the one given at status 2 fails with code 4.
        assertCall(certGm("\"status\":\"4\",\"password\":\"pw2\",\"plainText\":\"x\""), "4", "4", "证书密码错误");
        JSONArray signed = certGm("\"status\":\"5\",\"password\":\"pw1\",\"plainText\":\"order=IF2501&vol=1\"");
        assertEquals("0", signed.get(1));

        ECDomainParameters sm2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
        // The SubjectPublicKeyInfo bit string holds the encoded SM2 point, which is decoded on the
        // sm2p256v1 curve to rebuild the public key.
        byte[] point = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        SM2Signer verifier = new SM2Signer();
        verifier.init(false, new ECPublicKeyParameters(sm2.getCurve().decodePoint(point), sm2));
        byte[] plain = "order=IF2501&vol=1".getBytes("UTF-8");
        verifier.update(plain, 0, plain.length);
        assertTrue(verifier.verifySignature(Base64.decode(signed.getString(2))));
    }

    @Test
    public void checkAnswersNotFoundForAnUnknownUserAndReapplyForABakSerial() throws Exception {
        // An https address with an unusable trust certificate is refused with code -1.
        assertCall(certGm("\"status\":\"1\",\"mAuthUrl\":\"https://127.0.0.1/gm\",\"appId\":\"kh\",\"base64HttpsTrustCert\":\"x\""),
                "1", "-1", "服务器地址不能为空");
        assertCall(certGm("\"status\":\"1\",\"mAuthUrl\":\"http://127.0.0.1/gm\",\"appId\":\"kh\""), "1", "2", "证书不存在");
        // Code 2 is expected for 13900000000, so the later of the two userName keys is the one
        // read.
        assertCall(certGm("\"status\":\"3\",\"userName\":\"13900000000\""), "3", "2", "证书不存在");
        // A serial ending in _bak answers code 3, asking for a fresh application.
        assertCall(certGm("\"status\":\"3\",\"certSn\":\"a1_bak\""), "3", "3", "证书重新申请");
    }

    @Test
    public void sendHttpPostSendsTheParamToTheUrlGiven() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
            // Port 0 lets the system pick a free port, which server.url then uses.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            Map<String, Object> res = GmManager.sendHttpPost(app, server.url("/gm/cert").toString(), "user=1");
            assertEquals(0, res.get("errorNo"));
            assertEquals("{\"ok\":1}", res.get("result"));
            RecordedRequest request = server.takeRequest();
            assertEquals("POST /gm/cert HTTP/1.1", request.getRequestLine());
            assertEquals("user=1", request.getBody().readUtf8());
        }
    }
}
