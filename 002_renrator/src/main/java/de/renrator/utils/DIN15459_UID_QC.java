package de.renrator.utils;

/***
 * This Class contains parts of the UID as defined in the DIN15459 standard
 * These parts are: CompanyId and the company product info
 */
public class DIN15459_UID_QC extends DIN15459_UID{
	String companyId;
	String companyProductInfo;
	private byte[] sourceBytes = null;

	public DIN15459_UID_QC() {
		super();
		companyId = "";
		companyProductInfo = "";
	}

	/**
	 * Requires IAC "QC" and at least 4 company data chars; the data identifier is not checked
	 * here. The first 4 chars become the company ID and the rest the product info, which may be
	 * empty.
	 */
	public DIN15459_UID_QC(DIN15459_UID _uid){
		if(_uid.getIssuingAgencyCode().compareTo("QC") != 0) //must be QC for DIN15459
			throw new IllegalArgumentException("Issuing Agency MUST be \"QC\"");
		if(_uid.getCompanyData().length() < 4) //companyId has 4 chars for Euro Data Council CIDs
			throw new IllegalArgumentException("CompanyID length must be 4 for Euro Data Council CIDs");

		dataIdentifier = _uid.getDataIdentifier();
		issuingAgencyCode = _uid.getIssuingAgencyCode();
		companyData = _uid.getCompanyData();
		companyId = _uid.getCompanyData().substring(0,4);
		companyProductInfo = _uid.getCompanyData().substring(4);
	}

	/**
	 * Create a UID class from 6-bit-ASCII bytes
	 * @param _uid6bitBytes UID as 6-bit-ASCII bytes
	 */
	public DIN15459_UID_QC(byte[] _uid6bitBytes) {
		this(new DIN15459_UID(_uid6bitBytes));
	}

	/**
	 * Create UID class from a String<br>
	 * @param _uid UID as String
	 */
	public DIN15459_UID_QC(String _uid) {
		this(new DIN15459_UID(_uid));
	}

	/**
	 * first 4 chars of the company data, specifying the company
	 * @return the companyId
	 */
	public String getCompanyId() {
		return companyId;
	}

	/**
	 * chars following the company id
	 * @return the companyProductInfo
	 */
	public String getCompanyProductInfo() {
		return companyProductInfo;
	}

	/**
	 * Always null for this class and its subclasses, even when built from 6-bit bytes.
	 */
	public byte[] getUidBytes() {
		return null;
	}

	/**
	 * check if uid contains the mics company id
	 * @return true if uid contains mics company id
	 */
	public boolean getIsMssUid(){
		// Gives the same result as the base class check, since companyId is the first 4 company
		// data chars.
		if((dataIdentifier.compareTo("25S") == 0) && (issuingAgencyCode.compareTo("QC") == 0) && (companyId.compareTo("MICS") == 0))
			return true;
		else
			return false;
	}

	/**
	 * get uid string formated for the parameters only present in the DIN15459_UID_QC class
	 * @return UID as String
	 */
	public String getUidString() {
		// Gives the same text as the base class, since company ID plus product info equals the
		// company data.
		return dataIdentifier + issuingAgencyCode + companyId + companyProductInfo;
	}

	/**
	 * Returns null instead of throwing when the company ID is not MICS.
	 */
	public DIN15459_UID_QCMICS getMssUid(){
		if(getIsMssUid())
			return new DIN15459_UID_QCMICS(this);
		else
			return null;
	}

}
