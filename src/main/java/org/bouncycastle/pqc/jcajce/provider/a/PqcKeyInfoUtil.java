/*
 * Wraps an algorithm identifier and key data in a SubjectPublicKeyInfo and returns its DER
 * encoding, returning null instead of throwing on any failure.
 */
package org.bouncycastle.pqc.jcajce.provider.a;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PqcKeyInfoUtil
{
    public static byte[] encode(AlgorithmIdentifier algorithmId, ASN1Encodable keyData) {
        try {
            SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo(algorithmId, keyData);
            return encodeDer(keyInfo);
        } catch (Exception ex) { return null; }
    }

    public static byte[] encodeDer(SubjectPublicKeyInfo keyInfo) {
        try {
            // Any exception from DER encoding becomes a null result, so callers must check for
            // null.
            return keyInfo.getEncoded("DER");
        } catch (Exception ex) { return null; }
    }
}
