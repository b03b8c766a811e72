/*
 * Performs RSA encryption and decryption on a service session. For encryption it builds a PKCS#1
 * v1.5 type-2 block in Java and runs a raw public-key operation. For decryption it runs a raw
 * private-key operation and then strips the padding. init must come first: it records the mode,
 * the key and the service. A private key whose algorithm name contains "/" is used by index on a
 * JceServiceImpl built from its encoded bytes; any other private key is passed whole as an
 * external key. doFinal then branches on the same mode and flags.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.baseSpi.AsymCipherBaseSpi;
import cn.com.ixvolio.jce.entity.RSASdfPublicKey;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.impl.JceServiceImpl;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.entity.RsaPrivateKey;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RSACipherSpi extends AsymCipherBaseSpi {

    private PublicKey publicKey;
    private PrivateKey privateKey;
    /**
     * Modulus length in bytes, used to size the padded block. Encrypt-mode init replaces the
     * default of 256.
     */
    private int rsa_len = 256;
    private byte[] pucDataInput;

    @Override
    public void init(int opmode, Key key, SecureRandom random) {
        this.opmode = opmode;
        if (opmode == Cipher.ENCRYPT_MODE) {
            jceService = JceServiceFactory.createJceService();
            this.publicKey = (PublicKey) key;
            // Converts bits to bytes, for example 2048 / 8 = 256.
            rsa_len = RSASdfPublicKey.parsePubKey(publicKey).getBits() / 8;

        } else {
            this.privateKey = (PrivateKey) key;
            String algorithm = privateKey.getAlgorithm();
            String[] split = algorithm.split("/");
            // 内部密钥
            if(split.length > 1){
                // The key index is read from getFormat(), so that string must parse as an int or
                // init throws NumberFormatException.
                keyIndex = Integer.parseInt(privateKey.getFormat());
                pinValidate = true;
                // Builds the service from the key's encoded bytes, converted to a long by
                // DCUtil.bytesToLong.
                jceService = new JceServiceImpl(DCUtil.bytesToLong(privateKey.getEncoded()));
            }else {
                // An external key is later converted to RsaPrivateKey and sent to the service in
                // full.
                external = true;
                jceService = JceServiceFactory.createJceService();
            }
        }
    }

    @Override
    public byte[] doFinal(byte[] input, int inputOffset, int inputLen) {
        input = DCUtil.byteSub(input, inputOffset, inputLen);

        if (opmode == Cipher.ENCRYPT_MODE) {
            byte[] pucDataOutput = new byte[rsa_len];
            int puiOutputLength = pucDataOutput.length;

            // Lays out 0x00 0x02 PS 0x00 M, where PS is random and nonzero with length rsa_len -
            // len - 3. With a 256-byte modulus and a 32-byte message, PS fills bytes 2..222, the
            // zero is at 223 and the message sits at 224..255. A message longer than rsa_len - 3
            // makes the padding size negative and throws.
            pucDataInput = new byte[rsa_len];
            byte zero = 0, blockType = 2;
            byte[] padding = getRandomNonZeroData(rsa_len - input.length - 3);
            pucDataInput[0] = zero;
            pucDataInput[1] = blockType;
            pucDataInput[padding.length + 2] = zero;

            System.arraycopy(padding, 0, pucDataInput, 2, padding.length);
            System.arraycopy(input, 0, pucDataInput, padding.length + 3, input.length);
            int[] puiOutputLengthArr = new int[1];
            puiOutputLengthArr[0] = puiOutputLength;
            int ret = jceService.externalPublicKeyOperationRsa(RSASdfPublicKey.parsePubKey(publicKey), pucDataInput, pucDataOutput, puiOutputLengthArr);
            if(ret == 0){
                return DCUtil.byteSub(pucDataOutput, 0, puiOutputLength);
            }else {
                throw new ServiceException(ret, "RSA 加密异常");
            }
        } else {
            if (pinValidate || external) {
                // An RSA ciphertext is as long as the modulus, so the input length bounds the
                // output.
                byte[] pucDataOutput = new byte[inputLen];
                int[] signDataLenArr = {pucDataOutput.length};
                int ret = external
                        ? jceService.externalPrivateKeyOperationRsa(new RsaPrivateKey(privateKey), input, pucDataOutput, signDataLenArr)
                        : jceService.internalPrivateKeyOperationRsa(keyIndex, input, pucDataOutput, signDataLenArr);
                // Trims the output to the length the service wrote into signDataLenArr.
                byte[] rsa_decrypt = DCUtil.byteSub(pucDataOutput, 0, signDataLenArr[0]);
                if(ret== 0){
                    return remove_rsa_encrypt_padding(rsa_decrypt);
                }else {
                    throw new ServiceException(ret, "RSA 解密异常");
                }
            } else {
                // Reached only when neither an internal nor an external key was set up by init; it
                // returns an empty result without calling the service.
                return new byte[0];
            }
        }
    }

    /**
     * Fills the padding string with random bytes and redraws any zero byte one byte at a time. A
     * zero inside PS would be taken as the separator and cut the message short on decryption.
     */
    private byte[] getRandomNonZeroData(int size) {
        byte[] data = new byte[size];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(data);
        byte[] one = new byte[1];
        for (int i = 0; i < data.length; i++) {
            while (data[i] == 0) {
                secureRandom.nextBytes(one);
                data[i] = one[0];
            }
        }
        return data;
    }

    /**
     * Strips the padding from a decrypted block. Null input, or a first byte that is not zero,
     * gives an empty array. A second byte other than 2 drops only the leading zeros. Otherwise the
     * method scans from index 2 to the first zero and returns what follows it, so 00 02 AA BB 00
     * 11 22 yields 11 22. A block with no zero after index 2 runs the scan off the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] remove_rsa_encrypt_padding(byte[] src) {
        if (null == src)
        {
            return new byte[0];
        }
        if (src.length > 0 && src[0] != 0)
        {
            return new byte[0];
        }

        if (src.length > 1 && src[1] != 2) {
            int index = 0;
            for (int i = 0; i < src.length; i++){
                if (src[i] != 0){
                    index = i;
                    break;
                }
            }
            return DCUtil.byteSub(src, index, (src.length - index));
        }
        int index = 2;
        while (src[index] != 0 ) {
            index++;
        }
        index++;
        return DCUtil.byteSub(src, index, (src.length - index));
    }


}
