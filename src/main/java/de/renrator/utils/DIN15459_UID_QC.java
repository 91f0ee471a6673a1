/*
 * Specializes a QC UID by splitting its company data into a four-character company id and the rest
 * as product info.
 */
package de.renrator.utils;

public class DIN15459_UID_QC extends DIN15459_UID
{
	String companyId;

	String companyProductInfo;
	
	/**
	 * Holds the bytes here because the parent's byte field is private and stays null for this
	 * class; getUidBytes is overridden to return it.
	 */
	byte[] uidBytes2 = null;
	
	public DIN15459_UID_QC()
	{
		companyId = "";
		companyProductInfo = "";
	}
	
	public DIN15459_UID_QC(final DIN15459_UID _uid)
	{
		if(!"QC".equals(_uid.getIssuingAgencyCode()))
		{
			throw new IllegalArgumentException("Issuing Agency MUST be \"QC\"");
		}
		else
		{
			// At least four characters are needed; exactly four leaves product info empty. The
			// data identifier is not checked here.
			if(_uid.getCompanyData().length() < 4)
			{
				throw new IllegalArgumentException("CompanyID length must be 4 for Euro Data Council CIDs");
			}
			else
			{
				dataIdentifier = _uid.getDataIdentifier();
				issuingAgencyCode = _uid.getIssuingAgencyCode();
				companyData = _uid.getCompanyData();
				companyId = _uid.getCompanyData().substring(0, 4);
				companyProductInfo = _uid.getCompanyData().substring(4);
				uidBytes2 = _uid.getUidBytes();
			}
		}
	}
	
	public DIN15459_UID_QC(final byte[] _uid6bitBytes)
	{
		this(new DIN15459_UID(_uid6bitBytes));
	}
	
	public DIN15459_UID_QC(final String _uid)
	{
		this(new DIN15459_UID(_uid));
	}

	public String getCompanyId()
	{
		return companyId;
	}

	public String getCompanyProductInfo()
	{
		return companyProductInfo;
	}

	@Override
	public byte[] getUidBytes()
	{
		return uidBytes2;
	}
	
	@Override
	public boolean getIsMssUid()
	{
		if(dataIdentifier.compareTo("25S") == 0)
		{
			if(issuingAgencyCode.compareTo("QC") == 0)
			{
				// Compares the four-character company id exactly, which for QC data matches the
				// parent's prefix test.
				if(companyId.compareTo("MICS") == 0)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public String getUidString()
	{
		return dataIdentifier + issuingAgencyCode + companyId + companyProductInfo;
	}

	public DIN15459_UID_QCMICS getMssUid()
	{
		if(getIsMssUid())
		{
			return new DIN15459_UID_QCMICS(this);
		}
		return null;
	}
}
