/*
 * Computes a MAC through the device service, using the SGD_HMAC_SM3 algorithm constant. engineInit
 * turns the key into a device handle in one of two ways: it imports the raw key bytes, or, for
 * index-based keys, it fetches a KEK handle at a decimal index parsed from the key. It then starts
 * the HMAC with that handle. Updates stream bytes to the service, and doFinal reads a 32-byte
 * result. The shared hKey slot holds the handle across calls, and it is released on re-init, on
 * failed init and in finalize, which also closes the service session.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.DCUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

public class SDFHmacBaseSpi extends MacSpi {
    /**
     * When true, engineInit reads the key's encoded bytes as a device key index instead of key
     * material; subclasses set it in their constructors.
     */
    protected boolean isInternal = false;
    /**
     * Last status returned by the service; 0 means success and any other value is treated as
     * failure.
     */
    private int ret = -1;
    /**
     * One-element out-parameter the service fills with the key handle; a value of 0 means no
     * handle is held.
     */
    private long[] hKey = new long[1];

    private final JceService jceService = JceServiceFactory.createJceService();

    public SDFHmacBaseSpi() {
    }

    /**
     * Fixed at 32 bytes; engineDoFinal sizes its buffer from this, then trims to the length the
     * service reports.
     */
    protected int engineGetMacLength() {
        return 32;
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Free a handle left by an earlier init so that re-initialising does not hold two device
        // keys; the fresh array puts the slot back to 0.
        if (hKey[0] != 0) {
            jceService.destroyKey(hKey);
            hKey = new long[1];
        }
        if (isInternal) {
            // internal keys carry the device key index as their encoded form
            // A key whose encoded form is not a decimal string makes parseInt throw
            // NumberFormatException; "12" gives index 12.
            int keyIndex = Integer.parseInt(new String(key.getEncoded()));
            ret = jceService.exportKEKHandle(keyIndex, hKey);
        } else {
            byte[] symKey = key.getEncoded();
            ret = jceService.importKey(symKey, hKey);
        }
        // Any non-zero import or export status frees whatever was allocated, then reports the key
        // as unusable.
        if (ret != 0) {
            jceService.destroyKey(hKey);
            throw new InvalidKeyException();
        }
        // The HMAC can only start once a handle exists; hmacInit takes the handle value, not the
        // array.
        ret = jceService.hmacInit(hKey[0], ErrorCode.SGD_HMAC_SM3);

        if (ret != 0) {
            jceService.destroyKey(hKey);
            throw new InvalidAlgorithmParameterException();
        }
    }

    protected void engineUpdate(byte input) {
        engineUpdate(new byte[]{input}, 0, 1);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        byte[] inputData = DCUtil.byteSub(input, offset, len);
        // The count passed is the length of the array byteSub returns, not len itself.
        ret = jceService.hmacUpdate(inputData, inputData.length);
        if (ret != 0) {
            // Update methods in MacSpi declare no checked exceptions, so a non-zero status becomes
            // an unchecked ServiceException; status 255 formats as 0xFF.
            throw new ServiceException(ret, "Error code " + String.format("0x%2X", ret));
        }
    }

    protected byte[] engineDoFinal() {
        // The service receives the buffer capacity in encLenArr[0] and writes back the length it
        // actually produced.
        byte[] encData = new byte[this.engineGetMacLength()];
        int encLen = encData.length;
        int[] encLenArr = new int[1];
        encLenArr[0] = encLen;
        ret = jceService.hmacFinal(encData, encLenArr);
        // The key handle stays: engineReset, which Mac runs after each final, starts the next MAC.
        if (ret != 0) {
            throw new ServiceException(ret, "Error code " + String.format("0x%2X", ret));
        }
        // Trim to the reported length, so a shorter result from the service is not padded with
        // zeros.
        return DCUtil.byteSub(encData, 0, encLenArr[0]);
    }

    protected void engineReset() {
        // With no handle (init never ran or failed) there is nothing to restart, so reset does
        // nothing.
        if (hKey[0] != 0) {
            ret = jceService.hmacInit(hKey[0], ErrorCode.SGD_HMAC_SM3);
        }
    }

    /**
     * Runs at garbage collection: it frees any device key handle still held, then closes the
     * service session.
     */
    protected void finalize() throws Throwable {
        if (hKey[0] != 0) {
            jceService.destroyKey(hKey);
            hKey = new long[1];
        }
        jceService.closeSession();
        super.finalize();
    }

}
