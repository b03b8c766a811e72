package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SDFMacBaseSpi;

/**
 * Mode 2 and padding 2 equal what CBC and NoPadding set, so the bare class acts like
 * CBC.NoPadding. isInternal marks index-based keys.
 */
public class SM4InternalMacCCoreSpi extends SDFMacBaseSpi {
    public SM4InternalMacCCoreSpi() {
        algo = 1024;
        mode = 2;
        padding = 2;
        isInternal = true;
    }

    public static class CBC extends SM4InternalMacCCoreSpi {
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
}
