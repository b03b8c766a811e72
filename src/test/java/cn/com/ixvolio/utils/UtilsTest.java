/*
 * Checks software helpers that need no device: the SM2 signer, SM2 encryption and its DER form,
 * r/s signature encodings, padding rules and key aliases. Results are cross-checked with
 * BouncyCastle through Sm2Support. One SM2 key pair is created before all tests and shared by
 * them. The signer helper sets up SM2Signer for signing or verifying. Its isDigest flag chooses
 * between feeding raw data and feeding a precomputed SM3-with-Z digest.
 */
package cn.com.ixvolio.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.ixvolio.jce.exception.InputBlockSizeException;
import testsupport.Sm2Support;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The software helpers that need no device: SM2 signing and encryption, signature encodings and
 * padding rules, checked against BouncyCastle.
 */
class UtilsTest {
    private static final byte[] DATA = "message digest".getBytes(StandardCharsets.UTF_8);
    private static KeyPair pair;

    @BeforeAll
    static void keys() throws Exception {
        // BouncyCastle is registered before the key pair is generated.
        Security.addProvider(Sm2Support.BC);
        pair = Sm2Support.sm2KeyPair();
    }

    /**
     * Signing mode turns the PKCS#8 private encoding into private-key parameters wrapped with
     * randomness. Verifying mode turns the X.509 public encoding into public-key parameters.
     */
    private static SM2Signer signer(boolean forSigning, boolean isDigest) throws Exception {
        SM2Signer signer = new SM2Signer();
        if (forSigning) {
            signer.init(true, isDigest, new ParametersWithRandom(BCECUtil.convertPrivateKeyToParameters(
                    BCECUtil.convertPKCS8ToECPrivateKey(pair.getPrivate().getEncoded()))));
        } else {
            signer.init(false, isDigest, BCECUtil.convertPublicKeyToParameters(
                    BCECUtil.convertX509ToECPublicKey(pair.getPublic().getEncoded())));
        }
        return signer;
    }

    @Test
    void sm2SignerAgreesWithBouncyCastleInBothModes() throws Exception {
        // The digest is computed once and fed to every isDigest signer, so both input modes must
        // produce signatures valid over DATA itself.
        byte[] digest = Sm2Support.sm3WithZ(pair, DATA);
        SM2Signer data = signer(true, false);
        data.update(DATA);
        assertTrue(Sm2Support.verify(pair.getPublic(), DATA, data.generateSignature()));
        SM2Signer preHashed = signer(true, true);
        preHashed.update(digest);
        assertTrue(Sm2Support.verify(pair.getPublic(), DATA, preHashed.generateSignature()));

        byte[] bcSignature = Sm2Support.sign(pair.getPrivate(), DATA);
        SM2Signer verifyData = signer(false, false);
        verifyData.update(DATA);
        // The same BouncyCastle signature must verify whether the signer hashes DATA itself or
        // takes the digest.
        assertTrue(verifyData.verifySignature(bcSignature));
        SM2Signer verifyDigest = signer(false, true);
        verifyDigest.update(digest);
        assertTrue(verifyDigest.verifySignature(bcSignature));

        SM2Signer other = signer(false, false);
        other.update("other".getBytes(StandardCharsets.UTF_8));
        assertFalse(other.verifySignature(bcSignature));
        SM2Signer garbage = signer(false, true);
        garbage.update(digest);
        // A three-byte array that is no signature yields false rather than an exception.
        assertFalse(garbage.verifySignature(new byte[]{1, 2, 3}));

        SM2Signer hashOnly = new SM2Signer();
        // Set up for signing with a public key, since only the hash step is used here.
        hashOnly.init(true, false, BCECUtil.convertPublicKeyToParameters((BCECPublicKey) pair.getPublic()));
        hashOnly.update(DATA);
        // digestDoFinal returns the SM3-with-Z hash, which must equal the reference digest.
        assertArrayEquals(digest, hashOnly.digestDoFinal());
    }

    @Test
    void sm2CipherRoundTripsThroughDer() throws Exception {
        byte[] cipher = SM2Util.encrypt((BCECPublicKey) pair.getPublic(), DATA);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(pair.getPrivate()));
        // SM2Util output is in C1C3C2 layout, so BouncyCastle's engine in that mode decrypts it.
        assertArrayEquals(DATA, engine.processBlock(cipher, 0, cipher.length));
        assertArrayEquals(DATA, SM2Util.decrypt((BCECPrivateKey) pair.getPrivate(), cipher));

