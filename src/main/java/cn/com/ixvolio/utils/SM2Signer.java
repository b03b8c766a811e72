/*
 * Signs and verifies SM2 signatures over SM3, either hashing the message itself or taking a digest
 * the caller already computed. init takes the key and random source from the parameters, derives
 * the public point, and in message mode starts the SM3 state with Z built from UserId.UserId, the
 * curve and that point. update feeds the SM3 state or, in digest mode, a byte buffer.
 * generateSignature and verifySignature both take e from digestDoFinal. SM3 doFinal resets its
 * state and drops Z with it, so init must run again before each new message.
 */
package cn.com.ixvolio.utils;

import cn.com.ixvolio.jce.constant.UserId;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 signer over either the message (the digest is SM3(Z || M) with the default user ID) or a
 * digest the caller has already computed. Signatures are DER SEQUENCE {r, s}.
 */
public class SM2Signer {

    /**
     * In message mode this holds Z followed by the message bytes.
     */
    private final SM3Digest digest = new SM3Digest();
    /**
     * In digest mode the raw input collects here and is used as e unchanged.
     */
    private final ByteArrayOutputStream digestInput = new ByteArrayOutputStream();
    private boolean isDigest;
    private ECDomainParameters domain;
    private ECPrivateKeyParameters privateKey;
    private ECPoint publicPoint;
    private SecureRandom random;

    /**
     * @param forSigning true to sign, false to verify
     * @param isDigest   true when the input is already the digest to sign or verify
     * @param params     EC key parameters, optionally with a SecureRandom; a public key is enough
     *                   for digestDoFinal
     */
    public void init(boolean forSigning, boolean isDigest, CipherParameters params) {
        this.isDigest = isDigest;
        // A fresh SecureRandom is the default; it is replaced only when the parameters wrap their
        // own random source.
        random = new SecureRandom();
        if (params instanceof ParametersWithRandom) {
            random = ((ParametersWithRandom) params).getRandom();
            params = ((ParametersWithRandom) params).getParameters();
        }
        ECKeyParameters key = (ECKeyParameters) params;
        domain = key.getParameters();
        if (key instanceof ECPrivateKeyParameters) {
            privateKey = (ECPrivateKeyParameters) key;
            // From a private key the public point is d·G, so Z and verification also work when
            // init got only the private key. normalize makes the affine coordinates readable for
            // getZ.
            publicPoint = new FixedPointCombMultiplier().multiply(domain.getG(), privateKey.getD()).normalize();
        } else {
            publicPoint = ((ECPublicKeyParameters) key).getQ();
        }
        // Both resets drop input from an earlier init.
        digest.reset();
        digestInput.reset();
        if (!isDigest) {
            // Z must go into the digest before any message byte, and getZ reads domain and
            // publicPoint, so this step has to come after both are set.
            byte[] z = getZ(UserId.UserId.getBytes());
            digest.update(z, 0, z.length);
        }
    }

    public void update(byte[] data) {
        if (isDigest) {
            digestInput.write(data, 0, data.length);
        } else {
            digest.update(data, 0, data.length);
        }
    }

    /**
     * The digest that is signed: SM3(Z || M), or the input itself in digest mode.
     */
    public byte[] digestDoFinal() {
        if (isDigest) {
            return digestInput.toByteArray();
        }
        // SM3 gives 32 bytes, and doFinal leaves the digest reset with no Z in it.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    public byte[] generateSignature() throws CryptoException {
        BigInteger n = domain.getN();
        // The digest is read as an unsigned big-endian integer.
        BigInteger e = new BigInteger(1, digestDoFinal());
        BigInteger d = privateKey.getD();
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                // k is drawn from [1, n-1].
                k = BigIntegers.createRandomInRange(ECConstants.ONE, n.subtract(ECConstants.ONE), random);
                BigInteger x1 = new FixedPointCombMultiplier().multiply(domain.getG(), k).normalize()
                        .getAffineXCoord().toBigInteger();
                // r = (e + x1) mod n, where x1 is the x coordinate of k·G.
                r = e.add(x1).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n));
            // s = (1 + d)^-1 · (k − r·d) mod n; BigInteger.mod returns a value in [0, n-1] even
            // when k − r·d is negative. An s of 0 restarts with a new k.
            s = d.add(ECConstants.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);
        try {
            // The result is DER SEQUENCE {r, s}.
            return StandardDSAEncoding.INSTANCE.encode(n, r, s);
        } catch (Exception ex) {
            throw new CryptoException("unable to encode signature: " + ex.getMessage(), ex);
        }
    }

    public boolean verifySignature(byte[] signature) {
        BigInteger n = domain.getN();
        BigInteger[] rs;
        try {
            // Bytes that are not a valid DER pair count as a failed verification instead of an
            // exception.
            rs = StandardDSAEncoding.INSTANCE.decode(n, signature);
        } catch (Exception ex) {
            return false;
        }
        BigInteger r = rs[0];
        BigInteger s = rs[1];
        // r and s must both lie in [1, n-1].
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        // t = (r + s) mod n; t = 0 is rejected.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        // The point s·G + t·P is computed in one combined multiplication.
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(domain.getG(), s, publicPoint, t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger e = new BigInteger(1, digestDoFinal());
        // The signature holds only when (e + x1') mod n equals r, where x1' is the x coordinate of
        // that point.
        return e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /**
     * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA).
     */
    private byte[] getZ(byte[] userId) {
        SM3Digest sm3 = new SM3Digest();
        // ENTL is the ID length in bits, written as two big-endian bytes; a 16-byte ID gives 128,
        // so the bytes 0x00 and 0x80.
        int bits = userId.length * 8;
        sm3.update((byte) (bits >> 8));
        sm3.update((byte) bits);
        sm3.update(userId, 0, userId.length);
        addFieldElement(sm3, domain.getCurve().getA());
        addFieldElement(sm3, domain.getCurve().getB());
        addFieldElement(sm3, domain.getG().getAffineXCoord());
        addFieldElement(sm3, domain.getG().getAffineYCoord());
        addFieldElement(sm3, publicPoint.getAffineXCoord());
        addFieldElement(sm3, publicPoint.getAffineYCoord());
        byte[] z = new byte[sm3.getDigestSize()];
        sm3.doFinal(z, 0);
        return z;
    }

    private static void addFieldElement(SM3Digest sm3, ECFieldElement v) {
        // getEncoded gives the element as fixed-length big-endian bytes, 32 for a 256-bit field,
        // so each value adds the same number of bytes to Z.
        byte[] p = v.getEncoded();
        sm3.update(p, 0, p.length);
    }
}
