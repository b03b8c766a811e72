/*
 * Holds algorithm names and OID strings as constants, and a static map built once at class load
 * that links OIDs and upper-cased signature names to canonical lower or mixed-case names.
 * hasAlgorithm upper-cases its argument before lookup, while getAlgorithmName looks the key up as
 * given, so the two accept different spellings of the same name.
 */
package cn.com.ixvolio.jce.constant;

import java.util.HashMap;
import java.util.Map;

public class JCEAlgorithmIdentifier {
    /**
     * Signature names are stored in the map under their upper-cased form.
     */
    public static final String SHA1_WITH_DSA = "SHA1withDSA";
    public static final String SHA1_WITH_RSA = "SHA1withRSA";
    public static final String SHA1_WITH_RSA_ENCRYPTION = "SHA1WITHRSAENCRYPTION";
    public static final String SHA256_WITH_RSA = "SHA256withRSA";
    public static final String SHA384_WITH_RSA = "SHA384withRSA";
    public static final String SHA512_WITH_RSA = "SHA512withRSA";
    public static final String MD5_WITH_RSA = "MD5withRSA";
    public static final String ECDSA_SM2_WITH_SM3 = "ECDSASM2withSM3";

    //jce 预研算法标准标识定义区

    public static final String SHA256_ALGORITHM_OID = "2.16.840.1.101.3.4.2.1";
    /**
     * OIDs hold only digits and dots, so upper-casing leaves them unchanged and they match in both
     * lookup methods.
     */
    public static final String SHA384_ALGORITHM_OID = "2.16.840.1.101.3.4.2.2";
    public static final String SHA512_ALGORITHM_OID = "2.16.840.1.101.3.4.2.3";
    public static final String SHA1_ALGORITHM_OID = "1.3.14.3.2.26";
    public static final String MD5_ALGORITHM_OID = "1.2.840.113549.2.5";
    public static final String RSA_ALGORITHM_OID = "1.2.840.113549.1.1.1";
    public static final String DSA_ALGORITHM_OID = "1.2.840.10040.4.1";

    /**
     * Several constants share a value, e.g. SM2_SIGNATURE_ALGORITHM_OID and
     * SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID, so either name finds the same map entry.
     */
    public static final String SHA1_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.5";
    public static final String SHA256_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.11";
    public static final String MD5_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.4";
    public static final String SHA1_WITH_DSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.10040.4.3";
    /**
     * 对称密码算法
     */
    public static final String SM1_ALGORITHM_OID = "1.2.156.10197.1.102";
    /**
     * 非对称密码算法
     */
    public static final String SM2_ALGORITHM_OID = "1.2.156.10197.1.301";
    public static final String SM2_1_DIGITAL_SIGNATURE_ALGORITHM_OID = "1.2.156.10197.1.301.1";// standardsOidAlgorithmSpec SM2_1数字签名算法
    public static final String SM2_2_KEY_EXCHANGE_PROTOCOL_ALGORITHM_OID = "1.2.156.10197.1.301.2";// standardsOidAlgorithmSpec SM2_2密钥交换协议算法
    public static final String SM2_3_PUBLIC_KEY_ENCRYPT_ALGORITHM_OID = "1.2.156.10197.1.301.3";// standardsOidAlgorithmSpec SM2_3公钥加密算法

    /**
     * 对称密码算法
     */
    public static final String SM4_ALGORITHM_OID = "1.2.156.10197.1.104";
    /**
     * These mode-specific SM4 OIDs extend SM4_ALGORITHM_OID and are not entered in the map.
     */
    public static final String SM4_ALGORITHM_OID_CBC = "1.2.156.10197.1.104.1.4";
    public static final String SM4_ALGORITHM_OID_ECB = "1.2.156.10197.1.104.1.3";

    /**
     * Same value as SM2_1_DIGITAL_SIGNATURE_ALGORITHM_OID.
     */
    public static final String SM2_ALGORITHM_IN_PKCS7_OID = "1.2.156.10197.1.301.1";

    public static final String SM3_ALGORITHM_OID = "1.2.156.10197.1.401";
    public static final String EC_PUBLIC_KEY_OID = "1.2.840.10045.2.1";

