/*
 * Parses X.509 certificates from Base64 text or DER bytes and decides whether a certificate acts
 * as a certification authority. The CA check needs both the certificate-signing key usage bit and
 * a basicConstraints extension whose cA flag is TRUE. Any parsing failure along the way yields
 * false rather than an exception.
 */
package cn.com.ixvolio.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.util.encoders.Base64;

public class CertificateUtil {
	public static X509Certificate buildX509Certificate(String cert) throws CertificateException {
		return buildX509Certificate(Base64.decode(cert));
	}

	public static X509Certificate buildX509Certificate(byte[] cert) throws CertificateException {
		InputStream inputStream = new ByteArrayInputStream(cert);
		CertificateFactory factory = new CertificateFactory();
		return (X509Certificate) factory.engineGenerateCertificate(inputStream);
	}

	public static boolean isCA(X509Certificate certificate) {
		try {
			boolean[] flags = certificate.getKeyUsage();

			// Index 5 of the key usage array is keyCertSign. A certificate without that extension
			// returns null here, and the resulting exception is caught below and reported as
			// false.
			if (!flags[5]) {
				return false;
			}

			byte[] extVal = certificate.getExtensionValue(Extension.basicConstraints.getId());

			if (extVal == null) {
				return false;
			}

			// getExtensionValue returns the extension wrapped in an OCTET STRING, so this parse
			// usually yields a DEROctetString and takes the second branch. The sequence branch
			// covers an already unwrapped value, where the first boolean or octet string found
			// decides.
			ASN1Primitive obj = ASN1Sequence.fromByteArray(extVal);

			if (obj instanceof ASN1Sequence) {
				Enumeration<?> en = ((ASN1Sequence) obj).getObjects();

				while (en.hasMoreElements()) {
					Object ext = en.nextElement();

					if (ext instanceof ASN1Boolean) {
						if (ext.equals(ASN1Boolean.TRUE)) {
							return true;
						} else {
							return false;
						}
					}

					if (ext instanceof DEROctetString) {
						return checkDEROctetString((DEROctetString) ext);
					}
				}

				return false;
			} else if (obj instanceof DEROctetString) {
				return checkDEROctetString((DEROctetString) obj);
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean checkDEROctetString(DEROctetString oct) {
		// An empty basicConstraints sequence makes getObjectAt(0) throw, and isCA turns that into
		// false.
		ASN1Sequence ca = ASN1Sequence.getInstance(oct.getOctets());
		return ca.getObjectAt(0).equals(ASN1Boolean.TRUE);
	}
}