        byte[] der = SM2Util.encodeSM2CipherToDER(cipher);
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        // After one leading byte, bytes 1–32 are X and 33–64 Y of C1. Bytes 65–96 are the 32-byte
        // C3, and the rest is C2. The DER sequence holds X, Y, C3, C2 in that order.
        assertEquals(new BigInteger(1, Arrays.copyOfRange(cipher, 1, 33)), ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
        assertArrayEquals(Arrays.copyOfRange(cipher, 65, 97), ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets());
        assertArrayEquals(Arrays.copyOfRange(cipher, 97, cipher.length), ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
        assertArrayEquals(cipher, SM2Util.decodeDERSM2Cipher(der));
    }

    @Test
    void signatureEncodingsConvertBothWays() throws Exception {
        byte[] der = Sm2Support.sign(pair.getPrivate(), DATA);
        byte[] plain = RSAsn1Utils.rsAsn1ToPlainByteArray(der);
        // The plain form is 128 bytes: r in the first 64 and s in the last 64, each left-padded.
        assertEquals(128, plain.length);
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        assertEquals(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(), new BigInteger(1, Arrays.copyOf(plain, 64)));
        assertEquals(ASN1Integer.getInstance(seq.getObjectAt(1)).getValue(), new BigInteger(1, Arrays.copyOfRange(plain, 64, 128)));
        assertArrayEquals(der, RSAsn1Utils.rsPlainByteArrayToAsn1(plain));
        byte[] compact = new byte[64];
        System.arraycopy(plain, 32, compact, 0, 32);
        System.arraycopy(plain, 96, compact, 32, 32);
        // A 64-byte form taken from the low 32 bytes of each half must encode to the same DER, so
        // both lengths are accepted.
        assertArrayEquals(der, RSAsn1Utils.rsPlainByteArrayToAsn1(compact));
    }

    @Test
    void paddingRules() {
        byte[] block = new byte[16];
        byte[] partial = new byte[20];
        // A whole 16-byte block still gets a full pad block under rule 1: 16 + 16 = 32.
        assertEquals(32, PaddingUtils.addPkcs5Padding(1, block).length);
        byte[] padded = PaddingUtils.addPkcs5Padding(1, partial);
        assertEquals(32, padded.length);
        // 20 bytes pad to 32, so the pad value is 32 - 20 = 12.
        assertEquals(12, padded[31]);
        assertArrayEquals(partial, PaddingUtils.removePkcs5Padding(padded));
        assertTrue(PaddingUtils.isLastPkg(padded));
        // the custom rule (3) leaves whole blocks alone and pads everything else
        assertArrayEquals(block, PaddingUtils.addPkcs5Padding(3, block));
        assertArrayEquals(padded, PaddingUtils.addPkcs5Padding(3, partial));
        // Under rule 3 empty input still gets one 16-byte pad block.
        assertEquals(16, PaddingUtils.addPkcs5Padding(3, new byte[0]).length);

        // Breaks the run of twelve bytes of value 12, so the padding no longer checks out.
        padded[30] = 11;
        assertFalse(PaddingUtils.isLastPkg(padded));
        assertThrows(InputBlockSizeException.class, () -> PaddingUtils.removePkcs5Padding(padded));
        // An all-zero block ends in pad value 0, which is rejected.
        assertThrows(InputBlockSizeException.class, () -> PaddingUtils.removePkcs5Padding(block));
        block[15] = (byte) 0x80;
        // A pad value of 0x80 (128) exceeds the 16-byte block.
        assertThrows(InputBlockSizeException.class, () -> PaddingUtils.removePkcs5Padding(block));
    }

    @Test
    void keyAliases() {
        // Type 0 gives suffix 1 and type 1 suffix 0 for RSA; types 2 and 3 do the same for ECC.
        // Type 4 has no suffix, true appends "/Public", and type 5 is rejected.
        assertEquals("RSA/3/1", KeyAliasUtils.getAlias(false, 0, 3));
        assertEquals("RSA/3/0", KeyAliasUtils.getAlias(false, 1, 3));
        assertEquals("ECC/5/1/Public", KeyAliasUtils.getAlias(true, 2, 5));
        assertEquals("ECC/5/0", KeyAliasUtils.getAlias(false, 3, 5));
        assertEquals("KEK/7", KeyAliasUtils.getAlias(false, 4, 7));
        assertThrows(SecurityException.class, () -> KeyAliasUtils.getAlias(false, 5, 1));
    }
}
