package de.renrator.utils;

import de.renrator.InternalDev;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * This Class contains an UID with additional information split into 3 parts
 * to get parts such as the CompanyId or the Producttype use the QC or MSS class instead.
 */
public class DIN15459_UID {
	String dataIdentifier;
	String issuingAgencyCode;
	String companyData;

	private byte[] uidBytes = null;
	/**
	 * Used by subclasses, which fill the fields themselves. All three parts start as empty
	 * strings.
	 */
	DIN15459_UID(){
		dataIdentifier = "";
		issuingAgencyCode = "";
		companyData = "";
	}
	/**
	 * Create a UID class from 6-bit-ASCII bytes
	 * @param _uid6bitBytes UID as 6-bit-ASCII bytes
	 */
	public DIN15459_UID(byte[] _uid6bitBytes) {
		// Decodes the 6-bit bytes to text for parsing, but keeps the bytes as given instead of
		// re-encoding the text.
		this(HelperFunctions.from6bitASCII_ToASCII(_uid6bitBytes,0));
		uidBytes = _uid6bitBytes;
	}
	
	/**
	 * Create UID class from a String <br>
	 * @param _uid UID as String
	 */
	public DIN15459_UID(String _uid) {

		//data identifier: up to three digits followed by an uppercase letter
		Pattern pattern = Pattern.compile("\\b\\d{0,3}[A-Z]");
		// If nothing matches, the three parts stay null and only uidBytes is set.
		Matcher matcher = pattern.matcher(_uid);
		if(matcher.find()) {
			dataIdentifier = matcher.group();
			// A digit or a char up to 'J' takes 1 char, 'K' takes 3, 'L' to 'U' take 2, and
			// anything higher takes 3. Chars below '0' are rejected. Example: "25SQCMICS..." gives
			// "25S", "QC" and "MICS...".
			String tmp = _uid.substring(dataIdentifier.length());

			//length of the issuing agency code depends on its first char
			if(tmp.charAt(0) < '0')
				throw new IllegalArgumentException("IAC not supported");
			else if(tmp.charAt(0) <= '9') {
				issuingAgencyCode = tmp.substring(0,1);
				companyData = tmp.substring(1);
			}
			else if(tmp.charAt(0) <= 'J') {
				issuingAgencyCode = tmp.substring(0,1);
				companyData = tmp.substring(1);
			}
			else if(tmp.charAt(0) <= 'K') {
				issuingAgencyCode = tmp.substring(0,3);
				companyData = tmp.substring(3);
			}
			else if(tmp.charAt(0) <= 'U') {
				issuingAgencyCode = tmp.substring(0,2);
				companyData = tmp.substring(2);
			}
			else {
				issuingAgencyCode = tmp.substring(0,3);
				companyData = tmp.substring(3);
			}

		}

		// A failed 6-bit encoding is only logged, and uidBytes then stays null.
		try {
			uidBytes = HelperFunctions.fromASCII_To6bitASCII(_uid).getArray();
		}catch(Exception e) {
			InternalDev.devLog(e);
		}
	}

	/**
	 * @return the dataIdentifier
	 */
	public String getDataIdentifier() {
		return dataIdentifier;
	}
	
	/**
	 * @return the issuingAgencyCode
	 */
	public String getIssuingAgencyCode() {
		return issuingAgencyCode;
	}
	
	/**
	 * @return the companyData
	 */
	public String getCompanyData() {
		return companyData;
	}

	/**
	 * UID 6-bit-ASCII as bytes
	 * @return the uidBytes
	 */
	public byte[] getUidBytes() {
		return uidBytes;
	}

	/**
	 * check if UID has data identifier "25S" and issuing agency code "QC"
	 * @return true if UID is a QC UID
	 */
	public boolean getIsQcUid(){
		// Both parts must match exactly; any company data qualifies.
		if((dataIdentifier.compareTo("25S") == 0) && (issuingAgencyCode.compareTo("QC") == 0))
			return true;
		else
			return false;
	}

	/**
	 * check if UID is a QC UID and the CompanyData starts with "MICS"
	 * @return true if UID is a QC UID with MICS company data
	 */
	public boolean getIsMssUid(){
		if((dataIdentifier.compareTo("25S") == 0) && (issuingAgencyCode.compareTo("QC") == 0) && (companyData.startsWith("MICS")))
			return true;
		else
			return false;
	}

	/**
	 * combined UID String format for dataIdentifier, issuingAgencyCode and companyData
	 * @return UID as String
	 */
	public String getUidString() {
		return dataIdentifier + issuingAgencyCode + companyData;
	}

	/**
	 * Returns null instead of throwing when the UID is not a QC UID.
	 */
	public DIN15459_UID_QC getQcUid(){
		if(getIsQcUid())
			return new DIN15459_UID_QC(this);
		else
			return null;
	}
}
