/*
 * Declares the common cryptographic API over a device-backed implementation (HSM, from the
 * getHardInstance factories) and a software one (SSM, from getSoftInstance), and implements the
 * parts that sit on top of the abstract primitives. Streamed file encryption splits input into
 * 4096-byte chunks and passes them to cipher or internalCipher, with only the final chunk padded.
 * Batch encryption maps lists of Base64 key/data/cipher entries to and from internalBatchCipher by
 * index. Static helpers wrap a raw SM2 signature and certificates into a DER PKCS#7 SignedData,
 * and a CRL check verifies the CRL against a CA certificate before looking up the target
 * certificate. The static init methods set up HSM's global device state and pooling, and
 * destroyEblHsm closes it.
 */
package com.ixvadex.ebl;

import cn.com.ixvolio.jce.exception.EblHsmException;
import cn.com.ixvolio.jce.pool.SessionPool;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.utils.CertificateUtil;
import cn.com.ixvolio.utils.PKCSObjectIdentifiers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 密码设备接口类
 */
public abstract class EblHsmEx {

    /**
     * Each factory call builds a new instance and caches nothing; the hard variants pass their
     * model, JSON config or type straight to the matching HSM constructor.
     */
    public static EblHsmEx getHardInstance() {
        return new HSM();
    }

    public static EblHsmEx getHardInstance(String model) {
        return new HSM(model);
    }

    public static EblHsmEx getSoftInstance() {
        return new SSM();
    }

    public static EblHsmEx getHardInstanceEx(byte[] json) {
        return new HSM(json);
    }

    public static EblHsmEx getHardInstanceEx(byte[] json, String type, String model) {
        return new HSM(json, type, model);
    }

    public abstract String genLicenseCode(String info);
    public abstract int writeLicenseCode(String licenseCode);
    public abstract String sealEnvelope(String symKey, String recipientPubKey);
    public abstract String generateCSR(String subject,int index);

    public abstract String openEnvelope(int index, String strEnvFile);
    /**
     * Flag 0 selects encryption in internalCipher, and the raw result is returned as Base64;
     * encryptBytes returns the same bytes unencoded.
     */
    public String encrypt(int index, String algID, byte[] IV, byte[] plain) {
        return Base64.getEncoder().encodeToString(internalCipher(0, index, algID, IV, plain));
    }

    public byte[] encryptBytes(int index, String algID, byte[] IV, byte[] plain) {
        return internalCipher(0, index, algID, IV, plain);
    }

    /**
     * The Base64 ciphertext is decoded first, so malformed Base64 fails here with
     * IllegalArgumentException before the device is called; flag 1 selects decryption.
     */
    public byte[] decrypt(int index, String algID, byte[] IV, String enc) {
        return internalCipher(1, index, algID, IV, Base64.getDecoder().decode(enc));
    }

    public byte[] decrypt(int index, String algID, byte[] IV, byte[] enc) {
        return internalCipher(1, index, algID, IV, enc);
    }

    public abstract byte[] internalCipher(int encDecFlag, int index, String algID, byte[] IV, byte[] data);
    public abstract byte[][] internalBatchCipher(int encDecFlag, int index, String algID, byte[][] IVS,
                                                 byte[][] Datas);

    public abstract byte[] internalMAC(int index, String algID, byte[] data);

