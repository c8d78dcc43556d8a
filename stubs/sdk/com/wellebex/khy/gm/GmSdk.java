// Stand-in (stubs/sdk) for the national-crypto (GM) SDK, which no registry serves; see the class comment.
package com.wellebex.khy.gm;

import android.content.Context;
import android.content.SharedPreferences;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the national-crypto (GM) certificate SDK, which is not served by any registry. It keeps
 * each user's certificate state on the device (SharedPreferences "khy_gm"): signing the user's sign
 * code makes a new SM2 key pair, applying turns it into a certificate (self-signed, SM2 with SM3)
 * guarded by the user's password, and text signing signs with that key. SM2 is BouncyCastle's.
 * Each request answers synchronously through GmListener.handleResult(what, {errorNo, errorInfo}).
 */
public class GmSdk {

    public static final int NOT_INIT = -1, NOT_FOUND = 2, BAD_PASSWORD = 4, NOT_SIGNED = 5;
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final AlgorithmIdentifier SM3_WITH_SM2 = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
    private final SecureRandom random = new SecureRandom();
    private final SharedPreferences store;
    private GmListener listener;
    private String host;

    public GmSdk(Context context) {
        store = context.getSharedPreferences("khy_gm", Context.MODE_PRIVATE);
    }

    public static String getVersion() {
        return "1.0.0";
    }

    public void setGMListener(GmListener listener) {
        this.listener = listener;
    }

    public void initGM(int what, String host, String appId, String appSecret, String base64TrustCert) {
        if (isBlank(host) || isBlank(appId)) {
            answer(what, NOT_INIT, "服务器地址或应用标识为空", null);
            return;
        }
        this.host = host;
        answer(what, 0, "初始化成功", null);
    }

    public void checkCertExist(int what, String userName) {
        if (ready(what)) {
            boolean exist = store.contains(userName + ".cert");
            answer(what, exist ? 0 : NOT_FOUND, exist ? "证书存在" : "证书不存在", null);
        }
    }

    /** Makes the user's new key pair and signs the sign code with it; applyGMCert certifies that key. */
    public void signUserGMCert(int what, String userName, String signCode) {
        if (!ready(what)) {
            return;
        }
        if (isBlank(userName) || isBlank(signCode)) {
            answer(what, NOT_INIT, "用户名或签名码为空", null);
            return;
        }
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2, random));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ECPrivateKeyParameters key = (ECPrivateKeyParameters) pair.getPrivate();
        store.edit().putString(userName + ".pending", key.getD().toString(16)).apply();
        answer(what, 0, "签名成功", sign(key, signCode.getBytes(StandardCharsets.UTF_8)));
    }

    public void applyGMCert(int what, String userName, String realName, String idNo, String password) {
        if (!ready(what)) {
            return;
        }
        String pending = store.getString(userName + ".pending", null);
        if (pending == null) {
            answer(what, NOT_SIGNED, "请先签名验证码", null);
            return;
        }
        if (isBlank(realName) || isBlank(password)) {
            answer(what, NOT_INIT, "姓名或证书密码为空", null);
            return;
        }
        ECPrivateKeyParameters key = new ECPrivateKeyParameters(new BigInteger(pending, 16), SM2);
        ECPublicKeyParameters pub = new ECPublicKeyParameters(SM2.getG().multiply(key.getD()).normalize(), SM2);
        X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, realName)
                .addRDN(BCStyle.SERIALNUMBER, idNo).addRDN(BCStyle.O, host).build();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, random)));
        tbs.setSignature(SM3_WITH_SM2);
        tbs.setIssuer(name);
        tbs.setSubject(name);
        long now = System.currentTimeMillis();
        tbs.setStartDate(new Time(new Date(now)));
        tbs.setEndDate(new Time(new Date(now + 365L * 24 * 3600 * 1000)));
        tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1), pub.getQ().getEncoded(false)));
        TBSCertificate tbsCert = tbs.generateTBSCertificate();
        try {
            byte[] signature = Base64.decode(sign(key, tbsCert.getEncoded("DER")));
            Certificate cert = Certificate.getInstance(new DERSequence(new ASN1Encodable[]{tbsCert, SM3_WITH_SM2, new DERBitString(signature)}));
            store.edit().putString(userName + ".key", pending).remove(userName + ".pending")
                    .putString(userName + ".cert", Base64.toBase64String(cert.getEncoded("DER")))
                    .putString(userName + ".pwd", sm3(userName + ":" + password)).apply();
        } catch (Exception e) {
            answer(what, NOT_INIT, "证书申请失败：" + e.getMessage(), null);
            return;
        }
        answer(what, 0, "证书申请成功", null);
    }

    /** certSn (hex), cert (base64 DER) and subject of the user's certificate, or errorNo NOT_FOUND. */
    public Map<String, Object> getCert(String userName) {
        Map<String, Object> map = new HashMap<String, Object>();
        String b64 = store.getString(userName + ".cert", null);
        map.put("errorNo", b64 == null ? NOT_FOUND : 0);
        if (b64 == null) {
            map.put("errorInfo", "证书不存在");
            return map;
        }
        Certificate cert = Certificate.getInstance(Base64.decode(b64));
        map.put("certSn", cert.getSerialNumber().getValue().toString(16));
        map.put("subject", cert.getSubject().toString());
        map.put("cert", b64);
        return map;
    }

    public void signGM(int what, String userName, String password, String plainText) {
        if (!ready(what)) {
            return;
        }
        String key = store.getString(userName + ".key", null);
        if (key == null) {
            answer(what, NOT_FOUND, "证书不存在", null);
        } else if (!sm3(userName + ":" + password).equals(store.getString(userName + ".pwd", null))) {
            answer(what, BAD_PASSWORD, "证书密码错误", null);
        } else if (plainText == null) {
            answer(what, NOT_INIT, "签名原文为空", null);
        } else {
            ECPrivateKeyParameters priv = new ECPrivateKeyParameters(new BigInteger(key, 16), SM2);
            answer(what, 0, "签名成功", sign(priv, plainText.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private boolean ready(int what) {
        if (host == null) {
            answer(what, NOT_INIT, "国密组件未初始化", null);
        }
        return host != null;
    }

    /** SM2 signature (DER r,s, default user id), base64. */
    private String sign(ECPrivateKeyParameters key, byte[] data) {
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(key, random));
        signer.update(data, 0, data.length);
        try {
            return Base64.toBase64String(signer.generateSignature());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sm3(String text) {
        SM3Digest digest = new SM3Digest();
        byte[] in = text.getBytes(StandardCharsets.UTF_8), out = new byte[digest.getDigestSize()];
        digest.update(in, 0, in.length);
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private void answer(int what, int errorNo, String errorInfo, String signValue) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("errorNo", errorNo);
        map.put("errorInfo", errorInfo);
        if (signValue != null) {
            map.put("signValue", signValue);
        }
        if (listener != null) {
            listener.handleResult(what, map);
        }
    }
}
