/*
 * Splits a UID string into a data identifier, an issuing agency code and company data, and also
 * keeps a 6-bit encoded byte form; the QC checks test those parts.
 */
package de.renrator.utils;

import de.renrator.InternalDev;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DIN15459_UID
{
	String dataIdentifier;
	
	String issuingAgencyCode;
	
	String companyData;
	
	private byte[] uidBytes = null;
	
	/**
	 * Leaves the parts empty; subclass constructors rely on this implicit super call before
	 * filling the fields.
	 */
	DIN15459_UID()
	{
		dataIdentifier = "";
		issuingAgencyCode = "";
		companyData = "";
	}
	
	public DIN15459_UID(final byte[] _uid6bitBytes)
	{
		// Decodes the 6-bit bytes from offset 0 and parses the text; the given bytes then replace
		// the re-encoded ones.
		this(HelperFunctions.from6bitASCII_ToASCII(_uid6bitBytes, 0));
		uidBytes = _uid6bitBytes;
	}
	
	public DIN15459_UID(final String _uid)
	{
		String uidData = _uid;
		// Matches up to three digits and a capital letter after a word boundary, e.g. "25S" in
		// "25SQCMICS1234"; without a match the three parts stay null.
		Matcher m = Pattern.compile("\\b\\d{0,3}[A-Z]").matcher(_uid);
		if(m.find())
		{
			dataIdentifier = m.group();
			uidData = _uid.substring(dataIdentifier.length());
			// The agency code length follows its first character: a digit or up to 'J' gives one,
			// 'K' three, 'L'–'U' two, and later letters three. A remainder too short for that
			// throws; "QCMICS1234" gives "QC" and "MICS1234".
			if(uidData.isEmpty() || uidData.charAt(0) < '0'
					|| (uidData.charAt(0) > 'J' && uidData.length() < ((uidData.charAt(0) >= 'L' && uidData.charAt(0) <= 'U') ? 2 : 3)))
			{
				throw new IllegalArgumentException("IAC not supported");
			}
			else
			{
				if(uidData.charAt(0) <= '9')
				{
					issuingAgencyCode = uidData.substring(0, 1);
					companyData = uidData.substring(1);
				}
				else
				{
					if(uidData.charAt(0) <= 'J')
					{
						issuingAgencyCode = uidData.substring(0, 1);
						companyData = uidData.substring(1);
					}
					else
					{
						if(uidData.charAt(0) <= 'K')
						{
							issuingAgencyCode = uidData.substring(0, 3);
							companyData = uidData.substring(3);
						}
						else
						{
							if(uidData.charAt(0) <= 'U')
							{
								issuingAgencyCode = uidData.substring(0, 2);
								companyData = uidData.substring(2);
							}
							else
							{
								issuingAgencyCode = uidData.substring(0, 3);
								companyData = uidData.substring(3);
							}
						}
					}
				}
			}
		}
		try
		{
			// An encoding failure is only logged, leaving the bytes null.
			uidBytes = HelperFunctions.fromASCII_To6bitASCII(_uid).getArray();		
		}
		catch (Exception ex)
		{
			InternalDev.devLog(ex);
		}
	}
	
	public String getDataIdentifier()
	{
		return dataIdentifier;
	}

	public String getIssuingAgencyCode()
	{
		return issuingAgencyCode;
	}

	public String getCompanyData()
	{
		return companyData;
	}
	
	public byte[] getUidBytes()
	{
		return uidBytes;
	}
	
	public boolean getIsQcUid()
	{
		if("25S".equals(dataIdentifier))
		{
			if(issuingAgencyCode.compareTo("QC") == 0)
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean getIsMssUid()
	{
		if("25S".equals(dataIdentifier))
		{
			if(issuingAgencyCode.compareTo("QC") == 0)
			{
				if(companyData.startsWith("MICS"))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public String getUidString()
	{
		return dataIdentifier + issuingAgencyCode + companyData;
	}
	
	public DIN15459_UID_QC getQcUid()
	{
		if(getIsQcUid())
		{
			return new DIN15459_UID_QC(this);
		}
		return null;
	}
}
