/*
 * Reads a PKCS#12 file when it is constructed and keeps the first certificate and the first
 * private key it finds. A single BouncyCastle password decryptor, built from the password, opens
 * both encrypted content infos and shrouded key bags. Either kind of key is kept as PKCS#8 bytes,
 * and later certificates and keys are ignored.
 */
package cn.com.ixvolio.utils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * Reads the first certificate and the first private key of a PKCS#12 file.
 */
public class PKCS12Util {
    private X509Certificate x509Certificate;
    private byte[] privateKey;

    public PKCS12Util(byte[] p12, String password) throws IOException, CertificateException, PKCSException {
        // The same decryptor serves both the encrypted safe contents and the shrouded key bags, so
        // both must use this password.
        InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder()
                .setProvider(new BouncyCastleProvider()).build(password.toCharArray());
        for (ContentInfo info : new PKCS12PfxPdu(p12).getContentInfos()) {
            // Only encryptedData content infos need the decryptor; other content infos are read as
            // they are.
            PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                    ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
            for (PKCS12SafeBag bag : factory.getSafeBags()) {
                Object value = bag.getBagValue();
                // The null check keeps the first certificate found; later certificate bags are
                // skipped.
                if (value instanceof X509CertificateHolder && x509Certificate == null) {
                    x509Certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
                            .getCertificate((X509CertificateHolder) value);
                } else if (value instanceof PKCS8EncryptedPrivateKeyInfo && privateKey == null) {
                    // A wrong password makes decryption throw PKCSException, which leaves the
                    // constructor.
                    privateKey = ((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor).getEncoded();
                } else if (value instanceof PrivateKeyInfo && privateKey == null) {
                    // An unencrypted key bag is kept as its PKCS#8 encoding, the same form as a
                    // decrypted one.
                    privateKey = ((PrivateKeyInfo) value).getEncoded();
                }
            }
        }
    }

    /**
     * Null when the file holds no certificate bag.
     */
    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    /**
     * The private key as PKCS#8 bytes, or null when the file holds none.
     */
    public byte[] getPrivateKey() {
        return privateKey;
    }
}
