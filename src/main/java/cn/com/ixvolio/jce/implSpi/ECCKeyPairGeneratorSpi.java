/*
 * Generates SM2 key pairs through a JceService that is created per instance and closed in
 * finalize. With mode 0, the service makes a key pair: its X and Y are wrapped into a PublicKey,
 * and its private part is wrapped together with its public key. Any other mode hands off to the
 * base getInternalKeyPair, using the type, index and pin fields that init(AlgorithmParameterSpec)
 * can set. InternalKey sets mode 1, and EncKey also changes type.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.baseSpi.KeyPairGeneratorBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.jce.constant.KeyType;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.entity.EccPrivateKey;
import cn.com.ixvolio.sdfapi.entity.EccPublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * ECC密钥对生成类
 */
public class ECCKeyPairGeneratorSpi extends KeyPairGeneratorBaseSpi {

    private final JceService jceService;

    public ECCKeyPairGeneratorSpi() {
        type = KeyType.USK_SM2;
        jceService = JceServiceFactory.createJceService();
    }

    @Override
    public void init(int keysize, SecureRandom random) {
        this.keysize = keysize;
    }

    @Override
    public void init(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeypairParameterSpec)) throw new InvalidAlgorithmParameterException("Unsupported parameter type");
        KeypairParameterSpec customParams = (KeypairParameterSpec) params;
        // A null pin or index in the spec keeps the current field value, while keySize is always
        // replaced, even by 0.
        this.pin = customParams.getPin()!= null?customParams.getPin():pin;
        this.keysize = customParams.getKeySize();
        this.index = customParams.getKeyIndex()!= null?customParams.getKeyIndex():index;
    }

    @Override
    public KeyPair genKeyPair() {
        return sdfGenKeyPair();
    }


    private KeyPair sdfGenKeyPair() {
        // mode 0：外部密钥对，否则取内部密钥对
        if (mode == 0) {
            EccPublicKey pucPublicKey = new EccPublicKey();
            EccPrivateKey pucPrivateKey = new EccPrivateKey();
            // The long result is narrowed to int for the exception code.
            long ret = jceService.generateKeyPairEcc(ErrorCode.SGD_SM2, keysize, pucPublicKey, pucPrivateKey);
            if (ret != 0) {
                throw new ServiceException((int) ret, "生成密钥对失败");
            }
            // The public key coordinates are taken from bytes 32 to 63 of each field.
            byte x[] = DCUtil.byteSub(pucPublicKey.getX(), 32, 32);
            byte y[] = DCUtil.byteSub(pucPublicKey.getY(), 32, 32);
            PublicKey pubkey = EccPublicKey.wrapECPubKey(x, y);
            PrivateKey prikey = EccPublicKey.wrapECPriKey(pucPrivateKey, pucPublicKey);
            return new KeyPair(pubkey, prikey);

        } else {
            return getInternalKeyPair(jceService);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // finalize is called by the garbage collector, so the session closes at no fixed time.
        jceService.closeSession();
        super.finalize();
    }

    /**
     * mode is set after super() so sdfGenKeyPair takes the internal branch. EncKey also replaces
     * type.
     */
    public static class InternalKey extends ECCKeyPairGeneratorSpi{

        public InternalKey() {
            super();
            this.mode = 1;
        }

        public static class EncKey extends InternalKey{
            public EncKey() {
                super();
                this.type = KeyType.UEK_SM2;
            }
        }
    }
}
