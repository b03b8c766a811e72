package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SDFMacBaseSpi;

/**
 * Mode 2 and padding 2 equal what CBC and NoPadding set, so the bare class acts like CBC.NoPadding
 * with a caller-supplied key.
 */
public class SM1MacCCoreSpi extends SDFMacBaseSpi {
    public SM1MacCCoreSpi() {
        algo = 256;
        mode = 2;
        padding = 2;
    }

    public static class CBC extends SM1MacCCoreSpi {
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
