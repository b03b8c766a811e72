/*
 * Registers a JCA provider named HDeblJCE that maps algorithm names to implementation class names
 * under cn.com.ixvolio.jce.implSpi. The names cover random numbers, SM1 and SM4 ciphers and MACs,
 * digests, RSA and ECC ciphers, RSA and SM2 signatures, a key store and key pair generators. Both
 * constructors pass the same name, version and empty info to Provider. The constructor that takes
 * a model first stores it in the static SdfApi.model. Registration first creates a JceService from
 * the factory and calls openDevice on it, so building the provider touches the device before any
 * entry is added.
 */
package cn.com.ixvolio.jce.provider;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.SdfApi;

import java.security.Provider;

/**
 * Each entry is a Provider property of the form Type.Algorithm mapped to a class name, which the
 * JCA loads by name when a getInstance call resolves to this provider; each value must name a
 * class it can load and create.
 */
public class HDeblJCEProvider extends Provider {

    /**
     * Public so callers can name this provider in getInstance calls once it has been added.
     */
    public final static String  PROVIDER_NAME = "HDeblJCE";
    /**
     * Passed to the Provider constructor and also returned by getProviderVersion.
     */
    private final static double PROVIDER_VERSION = 1.19;
    private final static String PROVIDER_INFO = "";
    /**
     * Prefix shared by every class name registered below.
     */
    private final static String PACKAGE_PATH = "cn.com.ixvolio.jce";

    public HDeblJCEProvider() {
        super(PROVIDER_NAME , PROVIDER_VERSION, PROVIDER_INFO);
        initProvider();
    }

    public HDeblJCEProvider(String model) {
        super(PROVIDER_NAME , PROVIDER_VERSION, PROVIDER_INFO);
        // SdfApi.model is static, so this value holds for the whole process, and it is assigned
        // before initProvider so it is in place when openDevice runs.
        SdfApi.model = model;
        initProvider();
    }

