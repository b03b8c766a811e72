package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SymCipherBaseSpi;

/**
 * Same algo, mode and padding values as SM1CipherCCoreSpi. isInternal is also set, for keys that
 * name a device key index, like those from SDFKeyGenerator.SM1.InternalKey.
 */
public class SM1CipherInternalCCoreSpi extends SymCipherBaseSpi {
    public SM1CipherInternalCCoreSpi() {
        algo = 256;
        // The mode and padding subclasses inherit this flag through constructor chaining.
        isInternal = true;
    }

    public static class CBC extends SM1CipherInternalCCoreSpi {
        public CBC() {
            mode = 2;
        }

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
     * CFB, CTR, MAC and OFB leave padding at the SymCipherBaseSpi default.
     */
    public static class CFB extends SM1CipherInternalCCoreSpi {
        public CFB() {
            mode = 4;
        }
    }

    public static class CTR extends SM1CipherInternalCCoreSpi {
        public CTR() {
            mode = 32;
        }
    }

    public static class ECB extends SM1CipherInternalCCoreSpi {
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

    public static class MAC extends SM1CipherInternalCCoreSpi {
        public MAC() {
            mode = 16;
        }
    }

    public static class OFB extends SM1CipherInternalCCoreSpi {
        public OFB() {
            mode = 8;
        }
    }
}
