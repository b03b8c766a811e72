/*
 * Binds the SM4 algorithm constant into SymCipherBaseSpi, which does all the work; each nested
 * class just fills in fields the base reads. Mode classes pick an SGD_MODE value, and the padding
 * classes under CBC and ECB add a padding value on top. Because constructors chain from the root,
 * a leaf such as ECB.NoPadding ends up with algo, mode and padding all set.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SymCipherBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;

public class SM4CipherCCoreSpi extends SymCipherBaseSpi {

    public SM4CipherCCoreSpi() {
        algo = ErrorCode.SM4;
    }

    /**
     * Without a nested padding class, CBC keeps the padding the base engine starts with.
     */
    public static class CBC extends SM4CipherCCoreSpi {
        public CBC() {
            mode = ErrorCode.SGD_MODE_CBC;
        }

        /**
         * Each padding class sets the padding constant of its own name.
         */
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

    /**
     * CFB, CTR, OFB and MAC have no padding variants, so they keep the base padding value.
     */
    public static class CFB extends SM4CipherCCoreSpi {
        public CFB() {
            mode = ErrorCode.SGD_MODE_CFB;
        }

    }

    public static class CTR extends SM4CipherCCoreSpi {
        public CTR() {
            mode = ErrorCode.SGD_MODE_CTR;
        }

    }

    /**
     * ECB has the same three padding choices as CBC.
     */
    public static class ECB extends SM4CipherCCoreSpi {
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
     * MAC here is a cipher-engine mode, not the SDFMacBaseSpi path used by the SM4 MAC classes.
     */
    public static class MAC extends SM4CipherCCoreSpi {
        public MAC() {
            mode = ErrorCode.SGD_MODE_MAC;
        }

    }

    public static class OFB extends SM4CipherCCoreSpi {
        public OFB() {
            mode = ErrorCode.SGD_MODE_OFB;
        }

    }
}
