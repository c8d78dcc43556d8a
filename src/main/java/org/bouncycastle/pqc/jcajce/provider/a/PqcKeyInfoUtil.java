package org.bouncycastle.pqc.jcajce.provider.a;

import org.bouncycastle.asn1.e;

public class PqcKeyInfoUtil
{
    /**
     * Any exception while building or encoding the key info is swallowed and yields null, so
     * callers must treat null as failure.
     */
    public static byte[] encode(org.bouncycastle.asn1.x509.a_2 algorithmId, e keyData) {
        try {
            org.bouncycastle.asn1.x509.v keyInfo = new org.bouncycastle.asn1.x509.v(algorithmId, keyData);
            return encodeDer(keyInfo);
        } catch (Exception ex) { return null; }
    }

    public static byte[] encodeDer(org.bouncycastle.asn1.x509.v keyInfo) {
        try {
            return keyInfo.f("DER");
        } catch (Exception ex) { return null; }
    }
}
