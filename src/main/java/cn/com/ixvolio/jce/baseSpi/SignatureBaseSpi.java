/*
 * Abstract base for signature engines that run on the JceService. Subclasses supply sign and
 * verify and set hash_algorithm. When hash_algorithm is nonzero, input streams into a device hash
 * through update. When it is zero, input is buffered and handed whole to sign or verify. The init
 * methods pick the service and key and then call reset. A private key whose algorithm name
 * contains "/" is treated as held on the device. An "EC" key is parsed in software, and its public
 * key is derived so that hash() can use it. After each sign or verify, reset starts a new message
 * with the same key.
 */
package cn.com.ixvolio.jce.baseSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.jce.service.impl.JceServiceImpl;
import cn.com.ixvolio.jce.spec.SM2ParameterSpec;
import cn.com.ixvolio.sdfapi.DCUtil;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSAKCalculator;
import org.bouncycastle.crypto.signers.RandomDSAKCalculator;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

public abstract class SignatureBaseSpi extends SignatureSpi {
    /**
     * Status of the last device hash call. update and hashFinal throw once it is nonzero.
     */
    protected long ret;
    /**
     * This buffer grows only when hash_algorithm is 0. Otherwise sign() and verify() receive an
     * empty array. reset() empties it.
     */
    private byte[] data = new byte[0];
    /**
     * Set only through an SM2ParameterSpec and passed to hash(). It stays null otherwise.
     */
    protected byte[] userId;
    protected PublicKey publicKey;
    protected PrivateKey privateKey;
    protected int keyIndex;
    /**
     * True only for keys held on the device.
     */
    protected boolean pinValidate;
    protected int hash_algorithm;
    /**
     * True for keys parsed in software, whether or not they are "EC".
     */
    protected boolean external = false;
    protected JceService jceService;

