/*
 * Produces and checks RSA signatures. The padding is built in Java and the RSA step runs on a
 * service session. When signing, the input is either the raw data (hash_algorithm 0) or the digest
 * from hashFinal. A digest may get a DigestInfo prefix and PKCS#1 v1.5 type-1 padding, or PSS
 * padding with SHA-256, MGF1 and a 32-byte salt when paddingType is 1. The block is then signed
 * with an external private key or an internal key index. verify runs the public-key operation on
 * the signature and compares the recovered content with the expected data or digest.
 * isSignDigestFinal and isVerifyDigestFinal let each operation take the digest once until reset
 * clears them.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SignatureBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.jce.entity.RSASdfPublicKey;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.entity.RsaPrivateKey;
import cn.com.ixvolio.sdfapi.entity.RsaPublicKey;

import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class RSASignSpi extends SignatureBaseSpi {
    private byte[] pucDataInput;
    /**
     * Modulus length in bytes. sign recomputes it before padding.
     */
    private int rsa_len = 256;
    private static final byte[] algo_sha256 = new byte[]{
            0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86,
            0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05,
            0x00, 0x04, 0x20
    }; // SHA-256 DER 前缀

    // SHA-1 DER 前缀
    private static final byte[] algo_sha1 = new byte[]{
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E,
            0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
    };

    /**
     * Set once sign has consumed the digest, and cleared by reset.
     */
    private boolean isSignDigestFinal;
    private boolean isVerifyDigestFinal;

    /**
     * Holds the data most recently padded or compared, and is shared by sign and verify.
     */
    private byte[] input = new byte[0];
    /**
     * 0 selects PKCS#1 v1.5 padding; any other value selects PSS.
     */
    protected int paddingType = 0;

    private static final int H_LEN = 32; // SHA-256 的哈希长度 (32 字节)
    private static final int S_LEN = 32; // 盐长度 (SHA-256 的哈希长度为 32 字节)

    @Override
    protected byte[] sign(byte[] data) throws SignatureException {
        if (external || pinValidate) {

            if (publicKey != null) {
                // The modulus size comes from the public key if one is set, otherwise from the
                // public key exported at keyIndex, otherwise from the external private key. If
                // none applies, the previous rsa_len is kept.
                rsa_len = RSASdfPublicKey.parsePubKey(publicKey).getBits() / 8;
            } else if (keyIndex != 0){
                RsaPublicKey rsaPublicKey = new RsaPublicKey();
                int ret = jceService.exportRsaPublicKey(1, keyIndex, rsaPublicKey);
                if (ret != 0) {
                    throw new ServiceException(ret, "导出公钥异常");
                }
                rsa_len = rsaPublicKey.getBits() / 8;
            } else if (external) {
                rsa_len = new RsaPrivateKey(privateKey).getBits() / 8;
            }
            // A fresh zeroed block for every signing call.
            pucDataInput = new byte[rsa_len];

            // 不做杂凑运算时：直接对原文填充
            if (hash_algorithm == 0) {
                input = data;
                byte zero = 0, blockType = 1;
                // Raw data must be at most rsa_len - 3 bytes, or the padding size is negative and
                // the allocation throws.
                byte[] padding = getFixedData(rsa_len - input.length - 3);
                pucDataInput[0] = zero;
                pucDataInput[1] = blockType;
                pucDataInput[padding.length + 2] = zero;
                System.arraycopy(padding, 0, pucDataInput, 2, padding.length);
                System.arraycopy(input, 0, pucDataInput, padding.length + 3, input.length);
            } else {
                // 先执行摘要运算
                if (!isSignDigestFinal) {
                    input = hashFinal();

                    // Rejects a missing digest or one over 32 bytes, such as a 48- or 64-byte
                    // digest.
                    if (input == null || input.length > 32) {
                        throw new SignatureException("签名数据已超过32字节，可能由于未指定杂凑算法");
                    }

                    isSignDigestFinal = true;

                    // 再执行填充
                    if (paddingType == 0) {
                        // 补数据
                        if (hash_algorithm == ErrorCode.SGD_SHA256) {
                            // For other algorithms no prefix is added, and the bare digest is
                            // padded.
                            input = DCUtil.addBytes(algo_sha256, input);
                        } else if (hash_algorithm == ErrorCode.SGD_SHA1) {
                            input = DCUtil.addBytes(algo_sha1, input);
                        }

                        byte zero = 0, blockType = 1;
                        // With a 256-byte modulus and a 51-byte prefixed SHA-256 digest, the
                        // padding is 202 bytes of 0xFF at positions 2..203, the zero is at 204 and
                        // the data fills 205..255.
                        byte[] padding = getFixedData(rsa_len - input.length - 3);
                        pucDataInput[0] = zero;
                        pucDataInput[1] = blockType;
                        pucDataInput[padding.length + 2] = zero;

                        System.arraycopy(padding, 0, pucDataInput, 2, padding.length);
                        System.arraycopy(input, 0, pucDataInput, padding.length + 3, input.length);
                    } else {
                        // The PSS block is exactly rsa_len bytes long and replaces the zeroed
                        // array.
                        pucDataInput = pssPadding(input, rsa_len);
                    }
                }
            }

            byte[] signData = new byte[rsa_len];
            int[] signDataLenArr = new int[1];
            signDataLenArr[0] = signData.length;
            int ret;
            // An external key is converted and sent whole; otherwise the service signs with the
            // key stored at keyIndex.
            if (external) {
                RsaPrivateKey rsaPrivateKey = new RsaPrivateKey(privateKey);
                ret = jceService.externalPrivateKeyOperationRsa(rsaPrivateKey, pucDataInput, signData, signDataLenArr);
            }else {
                ret = jceService.internalPrivateKeyOperationRsa(keyIndex, pucDataInput, signData, signDataLenArr);
            }
            if(ret == 0){
                // Trims the signature to the length the service reported.
                return DCUtil.byteSub(signData, 0, signDataLenArr[0]);
            }else {
                throw new ServiceException(ret, "服务调用异常");
            }
        }else {
            // Reached when init set up neither an external key nor an internal key.
            throw new SignatureException("私钥不可访问");
        }
    }

    @Override
    protected void reset() {
        // Clearing both flags lets the next sign or verify take a new digest.
        super.reset();
        isSignDigestFinal = false;
        isVerifyDigestFinal = false;
    }

    /**
     * Builds a PSS block of emLen bytes. It is laid out as maskedDB (emLen - 33 bytes) || H (32
     * bytes) || 0xBC. DB is zeros || 0x01 || salt. For emLen 256, DB holds zeros at 0..189, the
     * 0x01 at 190 and the salt at 191..222; H then fills 223..254 and 0xBC is at 255. The hash
     * argument must have at least 32 bytes. When the top bit of maskedDB[0] is set, the whole
     * block is rebuilt with a new salt rather than masking that bit.
     */
    public byte[] pssPadding(byte[] hash, int emLen) {
        byte[] EM = null;
        byte[] H = null;
        byte[] maskedDB = null;

        do {
            // 2. 生成随机盐 salt（长度为 S_LEN）
            byte[] salt = new byte[S_LEN];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);

            // 3. 构造 M' = 8个0x00 + mHash + salt
            int m1Len = 8 + H_LEN + S_LEN;
            byte[] mStar = new byte[m1Len];
            // 前8字节默认为0x00
            System.arraycopy(hash, 0, mStar, 8, H_LEN);
            System.arraycopy(salt, 0, mStar, 8 + H_LEN, S_LEN);

            // 4. 计算 H = Hash(M')
            H = hashData(mStar);

            // 5. 计算 DB = PS || 0x01 || salt
            // PS = 全0字节，长度 = emLen - 2 - 32 - S_LEN
            byte[] DB = new byte[emLen - 32 - 1];
            // The new array is already zero, so the fill changes nothing.
            Arrays.fill(DB, 0, DB.length - S_LEN - 1, (byte) 0x00);
            DB[DB.length - S_LEN - 1] = 0x01; // 分隔符
            System.arraycopy(salt, 0, DB, DB.length - S_LEN, S_LEN); // salt追加到DB末尾

            // 6. 生成 dbMask = MGF1(H, DB.length)
            byte[] dbMask = mgf1(H, DB.length);

            // 7. 计算 maskedDB = DB XOR dbMask
            maskedDB = new byte[DB.length];
            for (int i = 0; i < DB.length; i++) {
                // Here & binds tighter than ^, so each side is masked to 0..255 before the XOR.
                maskedDB[i] = (byte) (DB[i] & 0xFF ^ dbMask[i] & 0xFF);
            }
        } while ((maskedDB[0] & 0x80) != 0); // 循环直到 maskedDB 的第一个字节的最高位为 0

        // 8. 构造 EM = maskedDB || H || 0xBC
        EM = new byte[emLen];
        System.arraycopy(maskedDB, 0, EM, 0, maskedDB.length);
        System.arraycopy(H, 0, EM, maskedDB.length, H_LEN);
        EM[EM.length - 1] = (byte) 0xbc; // 末尾填充字节

        return EM;
    }

    /**
     * Concatenates SHA-256(seed || counter) for counter 0, 1, 2 and so on, and truncates the final
     * block. doFinal resets the digest, so each round hashes only its own seed and counter. For
     * length 223 the loop runs 7 times and copies 31 bytes in the last round.
     */
    private byte[] mgf1(byte[] seed, int length) {
        Digest digest = new SHA256Digest();
        byte[] T = new byte[length];
        int counter = 0;
        int offset = 0;

        while (offset < length) {
            // C = I2OSP(counter, 4): 将 counter 转换为 4 字节大端序
            byte[] counterBytes = intToBytesBigEndian(counter);

            // 更新摘要：seed || counter
            digest.update(seed, 0, seed.length);
            digest.update(counterBytes, 0, counterBytes.length);

            // 计算哈希
            byte[] tmp = new byte[digest.getDigestSize()];
            digest.doFinal(tmp, 0);

            // 将哈希结果拼接到 T
            int copyLength = Math.min(tmp.length, length - offset);
            System.arraycopy(tmp, 0, T, offset, copyLength);
            offset += copyLength;

            counter++;
        }
        return T;
    }

    /**
     * Four bytes, most significant first; for example 1 becomes 00 00 00 01.
     */
    private static byte[] intToBytesBigEndian(int value) {
        return new byte[]{
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value
        };
    }


    /**
     * Reverses pssPadding on a recovered block: it unmasks DB with MGF1 of H, takes the salt after
     * the 0x01, rebuilds M' and compares its SHA-256 with H. Each format error throws a
     * SignatureException rather than returning false.
     */
    public boolean verifySignature(byte[] em, byte[] hash) throws SignatureException {
        int emLen = em.length;
        int sLen = S_LEN; // 盐的长度
        int hLen = H_LEN; // 哈希长度（SHA-256 为 32 字节）

        // 1. 检查 EM 的长度是否合法
        if (emLen < hLen + sLen + 1) {
            throw new SignatureException("Invalid EM length");
        }

        // 2. 检查末尾是否为 0xBC
        if (em[emLen - 1] != (byte) 0xBC) {
            throw new SignatureException("Invalid EM padding: missing 0xBC");
        }

        // 3. 提取 maskedDB 和 H
        int hStart = emLen - hLen - 1;
        byte[] maskedDB = Arrays.copyOfRange(em, 0, hStart);
        byte[] H = Arrays.copyOfRange(em, hStart, hStart + hLen);

        // 4. 计算 dbMask = MGF1(H, maskedDB.length)
        byte[] dbMask = mgf1(H, maskedDB.length);

        // 5. 计算 DB = maskedDB XOR dbMask
        byte[] DB = new byte[maskedDB.length];
        for (int i = 0; i < maskedDB.length; i++) {
            DB[i] = (byte) (maskedDB[i] & 0xFF ^ dbMask[i] & 0xFF);
        }

        // 6. 检查 DB 是否符合 PS || 0x01 || salt 的结构
        int saltIndex = -1;
        for (int i = 0; i < DB.length; i++) {
            if (DB[i] == 0x01) {
                saltIndex = i + 1;
                break;
            }
        }

        // The separator must leave room for 32 salt bytes after it.
        if (saltIndex == -1 || saltIndex > DB.length - sLen) {
            throw new SignatureException("Invalid DB format: missing 0x01 separator");
        }

        // 7. 提取 salt 并构造 M' = 8个0x00 + mHash + salt
        byte[] salt = Arrays.copyOfRange(DB, saltIndex, DB.length);
        // Together with the check above, this puts the separator exactly 33 bytes before the end
        // of DB.
        if (salt.length != sLen) {
            throw new SignatureException("Invalid salt length");
        }

        int m1Len = 8 + hLen + sLen;
        byte[] mStar = new byte[m1Len];
        // 前8字节默认为0x00
        System.arraycopy(hash, 0, mStar, 8, hLen);
        System.arraycopy(salt, 0, mStar, 8 + hLen, sLen);

        // 8. 计算 H' = Hash(M')
        byte[] hPrime = hashData(mStar);

        // 9. 比较 H 和 H' 是否相等
        return Arrays.equals(H, hPrime);
    }

    @Override
    protected boolean verify(byte[] data, byte[] sigBytes) throws SignatureException {

        // Verification always uses the public key, and the result buffer is sized to the modulus
        // in bytes.
        RsaPublicKey rsaPublicKey = RSASdfPublicKey.parsePubKey(publicKey);
        byte[] result = new byte[rsaPublicKey.getBits() / 8];
        int resLen = result.length;
        int[] resLenArr = new int[1];
        resLenArr[0] = resLen;
        int ret = jceService.externalPublicKeyOperationRsa(rsaPublicKey, sigBytes, result, resLenArr);
        if (ret != 0) {
            throw new SignatureException();
        }
        // 校验验签数据与原文摘要数据是否一致
        // PKCS1 Padding
        if (hash_algorithm == 0) {
            input = data;
            // Strips the type-1 padding, then compares the remaining bytes with the raw data as
            // hex strings.
            String hash = DCUtil.bytes2HexStr(rsa_verify_data_parse(DCUtil.byteSub(result, 0, resLen)));
            return hash.equals(DCUtil.bytes2HexStr(input).trim());
        } else {
            // When the digest was already taken since the last reset, neither branch runs and the
            // method returns false.
            if (!isVerifyDigestFinal) {
                input = hashFinal();
                isVerifyDigestFinal = true;
                // PKCS1 Padding
                if (paddingType == 0) {
                    // 补 DigestInfo 前缀
                    if (hash_algorithm == ErrorCode.SGD_SHA256) {
                        input = DCUtil.addBytes(algo_sha256, input);
                    } else if (hash_algorithm == ErrorCode.SGD_SHA1) {
                        input = DCUtil.addBytes(algo_sha1, input);
                    }
                    String hash = DCUtil.bytes2HexStr(rsa_verify_data_parse(DCUtil.byteSub(result, 0, resLen)));
                    return hash.equals(DCUtil.bytes2HexStr(input).trim());
                } else {
                    // The recovered block, trimmed to the reported length, is checked against the
                    // bare digest, which has no prefix in PSS.
                    return verifySignature(DCUtil.byteSub(result, 0, resLenArr[0]), input);
                }
            }
        }

        return false;
    }

    /**
     * One-shot SHA-256, used both for H in PSS and inside MGF1.
     */
    private static byte[] hashData(byte[] data) {
        Digest digest = new SHA256Digest();
        byte[] hash = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        return hash;
    }

    /**
     * 功能：RSA填充
     */
    private byte[] getFixedData(int size) {
        // The 0xFF fill forms the type-1 padding string; a negative size throws
        // NegativeArraySizeException.
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) (-1));
        return data;
    }

    /**
     * Returns the content of a 00 01 ... block, or null when the first two bytes are not 00 01.
     * After those two bytes it drops everything up to and including the first zero, so 00 01 FF FF
     * 00 AB CD yields AB CD. When no zero is found, index stays 0 and only the byte after 00 01 is
     * dropped.
     */
    private byte[] rsa_verify_data_parse(byte[] decrypt_data) {
        if (decrypt_data == null || decrypt_data.length == 0) return null;

        if (decrypt_data[0] != 0) {
            return null;
        }
        if (decrypt_data.length < 2) {
            return null;
        }
        if (decrypt_data[1] != 1) {
            return null;
        }

        byte[] sub_decrypt_data = DCUtil.byteSub(decrypt_data, 2, decrypt_data.length - 2);

        int index = 0;
        for (int i = 0; i < sub_decrypt_data.length; i++) {
            if (sub_decrypt_data[i] == 0) {
                index = i;
                break;
            }
        }

        return DCUtil.byteSub(sub_decrypt_data, index + 1, sub_decrypt_data.length - index - 1);
    }

    public static class SHA1 extends RSASignSpi {
        public SHA1() {
            super();
            // Set after super(); the base constructor does not read hash_algorithm.
            hash_algorithm = ErrorCode.SGD_SHA1;
        }
    }

    public static class SHA256 extends RSASignSpi {
        public SHA256() {
            super();
            hash_algorithm = ErrorCode.SGD_SHA256;
        }

        public static class PSS extends SHA256 {
            public PSS() {
                super();
                // Repeats the value already set by SHA256; only paddingType differs from the
                // parent.
                hash_algorithm = ErrorCode.SGD_SHA256;
                paddingType = 1;
            }
        }

        public static class PKCS1Padding extends SHA256 {
            public PKCS1Padding() {
                super();
                hash_algorithm = ErrorCode.SGD_SHA256;
                paddingType = 0;
            }
        }
    }
}
