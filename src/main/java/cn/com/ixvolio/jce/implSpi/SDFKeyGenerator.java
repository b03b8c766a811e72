/*
 * Makes secret keys for AES, SM4 and SM1 through the device service, in one of two ways chosen by
 * mode. With mode 0, the key is keySize/8 random bytes from the device, wrapped in a
 * SecretKeySpec. With mode 1, a KEK is generated and kept inside the device at an index, and the
 * returned key's encoded form is that index as decimal text, the form SDFHmacBaseSpi parses when
 * isInternal is set. The init methods only store keySize and the index, so they take effect only
 * if called before generateKey. The nested classes fix the algorithm name, and their InternalKey
 * variants switch to mode 1.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.constant.KeyType;
import cn.com.ixvolio.jce.service.JceService;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SDFKeyGenerator extends KeyGeneratorSpi {
    // 128 bits, as engineInit(SecureRandom) sets, when no init is called
    private int keySize = 128;
    /**
     * Device slot used in mode 1; 0 means none was chosen, and engineGenerateKey then picks one.
     */
    private int index;
    private final JceService jceService = JceServiceFactory.createJceService();

    /**
     * Algorithm name stored in each returned SecretKeySpec; set only by the nested classes, so it
     * is null on a bare instance.
     */
    protected String algorithm;
    /**
     * 0 returns random key bytes; 1 generates a key held in the device and returns its index.
     */
    protected int mode = 0;

    public SDFKeyGenerator() {
    }

    protected void engineInit(SecureRandom secureRandom) {
        keySize = 128;
    }

    /**
     * Only KeypairParameterSpec is accepted; a null key index keeps the index set earlier, and the
     * SecureRandom is ignored.
     */
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        if (algorithmParameterSpec instanceof KeypairParameterSpec) {
            KeypairParameterSpec customParams = (KeypairParameterSpec) algorithmParameterSpec;
            keySize = customParams.getKeySize();
            index = customParams.getKeyIndex() != null ? customParams.getKeyIndex() : index;
            return;
        } else {
            throw new InvalidAlgorithmParameterException("Unsupported parameter type");
        }
    }

    protected void engineInit(int size, SecureRandom secureRandom) {
        keySize = size;
    }

    protected SecretKey engineGenerateKey() {
        if (mode == 1) {
            // Index 0 means no index was chosen; a picked index stays local, so the next call picks
            // again.
            int index = this.index;
            if (index == 0) {
                // no index given: pick the slot just outside the used index range
                int[] startArr = new int[1];
                int[] endArr = new int[1];
                jceService.getKeyIndexRange(KeyType.KEK, startArr, endArr);
                int start = startArr[0];
                int end = endArr[0];

                // Use the slot just below the range if there is one, otherwise the slot just above
                // it; range 5..20 gives index 4, and range 1..20 gives 21.
                if (start > 1) {
                    index = start - 1;
                } else {
                    index = end + 1;
                }
            }
            // The device reports a non-zero flag for an occupied slot, and generation stops rather
            // than overwrite that key.
            int[] existArr = new int[1];
            jceService.checkKeyExistence(KeyType.KEK, index, existArr);
            if (existArr[0] != 0) {
                throw new SecurityException("key exist ");
            }
            jceService.generateInternalKey(KeyType.KEK, keySize, index, null);
            // The key carries only the index as text, so index 4 gives the bytes of "4".
            return new SecretKeySpec((index + "").getBytes(), algorithm);
        } else {
            // Byte count is keySize/8 rounded down, so 128 gives 16 bytes and 100 gives 12.
            byte[] data = new byte[keySize / 8];
            jceService.generateRandom(keySize / 8, data);
            return new SecretKeySpec(data, algorithm);
        }
    }

    public static class AES extends SDFKeyGenerator {
        public AES() {
            algorithm = "AES";
        }

        /**
         * Keeps the AES name but switches to device-held keys; the SM4 and SM1 InternalKey classes
         * do the same for their algorithms.
         */
        public static class InternalKey extends AES {
            public InternalKey() {
                mode = 1;
            }
        }
    }

    public static class SM4 extends SDFKeyGenerator {
        public SM4() {
            algorithm = "SM4";
        }

        public static class InternalKey extends SM4 {
            public InternalKey() {
                mode = 1;
            }
        }
    }

    public static class SM1 extends SDFKeyGenerator {
        public SM1() {
            algorithm = "SM1";
        }

        public static class InternalKey extends SM1 {
            public InternalKey() {
                mode = 1;
            }
        }
    }
}
