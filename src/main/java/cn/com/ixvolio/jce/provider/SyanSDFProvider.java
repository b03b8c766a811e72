/*
 * Registers a JCA security provider whose services are backed by a hardware security module
 * reached through SdfApi and JceServiceFactory. Each constructor stores the device model, and
 * optionally the type, in static SdfApi fields. It then has JceServiceFactory initialise one
 * global HSM from those values and an optional JSON parameter blob. Only after that does initJce
 * record the algorithm-to-class table. Because model and type live in static fields, every
 * instance shares them, and a later construction overwrites what an earlier one set.
 */
package cn.com.ixvolio.jce.provider;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.sdfapi.SdfApi;

import java.security.Provider;

public class SyanSDFProvider extends Provider {
    /**
     * Name passed to the Provider super constructor; it is the name callers give to the
     * getInstance overloads that take a provider name, once the provider has been added.
     */
    public final static String PROVIDER_NAME = "SyanSDFProvider";

    /**
     * Version handed to the Provider(String, double, String) constructor and returned unchanged by
     * getProviderVersion.
     */
    private static final double PROVIDER_VERSION = 1.6;
    /**
     * Free text passed as the provider info string; it plays no part in service lookup, which uses
     * only the keys put in initJce.
     */
    private static final String PROVIDER_INFO = "(implements AES,RSA,SHA1,SHA256 and SHA512)";

    /**
     * Package prefix for every implementation class name; initJce appends ".implSpi." and the
     * class name, so moving the SPI classes means changing this prefix and the suffixes together.
     */
    private static final String PACKAGE_PATH = "cn.com.ixvolio.jce";

