/*
 * Converts between raw EPC bytes and GIAI tag URIs in both directions for two headers, 0x34
 * (giai-96) and 0x38 (giai-202); any other header or URI prefix throws
 * UnsupportedOperationException. Decoding expands the bytes into a string of '0' and '1'
 * characters and slices it into header, filter, partition, company and asset fields. Encoding
 * builds such a string field by field and packs it into bytes with fromBinaryString. In both
 * directions the partition value fixes the bit width of the company number through the same
 * partition-to-width table. The class holds no state.
 */
package de.renrator.utils;

import de.renrator.exceptions.WrongParameterException;

import java.net.URI;
import java.net.URISyntaxException;

public class GS1EpcFunctions {
    /**
     * Null input throws WrongParameterException, and an empty array throws
     * ArrayIndexOutOfBoundsException when the header is read. Fields are sliced from bit 14
     * onward, after the 8-bit header, the 3-bit filter and the 3-bit partition.
     */
    public static URI getEpcTagURI(byte[] _epcBytes) throws WrongParameterException, URISyntaxException {
        if (_epcBytes == null)
            throw new WrongParameterException("_epcBytes");

        switch (_epcBytes[0]) {
            case 0x34:
                // GIAI 96, assume filter and partition always recognized
                int filter = (_epcBytes[1] & 0xE0) >> 5;
                int partition = (_epcBytes[1] & 0x1C) >> 2;
                int charsGlobalArea = 0;
                switch (partition) {
                    case 0: charsGlobalArea = 40; break;
                    case 1: charsGlobalArea = 37; break;
                    case 2: charsGlobalArea = 34; break;
                    case 3: charsGlobalArea = 30 ; break;
                    case 4: charsGlobalArea = 27; break;
                    case 5: charsGlobalArea = 24; break;
                    case 6: charsGlobalArea = 20; break;
                    case 7: break;
                    }

                StringBuilder binaryString = new StringBuilder();
                for (byte b : _epcBytes) {
                    // Masking with 0xFF stops a negative byte from producing 32 sign-extended
                    // bits, and the loop left-pads to exactly 8 characters, so 0x05 becomes
                    // 00000101.
                    StringBuilder s = new StringBuilder(Integer.toBinaryString(b & 0xFF));
                    while (s.length() < 8) s.insert(0, "0");
                    binaryString.append(s);
                    }
                StringBuilder epcGlobalString = new StringBuilder(binaryString.substring(14));

                // Partition 7 leaves the width at 0, so the company slice is empty and
                // Long.parseLong throws NumberFormatException. The asset takes every remaining
                // bit: for a 12-byte EPC that is 82 minus the company width, e.g. 58 bits when the
                // width is 24.
                long globalArea = Long.parseLong(epcGlobalString.substring(0, charsGlobalArea), 2);
                long assetID = Long.parseLong(epcGlobalString.substring(charsGlobalArea), 2);

                // The company prefix keeps its 12 - partition digits, leading zeros included.
                return new URI("urn:epc:tag:giai-96:" + filter + "." + String.format("%0" + (12 - partition) + "d", globalArea) + "." + assetID);

            case 0x38:
                // GIAI 202, assume filter and partition always recognized
                int filter202 = (_epcBytes[1] & 0xE0) >> 5;
                int partition202 = (_epcBytes[1] & 0x1C) >> 2;
                int charsGlobalArea202 = 0;
                switch (partition202) {
                    case 0: charsGlobalArea202 = 40; break;
                    case 1: charsGlobalArea202 = 37; break;
                    case 2: charsGlobalArea202 = 34; break;
                    case 3: charsGlobalArea202 = 30 ; break;
                    case 4: charsGlobalArea202 = 27; break;
                    case 5: charsGlobalArea202 = 24; break;
                    case 6: charsGlobalArea202 = 20; break;
                    case 7: break;
                    }

                StringBuilder binaryString202 = new StringBuilder();
                for (byte b : _epcBytes) {
                    StringBuilder s = new StringBuilder(Integer.toBinaryString(b & 0xFF));
                    while (s.length() < 8) s.insert(0, "0");
                    binaryString202.append(s);
                }

                StringBuilder epcGlobalString202 = new StringBuilder(binaryString202.toString().substring(14));

                long globalArea202 = Long.parseLong(epcGlobalString202.substring(0, charsGlobalArea202), 2);
                // Every bit after the company number is read from the front as 7-bit characters.
                StringBuilder theTag = new StringBuilder(epcGlobalString202.substring(charsGlobalArea202));

                // assetID in this case!
                StringBuilder assetID202 = new StringBuilder();
                // The asset ends at the first 7-bit value of 0: the padding after a shorter asset.
                while (theTag.length() >= 7 && Integer.parseInt(theTag.substring(0, 7), 2) != 0) {
                    // Each 7-bit group is one character, so 1000001 gives 65, 'A'. The characters
                    // ", <, > and % are written as a percent sign and two uppercase hex digits, so
                    // '"' becomes %22. Leftover bits that do not fill a whole group are ignored.
                    char assetChar = (char) Integer.parseInt("0" + theTag.substring(0, 7), 2);
                    if ("\"<>%".indexOf(assetChar) >= 0)
                        assetID202.append(String.format("%%%02X", (int) assetChar));
                    else
                        assetID202.append(assetChar);
                    theTag = new StringBuilder(theTag.substring(7));
                    }

                // The company number is zero-padded to 12 minus partition digits. Any asset
                // character the URI parser rejects, such as a space, makes this constructor throw
                // URISyntaxException.
                return new URI("urn:epc:tag:giai-202:" + filter202 + "." + String.format("%0" + (12 - partition202) + "d", globalArea202) + "." + assetID202);

            default:
                throw new UnsupportedOperationException();
                }
        }

