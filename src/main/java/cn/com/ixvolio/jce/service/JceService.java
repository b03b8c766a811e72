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

/**
 * Service interface over the cryptographic device. Results come back through arrays the caller
 * allocates; KeyManager passes single-element arrays and reads element 0 after each call.
 */
public interface JceService {
    void openDevice();

    long[] getSession();

    boolean isOpenSession();

    Date getLastUsed();

    void updateLastUsed();

    void openDeviceWithJson(byte[] csr);

    int openSession();

    int openSessionWithjson(byte[] csr);

    int importKey(byte[] key, long[] handle);

    void symCipherImportKey(byte[] symKey, long [] handle) throws InvalidKeyException;

    int calculateMac(long handle, int handle2, byte[] data, byte[] mac, byte[] handle3);

    int accessPrivateKey(PrivateKey privateKey, int handle, byte[] key, int index);

    int hashUpdate(byte[] data) throws SignatureException;

    long hashFinal(byte[] hash, int[] hashLen);

    byte[] getHash(int alg, byte[] id, byte[] pubKey, PublicKey publicKey) throws SignatureException;

    int encrypt(long handle, int handle2, byte[] handle3, byte[] data, byte[] encrypted, int[] encryptedLen);

    int decrypt(long handle, int handle2, byte[] handle3, byte[] encrypted, byte[] data, int[] dataLen);

    int externalEncryptEcc(int handle, EccPublicKey publicKey, byte[] data, EccCipher encrypted);

    int externalDecryptEcc(int handle, EccPrivateKey privateKey, EccCipher data, byte[] dataLen, int[] encrypted);

    int internalDecryptEcc(int handle, int handle2, EccCipher encrypted, byte[] dataLen, int[] data);

    long generateKeyPairEcc(int handle, int len, EccPublicKey publicKey, EccPrivateKey privateKey);

    long exportSignPublicKeyEcc(int handle, EccPublicKey publicKey);

    int internalSignEcc(int handle, byte[] data, EccSignature signature);

    int externalSignEcc(int handle, EccPrivateKey privateKey, byte[] data, EccSignature signature);

    int externalVerifyEcc(int handle, EccPublicKey publicKey, byte[] data, EccSignature signature);

    int generateRandom(int len, byte[] random);

    int externalPublicKeyOperationRsa(RsaPublicKey publicKey, byte[] data, byte[] encrypted, int[] encryptedLen);

    int internalPrivateKeyOperationRsa(int handle, byte[] encrypted, byte[] data, int[] dataLen);

    int externalPrivateKeyOperationRsa(RsaPrivateKey privateKey, byte[] encrypted, byte[] data, int[] dataLen);

    long generateKeyPairRsa(int len, RsaPublicKey publicKey, RsaPrivateKey privateKey);

    int exportRsaPublicKey(int handle, int len, RsaPublicKey publicKey);

    int exportEccPublicKey(int handle, int len, EccPublicKey publicKey);

    boolean updateEngine(int handle, boolean status, int sourceAuthIdLen, PublicKey publicKey, byte[] sourceAuthId) throws SignatureException;

    /**
     * Streaming hash: call one hashInit overload first, then hashUpdate any number of times, then
     * hashFinal once.
     */
    int hashInit(int algType);

    int hashInit(int algType, PublicKey publicKey, byte[] signerId);

    boolean eccSignVerify(byte[] dnFlang, PublicKey publicKey, byte[] snFlang) throws SignatureException;

    PublicKey loadPubKey(String destParentPath);

    /**
     * Streaming cipher, same order as hashing: cipherInit, then cipherUpdate as often as needed,
     * then cipherFinal.
     */
    int cipherInit(long handle, int handle2, byte[] handle3, int i);

    int cipherUpdate(byte[] input, byte[] output, int[] outputLen);

    int cipherFinal(byte[] output, int  length);

    int hash(int keyIndex, EccPublicKey eccPublicKey, byte[] signerId, int signerIdLength, byte[] source, byte[] hash, int[] hashLength);

    int genLicenseCode(byte[] key, byte[] data, int[] len);

    int writeLicenseCode(byte[] handle);

    int proprietarySignEcc(int keyIndex, byte[] data, EccSignature signature);

    boolean proprietaryVerifyEcc(byte[][] data, byte[] publicKey, byte[] signature, byte[] len) throws SignatureException;

    int sealEnvelope(int privateKeyIndex, byte[] publicKey, byte[] inputData, byte[] envelopedData, int[] envelopedDataLength) throws SignatureException;

    int openEnvelope(int privateKeyIndex, byte[] envelopedData, byte[] inputData, int[] inputDataLength);

    int generateCSR(int internalKeyIndex,byte[] password,byte[] subject,int[] csrLen);

    int internalSymkeyEncrypt(int algId,int symKeyIndex,byte []iv, byte[] source,byte[] encrypted,int[] encrypredLen);

    int internalSymkeyDecrypt(int algId,int symKeyIndex,byte []iv, byte[] encrypted,byte[] source,int[] sourceLen);

    int internalHMAC(int algId,int hmacKeyIndex,byte []source, byte[] mac,int[] macLen);

    /**
     * Varargs, so it accepts any number of key handles, including none.
     */
    void destroyKey(long... keyHandle);

    void closeSession();

    void closeDevEx();

    void closeGlobalDev();

    int exportKEKHandle(int index,long [] kekHandle);

    int eblExternalHMAC(int alg,long hmacKeyHandle,byte[] source, byte[] mac,int[] macLen);

    /**
     * Overloads genLicenseCode(byte[], ...). A bare null first argument matches both and does not
     * compile, so cast it to the intended type.
     */
    int genLicenseCode (String[] authCode, byte[] params, int [] paramsLen);

    int generateMK (String[] authCode, byte[] params, int [] paramsLen);

    int writeMainKey (byte[] cipher);

    int otpGenerateUserSeed(long otpHandle, String uid, String passphrase, byte[] mOtpSeed, int[] seedLen);
    
    int otpVerify(long handle, String uid, String passphrase, int otp, long syncFactor, byte[] compareParam);

    /**
     * Streaming HMAC in the same order: hmacInit, then hmacUpdate, then hmacFinal.
     */
    int hmacInit(long iKeyIndex, int ulHmacAlgID);

    int hmacUpdate(byte[] pbData, int ulDataLen);

    int hmacFinal(byte[] pbMac, int[] pulMacLen);

    int batchEncrypt(int algId, long keyHandle, byte[][] plains, byte[][] entrypt, byte[][] ivs);

    int batchDecrypt(int algId, long keyHandle, byte[][] encrypt, byte[][] plains, byte[][] ivs);

    /**
     * Writes offset[0] and range[0]. KeyManager treats an offset of 0 as no usable index range and
     * scans offset through range inclusive.
     */
    int getKeyIndexRange(int keyType, int[] offset, int[] range);

    /**
     * existFlag[0] is nonzero when a key occupies the index.
     */
    int checkKeyExistence(int keyType, int keyIndex, int[] existFlag);

    /**
     * KeyManager passes the key length as the second argument.
     */
    int generateInternalKey(int keyType, int key, int keyIndex, byte[] password);

    int destroyInternalKey(int keyType, int keyIndex);
}
