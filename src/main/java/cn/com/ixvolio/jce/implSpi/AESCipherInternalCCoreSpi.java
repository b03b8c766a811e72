package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SymCipherBaseSpi;

/**
 * AES对称加密算法实现（内部密钥）
 */
public class AESCipherInternalCCoreSpi extends SymCipherBaseSpi {

    /**
     * Same algorithm, mode and padding codes as AESCipherCCoreSpi. isInternal is the only field
     * that differs between the two classes.
     */
    public AESCipherInternalCCoreSpi() {
        // AES算法标识
        this.algo = 16384;
        this.isInternal = true;
    }

    public static class CBC extends AESCipherInternalCCoreSpi{

        /**
         * The implicit super() call sets algo and isInternal before mode.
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
     * CFB, CTR, MAC and OFB never set padding and keep the base class value.
     */
    public static class CFB extends AESCipherInternalCCoreSpi{
        public CFB() {
            super();
            this.mode = 4;
        }
    }
    public static class CTR extends AESCipherInternalCCoreSpi{
        public CTR() {
            super();
            this.mode = 32;
        }
    }

    public static class ECB extends AESCipherInternalCCoreSpi{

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

    public static class MAC extends AESCipherInternalCCoreSpi{
        public MAC() {
            super();
            this.mode = 16;
        }
    }

    public static class OFB extends AESCipherInternalCCoreSpi{
        public OFB() {
            super();
            this.mode = 8;
        }
    }

}
