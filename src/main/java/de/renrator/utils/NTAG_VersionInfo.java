package de.renrator.utils;

/**
 * This class holds the information from an NTAG_GetVersion command
 * 
 */
public class NTAG_VersionInfo
{
	private final byte vendorID;

	private final byte productType;

	private final byte productSubType;

	private final byte productVersionMajor;

	private final byte productVersionMinor;

	private final byte storageSize;

	private final byte protType;

	/**
	 * Byte 0 is not stored; bytes 1 to 7 are read, so fewer than 8 bytes throw. SAK-based tag
	 * typing uses productSubType and storageSize.
	 */
	public NTAG_VersionInfo(final byte[] _NTAG_getVersionBytes)
	{
		this.vendorID = _NTAG_getVersionBytes[1];
		this.productType = _NTAG_getVersionBytes[2];
		this.productSubType = _NTAG_getVersionBytes[3];
		this.productVersionMajor = _NTAG_getVersionBytes[4];
		this.productVersionMinor = _NTAG_getVersionBytes[5];
		this.storageSize = _NTAG_getVersionBytes[6];
		this.protType = _NTAG_getVersionBytes[7];
	}

	/**
	 * @return the vendorID
	 */
	public byte getVendorID()
	{
		return this.vendorID;
	}

	/**
	 * @return the productType
	 */
	public byte getProductType()
	{
		return this.productType;
	}

	/**
	 * @return the productSubType
	 */
	public byte getProductSubType()
	{
		return this.productSubType;
	}

	/**
	 * @return the productVersionMajor
	 */
	public byte getProductVersionMajor()
	{
		return this.productVersionMajor;
	}

	/**
	 * @return the productVersionMinor
	 */
	public byte getProductVersionMinor()
	{
		return this.productVersionMinor;
	}

	/**
	 * @return the storageSize
	 */
	public byte getStorageSize()
	{
		return this.storageSize;
	}

	/**
	 * @return the protType
	 */
	public byte getProtType()
	{
		return this.protType;
	}

}