    /**
     * Touches neither SdfApi field, so the HSM is set up with whatever type and model SdfApi
     * already holds, from an earlier construction or from SdfApi's own values.
     */
    public SyanSDFProvider() {
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);
        this.initProvider();
    }

    public SyanSDFProvider(String model) {
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);
        // The model must be written before initProvider, because initProvider reads SdfApi.model
        // instead of taking it as an argument.
        SdfApi.model = model;
        this.initProvider();
    }

    /**
     * Like the model-only constructor, but the raw JSON bytes go on to initGlobalHsm; the type
     * stays as SdfApi already holds it.
     */
    public SyanSDFProvider(String model, byte[] paramsJson) {
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);
        SdfApi.model = model;
        this.initProviderWithJson(paramsJson);
    }

    public SyanSDFProvider(String type, String model, byte[] paramsJson) {
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);
        SdfApi.model = model;
        // The overload called next writes the same value again, so SdfApi.type ends as the given
        // type either way.
        SdfApi.type = type;
        this.initProviderWithJson(type, paramsJson);
    }


    /**
     * Default path: with no JSON, initGlobalHsm receives null for its parameters.
     */
    private void initProvider() {
        JceServiceFactory.initGlobalHsm(SdfApi.type, SdfApi.model, null);
        // Registration follows device initialisation; if initGlobalHsm throws, the constructor
        // fails and no service entries are put.
        this.initJce();
    }

    private void initProviderWithJson(byte[] paramsJson) {
        JceServiceFactory.initGlobalHsm(SdfApi.type, SdfApi.model, paramsJson);
        this.initJce();
    }

    /**
     * Passes the type straight to initGlobalHsm, and also stores it so later reads of SdfApi.type,
     * as in initProvider, see the same value.
     */
    private void initProviderWithJson(String type, byte[] paramsJson) {
        SdfApi.type = type;
        JceServiceFactory.initGlobalHsm(type, SdfApi.model, paramsJson);
        this.initJce();
    }

    /**
     * destroyGlobalHsm takes no reference to this instance, so what it releases is not tied to
     * this provider object; the entries put by initJce remain in the map afterwards.
     */
    public void destroy() {
        JceServiceFactory.destroyGlobalHsm();
    }

    /**
     * Static so the version can be read without constructing a provider, which would initialise
     * the HSM.
     */
    public static double getProviderVersion() {
        return PROVIDER_VERSION;
    }

    /**
     * Fills the Provider property map with "Type.Algorithm" keys mapped to class names;
     * getInstance looks up the key and loads the class only then, so a misspelt class name
     * surfaces at getInstance, not here. A "$" marks a nested class's binary name:
     * SM4CipherCCoreSpi$CBC$PKCS5Padding is PKCS5Padding inside CBC inside SM4CipherCCoreSpi.
     */
    private void initJce() {
        /**初始化随机数**/
        this.put("SecureRandom.SDF", PACKAGE_PATH + ".implSpi.RandomSDFSpi");

        /**初始化SM1**/

        this.put("Cipher.SM1/ECB/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$ECB$PKCS5Padding");
        // Each full mode/padding transformation is its own key, so
        // Cipher.getInstance("SM1/CBC/PKCS5Padding", provider) matches this entry directly.
        this.put("Cipher.SM1/CBC/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$CBC$PKCS5Padding");
        this.put("Cipher.SM1/ECB/CUSTOMPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$ECB$CUSTOMPadding");
        this.put("Cipher.SM1/CBC/CUSTOMPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$CBC$CUSTOMPadding");
        this.put("Cipher.SM1/ECB/NoPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$ECB$NoPadding");
        this.put("Cipher.SM1/CBC/NoPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$CBC$NoPadding");
        // CFB and OFB are registered only with NoPadding and map to classes with no padding level
        // in their name.
        this.put("Cipher.SM1/CFB/NoPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$CFB");
        this.put("Cipher.SM1/OFB/NoPadding", PACKAGE_PATH + ".implSpi.SM1CipherCCoreSpi$OFB");

        /**初始化SM4**/
        this.put("Cipher.SM4/ECB/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$ECB$PKCS5Padding");
        this.put("Cipher.SM4/CBC/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$CBC$PKCS5Padding");

        this.put("Cipher.SM4/ECB/CUSTOMPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$ECB$CUSTOMPadding");
        this.put("Cipher.SM4/CBC/CUSTOMPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$CBC$CUSTOMPadding");

        this.put("Cipher.SM4/ECB/NoPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$ECB$NoPadding");
        this.put("Cipher.SM4/CBC/NoPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$CBC$NoPadding");
        this.put("Cipher.SM4/CFB/NoPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$CFB");
        this.put("Cipher.SM4/OFB/NoPadding", PACKAGE_PATH + ".implSpi.SM4CipherCCoreSpi$OFB");

        /**初始化AES**/
        this.put("Cipher.AES/ECB/PKCS5Padding", PACKAGE_PATH + ".implSpi.AESCipherCCoreSpi$ECB$PKCS5Padding");
        this.put("Cipher.AES/CBC/PKCS5Padding", PACKAGE_PATH + ".implSpi.AESCipherCCoreSpi$CBC$PKCS5Padding");

        this.put("Cipher.AES/ECB/CUSTOMPadding", PACKAGE_PATH + ".implSpi.AESCipherCCoreSpi$ECB$CUSTOMPadding");
        this.put("Cipher.AES/CBC/CUSTOMPadding", PACKAGE_PATH + ".implSpi.AESCipherCCoreSpi$CBC$CUSTOMPadding");

        this.put("Cipher.AES/ECB/NoPadding", PACKAGE_PATH + ".implSpi.AESCipherCCoreSpi$ECB$NoPadding");
        this.put("Cipher.AES/CBC/NoPadding", PACKAGE_PATH + ".implSpi.AESCipherCCoreSpi$CBC$NoPadding");
        this.put("Cipher.AES/CFB/NoPadding", PACKAGE_PATH + ".implSpi.AESCipherCCoreSpi$CFB");
        this.put("Cipher.AES/OFB/NoPadding", PACKAGE_PATH + ".implSpi.AESCipherCCoreSpi$OFB");

        /*内部密钥加解密*/
        this.put("Cipher.SM1/ECB/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$ECB$PKCS5Padding");
        // The "/internal" entries mirror the plain ones but point to the *InternalCCoreSpi
        // classes; the extra segment is part of the key text, so they are separate services.
        this.put("Cipher.SM1/CBC/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$CBC$PKCS5Padding");
        this.put("Cipher.SM1/ECB/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$ECB$CUSTOMPadding");
        this.put("Cipher.SM1/CBC/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$CBC$CUSTOMPadding");
        this.put("Cipher.SM1/ECB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$ECB$NoPadding");
        this.put("Cipher.SM1/CBC/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$CBC$NoPadding");
        this.put("Cipher.SM1/CFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$CFB");
        this.put("Cipher.SM1/OFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM1CipherInternalCCoreSpi$OFB");

        this.put("Cipher.SM4/ECB/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$ECB$PKCS5Padding");
        this.put("Cipher.SM4/CBC/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$CBC$PKCS5Padding");
        this.put("Cipher.SM4/ECB/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$ECB$CUSTOMPadding");
        this.put("Cipher.SM4/CBC/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$CBC$CUSTOMPadding");
        this.put("Cipher.SM4/ECB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$ECB$NoPadding");
        this.put("Cipher.SM4/CBC/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$CBC$NoPadding");
        this.put("Cipher.SM4/CFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$CFB");
        this.put("Cipher.SM4/OFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM4CipherInternalCCoreSpi$OFB");

        this.put("Cipher.AES/ECB/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.AESCipherInternalCCoreSpi$ECB$PKCS5Padding");
        this.put("Cipher.AES/CBC/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.AESCipherInternalCCoreSpi$CBC$PKCS5Padding");
        this.put("Cipher.AES/ECB/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.AESCipherInternalCCoreSpi$ECB$CUSTOMPadding");
        this.put("Cipher.AES/CBC/CUSTOMPadding/internal", PACKAGE_PATH + ".implSpi.AESCipherInternalCCoreSpi$CBC$CUSTOMPadding");
        this.put("Cipher.AES/ECB/NoPadding/internal", PACKAGE_PATH + ".implSpi.AESCipherInternalCCoreSpi$ECB$NoPadding");
        this.put("Cipher.AES/CBC/NoPadding/internal", PACKAGE_PATH + ".implSpi.AESCipherInternalCCoreSpi$CBC$NoPadding");
        this.put("Cipher.AES/CFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.AESCipherInternalCCoreSpi$CFB");
        this.put("Cipher.AES/OFB/NoPadding/internal", PACKAGE_PATH + ".implSpi.AESCipherInternalCCoreSpi$OFB");


        /**初始化Mac**/
        this.put("Mac.SM1", PACKAGE_PATH + ".implSpi.SM1MacCCoreSpi");
        // The bare "Mac.SM1" key maps to the outer class and the mode/padding keys to nested ones,
        // so each name selects a different class.
        this.put("Mac.SM1/CBC/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM1MacCCoreSpi$CBC$PKCS5Padding");
        this.put("Mac.SM1/CBC/NoPadding", PACKAGE_PATH + ".implSpi.SM1MacCCoreSpi$CBC$NoPadding");

        // For Mac the whole text after "Mac." is the algorithm name, so
        // Mac.getInstance("SM1/internal", provider) reaches this entry.
        this.put("Mac.SM1/internal", PACKAGE_PATH + ".implSpi.SM1InternalMacCCoreSpi");
        this.put("Mac.SM1/CBC/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM1InternalMacCCoreSpi$CBC$PKCS5Padding");
        this.put("Mac.SM1/CBC/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM1InternalMacCCoreSpi$CBC$NoPadding");

        this.put("Mac.SM4", PACKAGE_PATH + ".implSpi.SM4MacCCoreSpi");
        this.put("Mac.SM4/CBC/PKCS5Padding", PACKAGE_PATH + ".implSpi.SM4MacCCoreSpi$CBC$PKCS5Padding");
        this.put("Mac.SM4/CBC/NoPadding", PACKAGE_PATH + ".implSpi.SM4MacCCoreSpi$CBC$NoPadding");

        this.put("Mac.SM4/internal", PACKAGE_PATH + ".implSpi.SM4InternalMacCCoreSpi");
        this.put("Mac.SM4/CBC/PKCS5Padding/internal", PACKAGE_PATH + ".implSpi.SM4InternalMacCCoreSpi$CBC$PKCS5Padding");
        this.put("Mac.SM4/CBC/NoPadding/internal", PACKAGE_PATH + ".implSpi.SM4InternalMacCCoreSpi$CBC$NoPadding");

        // HmacSM3 has a plain class and an "/internal" class, following the same split as the
        // block-cipher MACs.
        this.put("Mac.HmacSM3", PACKAGE_PATH + ".implSpi.SDFHmacBaseSpi");
        this.put("Mac.HmacSM3/internal", PACKAGE_PATH + ".implSpi.SDFHmacInternalBaseSpi");

        /**初始化哈希**/
        this.put("MessageDigest.SM3", PACKAGE_PATH + ".implSpi.MessageDigestSDFSpi$SM3");
        // Digests are keyed as SHA1, SHA256 and so on without a hyphen, so only those exact
        // spellings map to this provider's digest classes.
        this.put("MessageDigest.SHA1", PACKAGE_PATH + ".implSpi.MessageDigestSDFSpi$SHA1");
        this.put("MessageDigest.SHA256", PACKAGE_PATH + ".implSpi.MessageDigestSDFSpi$SHA256");
        this.put("MessageDigest.SHA384", PACKAGE_PATH + ".implSpi.MessageDigestSDFSpi$SHA384");
        this.put("MessageDigest.SHA224", PACKAGE_PATH + ".implSpi.MessageDigestSDFSpi$SHA224");
        this.put("MessageDigest.SHA512", PACKAGE_PATH + ".implSpi.MessageDigestSDFSpi$SHA512");

        /*RSA、ECC*/
        this.put("Cipher.RSA", PACKAGE_PATH + ".implSpi.RSACipherSpi");
        // Plain "ECC" maps to the outer ECCCipherSpi, while the two "with" names select nested
        // classes named after the two ciphertext component orders.
        this.put("Cipher.ECC", PACKAGE_PATH + ".implSpi.ECCCipherSpi");
        this.put("Cipher.ECCwithC1C3C2", PACKAGE_PATH + ".implSpi.ECCCipherSpi$C1C3C2");
        this.put("Cipher.ECCwithC1C2C3", PACKAGE_PATH + ".implSpi.ECCCipherSpi$C1C2C3");

        // NONEwithRSA uses the outer RSASignSpi, and each digest-specific name picks a nested
        // class.
        this.put("Signature.NONEwithRSA", PACKAGE_PATH + ".implSpi.RSASignSpi");
        this.put("Signature.SHA1withRSA", PACKAGE_PATH + ".implSpi.RSASignSpi$SHA1");
        // SHA256withRSA and SHA256withRSA/PKCS1Padding, the latter registered at the end, name the
        // same class, so both strings yield the same signature implementation.
        this.put("Signature.SHA256withRSA", PACKAGE_PATH + ".implSpi.RSASignSpi$SHA256$PKCS1Padding");

        this.put("Signature.SM3withSM2", PACKAGE_PATH + ".implSpi.ECCSignSpi$SM3");
        this.put("Signature.NONEwithSM2", PACKAGE_PATH + ".implSpi.ECCSignSpi");
        // SM3withSM2_EX maps to a different class from SM3withSM2, so the two names are not
        // interchangeable.
        this.put("Signature.SM3withSM2_EX", PACKAGE_PATH + ".implSpi.HDeblECCSignSpi$SM3");

        // KeyStore type "SDF"; "SDF/KEK" further down is a separate key store type with its own
        // class.
        this.put("KeyStore.SDF", PACKAGE_PATH + ".implSpi.SDFKeyStoreSpi");
        this.put("KeyPairGenerator.RSA", PACKAGE_PATH + ".implSpi.RSAKeyPairGeneratorSpi");
        this.put("KeyPairGenerator.SM2", PACKAGE_PATH + ".implSpi.ECCKeyPairGeneratorSpi");

        // Key pair generators come in three levels per algorithm: plain, "/internal" and
        // "/internal/enc", each nesting one class deeper (InternalKey, then EncKey inside it).
        this.put("KeyPairGenerator.RSA/internal", PACKAGE_PATH + ".implSpi.RSAKeyPairGeneratorSpi$InternalKey");
        this.put("KeyPairGenerator.SM2/internal", PACKAGE_PATH + ".implSpi.ECCKeyPairGeneratorSpi$InternalKey");
        this.put("KeyPairGenerator.RSA/internal/enc", PACKAGE_PATH + ".implSpi.RSAKeyPairGeneratorSpi$InternalKey$EncKey");
        this.put("KeyPairGenerator.SM2/internal/enc", PACKAGE_PATH + ".implSpi.ECCKeyPairGeneratorSpi$InternalKey$EncKey");

        /* KeyGenerator */
        this.put("KeyGenerator.AES", PACKAGE_PATH + ".implSpi.SDFKeyGenerator$AES");
        // Symmetric key generators are nested per algorithm in one SDFKeyGenerator class.
        this.put("KeyGenerator.SM4", PACKAGE_PATH + ".implSpi.SDFKeyGenerator$SM4");
        this.put("KeyGenerator.SM1", PACKAGE_PATH + ".implSpi.SDFKeyGenerator$SM1");
        /* InternalKey */
        this.put("KeyGenerator.AES/internal", PACKAGE_PATH + ".implSpi.SDFKeyGenerator$AES$InternalKey");
        // The "/internal" generators add an InternalKey level under each algorithm's nested class.
        this.put("KeyGenerator.SM4/internal", PACKAGE_PATH + ".implSpi.SDFKeyGenerator$SM4$InternalKey");
        this.put("KeyGenerator.SM1/internal", PACKAGE_PATH + ".implSpi.SDFKeyGenerator$SM1$InternalKey");
        /* KEK */
        this.put("KeyStore.SDF/KEK", PACKAGE_PATH + ".implSpi.KekKeyStoreSpi");
        /**
         * 下列算法匹配创建模式定义为，算法/填充 或 填充方案/算法
         */
        /* RSA */
        this.put("Signature.SHA256withRSA/PKCS1Padding", PACKAGE_PATH + ".implSpi.RSASignSpi$SHA256$PKCS1Padding");
        // PSS is registered only for SHA-256; no other digest has a PSS signature entry here.
        this.put("Signature.SHA256withRSA/PSS", PACKAGE_PATH + ".implSpi.RSASignSpi$SHA256$PSS");
    }
}
