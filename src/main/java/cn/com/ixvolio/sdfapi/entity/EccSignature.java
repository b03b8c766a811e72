package cn.com.ixvolio.sdfapi.entity;

/**
 * GM/T 0018 ECC signature: r and s are 64-byte fields with the 256-bit value in bytes 32..63.
 */
public class EccSignature {
	private byte[] r = new byte[64];
	private byte[] s = new byte[64];

	public EccSignature() {

	}

	public byte[] getR() {
		return r;
	}

	public void setR(byte[] r) {
		this.r = r;
	}

	public byte[] getS() {
		return s;
	}

	public void setS(byte[] s) {
		this.s = s;
	}
}
