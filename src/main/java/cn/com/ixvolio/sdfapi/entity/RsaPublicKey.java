package cn.com.ixvolio.sdfapi.entity;

/**
 * GM/T 0018 RSA public key: the modulus length in bits, then m and e in 256-byte fields.
 */
public class RsaPublicKey {
	private int bits;
	private byte[] m = new byte[256];
	private byte[] e = new byte[256];

	public RsaPublicKey() {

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

	public void setM(byte[] m) {
		this.m = m;
	}

	public byte[] getE() {
		return e;
	}

	public void setE(byte[] e) {
		this.e = e;
	}
}
