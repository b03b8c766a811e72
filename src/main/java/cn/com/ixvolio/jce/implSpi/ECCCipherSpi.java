/*
 * Performs SM2 encryption with a public key and decryption with a private key through a
 * JceService, using SGD_SM2_3 for both. init must come first: it stores the mode and the key,
 * picks the service, and decides whether the private key is used in plain form or by index on the
 * device. doFinal sends the data to the service. It then converts between the service's EccCipher
 * structure and a byte layout of 0x04, a 32-byte X and a 32-byte Y, followed by hash and
 * ciphertext in the order that useC1C3C2 chooses. The two nested classes fix that order.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.baseSpi.AsymCipherBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.impl.JceServiceImpl;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.entity.EccCipher;
import cn.com.ixvolio.sdfapi.entity.EccPrivateKey;
import cn.com.ixvolio.sdfapi.entity.EccPublicKey;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * 非对称加密算法类
 */
public class ECCCipherSpi extends AsymCipherBaseSpi {

    /**
     * 保存公钥
     */
    public PublicKey publicKey;
    /**
     * 保存私钥
     */
    private PrivateKey prikey;
    /**
     * 是否使用C1C3C2算法切分密文
     */
    protected boolean useC1C3C2 = true;

    /**
     * 初始化
     *
     * @param opmode key 根据模式初始化  mode 1加密 2解密
     */
    @Override
    public void init(int opmode, Key key, SecureRandom random) {
        this.opmode = opmode;
        // Any mode other than ENCRYPT_MODE is treated as decryption.
        if (opmode == Cipher.ENCRYPT_MODE) {
            this.jceService = JceServiceFactory.createJceService();
            publicKey = (PublicKey) key;
        } else {
            prikey = (PrivateKey) key;
            String algorithm = prikey.getAlgorithm();
            // A slash in the private key's algorithm name marks a device-held key. Its format
            // string carries the key index, and its encoded bytes give a long that is handed to
            // the JceServiceImpl constructor.
            String[] split = algorithm.split("/");
            if (split.length > 1) { // 索引模式
                keyIndex = Integer.parseInt(prikey.getFormat());
                pinValidate = true;
                external = false;
                jceService = new JceServiceImpl(DCUtil.bytesToLong(prikey.getEncoded()));
            }else { // 明文模式
                external = true;
                this.jceService = JceServiceFactory.createJceService();
            }
        }

    }

    /**
     * 加解密方法
     * 密文数据：C1 + C3 + C2 或 C1 + C2 + C3
     *
     * @return 加密时为密文数据，解密时为明文数据
     */
    @Override
    public byte[] doFinal(byte[] input, int inputOffset, int inputLen) {
        byte[] data = DCUtil.byteSub(input, inputOffset, inputLen);
        if (opmode == Cipher.ENCRYPT_MODE) {
            EccCipher pucEncData = new EccCipher();
            int ret = jceService.externalEncryptEcc(ErrorCode.SGD_SM2_3, EccPublicKey.parsePubKey(publicKey), data, pucEncData);
            if (ret == 0) {
                return parseEccCipherBlob2(pucEncData);
            } else {
                throw new ServiceException(ret, "服务调用异常");
            }
        } else {
            if (external || pinValidate) {
                // The ciphertext length is an upper bound for the plaintext, because each
                // ciphertext adds 97 bytes of point and hash. outlen passes this capacity in and
                // returns the real length, which is used for trimming.
                byte[] plainText = new byte[data.length];
                int len = plainText.length;
                EccCipher eccCipher = parseEccCipherByte2(data);
                int ret;
                int[] outlen = new int[1];
                outlen[0] = len;
                if (external) {
                    ret = jceService.externalDecryptEcc(ErrorCode.SGD_SM2_3, EccPrivateKey.parsePriKey(prikey), eccCipher, plainText, outlen);
                } else {
                    ret = jceService.internalDecryptEcc(keyIndex, ErrorCode.SGD_SM2_3, eccCipher, plainText, outlen);
                }
                if (ret == 0) {
                    return DCUtil.byteSub(plainText, 0, outlen[0]);
                } else {
                    throw new ServiceException(ret, "服务调用异常");
                }
            }
            // Reached only when init left neither external nor pinValidate set.
            throw new ServiceException(-1, "私钥不可访问");
        }
    }