    public void fileDoCipherExternal(InputStream fileInputStream, OutputStream fileOutputStream, int mode,
            String algorithm, String cipherMode, String paddingType, byte[] key, byte[] iv, int headLen)
            throws Exception {
        // The streams, the algorithm, mode and padding names, and the key must all be non-null and
        // non-empty, or "Empty parameter" is thrown before anything is read; iv and headLen are
        // not checked.
        if (fileInputStream != null && fileOutputStream != null && algorithm != null && !algorithm.isEmpty()
                && cipherMode != null && !cipherMode.isEmpty() && paddingType != null && !paddingType.isEmpty()
                && key != null && key.length != 0) {
            int blockSize = 4096;
            byte[] content = new byte[blockSize];
            if (headLen > 0) {
                fileInputStream.skip(headLen);
            }
            byte[] lastPacketData = null;
            byte[] cipherText = null;
            int bytesRead;
            // each chunk is held back until more data follows; all but the last are processed
            // without padding, and the last one, whatever its length, is the padded final block
            while ((bytesRead = fill(fileInputStream, content)) > 0) {
                // Worked example for a 10000-byte body: fill returns 4096, 4096, 1808, then 0; the
                // first pass only stores chunk one, the next two passes write chunks one and two
                // with lastBlock 0, and the loop exits holding the 1808 bytes. An 8192-byte body
                // ends with a full 4096-byte chunk as the final block.
                byte[] readBytes = lastPacketData;
                lastPacketData = new byte[bytesRead];
                System.arraycopy(content, 0, lastPacketData, 0, bytesRead);
                // On the first read there is no earlier chunk yet, so nothing is written until a
                // second read shows that more data exists.
                if (readBytes == null) {
                    continue;
                }
                // Mode 1 maps to encDecFlag 0 (encrypt) and any other mode to decryption; "ECB" in
                // any letter case gives algMode 0, and every other mode string gives 1.
                if (mode == 1) {
                    if (cipherMode.equalsIgnoreCase("ECB")) {
                        cipherText = cipher(algorithm, 0, 0, 0, key, iv, readBytes);
                    } else {
                        cipherText = cipher(algorithm, 0, 1, 0, key, iv, readBytes);
                    }
                } else if (cipherMode.equalsIgnoreCase("ECB")) {
                    cipherText = cipher(algorithm, 1, 0, 0, key, iv, readBytes);
                } else {
                    cipherText = cipher(algorithm, 1, 1, 0, key, iv, readBytes);
                }
                if (cipherText != null) {
                    fileOutputStream.write(cipherText);
                }
            }
            byte[] lastCipherText = null;
            // This is null only when nothing was left after the header, so empty input writes no
            // output at all, not even a padding block.
            if (lastPacketData != null) {
                if (mode == 1) {
                    if (cipherMode.equalsIgnoreCase("ECB")) {
                        lastCipherText = cipher(algorithm, 0, 0, 1, key, iv, lastPacketData);
                    } else {
                        lastCipherText = cipher(algorithm, 0, 1, 1, key, iv, lastPacketData);
                    }
                } else if (cipherMode.equalsIgnoreCase("ECB")) {
                    lastCipherText = cipher(algorithm, 1, 0, 1, key, iv, lastPacketData);
                } else {
                    lastCipherText = cipher(algorithm, 1, 1, 1, key, iv, lastPacketData);
                }
                if (lastCipherText != null) {
                    fileOutputStream.write(lastCipherText);
                }
            }
            return;
        }
        throw new Exception("Empty parameter");
    }

