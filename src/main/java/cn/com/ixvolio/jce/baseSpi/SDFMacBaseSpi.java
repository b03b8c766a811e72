/*
 * Computes a 16-byte MAC by encrypting the message in 16-byte blocks through the JceService and
 * returning the last 16 bytes of the final output. Subclasses set algo, mode, padding and
 * isInternal, which choose the device algorithm and the source of the key. engineInit takes either
 * a device key index or imports the key as a handle, fixes the starting iv, and resets.
 * engineUpdate encrypts whole blocks as they arrive. engineDoFinal encrypts any padded tail, and
 * engineReset brings back the init iv for the next message.
 */
package cn.com.ixvolio.jce.baseSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.exception.InputBlockSizeException;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.utils.PaddingUtils;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

public class SDFMacBaseSpi extends MacSpi {
    /**
     * This stays -1 until an encryption succeeds. engineDoFinal returns null while it is still -1,
     * for example under NoPadding with no input.
     */
    private int ret = -1;
    private byte[] iv = new byte[16];
    /**
     * The IV given at init; engineReset, which Mac runs after each doFinal, goes back to it.
     */
    private byte[] initIv = new byte[16];
    /**
     * Fixed at 16. engineDoFinal takes this many bytes from the end of encData.
     */
    private final int puiMACLength = 16;
    /**
     * One-element array that importKey fills with a handle. 0 means no key has been imported.
     */
    private long[] hKey = new long[1];
    protected int algo;
    /**
     * PKCS5Padding always encrypts a final block, even with nothing held back. CUSTOMPadding pads
     * only when bytes are held back. NoPadding never pads.
     */
    protected static final int PKCS5Padding = 1;
    protected static final int NoPadding = 2;
    protected static final int CUSTOMPadding = 3;

    /**
     * When true, the key's encoding is the decimal text of a device key index, and no key is
     * imported.
     */
    protected boolean isInternal = false;
    private int keyIndex;
    protected int padding = NoPadding;
    /**
     * The tail held back under the padding modes, under 16 bytes long, or null when there is none.
     */
    private byte[] todoInputData;
    protected int mode;
    private byte[] encData;

    private final JceService jceService;

    public SDFMacBaseSpi() {
        // Reads the global SdfApi type and model once, when the instance is built.
        jceService = JceServiceFactory.createJceService();
    }

    @Override
    protected int engineGetMacLength() {
        return puiMACLength;
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params) {
        if (isInternal) {
            // The encoding is read as digits, so "3" gives index 3. Anything else throws
            // NumberFormatException.
            keyIndex = Integer.parseInt(new String(key.getEncoded()));
        } else {
            byte[] symKey = key.getEncoded();
            // Destroys an earlier import first, so a re-init does not leave a handle open.
            if (hKey[0] != 0L) {
                jceService.destroyKey(hKey);
                hKey = new long[1];
            }
            int ret = jceService.importKey(symKey, hKey);
            if (ret != 0) {
                jceService.destroyKey(hKey);
                throw new ServiceException(ret, "Error code " + String.format("0x%2X", ret));
            }
        }
        // Without an IvParameterSpec the current iv is kept. On the first init that is 16 zero
        // bytes.
        if (params instanceof IvParameterSpec) {
            IvParameterSpec ivParameterSpec = (IvParameterSpec) params;
            byte[] ivParameterSpecIV = ivParameterSpec.getIV();
            // A longer IV is cut to 16 bytes. A shorter one is padded with zero bytes.
            if (ivParameterSpecIV.length >= 16) {
                iv = DCUtil.byteSub(ivParameterSpecIV, 0, 16);
            } else {
                iv = new byte[16];
                System.arraycopy(ivParameterSpecIV, 0, iv, 0, ivParameterSpecIV.length);
            }
        }
        // A copy, so that device writes into iv never change the saved start value.
        initIv = iv.clone();
        engineReset();
    }

