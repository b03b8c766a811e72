/*
 * Declares the operations callers use on a cryptographic device: opening devices and sessions,
 * importing and destroying key handles, symmetric encryption, hashing, MAC and HMAC, ECC and RSA
 * operations, envelopes, license and main-key codes, OTP, and management of keys stored in the
 * device by index. Most methods return only an int, long or boolean, so handles and lengths come
 * back through caller-supplied arrays such as long[] and int[]. In the init/update/final groups
 * for hashing, ciphers and HMAC, only the init call receives the algorithm and key. An
 * implementation must therefore keep that state between calls, and callers must call init first.
 */
package cn.com.ixvolio.jce.service;

import cn.com.ixvolio.sdfapi.entity.EccCipher;
import cn.com.ixvolio.sdfapi.entity.EccPrivateKey;
import cn.com.ixvolio.sdfapi.entity.EccPublicKey;
import cn.com.ixvolio.sdfapi.entity.EccSignature;
import cn.com.ixvolio.sdfapi.entity.RsaPrivateKey;
import cn.com.ixvolio.sdfapi.entity.RsaPublicKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;

public interface JceService {
    void openDevice();

    long[] getSession();

    boolean isOpenSession();

    Date getLastUsed();

    void updateLastUsed();

    void openDeviceWithJson(byte[] json);

    int openSession();

    int openSessionWithjson(byte[] json);

    /**
     * Returns an int, while symCipherImportKey below returns nothing and reports failure with
     * InvalidKeyException; in both, the long array is the only way the new handle can reach the
     * caller.
     */
    int importKey(byte[] symKey, long[] phKeyHandle);

    void symCipherImportKey(byte[] symKey, long [] hKey) throws InvalidKeyException;

    int calculateMac(long hKey, int algo, byte[] iv, byte[] inputData, byte[] pucMAC);

    int accessPrivateKey(PrivateKey privateKey, int keyIndex, byte[] pin, int length);

    int hashUpdate(byte[] data) throws SignatureException;

    /**
     * Takes no algorithm or key, so the digest it writes depends on the state left by hashInit and
     * hashUpdate; the int array carries the length back.
     */
    long hashFinal(byte[] hash, int[] hashLen);

    byte[] getHash(int algoId, byte[] data, byte[] userId, PublicKey publicKey) throws SignatureException;

    int encrypt(long hKeyHandle, int uiAlgID, byte[] pucIV, byte[] data, byte[] encrypted, int[] encryptedLen);

    int decrypt(long hKeyHandle, int uiAlgID, byte[] pucIV, byte[] encrypted, byte[] data, int[] dataLen);

    int externalEncryptEcc(int algId, EccPublicKey publicKey, byte[] data, EccCipher encrypted);

    int externalDecryptEcc(int algId, EccPrivateKey privateKey, EccCipher encrypted, byte[] data, int[] dataLen);

    int internalDecryptEcc(int keyIndex, int algId, EccCipher encrypted, byte[] data, int[] dataLen);

    long generateKeyPairEcc(int algId, int keySize, EccPublicKey publicKey, EccPrivateKey privateKey);

    long exportSignPublicKeyEcc(int keyIndex, EccPublicKey publicKey);

    int internalSignEcc(int keyIndex, byte[] data, EccSignature signature);

    int externalSignEcc(int algId, EccPrivateKey privateKey, byte[] data, EccSignature signature);

    int externalVerifyEcc(int algId, EccPublicKey publicKey, byte[] data, EccSignature signature);

    int generateRandom(int len, byte[] random);

    int externalPublicKeyOperationRsa(RsaPublicKey publicKey, byte[] data, byte[] encrypted, int[] encryptedLen);

    int internalPrivateKeyOperationRsa(int keyIndex, byte[] encrypted, byte[] data, int[] dataLen);

    int externalPrivateKeyOperationRsa(RsaPrivateKey privateKey, byte[] encrypted, byte[] data, int[] dataLen);

    long generateKeyPairRsa(int keySize, RsaPublicKey publicKey, RsaPrivateKey privateKey);

    int exportRsaPublicKey(int type, int keyIndex, RsaPublicKey publicKey);

    int exportEccPublicKey(int type, int keyIndex, EccPublicKey publicKey);

    boolean updateEngine(int keyIndex, boolean isDigestInit, int hashAlgorithm, PublicKey publicKey, byte[] userId) throws SignatureException;

