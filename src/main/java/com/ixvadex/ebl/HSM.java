/*
 * Wraps a cryptographic device service (JceService) behind the EblHsmEx operations: license codes,
 * random numbers, SM3 digests, SM1/SM4 ciphers and MACs, ECC signing, verification and encryption,
 * CSRs and digital envelopes. Most operations borrow a session through getJceService, call the
 * device with a preallocated output buffer and a one-element length array, trim the buffer to the
 * reported length, and wrap failures in EblHsmException. A finally block hands the session and the
 * last status code to handleJceService. In pool mode that returns the session to SessionPool on 0
 * and drops it otherwise. Pool mode is a static flag shared by all instances; without it each
 * instance owns a service that free closes.
 */
package com.ixvadex.ebl;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.jce.exception.EblHsmException;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.pool.SessionPool;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.SdfApi;
import cn.com.ixvolio.sdfapi.entity.EccCipher;
import cn.com.ixvolio.sdfapi.entity.EccPublicKey;
import cn.com.ixvolio.sdfapi.entity.EccSignature;
import cn.com.ixvolio.utils.CertificateUtil;
import cn.com.ixvolio.utils.PaddingUtils;
import cn.com.ixvolio.utils.RSAsn1Utils;

import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * @see EblHsmEx
 */
public class HSM extends EblHsmEx {
    /**
     * The service this instance owns outside pool mode. The no-argument constructor leaves it null
     * when pool mode is already on, and getJceService ignores it whenever the flag is set, so it
     * serves calls, closeSession and free only while pool mode is off.
     */
    private JceService jceService = null;

    /**
     * Static, so one setting covers every HSM instance in the process; it starts false. Each
     * operation reads it twice, once in getJceService to choose the session and again in
     * handleJceService to decide whether to return or drop it, so it should not change while calls
     * are running.
     */
    private static boolean isOpenConnectionPool;

    /**
     * 默认构造函数，未开启连接池时创建服务
     * @see JceServiceFactory#createJceService()
     */
    public HSM() {
        // The flag is read only here, at construction, so pool mode must be set with
        // setIsOpenConnectionPool before this constructor runs if the instance should not open a
        // service of its own.
        if (!isOpenConnectionPool) {
            this.jceService = JceServiceFactory.createJceService();
        }
    }

    /**
     * Chooses the session for one call: in pool mode whatever the SessionPool singleton hands out,
     * otherwise the instance field. Every caller pairs this with handleJceService in a finally
     * block so a pooled session is always either returned or dropped.
     */
    private JceService getJceService() {
        if (isOpenConnectionPool) {
            return SessionPool.getInstance().getJceService();
        }
        return jceService;
    }


    /**
     * 指定配置打开密码设备
     * @param json 设备配置
     * @see JceServiceFactory#createJceService(String, String, byte[])
     */
    public HSM(byte[] json) {
        // Takes the model from the static SdfApi.model, so a model set earlier through HSM(String)
        // applies here, and fixes the integration type to "java". Unlike the no-argument
        // constructor it opens its own service even in pool mode, though getJceService still
        // prefers the pool while the flag is set.
        this.jceService = JceServiceFactory.createJceService("java", SdfApi.model, json);
    }

    /**
     * 根据model指定设备模组
     *
     * @param model 模组名称
     * @see JceServiceFactory#createJceService()
     */
    public HSM(String model) {
        // Writing the static SdfApi.model affects every later construction and globalInit call
        // that reads SdfApi.model, not only this instance.
        SdfApi.model = model;
        this.jceService = JceServiceFactory.createJceService();
    }

    /**
     * 按指定整合类型和模组打开密码设备
     *
     * @param json 设备配置
     * @param type 整合类型
     * @param model 模组名称
     * @see JceServiceFactory#createJceService(String, String, byte[])
     */
    public HSM(byte[] json, String type, String model) {
        // Both type and model come from the caller here, and the static SdfApi fields are left
        // unchanged.
        this.jceService = JceServiceFactory.createJceService(type, model, json);
    }

    /**
     * 关闭当前会话，连接池模式下不处理
     *
     */
    public void closeSession() {
        // Pooled sessions belong to SessionPool, so an instance in pool mode never closes one;
        // outside pool mode the null check covers an instance whose service was never created.
        if (isOpenConnectionPool) {
            return;
        }
        if (this.jceService != null) {
            jceService.closeSession();
        }
    }

    /**
     * 关闭会话并释放设备，连接池模式下不处理
     *
     */
    @Override
    public void free() {
        // Returns early in pool mode for the same reason as closeSession. Otherwise the session is
        // closed first and only then does closeDevEx release the device; both steps are skipped
        // when no service exists.
        if (isOpenConnectionPool) {
            return;
        }
        this.closeSession();
        if (this.jceService != null) {
            this.jceService.closeDevEx();
        }
    }

    @Override
    public String genLicenseCode(String uid) {
        // ret starts at -1 so that an exception thrown before the device call leaves a nonzero
        // code and handleJceService drops the session instead of returning it to the pool. The
        // same pattern runs through the methods below.
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            // Fixed 2048-byte output buffer; the device writes the real length into lenArr[0] and
            // only that prefix is Base64-encoded.
            byte[] licensecode = new byte[2048];
            int[] lenArr = new int[1];
            // uid.getBytes() uses the platform default charset, so the bytes sent for a non-ASCII
            // uid depend on the JVM's encoding.
            ret = thisJceService.genLicenseCode(uid.getBytes(), licensecode, lenArr);
            // A nonzero status returns null rather than throwing, yet the finally block still sees
            // that status and drops the session in pool mode.
            if (ret != 0) {
                return null;
            }
            return Base64.getEncoder().encodeToString(DCUtil.byteSub(licensecode, 0, lenArr[0]));
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    @Override
    public int writeLicenseCode(String licenseCode) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            // The license code arrives Base64-encoded and is decoded before the device call;
            // malformed Base64 throws IllegalArgumentException, which is wrapped as
            // EblHsmException while ret is still -1. The device status is returned to the caller
            // as is.
            ret = thisJceService.writeLicenseCode(Base64.getDecoder().decode(licenseCode));
            return ret;
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 获取随机数
     * @param bytesNum 随机数长度
     * @return 随机数内容
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] generateRandom(int bytesNum) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            // The buffer is sized by the caller's count; a negative count throws
            // NegativeArraySizeException here, which reaches the caller as EblHsmException with
            // the session dropped.
            byte[] data = new byte[bytesNum];
            ret = thisJceService.generateRandom(bytesNum, data);
            if (ret != 0) {
                // This ServiceException is caught by the handler below and rewrapped, so callers
                // only ever see EblHsmException carrying its message.
                throw new ServiceException(ret, "随机数异常");
            }
            return data;
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 计算SM3 杂凑
     * @param plain 待运算运算数据
     * @return SM3结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public String sm3(byte[] plain) {
        // SM3 digests are 32 bytes, which Base64 encodes to 44 characters.
        return Base64.getEncoder().encodeToString(sm3Bytes(plain));
    }

