/*
 * Converts EC keys between encoded forms, BouncyCastle key objects and the key parameters the
 * lightweight BouncyCastle API uses. The private-key conversions are passed on to
 * SignatureBaseSpi, and the public-key conversions are done here.
 */
package cn.com.ixvolio.utils;

import cn.com.ixvolio.jce.baseSpi.SignatureBaseSpi;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

/**
 * Conversions between encoded EC keys, BouncyCastle keys and their key parameters. The encoded
 * forms are read by the provider registered as "BC".
 */
public class BCECUtil {

    public static BCECPrivateKey convertPKCS8ToECPrivateKey(byte[] pkcs8Key)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        return SignatureBaseSpi.convertPKCS8ToECPrivateKey(pkcs8Key);
    }

    public static BCECPublicKey convertX509ToECPublicKey(byte[] x509Key)
            throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Throws NoSuchProviderException when no provider named "BC" is registered; the cast
        // relies on that provider returning its own EC key class.
        KeyFactory kf = KeyFactory.getInstance("EC", "BC");
        return (BCECPublicKey) kf.generatePublic(new X509EncodedKeySpec(x509Key));
    }

    public static ECPrivateKeyParameters convertPrivateKeyToParameters(BCECPrivateKey ecPriKey) {
        return SignatureBaseSpi.convertPrivateKeyToParameters(ecPriKey);
    }

    public static ECPublicKeyParameters convertPublicKeyToParameters(BCECPublicKey ecPubKey) {
        try {
            // A key that ECUtil can't convert causes an InvalidKeyException, which is rethrown as
            // an unchecked IllegalArgumentException with the cause attached, so callers need no
            // checked handler.
            return (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(ecPubKey);
        } catch (java.security.InvalidKeyException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
