/*
 * Generates RSA key pairs on a service session. With mode 0 the service creates the key material,
 * which is then wrapped as JCA PublicKey and PrivateKey objects. Any other mode delegates to the
 * inherited getInternalKeyPair. The init methods set keysize, and the parameter form can also set
 * the pin and key index used by the inherited code. InternalKey sets mode 1, and EncKey also sets
 * type to KeyType.UEK_RSA. finalize closes the session.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.baseSpi.KeyPairGeneratorBaseSpi;
import cn.com.ixvolio.jce.constant.KeyType;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.entity.RSASdfPrivateKey;
import cn.com.ixvolio.jce.entity.RSASdfPublicKey;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.entity.RsaPrivateKey;
import cn.com.ixvolio.sdfapi.entity.RsaPublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class RSAKeyPairGeneratorSpi extends KeyPairGeneratorBaseSpi {

    private final JceService jceService;

    public RSAKeyPairGeneratorSpi(){
        jceService = JceServiceFactory.createJceService();
    }

    @Override
    public void init(int keysize, SecureRandom random) {
        // The SecureRandom argument is not used; only the size is kept.
        this.keysize = keysize;
    }

    @Override
    public void init(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (params instanceof KeypairParameterSpec) {
            KeypairParameterSpec customParams = (KeypairParameterSpec) params;
            // A null pin or index keeps the current value, while keysize is always replaced by the
            // spec's value.
            pin = customParams.getPin() != null ? customParams.getPin() : pin;
            keysize = customParams.getKeySize();
            index = customParams.getKeyIndex() != null ? customParams.getKeyIndex() : index;
        } else {
            // Any other spec type is rejected, and keysize, pin and index keep their current
            // values.
            throw new InvalidAlgorithmParameterException("Unsupported parameter type");
        }
    }

    @Override
    public KeyPair genKeyPair() {
        return sdfGenKeyPair();
    }

    private KeyPair sdfGenKeyPair() {
        if (mode == 0) {

            RsaPublicKey pucPublicKey = new RsaPublicKey();
            RsaPrivateKey pucPrivateKey = new RsaPrivateKey();
            // The service fills the two empty holders, and a nonzero status throws
            // ServiceException before they are read.
            long ret = jceService.generateKeyPairRsa(keysize, pucPublicKey, pucPrivateKey);

            if (ret != 0) {
                throw new ServiceException((int) ret, "生成密钥对失败");
            }

            // 拼装公钥
            PublicKey pubkey = RSASdfPublicKey.wrapRSAPubKey(pucPublicKey);
            // 组装私钥
            PrivateKey prikey = RSASdfPrivateKey.parse(pucPrivateKey);

            return new KeyPair(pubkey, prikey);
        }else {
            // Every nonzero mode takes this path, with the same service session passed in.
            return getInternalKeyPair(jceService);
        }

    }

    @Override
    protected void finalize() throws Throwable {
        jceService.closeSession();
        super.finalize();
    }

    public static class InternalKey extends RSAKeyPairGeneratorSpi {
        public InternalKey() {
            super();
            // Set after super() so the mode check in sdfGenKeyPair sees 1; the base constructor
            // does not depend on the mode.
            mode = 1;
        }

        public static class EncKey extends InternalKey {
            public EncKey() {
                super();
                type = KeyType.UEK_RSA;
            }
        }
    }
}