    /**
     * 计算SM3 杂凑
     * @param plain 待运算运算数据
     * @return SM3结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] sm3Bytes(byte[] plain) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            // SM3 yields 32 bytes, so the buffer is exact and puiHashLength starts at its
            // capacity; the value left in puiHashLength[0] after hashFinal bounds the trimmed
            // result.
            byte[] pucHash = new byte[32];
            final int[] puiHashLength = new int[1];
            puiHashLength[0] = pucHash.length;
            // Hashing is a three-step sequence of init, update and final, and all three run on the
            // same session object in that order; starting an update without a successful init is
            // never attempted because each step throws on a nonzero status.
            ret = thisJceService.hashInit(ErrorCode.SGD_SM3);
            if (ret != 0) {
                throw new SignatureException("Signature SM3 HASH error code:" + ret);
            }
            ret = thisJceService.hashUpdate(plain);
            if (ret != 0) {
                // The 0x%2X format pads with spaces, not zeros, so a status of 5 prints as "0x 5".
                throw new SignatureException("杂凑失败，Error code：" + String.format("0x%2X", ret));
            }
            // The result of hashFinal is cast to int before the zero check.
            ret = (int) thisJceService.hashFinal(pucHash, puiHashLength);
            if (ret != 0) {
                throw new ServiceException(ret, "服务调用异常");
            }
            // Trims to the length the device reported, normally the full 32 bytes.
            return DCUtil.byteSub(pucHash, 0, puiHashLength[0]);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 计算SM3 带公钥 杂凑
     * @param plain 待运算运算数据
     * @param pubKey 公钥
     * @return SM3结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public String sm3WithPubkey(byte[] plain, PublicKey pubKey) {
        // Encodes the key-bound digest from sm3WithPubkeyBytes; the key comes as a JCA PublicKey
        // rather than a certificate.
        return Base64.getEncoder().encodeToString(sm3WithPubkeyBytes(plain, pubKey));
    }

    /**
     * 计算SM3 带公钥 杂凑
     * @param plain 待运算运算数据
     * @param pubKey 公钥
     * @return SM3结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] sm3WithPubkeyBytes(byte[] plain, PublicKey pubKey) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            byte[] pucHash = new byte[32];
            final int[] puiHashLength = new int[1];
            thisJceService = getJceService();
            // Handing the public key to hashInit makes the digest depend on the key as well as on
            // plain; this is the digest that signRSBytes signs and that verifySign checks. The
            // trailing null is passed through unchanged.
            ret = thisJceService.hashInit(ErrorCode.SGD_SM3, pubKey, null);
            if (ret != 0) {
                throw new SignatureException("Signature SM3 HASH error code:" + ret);
            }
            // Resetting to -1 after a successful init means an exception inside hashUpdate leaves
            // a nonzero code, so the finally block drops the session instead of returning it.
            ret = -1;
            ret = thisJceService.hashUpdate(plain);
            if (ret != 0) {
                throw new SignatureException("杂凑失败，Error code：" + String.format("0x%2X", ret));
            }
            ret = (int) thisJceService.hashFinal(pucHash, puiHashLength);
            if (ret != 0) {
                throw new ServiceException(ret, "服务调用异常");
            }
            return DCUtil.byteSub(pucHash, 0, puiHashLength[0]);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 计算SM3 带公钥 杂凑
     * @param plain 待运算运算数据
     * @param cert 公钥证书
     * @return SM3结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public String sm3WithCert(byte[] plain, String cert) {
        // Base64 form of sm3WithCertBytes, which extracts the public key from the certificate
        // first.
        return Base64.getEncoder().encodeToString(sm3WithCertBytes(plain, cert));
    }

    /**
     * 计算SM3 带公钥 杂凑
     * @param plain 待运算运算数据
     * @param cert 公钥证书
     * @return SM3结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] sm3WithCertBytes(byte[] plain, String cert) {
        X509Certificate certificate = null;
        int ret = -1;
        JceService thisJceService = null;
        try {
            // The certificate is parsed before a session is borrowed, so a bad certificate throws
            // without touching the pool, and its CertificateException leaves as a plain
            // RuntimeException rather than EblHsmException.
            certificate = CertificateUtil.buildX509Certificate(cert);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
        try {
            thisJceService = getJceService();
            byte[] pucHash = new byte[32];
            final int[] puiHashLength = new int[1];
            // Hashes with the certificate's public key, so the result equals sm3WithPubkeyBytes
            // called with that key.
            ret = thisJceService.hashInit(ErrorCode.SGD_SM3, certificate.getPublicKey(), null);
            if (ret != 0) {
                throw new SignatureException("Signature SM3 HASH error code:" + ret);
            }
            ret = thisJceService.hashUpdate(plain);
            if (ret != 0) {
                throw new SignatureException("杂凑失败，Error code：" + String.format("0x%2X", ret));
            }
            // Reset before hashFinal so an exception there still leads to a dropped session.
            ret = -1;
            ret = (int) thisJceService.hashFinal(pucHash, puiHashLength);
            if (ret != 0) {
                throw new ServiceException(ret, "服务调用异常");
            }
            return DCUtil.byteSub(pucHash, 0, puiHashLength[0]);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    @Override
    public String sm3WithPubkey(byte[] plain, String cert) {
        // This String overload takes a certificate, not a key object, and delegates to
        // sm3WithCert.
        return this.sm3WithCert(plain, cert);
    }

    @Override
    public byte[] sm3WithPubkeyBytes(byte[] plain, String cert) {
        // Byte form of the same delegation, going to sm3WithCertBytes.
        return this.sm3WithCertBytes(plain, cert);
    }


    @Override
    public String sm4EcbEncrypt(byte[] key, byte[] plain) {
        // Argument pattern for cipher: algorithm, cipherMode 0 to encrypt, mode 0 for ECB,
        // paddingType 1 to pad, the key, no IV, then the data.
        return Base64.getEncoder().encodeToString(cipher("SM4", 0, 0, 1, key, null, plain));
    }

    @Override
    public byte[] sm4EcbEncryptBytes(byte[] key, byte[] plain) {
        return cipher("SM4", 0, 0, 1, key, null, plain);
    }

    /**
     * cipherMode 1 decrypts; the lowercase "sm4" still selects SM4 because cipher compares
     * case-insensitively and maps any string other than SM1 to SM4.
     */
    @Override
    public byte[] sm4EcbDecrypt(byte[] key, String enc) {
        return cipher("sm4", 1, 0, 1, key, null, Base64.getDecoder().decode(enc));
    }

    @Override
    public byte[] sm4EcbDecrypt(byte[] key, byte[] enc) {
        return cipher("sm4", 1, 0, 1, key, null, enc);
    }

    @Override
    public String sm4CbcEncrypt(byte[] key, byte[] iv, byte[] plain) {
        // mode 1 selects CBC, so the iv is passed through to the device.
        return Base64.getEncoder().encodeToString(cipher("SM4", 0, 1, 1, key, iv, plain));
    }

    @Override
    public byte[] sm4CbcEncryptBytes(byte[] key, byte[] iv, byte[] plain) {
        return cipher("SM4", 0, 1, 1, key, iv, plain);
    }

    @Override
    public byte[] sm4CbcDecrypt(byte[] key, byte[] iv, String enc) {
        return cipher("sm4", 1, 1, 1, key, iv, Base64.getDecoder().decode(enc));
    }

    @Override
    public byte[] sm4CbcDecrypt(byte[] key, byte[] iv, byte[] enc) {
        return cipher("sm4", 1, 1, 1, key, iv, enc);
    }

