package cn.com.ixvolio.utils;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 signatures between DER SEQUENCE {r, s} and the device layout r || s, where each value is
 * right-aligned in 64 bytes.
 */
public class RSAsn1Utils {

    private static final int FIELD_LEN = 64;

    /**
     * DER to 128 bytes: r in bytes 0..63 and s in bytes 64..127, each right-aligned.
     */
    public static byte[] rsAsn1ToPlainByteArray(byte[] sign) {
        ASN1Sequence seq = ASN1Sequence.getInstance(sign);
        byte[] r = BigIntegers.asUnsignedByteArray(FIELD_LEN, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
        byte[] s = BigIntegers.asUnsignedByteArray(FIELD_LEN, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
        return Arrays.concatenate(r, s);
    }

    /**
     * r || s split in halves (64 or 128 bytes in all) to DER.
     */
    public static byte[] rsPlainByteArrayToAsn1(byte[] sign) {
        int half = sign.length / 2;
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, 0, half))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, half, sign.length))));
        try {
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
