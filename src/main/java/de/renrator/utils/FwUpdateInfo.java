/*
 * Reads an XML firmware description from bytes or a stream. It keeps the MD5 text, the hardware
 * and firmware id bytes, the description and the Base64 firmware payload, and fails construction
 * unless the MD5 of the decoded payload matches the stored value. Both constructors follow the
 * same path: parseStream builds the DOM, parseDocument fills the fields, and verifyMd5 decodes and
 * hashes. Fields are written only during construction, so an instance does not change afterwards.
 * Parallel switch tables keyed by hardware config and index drive getFwBytes, which cuts the
 * decoded image to a set length, and checkCompatibilityWith, which reads and tests a marker window
 * from the decoded image.
 */
package de.renrator.utils;

import android.util.Base64;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FwUpdateInfo {
    private String md5;                                                                             // information from RFF file
    private String description;
    /**
     * Config and index arrive as decimal text and are cast to byte, so "169" becomes (byte)0xA9
     * and matches the case labels below; together the two values pick the rows of the length and
     * marker tables.
     */
    private byte hwConfig;
    private byte hwIndex;
    private byte fwConfig;
    private byte fwIndex;
    private byte fwBuild;
    /**
     * Holds the Base64 text as read from the document; decodeFwData decodes it again on every
     * call, and no decoded copy is kept.
     */
    private String fwData;

    /**
     * Parses the given bytes as the whole document. Any exception inside the try reaches the
     * caller as one MssException with the decoding message, including a missing element, a bad
     * number, bad Base64 and the MD5 mismatch thrown just below.
     */
    public FwUpdateInfo(byte[] _rffContentBytes) throws MssException {
        try {
            parseStream(new ByteArrayInputStream(_rffContentBytes));

            if (!verifyMd5())
                throw new MssException("MD5 check failed");
            }
        catch (Exception e) {
            throw new MssException("Exception decoding RFF contents");
            }
        }

    /**
     * Follows the same path as the byte-array constructor; parseStream closes the caller's stream
     * once parsing ends, whether it succeeds or fails.
     */
    public FwUpdateInfo(InputStream _inputStream) throws MssException {
        try {
            parseStream(_inputStream);
            if(!verifyMd5())
                throw new MssException("MD5 check failed");
            }
        catch (Exception e) {
            throw new MssException("Exception decoding RFF contents");
            }
        }

    private void parseStream(InputStream stream) throws IOException, SAXException, ParserConfigurationException {
        // try-with-resources closes the stream even when parsing throws; in and stream are the
        // same object, so parse reads the caller's stream directly.
        try (InputStream in = stream) {
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // do not resolve external entities
            dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = dBuilder.parse(stream);
            // Merges adjacent text nodes and drops empty ones before any values are read, so each
            // element's text comes back from getTextContent as one string.
            doc.getDocumentElement().normalize();
            parseDocument(doc);
            }
        }

    /**
     * Takes the first element of each tag name found anywhere in the document. A missing tag makes
     * item(0) return null, so the call throws NullPointerException. Text that is not a plain
     * decimal integer, including text with surrounding whitespace, makes parseInt throw
     * NumberFormatException. The byte cast keeps only the low 8 bits, so 256 becomes 0 and 300
     * becomes 0x2C.
     */
    private void parseDocument(Document document) {
        md5 = document.getElementsByTagName("MD5").item(0).getTextContent();

        hwConfig = (byte)Integer.parseInt(document.getElementsByTagName("HW_CONFIG").item(0).getTextContent());
        hwIndex = (byte)Integer.parseInt(document.getElementsByTagName("HW_INDEX").item(0).getTextContent());

        fwConfig = (byte)Integer.parseInt(document.getElementsByTagName("FW_CONFIG").item(0).getTextContent());
        fwIndex = (byte)Integer.parseInt(document.getElementsByTagName("FW_INDEX").item(0).getTextContent());
        fwBuild = (byte)Integer.parseInt(document.getElementsByTagName("FW_BUILD").item(0).getTextContent());

        description = document.getElementsByTagName("Description").item(0).getTextContent();
        fwData = document.getElementsByTagName("FWData").item(0).getTextContent();
        }

    private byte[] decodeFwData() {
        // Uses Android Base64 with DEFAULT flags; badly padded input throws
        // IllegalArgumentException, which during construction becomes the MssException.
        return Base64.decode(fwData, Base64.DEFAULT);
        }

    /**
     * Hashes the decoded payload bytes rather than the Base64 text.
     */
    private boolean verifyMd5() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(decodeFwData());

            byte[] rawMd5 = md.digest();
            // Only the stored text is uppercased, and only the computed hex string is stripped of
            // whitespace. compareTo must give 0 to pass, so a stored MD5 that contains spaces or
            // separators never matches.
            if(0 != md5.toUpperCase().compareTo(HelperFunctions.bytesToHexStr(rawMd5).replaceAll("\\s","")))
                return false;
            else
                return true;
            }
        catch (NoSuchAlgorithmException e) {
            // A missing MD5 algorithm is logged and counts as a failed check, so construction
            // fails with MssException.
            InternalDev.devLog(e);
            return false;
            }
        }

    public String getDescription() {
        return description;
        }

    /**
     * Builds the hex text of config and index with bytesToHexStr and replaces each space with a
     * dot; getFwInfo does the same for the three firmware bytes.
     */
    public String getHwInfo() {
        return HelperFunctions.bytesToHexStr(new byte[] {hwConfig, hwIndex}).replaceAll(" ", ".");
        }

    public String getFwInfo() {
        return HelperFunctions.bytesToHexStr(new byte[] {fwConfig, fwIndex, fwBuild}).replaceAll(" ", ".");
        }

    /**
     * Returns the decoded image cut or padded to a length fixed by the hardware config and, for
     * some configs, the index. Arrays.copyOf pads with zero bytes when the image is shorter than
     * the target. A config missing from the table, or a listed config with an unlisted index (0xAD
     * with index 0x05, say), falls through to the final return and gets the full image. Example:
     * config 0xAD with index 0x12 returns the first 339968 bytes. The same config and index sets
     * choose the marker window in checkCompatibilityWith, so a new config needs rows in both
     * methods.
     */
    public byte[] getFwBytes() {
        byte[] data = decodeFwData();

        // cut the image to the length used by the hardware configuration
        switch(hwConfig) {
            case (byte)0xA9:
            case (byte)0xAB:
            case (byte)0xAC:
            case (byte)0xB0:
            case (byte)0xB3:
            case (byte)0xBC:
            case (byte)0xBD:
            case (byte)0xC2:
            case (byte)0xC3:
                return Arrays.copyOf(data, 79872);

            case (byte)0xAA:
            case (byte)0xAE:
            case (byte)0xB6:
            case (byte)0xCE:
                switch (hwIndex) {
                    case (byte)0x11:
                    case (byte)0x12:
                    case (byte)0x13:
                    case (byte)0x14:
                    case (byte)0x15:
                        return Arrays.copyOf(data, 339968);
                    case (byte)0x01:
                    case (byte)0x02:
                    case (byte)0x03:
                    case (byte)0x04:
                    case (byte)0x05:
                        return Arrays.copyOf(data, 79872);
                    }
                break;

            case (byte)0xAD:
                switch (hwIndex) {
                    case (byte)0x01:
                    case (byte)0x02:
                    case (byte)0x03:
                    case (byte)0x04:
                        return Arrays.copyOf(data, 79872);
                    case (byte)0x11:
                    case (byte)0x12:
                    case (byte)0x13:
                    case (byte)0x14:
                    case (byte)0x1A:
                    case (byte)0x1B:
                        return Arrays.copyOf(data, 339968);
                    }
                break;

            case (byte)0xA1:
                return Arrays.copyOf(data, 118784);

            case (byte)0xA8:
            case (byte)0xB8:
            case (byte)0xB9:
            case (byte)0xCA:
            case (byte)0xCB:
                return Arrays.copyOf(data, 167936);

            case (byte)0xBF:
                switch (hwIndex) {
                    case (byte)0xA0:
                    case (byte)0x02:
                    case (byte)0x04:
                    case (byte)0x06:
                    case (byte)0x08:
                        return Arrays.copyOf(data, 79872);
                    case (byte)0xA1:
                    case (byte)0x12:
                    case (byte)0x14:
                    case (byte)0x16:
                    case (byte)0x18:
                        return Arrays.copyOf(data, 339968);
                    }
                break;

            case (byte)0xC4:
                switch (hwIndex) {
                    case (byte)0x01:
                    case (byte)0x02:
                    case (byte)0x21:
                    case (byte)0x22:
                        return Arrays.copyOf(data, 79872);
                    case (byte)0x11:
                    case (byte)0x12:
                    case (byte)0x31:
                    case (byte)0x32:
                        return Arrays.copyOf(data, 339968);
                    }
                break;

            case (byte)0xC7:
                switch (hwIndex) {
                    case (byte)0x21:
                    case (byte)0x22:
                        return Arrays.copyOf(data, 167936);
                    // Config 0xC7 has a default branch, so every index other than 0x21 and 0x22
                    // gets the shorter length instead of the full image.
                    default:
                        return Arrays.copyOf(data, 79872);
                    }

            case (byte)0xC8:
                switch (hwIndex) {
                    case (byte)0x01:
                    case (byte)0x02:
                    case (byte)0x03:
                    case (byte)0x04:
                    case (byte)0x05:
                    case (byte)0x09:
                    case (byte)0x0A:
                    case (byte)0x0B:
                    case (byte)0x0C:
                    case (byte)0x0D:
                        return Arrays.copyOf(data, 79872);
                    case (byte)0x21:
                    case (byte)0x22:
                    case (byte)0x23:
                    case (byte)0x24:
                    case (byte)0x25:
                    case (byte)0x29:
                    case (byte)0x2A:
                    case (byte)0x2B:
                    case (byte)0x2C:
                    case (byte)0x2D:
                        return Arrays.copyOf(data, 167936);
                    }
                break;

            case (byte)0xD0:
                return Arrays.copyOf(data, 339968);

            case (byte)0xD3:
                switch (hwIndex) {
                    case (byte)0x01:
                    case (byte)0x11:
                    case (byte)0x12:
                    case (byte)0x21:
                    case (byte)0x22:
                        return Arrays.copyOf(data, 339968);
                    }
                break;

            default:
               return data;
            }

        return data;
        }

    /**
     * Uses bytes 3 and 4 of the reader id as hardware config and index; an array shorter than five
     * bytes throws ArrayIndexOutOfBoundsException.
     */
    public boolean checkCompatibilityWith(ReaderIDInfo _readerIdInfo) {
        return checkCompatibilityWith(_readerIdInfo.getBytes()[3], _readerIdInfo.getBytes()[4]);
        }

    /**
     * Returns true only when config and index both equal this file's values and the marker window
     * passes the checks below. The window is read from the full decoded image, not the trimmed
     * one: for config 0xA9 it starts at 88000, beyond the 79872 bytes that getFwBytes keeps.
     * copyOfRange throws ArrayIndexOutOfBoundsException, uncaught here, when the image is shorter
     * than the window start; a window that runs past the end is padded with zeros.
     */
    public boolean checkCompatibilityWith(byte _hwConfig, byte _hwIndex) {
        if(_hwConfig == hwConfig && _hwIndex == hwIndex) {   // config and type match
            byte[] bytes = decodeFwData();
            byte[] fwCompatibilityChars = null;

            switch(hwConfig) {
                case (byte)0xA9:
                case (byte)0xAB:
                case (byte)0xAC:
                case (byte)0xB0:
                case (byte)0xB3:
                case (byte)0xBC:
                case (byte)0xBD:
                case (byte)0xC2:
                case (byte)0xC3:
                    fwCompatibilityChars = Arrays.copyOfRange(bytes, 88000, 88040);
                    break;

                case (byte)0xAA:
                case (byte)0xAE:
                case (byte)0xB6:
                case (byte)0xCE:
                    switch (hwIndex) {
                        case (byte)0x11:
                        case (byte)0x12:
                        case (byte)0x13:
                        case (byte)0x14:
                        case (byte)0x15:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 351700, 351740);
                            break;
                        case (byte)0x01:
                        case (byte)0x02:
                        case (byte)0x03:
                        case (byte)0x04:
                        case (byte)0x05:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 88000, 88040);
                            break;
                        }
                    break;

                case (byte)0xAD:
                    switch (hwIndex) {
                        case (byte)0x01:
                        case (byte)0x02:
                        case (byte)0x03:
                        case (byte)0x04:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 88000, 88040);
                            break;
                        case (byte)0x11:
                        case (byte)0x12:
                        case (byte)0x13:
                        case (byte)0x14:
                        case (byte)0x1A:
                        case (byte)0x1B:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 351700, 351740);
                            break;
                        }
                    break;

                case (byte)0xA1:
                    // Config 0xA1 uses a 20-byte window, so the compaction below is skipped and
                    // raw bytes 1 and 3 are tested directly.
                    fwCompatibilityChars = Arrays.copyOfRange(bytes, 131042, 131062);
                    break;

                case (byte)0xA8:
                case (byte)0xB8:
                case (byte)0xB9:
                case (byte)0xCA:
                    fwCompatibilityChars = Arrays.copyOfRange(bytes, 176064, 176104);
                    break;

                case (byte)0xBF:
                    switch (hwIndex) {
                        case (byte)0xA0:
                        case (byte)0x02:
                        case (byte)0x04:
                        case (byte)0x06:
                        case (byte)0x08:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 88000, 88040);
                            break;
                        case (byte)0xA1:
                        case (byte)0x12:
                        case (byte)0x14:
                        case (byte)0x16:
                        case (byte)0x18:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 351700, 351740);
                            break;
                        }
                    break;

                case (byte)0xC4:
                    switch (hwIndex) {
                        case (byte)0x01:
                        case (byte)0x02:
                        case (byte)0x21:
                        case (byte)0x22:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 88000, 88040);
                            break;
                        case (byte)0x11:
                        case (byte)0x12:
                        case (byte)0x31:
                        case (byte)0x32:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 351700, 351740);
                            break;
                        }
                    break;

                case (byte)0xC7:
                    switch (hwIndex) {
                        case (byte)0x21:
                        case (byte)0x22:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 179208, 179248);
                            break;
                        default:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 88000, 88040);
                            break;
                        }
                    break;

                case (byte)0xC8:
                    switch (hwIndex) {
                        case (byte)0x01:
                        case (byte)0x02:
                        case (byte)0x03:
                        case (byte)0x04:
                        case (byte)0x05:
                        case (byte)0x09:
                        case (byte)0x0A:
                        case (byte)0x0B:
                        case (byte)0x0C:
                        case (byte)0x0D:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 88000, 88040);
                            break;
                        case (byte)0x21:
                        case (byte)0x22:
                        case (byte)0x23:
                        case (byte)0x24:
                        case (byte)0x25:
                        case (byte)0x29:
                        case (byte)0x2A:
                        case (byte)0x2B:
                        case (byte)0x2C:
                        case (byte)0x2D:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 179208, 179248);
                            break;
                        }
                    break;

                case (byte)0xCB:
                    fwCompatibilityChars = Arrays.copyOfRange(bytes, 179208, 179248);
                    break;

                case (byte)0xD0:
                    fwCompatibilityChars = Arrays.copyOfRange(bytes, 351700, 351740);
                    break;

                case (byte)0xD3:
                    switch (hwIndex) {
                        case (byte)0x01:
                        case (byte)0x11:
                        case (byte)0x12:
                        case (byte)0x21:
                        case (byte)0x22:
                            fwCompatibilityChars = Arrays.copyOfRange(bytes, 351700, 351740);
                            break;
                        }
                    break;
                }

            // Stays null when the config is absent from the switch or its index is not listed
            // under it, and the method then returns false.
            if(fwCompatibilityChars != null) {
                // A 40-byte window shrinks to 20 bytes: each pass copies two bytes while i
                // advances by two and j by four, so the kept bytes are 0,1 then 4,5 then 8,9.
                // After this, index 1 holds raw byte 1 and index 3 holds raw byte 5.
                if(fwCompatibilityChars.length >= 40) {
                    // patch data: keep the first two of every four bytes
                    byte[] patchedfwCompatibilityChars = new byte[fwCompatibilityChars.length/2];
                    int j = 0;

                    for(int i = 0; i < patchedfwCompatibilityChars.length; i++) {
                            patchedfwCompatibilityChars[i] = fwCompatibilityChars[j++];
                            patchedfwCompatibilityChars[++i] = fwCompatibilityChars[j++];
                            ++j;
                            ++j;
                            }
                    fwCompatibilityChars = patchedfwCompatibilityChars;
                    }

                // Any window whose second compacted byte is not 0x01 is rejected before the type
                // byte is checked.
                if(fwCompatibilityChars[1] != (byte)0x01)
                    return false;

                // cases fall through: each config also accepts the types checked below it
                switch(hwConfig) {
                    // Where a config enters the chain sets the lowest type it accepts. 0xA9 and
                    // 0xAC accept 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x09 and 0x0A, and then 0x0B
                    // after the switch. 0xC4 accepts only 0x0A and 0x0B, and 0xCE, 0xD0 and 0xD3
                    // accept only 0x0B. Example: config 0xA8 with type 0x03 fails the 0x02 test,
                    // falls into the 0x03 test and returns true; with type 0x01 it passes no test
                    // and returns false.
                    case (byte)0xA9:
                    case (byte)0xAC:
                        if(fwCompatibilityChars[3] == (byte)0x00)
                            return true;

                    case (byte)0xAB:
                    case (byte)0xC7:
                    case (byte)0xC8:
                    case (byte)0xCB:
                        if(fwCompatibilityChars[3] == (byte)0x01)
                            return true;

                    case (byte)0xA8:
                    case (byte)0xCA:
                        if(fwCompatibilityChars[3] == (byte)0x02)
                            return true;

                    case (byte)0xAA:
                    case (byte)0xAD:
                    case (byte)0xAE:
                    case (byte)0xB0:
                    case (byte)0xB3:
                    case (byte)0xB6:
                    case (byte)0xBC:
                    case (byte)0xBD:
                    case (byte)0xBF:
                        if(fwCompatibilityChars[3] == (byte)0x03)
                            return true;

                    case (byte)0xA1:
                        if(fwCompatibilityChars[3] == (byte)0x04)
                            return true;

                    case (byte)0xB8:
                    case (byte)0xB9:
                        if(fwCompatibilityChars[3] == (byte)0x05)
                            return true;

                    case (byte)0xC2:
                    case (byte)0xC3:
                        if(fwCompatibilityChars[3] == (byte)0x09)
                            return true;

                    case (byte)0xC4:
                        if(fwCompatibilityChars[3] == (byte)0x0A)
                            return true;
                        // The chain stops here, so every config that reaches this point gets one
                        // more test, against 0x0B, after the switch.
                        break;

                    case (byte)0xCE:
                    case (byte)0xD0:
                    case (byte)0xD3:
                        break;

                    // Every config given a window above is listed in this switch. Default is
                    // reached only by a config added to the window switch but not here, and that
                    // config is then always incompatible.
                    default:
                        return false;
                    }

                if (fwCompatibilityChars[3] == (byte)0x0B)
                    return true;
                }
            }

        return false;
        }
    }