    int hashInit(int algType);

    /**
     * Unlike the one-argument form, this overload also takes a java.security PublicKey and a user
     * ID; the native hashInit in SdfApi takes these as an EccPublicKey plus an ID and its length.
     */
    int hashInit(int algType, PublicKey publicKey, byte[] userId);

    boolean eccSignVerify(byte[] input, PublicKey publicKey, byte[] sigBytes) throws SignatureException;

    PublicKey loadPubKey(String alias);

    int cipherInit(long hKeyHandle, int uiAlgID, byte[] iv, int ivLength);

    /**
     * Takes no key handle or algorithm, so it works only on the state set by cipherInit; the
     * output length comes back in outputLen.
     */
    int cipherUpdate(byte[] input, byte[] output, int[] outputLen);

    /**
     * Unlike cipherUpdate, the length here is a plain int passed in, not an array the callee can
     * write to.
     */
    int cipherFinal(byte[] output, int  length);

    int hash(int algId, EccPublicKey eccPublicKey, byte[] userId, int userIdLength, byte[] source, byte[] hash, int[] hashLength);

    int genLicenseCode(byte[] uid, byte[] licenseCode, int[] licenseCodeLength);

    int writeLicenseCode(byte[] licenseCode);

    int proprietarySignEcc(int keyIndex, byte[] data, EccSignature signature);

    boolean proprietaryVerifyEcc(byte[][] uid, byte[] cert, byte[] input, byte[] sigBytes) throws SignatureException;

    int sealEnvelope(int algId, byte[] cert, byte[] inputData, byte[] envelopedData, int[] envelopedDataLength) throws SignatureException;

    int openEnvelope(int privateKeyIndex, byte[] envelopedData, byte[] inputData, int[] inputDataLength);

    int generateCSR(int internalKeyIndex,byte[] subject,byte[] csr,int[] csrLen);

    int internalSymkeyEncrypt(int algId,int symKeyIndex,byte []iv, byte[] source,byte[] encrypted,int[] encryptedLen);

    int internalSymkeyDecrypt(int algId,int symKeyIndex,byte []iv, byte[] encrypted,byte[] source,int[] sourceLen);

    int internalHMAC(int algId,int hmacKeyIndex,byte []source, byte[] mac,int[] macLen);

    /**
     * Takes varargs, so one call can release any number of handles, or none.
     */
    void destroyKey(long... keyHandle);

    void closeSession();

    void closeDevEx();

    void closeGlobalDev();

    int exportKEKHandle(int keyIndex,long [] kekHandle);

    int eblExternalHMAC(int alg,long hmacKeyHandle,byte[] source, byte[] mac,int[] macLen);

    int genLicenseCode (String[] uid, byte[] licenseCode, int [] licenseCodeLength);

    int generateMK (String[] uid, byte[] mainKey, int [] mainKeyLength);

    int writeMainKey (byte[] mainKey);

    int otpGenerateUserSeed(long otpHandle, String appId, String uid, byte[] userSeed, int[] userSeedLength);
    
    int otpVerify(long otpHandle, String appId, String uid, int olp, long timestamp, byte[] otp);

    int hmacInit(long keyHandle, int ulHmacAlgID);

    int hmacUpdate(byte[] pbData, int ulDataLen);

    int hmacFinal(byte[] pbMac, int[] pulMacLen);

    /**
     * The ivs, plains and encrypted arguments are arrays of byte arrays, so one call covers many
     * items under a single key handle and algorithm.
     */
    int batchEncrypt(int algId, long keyHandle, byte[][] ivs, byte[][] plains, byte[][] encrypted);

    int batchDecrypt(int algId, long keyHandle, byte[][] ivs, byte[][] encrypted, byte[][] plains);

    /**
     * KeyManager reads only offset[0] and range[0], and treats an offset of 0 as no usable index
     * range.
     */
    int getKeyIndexRange(int keyType, int[] offset, int[] range);

    /**
     * KeyManager treats a nonzero existFlag[0] as the key being present.
     */
    int checkKeyExistence(int keyType, int keyIndex, int[] existFlag);

    int generateInternalKey(int keyType, int keyBits, int keyIndex, byte[] password);

    int destroyInternalKey(int keyType, int keyIndex);
}
