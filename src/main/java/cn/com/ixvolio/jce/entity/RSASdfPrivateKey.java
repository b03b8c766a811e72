/*
 * Holds an RSA private key as raw device arrays and, through the static parse method, rebuilds a
 * JCA PrivateKey from a device key blob. parse reads the modulus, private exponent, both primes,
 * both prime exponents and the coefficient, trims 1024-bit values to the back half of their
 * buffers, and appends each as a DER INTEGER. The result is then wrapped from the inside out in a
 * sequence, an octet string and an outer sequence, and decoded by KeyFactory as PKCS#8. The
 * instance getters only convert stored arrays and play no part in parse.
 */
package cn.com.ixvolio.jce.entity;

import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.entity.RsaPrivateKey;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSASdfPrivateKey implements RSAPrivateKey {


    public byte[] priExponent;
    public int algorithm;
    public byte[] modulus;
    public String transform;

    public RSASdfPrivateKey(byte[] priExponent, int algorithm, byte[] modulus,
                            String algName) {
        this.priExponent = priExponent;
        this.algorithm = algorithm;
        this.modulus = modulus;
        this.transform = algName;
    }

    /**
     * 取得私钥指数
     */
    @Override
    public BigInteger getPrivateExponent() {
        // BigInteger(String) parses base 10, so the text from DCUtil.bytesToString must be decimal
        // digits or a NumberFormatException is thrown; getModulus keeps the same rule.
        return new BigInteger(DCUtil.bytesToString(priExponent, 0));
    }

    @Override
    public String getAlgorithm() {
        return null;
    }

    @Override
    public String getFormat() {
        // Returns the numeric algorithm field as text, so 3 becomes "3", not an encoding name;
        // getEncoded likewise gives an empty array.
        return String.valueOf(algorithm);
    }

    @Override
    public byte[] getEncoded() {
        return new byte[0];
    }

    @Override
    public BigInteger getModulus() {
        return new BigInteger(DCUtil.bytesToString(modulus, 0));
    }


    public String getTransform() {
        return transform;
    }

    public void setTransform(String transform) {
        this.transform = transform;
    }


    /**
     * JCA failures become ServiceException; an empty component array, or a prime or prime-exponent
     * array with fewer than two entries, fails earlier with an index exception.
     */
    public static PrivateKey parse(RsaPrivateKey rsaPrikeyBlob) {
        boolean bit1024 = false;
        if (rsaPrikeyBlob.getBits() == 1024) {
            bit1024 = true;
        }

        byte[] prikey = new byte[0];
        byte[] Modulus = rsaPrikeyBlob.getM();
        byte[] PriExp = rsaPrikeyBlob.getD();
        byte[] Prime1 = rsaPrikeyBlob.getPrime()[0];
        byte[] Prime2 = rsaPrikeyBlob.getPrime()[1];
        byte[] Prime1Exp = rsaPrikeyBlob.getPexp()[0];
        byte[] Prime2Exp = rsaPrikeyBlob.getPexp()[1];
        byte[] Coef = rsaPrikeyBlob.getCoef();

        // 1024位密钥只取各分量的后半部分
        if (bit1024) {
            // Each 1024-bit value is read from the back half of its buffer, so a 256-byte modulus
            // buffer yields its last 128 bytes, the layout RSASdfPublicKey.toByteArray writes.
            Modulus = DCUtil.byteSub(Modulus, Modulus.length / 2, Modulus.length / 2);
            PriExp = DCUtil.byteSub(PriExp, PriExp.length / 2, PriExp.length / 2);
            Prime1 = DCUtil.byteSub(Prime1, Prime1.length / 2, Prime1.length / 2);
            Prime2 = DCUtil.byteSub(Prime2, Prime2.length / 2, Prime2.length / 2);
            Prime1Exp = DCUtil.byteSub(Prime1Exp, Prime1Exp.length / 2, Prime1Exp.length / 2);
            Prime2Exp = DCUtil.byteSub(Prime2Exp, Prime2Exp.length / 2, Prime2Exp.length / 2);
            Coef = DCUtil.byteSub(Coef, Coef.length / 2, Coef.length / 2);
        }

        byte[] zero = new byte[1]; //全0字节

        // The 0x82 here and in octetHeader declares a two-byte DER length, which the bytes from
        // DCUtil.intToHexBytes prepended later must supply.
        byte[] seqHeader = new byte[]{0x30, -126};//固定

        byte[] version = new byte[]{0x02, 0x01, 0x00};//固定

        byte[] octetHeader = new byte[]{0x04, -126};

        byte[] algId = new byte[]{0x02, 0x01, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00};

        byte[] mHead;
        byte[] PriExpHead;
        // Written for every key; the public exponent is not taken from the blob.
        byte[] expDer = new byte[]{0x02, 0x03, 0x01, 0x00, 0x01};

        //构建prikey
        if (Modulus[0] < 0)
            Modulus = DCUtil.addBytes(zero, Modulus);//增加一个全0字节
        // A lead byte with its top bit set would make the DER INTEGER negative, hence the zero
        // byte above: a 128-byte modulus starting 0xC3 becomes 129 bytes.
        int ModulusLen = Modulus.length;
        // Over 129 bytes is the 2048-bit case with a fixed two-byte length, 257 if a zero leads,
        // else 256; otherwise one length byte is used, e.g. 02 81 81 for 129 bytes.
        if (ModulusLen > 129) {
            if (Modulus[0] == 00) { //高位全0
                mHead = new byte[]{0x02, -126, 0x01, 0x01};
            } else {
                mHead = new byte[]{0x02, -126, 0x01, 0x00};
            }
        } else {
            mHead = new byte[]{0x02, -127, (byte) ModulusLen};
        }
        prikey = DCUtil.addBytes(prikey, mHead);//加M头
        prikey = DCUtil.addBytes(prikey, Modulus);
        prikey = DCUtil.addBytes(prikey, expDer);//加E

        // Only an exponent padded here declares 257 bytes; one that already began with zero in the
        // blob, or any other length over 129, declares 256.
        boolean priExpAddZero = false;
        if (PriExp[0] < 0) {
            PriExp = DCUtil.addBytes(zero, PriExp);//增加一个全0字节
            priExpAddZero = true;
        }
        int PriExpLen = PriExp.length;
        if (PriExpLen > 129) {
            if (PriExp[0] == 00) { //高位全0
                if (priExpAddZero) { //之前是负数添加全0字节
                    PriExpHead = new byte[]{0x02, -126, 0x01, 0x01};
                    prikey = DCUtil.addBytes(prikey, PriExpHead);
                } else {
                    PriExpHead = new byte[]{0x02, -126, 0x01, 0x00};
                    prikey = DCUtil.addBytes(prikey, PriExpHead);
                }
            } else {
                PriExpHead = new byte[]{0x02, -126, 0x01, 0x00};
                prikey = DCUtil.addBytes(prikey, PriExpHead);
            }
        } else {
            PriExpHead = new byte[]{0x02, -127, (byte) PriExpLen};
            prikey = DCUtil.addBytes(prikey, PriExpHead);
        }

        prikey = DCUtil.addBytes(prikey, PriExp);//加D


        byte[] Prime1Head;
        if (Prime1[0] < 0)
            Prime1 = DCUtil.addBytes(zero, Prime1);
        int Prime1Len = Prime1.length;
        // These are half-size values: above 65 bytes they use the 0x81 one-byte length form, else
        // the short form, so a padded 65-byte 1024-bit prime gets 02 41.
        if (Prime1Len > 65) {
            Prime1Head = new byte[]{0x02, -127, (byte) Prime1Len};
        } else {
            Prime1Head = new byte[]{0x02, (byte) Prime1Len};
        }
        prikey = DCUtil.addBytes(prikey, Prime1Head);
        prikey = DCUtil.addBytes(prikey, Prime1);


        byte[] Prime2Head;
        if (Prime2[0] < 0)
            Prime2 = DCUtil.addBytes(zero, Prime2);
        int Prime2Len = Prime2.length;
        if (Prime2Len > 65) {
            Prime2Head = new byte[]{0x02, -127, (byte) Prime2Len};
        } else {
            Prime2Head = new byte[]{0x02, (byte) Prime2Len};
        }
        prikey = DCUtil.addBytes(prikey, Prime2Head);
        prikey = DCUtil.addBytes(prikey, Prime2);


        byte[] Prime1ExpHead;
        if (Prime1Exp[0] < 0)
            Prime1Exp = DCUtil.addBytes(zero, Prime1Exp);
        int Prime1ExpLen = Prime1Exp.length;
        if (Prime1ExpLen > 65) {
            Prime1ExpHead = new byte[]{0x02, -127, (byte) Prime1ExpLen};
        } else {
            Prime1ExpHead = new byte[]{0x02, (byte) Prime1ExpLen};
        }
        prikey = DCUtil.addBytes(prikey, Prime1ExpHead);
        prikey = DCUtil.addBytes(prikey, Prime1Exp);

        byte[] Prime2ExpHead;
        if (Prime2Exp[0] < 0)
            Prime2Exp = DCUtil.addBytes(zero, Prime2Exp);
        int Prime2ExpLen = Prime2Exp.length;
        if (Prime2ExpLen > 65) {
            Prime2ExpHead = new byte[]{0x02, -127, (byte) Prime2ExpLen};
        } else {
            Prime2ExpHead = new byte[]{0x02, (byte) Prime2ExpLen};
        }
        prikey = DCUtil.addBytes(prikey, Prime2ExpHead);
        prikey = DCUtil.addBytes(prikey, Prime2Exp);

        byte[] Coefhead;
        if (Coef[0] < 0)
            Coef = DCUtil.addBytes(zero, Coef);
        int CoefLen = Coef.length;
        if (CoefLen > 65) {
            Coefhead = new byte[]{0x02, -127, (byte) CoefLen};
        } else {
            Coefhead = new byte[]{0x02, (byte) CoefLen};
        }
        prikey = DCUtil.addBytes(prikey, Coefhead);
        prikey = DCUtil.addBytes(prikey, Coef);


        // Each DER length counts bytes already built, so wrapping runs inside out: version plus
        // components form the inner sequence, which is measured again for the octet string, then
        // again with algId in front for the outer sequence.
        prikey = DCUtil.addBytes(version, prikey);
        byte[] len = DCUtil.intToHexBytes(prikey.length);
        prikey = DCUtil.addBytes(len, prikey);
        prikey = DCUtil.addBytes(seqHeader, prikey);
        len = DCUtil.intToHexBytes(prikey.length);
        prikey = DCUtil.addBytes(len, prikey);
        prikey = DCUtil.addBytes(octetHeader, prikey);

        prikey = DCUtil.addBytes(algId, prikey);
        len = DCUtil.intToHexBytes(prikey.length);
        prikey = DCUtil.addBytes(len, prikey);
        prikey = DCUtil.addBytes(seqHeader, prikey);

        // addProvider skips an already registered BouncyCastle, but the KeyFactory below names no
        // provider, so the highest-priority provider offering RSA decodes the key.
        Security.addProvider(new BouncyCastleProvider());
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(prikey);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException ex) {

            throw new ServiceException(-1, ex.getMessage());
        }
        try {
            PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
            return privateKey;
        } catch (InvalidKeySpecException ex) {

            throw new ServiceException(-1, ex.getMessage());
        }
    }

}
