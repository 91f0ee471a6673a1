package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

/**
 * Contains information about MSS ASICs such as type and supported frequencies
 */
public class ASICInfo {
    /**
     * frequency index
     */
    private final byte index;
    /**
     * supported frequency bands
     */
    private final byte[] frequencyFlags;
    /**
     * ASIC type (HF,UHF or Legic)
     */
    private final byte asicType;
    /**
     * chip version bytes
     */
    private final byte[] chipVersion;

    /**
     * Layout: byte 0 is the index, then come the frequency flag bytes, then the ASIC type, then
     * the chip version bytes. Fewer than 4 bytes throw CommunicationException.
     */
    public ASICInfo(byte[] _inData) throws MssException {
        if(_inData.length < 4)
            throw new CommunicationException();
        index = _inData[0];
        //copy frequency bytes
        int arrayLength = 1;
        // The flag count is 1 plus every byte after index 0 with bit 7 set, counted up to the first
        // byte without it. Example: 05 84 03 01 10 gives flags 84 03, type 01 and chip version
        // 10.
        for(int idx = 1;idx < _inData.length;idx++) {
            if((_inData[idx] & 0x80) != 0)
                arrayLength++;
            else
                break;
        }
        frequencyFlags = new byte[arrayLength];
        System.arraycopy(_inData, 1, frequencyFlags, 0, frequencyFlags.length);

        asicType = _inData[frequencyFlags.length +1];

        // The chip version is every byte after the type byte.
        chipVersion = new byte[_inData.length - frequencyFlags.length -2];
        for(int idx = 0;idx < chipVersion.length;idx++)
            chipVersion[idx] = _inData[idx + frequencyFlags.length + 1 +1];
    }

    @Override
    public String toString() {
        String out = "";
        out += "Index: " + index + "\n";
        // Bit 0x04 of the first flag byte means UHF. A second flag byte selects EU and/or US;
        // without it, a plain 868MHz line is printed.
        if((frequencyFlags[0] & 0x01) != 0) out += "Freq: 125kHz\n";
        if((frequencyFlags[0] & 0x02) != 0) out += "Freq: 13.56MHz\n";
        if((frequencyFlags[0] & 0x04) != 0) {
            if(frequencyFlags.length > 1) {
                if((frequencyFlags[1] & 0x01) != 0) out += "Freq: 868MHz EU\n";
                if((frequencyFlags[1] & 0x02) != 0) out += "Freq: 915MHz US\n";
            }else
                out += "Freq: 868MHz\n";
        }

        // Other ASIC type values add no line.
        switch(asicType){
            case 1:
                out += "ASIC: UHF\n";
                break;
            case 2:
                out += "ASIC: LEGIC\n";
                break;
            case 3:
                out += "ASIC: HF\n";
                break;
            case 4:
                out += "ASIC: HF(4049)\n";
                break;
        }

        out += "ChipVersion: " + HelperFunctions.bytesToHexStr(chipVersion) + "\n";
        return out;
    }
    
}
