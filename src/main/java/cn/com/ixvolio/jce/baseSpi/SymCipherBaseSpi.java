package cn.com.ixvolio.jce.baseSpi;

import static cn.com.ixvolio.jce.constant.ErrorCode.SGD_MODE_CFB;
import static cn.com.ixvolio.jce.constant.ErrorCode.SGD_MODE_OFB;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.exception.InputBlockSizeException;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.utils.PaddingUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class SymCipherBaseSpi extends CipherSpi {
    /**
     * ORed with algo to form the service algorithm id, e.g. SM4 0x400 | SGD_MODE_CBC 0x2 = 0x402;
     * CFB and OFB also lift the 16-byte length rule.
     */
    protected int mode;
    protected int algo;
    /**
     * Status of the last service call; 0 means success, anything else becomes a ServiceException.
     */
    private int ret = -1;
    /**
     * Passed to every encrypt and decrypt call; its length is kept at 16 bytes by the IV-spec
     * init.
     */
    private byte[] iv = new byte[16];
    /**
     * The IV given at init; each message after doFinal starts from it again.
     */
    private byte[] initIv = new byte[16];
    /**
     * One-element array so the service can write the imported handle into it; 0 means no handle is
     * held, which engineInit and finalize check before destroying.
     */
    private long[] hKey = new long[1];
    /**
     * Cipher opmode from init; engineUpdate treats every value other than ENCRYPT_MODE as
     * decryption.
     */
    private int action;
    /**
     * Tail shorter than one block, kept between padded calls; null when nothing is held.
     */
    private byte[] todoInputData;
    private final JceService jceService;

    /**
     * Codes compared against padding; on encryption any value other than 1 or 3 takes the unpadded
     * path.
     */
    protected static final int PKCS5Padding = 1;
    protected static final int NoPadding = 2;
    protected static final int CUSTOMPadding = 3;
    protected int padding;

    private byte[] encData;

    private int keyIndex;
    protected boolean isInternal = false;

    /**
     * Decrypted blocks held back on padded decryption until a later call shows whether more data
     * follows; null or empty means nothing is held.
     */
    private byte[] lastUpdateBytes;

    public SymCipherBaseSpi() {
        jceService = JceServiceFactory.createJceService();
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // at most the input, what earlier calls held back and one padding block
        return inputLen + (todoInputData == null ? 0 : todoInputData.length)
                + (lastUpdateBytes == null ? 0 : lastUpdateBytes.length) + 16;
    }

    @Override
    protected byte[] engineGetIV() {
        return new byte[0];
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Clears every per-message buffer so a re-init starts a new message.
        action = opmode;
        todoInputData = null;
        lastUpdateBytes = null;
        // Snapshots the IV, which the IV-spec overload sets before delegating here.
        initIv = iv.clone();
        if (isInternal) {
            // The encoded key must be decimal text, e.g. bytes "3" give index 3; other text makes
            // Integer.parseInt throw NumberFormatException.
            keyIndex = Integer.parseInt(new String(key.getEncoded()));
        } else {
            byte[] symKey = key.getEncoded();
            // Destroys a handle from an earlier init first, so re-initialising keeps at most one
            // imported key.
            if (hKey[0] != 0) {
                jceService.destroyKey(hKey);
                hKey = new long[1];
            }
            jceService.symCipherImportKey(symKey, hKey);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
        if (params instanceof IvParameterSpec) {
            IvParameterSpec ivParameterSpec = (IvParameterSpec) params;
            byte[] ivParameterSpecIV = ivParameterSpec.getIV();
            // Longer IVs are cut to the first 16 bytes; an 8-byte IV fills bytes 0 to 7 and leaves
            // 8 to 15 zero.
            if (ivParameterSpecIV.length >= 0x10) {
                this.iv = DCUtil.byteSub(ivParameterSpecIV, 0, 0x10);
            } else {
                this.iv = new byte[0x10];
                System.arraycopy(ivParameterSpecIV, 0, iv, 0, ivParameterSpecIV.length);
            }
        }
        this.engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            // A null params becomes a null spec, which the instanceof check skips, so iv keeps its
            // current value.
            this.engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] inputData = DCUtil.byteSub(input, inputOffset, inputLen);
        if (this.action == Cipher.ENCRYPT_MODE) { // 加密
            if (padding != PKCS5Padding && padding != CUSTOMPadding) {
                if (mode != SGD_MODE_CFB && mode != SGD_MODE_OFB && inputData.length % 0x10 != 0) {
                    // The key handle is destroyed before throwing, so this instance must be
                    // initialised again before reuse.
                    jceService.destroyKey(hKey);
                    hKey = new long[1];
                    throw new InputBlockSizeException("NoPadding模式下，输入数据需是16字节的整数倍");
                }
            } else {
                // Encrypts only whole blocks; e.g. 20 fresh bytes send 16 and hold 4, and under 16
                // bytes in total send nothing.
                inputData = wholeBlocks(inputData);
                if (inputData.length == 0) {
                    return new byte[0];
                }
            }
            // Rounds up to a block multiple, e.g. 20 bytes give a 32-byte buffer; encLenArr
            // carries the capacity in and the written length out.
            encData = new byte[(inputData.length + 15) / 16 * 16];
            int[] encLenArr = new int[1];
            encLenArr[0] = encData.length;
            if (isInternal) {
                ret = jceService.internalSymkeyEncrypt(algo | mode, keyIndex, iv, inputData, encData, encLenArr);
            } else {
                ret = jceService.encrypt(hKey[0], algo | mode, iv, inputData, encData, encLenArr);
            }
            if (ret == 0) {
                return DCUtil.byteSub(encData, 0, encLenArr[0]);
            } else {
                throw new ServiceException(ret, "对称加密失败");
            }
        } else { // 解密
            // Padded CFB and OFB decryption skips holding back and passes any length through.
            if ((padding == PKCS5Padding || padding == CUSTOMPadding) && mode != SGD_MODE_CFB && mode != SGD_MODE_OFB) {
                inputData = wholeBlocks(inputData);
                if (inputData.length == 0) {
                    return new byte[0];
                }
            }
            if (mode != SGD_MODE_CFB && mode != SGD_MODE_OFB && inputData.length % 0x10 != 0) {
                if (!isInternal) {
                    jceService.destroyKey(hKey);
                    hKey = new long[1];
                }
                throw new InputBlockSizeException("NoPadding模式下，输入数据需是16字节的整数倍");
            }
            // The returned slices use decLen, the input length, rather than the length written
            // back in decLenArr.
            byte[] decData = new byte[inputData.length];
            int decLen = decData.length;
            int[] decLenArr = new int[1];
            decLenArr[0] = decLen;
            if (isInternal) {
                ret = jceService.internalSymkeyDecrypt(algo | mode, keyIndex, iv, inputData, decData, decLenArr);
            } else {
                ret = jceService.decrypt(hKey[0], algo | mode, iv, inputData, decData, decLenArr);
            }
            if (ret == 0) {
                if (padding == PKCS5Padding || padding == CUSTOMPadding) {
                    byte[] res = DCUtil.byteSub(decData, 0, decLen);
                    // Blocks PaddingUtils.isLastPkg accepts are kept for doFinal to unpad, and
                    // blocks held before are released now, e.g. 32 held bytes followed by a
                    // 16-byte non-final result return 48 bytes.
                    if (PaddingUtils.isLastPkg(res)) {
                        if (lastUpdateBytes != null && lastUpdateBytes.length > 0) {
                            byte[] lastClone = lastUpdateBytes.clone();
                            lastUpdateBytes = res;
                            return lastClone;
                        } else {
                            lastUpdateBytes = res;
                            //缓存到最后一包，不返回任何东西
                            return new byte[0];
                        }
                    } else {
                        byte[] thisBytes = DCUtil.byteSub(decData, 0, decLen);
                        if (lastUpdateBytes != null && lastUpdateBytes.length > 0) {
                            byte[] mergeBytes = DCUtil.addBytes(lastUpdateBytes, thisBytes);
                            lastUpdateBytes = new byte[0];
                            return mergeBytes;
                        }
                        return thisBytes;
                    }
                }
                return DCUtil.byteSub(decData, 0, decLen);
            } else {
                throw new ServiceException(ret, "对称解密失败");
            }
        }
    }

    /**
     * Puts the bytes that earlier calls held back in front of input, holds back the tail that does
     * not fill a block, and returns the whole blocks.
     */
    private byte[] wholeBlocks(byte[] input) {
        if (todoInputData != null) {
            input = DCUtil.addBytes(todoInputData, input);
        }
        // Example: 4 held bytes plus 30 new give 34, so 32 are returned and 2 are held; an exact
        // multiple leaves nothing held.
        int aligned = input.length / 16 * 16;
        todoInputData = aligned == input.length ? null : DCUtil.byteSub(input, aligned, input.length - aligned);
        return DCUtil.byteSub(input, 0, aligned);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return copyOut(engineUpdate(input, inputOffset, inputLen), output, outputOffset);
    }

    private static int copyOut(byte[] result, byte[] output, int outputOffset) throws ShortBufferException {
        // Checks only the room after outputOffset, e.g. length 32, offset 20 and a 16-byte result
        // throw.
        if (output.length - outputOffset < result.length) {
            throw new ShortBufferException();
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException {
        // final input goes the way engineUpdate takes, and its output comes first
        byte[] head = new byte[0];
        if (input != null && inputLen > 0) {
            head = engineUpdate(input, inputOffset, inputLen);
        }
        if (action == Cipher.ENCRYPT_MODE && (padding == PKCS5Padding || padding == CUSTOMPadding)) {
            // With PKCS5 and nothing held an empty tail is still padded and encrypted; CUSTOM with
            // nothing held adds no final block.
            if (todoInputData == null && padding == PKCS5Padding) {
                todoInputData = new byte[0];
            }
            if (todoInputData != null) {
                byte[] data = PaddingUtils.addPkcs5Padding(padding, todoInputData);
                todoInputData = null;
                if (data == null) {
                    jceService.destroyKey(hKey);
                    hKey = new long[1];
                    throw new BadPaddingException();
                }
                encData = new byte[data.length];
                int[] encLenArr = {encData.length};
                if (isInternal) {
                    ret = jceService.internalSymkeyEncrypt(algo | mode, keyIndex, iv, data, encData, encLenArr);
                } else {
                    ret = jceService.encrypt(hKey[0], algo | mode, iv, data, encData, encLenArr);
                }
                // the key stays for the next message, which starts from the init IV
                iv = initIv.clone();
                if (ret == 0) {
                    return DCUtil.addBytes(head, DCUtil.byteSub(encData, 0, encLenArr[0]));
                }
                throw new ServiceException(ret, "对称加密失败");
            }
        } else {
            // Reached by decryption and by unpadded encryption; for unpadded encryption nothing is
            // held, so only the IV reset and head remain.
            todoInputData = null;
            if (lastUpdateBytes != null && lastUpdateBytes.length > 0) {
                byte[] noPadding = PaddingUtils.removePkcs5Padding(lastUpdateBytes);
                lastUpdateBytes = new byte[0];
                iv = initIv.clone();
                return DCUtil.addBytes(head, noPadding);
            }
        }
        iv = initIv.clone();
        return head;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, BadPaddingException {
        return copyOut(engineDoFinal(input, inputOffset, inputLen), output, outputOffset);
    }

    @Override
    protected void finalize() throws Throwable {
        // Internal keys live in the device and are never destroyed here.
        if (!isInternal && hKey[0] != 0L) {
            jceService.destroyKey(hKey);
            hKey = new long[1];
        }
        jceService.closeSession();

        super.finalize();
    }
}
