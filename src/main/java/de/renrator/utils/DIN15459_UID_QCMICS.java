/*
 * Splits a 25S QC UID with company ID MICS into product group, product code, optional product
 * version and serial number. The constructor that takes a QC UID does the work; the byte and
 * string constructors build a QC UID first and delegate to it. The group letter decides whether a
 * version char is present. For the other groups, product code 'B' also requires a CRC check on the
 * serial number.
 */
package de.renrator.utils;

public class DIN15459_UID_QCMICS extends DIN15459_UID_QC {
    private final char productGroup;
    private final char productCode;
    private final char productVersion;
    private final String serialNumber;

    public DIN15459_UID_QCMICS(DIN15459_UID_QC _uidQC) {
        if(_uidQC.getDataIdentifier().compareTo("25S") != 0) //only 25S is supported
            throw new IllegalArgumentException("DataIdentifier MUST be \"25S\"");
        if(_uidQC.getCompanyId().compareTo("MICS") != 0) //MICS CID
            throw new IllegalArgumentException("CompanyID MUST be \"MICS\". Use \"DIN15459_UID\" class instead");

        dataIdentifier = _uidQC.getDataIdentifier();
        issuingAgencyCode = _uidQC.getIssuingAgencyCode();
        companyData = _uidQC.getCompanyData();
        companyId = _uidQC.getCompanyData().substring(0,4);
        companyProductInfo = _uidQC.getCompanyData().substring(4);
        uidBytes2 = _uidQC.getUidBytes();
        // companyProductInfo needs at least two chars, or three for groups that carry a version;
        // shorter text makes charAt throw.
        productGroup = _uidQC.getCompanyProductInfo().charAt(0);
        productCode = _uidQC.getCompanyProductInfo().charAt(1);

        // Example: "HA1SN42" gives group H, code A, version 1 and serial "SN42", while "CA123"
        // gives version ' ' and serial "123".
        switch(productGroup) {
            //these product groups carry a product version char
            case 'H':
            case 'K':
            case 'L':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'U':
            case 'X':
                productVersion = _uidQC.getCompanyProductInfo().charAt(2);
                serialNumber = _uidQC.getCompanyProductInfo().substring(3);
                break;
            default:
                // A space here means there is no version, and it makes getUidString leave that
                // field out.
                productVersion = ' ';
                serialNumber = _uidQC.getCompanyProductInfo().substring(2);

                // For code B, the serial must have at least 10 chars. Its first four chars must
                // equal the CRC-16 hex string, with spaces removed, computed over the rest with
                // start value 0xFFFF and 0xB0C1. Example: for "1234ABCDEF", the CRC of "ABCDEF" is
                // compared with "1234".
                switch(productCode) {
                    case 'B':
                        //get CRC
                        if(serialNumber.length() < 10)
                            throw new IllegalArgumentException("Not enough SerialNumber chars!");
                        else{
                            String crcExpString = HelperFunctions.bytesToHexStr(HelperFunctions.getCrc16(0xFFFF, 0xB0C1, serialNumber.substring(4).getBytes(), false)).replace(" ", "");
                            if(crcExpString.compareTo(serialNumber.substring(0,4)) != 0)
                                throw new IllegalArgumentException("Something is wrong with the SerialNumber");
                        }
                        break;
                }
                break;
        }
    }

    /**
	 * Create a UID class from 6-bit-ASCII bytes
	 * @param _uid6bitBytes UID as 6-bit-ASCII bytes
	 */
    public DIN15459_UID_QCMICS(byte[] _uid6bitBytes) {
        this(new DIN15459_UID_QC(_uid6bitBytes));
    }

    /**
	 * Create UID class from a String<br>
	 * @param _uid UID as String
	 */
    public DIN15459_UID_QCMICS(String _uid) {
        this(new DIN15459_UID_QC(_uid));
    }

    /**
     * @return the productGroup
     */
    public char getProductGroup() {
        return productGroup;
    }

    /**
     * @return the productCode
     */
    public char getProductCode() {
        return productCode;
    }

    /**
     * @return the productVersion
     */
    public char getProductVersion() {
        return productVersion;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUidString() {
        // Example: group H, code A, version 1 and serial "SN42" give "25SQCMICS H A 1 SN42".
        if(productVersion != ' ')
            return "25SQCMICS " + productGroup + " " + productCode + " " + productVersion + " " + serialNumber;
        else
            return "25SQCMICS " + productGroup + " " + productCode + " " + serialNumber;
    }

}
