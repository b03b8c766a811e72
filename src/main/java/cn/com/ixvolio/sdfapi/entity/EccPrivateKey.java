package cn.com.ixvolio.sdfapi.entity;

import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;

/**
 * GM/T 0018 ECC private key: K is a 64-byte field with the 256-bit value in bytes 32..63.
 */
public class EccPrivateKey {
	private byte[] K = new byte[64];

	public EccPrivateKey() {

	}

	public byte[] getK() {
		return K;
	}

	/**
	 * Puts the scalar of an EC private key into the device layout.
	 */
	public static EccPrivateKey parsePriKey(PrivateKey privateKey) {
		EccPrivateKey eccPrivateKey = new EccPrivateKey();
		EccPublicKey.putRightAligned(((ECPrivateKey) privateKey).getS(), eccPrivateKey.K);
		return eccPrivateKey;
	}
}