    /**
     * Runs one symmetric operation with an external key: the raw key bytes are imported as a
     * temporary device key handle, used once, then destroyed in the finally block before the
     * session is settled. cipherMode 0 encrypts and any other value decrypts.
     */
    @Override
    public byte[] cipher(String algo, int cipherMode, int mode, int paddingType, byte[] key, byte[] IV, byte[] data) {
        int ret = -1;
        // One-element array so the import call can hand back the key handle; it stays 0 if the
        // import never fills it, which tells the finally block there is nothing to destroy.
        long[] hKey = new long[1];
        // mode 1 selects SGD_MODE_CBC and every other value falls back to SGD_MODE_ECB. These are
        // the codes internalCipher uses for "cbc" and "ecb".
        int sgd_mode = ErrorCode.SGD_MODE_ECB;
        if (mode == 1) {
            sgd_mode = ErrorCode.SGD_MODE_CBC;
        }

        int alg = ErrorCode.SM4;
        if (algo.equalsIgnoreCase("SM1")) {
            alg = ErrorCode.SM1;
        }
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            thisJceService.symCipherImportKey(key, hKey);
            if (cipherMode == 0) {
                byte[] paddingdata = null;
                if (paddingType == 1) {
                    // Only paddingType 1 pads, using scheme 1 of PaddingUtils; any other value
                    // sends data to the device unchanged.
                    paddingdata = PaddingUtils.addPkcs5Padding(1, data);
                    if (paddingdata == null) {
                        throw new SignatureException("padding error");
                    }
                } else {
                    paddingdata = data;
                }
                // Rounds up to a multiple of 16: 20 unpadded bytes give (20 + 15) / 16 * 16 = 32,
                // while input already at 32 bytes stays 32.
                byte[] encData = new byte[(paddingdata.length + 15) / 16 * 16];
                int[] encLenArr = {encData.length};
                // The algorithm code is the OR of the mode and algorithm constants; the wrappers
                // above pass a null IV for ECB.
                ret = thisJceService.encrypt(hKey[0], sgd_mode | alg, IV, paddingdata, encData, encLenArr);
                if (ret != 0) {
                    throw new ServiceException(ret, "sm4EcbEncrypt 异常");
                }
                return DCUtil.byteSub(encData, 0, encLenArr[0]);
            } else {
                // Block decryption returns no more bytes than it receives, so the ciphertext
                // length serves as the output capacity.
                byte[] decData = new byte[data.length];
                int[] decLenArr = {decData.length};
                // Uses the same combined mode and algorithm code as encryption, so data must have
                // been encrypted with matching settings.
                ret = thisJceService.decrypt(hKey[0], sgd_mode | alg, IV, data, decData, decLenArr);
                if (ret != 0) {
                    throw new ServiceException(ret, "sm4CbcDecrypt 异常");
                }
                byte[] res = DCUtil.byteSub(decData, 0, decLenArr[0]);
                // Padding is removed only when paddingType asks for it and PaddingUtils.isLastPkg
                // accepts the final block; otherwise the raw output is returned.
                if (paddingType == 1 && PaddingUtils.isLastPkg(res)) {
                    return PaddingUtils.removePkcs5Padding(res);
                } else {
                    return DCUtil.byteSub(decData, 0, decLenArr[0]);
                }
            }
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            // The nested finally makes sure the session is still settled even if destroyKey
            // throws.
            try {
                // hKey[0] is 0 when the import produced no handle, so destroyKey runs only for a
                // handle that exists.
                if (hKey[0] != 0) {
                    thisJceService.destroyKey(hKey);
                }
            } finally {
                handleJceService(thisJceService, ret);
            }
        }
    }

    @Override
    public String hmac(byte[] key, String algID, byte[] plain) {
        // Base64 form of hmacBytes.
        return Base64.getEncoder().encodeToString(this.hmacBytes(key, algID, plain));
    }

    @Override
    public byte[] hmacBytes(byte[] key, String algID, byte[] plain) {
        int ret = -1;
        // The check runs before the try, so an unsupported name throws ServiceException unwrapped
        // and no session is borrowed; only HmacSM3 in any letter case is accepted.
        if (!algID.equalsIgnoreCase("HmacSM3")) {
            throw new ServiceException(-1, "不支持的算法");
        }
        JceService thisJceService = null;
        long[] hKey = new long[1];
        try {
            thisJceService = getJceService();
            thisJceService.symCipherImportKey(key, hKey);
            // Output capacity is the input length plus 256 bytes; the device reports the real MAC
            // length in encLenArr[0].
            byte[] encData = new byte[plain.length + 256];
            int[] encLenArr = {encData.length};
            ret = thisJceService.eblExternalHMAC(ErrorCode.SGD_HMAC_SM3, hKey[0], plain, encData, encLenArr);
            if (ret != 0) {
                throw new SignatureException("error code " + String.format("0x%2X", ret));
            }
            return DCUtil.byteSub(encData, 0, encLenArr[0]);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            try {
                if (hKey[0] != 0) {
                    thisJceService.destroyKey(hKey);
                }
            } finally {
                handleJceService(thisJceService, ret);
            }
        }
    }

    /**
     * 使用内部私钥对杂凑签名（R||S，Base64编码）
     * @param keyIndex 内部密钥索引
     * @param hash 杂凑结果（Base64编码）
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public String signDigest(int keyIndex, String hash) {
        // Same as signDigestRS: the Base64 digest is signed and the R||S result returned in
        // Base64.
        return this.signDigestRS(keyIndex, hash);
    }

    /**
     * 使用内部私钥对杂凑签名（R||S）
     * @param keyIndex 内部密钥索引
     * @param hash 杂凑结果
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] signDigest(int keyIndex, byte[] hash) {
    	return  this.signDigestRS(keyIndex, hash);
    }

    /**
     * 使用内部私钥对杂凑签名（R||S），跳过PIN校验
     * @param keyIndex 内部密钥索引
     * @param hash 杂凑结果
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] signDigestWithoutCheckPin(int keyIndex, byte[] hash) {
        // Same steps as signDigestRS(int, byte[]) except that checkPin is not called before
        // internalSignEcc.
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            EccSignature eccSignature = new EccSignature();
            ret = thisJceService.internalSignEcc(keyIndex, hash, eccSignature);
            if (ret != 0) {
                throw new ServiceException(ret, "签名结果异常");
            }
            // The signature is the R bytes followed by the S bytes as EccSignature returns them;
            // toAsn1Signature reads this concatenation as 128 bytes.
            return DCUtil.addBytes(eccSignature.getR(), eccSignature.getS());
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * Converts a Base64 R||S signature into Base64 ASN.1. It reads 32 bytes at offset 32 as R and
     * 32 bytes at offset 96 as S, so it expects 128 bytes in which R and S each fill a 64-byte
     * field with the value in its upper half; RSAsn1Utils then builds the ASN.1 structure from the
     * 64-byte r||s.
     */
    private String toAsn1Signature(String signature) {
        byte[] signRet = Base64.getDecoder().decode(signature);
        byte[] r = DCUtil.byteSub(signRet, 32, 32);
        byte[] s = DCUtil.byteSub(signRet, 96, 32);
        byte[] rs = DCUtil.addBytes(r, s);
        signRet = RSAsn1Utils.rsPlainByteArrayToAsn1(rs);
        return Base64.getEncoder().encodeToString(signRet);
    }

    /**
     * Byte-array counterpart of the String form, relying on the same 128-byte layout.
     */
    private byte[] toAsn1Signature(byte[] signature) {
        // Same offsets as the String form: bytes 32 to 63 give R and bytes 96 to 127 give S.
        byte[] r = DCUtil.byteSub(signature, 32, 32);
        byte[] s = DCUtil.byteSub(signature, 96, 32);
        byte[] rs = DCUtil.addBytes(r, s);
        signature = RSAsn1Utils.rsPlainByteArrayToAsn1(rs);
        return signature;
    }

    /**
     * 使用内部私钥对杂凑签名（R||S，Base64编码）
     * @param keyIndex 内部密钥索引
     * @param hash 杂凑结果（Base64编码）
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public String signDigestRS(int keyIndex, String hash) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            // checkPin runs on the same session before signing; if it throws, ret is still -1 and
            // the session is dropped.
            checkPin(thisJceService, keyIndex);
            EccSignature eccSignature = new EccSignature();
            // The digest arrives Base64-encoded and is decoded before signing with the internal
            // key at keyIndex.
            ret = thisJceService.internalSignEcc(keyIndex, Base64.getDecoder().decode(hash), eccSignature);
            if (ret != 0) {
                throw new ServiceException(ret, "签名结果异常");
            }
            return Base64.getEncoder().encodeToString(DCUtil.addBytes(eccSignature.getR(), eccSignature.getS()));
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 使用内部私钥对杂凑签名（R||S）
     * @param keyIndex 内部密钥索引
     * @param hash 杂凑结果
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] signDigestRS(int keyIndex, byte[] hash) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            checkPin(thisJceService, keyIndex);
            EccSignature eccSignature = new EccSignature();
            // The caller's digest goes to the device unchanged, so it must already be the digest
            // to sign, such as the key-bound one from sm3WithPubkeyBytes.
            ret = thisJceService.internalSignEcc(keyIndex,hash , eccSignature);
            if (ret != 0) {
                throw new ServiceException(ret, "签名结果异常");
            }
            return DCUtil.addBytes(eccSignature.getR(), eccSignature.getS());
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 使用内部私钥对杂凑签名（ASN.1编码，Base64）
     * @param keyIndex 内部密钥索引
     * @param hash 杂凑结果（Base64编码）
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public String signDigestAsn1(int keyIndex, String hash) {
        // Signs in R||S form first, then reshapes the result into ASN.1 through toAsn1Signature.
        String signature = this.signDigestRS(keyIndex, hash);
        return this.toAsn1Signature(signature);
    }

    /**
     * 使用内部私钥对杂凑签名（ASN.1编码）
     * @param keyIndex 内部密钥索引
     * @param hash 杂凑结果
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] signDigestAsn1(int keyIndex, byte[] hash) {
        // Signs first, then converts the 128-byte R||S result into ASN.1.
        byte[] signature = this.signDigestRS(keyIndex, hash);
        return this.toAsn1Signature(signature);
    }

    /**
     * 使用内部私钥对原文签名（R||S，Base64编码）
     * @param keyIndex 内部密钥索引
     * @param plain 原文
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public String sign(int keyIndex, byte[] plain) {
        // Delegates to signRS, which hashes plain with the signing key bound in before signing.
        return signRS(keyIndex, plain);
    }
    /**
     * 使用内部私钥对原文签名（R||S）
     * @param keyIndex 内部密钥索引
     * @param plain 原文
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] signBytes(int keyIndex, byte[] plain) {
        // Delegates to signRSBytes, the byte form of the same hash-then-sign path.
        return signRSBytes(keyIndex, plain);
    }

    /**
     * 使用内部私钥对原文签名（ASN.1编码，Base64）
     * @param keyIndex 内部密钥索引
     * @param plain 原文
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public String signAsn1(int keyIndex, byte[] plain) {
        // Produces the Base64 R||S signature over plain, then converts it to ASN.1 through the
        // String form of toAsn1Signature.
        String signature = this.signRS(keyIndex, plain);
        return this.toAsn1Signature(signature);
    }

    /**
     * 使用内部私钥对原文签名（ASN.1编码）
     * @param keyIndex 内部密钥索引
     * @param plain 原文
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] signAsn1Bytes(int keyIndex, byte[] plain) {
        // Same as signAsn1 without the Base64 steps.
        byte[] signature = this.signRSBytes(keyIndex, plain);
        return this.toAsn1Signature(signature);
    }

    /**
     * 使用内部私钥对原文签名（R||S，Base64编码）
     * @param keyIndex 内部密钥索引
     * @param plain 原文
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public String signRS(int keyIndex, byte[] plain) {
        // Base64 form of signRSBytes.
        return  Base64.getEncoder().encodeToString(signRSBytes(keyIndex, plain));
    }

    /**
     * 使用内部私钥对原文签名（R||S）
     * @param keyIndex 内部密钥索引
     * @param plain 原文
     * @return 签名结果
     * @throws EblHsmException 调用此函数发生异常，均以EblHsmException抛出
     */
    @Override
    public byte[] signRSBytes(int keyIndex, byte[] plain) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            // PIN check first, then the signing public key is exported so the digest can be bound
            // to it.
            checkPin(thisJceService, keyIndex);
            EccPublicKey pubKey = new EccPublicKey();
            // Selector 1 exports the signing key, as exportPublicKey does when isSign is true.
            ret = thisJceService.exportEccPublicKey(1, keyIndex, pubKey);
            if (ret != 0) {
                throw new SignatureException("Signature SM3 ExportSignPublicKey error code:" + ret);
            }
            ret = -1;
            // The last 32 bytes of each 64-byte coordinate field form the key, as in
            // exportPublicKey. sm3WithPubkeyBytes borrows and settles a session of its own through
            // getJceService and handleJceService; ret was reset to -1 just before, so an exception
            // in this nested hash drops thisJceService too.
            byte[] hash = sm3WithPubkeyBytes(plain, EccPublicKey.wrapECPubKey(DCUtil.byteSub(pubKey.getX(), 32, 32), DCUtil.byteSub(pubKey.getY(), 32, 32)));
            EccSignature eccSignature = new EccSignature();
            ret = thisJceService.internalSignEcc(keyIndex, hash, eccSignature);
            if (ret != 0) {
                throw new ServiceException(ret, "签名结果异常");
            }
            return DCUtil.addBytes(eccSignature.getR(), eccSignature.getS());
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 验证签名（摘要）
     * @param cert 签名证书
     * @param sign 被验证的签名值
     * @param hash 签名原文杂凑结果
     * @return 验证结果
     */
    @Override
    public boolean verifySignDigest(String cert, String sign, String hash) {
        // ret starts at 0, unlike most methods, because no status code is read: a verification
        // that returns true or false counts as success and the session goes back to the pool,
        // while the catch sets -1 to drop it.
        int ret = 0;
        JceService thisJceService = null;
        byte[] signature = Base64.getDecoder().decode(sign);
        // Exactly 128 bytes is taken as the device's R||S layout and used unchanged; any other
        // length is treated as ASN.1 and converted. Both the decode and the conversion run outside
        // the try, so their errors escape unwrapped and no session is borrowed yet.
        if (signature.length != 128) {
            signature = RSAsn1Utils.rsAsn1ToPlainByteArray(signature);
        }
        try {
            thisJceService = getJceService();
            X509Certificate certificate = CertificateUtil.buildX509Certificate(cert);
            // The hash is Base64-decoded and checked against the certificate's public key; the
            // boolean comes straight from eccSignVerify.
            return thisJceService.eccSignVerify(Base64.getDecoder().decode(hash), certificate.getPublicKey(), signature);
        } catch (Exception e) {
            ret = -1;
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 验证签名（摘要）
     * @param publicKey 公钥
     * @param sign 被验证的签名值
     * @param hash 签名原文杂凑结果
     * @return 真/假
     */
    @Override
    public boolean verifySignDigest(PublicKey publicKey, String sign, String hash) {
        int ret = 0;
        JceService thisJceService = null;
        byte[] signature = Base64.getDecoder().decode(sign);
        if (signature.length != 128) {
            signature = RSAsn1Utils.rsAsn1ToPlainByteArray(signature);
        }
        try {
            thisJceService = getJceService();
            // Same as the certificate overload but with the caller's key, so no certificate
            // parsing takes place.
            return thisJceService.eccSignVerify(Base64.getDecoder().decode(hash), publicKey, signature);
        } catch (Exception e) {
            ret = -1;
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    @Override
    public boolean verifySignDigest(PublicKey publicKey, byte[] sign, byte[] hash) {
        int ret = 0;
        JceService thisJceService = null;
        // Same length rule as the String forms: 128 bytes is R||S, any other length is converted
        // from ASN.1 before a session is borrowed.
        if (sign.length != 128) {
            sign = RSAsn1Utils.rsAsn1ToPlainByteArray(sign);
        }
        try {
            thisJceService = getJceService();
            return thisJceService.eccSignVerify(hash, publicKey, sign);
        } catch (Exception e) {
            ret = -1;
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 验证签名（原文）
     * @param cert 签名证书
     * @param sign 被验证的签名值
     * @param plain 被签名的原文
     * @return 真/假
     */
    @Override
    public boolean verifySign(String cert, String sign, byte[] plain) {
        // Decodes the Base64 signature and delegates; the length check happens in the byte[]
        // overload.
        byte[] signature = Base64.getDecoder().decode(sign);
        return this.verifySign(cert, signature, plain);
    }

    /**
     * 验证签名（原文）
     * @param cert 签名证书
     * @param sign 被验证的签名值
     * @param plain 被签名的原文
     * @return 真/假
     */
    @Override
    public boolean verifySign(String cert, byte[] sign, byte[] plain) {
        // The ASN.1 conversion runs before a session exists, so a malformed signature throws
        // directly rather than as EblHsmException.
        if (sign.length != 128) {
            sign = RSAsn1Utils.rsAsn1ToPlainByteArray(sign);
        }
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            X509Certificate certificate = CertificateUtil.buildX509Certificate(cert);
            PublicKey publicKey = certificate.getPublicKey();
            byte[] pucHash = new byte[32];
            final int[] puiHashLength = new int[1];
            puiHashLength[0] = pucHash.length;
            // Computes the same key-bound SM3 digest that signRSBytes produces before signing,
            // using the certificate's public key.
            ret = thisJceService.hashInit(ErrorCode.SGD_SM3, publicKey, null);
            if (ret != 0) {
                throw new SignatureException("Signature SM3 HASH error code:" + ret);
            }
            ret = -1;
            ret = thisJceService.hashUpdate(plain);
            if (ret != 0) {
                throw new SignatureException("杂凑失败，Error code：" + String.format("0x%2X", ret));
            }
            ret = -1;
            ret = (int) thisJceService.hashFinal(pucHash, puiHashLength);
            if (ret != 0) {
                // Unlike sm3Bytes, a hashFinal failure here throws SignatureException; either way
                // the caller receives EblHsmException.
                throw new SignatureException("Signature SM3 HASH error code:" + ret);
            }
            // Verification runs on the same session that computed the digest.
            return thisJceService.eccSignVerify(DCUtil.byteSub(pucHash, 0, puiHashLength[0]), certificate.getPublicKey(), sign);
        } catch (Exception e) {
            ret = -1;
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 验证签名（原文）
     * @param publicKey 证书公钥
     * @param sign 被验证的签名值
     * @param plain 被签名的原文
     * @return 真/假
     */
    @Override
    public boolean verifySign(PublicKey publicKey, String sign, byte[] plain) {
        byte[] signature = Base64.getDecoder().decode(sign);
        // Decodes the Base64 signature and delegates to the byte[] overload.
        return this.verifySign(publicKey, signature, plain);
    }

    /**
     * 验证签名（原文）
     * @param publicKey 证书公钥
     * @param sign 被验证的签名值
     * @param plain 被签名的原文
     * @return 真/假
     */
    @Override
    public boolean verifySign(PublicKey publicKey, byte[] sign, byte[] plain) {
        // Same as the certificate overload: the length check and ASN.1 conversion run before any
        // session is borrowed.
        if (sign.length != 128) {
            sign = RSAsn1Utils.rsAsn1ToPlainByteArray(sign);
        }
        int ret = -1;
        JceService thisJceService = null;
        try {
            byte[] pucHash = new byte[32];
            final int[] puiHashLength = new int[1];
            puiHashLength[0] = pucHash.length;
            thisJceService = getJceService();
            // Same key-bound digest as the certificate overload, taking the given key directly.
            ret = thisJceService.hashInit(ErrorCode.SGD_SM3, publicKey, null);
            if (ret != 0) {
                throw new SignatureException("Signature SM3 HASH error code:" + ret);
            }
            ret = -1;
            ret = thisJceService.hashUpdate(plain);
            if (ret != 0) {
                throw new SignatureException("杂凑失败，Error code：" + String.format("0x%2X", ret));
            }
            ret = -1;
            ret = (int) thisJceService.hashFinal(pucHash, puiHashLength);
            if (ret != 0) {
                throw new SignatureException("Signature SM3 HASH error code:" + ret);
            }

            return thisJceService.eccSignVerify(DCUtil.byteSub(pucHash, 0, puiHashLength[0]), publicKey, sign);
        } catch (Exception e) {
            ret = -1;
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 生成证书申请CSR
     * @param dn 证书主题DN
     * @param keyIndex 内部密钥索引
     * @return CSR: base64
     */
    @Override
    public String generateCSR(String dn, int keyIndex) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            // checkPin runs before the device builds the request with the internal key at
            // keyIndex.
            checkPin(thisJceService, keyIndex);
            // Capacity is the DN's character count plus 4096 bytes; dn.getBytes() uses the default
            // charset, so multi-byte characters take more bytes than dn.length() counts and the
            // 4096-byte margin is the only slack for them and the rest of the request.
            byte[] encData = new byte[dn.length() + 4096];
            int[] encLenArr = {encData.length};
            ret = thisJceService.generateCSR(keyIndex, dn.getBytes(), encData, encLenArr);
            if (ret != 0) {
                throw new SignatureException("error code " + String.format("0x%2X", ret));
            }
            return Base64.getEncoder().encodeToString(DCUtil.byteSub(encData, 0, encLenArr[0]));
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 使用证书公钥制作数字信封
     * @param cert 证书: base64
     * @param data 数字信封数据 : base64
     * @return 密文数据: base64
     */
    @Override
    public String sealEnvelope(String cert, String data) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            // The payload arrives Base64-encoded and is always padded with scheme 1 before
            // sealing; openEnvelope removes that padding again when PaddingUtils.isLastPkg accepts
            // the final block.
            byte[] dataBytes = Base64.getDecoder().decode(data);
            byte[] paddingdata = PaddingUtils.addPkcs5Padding(1, dataBytes);
            if (paddingdata == null) {
                throw new SignatureException("padding error");
            }
            // Output capacity is the padded length plus 256 bytes; the device reports the real
            // length.
            byte[] encData = new byte[paddingdata.length + 256];
            int[] encLenArr = {encData.length};
            // The certificate is Base64-decoded and passed as raw bytes, and SGD_SM4_ECB selects
            // the symmetric algorithm for the envelope.
            ret = thisJceService.sealEnvelope(ErrorCode.SGD_SM4_ECB, Base64.getDecoder().decode(cert), paddingdata, encData, encLenArr);
            if (ret != 0) {
                throw new SignatureException("error code " + String.format("0x%2X", ret));
            }
            return Base64.getEncoder().encodeToString(DCUtil.byteSub(encData, 0, encLenArr[0]));
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 使用密码设备私钥解数字信封
     * @param keyIndex 内部密钥索引
     * @param env 待解密数字信封密文数据: base64
     * @return 原始数据: base64
     */
    @Override
    public String openEnvelope(int keyIndex, String env) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            byte[] envBytes = Base64.getDecoder().decode(env);
            // The envelope's own length is used as the output capacity for the recovered data.
            byte[] decData = new byte[envBytes.length];
            int[] decLenArr = {decData.length};
            thisJceService = getJceService();
            checkPin(thisJceService, keyIndex);
            ret = thisJceService.openEnvelope(keyIndex, envBytes, decData, decLenArr);
            if (ret != 0) {
                throw new SignatureException("Error code " + String.format("0x%2X", ret));
            }
            byte[] res = DCUtil.byteSub(decData, 0, decLenArr[0]);
            // Padding is stripped only when isLastPkg accepts the last block; otherwise the full
            // output is returned, still Base64-encoded.
            if (PaddingUtils.isLastPkg(res)) {
                res = PaddingUtils.removePkcs5Padding(res);
                return Base64.getEncoder().encodeToString(res);
            } else {
                return Base64.getEncoder().encodeToString(DCUtil.byteSub(decData, 0, decLenArr[0]));
            }
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 使用设备公钥加密
     *
     * @param publicKey 设备公钥
     * @param text 待加密原文: base64
     * @return 密文: base64
     */
    @Override
    public String encryptEcc(PublicKey publicKey, String text) {
        // The public overloads always use the C1C3C2 layout; only encryptEcc(PublicKey, byte[],
        // boolean) lets the caller choose.
        return Base64.getEncoder().encodeToString(this.encryptEcc(publicKey, Base64.getDecoder().decode(text), true));
    }

    /**
     * 使用设备公钥加密
     *
     * @param publicKey 设备公钥
     * @param text 待加密原文
     * @return 密文
     */
    @Override
    public byte[] encryptEcc(PublicKey publicKey, byte[] text) {
        return this.encryptEcc(publicKey, text, true);
    }

    /**
     * 使用设备私钥解密
     *
     * @param keyIndex 设备私钥索引
     * @param cipher 待解密密文: base64
     * @return 解密原文: base64
     */
    @Override
    public String decryptEcc(int keyIndex, String cipher) {
        // Likewise decrypts the C1C3C2 layout; the Base64 text is decoded first and the plaintext
        // re-encoded.
        return Base64.getEncoder().encodeToString(this.decryptEcc(keyIndex, Base64.getDecoder().decode(cipher), true));
    }

    /**
     * 使用设备私钥解密
     *
     * @param keyIndex 设备私钥索引
     * @param cipher 待解密密文
     * @return 解密原文
     */
    @Override
    public byte[] decryptEcc(int keyIndex, byte[] cipher) {
        return this.decryptEcc(keyIndex, cipher, true);
    }

    /**
     * 导出公钥
     *
     * @param keyIndex 设备密钥索引
     * @param isSign true：签名公钥，false：加密公钥
     * @return 公钥
     */
    @Override
    public PublicKey exportPublicKey(int keyIndex, boolean isSign) {
        // Registers Bouncy Castle on every call; Security.addProvider returns -1 without adding it
        // again when a provider of that name is already installed.
        Security.addProvider(new BouncyCastleProvider());
        EccPublicKey eccPublicKey = new EccPublicKey();
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            if (isSign) {
                // Selector 1 exports the signing key and 0 the encryption key; each coordinate is
                // cut to bytes 32 to 63 of its 64-byte field before wrapping.
                ret = thisJceService.exportEccPublicKey(1, keyIndex, eccPublicKey);
                byte[] x = DCUtil.byteSub(eccPublicKey.getX(), 32, 32);
                byte[] y = DCUtil.byteSub(eccPublicKey.getY(), 32, 32);
                if (ret == 0) {
                    return EccPublicKey.wrapECPubKey(x, y);
                } else {
                    // There is no catch in this method, so this ServiceException reaches the
                    // caller as is, not wrapped in EblHsmException.
                    throw new ServiceException(ret, "ECC签名公钥校验异常");
                }
            } else {
                ret = thisJceService.exportEccPublicKey(0, keyIndex, eccPublicKey);
                byte[] x = DCUtil.byteSub(eccPublicKey.getX(), 32, 32);
                byte[] y = DCUtil.byteSub(eccPublicKey.getY(), 32, 32);
                if (ret != 0) {
                    throw new ServiceException(ret, "ECC加密公钥校验异常");
                } else {
                    return EccPublicKey.wrapECPubKey(x, y);
                }
            }
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * 使用设备公钥加密
     *
     * @param publicKey 设备公钥
     * @param text 待加密原文
     * @param isC1C3C2 是否是C1C3C2模式，否则为C1C2C3
     * @return 密文
     */
    public byte[] encryptEcc(PublicKey publicKey, byte[] text, boolean isC1C3C2) {
        EccCipher pucEncData = new EccCipher();
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            // The JCA key is converted to the device's EccPublicKey form and SGD_SM2_3 selects the
            // ECC encryption algorithm; the result arrives as an EccCipher with separate
            // coordinate, hash and ciphertext fields.
            ret = thisJceService.externalEncryptEcc(ErrorCode.SGD_SM2_3, EccPublicKey.parsePubKey(publicKey), text, pucEncData);
            if (ret != 0) {
                throw new ServiceException(ret, "服务调用异常");
            }
            // Flattens the EccCipher into one byte string in the requested order.
            return parseEccCipherBlob2(pucEncData, isC1C3C2);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }

    }

    /**
     * Builds 0x04 || X || Y followed by C3 || C2 for C1C3C2 or C2 || C3 for C1C2C3, where X and Y
     * are the last 32 bytes of each 64-byte field, C3 is the first 32 bytes of M and C2 is the C
     * array. For a 16-byte C the output is 1 + 32 + 32 + 32 + 16 = 113 bytes.
     */
    private byte[] parseEccCipherBlob2(EccCipher ecccipherblob, boolean useC1C3C2) {
        byte[] x = DCUtil.byteSub(ecccipherblob.getX(), 32, 32);
        byte[] y = DCUtil.byteSub(ecccipherblob.getY(), 32, 32);
        byte[] hash = DCUtil.byteSub(ecccipherblob.getM(), 0, 32);
        byte[] cipher = ecccipherblob.getC();
        // The 0x04 prefix makes C1 read as an uncompressed EC point encoding.
        byte[] s = {0x04};
        byte[] encryptRet = DCUtil.addBytes(s, x);
        encryptRet = DCUtil.addBytes(encryptRet, y);
        if (!useC1C3C2) {
            encryptRet = DCUtil.addBytes(encryptRet, cipher);
            encryptRet = DCUtil.addBytes(encryptRet, hash);
        } else {
            encryptRet = DCUtil.addBytes(encryptRet, hash);
            encryptRet = DCUtil.addBytes(encryptRet, cipher);
        }
        return encryptRet;
    }

    /**
     * Reverses parseEccCipherBlob2: drops the first byte, takes X at 0 and Y at 32, and splits the
     * rest by layout. For a 113-byte input 112 bytes remain; C1C3C2 reads M from 64 to 95 and C
     * from 96 on (16 bytes), while C1C2C3 reads C from 64 for 112 - 96 = 16 bytes and M from the
     * last 32.
     */
    private EccCipher parseEccCipherByte2(byte[] cipher, boolean useC1C3C2) {
        EccCipher ecccipherblob = new EccCipher();
        cipher = DCUtil.byteSub(cipher, 1, cipher.length - 1);
        byte[] x = DCUtil.byteSub(cipher, 0, 32);
        byte[] y = DCUtil.byteSub(cipher, 32, 32);
        byte[] hash = DCUtil.byteSub(cipher, 64, cipher.length - 96);
        // X and Y go into bytes 32 to 63 of the arrays EccCipher already holds, mirroring the cut
        // made when encrypting.
        System.arraycopy(x, 0, ecccipherblob.getX(), 32, 32);
        System.arraycopy(y, 0, ecccipherblob.getY(), 32, 32);
        if (!useC1C3C2) {
            ecccipherblob.setM(DCUtil.byteSub(cipher, cipher.length - 32, 32));
            ecccipherblob.setC(DCUtil.byteSub(cipher, 64, cipher.length - 96));
        } else {
            ecccipherblob.setM(DCUtil.byteSub(cipher, 64, 32));
            ecccipherblob.setC(DCUtil.byteSub(cipher, 96, cipher.length - 96));
        }
        // L is set to the ciphertext length just extracted.
        ecccipherblob.setL(ecccipherblob.getC().length);
        return ecccipherblob;
    }

    /**
     * 使用设备私钥解密
     *
     * @param keyIndex 设备私钥索引
     * @param cipher 待解密密文
     * @param isUseC1C3C2 是否是C1C3C2模式
     * @return 解密原文
     */
    public byte[] decryptEcc(int keyIndex, byte[] cipher, boolean isUseC1C3C2) {
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            checkPin(thisJceService, keyIndex);
            // The input length is used as capacity because the plaintext is shorter than the whole
            // ciphertext, which carries 97 extra bytes (prefix, X, Y and hash).
            byte[] plainText = new byte[cipher.length];
            int len = plainText.length;
            // Parsing runs after checkPin and inside the try, so a malformed input surfaces as
            // EblHsmException with the session dropped.
            EccCipher eccCipher = parseEccCipherByte2(cipher, isUseC1C3C2);
            final int[] outLen = new int[1];
            outLen[0] = len;
            ret = thisJceService.internalDecryptEcc(keyIndex, ErrorCode.SGD_SM2_3, eccCipher, plainText, outLen);
            if (ret != 0) {
                throw new ServiceException(ret, "服务调用异常");
            }
            return DCUtil.byteSub(plainText, 0, outLen[0]);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * Same shape as hmacBytes but the key stays in the device at keyIndex, so nothing is imported
     * or destroyed and no PIN check runs. The algorithm check precedes the try, so a bad name
     * throws ServiceException unwrapped.
     */
    @Override
    public byte[] internalMAC(int keyIndex, String algID, byte[] plain) {
        if (!algID.equalsIgnoreCase("HmacSM3")) {
            throw new ServiceException(-1, "不支持的算法");
        }
        int ret = -1;
        JceService thisJceService = null;
        try {
            thisJceService = getJceService();
            byte[] encData = new byte[plain.length + 256];
            int[] encLenArr = {encData.length};
            ret = thisJceService.internalHMAC(ErrorCode.SGD_HMAC_SM3, keyIndex, plain, encData, encLenArr);
            if (ret != 0) {
                throw new SignatureException("error code " + String.format("0x%2X", ret));
            }
            return DCUtil.byteSub(encData, 0, encLenArr[0]);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * Parses algID as algorithm/mode/padding, for example "SM4/CBC/PKCS5Padding" gives SM4,
     * SGD_MODE_CBC and padding 1, then runs the cipher with the device key at keyIndex. Malformed
     * or unknown names throw ServiceException before any session is borrowed, and no PIN check is
     * made.
     */
    @Override
    public byte[] internalCipher(int cipherMode, int keyIndex, String algID, byte[] IV, byte[] data) {
        int ret = -1;
        JceService thisJceService = null;
        // split("/") drops trailing empty strings, so "SM4/CBC/" yields two parts and is rejected,
        // as is any name with more or fewer than three parts.
        final String[] transform = algID.split("/");
        if (transform.length != 3) {
            throw new ServiceException(-1, "不支持的算法");
        }
        String algoType = transform[0];
        String mode = transform[1];
        String paddingType = transform[2];
        // The SM1 default is always either confirmed, replaced or followed by an exception, so
        // only the name decides the algorithm.
        int alg = ErrorCode.SM1;
        if (algoType.equalsIgnoreCase("sm1")) {
            alg = ErrorCode.SM1;
        } else if (algoType.equalsIgnoreCase("sm4")) {
            alg = ErrorCode.SM4;
        } else {
            throw new ServiceException(-1, "不支持的算法");
        }

        int modeType = ErrorCode.SGD_MODE_ECB;
        if (mode.equalsIgnoreCase("ecb")) {
            modeType = ErrorCode.SGD_MODE_ECB;
        } else if (mode.equalsIgnoreCase("cbc")) {
            modeType = ErrorCode.SGD_MODE_CBC;
        } else if (mode.equalsIgnoreCase("cfb")) {
            modeType = ErrorCode.SGD_MODE_CFB;
        } else if (mode.equalsIgnoreCase("ofb")) {
            modeType = ErrorCode.SGD_MODE_OFB;
        } else {
            throw new ServiceException(-1, "不支持的算法");
        }

        // 1 selects PKCS5 and 3 the custom scheme. Both values are passed as the padding type to
        // PaddingUtils.addPkcs5Padding.
        int padding = 0;
        // Any other padding name, such as "NoPadding", leaves 0 and the data passes through
        // unpadded.
        if (paddingType.equalsIgnoreCase("PKCS5Padding")) {
            padding = 1;
        }
        if (paddingType.equalsIgnoreCase("CUSTOMPadding")) {
            padding = 3;
        }
        try {
            thisJceService = getJceService();
            if (cipherMode == 0) {
                byte[] paddingdata;
                // Only schemes 1 and 3 pad; padding 0 sends data unchanged.
                if (padding == 1 || padding == 3) {
                    paddingdata = PaddingUtils.addPkcs5Padding(padding, data);
                    if (paddingdata == null) {
                        throw new SignatureException("padding error");
                    }
                } else {
                    paddingdata = data;
                }

                // Capacity is the padded length plus 256 bytes; the device reports the actual
                // length.
                byte[] encData = new byte[paddingdata.length + 256];
                int[] encLenArr = {encData.length};
                // alg and modeType are OR-ed into one code, and only keyIndex identifies the key,
                // so no key bytes are passed.
                ret = thisJceService.internalSymkeyEncrypt(alg | modeType, keyIndex, IV, paddingdata, encData, encLenArr);
                if (ret == 0) {
                    return DCUtil.byteSub(encData, 0, encLenArr[0]);
                } else {
                    throw new SignatureException("error code " + String.format("0x%2X", ret));
                }
            } else {
                byte[] decData = new byte[data.length];
                int[] decLenArr = {decData.length};
                ret = thisJceService.internalSymkeyDecrypt(alg | modeType, keyIndex, IV, data, decData, decLenArr);
                if (ret != 0) {
                    throw new SignatureException("Error code " + String.format("0x%2X", ret));
                }
                byte[] res = DCUtil.byteSub(decData, 0, decLenArr[0]);
                // The trailing padding is stripped only for padding 1; with padding 3 or 0 the
                // full decrypted output is returned even when isLastPkg accepts it, leaving custom
                // padding for the caller.
                if (PaddingUtils.isLastPkg(res)) {
                    if (padding == 1) {
                        return PaddingUtils.removePkcs5Padding(res);
                    }
                    return DCUtil.byteSub(decData, 0, decLenArr[0]);
                } else {
                    return DCUtil.byteSub(decData, 0, decLenArr[0]);
                }
            }
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            handleJceService(thisJceService, ret);
        }
    }

    /**
     * Batch form of internalCipher: algID is parsed the same way, every entry is padded as needed
     * and all entries go to the device in one call, using a key handle obtained from
     * exportKEKHandle for keyIndex and destroyed in the finally block.
     */
    @Override
    public byte[][] internalBatchCipher(int cipherMode, int keyIndex, String algID, byte[][] IV, byte[][] data) {
        int ret = -1;
        JceService thisJceService = null;
        final String[] transform = algID.split("/");
        if (transform.length != 3) {
            throw new ServiceException(-1, "不支持的算法");
        }
        String algoType = transform[0];
        String mode = transform[1];
        String paddingType = transform[2];
        int alg = ErrorCode.SM1;
        if (algoType.equalsIgnoreCase("sm1")) {
            alg = ErrorCode.SM1;
        } else if (algoType.equalsIgnoreCase("sm4")) {
            alg = ErrorCode.SM4;
        } else {
            throw new ServiceException(-1, "不支持的算法");
        }

        int modeType = ErrorCode.SGD_MODE_ECB;
        if (mode.equalsIgnoreCase("ecb")) {
            modeType = ErrorCode.SGD_MODE_ECB;
        } else if (mode.equalsIgnoreCase("cbc")) {
            modeType = ErrorCode.SGD_MODE_CBC;
        } else if (mode.equalsIgnoreCase("cfb")) {
            modeType = ErrorCode.SGD_MODE_CFB;
        } else if (mode.equalsIgnoreCase("ofb")) {
            modeType = ErrorCode.SGD_MODE_OFB;
        } else {
            throw new ServiceException(-1, "不支持的算法");
        }

        int padding = 0;
        if (paddingType.equalsIgnoreCase("PKCS5Padding")) {
            padding = 1;
        }
        if (paddingType.equalsIgnoreCase("CUSTOMPadding")) {
            padding = 3;
        }
        // Checked before the session is borrowed, so a null or empty batch throws without touching
        // the pool.
        if (data == null || data.length == 0) {
            throw new ServiceException(-1, "请传入正确数据");
        }
        long[] hKey = new long[1];
        try {
            thisJceService = getJceService();
            thisJceService.exportKEKHandle(keyIndex, hKey);
            if (cipherMode == 0) {
                final byte[][] paddingdata = new byte[data.length][];
                if (padding == 1 || padding == 3) {
                    for (int i = 0; i < data.length; i++) {
                        paddingdata[i] = PaddingUtils.addPkcs5Padding(padding, data[i]);
                        // One failed entry aborts the whole batch.
                        if (paddingdata[i] == null) {
                            throw new SignatureException("padding error");
                        }
                    }
                } else {
                    for (int i = 0; i < data.length; i++) {
                        // Without padding the entries are passed on as the caller's own arrays.
                        paddingdata[i] = data[i];
                    }
                }
                byte[][] encData = new byte[data.length][];
                // encData receives one output array per input entry from the device.
                ret = thisJceService.batchEncrypt(alg | modeType, hKey[0], IV, paddingdata, encData);
                if (ret == 0) {
                    return encData;
                } else {
                    throw new SignatureException("error code " + String.format("0x%2X", ret));
                }
            } else {
                byte[][] decData = new byte[data.length][];
                ret = thisJceService.batchDecrypt(alg | modeType, hKey[0], IV, data, decData);
                if (ret != 0) {
                    throw new SignatureException("Error code " + String.format("0x%2X", ret));
                }
                // Padding is judged per entry: each entry loses its padding only if padding is 1
                // and isLastPkg accepts it, so entries from one batch can come back treated
                // differently.
                if (padding == 1) {
                    for (int i = 0; i < decData.length; i++) {
                        byte[] res = decData[i];
                        if (PaddingUtils.isLastPkg(res)) {
                            decData[i] = PaddingUtils.removePkcs5Padding(res);
                        }
                    }
                }
                return decData;
            }
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            try {
                if (hKey[0] != 0) {
                    thisJceService.destroyKey(hKey);
                }
            } finally {
                handleJceService(thisJceService, ret);
            }
        }
    }

    /**
     * Runs a full internalCipher encryption with the caller's algID and IV and keeps only the
     * final block; for a 48-byte ciphertext that is bytes 32 to 47, so the mode in algID decides
     * what that block depends on.
     */
    @Override
    public byte[] internalCMAC(int keyIndex, String algID, byte[] IV, byte[] plain) {
        byte[] cipher = internalCipher(0, keyIndex, algID, IV, plain);
        return DCUtil.byteSub(cipher, cipher.length - 16, 16); //取密文最后16字节
    }

    /**
     * Imports an external key for one call and uses the device's MAC mode, SGD_MODE_MAC combined
     * with SM1 or SM4. Only the first and third parts of algID are read. A wrong part count throws
     * ServiceException and an unknown algorithm EblHsmException, both before a session is
     * borrowed.
     */
    @Override
    public byte[] CMAC(byte[] key, String algID, byte[] IV, byte[] plain) {
        int ret = -1;
        JceService thisJceService = null;
        // This SM4 default is always either kept by the SM4 branch, replaced by SM1 or followed by
        // an exception.
        int algo = ErrorCode.SM4 | ErrorCode.SGD_MODE_MAC;
        final String[] transform = algID.split("/");
        if (transform.length != 3) {
            throw new ServiceException(-1, "不支持的算法");
        }
        String algoType = transform[0];
        String paddingType = transform[2];
        long[] hKey = new long[1];
        if (algoType.equalsIgnoreCase("SM1")) {
            algo = ErrorCode.SM1 | ErrorCode.SGD_MODE_MAC;
        } else if (algoType.equalsIgnoreCase("SM4")) {
            algo = ErrorCode.SM4 | ErrorCode.SGD_MODE_MAC;
        } else {
            throw new EblHsmException("不支持的算法");
        }
        int padding = 0;
        if (paddingType.equalsIgnoreCase("PKCS5Padding")) {
            padding = 1;
        } else if (paddingType.equalsIgnoreCase("CUSTOMPadding")) {
            padding = 3;
        }
        try {
            thisJceService = getJceService();
            byte[] paddingdata;
            if (padding == 1 || padding == 3) {
                paddingdata = PaddingUtils.addPkcs5Padding(padding, plain);
                if (paddingdata == null) {
                    throw new SignatureException("padding error");
                }
            } else {
                paddingdata = plain;
            }

            // The MAC goes into a fixed 16-byte buffer and all 16 bytes are returned; no length
            // comes back from the device.
            byte[] encData = new byte[16];
            // The key is imported after padding, so a padding failure leaves hKey[0] at 0 and
            // nothing is destroyed.
            thisJceService.symCipherImportKey(key, hKey);
            // calculateMac takes the key handle, the combined MAC-mode code, the IV and the padded
            // data and fills encData.
            ret = thisJceService.calculateMac(hKey[0], algo, IV, paddingdata, encData);
            if (ret != 0) {
                throw new SignatureException("error code " + String.format("0x%2X", ret));
            }
            return DCUtil.byteSub(encData, 0, 16);
        } catch (Exception e) {
            throw new EblHsmException(e.getMessage());
        } finally {
            try {
                if (hKey[0] != 0) {
                    thisJceService.destroyKey(hKey);
                }
            } finally {
                handleJceService(thisJceService, ret);
            }
        }
    }

    /**
     * 析构函数，释放会话与设备
     *
     * @throws Throwable 释放过程中的异常
     */
    @Override
    protected void finalize() throws Throwable {
        // Calls free, so an instance that owns its service releases it if the collector runs
        // finalize; in pool mode free returns at once and the pool keeps its sessions.
        try {
            this.free();
        } finally {
            super.finalize();
        }
    }

    /**
     * 构建全局会话
     *
     * @param config 设备配置
     */
    public static void globalInit(byte[] config) {
        // Reads the static SdfApi.type and SdfApi.model, so earlier changes to those fields
        // through HSM(String) or globalInitEx carry into this call.
        JceServiceFactory.initGlobalHsm(SdfApi.type, SdfApi.model, config);
    }

    /**
     * 构建全局会话
     *
     * @param config 设备配置
     * @param model 模组名称
     */
    public static void globalInit(byte[] config, String model) {
        // Passes model to this call only; SdfApi.model itself is not updated, unlike HSM(String).
        JceServiceFactory.initGlobalHsm(SdfApi.type, model, config);
    }

    /**
     * 构建全局会话
     *
     * @param config 设备配置
     * @param type 整合类型
     */
    public static void globalInitEx(byte[] config, String type) {
        // Stores the type in SdfApi.type first, so later globalInit calls reuse it.
        SdfApi.type = type;
        JceServiceFactory.initGlobalHsm(type, SdfApi.model, config);
    }

    /**
     * 构建全局会话
     *
     * @param config 设备配置
     * @param type 整合类型
     * @param model 模组名称
     */
    public static void globalInitEx(byte[] config, String type, String model) {
        // Stores the type globally but passes model without storing it.
        SdfApi.type = type;
        JceServiceFactory.initGlobalHsm(type, model, config);
    }


    /**
     * 关闭全局会话设备
     *
     */
    public static void closeGlobalDev() {
        // In pool mode the pooled sessions go with the device; the next borrow reopens them.
        if (isOpenConnectionPool) {
            SessionPool.getInstance().shutdown();
        }
        JceServiceFactory.destroyGlobalHsm();
    }

    /**
     * 配置是否打开连接池
     * @param isOpenConnectionPool 布尔值
     */
    public static void setIsOpenConnectionPool(boolean isOpenConnectionPool) {
        // Affects all instances at once; set it before creating instances with the no-argument
        // constructor and before operations start.
        HSM.isOpenConnectionPool = isOpenConnectionPool;
    }

    /**
     * Returns a session whose call ended with status 0 to the pool; outside pool mode the instance
     * keeps its own service and nothing happens.
     */
    private void complete(final JceService jceService) {
        if (isOpenConnectionPool) {
            SessionPool.getInstance().putSession(jceService);
        }
    }

    /**
     * Removes a session whose call failed from the pool instead of putting it back; outside pool
     * mode this does nothing.
     */
    private void drop(final JceService jceService) {
        if (isOpenConnectionPool) {
            SessionPool.getInstance().dropSession(jceService);
        }
    }

    /**
     * Single exit point for each operation's session: status 0 returns it and anything else drops
     * it. Example: generateRandom with device status 0 ends in putSession, while an exception
     * thrown before any device call leaves ret at -1 and ends in dropSession.
     */
    private void handleJceService(final JceService jceService, int ret) {
        if (ret != 0) {
            drop(jceService);
        } else {
            complete(jceService);
        }
    }
}