    public void fileDoCipherInternal(InputStream fileInputStream, OutputStream fileOutputStream, int mode,
            String algorithm, String cipherMode, Integer keyIndex, byte[] iv, int headLen) throws Exception {
        // Unlike the external variant, no key material is checked here; keyIndex is unboxed when
        // passed to internalCipher, so a null index fails at that call.
        if (fileInputStream != null && fileOutputStream != null && algorithm != null && !algorithm.isEmpty()
                && cipherMode != null && !cipherMode.isEmpty()) {
            int blockSize = 4096;
            byte[] content = new byte[blockSize];
            if (headLen > 0) {
                fileInputStream.skip(headLen);
            }
            byte[] lastPacketData = null;
            byte[] cipherText = null;
            int bytesRead;
            // each chunk is held back until more data follows; all but the last use the custom
            // (no) padding, and the last one, whatever its length, is the final PKCS5-padded block
            while ((bytesRead = fill(fileInputStream, content)) > 0) {
                byte[] readBytes = lastPacketData;
                lastPacketData = new byte[bytesRead];
                System.arraycopy(content, 0, lastPacketData, 0, bytesRead);
                if (readBytes == null) {
                    continue;
                }
                // For algorithm "SM4" and mode "CBC", the transform is "SM4/CBC/CUSTOMPadding";
                // the final block below uses "SM4/CBC/PKCS5Padding" with the same key index and
                // iv.
                String transform = algorithm + "/" + cipherMode + "/CUSTOMPadding";
                if (mode == 1) {
                    cipherText = internalCipher(0, keyIndex, transform, iv, readBytes);
                } else {
                    cipherText = internalCipher(1, keyIndex, transform, iv, readBytes);
                }
                if (cipherText != null) {
                    fileOutputStream.write(cipherText);
                }
            }
            if (lastPacketData != null) {
                // The held-back chunk is the only one given PKCS5 padding, so decryption strips
                // the padding only from the true end of the stream.
                String transform = algorithm + "/" + cipherMode + "/PKCS5Padding";
                byte[] lastCipherText;
                if (mode == 1) {
                    lastCipherText = internalCipher(0, keyIndex, transform, iv, lastPacketData);
                } else {
                    lastCipherText = internalCipher(1, keyIndex, transform, iv, lastPacketData);
                }
                if (lastCipherText != null) {
                    fileOutputStream.write(lastCipherText);
                }
            }
            return;
        }
        throw new Exception("Empty parameter");
    }

    /**
     * Reads into buf until it is full or the stream ends; returns the number of bytes read.
     */
    private static int fill(InputStream in, byte[] buf) throws IOException {
        // A single read may return fewer bytes than requested, so reading repeats until buf is
        // full; the result is below 4096 only for the last chunk and is 0 at end of stream.
        int n = 0;
        int r;
        while (n < buf.length && (r = in.read(buf, n, buf.length - n)) != -1) {
            n += r;
        }
        return n;
    }

    public abstract String hmac(byte[] data, String algID, byte[] key);
    public abstract byte[] hmacBytes(byte[] data, String algID, byte[] key);

    public abstract byte[] generateRandom(int size);

    public abstract String sm3(byte[] data);
    public abstract byte[] sm3Bytes(byte[] data);
    public abstract String sm3WithPubkey(byte[] data, PublicKey pubkey);
    public abstract byte[] sm3WithPubkeyBytes(byte[] data, PublicKey pubkey);

    public abstract String sm3WithCert(byte[] data, String certBase64);
    public abstract byte[] sm3WithCertBytes(byte[] data, String certBase64);

    public abstract String sm3WithPubkey(byte[] data, String publicKey);
    public abstract byte[] sm3WithPubkeyBytes(byte[] data, String publicKey);

    public abstract String sm4EcbEncrypt(byte[] data, byte[] key);
    public abstract byte[] sm4EcbEncryptBytes(byte[] data, byte[] key);

    public abstract byte[] sm4EcbDecrypt(byte[] dataBase64, String key);
    public abstract byte[] sm4EcbDecrypt(byte[] data, byte[] key);

    public abstract String sm4CbcEncrypt(byte[] data, byte[] key, byte[] iv);
    public abstract byte[] sm4CbcEncryptBytes(byte[] data, byte[] key, byte[] iv);

    public abstract byte[] sm4CbcDecrypt(byte[] dataBase64, byte[] key, String ivBase64);
    public abstract byte[] sm4CbcDecrypt(byte[] data, byte[] key, byte[] iv);

    public abstract byte[] cipher(String algID, int encDecFlag, int algMode, int lastBlock, byte[] key, byte[] iv, byte[] data);

    public abstract String signDigest(int index, String digest);
    public abstract byte[] signDigest(final int index, final byte[] digest);
    public abstract byte[] signDigestWithoutCheckPin(int index, byte[] digest);

