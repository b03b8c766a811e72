package cn.com.ixvolio.sdfapi.entity;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * GM/T 0018 ECC public key: x and y are 64-byte fields with the 256-bit value in bytes 32..63.
 */
public class EccPublicKey {
	private byte[] x = new byte[64];
	private byte[] y = new byte[64];

	public EccPublicKey() {

	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	/**
	 * Puts the point of an EC public key into the device layout.
	 */
	public static EccPublicKey parsePubKey(PublicKey publicKey) {
		ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
		EccPublicKey eccPublicKey = new EccPublicKey();
		putRightAligned(ecPublicKey.getW().getAffineX(), eccPublicKey.x);
		putRightAligned(ecPublicKey.getW().getAffineY(), eccPublicKey.y);
		return eccPublicKey;
	}

	/**
	 * A public key on the SM2 curve from its 32-byte coordinates.
	 */
	public static PublicKey wrapECPubKey(byte[] x, byte[] y) {
		ECDomainParameters domain = sm2Domain();
		ECPublicKeyParameters parameters = new ECPublicKeyParameters(
				domain.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)), domain);
		return new BCECPublicKey("EC", parameters, sm2Spec(domain), BouncyCastleProvider.CONFIGURATION);
	}

	/**
	 * A private key on the SM2 curve from the device's K, with the matching public key.
	 */
	public static PrivateKey wrapECPriKey(EccPrivateKey eccPrivateKey, EccPublicKey eccPublicKey) {
		ECDomainParameters domain = sm2Domain();
		ECPrivateKeyParameters parameters = new ECPrivateKeyParameters(new BigInteger(1, eccPrivateKey.getK()), domain);
		BCECPublicKey publicKey = (BCECPublicKey) wrapECPubKey(eccPublicKey.x, eccPublicKey.y);
		return new BCECPrivateKey("EC", parameters, publicKey, sm2Spec(domain), BouncyCastleProvider.CONFIGURATION);
	}

	static ECDomainParameters sm2Domain() {
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
	}

	private static ECParameterSpec sm2Spec(ECDomainParameters domain) {
		return new ECParameterSpec(domain.getCurve(), domain.getG(), domain.getN(), domain.getH());
	}

	/**
	 * Writes the unsigned value into the low end of field, leaving the high bytes zero.
	 */
	static void putRightAligned(BigInteger value, byte[] field) {
		byte[] bytes = value.toByteArray();
		int len = Math.min(bytes.length, field.length);
		System.arraycopy(bytes, bytes.length - len, field, field.length - len, len);
	}
}
