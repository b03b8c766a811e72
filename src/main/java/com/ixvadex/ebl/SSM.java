/*
 * Implements the EblHsmEx operations in software with Bouncy Castle and the SM2, SM3 and SM4
 * helper classes, keeping keys as files in one store directory chosen when the class loads. Each
 * key index maps to files in that directory: <index>.p12 supplies the certificate and SM2 private
 * key, and <index>.key supplies the symmetric key. Every call that needs a key reads its file
 * again, so nothing is cached between calls. Most public operations decode Base64 or take raw
 * bytes, then delegate to a few core methods such as signBytes, signDigest, verifySign,
 * generateCipher and hmacBytes, and wrap checked failures in EblHsmException. internalCipher and
 * cipher write the last ciphertext block back into the caller's IV array, so a following call
 * continues the CBC chain.
 */
package com.ixvadex.ebl;

import cn.com.ixvolio.jce.exception.EblHsmException;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.utils.BCECUtil;
import cn.com.ixvolio.utils.CertificateUtil;
import cn.com.ixvolio.utils.EnvelopedData;
import cn.com.ixvolio.utils.PKCS12Util;
import cn.com.ixvolio.utils.PKCSObjectIdentifiers;
import cn.com.ixvolio.utils.PaddingUtils;
import cn.com.ixvolio.utils.RSAsn1Utils;
import cn.com.ixvolio.utils.SM2Signer;
import cn.com.ixvolio.utils.SM2Util;
import cn.com.ixvolio.utils.SM4Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.json.JSONObject;

public class SSM extends EblHsmEx {

    /**
     * Directory holding the per-index key files; assigned only in the static initializer below and
     * read by getCertificate, getPrivateKey and getSymKey.
     */
    private static String storePath = null;
    static {
        // Registering the provider comes first because generateCipher asks Cipher.getInstance for
        // the "BC" provider by name, which throws NoSuchProviderException if that provider is
        // absent.
        Security.addProvider(new BouncyCastleProvider());
        String envVariable = System.getenv("SSMCLI_CONF_PATH");
        // With SSMCLI_CONF_PATH unset or empty, the store is the myStore directory under
        // user.home; otherwise the variable names a JSON file whose storePath entry gives the
        // directory.
        if (envVariable==null ||
                envVariable.isEmpty()) {
            storePath = Paths.get(System.getProperty("user.home"), "myStore").toString();
        }else {
            try {
                // An exception thrown in this static block, including the EblHsmException below or
                // a JSONException from a malformed file, fails class initialization: the first use
                // of SSM throws ExceptionInInitializerError and later uses see
                // NoClassDefFoundError.
                String jsonStr = new String(Files.readAllBytes(Paths.get(envVariable)));
                if (!jsonStr.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // getString throws JSONException when the key is absent; an empty value is
                    // rejected by the check below.
                    storePath = jsonObject.getString("storePath");

                    if (storePath == null ||
                            storePath.isEmpty()) {
                        throw new EblHsmException("获取软件实现库失败");
                    }
                }
            } catch (IOException e) {
                throw new EblHsmException("获取软件实现库失败");
            }
        }
    }
    @Override
    public String genLicenseCode(String uid) {
        return null;
    }

    @Override
    public int writeLicenseCode(String licenseCode) {
        return 0;
    }

    /**
     * Builds a Base64 DER PKCS#7 ContentInfo of EnvelopedData for one recipient. A fresh SM4 key
     * and IV are drawn on every call, the key is SM2-encrypted to the public key in the Base64
     * certificate, and the Base64-decoded data is SM4-CBC encrypted. Malformed Base64 or
     * certificate bytes fail before the try, so they surface as the decoder's or parser's own
     * exception instead of EblHsmException.
     */
    @Override
    public String sealEnvelope(String cert, String data) {
        byte[] certBytes = Base64.getDecoder().decode(cert);
        byte[] indata = Base64.getDecoder().decode(data);
        Certificate recipientCert = Certificate.getInstance(certBytes);
        ASN1Integer version = new ASN1Integer(1L);
        try {
            byte[] symkey = SM4Util.generateKey();
            // The IV comes from the same generator as the key and is stored unencrypted as the
            // content-encryption algorithm parameter, which is where openEnvelope reads it back.
            byte[] iv = SM4Util.generateKey();
            // The same symmetric key is wrapped for the recipient and used for the content, so it
            // must exist before either structure is built.
            ASN1Set recipientInfos = createRecipientInfos(recipientCert,symkey);
            EncryptedContentInfo encryptedContentInfo = createEncryptedContentInfo(indata,symkey,iv);
            EnvelopedData envelopedData = new EnvelopedData(version, recipientInfos, encryptedContentInfo);
            ContentInfo con = new ContentInfo(PKCSObjectIdentifiers.PKCS7_EnvelopedDATA, envelopedData);
            return Base64.getEncoder().encodeToString(con.toASN1Primitive().getEncoded("DER"));
        }catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Builds a Base64 DER PKCS#10 request whose subject is dn and whose public key is copied from
     * the certificate stored for keyIndex. The stored certificate and private key must therefore
     * belong to one key pair for the request's signature to verify. The p12 file is read twice,
     * once here and once inside sign.
     */
    @Override
    public String generateCSR(String dn, int keyIndex) {
        // 创建一个X500Name对象，包含证书主题信息
        X500Name x500Name = new X500Name(dn);
        // A missing or unreadable p12 file throws EblHsmException here, before the try.
        X509Certificate x509Certificate = getCertificate(keyIndex);
        try {
            Certificate certificate = Certificate.getInstance(x509Certificate.getEncoded());
            SubjectPublicKeyInfo subjectPublicKeyInfo = certificate.getSubjectPublicKeyInfo();
            // No attributes are added; the signature covers the DER encoding of this info
            // structure.
            CertificationRequestInfo certificationRequestInfo = new CertificationRequestInfo(x500Name, subjectPublicKeyInfo, null);
            // sign
            String sig = sign(keyIndex,certificationRequestInfo.getEncoded());
            CertificationRequest certificationRequest = new CertificationRequest(certificationRequestInfo,
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.SM3WithSM2Encryption),
                    new DERBitString(Base64.getDecoder().decode(sig)));
            // 创建PKCS10证书请求对象
            PKCS10CertificationRequest pkcs10CertificationRequest = new PKCS10CertificationRequest(certificationRequest);
            return Base64.getEncoder().encodeToString(pkcs10CertificationRequest.getEncoded());
        } catch (CertificateEncodingException | IOException e) {
            throw new EblHsmException(e.getMessage());
        }

    }