    public abstract String signDigestRS(int index, String digest);
    public abstract byte[] signDigestRS(int index, byte[] digest);

    public abstract String signDigestAsn1(int index, String digest);
    public abstract byte[] signDigestAsn1(int index, byte[] digest);

    public abstract String sign(int index, byte data[]);
    public abstract byte[] signBytes(int index, byte data[]);
    public abstract String signAsn1(int index, byte data[]);
    public abstract byte[] signAsn1Bytes(int index, byte data[]);

    public abstract String signRS(int index, byte data[]);
    public abstract byte[] signRSBytes(int index, byte data[]);

    public abstract boolean verifySignDigest(String cert, String base64Digest, String base64Signature);
    public abstract boolean verifySignDigest(PublicKey publicKey, String base64Digest, String base64Signature);
    public abstract boolean verifySignDigest(PublicKey publicKey, byte[] digest, byte[] signature);
    public abstract boolean verifySign(String cert, String data, byte[] signature);
    public abstract boolean verifySign(String cert, byte[] data, byte[] signature);
    public abstract boolean verifySign(PublicKey publicKey, String data, byte[] signature);
    public abstract boolean verifySign(PublicKey publicKey, byte[] data, byte[] signature);

    public abstract String encryptEcc(PublicKey publicKey, String plain);
    public abstract byte[] encryptEcc(PublicKey publicKey, byte[] plain);
    public abstract String decryptEcc(int index, String cipher64);
    public abstract byte[] decryptEcc(int index, byte[] cipher);

    public abstract PublicKey exportPublicKey(int index, boolean signKey);

    public abstract byte[] internalCMAC(int index, String algID, byte[] data, byte[] key);

    public abstract byte[] CMAC(byte[] data, String algID, byte[] key, byte[] iv);

    public List<Map<String, String>> batchEncrypt(int index, String algID, byte[] IV,
            List<Map<String, String>> dataMapList) {
        return internalCipher(0, index, algID, IV, dataMapList);
    }

    public List<Map<String, String>> batchDecrypt(int index, String algID, byte[] IV,
            List<Map<String, String>> dataMapList) {
        return internalCipher(1, index, algID, IV, dataMapList);
    }

    /**
     * Batch path: the list is validated, each entry is Base64-decoded into parallel data and IV
     * arrays, all entries are sent in one internalBatchCipher call, and result i is paired back
     * with input map i. Flag 0 reads "data" and flag 1 reads "cipher"; "key" is required in both
     * cases.
     */
    public List<Map<String, String>> internalCipher(int encDecFlag, int index, String algID, byte[] IV,
            List<Map<String, String>> dataMapList) throws EblHsmException {
        validateDataMapList(dataMapList);
        List<Map<String, String>> resultMapList = new ArrayList<>();
        byte[][] data = new byte[dataMapList.size()][];
        byte[][] IVData = new byte[dataMapList.size()][];
        // Entries are checked one at a time here, so a bad entry at any position throws
        // EblHsmException before the device is called.
        initializeArrays(encDecFlag, dataMapList, data, IVData, IV);
        // populateResultMapList indexes dataMapList by position in res, so this call must return
        // results in input order and no more than one per entry.
        byte[][] res = internalBatchCipher(encDecFlag, index, algID, IVData, data);
        populateResultMapList(encDecFlag, dataMapList, resultMapList, res);
        return resultMapList;
    }

    private void validateDataMapList(List<Map<String, String>> dataMapList) throws EblHsmException {
        // Null and empty lists are both rejected, so a caller never gets an empty result list
        // back.
        if (dataMapList != null && !dataMapList.isEmpty()) {
            return;
        }
        throw new EblHsmException("\u6570\u636e\u4e0d\u5b58\u5728");
    }

