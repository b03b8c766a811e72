/*
 * HMAC engine variant whose keys carry a device key index, not key bytes.
 */
package cn.com.ixvolio.jce.implSpi;

public class SDFHmacInternalBaseSpi extends SDFHmacBaseSpi {

    public SDFHmacInternalBaseSpi() {
        this.isInternal = true;
    }
}
