package cn.com.ixvolio.jce.constant;

/**
 * 密钥类型定义
 */
public interface KeyType {

    public static final int USK_RSA = 0;   // 签名私钥 RSA
    public static final int UEK_RSA = 1;   // 加密公私钥对 RSA

    public static final int USK_SM2 = 2; // 签名私钥 SM2
    public static final int UEK_SM2 = 3; // 加密公私钥对 SM2
    public static final int KEK = 4;   // 对称密钥
}
