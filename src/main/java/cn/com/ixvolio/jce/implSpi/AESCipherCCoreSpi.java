/*
 * Registers AES variants that use an external key. The base constructor sets algo to SGD_AES128,
 * each nested class adds a mode constant, and the CBC and ECB padding classes add a padding
 * constant. All encryption work lives in SymCipherBaseSpi, which reads these three fields. Java
 * runs superclass constructors first, so an instance such as CBC.PKCS5Padding gets algo, then
 * mode, then padding, and no step overwrites another.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SymCipherBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;

/**
 * AES对称加密算法实现（外部密钥）
 */
public class AESCipherCCoreSpi extends SymCipherBaseSpi {

    public AESCipherCCoreSpi() {
        // AES算法标识
        this.algo = ErrorCode.SGD_AES128;
    }

    public static class CBC extends AESCipherCCoreSpi{

        public CBC() {
            // CBC has no explicit super(), but Java inserts one, so algo is already set when mode
            // is assigned.
            this.mode = ErrorCode.SGD_MODE_CBC;
        }

        /**
         * Padding subclasses call super() first so mode is set before padding. Each sets the
         * padding constant of its own name.
         */
        public static class NoPadding extends CBC {
            public NoPadding() {
                super();
                // NoPadding is read here as an expression, so it names a padding field inherited
                // from SymCipherBaseSpi, not this nested class.
                this.padding = NoPadding;
            }
        }

        public static class PKCS5Padding extends CBC {
            public PKCS5Padding() {
                super();
                this.padding = PKCS5Padding;
            }
        }

        public static class CUSTOMPadding extends CBC {
            public CUSTOMPadding() {
                super();
                this.padding = CUSTOMPadding;
            }
        }

    }
    /**
     * CFB, CTR, MAC and OFB have no padding subclasses, so padding keeps whatever value
     * SymCipherBaseSpi starts it at.
     */
    public static class CFB extends AESCipherCCoreSpi{
        public CFB() {
            super();
            this.mode = ErrorCode.SGD_MODE_CFB;
        }
    }
    public static class CTR extends AESCipherCCoreSpi{
        public CTR() {
            super();
            this.mode = ErrorCode.SGD_MODE_CTR;
        }
    }

    public static class ECB extends AESCipherCCoreSpi{

        public ECB() {
            this.mode = ErrorCode.SGD_MODE_ECB;
        }

        public static class NoPadding extends ECB {
            public NoPadding() {
                super();
                this.padding = NoPadding;
            }
        }

        public static class PKCS5Padding extends ECB {
            public PKCS5Padding() {
                super();
                this.padding = PKCS5Padding;
            }
        }

        public static class CUSTOMPadding extends ECB {
            public CUSTOMPadding() {
                super();
                this.padding = CUSTOMPadding;
            }
        }

    }

    public static class MAC extends AESCipherCCoreSpi{
        public MAC() {
            super();
            this.mode = ErrorCode.SGD_MODE_MAC;
        }
    }

    public static class OFB extends AESCipherCCoreSpi{
        public OFB() {
            super();
            this.mode = ErrorCode.SGD_MODE_OFB;
        }
    }

}
