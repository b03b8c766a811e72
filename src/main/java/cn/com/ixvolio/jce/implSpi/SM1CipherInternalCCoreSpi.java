/*
 * Mirrors the caller-key SM1 cipher tree on SymCipherBaseSpi, but the root constructor also sets
 * isInternal, so every nested mode and padding class inherits it. Each class only sets the algo,
 * mode and padding fields that the base engine reads. Keys meant for these engines are the kind
 * SDFKeyGenerator's InternalKey variants return, whose encoded form is a device key index.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SymCipherBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;

public class SM1CipherInternalCCoreSpi extends SymCipherBaseSpi {
    public SM1CipherInternalCCoreSpi() {
        algo = ErrorCode.SM1;
        // Set once in the root constructor, so no nested class needs to repeat it.
        isInternal = true;
    }

    /**
     * CBC and ECB are the only modes here with padding subclasses; the others keep the base
     * padding.
     */
    public static class CBC extends SM1CipherInternalCCoreSpi {
        public CBC() {
            mode = ErrorCode.SGD_MODE_CBC;
        }

        public static class NoPadding extends CBC {
            public NoPadding() {
                padding = NoPadding;
            }
        }

        public static class PKCS5Padding extends CBC {
            public PKCS5Padding() {
                padding = PKCS5Padding;
            }
        }

        public static class CUSTOMPadding extends CBC {
            public CUSTOMPadding() {
                padding = CUSTOMPadding;
            }
        }
    }

    public static class CFB extends SM1CipherInternalCCoreSpi {
        public CFB() {
            mode = ErrorCode.SGD_MODE_CFB;
        }
    }

    public static class CTR extends SM1CipherInternalCCoreSpi {
        public CTR() {
            mode = ErrorCode.SGD_MODE_CTR;
        }
    }

    public static class ECB extends SM1CipherInternalCCoreSpi {
        public ECB() {
            mode = ErrorCode.SGD_MODE_ECB;
        }

        public static class NoPadding extends ECB {
            public NoPadding() {
                padding = NoPadding;
            }
        }

        public static class PKCS5Padding extends ECB {
            public PKCS5Padding() {
                padding = PKCS5Padding;
            }
        }

        public static class CUSTOMPadding extends ECB {
            public CUSTOMPadding() {
                padding = CUSTOMPadding;
            }
        }
    }

    /**
     * This MAC mode lives in the cipher engine, separate from the SDFMacBaseSpi-based SM1 MAC
     * classes.
     */
    public static class MAC extends SM1CipherInternalCCoreSpi {
        public MAC() {
            mode = ErrorCode.SGD_MODE_MAC;
        }
    }

    public static class OFB extends SM1CipherInternalCCoreSpi {
        public OFB() {
            mode = ErrorCode.SGD_MODE_OFB;
        }
    }
}