    private void initializeArrays(int encDecFlag, List<Map<String, String>> dataMapList, byte[][] data,
            byte[][] IVData, byte[] IV) throws EblHsmException {
        // When no IV is given, a 16-byte all-zero array is used for every entry.
        if (IV == null) {
            IV = new byte[16];
        }
        for (int i = 0; i < dataMapList.size(); i++) {
            Map<String, String> map = dataMapList.get(i);
            validateKey(map);
            if (encDecFlag == 0) {
                validateData(map);
                data[i] = Base64.getDecoder().decode(map.get("data"));
                // For encryption every entry refers to the same IV array, while decryption below
                // gives each entry its own copy.
                if (IVData != null) {
                    IVData[i] = IV;
                }
            } else if (encDecFlag == 1) {
                validateCipher(map);
                data[i] = Base64.getDecoder().decode(map.get("cipher"));
                if (IVData != null) {
                    IVData[i] = IV.clone();
                }
            }
        }
    }

    private void validateKey(Map<String, String> map) throws EblHsmException {
        if (map.get("key") != null && !map.get("key").isEmpty()) {
            return;
        }
        throw new EblHsmException("\u6570\u636e\u683c\u5f0f\u9519\u8bef");
    }

    private void validateData(Map<String, String> map) throws EblHsmException {
        if (map.get("data") != null && !map.get("data").isEmpty()) {
            return;
        }
        throw new EblHsmException("\u6570\u636e\u683c\u5f0f\u9519\u8bef");
    }

    private void validateCipher(Map<String, String> map) throws EblHsmException {
        if (map.get("cipher") != null && !map.get("cipher").isEmpty()) {
            return;
        }
        throw new EblHsmException("\u6570\u636e\u683c\u5f0f\u9519\u8bef");
    }

    private void populateResultMapList(int encDecFlag, List<Map<String, String>> dataMapList,
            List<Map<String, String>> resultMapList, byte[][] res) {
        // Each result is a new HashMap; the caller's maps are not modified. "key" is echoed back,
        // and the input side is copied as given while the output side is Base64 of res[i].
        for (int i = 0; i < res.length; i++) {
            byte[] b = res[i];
            Map<String, String> map = dataMapList.get(i);
            Map<String, String> resultMap = new HashMap<>();
            resultMap.put("key", map.get("key"));
            if (encDecFlag == 0) {
                resultMap.put("data", map.get("data"));
                resultMap.put("cipher", Base64.getEncoder().encodeToString(b));
            } else {
                resultMap.put("data", Base64.getEncoder().encodeToString(b));
                resultMap.put("cipher", map.get("cipher"));
            }
            resultMapList.add(resultMap);
        }
    }

    public abstract void free();

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * When setPin has not been called, or was called with null, the built-in default_pin is used.
     */
    public String getPin() {
        return pin == null ? default_pin : pin;
    }

    protected void checkPin(JceService jceService, int keyIdx) throws SignatureException {
        // The PIN bytes are given to accessPrivateKey for key index keyIdx; any nonzero return
        // code becomes a SignatureException, for example 26 gives "Error code 0x1A".
        int ret = jceService.accessPrivateKey(null, keyIdx, getPin().getBytes(), getPin().length());
        if (ret != 0)
            throw new SignatureException("Error code " + String.format("0x%2X", ret));
    }

    /**
     * The "a" variant attaches the Base64 content in the SignedData, and the "d" variant passes
     * null so the result carries no content.
     */
    public static String fromP1ToP7a(String sign, String in, String issuer, String subject) {
        return fromP1ToP7(sign, in, issuer, subject);
    }

    public static String fromP1ToP7d(String sign, String issuer, String subject) {
        return fromP1ToP7(sign, null, issuer, subject);
    }

