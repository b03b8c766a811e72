/*
 * Declares fixed ASN.1 object identifiers for PKCS#7-style content types, the SM4 cipher with its
 * ECB and CBC modes, SM3, and SM2 signing and encryption.
 */
package cn.com.ixvolio.utils;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class PKCSObjectIdentifiers
{
   /**
    * Each of the content type constants below appends one arc, from 1 to 6, to this base
    * identifier.
    */
   public static final ASN1ObjectIdentifier  PKCS7 = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2");

    /**
     * PKCS#7: Data
     */
    public static final ASN1ObjectIdentifier  PKCS7DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");

    /**
     * PKCS#7: Signed Data
     */
    public static final ASN1ObjectIdentifier  PKCS7_SignedDATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    /**
     * PKCS#7: Enveloped Data
     */
    public static final ASN1ObjectIdentifier  PKCS7_EnvelopedDATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");

    /**
     * PKCS#7: Signed and Enveloped Data
     */
    public static final ASN1ObjectIdentifier PKCS7_SIGNEDANDENVELOPEDDATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.4");

    /**
     * PKCS#7: Encrypted Data
     */
    public static final ASN1ObjectIdentifier  PKCS7_ENCRYPTDATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.5");

    /**
     * PKCS#7: Key Agreement Info Data
     */
    public static final ASN1ObjectIdentifier  PKCS7_KEYARGEEMENTINFODATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.6");

    public static final ASN1ObjectIdentifier    SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
    /**
     * branch appends an arc, so SM4_ECB is 1.2.156.10197.1.104.1 and SM4_CBC ends in .2.
     */
    public static final ASN1ObjectIdentifier    SM4_ECB =SM4.branch("1");//ECB
    public static final ASN1ObjectIdentifier    SM4_CBC =SM4.branch("2");//CBC

    public static final ASN1ObjectIdentifier   SM3                = new ASN1ObjectIdentifier("1.2.156.10197.1.401");
    /**
     * These are built from full dotted strings, not branches, so they do not depend on the SM3
     * constant.
     */
    public static final ASN1ObjectIdentifier    SM3WithSM2Encryption           =new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    public static final ASN1ObjectIdentifier    SM3WithSM2SIGN                =new ASN1ObjectIdentifier("1.2.156.10197.1.301.1");
    /* SM2公钥加密算法 */
    public static final ASN1ObjectIdentifier    SM2_3PublicKeyEncryption     =new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");

}