    /**
     * 初始化Provider，将JCE的实现类名注册到Provider中
     */
    private void initProvider() {

        // The service is kept only in this local variable.
        JceService jceService = JceServiceFactory.createJceService();
        jceService.openDevice();

        // Key and value are plain strings, so a misspelt class name fails only when the algorithm
        // is requested, not here.
        put("SecureRandom.SDF", PACKAGE_PATH + ".implSpi.RandomSDFSpi");

        // SM1 External Session
        put("Cipher.SM1/ECB/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$ECB$PKCS5Padding");
        // Each mode and padding pair maps to a nested class; $ is the binary-name separator
        // Class.forName needs to reach a nested class.
        put("Cipher.SM1/CBC/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$CBC$PKCS5Padding");
        put("Cipher.SM1/ECB/CUSTOMPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$ECB$CUSTOMPadding");
        put("Cipher.SM1/CBC/CUSTOMPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$CBC$CUSTOMPadding");
        put("Cipher.SM1/ECB/NoPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$ECB$NoPadding");
        put("Cipher.SM1/CBC/NoPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$CBC$NoPadding");
        // CFB and OFB are registered only with NoPadding, with one nested class per mode rather
        // than per padding.
        put("Cipher.SM1/CFB/NoPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$CFB");
        put("Cipher.SM1/OFB/NoPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$OFB");

        // SM4 External Session
        put("Cipher.SM4/ECB/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$ECB$PKCS5Padding");
        put("Cipher.SM4/CBC/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$CBC$PKCS5Padding");
        put("Cipher.SM4/ECB/CUSTOMPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$ECB$CUSTOMPadding");
        put("Cipher.SM4/CBC/CUSTOMPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$CBC$CUSTOMPadding");
        put("Cipher.SM4/ECB/NoPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$ECB$NoPadding");
        put("Cipher.SM4/CBC/NoPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$CBC$NoPadding");
        put("Cipher.SM4/CFB/NoPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$CFB");
        put("Cipher.SM4/OFB/NoPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$OFB");

        // SM1 Internal Session
        put("Cipher.SM1/ECB/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$ECB$PKCS5Padding");
        // The same mode and padding table as above, keyed with a /internal suffix and mapped to
        // the Internal classes instead.
        put("Cipher.SM1/CBC/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$CBC$PKCS5Padding");
        put("Cipher.SM1/ECB/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$ECB$CUSTOMPadding");
        put("Cipher.SM1/CBC/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$CBC$CUSTOMPadding");
        put("Cipher.SM1/ECB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$ECB$NoPadding");
        put("Cipher.SM1/CBC/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$CBC$NoPadding");
        put("Cipher.SM1/CFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$CFB");
        put("Cipher.SM1/OFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$OFB");

        // SM4 Internal Session
        put("Cipher.SM4/ECB/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$ECB$PKCS5Padding");
        put("Cipher.SM4/CBC/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$CBC$PKCS5Padding");
        put("Cipher.SM4/ECB/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$ECB$CUSTOMPadding");
        put("Cipher.SM4/CBC/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$CBC$CUSTOMPadding");
        put("Cipher.SM4/ECB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$ECB$NoPadding");
        put("Cipher.SM4/CBC/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$CBC$NoPadding");
        put("Cipher.SM4/CFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$CFB");
        put("Cipher.SM4/OFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$OFB");

        // SM1/SM4 MAC
        put("Mac.SM1", PACKAGE_PATH + ".implSpi.SM1MacCCoreSpi");
        // With or without the /internal suffix, each Mac key selects a different class for the
        // same cipher.
        put("Mac.SM1/internal", PACKAGE_PATH + ".implSpi.SM1InternalMacCCoreSpi");
        put("Mac.SM4", PACKAGE_PATH + ".implSpi.SM4MacCCoreSpi");
        put("Mac.SM4/internal", PACKAGE_PATH + ".implSpi.SM4InternalMacCCoreSpi");

        // Add MessageDigest Provider
        put("MessageDigest.SM3", PACKAGE_PATH + ".implSpi.MessageDigestSDFSpi$SM3");
        // Registered as SHA1 and SHA256 without hyphens and with no aliases, so lookups for SHA-1
        // or SHA-256 will not match these entries.
        put("MessageDigest.SHA1", PACKAGE_PATH + ".implSpi.MessageDigestSDFSpi$SHA1");
        put("MessageDigest.SHA256", PACKAGE_PATH + ".implSpi.MessageDigestSDFSpi$SHA256");

        // Add RSACipher Provider
        put("Cipher.RSA", PACKAGE_PATH + ".implSpi.RSACipherSpi");

        // Add ECCCipher Provider
        put("Cipher.ECC", PACKAGE_PATH + ".implSpi.ECCCipherSpi");
        // Besides the base ECC entry, two nested variants are selected by the C1C3C2 and C1C2C3
        // suffixes.
        put("Cipher.ECCwithC1C3C2", PACKAGE_PATH + ".implSpi.ECCCipherSpi$C1C3C2");
        put("Cipher.ECCwithC1C2C3", PACKAGE_PATH + ".implSpi.ECCCipherSpi$C1C2C3");

        // Add RSASign Provider
        put("Signature.NONEwithRSA", PACKAGE_PATH + ".implSpi.RSASignSpi");
        // NONEwithRSA maps to the outer class and each hash-named signature to a nested class; the
        // SM2 entries below follow the same pattern.
        put("Signature.SHA1withRSA", PACKAGE_PATH + ".implSpi.RSASignSpi$SHA1");
        put("Signature.SHA256withRSA", PACKAGE_PATH + ".implSpi.RSASignSpi$SHA256");

        // Add ECCSign Provider
        put("Signature.SM3withSM2", PACKAGE_PATH + ".implSpi.ECCSignSpi$SM3");
        put("Signature.NONEwithSM2", PACKAGE_PATH + ".implSpi.ECCSignSpi");

        // Add HDeblECCSign Provider
        put("Signature.SM3withSM2_EX", PACKAGE_PATH + ".implSpi.HDeblECCSignSpi$SM3");

        // Add KeyStore Provider
        put("KeyStore.SDF", PACKAGE_PATH + ".implSpi.SDFKeyStoreSpi");

        // Add RSAKeyPairGenerator Provider
        put("KeyPairGenerator.RSA", PACKAGE_PATH + ".implSpi.RSAKeyPairGeneratorSpi");

        // Add ECCKeyPairGenerator Provider
        put("KeyPairGenerator.SM2", PACKAGE_PATH + ".implSpi.ECCKeyPairGeneratorSpi");
    }


    /**
     * Static, so the version is available without building a provider, which would open the
     * device.
     */
    public static double getProviderVersion() {
        return PROVIDER_VERSION;
    }
}
