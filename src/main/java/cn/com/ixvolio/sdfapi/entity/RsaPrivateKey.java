package cn.com.ixvolio.sdfapi.entity;

import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * GM/T 0018 RSA private key: the modulus length in bits; m, e and d in 256-byte fields; the two
 * primes, the two prime exponents and the coefficient in 128-byte fields. Values are
 * right-aligned.
 */
public class RsaPrivateKey {
	private int bits;
	private byte[] m = new byte[256];
	private byte[] e = new byte[256];
	private byte[] d = new byte[256];
	private byte[][] prime = new byte[2][128];
	private byte[][] pexp = new byte[2][128];
	private byte[] coef = new byte[128];

	public RsaPrivateKey() {

	}

	/**
	 * Takes the CRT parts of a software RSA private key.
	 */
	public RsaPrivateKey(PrivateKey privateKey) {
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey;
		bits = key.getModulus().bitLength();
		EccPublicKey.putRightAligned(key.getModulus(), m);
		EccPublicKey.putRightAligned(key.getPublicExponent(), e);
		EccPublicKey.putRightAligned(key.getPrivateExponent(), d);
		EccPublicKey.putRightAligned(key.getPrimeP(), prime[0]);
		EccPublicKey.putRightAligned(key.getPrimeQ(), prime[1]);
		EccPublicKey.putRightAligned(key.getPrimeExponentP(), pexp[0]);
		EccPublicKey.putRightAligned(key.getPrimeExponentQ(), pexp[1]);
		EccPublicKey.putRightAligned(key.getCrtCoefficient(), coef);
	}

	public int getBits() {
		return bits;
	}

	public void setBits(int bits) {
		this.bits = bits;
	}

	public byte[] getM() {
		return m;
	}

	public byte[] getE() {
		return e;
	}

	public byte[] getD() {
		return d;
	}

	public byte[][] getPrime() {
		return prime;
	}

	public byte[][] getPexp() {
		return pexp;
	}

	public byte[] getCoef() {
		return coef;
	}
}
