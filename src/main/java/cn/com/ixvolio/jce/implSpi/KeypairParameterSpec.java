/*
 * Immutable holder of the PIN, key size and key index for ECCKeyPairGeneratorSpi.init, where a
 * null pin or keyIndex leaves the generator's current value.
 */
package cn.com.ixvolio.jce.implSpi;

import java.security.spec.AlgorithmParameterSpec;

public class KeypairParameterSpec implements AlgorithmParameterSpec {

    private final String pin;
    private final int keySize;
    /**
     * Boxed so that null can mean keep the current index.
     */
    private final Integer keyIndex;

    public KeypairParameterSpec(String pin, int keySize, Integer keyIndex) {
        this.pin = pin;
        this.keySize = keySize;
        this.keyIndex = keyIndex;

    }

    public String getPin() {
        return pin;
    }

    public int getKeySize() {
        return keySize;
    }

    public Integer getKeyIndex() {
        return keyIndex;
    }

}
