package cn.com.ixvolio.jce.spec;

/**
 * The signer's user ID for SM2 signatures, read through getID().
 */
public class SM2ParameterSpec extends org.bouncycastle.jcajce.spec.SM2ParameterSpec {

    public SM2ParameterSpec(byte[] id) {
        super(id);
    }
}
