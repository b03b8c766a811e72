/*
 * Forwards each MessageDigestSpi engine call unchanged to a public abstract method: engineUpdate
 * to update, engineDigest to digest and engineReset to reset. A subclass implements only those and
 * MessageDigest drives it through the engine methods.
 */
package cn.com.ixvolio.jce.baseSpi;

import java.security.MessageDigestSpi;

/**
 * Message digest base: the engine methods hand on to update, digest and reset.
 */
public abstract class MessageDigestBaseSpi extends MessageDigestSpi {

    public abstract void update(byte input);

    public abstract void update(byte[] input, int offset, int len);

    public abstract byte[] digest();

    public abstract void reset();

    @Override
    protected void engineUpdate(byte input) {
        update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        return digest();
    }

    @Override
    protected void engineReset() {
        reset();
    }
}
