package cn.com.ixvolio.jce.entity;

import java.security.PrivateKey;

/**
 * A private key that stays in the device. getAlgorithm() is its alias (it contains "/"),
 * getFormat() its index as decimal text and getEncoded() the big-endian session handle that holds
 * the right to use it.
 */
public class SdfInternalPrivateKey implements PrivateKey {

    private final String alias;
    private final int index;
    private final long session;
    /**
     * The object that closes the session when it is collected; held so that it lives as long as
     * this key.
     */
    private final transient Object sessionOwner;

    public SdfInternalPrivateKey(String alias, int index, long session, Object sessionOwner) {
        this.alias = alias;
        this.index = index;
        this.session = session;
        this.sessionOwner = sessionOwner;
    }

    @Override
    public String getAlgorithm() {
        return alias;
    }

    @Override
    public String getFormat() {
        return String.valueOf(index);
    }

    @Override
    public byte[] getEncoded() {
        byte[] encoded = new byte[8];
        for (int i = 0; i < 8; i++) {
            encoded[i] = (byte) (session >>> (56 - 8 * i));
        }
        return encoded;
    }
}