    public static String fromP1ToP7(String sign, String in, String issuer, String subject) {
        // subject is the Base64 DER signer certificate and is always decoded, so it must not be
        // null; issuer, sign and in are decoded only when non-empty, and an absent issuer leaves
        // only the signer certificate in the output.
        Certificate signercert = Certificate.getInstance(Base64.getDecoder().decode(subject));
        Certificate issuercert = null;
        byte[] signdata = null;
        byte[] indata = null;
        if (issuer != null && !issuer.isEmpty()) {
            issuercert = Certificate.getInstance(Base64.getDecoder().decode(issuer));
        }
        if (sign != null && !sign.isEmpty()) {
            signdata = Base64.getDecoder().decode(sign);
        }
        if (in != null && !in.isEmpty()) {
            indata = Base64.getDecoder().decode(in);
        }
        // Any failure in building or encoding is rethrown as EblHsmException; this method declares
        // no checked exception, so that exception type is unchecked.
        try {
            return Base64.getEncoder().encodeToString(makeSignedData(signercert, issuercert, signdata, indata));
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        }
    }
    /**
     * Per-instance PIN read through getPin by checkPin; it is not shared between instances.
     */
    private String pin;

    private final static String default_pin = "12345678";

    public static void initEblHsmEx(String model) {
        HSM.globalInit(null, model);
    }

    public static void initEblHsmEx() {
        HSM.globalInit(null);
    }

    /**
     * globalInit runs before pooling is switched on; the sized variant below also sets
     * SessionPool's queue capacity to the given size.
     */
    public static void initEblHsmExPool() {
        HSM.globalInit(null);
        HSM.setIsOpenConnectionPool(true);
    }

    public static void initEblHsmExPoolAndSize(int size) {
        HSM.globalInit(null);
        HSM.setIsOpenConnectionPool(true);
        SessionPool.setQueueCapacity(size);
    }

    public static void initEblHsmExWithConfig(byte[] config) {
        HSM.globalInit(config);
    }

    public static void initEblHsmExWithConfig(byte[] config, String model) {
        HSM.globalInit(config, model);
    }

    public static void initEblHsmExWithConfigEx(byte[] config, String type) {
        HSM.globalInitEx(config, type);
    }

    public static void initEblHsmExWithConfigEx(byte[] config, String type, String model) {
        HSM.globalInitEx(config, type, model);
    }

    /**
     * Closes the global device state that the init methods set up.
     */
    public static void destroyEblHsm() {
        HSM.closeGlobalDev();
    }