    /**
     * 数字证书标准中定义的SM2签名算法标识
     */
    public static final String SM2_SIGNATURE_ALGORITHM_OID = "1.2.156.10197.1.501";
    public static final String SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID = "1.2.156.10197.1.501";


    public static final String PKCS7_SM2_DATA_OID = "1.2.156.10197.6.1.4.2.1";
    public static final String PKCS7_SM2_SIGNED_DATA_OID = "1.2.156.10197.6.1.4.2.2";
    public static final String PKCS7_SM2_ENVELOPED_DATA_OID = "1.2.156.10197.6.1.4.2.3";

    public static final String PKCS7_CHAIN_CERT_PRIVILEGE_ID_OID = "1.2.156.112640.2.1.9.30.7";
    public static final String PKCS7_CHAIN_CERT_PRIVILEGE_VALIDITY_OID = "1.2.156.112640.2.1.9.30.1";
    public static final String PKCS7_CHAIN_CERT_PRIVILEGEINFO_USAGE_OID = "1.2.156.112640.2.1.9.30.4";

    /* 标识名、算法名字典 */
    private static Map<String, String> algorithmMap = new HashMap<String, String>();

    static {
        // OID keys map to short lower-case names such as "sha256".
        algorithmMap.put(SHA1_ALGORITHM_OID, "sha1");
        algorithmMap.put(MD5_ALGORITHM_OID, "md5");
        algorithmMap.put(SHA256_ALGORITHM_OID, "sha256");
        algorithmMap.put(SHA384_ALGORITHM_OID, "sha384");
        algorithmMap.put(SHA512_ALGORITHM_OID, "sha512");
        algorithmMap.put(RSA_ALGORITHM_OID, "rsa");
        algorithmMap.put(SM2_ALGORITHM_OID, "sm2");
        algorithmMap.put(SM3_ALGORITHM_OID, "sm3");
        algorithmMap.put(MD5_WITH_RSA_ENCRYPTION_ALGORITHM_OID, "md5WithRSA");
        algorithmMap.put(SHA1_WITH_RSA_ENCRYPTION_ALGORITHM_OID, "sha1WithRSA");
        algorithmMap.put(SHA256_WITH_RSA_ENCRYPTION_ALGORITHM_OID, "sha256WithRSA");

        // Both SHA1 RSA spellings map to the same canonical "SHA1withRSA".
        algorithmMap.put(SHA1_WITH_DSA.toUpperCase(), "SHA1withDSA");
        algorithmMap.put(SHA1_WITH_RSA_ENCRYPTION.toUpperCase(), "SHA1withRSA");
        algorithmMap.put(SHA1_WITH_RSA.toUpperCase(), "SHA1withRSA");
        algorithmMap.put(SHA256_WITH_RSA.toUpperCase(), "SHA256withRSA");
        algorithmMap.put(SHA384_WITH_RSA.toUpperCase(), "SHA384withRSA");
        algorithmMap.put(SHA512_WITH_RSA.toUpperCase(), "SHA512withRSA");
        algorithmMap.put(MD5_WITH_RSA.toUpperCase(), "MD5withRSA");
        // The ECDSA SM2 name maps back to its own mixed-case constant.
        algorithmMap.put(ECDSA_SM2_WITH_SM3.toUpperCase(), ECDSA_SM2_WITH_SM3);

        // The SM2 signature OID maps to itself, so getAlgorithmName returns the OID string.
        algorithmMap.put(SM2_SIGNATURE_ALGORITHM_OID, SM2_SIGNATURE_ALGORITHM_OID);
    }

    /**
     * Case-insensitive for names: "sha256withrsa" becomes "SHA256WITHRSA" and matches; a null
     * argument throws NullPointerException.
     */
    public static boolean hasAlgorithm(String algorithm) {
        return algorithmMap.containsKey(algorithm.toUpperCase());
    }

    //传统标识用oid，新标识用sun自定义字符标识
    public static String getAlgorithmName(String oid) {
        // No case folding here: "SHA256WITHRSA" returns "SHA256withRSA", while "SHA256withRSA"
        // returns null.
        return algorithmMap.get(oid);
    }
}
