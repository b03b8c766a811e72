package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.baseSpi.SDFMacBaseSpi;
import cn.com.ixvolio.jce.constant.ErrorCode;

/**
 * SGD_MODE_CBC and NoPadding are what CBC and NoPadding set, so the bare class acts like
 * CBC.NoPadding with a caller-supplied key.
 */
public class SM1MacCCoreSpi extends SDFMacBaseSpi {
    public SM1MacCCoreSpi() {
        algo = ErrorCode.SM1;
        mode = ErrorCode.SGD_MODE_CBC;
        padding = NoPadding;
    }

    public static class CBC extends SM1MacCCoreSpi {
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
}
