package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SymCipherBaseSpi;

/**
 * Caller-supplied-key SM4 ciphers. Superclass constructors run first, so algo here, mode from the
 * mode class and padding from the padding class all add up on one instance.
 */
public class SM4CipherCCoreSpi extends SymCipherBaseSpi {

    public SM4CipherCCoreSpi() {
        // Every nested variant inherits this value.
        algo = 1024;
    }

    public static class CBC extends SM4CipherCCoreSpi {
        public CBC() {
            mode = 2;
        }

        /**
         * NoPadding classes use padding 2, PKCS5Padding uses 1 and CUSTOMPadding uses 3.
         */
        public static class NoPadding extends CBC {
            public NoPadding() {
                padding = 2;
            }
        }

        public static class PKCS5Padding extends CBC {
            public PKCS5Padding() {
                padding = 1;
            }
        }

        public static class CUSTOMPadding extends CBC {
            public CUSTOMPadding() {
                padding = 3;
            }
        }
    }

    /**
     * CFB, CTR, MAC and OFB set no padding and keep whatever SymCipherBaseSpi starts with.
     */
    public static class CFB extends SM4CipherCCoreSpi {
        public CFB() {
            mode = 4;
        }

    }

    public static class CTR extends SM4CipherCCoreSpi {
        public CTR() {
            mode = 32;
        }

    }

    public static class ECB extends SM4CipherCCoreSpi {
        public ECB() {
            mode = 1;
        }

        public static class NoPadding extends ECB {
            public NoPadding() {
                padding = 2;
            }
        }

        public static class PKCS5Padding extends ECB {
            public PKCS5Padding() {
                padding = 1;
            }
        }

        public static class CUSTOMPadding extends ECB {
            public CUSTOMPadding() {
                padding = 3;
            }
        }
    }

    public static class MAC extends SM4CipherCCoreSpi {
        public MAC() {
            mode = 16;
        }

    }

    public static class OFB extends SM4CipherCCoreSpi {
        public OFB() {
            mode = 8;
        }

    }
}
