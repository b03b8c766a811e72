package cn.com.ixvolio.utils;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The AlgorithmIdentifier of an SM2 PKCS#8 key: the EC public key OID with the curve OID as its
 * parameters.
 */
public class SM2BCPrivateKeyAlgo extends AlgorithmIdentifier {

    public SM2BCPrivateKeyAlgo(ASN1ObjectIdentifier algorithm, ASN1ObjectIdentifier curve) {
        super(algorithm, curve);
    }
}
