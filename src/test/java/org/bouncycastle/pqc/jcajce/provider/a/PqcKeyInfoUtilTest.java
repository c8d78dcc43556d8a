/*
 * Encodes an SM2 EC algorithm identifier and an integer key with PqcKeyInfoUtil.encode and parses
 * the bytes back as a SubjectPublicKeyInfo, expecting the same algorithm and key.
 */
package org.bouncycastle.pqc.jcajce.provider.a;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.Test;

public class PqcKeyInfoUtilTest {

    @Test
    public void encodeGivesDerThatParsesBackToTheSameAlgorithmAndKey() throws Exception {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
        // Any ASN.1 object can serve as the key, since parsePublicKey reads the bit string back as
        // ASN.1.
        ASN1Integer key = new ASN1Integer(0x1234567890L);
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(PqcKeyInfoUtil.encode(algorithm, key));
        assertEquals(algorithm, info.getAlgorithm());
        assertEquals(key, info.parsePublicKey());
    }
}
