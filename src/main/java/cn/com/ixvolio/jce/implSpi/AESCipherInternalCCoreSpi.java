/*
 * Registers the same AES mode and padding variants as AESCipherCCoreSpi, but the root constructor
 * also sets isInternal true, and every nested class inherits it through the constructor chain.
 * SymCipherBaseSpi reads algo, mode, padding and isInternal to do the work. Constructors run base
 * first, so for ECB.CUSTOMPadding the order is algo and isInternal, then mode, then padding.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SymCipherBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;

/**
 * AES对称加密算法实现（内部密钥）
 */
public class AESCipherInternalCCoreSpi extends SymCipherBaseSpi {

    public AESCipherInternalCCoreSpi() {
        // AES算法标识
        this.algo = ErrorCode.SGD_AES128;
        // Set here in the root constructor so that no mode or padding subclass needs to repeat it.
        this.isInternal = true;
    }

    public static class CBC extends AESCipherInternalCCoreSpi{

        public CBC() {
            // The implicit super() call runs first, so algo and isInternal are in place before
            // mode.
            this.mode = ErrorCode.SGD_MODE_CBC;
        }

        /**
         * Padding subclasses call super() first so mode is set before padding. Each sets the
         * padding constant of its own name.
         */
        public static class NoPadding extends CBC {
            public NoPadding() {
                super();
                // NoPadding used as an expression resolves to the inherited padding field, not to
                // the nested class of that name.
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
     * Modes without nested padding classes leave padding at its SymCipherBaseSpi value.
     */
    public static class CFB extends AESCipherInternalCCoreSpi{
        public CFB() {
            super();
            this.mode = ErrorCode.SGD_MODE_CFB;
        }
    }
    public static class CTR extends AESCipherInternalCCoreSpi{
        public CTR() {
            super();
            this.mode = ErrorCode.SGD_MODE_CTR;
        }
    }

    public static class ECB extends AESCipherInternalCCoreSpi{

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

    public static class MAC extends AESCipherInternalCCoreSpi{
        public MAC() {
            super();
            this.mode = ErrorCode.SGD_MODE_MAC;
        }
    }

    public static class OFB extends AESCipherInternalCCoreSpi{
        public OFB() {
            super();
            this.mode = ErrorCode.SGD_MODE_OFB;
        }
    }

}
