package cn.com.ixvolio.jce.baseSpi;

import cn.com.ixvolio.jce.constant.UserId;
import cn.com.ixvolio.jce.entity.SdfInternalPrivateKey;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.utils.KeyAliasUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Key pair generator base. mode 0 makes a software key pair on the device; any other mode takes
 * the key pair of the given type at index inside the device.
 */
public abstract class KeyPairGeneratorBaseSpi extends KeyPairGeneratorSpi {
    /**
     * KeyType of the device key pair.
     */
    protected int type;
    protected int keysize;
    protected int mode = 0;
    protected String pin;
    protected int index;

    public abstract void init(int keysize, SecureRandom random);

    public abstract void init(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException;

    public abstract KeyPair genKeyPair();

    @Override
    public void initialize(int keysize, SecureRandom random) {
        init(keysize, random);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        init(params, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        return genKeyPair();
    }

    /**
     * 取内部密钥对: grants the private-key right with pin on the service's session, and returns
     * the exported public key with a private key that refers to the key at index.
     */
    protected KeyPair getInternalKeyPair(JceService jceService) {
        byte[] password = (pin == null ? UserId.Pass : pin).getBytes();
        int ret = jceService.accessPrivateKey(null, index, password, password.length);
        if (ret != 0) {
            throw new ServiceException(ret, "私钥访问权限获取失败");
        }
        String alias = KeyAliasUtils.getAlias(false, type, index);
        return new KeyPair(jceService.loadPubKey(alias),
                new SdfInternalPrivateKey(alias, index, jceService.getSession()[0], this));
    }
}