    /**
     * Reverses sealEnvelope with the private key stored for keyIndex. Only the first RecipientInfo
     * is used, and it must be a KeyTransRecipientInfo. Its encrypted key is DER-decoded and
     * SM2-decrypted to the SM4 key, and the content is SM4-CBC decrypted and returned as Base64.
     * The parsing steps before the try throw their own exceptions rather than EblHsmException.
     */
    @Override
    public String openEnvelope(int keyIndex, String env) {
        byte[] indata = Base64.getDecoder().decode(env);
        byte[] recipientKey = getPrivateKey(keyIndex);
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Sequence.getInstance(indata));
        EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo.getContent());
        RecipientInfo recipientInfo = RecipientInfo.getInstance(envelopedData.getRecipientInfos().getObjectAt(0));
        KeyTransRecipientInfo keyTransRecipientInfo = KeyTransRecipientInfo.getInstance(recipientInfo.getInfo());
        byte[] encryptedKey =  keyTransRecipientInfo.getEncryptedKey().getOctets();
        try {
            byte[] symmKey = SM2Util.decrypt(BCECUtil.convertPKCS8ToECPrivateKey(recipientKey), SM2Util.decodeDERSM2Cipher(encryptedKey));
            // The IV must be an OCTET STRING parameter, as createEncryptedContentInfo writes it;
            // any other parameter type fails the cast, which the catch turns into EblHsmException.
            DEROctetString ivParameters = (DEROctetString)envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm().getParameters();
            byte[] iv = ivParameters.getOctets();
            byte[] enc = envelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets();
            byte[] dec = SM4Util.decrypt_CBC_Padding(symmKey, iv,enc);
            return Base64.getEncoder().encodeToString(dec);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Runs one symmetric operation with the key from <keyIndex>.key: cipherMode 1 decrypts and any
     * other value encrypts, and algID goes to the BC provider as the transformation. With CBC, the
     * caller's IV array is overwritten afterwards with the last 16-byte ciphertext block. It must
     * therefore be at least 16 bytes long, and reusing it for the next call continues the chain.
     */
    @Override
    public byte[] internalCipher(int cipherMode, int keyIndex, String algID, byte[] IV, byte[] data) {
        int mode = Cipher.ENCRYPT_MODE;
        if (cipherMode == 1) {
           mode = Cipher.DECRYPT_MODE;
        }
        // CUSTOMPadding: whole blocks stay as they are, anything else is padded as PKCS#5 does
        if (algID.toUpperCase().endsWith("/CUSTOMPADDING")) {
            // For SM4/CBC/CUSTOMPadding (21 characters), the last 13 are cut, leaving SM4/CBC/,
            // and appending NoPadding gives SM4/CBC/NoPadding; the suffix match ignores case, but
            // the cut always removes 13 characters.
            algID = algID.substring(0, algID.length() - "CUSTOMPadding".length()) + "NoPadding";
            if (mode == Cipher.ENCRYPT_MODE) {
                // Padding is added only when encrypting; a decrypt runs with NoPadding and returns
                // the output with any padding still in place.
                data = PaddingUtils.addPkcs5Padding(3, data);
            }
        }
        try {
            Cipher cipher = generateCipher(algID,mode,getSymKey(keyIndex),IV);
            byte[] output = cipher.doFinal(data);
            // The check runs on the rewritten algID. Encrypt chains from the last block of the
            // output, decrypt from the last block of the input, and in both cases that is the last
            // ciphertext block.
            if (algID.toUpperCase().contains("/CBC/")) {
                chainIv(IV, mode == Cipher.ENCRYPT_MODE ? output : data);
            }
            return output;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                 NoSuchProviderException | NoSuchPaddingException | IllegalBlockSizeException |
                 BadPaddingException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Applies internalCipher to each element of data in order and returns the outputs in the same
     * positions. IV may be null or hold null entries; otherwise it needs at least as many entries
     * as data. Because each call gets a clone, the caller's IV arrays stay unchanged and items are
     * not chained to one another.
     */
    @Override
    public byte[][] internalBatchCipher(int cipherMode, int keyIndex, String algID, byte[][] IV, byte[][] data) {
        byte[][] result = new byte[data.length][];
        for (int i = 0; i < data.length; i++) {
            // each item gets its own copy of its IV, which internalCipher advances
            result[i] = internalCipher(cipherMode, keyIndex, algID, IV == null || IV[i] == null ? null : IV[i].clone(), data[i]);
        }
        return result;
    }

    /**
     * HMAC-SM3 with the key from <keyIndex>.key; passing through hmac and back through Base64
     * yields the same bytes hmacBytes returns.
     */
    @Override
    public byte[] internalMAC(int keyIndex, String algID, byte[] plain) {
        return Base64.getDecoder().decode(hmac(getSymKey(keyIndex),algID,plain));
    }

    @Override
    public String hmac(byte[] key, String algID, byte[] plain) {
        return Base64.getEncoder().encodeToString(hmacBytes(key,algID,plain));
    }

    /**
     * Only HmacSM3 is accepted, in any letter case. The result is always as long as an SM3 digest,
     * 32 bytes. An empty plain still gives a full-length MAC, while a null plain fails with
     * NullPointerException at plain.length.
     */
    @Override
    public byte[] hmacBytes(byte[] key, String algID, byte[] plain) {
        if (!algID.equalsIgnoreCase("HmacSM3")) {
            throw new EblHsmException("不支持的算法");
        }
        SM3Digest digest = new SM3Digest();
        HMac hmac = new HMac(digest);
        hmac.init(new KeyParameter(key));
        hmac.update(plain, 0, plain.length);
        byte[] output = new byte[digest.getDigestSize()];
        hmac.doFinal(output, 0);
        return output;
    }

    /**
     * Uses a new SecureRandom per call; zero gives an empty array and a negative count throws
     * NegativeArraySizeException.
     */
    @Override
    public byte[] generateRandom(int bytesNum) {
        byte[] randomBytes = new byte[bytesNum];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    @Override
    public String sm3(byte[] plain) {
        return Base64.getEncoder().encodeToString(sm3Bytes(plain));
    }

    /**
     * SM3 hash of the whole input in one pass, 32 bytes long; a null input throws
     * NullPointerException at plain.length.
     */
    @Override
    public byte[] sm3Bytes(byte[] plain) {
        SM3Digest sm3Digest = new SM3Digest();
        sm3Digest.update(plain,0,plain.length);
        byte[] out = new byte[sm3Digest.getDigestSize()];
        sm3Digest.doFinal(out,0);
        return out;
    }

    @Override
    public String sm3WithPubkey(byte[] plain, PublicKey pubKey) {
        return Base64.getEncoder().encodeToString(sm3WithPubkeyBytes(plain,pubKey));
    }

    /**
     * Converts the key through its X.509 encoding into Bouncy Castle parameters, feeds plain to an
     * SM2Signer set up with that public key, and returns the signer's digestDoFinal output.
     * sm3WithPubkey, sm3WithCert and the String-certificate overloads all end here.
     */
    @Override
    public byte[] sm3WithPubkeyBytes(byte[] plain, PublicKey pubKey) {
        try {
            BCECPublicKey bcecPublicKey = BCECUtil.convertX509ToECPublicKey(pubKey.getEncoded());
            ECPublicKeyParameters ecPublicKeyParameters = BCECUtil.convertPublicKeyToParameters(bcecPublicKey);
            ParametersWithRandom parameters = new ParametersWithRandom(ecPublicKeyParameters, new SecureRandom());
            SM2Signer sg = new SM2Signer();
            sg.init(true, false, parameters);
            sg.update(plain);
            return sg.digestDoFinal();
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Parses cert with CertificateUtil.buildX509Certificate and uses the public key it carries.
     * Only a certificate parse failure is wrapped here; key conversion errors come from
     * sm3WithPubkeyBytes.
     */
    @Override
    public String sm3WithCert(byte[] plain, String cert) {
        try {
            X509Certificate certificate = CertificateUtil.buildX509Certificate(cert);
            PublicKey publicKey = certificate.getPublicKey();
            return sm3WithPubkey(plain,publicKey);
        } catch (CertificateException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    @Override
    public byte[] sm3WithCertBytes(byte[] plain, String cert) {
        try {
            X509Certificate certificate = CertificateUtil.buildX509Certificate(cert);
            PublicKey publicKey = certificate.getPublicKey();
            return sm3WithPubkeyBytes(plain,publicKey);
        } catch (CertificateException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * The String here is a certificate, not an encoded key; the hash uses the certificate's public
     * key.
     */
    @Override
    public String sm3WithPubkey(byte[] plain, String cert) {
        return sm3WithCert(plain,cert);
    }

    @Override
    public byte[] sm3WithPubkeyBytes(byte[] plain, String cert) {
        return sm3WithCertBytes(plain,cert);
    }
    /**
     * ECB encryption with padding through SM4Util, returned as Base64; sm4EcbEncryptBytes returns
     * the same ciphertext unencoded.
     */
    @Override
    public String sm4EcbEncrypt(byte[] key, byte[] plain) {
        try {
            return Base64.getEncoder().encodeToString(SM4Util.encrypt_ECB_Padding(key, plain));
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException |
                 IllegalBlockSizeException | BadPaddingException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    @Override
    public byte[] sm4EcbEncryptBytes(byte[] key, byte[] plain) {
        try {
            return SM4Util.encrypt_ECB_Padding(key, plain);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException |
                 IllegalBlockSizeException | BadPaddingException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Decodes Base64, then delegates, so both overloads take the same padded ECB ciphertext.
     */
    @Override
    public byte[] sm4EcbDecrypt(byte[] key, String enc) {
        byte[] ciphertext = Base64.getDecoder().decode(enc);
        return sm4EcbDecrypt(key, ciphertext);
    }

    @Override
    public byte[] sm4EcbDecrypt(byte[] key, byte[] enc) {
        try {
            return SM4Util.decrypt_ECB_Padding(key,enc);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException |
                 NoSuchProviderException | NoSuchPaddingException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * CBC with padding and an explicit IV; unlike internalCipher and cipher, this leaves the IV
     * array as it was.
     */
    @Override
    public String sm4CbcEncrypt(byte[] key, byte[] iv, byte[] plain) {
        try {
            return Base64.getEncoder().encodeToString(SM4Util.encrypt_CBC_Padding(key, iv, plain));
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException |
                 IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    @Override
    public byte[] sm4CbcEncryptBytes(byte[] key, byte[] iv, byte[] plain) {
        try {
            return SM4Util.encrypt_CBC_Padding(key, iv, plain);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException |
                 IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Decodes Base64, then delegates to the byte overload with the same key and IV.
     */
    @Override
    public byte[] sm4CbcDecrypt(byte[] key, byte[] iv, String enc) {
        byte[] ciphertext = Base64.getDecoder().decode(enc);
        return sm4CbcDecrypt(key, iv, ciphertext);
    }

    @Override
    public byte[] sm4CbcDecrypt(byte[] key, byte[] iv, byte[] enc) {
        try {
            return SM4Util.decrypt_CBC_Padding(key,iv, enc);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException |
                 NoSuchProviderException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Symmetric call with an explicit key: cipherMode 0 encrypts and any other value decrypts,
     * mode 1 selects CBC and any other value ECB, and paddingType 1 turns on padding. The
     * NoPadding transformation is always used, and padding is handled here instead. With CBC, the
     * IV array is updated to the last ciphertext block after the call, as in internalCipher.
     */
    @Override
    public byte[] cipher(String algo, int cipherMode, int mode, int paddingType, byte[] key, byte[] IV, byte[] data) {
        // SM1 is not public, so it has no software implementation; any other name means SM4
        if (algo.equalsIgnoreCase("SM1")) {
            throw new EblHsmException("不支持的算法");
        }
        // input stays the caller's array unless encrypting with padding. Without padding, input
        // must already be a whole number of blocks, or doFinal throws IllegalBlockSizeException.
        byte[] input = data;
        if (cipherMode == 0 && paddingType == 1) {
            input = PaddingUtils.addPkcs5Padding(1, data);
        }
        try {
            Cipher cipher = generateCipher(mode == 1 ? "SM4/CBC/NoPadding" : "SM4/ECB/NoPadding",
                    cipherMode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, mode == 1 ? IV : null);
            byte[] output = cipher.doFinal(input);
            if (mode == 1) {
                chainIv(IV, cipherMode == 0 ? output : input);
            }
            // On decrypt, padding is stripped only when PaddingUtils.isLastPkg(output) returns
            // true; otherwise the decrypted bytes come back as they are.
            if (cipherMode != 0 && paddingType == 1 && PaddingUtils.isLastPkg(output)) {
                return PaddingUtils.removePkcs5Padding(output);
            }
            return output;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                 NoSuchProviderException | NoSuchPaddingException | IllegalBlockSizeException |
                 BadPaddingException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Signs a Base64-encoded digest with the SM2 private key from <keyIndex>.p12 and returns a
     * Base64 ASN.1 signature. The second init flag is true here and in verifySignDigest, and false
     * in signBytes and verifySign, so these signatures pair with verifySignDigest. A fresh
     * SecureRandom is used per call, so two signatures of the same digest differ.
     */
    @Override
    public String signDigest(int keyIndex, String hash) {
        byte[] data = Base64.getDecoder().decode(hash);
        byte[] key = getPrivateKey(keyIndex);
        // 私钥转换
        try {
            BCECPrivateKey privateKey = BCECUtil.convertPKCS8ToECPrivateKey(key);
            ECPrivateKeyParameters ecPrivateKeyParameters = BCECUtil.convertPrivateKeyToParameters(privateKey);
            ParametersWithRandom parameters = new ParametersWithRandom(ecPrivateKeyParameters, new SecureRandom());
            SM2Signer sg = new SM2Signer();
            sg.init(true, true, parameters);
            sg.update(data);
            return Base64.getEncoder().encodeToString(sg.generateSignature());
        } catch (NoSuchAlgorithmException | NoSuchProviderException |
                 InvalidKeySpecException | CryptoException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Same as the String variant but with raw bytes in and out; the private key file is parsed
     * again on every call.
     */
    @Override
    public byte[] signDigest(int keyIndex, byte[] hash) {
        byte[] key = getPrivateKey(keyIndex);
        // 私钥转换
        try {
            BCECPrivateKey privateKey = BCECUtil.convertPKCS8ToECPrivateKey(key);
            ECPrivateKeyParameters ecPrivateKeyParameters = BCECUtil.convertPrivateKeyToParameters(privateKey);
            ParametersWithRandom parameters = new ParametersWithRandom(ecPrivateKeyParameters, new SecureRandom());
            SM2Signer sg = new SM2Signer();
            sg.init(true, true, parameters);
            sg.update(hash);
            return sg.generateSignature();
        } catch (NoSuchAlgorithmException | NoSuchProviderException |
                 InvalidKeySpecException | CryptoException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Returns the plain form from RSAsn1Utils.rsAsn1ToPlainByteArray by way of signDigestRS, not
     * the ASN.1 form signDigest gives.
     */
    @Override
    public byte[] signDigestWithoutCheckPin(int keyIndex, byte[] hash) {
        return signDigestRS(keyIndex,hash);
    }

    /**
     * Signs as signDigest does, then converts the ASN.1 signature to the plain r and s byte array;
     * the String variant goes through Base64 and back.
     */
    @Override
    public String signDigestRS(int keyIndex, String hash) {
        String signature = signDigest(keyIndex, hash);
        byte[] rs = RSAsn1Utils.rsAsn1ToPlainByteArray(Base64.getDecoder().decode(signature));
        return Base64.getEncoder().encodeToString(rs);
    }

    @Override
    public byte[] signDigestRS(int keyIndex, byte[] hash) {
        byte[] signature = signDigest(keyIndex, hash);
        return RSAsn1Utils.rsAsn1ToPlainByteArray(signature);
    }


    /**
     * ASN.1 is the form signDigest already returns, so both signDigestAsn1 overloads only
     * delegate.
     */
    @Override
    public String signDigestAsn1(int keyIndex, String hash) {
        return signDigest(keyIndex,hash);
    }

    @Override
    public byte[] signDigestAsn1(int keyIndex, byte[] hash) {
        return signDigest(keyIndex, hash);
    }

    @Override
    public String sign(int keyIndex, byte[] plain) {
        return Base64.getEncoder().encodeToString(signBytes(keyIndex, plain));
    }

    /**
     * Core signer for plain data. It parses the PKCS#8 private key from <keyIndex>.p12 and signs
     * plain with SM2, with the second init flag false so the signer takes the message itself.
     * sign, signAsn1, signRS and generateCSR all reach this method.
     */
    @Override
    public byte[] signBytes(int keyIndex, byte[] plain) {
        byte[] key = getPrivateKey(keyIndex);
        // 私钥转换
        try {
            BCECPrivateKey privateKey = BCECUtil.convertPKCS8ToECPrivateKey(key);
            ECPrivateKeyParameters ecPrivateKeyParameters = BCECUtil.convertPrivateKeyToParameters(privateKey);
            ParametersWithRandom parameters = new ParametersWithRandom(ecPrivateKeyParameters, new SecureRandom());
            SM2Signer sg = new SM2Signer();
            sg.init(true, false, parameters);
            sg.update(plain);
            return sg.generateSignature();
        } catch (NoSuchAlgorithmException | NoSuchProviderException |
                 InvalidKeySpecException | CryptoException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    @Override
    public String signAsn1(int keyIndex, byte[] plain) {
        return sign(keyIndex,plain);
    }

    @Override
    public byte[] signAsn1Bytes(int keyIndex, byte[] plain) {
        return signBytes(keyIndex,plain);
    }

    @Override
    public String signRS(int keyIndex, byte[] plain) {
        return Base64.getEncoder().encodeToString(signRSBytes(keyIndex,plain));
    }

    /**
     * Goes through sign's Base64 only to get the ASN.1 signature bytes, which are then converted
     * to the plain r and s array.
     */
    @Override
    public byte[] signRSBytes(int keyIndex, byte[] plain) {
        String signature = sign(keyIndex, plain);
        return RSAsn1Utils.rsAsn1ToPlainByteArray(Base64.getDecoder().decode(signature));
    }

    /**
     * Extracts the public key from the certificate and delegates; a certificate parse error is
     * wrapped in EblHsmException.
     */
    @Override
    public boolean verifySignDigest(String cert, String sign, String hash) {
        try {
            X509Certificate certificate = CertificateUtil.buildX509Certificate(cert);
            PublicKey publicKey = certificate.getPublicKey();
            return verifySignDigest(publicKey,sign,hash);
        } catch (CertificateException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * hash and sign are both Base64. A signature that does not match returns false, while key
     * conversion failures are thrown.
     */
    @Override
    public boolean verifySignDigest(PublicKey publicKey, String sign, String hash) {
        byte[] data = Base64.getDecoder().decode(hash);
        byte[] signature = Base64.getDecoder().decode(sign);
        // A signature of exactly 128 bytes is converted by rsPlainByteArrayToAsn1 before checking;
        // any other length is passed to the verifier unchanged.
        if (signature.length == 128) {
            signature = RSAsn1Utils.rsPlainByteArrayToAsn1(signature);
        }
        try {
            BCECPublicKey bcecPublicKey = BCECUtil.convertX509ToECPublicKey(publicKey.getEncoded());
            ECPublicKeyParameters pubKeyParameters = BCECUtil.convertPublicKeyToParameters(bcecPublicKey);
            SM2Signer sg = new SM2Signer();
            // Verify mode with the second flag true, the same setting signDigest signs with.
            sg.init(false, true, pubKeyParameters);
            sg.update(data);
            return sg.verifySignature(signature);
        } catch (NoSuchProviderException | NoSuchAlgorithmException |
                 InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Raw-byte form of the method above, with the same 128-byte conversion rule.
     */
    @Override
    public boolean verifySignDigest(PublicKey publicKey, byte[] sign, byte[] hash) {
        byte[] signature = sign;
        if (signature.length == 128) {
            signature = RSAsn1Utils.rsPlainByteArrayToAsn1(signature);
        }
        try {
            BCECPublicKey bcecPublicKey = BCECUtil.convertX509ToECPublicKey(publicKey.getEncoded());
            ECPublicKeyParameters pubKeyParameters = BCECUtil.convertPublicKeyToParameters(bcecPublicKey);
            SM2Signer sg = new SM2Signer();
            sg.init(false, true, pubKeyParameters);
            sg.update(hash);
            return sg.verifySignature(signature);
        } catch (NoSuchProviderException | NoSuchAlgorithmException |
                 InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The certificate variants parse cert and delegate to the PublicKey form of verifySign.
     */
    @Override
    public boolean verifySign(String cert, String sign, byte[] plain) {
        try {
            X509Certificate certificate = CertificateUtil.buildX509Certificate(cert);
            PublicKey publicKey = certificate.getPublicKey();
            return verifySign(publicKey,sign,plain);
        } catch (CertificateException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    @Override
    public boolean verifySign(String cert, byte[] sign, byte[] plain) {
        try {
            X509Certificate certificate = CertificateUtil.buildX509Certificate(cert);
            PublicKey publicKey = certificate.getPublicKey();
            return verifySign(publicKey,sign,plain);
        } catch (CertificateException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    @Override
    public boolean verifySign(PublicKey publicKey, String sign, byte[] plain) {
        byte[] signature = Base64.getDecoder().decode(sign);
        return verifySign(publicKey,signature,plain);
    }

    /**
     * Verifies a plain-data signature as made by signBytes: the second init flag is false,
     * matching the signer. A 128-byte signature is first converted to ASN.1, as in
     * verifySignDigest.
     */
    @Override
    public boolean verifySign(PublicKey publicKey, byte[] sign, byte[] plain) {
        byte[] signature = sign;
        if (signature.length == 128) {
            signature = RSAsn1Utils.rsPlainByteArrayToAsn1(signature);
        }
        try {
            BCECPublicKey bcecPublicKey = BCECUtil.convertX509ToECPublicKey(publicKey.getEncoded());
            ECPublicKeyParameters pubKeyParameters = BCECUtil.convertPublicKeyToParameters(bcecPublicKey);
            SM2Signer sg = new SM2Signer();
            sg.init(false, false, pubKeyParameters);
            sg.update(plain);
            return sg.verifySignature(signature);
        } catch (NoSuchProviderException | NoSuchAlgorithmException |
                 InvalidKeySpecException e) {
            throw new EblHsmException(e.getMessage());
        }
    }



    /**
     * SM2-encrypts the Base64-decoded text to the given public key and returns Base64 of SM2Util's
     * ciphertext, which decryptEcc accepts. Unlike sealEnvelope, this ciphertext is not
     * DER-encoded.
     */
    @Override
    public String encryptEcc(PublicKey publicKey, String text) {
        try {
            BCECPublicKey bcecPublicKey = BCECUtil.convertX509ToECPublicKey(publicKey.getEncoded());
            byte[] cipher = SM2Util.encrypt(bcecPublicKey, Base64.getDecoder().decode(text));
            return Base64.getEncoder().encodeToString(cipher);
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidCipherTextException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    @Override
    public byte[] encryptEcc(PublicKey publicKey, byte[] text) {
        try {
            BCECPublicKey bcecPublicKey = BCECUtil.convertX509ToECPublicKey(publicKey.getEncoded());
            return SM2Util.encrypt(bcecPublicKey, text);
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidCipherTextException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Decrypts an SM2Util ciphertext with the private key from <keyIndex>.p12; the String variant
     * takes and returns Base64.
     */
    @Override
    public String decryptEcc(int keyIndex, String cipher) {
        byte[] key = getPrivateKey(keyIndex);
        // 私钥转换
        try {
            BCECPrivateKey privateKey = BCECUtil.convertPKCS8ToECPrivateKey(key);
            byte[] text = SM2Util.decrypt(privateKey, Base64.getDecoder().decode(cipher));
            return Base64.getEncoder().encodeToString(text);
        } catch (NoSuchAlgorithmException | NoSuchProviderException |
                 InvalidKeySpecException | CryptoException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    @Override
    public byte[] decryptEcc(int keyIndex, byte[] cipher) {
        byte[] key = getPrivateKey(keyIndex);
        // 私钥转换
        try {
            BCECPrivateKey privateKey = BCECUtil.convertPKCS8ToECPrivateKey(key);
            return SM2Util.decrypt(privateKey, cipher);
        } catch (NoSuchAlgorithmException | NoSuchProviderException |
                 InvalidKeySpecException | CryptoException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Returns the public key of the certificate stored in <keyIndex>.p12.
     */
    @Override
    public PublicKey exportPublicKey(int keyIndex, boolean isSign) {
        X509Certificate x509Certificate = getCertificate(keyIndex);
        return x509Certificate.getPublicKey();
    }

    /**
     * Same as CMAC, with the key read from <keyIndex>.key.
     */
    @Override
    public byte[] internalCMAC(int keyIndex, String algID, byte[] IV, byte[] plain) {
        return CMAC(getSymKey(keyIndex),algID,IV,plain);
    }

    /**
     * algID and IV go straight to generateCipher, so the result depends on the transformation
     * given, and the IV array is not chained afterwards.
     */
    @Override
    public byte[] CMAC(byte[] key, String algID, byte[] IV, byte[] plain) {

        try {
            Cipher cipher = generateCipher(algID, Cipher.ENCRYPT_MODE,key,IV);
            byte[] cr = cipher.doFinal(plain);
            // the MAC is the last 16-byte block of the CBC ciphertext
            byte[] macResult = new byte[16];
            // For example, 32 bytes under SM4/CBC/NoPadding give 32 bytes of ciphertext, and the
            // MAC is bytes 16 to 31. Ciphertext shorter than 16 bytes makes this copy throw
            // IndexOutOfBoundsException, which the catch does not wrap.
            System.arraycopy(cr,cr.length - 16,macResult,0,16);
            return macResult;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                 NoSuchProviderException | NoSuchPaddingException | IllegalBlockSizeException |
                 BadPaddingException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    @Override
    public void free() {

    }

    /**
     * Reads <storePath>/<keyIndex>.p12 (keyIndex 7 reads 7.p12) and returns its certificate. An
     * unreadable file and an unparsable or certificate-less file map to two different
     * EblHsmException messages.
     */
    private X509Certificate getCertificate(int keyIndex) {
        String p12 = keyIndex + ".p12";
        Path p12Path = Paths.get(storePath, p12);
        try {
            byte[] p12Data = Files.readAllBytes(p12Path);
            PKCS12Util pkcs12Util = new PKCS12Util(p12Data,"");
           X509Certificate x509Certificate = pkcs12Util.getX509Certificate();
            if (x509Certificate == null) {
                throw new EblHsmException("解析p12错误");
            }
            return x509Certificate;
        } catch (IOException e) {
            throw new EblHsmException("p12文件路径错误");
        } catch (CertificateException | PKCSException e) {
            throw new EblHsmException("解析p12错误");
        }
    }

    /**
     * Reads the same p12 file as getCertificate and returns the private key bytes, which callers
     * parse as PKCS#8 through BCECUtil; every failure keeps the original exception message.
     */
    private byte[] getPrivateKey(int keyIndex) {
        String p12 = keyIndex + ".p12";
        Path p12Path = Paths.get(storePath, p12);
        try {
            byte[] p12Data = Files.readAllBytes(p12Path);
            PKCS12Util pkcs12Util = new PKCS12Util(p12Data,"");
            return pkcs12Util.getPrivateKey();
        } catch (IOException | CertificateException | PKCSException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * Reads <keyIndex>.key as text and converts it with DCUtil.hexStr2Bytes. A result with no
     * bytes is rejected, so a blank file never reaches a cipher as an empty key.
     */
    private byte[] getSymKey(int keyIndex) {
        String keyFile = keyIndex + ".key";
        Path keyPath = Paths.get(storePath, keyFile);
        try {
            byte[] key = DCUtil.hexStr2Bytes(new String(Files.readAllBytes(keyPath)));
            if (key.length == 0) {
                throw new EblHsmException("对称密钥不存在");
            }
            return key;
        } catch (IOException e) {
            throw new EblHsmException(e.getMessage());
        }
    }

    /**
     * As on the device (GM/T 0018: the IV is in/out), CBC hands back in the caller's IV the last
     * ciphertext block, which continues the chain.
     */
    private static void chainIv(byte[] iv, byte[] cipherText) {
        // A null IV is skipped, and ciphertext shorter than 16 bytes leaves the IV unchanged;
        // otherwise the IV array must hold at least 16 bytes.
        if (iv != null && cipherText.length >= 16) {
            System.arraycopy(cipherText, cipherText.length - 16, iv, 0, 16);
        }
    }

    /**
     * Builds a BC Cipher for the given transformation name but always wraps the key as an SM4 key.
     * An IV is used only when one is given and the mode is not ECB; otherwise init runs with the
     * key alone.
     */
    private Cipher generateCipher( String algorithmName, int mode, byte[] key, byte[] iv)
            throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(algorithmName, "BC");

        Key sm4Key = new SecretKeySpec(key, "SM4");
        IvParameterSpec ivParameterSpec = null;
        // ECB takes no IV, as on the device
        if (iv != null && !algorithmName.toUpperCase().contains("/ECB/")) {
            ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(mode, sm4Key, ivParameterSpec);
        }else {
            cipher.init(mode, sm4Key);
        }
        return cipher;
    }

    /**
     * Wraps the SM4 key for one recipient, identified by issuer and serial number. The key is
     * SM2-encrypted to the certificate's public key and the ciphertext DER-encoded, which
     * openEnvelope undoes with decodeDERSM2Cipher. Returns a one-element set.
     */
    private static ASN1Set createRecipientInfos(Certificate certificate, byte[] data)
            throws Exception {
        /**
         * <pre>
         *  KeyTransRecipientInfo ::= SEQUENCE {
         *   version CMSVersion,  -- always set to 0 or 2
         *   rid RecipientIdentifier,
         *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
         *   encryptedKey EncryptedKey }
         *  </pre>
         */

        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(certificate.getIssuer(), certificate.getSerialNumber().getValue());
        // The SM2 key-encryption algorithm identifier carries no parameters.
        AlgorithmIdentifier keyEncryptionAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_3PublicKeyEncryption,null);
        CertificateFactory factory = new CertificateFactory();
        // The ASN.1 certificate is re-parsed by Bouncy Castle's certificate factory to obtain a
        // JCA public key whose X.509 encoding BCECUtil can convert.
        X509Certificate x509Certificate = (X509Certificate)factory.engineGenerateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
        byte[] publickey = x509Certificate.getPublicKey().getEncoded();
        byte[] enc = SM2Util.encrypt(BCECUtil.convertX509ToECPublicKey(publickey), data);
        byte[] encryptedKey = SM2Util.encodeSM2CipherToDER(enc);
        KeyTransRecipientInfo keyTransRecipientInfo =
                new KeyTransRecipientInfo(
                        new RecipientIdentifier(issuerAndSerialNumber),
                        keyEncryptionAlgorithmIdentifier,
                        new DEROctetString(encryptedKey));

        return new DERSet(new RecipientInfo(keyTransRecipientInfo));
    }

    /**
     * SM4-CBC encrypts indata with padding, recording the IV as the algorithm's OCTET STRING
     * parameter and the content type as PKCS#7 data. Only SecurityException is rewrapped; other
     * failures from SM4Util propagate through throws Exception to sealEnvelope's catch.
     */
    private static EncryptedContentInfo createEncryptedContentInfo(byte[] indata, byte[] secretkey, byte[] iv) throws Exception
    {
        EncryptedContentInfo ret = null;
        try {
            AlgorithmIdentifier contentEncryptionAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM4_CBC, new DEROctetString(iv));
            byte[] conts = SM4Util.encrypt_CBC_Padding(secretkey,iv,indata);
            ret = new EncryptedContentInfo(PKCSObjectIdentifiers.PKCS7DATA, contentEncryptionAlgorithmIdentifier, new DEROctetString(conts));
        }catch (SecurityException e) {
            throw new Exception("Create RecipientInfos error!", e);
        }
        return ret;
    }
}