    @Override
    protected void engineInitVerify(PublicKey publicKey) {
        this.publicKey = publicKey;
        // Verification always uses the default service from the global SdfApi settings. It is set
        // before reset, which may call hashInit on it.
        jceService = JceServiceFactory.createJceService();
        reset();
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        this.privateKey = privateKey;

        String algorithm = privateKey.getAlgorithm();
        // Any name containing "/" splits into more than one part and marks a key held on the
        // device.
        String[] transform = algorithm.split("/");

        if (transform.length > 1) {
            // getFormat carries the key index as decimal text. The encoded bytes, turned into a
            // long, go to the local JceServiceImpl constructor whatever SdfApi.type holds.
            keyIndex = Integer.parseInt(this.privateKey.getFormat());
            pinValidate = true;
            jceService = new JceServiceImpl(DCUtil.bytesToLong(privateKey.getEncoded()));
        } else {
            external = true;
            jceService = JceServiceFactory.createJceService();
            // Names other than "EC" leave publicKey as it was, possibly from an earlier
            // initVerify.
            if (algorithm.equalsIgnoreCase("EC")) {

                try {
                    BCECPrivateKey bcecPrivateKey = convertPKCS8ToECPrivateKey(privateKey.getEncoded());
                    ECPrivateKeyParameters ecPrivateKeyParameters = convertPrivateKeyToParameters(bcecPrivateKey);
                    ParametersWithRandom parameters = new ParametersWithRandom(ecPrivateKeyParameters);
                    ECKeyParameters ecKey = (ECKeyParameters) parameters.getParameters();
                    ECDomainParameters ecParams = ecKey.getParameters();
                    DSAKCalculator kCalculator = new RandomDSAKCalculator();
                    SecureRandom random = CryptoServicesRegistrar.getSecureRandom();
                    kCalculator.init(ecParams.getN(), random);
                    // The public point is G times the private scalar d, normalized, and built on
                    // the same curve parameters.
                    ECPoint pubPoint = createBasePointMultiplier().multiply(ecParams.getG(),
                            ((ECPrivateKeyParameters) ecKey).getD()).normalize();
                    ECDomainParameters domainParameters = new ECDomainParameters(ecParams.getCurve(),
                            ecParams.getG(), ecParams.getN(), ecParams.getH());
                    ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(pubPoint,
                            domainParameters);
                    ECDomainParameters domainParams = ecPublicKeyParameters.getParameters();
                    ECParameterSpec spec = new ECParameterSpec(domainParams.getCurve(), domainParams.getG(), domainParams.getN(), domainParams.getH());
                    BCECPublicKey bcecPublicKey = new BCECPublicKey("EC", ecPublicKeyParameters, spec, BouncyCastleProvider.CONFIGURATION);
                    publicKey = bcecPublicKey;

                } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
                    // Key parsing errors come out as a ServiceException with code -1.
                    throw new ServiceException(-1, e.getMessage());
                }
            }
        }
        reset();
    }

    /**
     * Subclasses can override this to use another multiplier for the base point.
     */
    protected ECMultiplier createBasePointMultiplier() {
        return new FixedPointCombMultiplier();
    }

    public static ECPrivateKeyParameters convertPrivateKeyToParameters(BCECPrivateKey ecPriKey) {
        // 获取椭圆曲线参数
        ECParameterSpec parameterSpec = ecPriKey.getParameters();
        ECDomainParameters domainParameters = new ECDomainParameters(
                parameterSpec.getCurve(), parameterSpec.getG(),
                parameterSpec.getN(), parameterSpec.getH());

        // 创建 ECPrivateKeyParameters
        ECPrivateKeyParameters privateKeyParameters = new ECPrivateKeyParameters(
                ecPriKey.getD(), domainParameters);

        return privateKeyParameters;
    }

    public static BCECPrivateKey convertPKCS8ToECPrivateKey(byte[] pkcs8Key) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException {
        // 将PKCS8格式的字节数组解析为PKCS#8密钥规范
        PKCS8EncodedKeySpec peks = new PKCS8EncodedKeySpec(pkcs8Key);
        // Needs the "BC" provider registered with Security. Otherwise it throws
        // NoSuchProviderException.
        KeyFactory kf = KeyFactory.getInstance("EC", "BC");
        return (BCECPrivateKey) kf.generatePrivate(peks);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[]{b}, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        byte[] input = DCUtil.byteSub(b, off, len);
        // With a nonzero hash_algorithm the input goes to the device hash, and data stays empty.
        if (hash_algorithm != 0) {
            update(input);
        } else {
            data = DCUtil.addBytes(data, input);
        }
    }

    protected abstract byte[] sign(byte[] data) throws SignatureException;

    protected abstract boolean verify(byte[] data, byte[] sigBytes) throws SignatureException;

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            // The finally block resets even when signing throws, so the next message starts fresh.
            return sign(data);
        } finally {
            reset();
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        try {
            return verify(data, sigBytes);
        } finally {
            reset();
        }
    }

    /**
     * Starts afresh for the next message with the same key, after initSign/initVerify and after
     * sign()/verify(). Only SHA-1 and SHA-256 start a device hash here. Other nonzero values
     * still route input through hashUpdate. Subclasses also clear their own per-message state.
     */
    protected void reset() {
        data = new byte[0];
        if (hash_algorithm == ErrorCode.SGD_SHA1 || hash_algorithm == ErrorCode.SGD_SHA256)
            ret = jceService.hashInit(hash_algorithm);
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {

    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidParameterException {
        // Other spec types are ignored, and userId keeps its value.
        if (params instanceof SM2ParameterSpec) {
            SM2ParameterSpec sm2ParameterSpec = (SM2ParameterSpec) params;
            userId = sm2ParameterSpec.getID();
        }
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        // Always null. No parameter can be read back.
        return null;
    }

    protected void update(byte[] data) throws SignatureException {
        // After a failed hash call every update throws, until a reset whose hashInit succeeds.
        // Only SHA-1 and SHA-256 reach hashInit there.
        if (ret != 0L) {
            // %2X only pads short codes: 10 prints as "0x A", and longer codes print all their
            // digits.
            throw new SignatureException("\u6742\u51d1\u5931\u8d25\uff0cError code\uff1a" + String.format("0x%2X", ret));
        }
        ret = jceService.hashUpdate(data);
    }

    protected byte[] hashFinal() throws SignatureException {
        // 32 bytes holds a SHA-256 digest. A SHA-1 digest comes back as 20 bytes after the trim by
        // puiHashLen.
        byte[] pucHash = new byte[32];
        int[] puiHashLen = new int[1];
        puiHashLen[0] = pucHash.length;

        // hashFinal is skipped after an earlier failure, and the stored code is thrown.
        if (ret == 0L) {
            ret = jceService.hashFinal(pucHash, puiHashLen);
        }
        if (ret == 0L) {
            return DCUtil.byteSub(pucHash, 0, puiHashLen[0]);
        } else {
            throw new SignatureException("\u6742\u51d1\u5931\u8d25\uff0cError code\uff1a" + String.format("0x%2X", ret));
        }
    }

    protected byte[] hash(int algoId, byte[] data, byte[] userId) throws SignatureException {
        // A one-shot hash of data with userId and publicKey. It does not touch the streaming hash
        // state.
        return jceService.getHash(algoId, data, userId, publicKey);
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the object is collected and closes the session of whichever service the init
        // chose.
        jceService.closeSession();
        super.finalize();
    }

}