    /**
     * Parses a URI of the form urn:epc:tag, then the scheme, then filter.company.asset, and
     * returns 12 bytes for giai-96 or 26 bytes for giai-202. A null URI throws
     * WrongParameterException, and any other prefix throws UnsupportedOperationException. Example:
     * urn:epc:tag:giai-96:1.0614141.12345 splits into scheme giai-96 and body 1.0614141.12345.
     */
    public static byte[] getEpcBytes(URI _gs1Uri) throws Exception {
        if(_gs1Uri == null)
            throw new WrongParameterException("_gs1Uri");

        String gs1UriStr = _gs1Uri.toString();
        if(gs1UriStr.startsWith("urn:epc:tag:")) {
            String[] gs1Params = gs1UriStr.substring(12).split(":");
            if(gs1Params.length > 1) {
                // Percent escapes are undone in this order with %25 last, so %2522 becomes the
                // text %22 rather than a quote. Only the uppercase hex forms listed are
                // recognised, and the decoding runs on the whole body, company digits included.
                gs1Params[1] = gs1Params[1].replace("%22", "\"")
                        .replace("%26", "&")
                        .replace("%2F", "/")
                        .replace("%3C", "<")
                        .replace("%3E", ">")
                        .replace("%3F", "?")
                        .replace("%25", "%");

                int filter = 0;
                int companyLength = 0;
                long gs1CompanyPrefix = 0;
                long gs1AssetId = 0;
                StringBuilder gs1TagBinaryStream = new StringBuilder();

                switch (gs1Params[0]) {
                    case "giai-96": {
                        String[] gs1Area = gs1Params[1].split("\\.");
                        if (gs1Area.length > 2) {
                            filter = Integer.parseInt(gs1Area[0]);
                            // Leading zeros are stripped from the asset before the length limit is
                            // checked, keeping at least one digit, so 007 becomes 7 and 0 stays 0.
                            while(gs1Area[2].length() > 1 && gs1Area[2].startsWith("0"))
                                gs1Area[2] = gs1Area[2].substring(1);

                            if (gs1Area[1].length() > 12)
                                throw new WrongParameterException("_gs1Uri: GIAI-96 company length not supported");

                            // Company digits plus asset digits may not exceed 25.
                            if (gs1Area[2].length() > 25 - gs1Area[1].length())
                                throw new WrongParameterException("_gs1Uri: GIAI-96 company and asset length not compatible");

                            // The partition is 12 minus the number of company digits, so 7 digits
                            // give partition 5 and a 24-bit company field. One to five digits give
                            // a partition with no width here, and the 96-bit check below then
                            // always throws; with no digits at all, parseLong throws first.
                            companyLength = 12 - gs1Area[1].length();
                            int charsGlobalArea = 0;
                            switch (companyLength) {
                                case 0: charsGlobalArea = 40; break;
                                case 1: charsGlobalArea = 37; break;
                                case 2: charsGlobalArea = 34; break;
                                case 3: charsGlobalArea = 30 ; break;
                                case 4: charsGlobalArea = 27; break;
                                case 5: charsGlobalArea = 24; break;
                                case 6: charsGlobalArea = 20; break;
                                case 7: break;
                                }

                            gs1CompanyPrefix = Long.parseLong(gs1Area[1]);
                            gs1AssetId = Long.parseLong(gs1Area[2]);

                            // Header
                            gs1TagBinaryStream.append("00110100");

                            // Filter
                            StringBuilder filterString = new StringBuilder(Integer.toBinaryString(filter));
                            // The filter is left-padded to 3 bits; a value above 7 yields more
                            // bits, which the 96-bit check catches.
                            while (filterString.length() < 3)
                                filterString.insert(0, "0");
                            gs1TagBinaryStream.append(filterString.toString());

                            // Partition
                            StringBuilder partitionString = new StringBuilder(Integer.toBinaryString(companyLength));
                            while (partitionString.length() < 3)
                                partitionString.insert(0, "0");
                            gs1TagBinaryStream.append(partitionString.toString());

                            // EPC Manager
                            StringBuilder epcManagerString = new StringBuilder(Long.toBinaryString(gs1CompanyPrefix));
                            while (epcManagerString.length() < charsGlobalArea)
                                epcManagerString.insert(0, "0");
                            gs1TagBinaryStream.append(epcManagerString.toString());

                            // GS1 Serial
                            StringBuilder gs1SerialString = new StringBuilder(Long.toBinaryString(gs1AssetId));
                            // The asset fills the rest of the 96 bits, which is 82 minus the
                            // company width: 58 bits for a 24-bit company.
                            while (gs1SerialString.length() < 82 - charsGlobalArea)
                                gs1SerialString.insert(0, "0");
                            gs1TagBinaryStream.append(gs1SerialString.toString());

                            // Any field wider than its slot, such as a filter above 7 or a company
                            // or asset number too large for its width, makes the string longer
                            // than 96 bits and ends here.
                            if (gs1TagBinaryStream.length() != 96)
                                    throw new Exception("There was an error in the function call (!= 96 bits!)");
                            }
                        else
                            throw new WrongParameterException("_gs1Uri: GIAI-96 not enough parts");
                        break;
                        } // GIAI-96

                    case "giai-202": {
                        String[] gs1Area = gs1Params[1].split("\\.");
                        if (gs1Area.length > 2) {
                            filter = Integer.parseInt(gs1Area[0]);
                            // Here the asset is text, so its leading zeros are kept; company
                            // digits plus asset characters may not exceed 30.
                            if (gs1Area[1].length() > 12)
                                throw new WrongParameterException("_gs1Uri: GIAI-202 company length not supported");

                            if (gs1Area[2].length() > 30 - gs1Area[1].length())
                                throw new WrongParameterException("_gs1Uri: GIAI-202 company and asset length not compatible");

                            // Uses the same partition table as giai-96, but no final length check
                            // follows, so field widths are not verified on this path.
                            companyLength = 12 - gs1Area[1].length();
                            int charsGlobalArea = 0;
                            switch (companyLength) {
                                case 0: charsGlobalArea = 40; break;
                                case 1: charsGlobalArea = 37; break;
                                case 2: charsGlobalArea = 34; break;
                                case 3: charsGlobalArea = 30 ; break;
                                case 4: charsGlobalArea = 27; break;
                                case 5: charsGlobalArea = 24; break;
                                case 6: charsGlobalArea = 20; break;
                                case 7: break;
                            }
                            gs1CompanyPrefix = Long.parseLong(gs1Area[1]);
                            String assetId = gs1Area[2];

                            // Header
                            gs1TagBinaryStream.append("00111000");

                            // Filter
                            StringBuilder filterString = new StringBuilder(Integer.toBinaryString(filter));
                            while (filterString.length() < 3)
                                filterString.insert(0, "0");
                            gs1TagBinaryStream.append(filterString);

                            // Partition
                            StringBuilder partitionString = new StringBuilder(Integer.toBinaryString(companyLength));
                            while (partitionString.length() < 3)
                                partitionString.insert(0, "0");
                            gs1TagBinaryStream.append(partitionString);

                            // EPC Manager
                            StringBuilder epcManagerString = new StringBuilder(Long.toBinaryString(gs1CompanyPrefix));
                            while (epcManagerString.length() < charsGlobalArea)
                                epcManagerString.insert(0, "0");
                            gs1TagBinaryStream.append(epcManagerString);

                            // GS1 Asset ID
                            for (int i = 0; i < assetId.length(); ++i) {
                                // Each character keeps only its low 7 bits: a code above 127 loses
                                // its high bits (0xE9 becomes 0x69, 'i'), and shorter codes are
                                // left-padded to 7 bits.
                                StringBuilder assetString = new StringBuilder(Integer.toBinaryString(assetId.charAt(i)));
                                while (assetString.length() > 7)
                                    assetString.deleteCharAt(0);
                                while (assetString.length() < 7)
                                    assetString.insert(0, "0");
                                gs1TagBinaryStream.append(assetString);
                                }

                            // fill up with null-bits to 13 words
                            while (gs1TagBinaryStream.length() < 208)
                                gs1TagBinaryStream.append("0");
                            }
                        else
                            throw new WrongParameterException("_gs1Uri: GIAI-202 not enough parts");
                        break;
                        }
                    default:
                        throw new UnsupportedOperationException();
                    } // switch

                // Packs the bit string into bytes: 96 bits give 12 bytes and 208 bits give 26.
                return fromBinaryString(gs1TagBinaryStream.toString());
                }
            else
                throw new WrongParameterException("_gs1Uri");
            }
        else
            throw new UnsupportedOperationException();
        }

    /**
     * Reads successive 8-character slices, each starting at i<<3 (that is, i*8), as base-2 numbers
     * and casts each to a byte, so 00110100 gives 0x34 and 11111111 gives -1. A trailing remainder
     * shorter than 8 bits is dropped.
     */
    private static byte[] fromBinaryString(String binaryString) {
        byte[] result = new byte[binaryString.length() / 8];
        for (int i = 0; i < result.length; i++) {
            String byteString =  binaryString.substring(i<<3, (i<<3) + 8);
            result[i] = (byte)Integer.parseInt(byteString, 2);
            }
        return result;
        }
}
