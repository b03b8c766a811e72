package cn.com.ixvolio.sdfapi.entity;

/**
 * GM/T 0018 ECC cipher: x and y of C1 in 64-byte fields (value in bytes 32..63), M the 32-byte
 * C3 hash, L the length of C, and C the encrypted data.
 */
public class EccCipher {
	private byte[] x = new byte[64];
	private byte[] y = new byte[64];
	private byte[] M = new byte[32];
	private int L;
	private byte[] C = new byte[0];

	public EccCipher() {

	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public byte[] getM() {
		return M;
	}

	public void setM(byte[] M) {
		this.M = M;
	}

	public int getL() {
		return L;
	}

	public void setL(int L) {
		this.L = L;
	}

	public byte[] getC() {
		return C;
	}

	public void setC(byte[] C) {
		this.C = C;
	}
}
