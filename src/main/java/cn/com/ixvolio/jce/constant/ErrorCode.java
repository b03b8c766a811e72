/*
 * Integer constants for a device interface: status codes, where 0 is success and failures sit at
 * 0x01000001 upward or in a 0x04000000 range, plus algorithm identifiers and mode bits that
 * callers such as SymCipherBaseSpi OR together.
 */
package cn.com.ixvolio.jce.constant;

public class ErrorCode {
    /**
     * 执行成功
     */
    public static final int SDR_OK = 0x0;

    /**
     * 设备接口调用错误
     */
    public static final int SDR_UNKNOWERR = 0x01000001;
    /**
     * 不支持的接口调用
     */
    public static final int SDR_NOTSUPPORT = 0x01000002;
    /**
     * 与设备通信失败
     */
    public static final int SDR_COMMFAIL = 0x01000003;
    /**
     * 运算模块无响应
     */
    public static final int SDR_HARDFAIL = 0x01000004;
    /**
     * 打开设备端口错误
     */
    public static final int SDR_OPENDEVICE = 0x01000005;
    /**
     * 打开会话句柄失败
     */
    public static final int SDR_OPENSESSION = 0x01000006;
    /**
     * 访问被拒绝
     */
    public static final int SDR_PARDENY = 0x01000007;
    /**
     * Codes 0x01000008 to 0x01000018 continue the sequence one by one without individual notes.
     */
    public static final int SDR_KEYNOTEXIST = 0x01000008;
    public static final int SDR_ALGNOTSUPPORT = 0x01000009;
    public static final int SDR_ALGMODNOTSUPPORT = 0x0100000A;
    public static final int SDR_PKOPERR = 0x0100000B;
    public static final int SDR_SKOPERR = 0x0100000C;
    public static final int SDR_SIGNERR = 0x0100000D;
    public static final int SDR_VERIFYERR = 0x0100000E;
    public static final int SDR_SYMOPERR = 0x0100000F;
    public static final int SDR_STEPERR = 0x01000010;
    public static final int SDR_FILESIZEERR = 0x01000011;
    public static final int SDR_FILENOEXIST = 0x01000012;
    public static final int SDR_FILEOFSERR = 0x01000013;
    public static final int SDR_KEYTYPEERR = 0x01000014;
    public static final int SDR_KEYERR = 0x01000015;
    public static final int SDR_ENCDATAERR = 0x01000016;
    public static final int SDR_RANDERR = 0x01000017;
    public static final int SDR_PRKRERR = 0x01000018;
    /**
     * MAC运算错误
     */
    public static final int SDR_MACERR = 0x01000019;
    public static final int SDR_FILEEXISTS = 0x0100001A;
    public static final int SDR_FILEWERR = 0x0100001B;
    public static final int SDR_NOBUFFER = 0x0100001C;
    public static final int SDR_INARGERR = 0x0100001D;
    public static final int SDR_OUTARGERR = 0x0100001E;
    public static final int SDR_UKEYERR = 0x0100001F;
    public static final int SDR_GENKEYERR = 0x01000020;
    public static final int SDR_STATEERR = 0x01000021;
    public static final int SDR_RETRYERR = 0x01000022;
    public static final int SDR_DEVICE_BUSY = 0x01000023;
    /**
     * These five names reuse the values of five codes above, so a status cannot tell them apart
     * and Java rejects both names as case labels in one switch.
     */
    public static final int SDR_NOMANAGEMENTAUTH = SDR_UKEYERR;
    public static final int SDR_NOOPERATIONAUTH = SDR_GENKEYERR;
    public static final int SDR_MALLOCERR = SDR_STATEERR;
    public static final int SDR_HANDLENULL = SDR_RETRYERR;
    public static final int SDR_PARAMETERSERR = SDR_DEVICE_BUSY;
    public static final int SDR_DEVICEERR = 0x01000024;
    public static final int SDR_CREATEFILEERR = 0x01000025;
    public static final int SDR_PRIVATEERR = 0x01000026;
    public static final int SDR_LENGTH_ERROR = 0x01000027;
    public static final int SDR_INDEX_ERROR = 0x01000028;
    public static final int SDR_KEYLENGTHERROR = 0x01000029;

    /**
     * Extended codes sit in a separate 0x04000000 range and so cannot collide with the 0x01000000
     * codes.
     */
    public static final int SDR_EXT_SERVERERR = 0x04000009;

    public static final int SDR_EXT_NOACTIVE = 0x04000010;

    private static final boolean isV_GMT0006_2023 = false;

    /**************************************算法标识符******************************************/
    // 早期存续的非对称算法
    public static final int SGD_SM2 = 0x00020100;
    // 非对称算法 签名验签 标识
    public static final int SGD_SM2_1 = 0x00020200;
    // 非对称算法 密钥协商 标识
    public static final int SGD_SM2_2 = 0x00020400;
    // 非对称算法 加解密 标识
    public static final int SGD_SM2_3 = 0x00020800;

    // 对称密码算法
    public static final int SGD_SM4_ECB = 0x00000401;

    // 哈希密码算法
    public static final int SGD_SM3 = 0x00000001;
    /**
     * The plain hash identifiers are single distinct bits, but SGD_SM3 shares 0x1 with
     * SGD_MODE_ECB, so the two families should not be mixed in one value.
     */
    public static final int SGD_SHA1 = 0x00000002;
    public static final int SGD_SHA256 = 0x00000004;
    public static final int SGD_SHA224 = 0x00000020;
    public static final int SGD_SHA384 = 0x00000008;
    public static final int SGD_SHA512 = 0x00000010;
    public static final int SGD_MD5 = 0x00000040;
    public static final int SGD_HMAC_SM3 = 0x00100001;
    /**
     * Every HMAC identifier except SGD_HMAC_SM3 equals the matching plain hash identifier; only
     * SM3 gains the extra 0x00100000 bit.
     */
    public static final int SGD_HMAC_SHA1 = 0x00000002;

    public static final int SGD_HMAC_SHA256 = 0x00000004;
    public static final int SGD_HMAC_SHA384 = 0x00000008;
    public static final int SGD_HMAC_SHA512 = 0x00000010;
    public static final int SGD_HMAC_SHA224 = 0x00000020;
    public static final int SGD_HMAC_MD5 = 0x00000040;

    /**************************************操作模式**********************************************/
    public static final int SM1 = 0x00000100;
    /**
     * Algorithm identifiers use bits 0x100 to 0x8000 and mode bits use the low byte, so OR-ing
     * them loses nothing: SM4 | SGD_MODE_ECB = 0x401, which is the value of SGD_SM4_ECB.
     */
    public static final int SM4 = 0x00000400;
    public static final int SGD_AES128 = 0x00004000;
    public static final int SGD_AES192 = 0x00006000;
    public static final int SGD_AES256 = 0x00008000;

    /**
     * Each mode is a single bit, so a combined id carries exactly one when built from one mode.
     */
    public static final int SGD_MODE_ECB = 0x00000001;
    public static final int SGD_MODE_CBC = 0x00000002;
    public static final int SGD_MODE_CFB = 0x00000004;
    public static final int SGD_MODE_OFB = 0x00000008;
    public static final int SGD_MODE_MAC = 0x00000010;
    public static final int SGD_MODE_CTR = 0x00000020;
    public static final int SGD_MODE_XTS = 0x00000040;
    public static final int SGD_MODE_GCM = 0x00000080;
    /**
     * CCM sits far above the other mode bits, outside the low byte that the others use.
     */
    public static final int SGD_MODE_CCM = 0x04000000;
}
