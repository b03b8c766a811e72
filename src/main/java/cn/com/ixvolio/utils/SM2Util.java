/*
 * Encrypts and decrypts with SM2 through BouncyCastle's SM2Engine in C1C3C2 mode, after BCECUtil
 * turns the JCA keys into engine parameters. The two DER methods convert between that raw
 * ciphertext and a four-field SEQUENCE by fixed offsets: a prefix byte, 32-byte x and y, a 32-byte
 * hash, and the rest as C2. Both conversions assume a 256-bit curve.
 */
package cn.com.ixvolio.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 encryption with ciphertext 0x04 || x || y || C3 || C2 (C1C3C2), and its GM/T 0009 DER form
 * SEQUENCE {x INTEGER, y INTEGER, hash OCTET STRING, ciphertext OCTET STRING}.
 */
public class SM2Util {

    /**
     * Each point coordinate is 32 bytes on a 256-bit curve.
     */
    private static final int CURVE_LEN = 32;
    /**
     * C3 is an SM3 hash and so 32 bytes long.
     */
    private static final int HASH_LEN = 32;

    public static byte[] encrypt(BCECPublicKey publicKey, byte[] data) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // A new SecureRandom on every call gives each ciphertext its own ephemeral point.
        engine.init(true, new ParametersWithRandom(BCECUtil.convertPublicKeyToParameters(publicKey), new SecureRandom()));
        return engine.processBlock(data, 0, data.length);
    }

    public static byte[] decrypt(BCECPrivateKey privateKey, byte[] cipherText) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, BCECUtil.convertPrivateKeyToParameters(privateKey));
        return engine.processBlock(cipherText, 0, cipherText.length);
    }

    public static byte[] encodeSM2CipherToDER(byte[] cipherText) throws IOException {
        // C2 is what is left after 1 + 64 + 32 bytes; a 43-byte message gives 140 bytes and c2Len
        // = 140 − 97 = 43. Input shorter than 97 bytes makes c2Len negative, and the range copy
        // below then fails.
        int c2Len = cipherText.length - 1 - 2 * CURVE_LEN - HASH_LEN;
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Offset 0 holds the point prefix and is skipped. The coordinates become INTEGERs, which
        // drop leading zero bytes.
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipherText, 1, 1 + CURVE_LEN))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipherText, 1 + CURVE_LEN, 1 + 2 * CURVE_LEN))));
        v.add(new DEROctetString(Arrays.copyOfRange(cipherText, 1 + 2 * CURVE_LEN, 1 + 2 * CURVE_LEN + HASH_LEN)));
        v.add(new DEROctetString(Arrays.copyOfRange(cipherText, cipherText.length - c2Len, cipherText.length)));
        return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    }

    public static byte[] decodeDERSM2Cipher(byte[] derCipher) {
        ASN1Sequence seq = ASN1Sequence.getInstance(derCipher);
        // asUnsignedByteArray pads each coordinate back to 32 bytes, restoring zeros the INTEGER
        // form dropped, and throws if the value needs more than 32 bytes.
        byte[] x = BigIntegers.asUnsignedByteArray(CURVE_LEN, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
        byte[] y = BigIntegers.asUnsignedByteArray(CURVE_LEN, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
        byte[] hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
        byte[] c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
        // Rebuilt as 0x04 || x || y || C3 || C2, the layout decrypt expects.
        return Arrays.concatenate(new byte[]{0x04}, Arrays.concatenate(x, y), Arrays.concatenate(hash, c2));
    }
}
