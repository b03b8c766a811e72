/*
 * Parameter spec that stores an array of key index strings and certificate bytes; it defensively
 * copies both when it is constructed and again on each get.
 */
package com.ixvadex.ebl;

import java.security.spec.AlgorithmParameterSpec;

public class HDeblParameterSpec implements AlgorithmParameterSpec {
    private String[] uid = null;
    private byte[] cert = null;

    /**
     * 构造函数
     *
     * @param uid  公钥或者私钥索引号数组
     * @param cert 证书
     */
    public HDeblParameterSpec(String[] uid, byte[] cert) {
        // Both arguments are required, and a null value throws NullPointerException; the uid array
        // is copied, so later changes to the caller's array are not seen.
        if (uid == null)
            throw new NullPointerException("id string cannot be null");
        this.uid = uid.clone();
        if (cert == null)
            throw new NullPointerException("cert string cannot be null");
        this.cert = clone(cert);
    }

    /**
     * 获取公钥或者私钥索引号数组
     *
     * @return 公钥或者私钥索引号数组
     */
    public String[] getUid() {
        return uid.clone();
    }

    /**
     * 获取证书
     *
     * @return 证书
     */
    public byte[] getCert() {
        // A new copy is returned on each call, so callers cannot change the stored certificate.
        return clone(cert);
    }

    /**
     * Null-tolerant copy: null gives null, otherwise the array is cloned.
     */
    public static byte[] clone(byte[] array) {
        return (null == array) ? null : array.clone();
    }
}
