/*
 * Serializable value object holding a device's identity and capabilities: fixed-size byte arrays
 * for issuer, name and serial, two version numbers, algorithm capability masks and a buffer size.
 * It is filled either field by field through setters or all at once through the full constructor,
 * and toString renders it as a multi-line report.
 */
package cn.com.ixvolio.sdfapi.entity;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	/**
	 * Fixed so that the serialized form does not depend on a computed class hash.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The 40, 16 and 16 byte sizes apply only to the no-argument constructor; the full constructor
	 * and the setters replace these arrays with whatever the caller passes, without a length
	 * check.
	 */
	private byte[] issuerName = new byte[40];
	private byte[] deviceName = new byte[16];
	private byte[] deviceSerial = new byte[16];
	private int deviceVersion;
	private int standardVersion;
	/**
	 * Holds two capability words; toString reads indices 0 and 1, so any array set here needs at
	 * least two entries.
	 */
	private int[] asymAlgAbility = new int[2];
	private int symAlgAbility;
	private int hashAlgAbility;
	private int bufferSize;
	
	public DeviceInfo() {
		
	}

	/**
	 * Stores the caller's arrays by reference, so later changes to those arrays show through this
	 * object and its getters.
	 */
	public DeviceInfo(byte[] issuerName, byte[] deviceName, byte[] deviceSerial, int deviceVersion,
			int standardVersion, int[] asymAlgAbility, int symAlgAbility, int hashAlgAbility, int bufferSize) {
		super();
		this.issuerName = issuerName;
		this.deviceName = deviceName;
		this.deviceSerial = deviceSerial;
		this.deviceVersion = deviceVersion;
		this.standardVersion = standardVersion;
		this.asymAlgAbility = asymAlgAbility;
		this.symAlgAbility = symAlgAbility;
		this.hashAlgAbility = hashAlgAbility;
		this.bufferSize = bufferSize;
	}

	public byte[] getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(byte[] issuerName) {
		this.issuerName = issuerName;
	}

	public byte[] getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(byte[] deviceName) {
		this.deviceName = deviceName;
	}

	public byte[] getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(byte[] deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public int getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(int deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public int getStandardVersion() {
		return standardVersion;
	}

	public void setStandardVersion(int standardVersion) {
		this.standardVersion = standardVersion;
	}

	public int[] getAsymAlgAbility() {
		return asymAlgAbility;
	}

	public void setAsymAlgAbility(int[] asymAlgAbility) {
		this.asymAlgAbility = asymAlgAbility;
	}

	public int getSymAlgAbility() {
		return symAlgAbility;
	}

	public void setSymAlgAbility(int symAlgAbility) {
		this.symAlgAbility = symAlgAbility;
	}

	public int getHashAlgAbility() {
		return hashAlgAbility;
	}

	public void setHashAlgAbility(int hashAlgAbility) {
		this.hashAlgAbility = hashAlgAbility;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	@Override
	public String toString() {
		String format = "DeviceInfo:";
		format += "\n\t IsserName      : %s";
		format += "\n\t DeviceName     : %s";
		format += "\n\t DeviceSerial   : %s";
		format += "\n\t DeviceVersion  : %X";
		format += "\n\t StandardVersion: %X";
		format += "\n\t AsymAlgAbility : %X, %X";
		format += "\n\t SymAlgAbility  : %X";
		format += "\n\t HashAlgAbility : %X";
		format += "\n\t BufferSize     : %d bytes";
		// Byte arrays become text through the platform default charset, so unused zero bytes in a
		// fixed-size field appear as NUL characters. Versions and masks print in hex, so a
		// deviceVersion of 256 prints as 100, while bufferSize prints in decimal.
		return String.format(format, 
				new String(this.issuerName), 
				new String(this.deviceName),
				new String(this.deviceSerial),
				this.deviceVersion,
				this.standardVersion,
				this.asymAlgAbility[0],
				this.asymAlgAbility[1],
				this.symAlgAbility,
				this.hashAlgAbility,
				this.bufferSize
				);
	}
	
	
}
