/*
 * Encrypts and decrypts with SM4 in ECB or CBC mode through a JCA Cipher pinned to the provider
 * named "BC", and makes random 16-byte keys. Every call creates its own Cipher, so calls share no
 * state. The "BC" provider must already be registered with Security, otherwise getInstance throws
 * NoSuchProviderException.
 */
package cn.com.ixvolio.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SM4 with PKCS#5 padding in software, through the provider registered as "BC".
 */
public class SM4Util {

    /**
     * 16 random bytes.
     */
    public static byte[] generateKey() {
        // SM4 keys are 128 bits, so 16 bytes.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static byte[] encrypt_ECB_Padding(byte[] key, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        // PKCS5Padding always adds 1 to 16 bytes, so a 43-byte input gives 48 bytes and a 48-byte
        // input gives 64.
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(data);
    }

    public static byte[] decrypt_ECB_Padding(byte[] key, byte[] cipherText) throws IllegalBlockSizeException,
            BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", "BC");
        // The input must be a whole number of 16-byte blocks ending in valid padding; a wrong key
        // or damaged data usually ends in BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(cipherText);
    }

    public static byte[] encrypt_CBC_Padding(byte[] key, byte[] iv, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding", "BC");
        // The IV must be 16 bytes, and the same IV must be passed to decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public static byte[] decrypt_CBC_Padding(byte[] key, byte[] iv, byte[] cipherText)
            throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException,
            InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding", "BC");
        // A wrong IV corrupts only the first plaintext block, so the padding check alone may not
        // catch it.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
        return cipher.doFinal(cipherText);
    }
}
