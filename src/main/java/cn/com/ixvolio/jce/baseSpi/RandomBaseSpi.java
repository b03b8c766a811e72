package cn.com.ixvolio.jce.baseSpi;

import java.security.SecureRandomSpi;

/**
 * Secure random base: every request is answered by genRandom.
 */
public abstract class RandomBaseSpi extends SecureRandomSpi {

    /**
     * The bytes of the last genRandom call.
     */
    protected byte[] data;

    protected abstract byte[] genRandom(int count);

    @Override
    protected void engineSetSeed(byte[] seed) {
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        System.arraycopy(genRandom(bytes.length), 0, bytes, 0, bytes.length);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return genRandom(numBytes);
    }
}
