/*
 * Holds an RSA public key as exponent and modulus arrays and converts between JCA public keys and
 * the device RsaPublicKey blob. parsePubKey turns a JCA key into a blob, sizing the modulus with
 * toByteArray; wrapRSAPubKey goes back by having rsa_pubKey_wrap build an X.509 encoding and
 * decoding it with the BC KeyFactory. Both directions share one layout: a 1024-bit modulus sits in
 * the back half of a 256-byte buffer, and a full 2048-bit one fills 256 bytes.
 */
package cn.com.ixvolio.jce.entity;

import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.entity.RsaPublicKey;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSASdfPublicKey implements RSAPublicKey {
    /**
     * Stored by the constructor; no method here reads it.
     */
    public int bitLen;
    public byte[] publicExponent; // 公钥指数
    public byte[] modulus; // 模

    public RSASdfPublicKey(int bitLen, byte[] publicExponent, byte[] modulus) {

        this.bitLen = bitLen;
        this.publicExponent = publicExponent;
        this.modulus = modulus;
    }

    @Override
    public BigInteger getPublicExponent() {
        // Reads the array as big-endian two's complement, so a first byte of 0x80 or more gives a
        // negative number unless a zero byte leads; getModulus works the same way.
        return new BigInteger(publicExponent);
    }

    @Override
    public String getAlgorithm() {
        return null;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return new byte[0];
    }

    @Override
    public BigInteger getModulus() {
        return new BigInteger(modulus);
    }


    public static RsaPublicKey parsePubKey(PublicKey publicKey) {
        if (!(publicKey instanceof RSAPublicKey))
            return null;
        RSAPublicKey pubSkfKey = (RSAPublicKey) publicKey;
        RsaPublicKey pubKey = new RsaPublicKey();
        pubKey.setE(pubSkfKey.getPublicExponent().toByteArray());
        // The length includes BigInteger's sign byte: a 1024-bit modulus gives 129 and lands in
        // the 1024 branch, a 2048-bit one gives 257; any length outside 128..255, smaller keys
        // included, is labelled 2048.
        int modLen = pubSkfKey.getModulus().toByteArray().length;
        if (modLen >= 128 && modLen < 256) {
            pubKey.setM(toByteArray(pubSkfKey.getModulus(), 1024));
            pubKey.setBits(1024);
        } else {
            pubKey.setM(toByteArray(pubSkfKey.getModulus(), 2048));
            pubKey.setBits(2048);
        }
        return pubKey;
    }

    public static byte[] toByteArray(BigInteger bi, int bitlen) {
        if (bitlen == 2048) {
            byte[] array = bi.toByteArray();
            // Drops the sign byte BigInteger adds for a set top bit, so a 2048-bit modulus returns
            // as 256 bytes.
            if (array[0] == 0) {
                byte[] array_1024 = new byte[array.length - 1];
                System.arraycopy(array, 1, array_1024, 0, array_1024.length);
                array = array_1024;
            }
            return array;
        } else if (bitlen == 1024) {
            byte[] array = bi.toByteArray();
            if (array[0] == 0) {
                byte[] array_1024 = new byte[array.length - 1];
                System.arraycopy(array, 1, array_1024, 0, array_1024.length);
                array = array_1024;
            }
            // 放入256字节缓冲区的后半部分
            byte[] array_1024 = new byte[256];
            // Right-aligns a 128-byte value at offsets 128..255 behind zeros; more than 128 bytes
            // here makes arraycopy throw.
            System.arraycopy(array, 0, array_1024, 128, array.length);
            return array_1024;
        }
        return null;
    }

    /**
     * Returns null when the blob is neither 1024 nor 2048 bits. It reads the key with the provider
     * registered as BC, and registers BouncyCastle first, as RSASdfPrivateKey.parse does.
     */
    public static PublicKey wrapRSAPubKey(RsaPublicKey rsapublickeyblob) {
        byte[] rsa_key = rsa_pubKey_wrap(rsapublickeyblob);
        if (rsa_key == null)
            return null;
        Security.addProvider(new BouncyCastleProvider());
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(rsa_key);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA", "BC");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {

            throw new ServiceException(-1, e.getMessage());
        }
        try {
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

            return publicKey;

        } catch (InvalidKeySpecException e) {
            throw new ServiceException(-1, e.getMessage());
        }

    }

    /**
     * Picks a fixed prefix by bit size and lead-byte sign, then appends the modulus and a fixed
     * exponent INTEGER; the blob's own exponent is not read.
     */
    private static byte[] rsa_pubKey_wrap(RsaPublicKey rsapublickeyblob) {
        byte[] end = new byte[]{0x02, 0x03, 0x01, 0x00, 0x01};
        byte[] modulus = rsapublickeyblob.getM();
        if (rsapublickeyblob.getBits() == 1024) {
            // A 256-byte buffer holds the 1024-bit modulus in its back half, as toByteArray writes
            // it; a shorter one is used whole.
            if (modulus.length == 256) //取后128字节
            {
                modulus = DCUtil.byteSub(modulus, 128, 128);
            }

            // The prefix lengths fit a 128-byte modulus; a lead byte of 0x80 or more needs the
            // zero pad ending the next prefix, which adds one to the INTEGER and to each enclosing
            // length.
            if (modulus[0] > 0) { //最高位为0，不补0字节
                byte[] pre = new byte[]{0x30, -127, -98, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
                        0x0D, 0x01, 0x01, 0x01, 0x05, 0x00,
                        0x03, -127, -116, 0x00, 0x30, -127, -120, 0x02, -127, -128};
                return DCUtil.addBytes(DCUtil.addBytes(pre, modulus), end);
            } else if (modulus[0] < 0) { //最高位为1，前补一个0字节
                byte[] pre = new byte[]{0x30, -127, -97, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
                        0x0D, 0x01, 0x01, 0x01, 0x05, 0x00,
                        0x03, -127, -115, 0x00, 0x30, -127, -119, 0x02, -127, -127, 0x00};
                return DCUtil.addBytes(DCUtil.addBytes(pre, modulus), end);
            } else {
                byte[] pre = new byte[]{0x30, -127, -97, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
                        0x0D, 0x01, 0x01, 0x01, 0x05, 0x00,
                        0x03, -127, -115, 0x00, 0x30, -127, -119, 0x02, -127, -127};
                return DCUtil.addBytes(DCUtil.addBytes(pre, modulus), end);
            }

        } else if (rsapublickeyblob.getBits() == 2048) {
            // No slicing here, so the modulus is expected as 256 bytes; with the top bit set the
            // trailing zero in the prefix grows the INTEGER to 257 bytes.
            if (modulus[0] >= 0) {
                byte[] pre = new byte[]{0x30, -126, 0x01, 0x21, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
                        0x0D, 0x01, 0x01, 0x01, 0x05, 0x00,
                        0x03, -126, 0x01, 0x0E, 0x00, 0x30, -126, 0x01, 0x09, 0x02, -126, 0x01, 0x00};
                return DCUtil.addBytes(DCUtil.addBytes(pre, modulus), end);
            } else {
                byte[] pre = new byte[]{0x30, -126, 0x01, 0x22, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
                        0x0D, 0x01, 0x01, 0x01, 0x05, 0x00,
                        0x03, -126, 0x01, 0x0F, 0x00, 0x30, -126, 0x01, 0x0A, 0x02, -126, 0x01, 0x01, 0x00};
                return DCUtil.addBytes(DCUtil.addBytes(pre, modulus), end);
            }

        }
        return null;
    }
}
