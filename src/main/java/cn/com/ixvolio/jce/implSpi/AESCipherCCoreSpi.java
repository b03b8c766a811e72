package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SymCipherBaseSpi;

/**
 * AES对称加密算法实现（外部密钥）
 */
public class AESCipherCCoreSpi extends SymCipherBaseSpi {

    /**
     * Base for AES with a caller-supplied key. algo is fixed here and subclasses set only mode and
     * padding.
     */
    public AESCipherCCoreSpi() {
        // AES算法标识
        this.algo = 16384;
    }

    public static class CBC extends AESCipherCCoreSpi{

        /**
         * Java runs the no-arg parent constructor implicitly, so algo is already set before mode.
         */
        public CBC() {
            this.mode = 2;
        }

        /**
         * Padding subclasses call super() first so mode is set before padding. Codes follow the
         * class names: 1 PKCS5, 2 none, 3 custom.
         */
        public static class NoPadding extends CBC {
            public NoPadding() {
                super();
                this.padding = 2;
            }
        }

        public static class PKCS5Padding extends CBC {
            public PKCS5Padding() {
                super();
                this.padding = 1;
            }
        }

        public static class CUSTOMPadding extends CBC {
            public CUSTOMPadding() {
                super();
                this.padding = 3;
            }
        }

    }
    /**
     * CFB, CTR, MAC and OFB never set padding and keep whatever value the base class holds.
     */
    public static class CFB extends AESCipherCCoreSpi{
        public CFB() {
            super();
            this.mode = 4;
        }
    }
    public static class CTR extends AESCipherCCoreSpi{
        public CTR() {
            super();
            this.mode = 32;
        }
    }

    public static class ECB extends AESCipherCCoreSpi{

        public ECB() {
            this.mode = 1;
        }

        public static class NoPadding extends ECB {
            public NoPadding() {
                super();
                this.padding = 2;
            }
        }

        public static class PKCS5Padding extends ECB {
            public PKCS5Padding() {
                super();
                this.padding = 1;
            }
        }

        public static class CUSTOMPadding extends ECB {
            public CUSTOMPadding() {
                super();
                this.padding = 3;
            }
        }

    }

    /**
     * MAC is selected as one more mode value on the same AES identifier.
     */
    public static class MAC extends AESCipherCCoreSpi{
        public MAC() {
            super();
            this.mode = 16;
        }
    }

    public static class OFB extends AESCipherCCoreSpi{
        public OFB() {
            super();
            this.mode = 8;
        }
    }

}