    @Override
    protected void engineUpdate(byte input) {
        engineUpdate(new byte[]{input}, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // The device hands the iv on, so each call's chunk chains from the one before, and encData
        // keeps the latest result. With padding, what does not fill a block is held back, after
        // what earlier calls held back, for the next call or engineDoFinal. Without padding, such
        // a chunk releases the key and throws.
        byte[] inputData = DCUtil.byteSub(input, offset, len);
        if (padding == PKCS5Padding || padding == CUSTOMPadding) {
            if (todoInputData != null) {
                inputData = DCUtil.addBytes(todoInputData, inputData);
            }
            // Example: 5 held bytes plus 30 new bytes make 35. aligned is 32, 3 bytes are held
            // back and 32 are encrypted.
            int aligned = inputData.length / 16 * 16;
            todoInputData = aligned == inputData.length ? null : DCUtil.byteSub(inputData, aligned, inputData.length - aligned);
            inputData = DCUtil.byteSub(inputData, 0, aligned);
            // Less than one block: nothing reaches the device, and ret and encData stay as they
            // were.
            if (aligned == 0) {
                return;
            }
        } else {
            if (inputData.length % 16 != 0) {
                jceService.destroyKey(hKey);
                hKey = new long[1];
                throw new InputBlockSizeException("NoPadding\u6a21\u5f0f\u4e0b\uff0c\u8f93\u5165\u6570\u636e\u9700\u662f16\u5b57\u8282\u7684\u6574\u6570\u500d");
            }
        }
        // inputData is already a multiple of 16 here, so the buffer equals its length. encLenArr
        // passes the capacity in and receives the written length back.
        encData = new byte[(inputData.length + 15) / 16 * 16];
        int[] encLenArr = new int[1];
        encLenArr[0] = encData.length;

        if (isInternal) {
            ret = jceService.internalSymkeyEncrypt(algo | mode, keyIndex, iv, inputData, encData, encLenArr);
        } else {
            ret = jceService.encrypt(hKey[0], algo | mode, iv, inputData, encData, encLenArr);
        }

        if (ret == 0) {
            encData = DCUtil.byteSub(encData, 0, encLenArr[0]);
        } else {
            throw new ServiceException(ret, "\u5bf9\u79f0\u52a0\u5bc6\u5931\u8d25");
        }
    }

    @Override
    protected byte[] engineDoFinal() {
        // When neither padding case applies, the MAC comes from the encData of the last update.
        if (padding == PKCS5Padding || (padding == CUSTOMPadding && todoInputData != null)) {
            //此分支填充了todoInputData；如果已经是16的整数倍了，说明实际输入的是满块，则填充一个完整块的pkcs5填充块；否则需要填充剩余的长度
            if (todoInputData == null) {
                todoInputData = new byte[0];
            }

            byte[] data = PaddingUtils.addPkcs5Padding(padding, todoInputData);

            // The buffer is sized to the padded data, which is encrypted on from the chained iv.
            encData = new byte[data.length];
            int[] encLenArr = {encData.length};

            if (isInternal) {
                ret = jceService.internalSymkeyEncrypt(algo | mode, keyIndex, iv, data, encData, encLenArr);
            } else {
                ret = jceService.encrypt(hKey[0], algo | mode, iv, data, encData, encLenArr);
            }

            // The key handle stays for the next MAC.
            if (ret == 0) {
                //修剪encData[]中设备没有写入的部分，以获得实际有效值。
                encData = DCUtil.byteSub(encData, 0, encLenArr[0]);
            } else {
                throw new ServiceException(ret, "\u5bf9\u79f0\u52a0\u5bc6\u5931\u8d25");
            }
        }

        // Example: 40 bytes under PKCS5Padding. The update encrypts 32 and holds 8. This call pads
        // and encrypts the 8, and the last 16 output bytes are returned. The ret check also avoids
        // slicing an empty encData.
        return ret == 0 ? DCUtil.byteSub(encData, encData.length - puiMACLength, puiMACLength) : null;
    }

    @Override
    protected void engineReset() {
        // The next MAC starts from the init iv, with nothing held back. The key handle is kept.
        encData = new byte[0];
        todoInputData = null;
        iv = initIv.clone();
        ret = -1;
    }

    @Override
    protected void finalize() throws Throwable {
        // An internal key index has no handle to destroy.
        if (!isInternal) {
            if (hKey[0] != 0L) {
                jceService.destroyKey(hKey);
                hKey = new long[1];
            }
        }
        // The session is closed for both kinds of key.
        jceService.closeSession();

        super.finalize();
    }
}
