/*
 * Produces and checks SM2 signatures through a JceService. With hash_algorithm 0, the update bytes
 * are signed as they are, or the data argument if no update came. They must therefore already be a
 * digest of at most 32 bytes. The SM3 subclass instead feeds each update to a digest in the
 * service and finishes it once through hashFinal. The three flags and input persist across sign
 * and verify calls until reset clears them.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SignatureBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.entity.EccPrivateKey;
import cn.com.ixvolio.sdfapi.entity.EccSignature;

import java.security.SignatureException;

/**
 * 基于sdf的ec算法的java算法实现
 *
 */
public class ECCSignSpi extends SignatureBaseSpi {

    private boolean isDigestInit;

    private boolean isSignDigestFinal;

    private boolean isVerifyDigestFinal;

    /**
     * 源数据
     */
    private byte[] input = new byte[0];

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        // With no hash, input gathers the len bytes at off of every call.
        if (hash_algorithm == 0) {
            input = DCUtil.addBytes(input, DCUtil.byteSub(b, off, len));
        } else {
            // updateEngine returns the new digest-started state, so it receives false only on the
            // first update after a reset.
            isDigestInit = jceService.updateEngine(keyIndex, isDigestInit, hash_algorithm, publicKey, userId);
            super.engineUpdate(b, off, len);
        }
    }


    @Override
    protected void reset() {
        super.reset();
        isDigestInit = false;
        isSignDigestFinal = false;
        isVerifyDigestFinal = false;
        input = new byte[0];
    }

    /**
     * ECC签名
     *
     * @param data 源数据
     * @return 签名数据
     */
    @Override
    protected byte[] sign(byte[] data) throws SignatureException {
        if (external || pinValidate) {
            if (hash_algorithm == 0) {
                if (input.length == 0) {
                    input = data;
                }
            } else if (!isSignDigestFinal) {
                // isSignDigestFinal makes a second sign call without a reset reuse the digest
                // already held in input.
                input = hashFinal();
                isSignDigestFinal = true;
            }
            // Example: 40 raw bytes with no hash fail here, while a 32-byte SM3 digest passes.
            if (input == null || input.length > 32) {
                throw new SignatureException("签名数据已超过32字节，可能由于未指定杂凑算法");
            }
            EccSignature eccSignature = new EccSignature();
            int ret;
            if (external) {
                EccPrivateKey eccPrivateKey = EccPrivateKey.parsePriKey(privateKey);
                ret = jceService.externalSignEcc(ErrorCode.SGD_SM2_1, eccPrivateKey, input, eccSignature);
            } else {
                ret = jceService.internalSignEcc(keyIndex, input, eccSignature);
            }
            if (ret == 0) {
                // The signature is r followed by s.
                return DCUtil.addBytes(eccSignature.getR(), eccSignature.getS());
            } else {
                throw new ServiceException(ret, "签名结果异常");
            }
        }
        throw new SignatureException("私钥不可访问");
    }

    /**
     * ECC验签
     *
     * @return 是否成功
     */
    @Override
    protected boolean verify(byte[] data, byte[] sigBytes) throws SignatureException {
        if (hash_algorithm != 0) {
            if (!isVerifyDigestFinal) {
                input = hashFinal();
                isVerifyDigestFinal = true;
            }
        }
        // The data argument is not used; without a hash, the gathered bytes are verified as they
        // are.
        return jceService.eccSignVerify(input, publicKey, sigBytes);
    }


    /**
     * hash_algorithm SGD_SM3 routes updates through the digest path.
     */
    public static class SM3 extends ECCSignSpi {
        public SM3() {
            super();
            this.hash_algorithm = ErrorCode.SGD_SM3;
        }
    }


}
