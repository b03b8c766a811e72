/*
 * Computes a message digest through a service session from JceServiceFactory. The first update
 * after construction, a finished digest or a reset opens a hash with hashInit(algId), and every
 * update then sends its slice through hashUpdate. digest() closes the hash with hashFinal and
 * returns the reported number of bytes. isInit tracks whether a hash is open, and ret holds the
 * last service status, which digest() requires to be zero. The nested subclasses only choose
 * algId, and finalize closes the session.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.baseSpi.MessageDigestBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.DCUtil;

import java.security.SignatureException;

public class MessageDigestSDFSpi extends MessageDigestBaseSpi {

    /**
     * Last service status. A nonzero value left by hashUpdate is not thrown at once; it makes the
     * next digest() throw instead.
     */
    private int ret = -1;
    /**
     * Stays at Java's default 0 unless a nested subclass assigns it after super(). The constructor
     * only creates the service, so assigning it afterwards is in time for the first hashInit.
     */
    protected int algId;

    // sized for the longest digest, SHA-512
    private final byte[] pucHash = new byte[64];
    private byte[] dataOri;
    /**
     * One-element array so hashFinal can write back how many of the 64 bytes in pucHash are the
     * digest.
     */
    private final int[] puiHashLength = new int[1];

    private final JceService jceService;

    /**
     * True between a successful hashInit and a successful hashFinal.
     */
    private boolean isInit = false;

    public MessageDigestSDFSpi() {
        this.jceService = JceServiceFactory.createJceService();
    }

    @Override
    public void update(byte input) {
        byte[] data = new byte[1];
        data[0] = input;
        update(data, 0, 1);
    }

    @Override
    public void update(byte[] input, int offset, int len) {
        if (!isInit)
        {
            // 初始化
            ret = jceService.hashInit(algId);
            // On failure isInit stays false, so the next update tries hashInit again.
            if (ret != 0)
            {
                throw new ServiceException(ret, "服务调用异常");
            }
            isInit = true;
        }

        // Copies the requested slice. For example, offset 2 and len 3 yield input bytes 2, 3 and
        // 4.
        byte[] data = DCUtil.byteSub(input, offset, len);

        // 摘要更新
        try
        {
            // The returned status is only stored, not checked; digest() checks it.
            ret = jceService.hashUpdate(data);
        }
        catch (SignatureException e)
        {
            throw new ServiceException(ret, "服务调用异常");
        }
    }

    @Override
    public byte[] digest() {
        // Opening the hash with an empty update lets digest() with no prior input return the
        // digest of zero bytes.
        if (!isInit) {
            // no input since the last digest: that of the empty message
            update(new byte[0], 0, 0);
        }
        byte[] res = null;
        if (ret == 0) {
            // 计算摘要
            ret = (int)jceService.hashFinal(pucHash, puiHashLength);
            if (ret == 0) {
                // Trims the 64-byte buffer to the reported length, for example 32 bytes for
                // SHA-256.
                res = DCUtil.byteSub(pucHash, 0, puiHashLength[0]);
                // Clearing the flag makes the next update start a fresh hash with hashInit.
                isInit = false;
            } else {
                throw new ServiceException(ret, "服务调用异常");
            }
        } else {
            throw new ServiceException(ret, "服务调用异常");
        }
        return res;
    }

    @Override
    public void reset() {
        // Only the flag is cleared, and the service is not called. Any data already sent stays
        // with the service until the next update calls hashInit.
        isInit = false;
    }

    public static class SHA1 extends MessageDigestSDFSpi {
        public SHA1() {
            super();
            algId = ErrorCode.SGD_SHA1;
        }
    }

    public static class SHA224 extends MessageDigestSDFSpi {
        public SHA224() {
            super();
            algId = ErrorCode.SGD_SHA224;
        }
    }

    public static class SHA256 extends MessageDigestSDFSpi {
        public SHA256() {
            super();
            algId = ErrorCode.SGD_SHA256;
        }
    }

    public static class SHA384 extends MessageDigestSDFSpi {
        public SHA384() {
            super();
            algId = ErrorCode.SGD_SHA384;
        }
    }

    public static class SHA512 extends MessageDigestSDFSpi {
        public SHA512() {
            super();
            algId = ErrorCode.SGD_SHA512;
        }
    }

    public static class SM3 extends MessageDigestSDFSpi {
        public SM3() {
            super();
            algId = ErrorCode.SGD_SM3;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Ends the service session when the object is garbage-collected.
        jceService.closeSession();
        super.finalize();
    }
}
