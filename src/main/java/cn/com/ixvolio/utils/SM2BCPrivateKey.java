/*
 * Models a PKCS#8 PrivateKeyInfo for an SM2 key as a BouncyCastle ASN1Object. toASN1Primitive
 * assembles version 0, the algorithm identifier and the key octets, and getEncoded on the object
 * yields the DER bytes.
 */
package cn.com.ixvolio.utils;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * PKCS#8 PrivateKeyInfo ::= SEQUENCE { version 0, algorithm, privateKey OCTET STRING }.
 */
public class SM2BCPrivateKey extends ASN1Object {
    private final SM2BCPrivateKeyAlgo algorithm;
    private final ASN1OctetString privateKey;

    public SM2BCPrivateKey(SM2BCPrivateKeyAlgo algorithm, ASN1OctetString privateKey) {
        this.algorithm = algorithm;
        this.privateKey = privateKey;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The version is fixed at 0 whatever key is held.
        v.add(new ASN1Integer(0));
        v.add(algorithm);
        v.add(privateKey);
        // DERSequence keeps the order of the vector, so the fields come out in PrivateKeyInfo
        // order.
        return new DERSequence(v);
    }
}
