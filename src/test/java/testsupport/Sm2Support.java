/*
 * Computes reference results with BouncyCastle so tests can check other code against them: SM2 key
 * pairs on sm2p256v1, X.509 certificates signed SM3withSM2, SM4 ciphers, plain SM3, the SM3 of Z
 * || data that SM2 signs, and SM3withSM2 signing and verification. Each method stands alone, with
 * two exceptions: certificate draws its serial number from a shared counter, and verify uses the
 * curve order to DER-encode raw r || s signatures.
 */
package testsupport;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * BouncyCastle's answers for the tests: SM2 keys, certificates, SM3(Z || M) and SM3withSM2.
 */
public final class Sm2Support {
    /**
     * Passed by instance to every JCA lookup here, so each algorithm comes from BouncyCastle
     * whatever providers are installed.
     */
    public static final Provider BC = new BouncyCastleProvider();
    /**
     * Order of the SM2 curve; the DER encoder in verify takes it to range-check r and s.
     */
    private static final BigInteger N = GMNamedCurves.getByName("sm2p256v1").getN();
    /**
     * Incremented by each certificate call, so certificates made in one run get serials 1, 2, 3
     * and so on.
     */
    private static long serial = 1;

    private Sm2Support() {
    }

    public static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /** A certificate for subjectKey, signed SM3withSM2 by issuer (a CA certificate when ca is true). */
    public static X509Certificate certificate(PublicKey subjectKey, KeyPair issuer, String dn, boolean ca) throws Exception {
        // The issuer name is always CN=Test CA, whichever key signs. Validity runs from one minute
        // before now to one day after, so the certificate is in force as soon as it is made.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"),
                BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name(dn), subjectKey);
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(issuer.getPrivate())));
    }

    /** SM3(Z || data) with the default ID, as BouncyCastle's SM2 signer computes it for publicKey. */
    public static byte[] sm3WithZ(KeyPair pair, byte[] data) throws Exception {
        // One-element array so the anonymous digest can hand its result out of the override.
        byte[][] seen = new byte[1][];
        SM3Digest recording = new SM3Digest() {
            @Override
            public int doFinal(byte[] out, int outOff) {
                // SM2Signer also calls doFinal when it derives Z at init, so the array is
                // overwritten later. The last call, made by generateSignature over Z || data, is
                // the value returned.
                int n = super.doFinal(out, outOff);
                seen[0] = Arrays.copyOfRange(out, outOff, outOff + n);
                return n;
            }
        };
        SM2Signer signer = new SM2Signer(recording);
        signer.init(true, new ParametersWithRandom((ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(pair.getPrivate())));
        signer.update(data, 0, data.length);
        // The signature is discarded; it is generated only to make the signer finish the hash.
        signer.generateSignature();
        return seen[0];
    }

    /** SM4 by BouncyCastle; iv is null for ECB. */
    public static byte[] sm4(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, BC);
        // A null iv means no parameters, as ECB takes. The transformation string picks the mode
        // and padding.
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key, "SM4"));
        } else {
            cipher.init(mode, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    public static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** SM3withSM2 verification by BouncyCastle; r || s signatures (64 or 128 bytes) are DER-encoded first. */
    public static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
        // Raw r || s is split in halves: a 64-byte signature gives 32-byte r and s, and a 128-byte
        // one gives 64-byte halves. Any other length is passed on as DER unchanged.
        if (signature.length == 64 || signature.length == 128) {
            int half = signature.length / 2;
            // An r or s of N or more makes the encoder throw, so such a signature ends in an
            // exception rather than false.
            signature = StandardDSAEncoding.INSTANCE.encode(N, new BigInteger(1, Arrays.copyOf(signature, half)),
                    new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length)));
        }
        Signature verifier = Signature.getInstance("SM3withSM2", BC);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    public static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SM3withSM2", BC);
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }
}