    /**
     * 密文数据解析成ECCcipher对象
     *
     * @param cipherC1C3C2 密文数据（0x04+X+Y+C3+C2 或 0x04+X+Y+C2+C3）
     */
    private EccCipher parseEccCipherByte2(byte[] cipherC1C3C2) {
        EccCipher ecccipherblob = new EccCipher();
        // The first byte is dropped without being checked. X and Y then go into offset 32 of the
        // blob's X and Y arrays.
        cipherC1C3C2 = DCUtil.byteSub(cipherC1C3C2, 1, cipherC1C3C2.length - 1);
        byte[] x = DCUtil.byteSub(cipherC1C3C2, 0, 32);
        byte[] y = DCUtil.byteSub(cipherC1C3C2, 32, 32);
        System.arraycopy(x, 0, ecccipherblob.getX(), 32, 32);
        System.arraycopy(y, 0, ecccipherblob.getY(), 32, 32);
        // Example for a 107-byte input, which is 106 bytes after the first byte is dropped: in
        // C1C2C3 form M is bytes 74 to 105 and C is the 10 bytes from 64; in C1C3C2 form M is
        // bytes 64 to 95 and C is the 10 bytes from 96.
        if(!useC1C3C2){
            ecccipherblob.setM(DCUtil.byteSub(cipherC1C3C2, cipherC1C3C2.length - 32, 32));
            ecccipherblob.setC(DCUtil.byteSub(cipherC1C3C2, 64, cipherC1C3C2.length - 32 * 3));
        }else {
            // 至少96字节
            ecccipherblob.setM(DCUtil.byteSub(cipherC1C3C2, 64, 32));
            ecccipherblob.setC(DCUtil.byteSub(cipherC1C3C2, 64+32, cipherC1C3C2.length - 32 * 3));
        }
        ecccipherblob.setL(ecccipherblob.getC().length);
        return ecccipherblob;
    }

    /**
     * EccCipher对象解析成密文数据
     *
     * @param ecccipherblob 公钥 X Y + 密文数据 + M
     */
    private byte[] parseEccCipherBlob2(EccCipher ecccipherblob) {
        byte x[] = DCUtil.byteSub(ecccipherblob.getX(), 32, 32);
        byte y[] = DCUtil.byteSub(ecccipherblob.getY(), 32, 32);
        // Only the first 32 bytes of M and bytes 32 to 63 of X and Y are written, so the output is
        // 97 bytes plus the length of C.
        byte hash[] = DCUtil.byteSub(ecccipherblob.getM(), 0, 32);
        byte[] cipher = ecccipherblob.getC();
        byte[] s = {0x04};
        byte encryptRet[] = DCUtil.addBytes(s, x);
        encryptRet = DCUtil.addBytes(encryptRet, y);
        if (!useC1C3C2) {
            encryptRet = DCUtil.addBytes(encryptRet, cipher);
            encryptRet = DCUtil.addBytes(encryptRet, hash);
        }else {
            encryptRet = DCUtil.addBytes(encryptRet, hash);
            encryptRet = DCUtil.addBytes(encryptRet, cipher);
        }

        return encryptRet;
    }


    public static class C1C3C2 extends ECCCipherSpi{
        public C1C3C2() {
            // The field already defaults to true, so this subclass only names the default layout.
            super.useC1C3C2 = true;
        }
    }

    public static class C1C2C3 extends ECCCipherSpi{
        public C1C2C3() {
            super.useC1C3C2 = false;
        }
    }
}