    public boolean isRevoked(String cert, byte[] certData, InputStream is) {
        // The provider is registered on every call; if one with the same name is already
        // installed, Security.addProvider leaves the list unchanged.
        Security.addProvider(new BouncyCastleProvider());
        boolean flag = false;
        try {
            X509Certificate certificate = CertificateUtil.buildX509Certificate(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The CRL is read from the stream here, and certData is the CA certificate whose
            // public key must verify the CRL signature.
            X509CRL x509CRL = (X509CRL) cf.generateCRL(is);
            X509Certificate rootCa = CertificateUtil.buildX509Certificate(certData);
            try {
                // A CRL that fails verification throws EblHsmException instead of returning false,
                // so a caller never gets "not revoked" from an unverified CRL.
                x509CRL.verify(rootCa.getPublicKey(), new BouncyCastleProvider());
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
                throw new EblHsmException(e.getMessage());
            }
            // A certificate counts as revoked only if this CRL has an entry for it; the entry's
            // reason and date are not examined.
            X509CRLEntry x509CRLEntry = x509CRL.getRevokedCertificate(certificate);
            flag = x509CRLEntry != null;
        } catch (CertificateException | CRLException e) {
            throw new EblHsmException(e.getMessage());
        }
        return flag;
    }

    private static byte[] makeSignedData(Certificate signerCert, Certificate caCertificate, byte[] sign, byte[] indata)
            throws Exception {
        // SignedData wrapped in a ContentInfo; content is attached only when indata is given
        // version INTEGER,
        ASN1Integer version = new ASN1Integer(1);
        // digestAlgorithmIdentifiers DigestAlgorithmIdentifiers, DigestAlgorithmIdentifier
        // ::= AlgorithmIdentifier
        // AlgorithmIdentifier ::= SEQUENCE SEQUENCE OF ASN1ObjectIdentifier
        // SM3
        AlgorithmIdentifier digestAlgorithmIdentifier = new AlgorithmIdentifier(
                PKCSObjectIdentifiers.SM3, null);

        // The digest-algorithm set holds only SM3, matching the single SignerInfo built by
        // getSignerInfo.
        ASN1Set digestAlgorithms = new DERSet(digestAlgorithmIdentifier);

        // contentInfo ContentInfo,

        // ContentInfo ::= SEQUENCE {contentType ContentType,
        // content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
        // ContentType ::= OBJECT IDENTIFIER
        BEROctetString octs = (indata == null ? null : new BEROctetString(indata));
        ContentInfo dataContentInfo = new ContentInfo(PKCSObjectIdentifiers.PKCS7DATA, octs);
        // certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
        // ExtendedCertificatesAndCertificates ::= SET OF
        // ExtendedCertificateOrCertificate
        // ExtendedCertificateOrCertificate ::= CHOICE {
        // Certificate, -- X.509
        // ExtendedCertificate } -- Extended
        // Certificate ::= SEQUENCE { tbsCertificate TBSCertificate,signatureAlgorithm
        // AlgorithmIdentifier,signature BIT STRING }
        // TBSCertificate ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1,
        // serialNumber CertificateSerialNumber, signature AlgorithmIdentifier,
        // issuer Name, validity Validity, subject Name, subjectPublicKeyInfo
        // SubjectPublicKeyInfo }
        // AlgorithmIdentifier ::= SEQUENCE
        // 我们这里写死了用国密的证书了
        SignerInfo signerInfo = getSignerInfo(signerCert, sign);
        ASN1Set signerInfos = new DERSet(signerInfo);

        // The signer certificate is added first and the CA certificate second, and only when it
        // was supplied.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(signerCert);
        if (caCertificate != null)
            v.add(caCertificate);
        ASN1Set certificates = new DERSet(v);
        // Version 1, no CRLs, and exactly one signer.
        SignedData ret = new SignedData(version, digestAlgorithms, dataContentInfo, certificates, null, signerInfos);
        // The SignedData is wrapped in an outer ContentInfo typed PKCS7_SignedDATA, so the encoded
        // bytes start with the signed-data content type.
        ContentInfo con = new ContentInfo(PKCSObjectIdentifiers.PKCS7_SignedDATA, ret);
        // DER编码
        return con.toASN1Primitive().getEncoded("DER");
    }

    private static SignerInfo getSignerInfo(Certificate certificate, byte[] sign) throws Exception {
        SignerInfo ret = null;
        try {
            ASN1Integer version = new ASN1Integer(1);
            // The signer is identified by issuer name and serial number taken from the signer
            // certificate, not by subject key identifier.
            IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(certificate.getIssuer(),
                    certificate.getSerialNumber().getValue());

            AlgorithmIdentifier digestAlgorithmIdentifier = new AlgorithmIdentifier(
                    PKCSObjectIdentifiers.SM3, null);
            AlgorithmIdentifier digestEncryptionAlgorithmIdentifier = new AlgorithmIdentifier(
                    PKCSObjectIdentifiers.SM3WithSM2SIGN);

            DEROctetString encryptedDigest = new DEROctetString(sign);
            // The SignerInfo has no authenticated or unauthenticated attributes; the raw signature
            // bytes go into encryptedDigest as SM3WithSM2SIGN.
            ret = new SignerInfo(version, issuerAndSerialNumber,
                    digestAlgorithmIdentifier, null, digestEncryptionAlgorithmIdentifier,
                    encryptedDigest, null);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        }
        return ret;
    }
}
