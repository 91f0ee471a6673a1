package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.EpcMaskHelper;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagUII;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that build reader commands through RFIDFunctions_v4.mProtocol_v4, always with
 * first argument 0x30, and send them over the given CommunicationInterface. The only state is
 * currentAntenna.
 */
public class ISO18000_6_v4 {

    //Sensor type used next when readTemperature is called with type 0 (cycles from 1 to 4)
    private static byte currentAntenna=0x01;


        /**
         * Reads all EPCs in the field in not secure mode
         * @param _comm Communication interface
         * @throws MssException
         * @return Returns an List<byte[]> with all EPCs
         */
        public static List<byte[]> readEPCCodes(CommunicationInterface _comm) throws MssException {

            // -1, -1, 0 and null select the unfiltered command in the five-argument overload.
            return readEPCCodes(_comm,(byte)-1,-1,(byte)0,null);

        }


        /**
         * Reads all UIIs in the field in not secure mode
         * @param _comm Communication interface
         * @throws MssException
         * @return Returns an List<UHF_TagUII> with all UIIs
         */
        public static List<UHF_TagUII> readUIIs(CommunicationInterface _comm) throws MssException {

            return readUIIs(_comm,(byte)-1,-1,(byte)0,null);

        }



        /**
         * Reads all UIIs in the field including the antenna ID in not secure mode
         * @param _comm Communication interface
         * @throws MssException
         * @return Returns an UHF_ScanResults with all UIIs
         */
        public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _comm) throws MssException {

            return readUIIs_Antenna(_comm,(byte)-1,-1,(byte)0,null);

        }

        public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _comm) throws MssException {

            return readUIIs_AntennaRssi(_comm,(byte)-1,-1,(byte)0,null);

        }

        /**
         * Reads the UIIs from the field which matches to the given AFI value in not secure mode
         * @param _comm Comm
         * @param _afiValue afiValue
         * @return Returns an UHF_ScanResults with the UIIs of the matching Tags
         */
        public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _comm, byte _afiValue) throws MssException {

            // The filter is one byte, 8 bits long, starting at bit 24 (8*3) of memory bank 0x01
            // and compared with _afiValue.
            return readUIIs_Antenna(_comm,(byte)0x01,8*3,(byte)8,new byte[]{_afiValue});

        }

        /**
         * Reads the UIIs from the field which matches to the given AFI value in not secure mode
         * @param _comm Comm
         * @param _afiValue afiValue
         * @return Returns an UHF_ScanResults with the UIIs of the matching Tags
         */
        public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _comm, byte _afiValue) throws MssException {

            // The filter matches the one-argument AFI variant of readUIIs_Antenna: bank 0x01, bit
            // 24, 8 bits.
            return readUIIs_AntennaRssi(_comm,(byte)0x01,8*3,(byte)8,new byte[]{_afiValue});

        }
        /**
         * Reads all EPCs in the field in not secure mode
         * @param _comm Communication interface
         * @throws MssException
         * @return Returns an List<byte[]> with all EPCs
         */
        public static List<byte[]> readEPCCodes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {

            byte[] epcRes;
            List<byte[]> epcCodes = new ArrayList<byte[]>();

            // The unfiltered command is used only when the mask length is 0 or less and the mask
            // is null. Any other combination goes through the filter path.
            if((_maskLengthInBits<=0)&&(_selectMaskLeftAdjusted==null))
                epcRes = readEPCCodes_Bytes(_comm);
            else
                epcRes = readEPCCodes_Bytes(_comm,_memBank,_pointerInBits,_maskLengthInBits,_selectMaskLeftAdjusted);

            // Result 0x24 gives an empty list rather than null.
            if (epcRes == null)
                return epcCodes;

            // Split response into single EPCs
            try {
                // The reply is a tag count, then for each tag a length byte and that many bytes.
                // For example, {2, 2, a, b, 3, c, d, e} gives [a b] and [c d e].
                int offs = 1;
                byte numberOfTags = epcRes[0];
                for (int i = 0; i < numberOfTags; i++) {
                    byte[] epc = new byte[epcRes[offs]];    //create byte-array for EPC code
                    for (int j = 0; j < epc.length; j++) {
                        epc[j] = epcRes[j + offs + 1];   //Get single EPC string
                    }
                    epcCodes.add(epc);  //add to List
                    offs += epcRes[offs] + 1;
                }
            } catch (Exception e) {
                // A reply shorter than its counts claim is logged, and the tags parsed so far are
                // returned.
                InternalDev.devLog(e);
            }
            return epcCodes;
        }


        /**
         * Reads all UIIs in the field in not secure mode
         * @param _comm Communication interface
         * @throws MssException
         * @return Returns an List<UHF_TagUII> with all UIIs
         */
        public static List<UHF_TagUII> readUIIs(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {

            byte[] epcRes;
            List<UHF_TagUII> epcCodes = new ArrayList<UHF_TagUII>();

            // This uses the same dispatch and reply layout as readEPCCodes, with each entry
            // wrapped in UHF_TagUII.
            if((_maskLengthInBits<=0)&&(_selectMaskLeftAdjusted==null))
                epcRes = readEpc_PcEpc_Bytes(_comm);
            else
                epcRes = readEpc_PcEpc_Bytes(_comm,_memBank,_pointerInBits,_maskLengthInBits,_selectMaskLeftAdjusted);

            if (epcRes == null)
                return epcCodes;

            // Split response into single EPCs
            try {
                int offs = 1;
                byte numberOfTags = epcRes[0];
                for (int i = 0; i < numberOfTags; i++) {
                    byte[] epc = new byte[epcRes[offs]];    //create byte-array for EPC code
                    for (int j = 0; j < epc.length; j++) {
                        epc[j] = epcRes[j + offs + 1];   //Get single EPC string
                    }
                    epcCodes.add(new UHF_TagUII(epc));  //add to List
                    offs += epcRes[offs] + 1;
                }
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
                return epcCodes;
        }


    /**
     * Reads all UIIs in the field including the antenna ID in not secure mode
     * @param _comm Communication interface
     * @throws MssException
     * @return Returns an UHF_ScanResults with all UIIs
     */
    public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {


        byte[] epcRes;

        // This uses the same dispatch as readEPCCodes. A null from result 0x24 is passed unchanged
        // to UHF_ScanResults.
        if((_maskLengthInBits<=0)&&(_selectMaskLeftAdjusted==null))
            epcRes = readEpc_AntennaPcEpc_Bytes(_comm);
        else
            epcRes = readEpc_AntennaPcEpc_Bytes(_comm,_memBank,_pointerInBits,_maskLengthInBits,_selectMaskLeftAdjusted);

        return UHF_ScanResults.newInstance_PcEpcAntenna(epcRes);

    }


    public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {


        byte[] epcRes;

        if((_maskLengthInBits<=0)&&(_selectMaskLeftAdjusted==null))
            epcRes = readEpc_AntennaPcEpcRssi_Bytes(_comm);
        else
            epcRes = readEpc_AntennaPcEpcRssi_Bytes(_comm,_memBank,_pointerInBits,_maskLengthInBits,_selectMaskLeftAdjusted);

        return UHF_ScanResults.newInstance_PcEpcAntennaRssi(epcRes);

    }



    /**
     * All reader commands in this class follow one pattern. A null reply throws
     * CommunicationException, result 0x00 returns the data bytes, and 0x24 returns null, which
     * callers treat as nothing found. Any other result throws ReaderErrorException carrying that
     * byte.
     */
    public static byte[] readEPCCodes_Bytes(CommunicationInterface _comm) throws MssException {

            byte[] cmd,res;

            cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                    CMDList_v4.UHF_ReadEPC, StdParams_v4.GET, null);
            if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                    return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
                } else {
                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                        return null;
                    else
                        throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
                }
            } else {
                throw new CommunicationException();
            }
        }


        public static byte[] readEpc_PcEpc_Bytes(CommunicationInterface _comm) throws MssException {

            byte[] cmd,res;

            cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                    CMDList_v4.UHF_ReadEPC, new byte[]{0x01,0x01}, null);
            if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                    return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
                } else {
                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                        return null;
                    else
                        throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
                }
            } else {
                throw new CommunicationException();
            }
        }

        public static byte[] readEpc_AntennaPcEpc_Bytes(CommunicationInterface _comm) throws MssException {

            byte[] cmd,res;

            cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                    CMDList_v4.UHF_ReadEPC, new byte[]{0x09,0x01,0x01}, null);
            if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                    return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
                } else {
                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                        return null;
                    else
                        throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
                }
            } else {
                throw new CommunicationException();
            }
        }


    public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _comm) throws MssException {

        byte[] cmd,res;

        cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                CMDList_v4.UHF_ReadEPC, new byte[]{0x09,0x01,0x05}, null);
        if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
            if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
            } else {
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                    return null;
                else
                    throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
            }
        } else {
            throw new CommunicationException();
        }
    }

        /**
         * Gets all EPCs in the field matching the given filter
         * @param _comm Communication interface
         * @param _maskLengthInBits Length of the EPC filter in bits
         * @param _selectMaskLeftAdjusted Byte array containing the EPC filter
         * @throws MssException
         * @return Returns the raw response data with all EPCs
         */
        public static byte[] readEPCCodes_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
            byte[] cmdData;
            byte[] cmd, res;

            // The filter bytes come from EpcMaskHelper and go as the command's extra data. In each
            // filtered variant the last parameter byte is the unfiltered one plus 0x08 (0x01 to
            // 0x09, 0x05 to 0x0D). The plain EPC read uses {0x01,0x08} here where the unfiltered
            // read sends GET.
            byte[] mask=EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);

            cmdData = new byte[]{0x01,0x08};
            cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                    CMDList_v4.UHF_ReadEPC, cmdData, mask);
            if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                    return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
                } else {
                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                        return null;
                    else
                        throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
                }
            } else {
                throw new CommunicationException();
            }
        }


    public static byte[] readEpc_PcEpc_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
        byte[] cmdData;
        byte[] cmd, res;

        byte[] mask=EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);

        cmdData = new byte[]{0x01,0x09};
        cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                CMDList_v4.UHF_ReadEPC, cmdData, mask);
        if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
            if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
            } else {
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                    return null;
                else
                    throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
            }
        } else {
            throw new CommunicationException();
        }
    }

    public static byte[] readEpc_AntennaPcEpc_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
        byte[] cmdData;
        byte[] cmd, res;

        byte[] mask=EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);

        cmdData = new byte[]{0x09,0x01,0x09};
        cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                CMDList_v4.UHF_ReadEPC, cmdData, mask);
        if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
            if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
            } else {
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                    return null;
                else
                    throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
            }
        } else {
            throw new CommunicationException();
        }
    }


    public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits, byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException {
        byte[] cmdData;
        byte[] cmd, res;

        byte[] mask=EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);

        cmdData = new byte[]{0x09,0x01,0x0D};
        cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                CMDList_v4.UHF_ReadEPC, cmdData, mask);
        if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
            if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
            } else {
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                    return null;
                else
                    throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
            }
        } else {
            throw new CommunicationException();
        }
    }


        /**
         * Returns data content from EPC data memory/ISO data memory/ID blocks of a transponder
         * @param _comm Communication interface
         * @param _page Page in the transponder
         * @param _address Address of the first word in words
         * @param _numberOfWords Number of words to read
         * @param _selectedEPC If multiple transponders are in the field, EPC of transponder which should be read
         * @throws MssException
         * @return Byte array with read words
         */
        public static byte[] readWords(CommunicationInterface _comm, int _page, int _address, int _numberOfWords, byte[] _selectedEPC) throws MssException {
            byte[] cmdData;
            byte[] cmd, res;


                // The payload is 0x01, the page, the word address as three big-endian bytes (only
                // its low 24 bits are sent) and the count as one byte. _page and _numberOfWords
                // keep only their low 8 bits.
                cmdData=new byte[]{0x01,(byte)_page,
                (byte)(_address>>16),(byte)(_address>>8),(byte)_address,
                (byte)_numberOfWords};
                cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                        CMDList_v4.UHF_ReadWords, cmdData, _selectedEPC);
                if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                        return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
                    } else {
                        if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                            return null;
                        else
                            throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
                    }
                } else {
                    throw new CommunicationException();
                }
        }


        /**
         * Writes a word of data to an EPC data memory/ISO data memory/ID blocks of a transponder
         * @param _comm Communication interface
         * @param _page Page in the transponder
         * @param _address Address of the first word in words
         * @param _wordToWrite Word to be written to the transponder memory
         * @param _selectedEPC If multiple transponders are in the field, EPC of transponder which should be written
         * @throws MssException
         * @return Returns a boolean if word was written correctly
         */
        public static boolean writeWord(CommunicationInterface _comm, int _page, int _address, byte[] _wordToWrite, byte[] _selectedEPC) throws MssException {
            byte[] cmdData;
            byte[] cmd, res;

            // cmdData[0] stays 0, and bytes 1 to 4 carry the page and 24-bit word address as in
            // readWords. _wordToWrite needs at least two bytes, and only the first two are sent.
            cmdData=new byte[7];
            cmdData[1]=(byte)_page;
            cmdData[2]=(byte)(_address>>16);
            cmdData[3]=(byte)(_address>>8);
            cmdData[4]=(byte)_address;
            cmdData[5]=_wordToWrite[0];
            cmdData[6]=_wordToWrite[1];

            cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                    CMDList_v4.UHF_WriteWord, cmdData, _selectedEPC);
            if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
                // Returns true on 0x00 and false on 0x24, and throws ReaderErrorException
                // otherwise.
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                    return true;
                } else {
                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                        return false;
                    else
                        throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
                }
            } else {
                throw new CommunicationException();
            }
        }


        /**
         * Sends the provided CMD directly to the transponder
         * @param _comm Communication interface
         * @param _type Init mode type
         * @param _cmdData Data to send with the CMD: maximum 31 bytes
         * @throws MssException
         * @return Data received from the transponder
         */
        public static byte[] executeDirectCommand(CommunicationInterface _comm, byte _type, byte[] _cmdData) throws MssException {
            // _cmdData may be null. More than 31 bytes throws IllegalArgumentException, not an
            // MssException, before anything is sent.
            byte[] cmdData;
            byte[] cmd, res;

            //check data length
            if((_cmdData!=null)&&(_cmdData.length>31))
                throw new IllegalArgumentException("CMD Data cannot be longer than 31 bytes");

            // cmdData[0] stays 0, and cmdData[1] carries _type.
            cmdData=new byte[2];
            cmdData[1]=_type;
            cmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
                    CMDList_v4.UHF_ISO18000_6C_Direct, cmdData, _cmdData);
            if ((res = _comm.sendAndReceive(cmd, _comm.isBtInterface(), false)) != null) {
                if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x00) {
                    return RFIDFunctions_v4.mProtocol_v4.getDataBytes(res);
                } else {
                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(res) == 0x24)
                        return null;
                    else
                        throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(res));
                }
            } else {
                throw new CommunicationException();
            }
        }

        
    /**
     * Reads temperature from TELID tag
     * @param _comm Communication interface
     * @param _type Type of sensor (0 cycles through the types 1 to 4)
     * @param _selectedEPC If multiple transponders are in the field, EPC of transponder which should be read
     * @throws MssException
     * @return Object containing value and type of transponder
     */
    public static TELIDSensorInfo readTemperature(CommunicationInterface _comm, byte _type, byte[] _selectedEPC) throws MssException {

        byte[] temporaryBuffer;
        byte[] resBuffer;
        double tmpValue=0.0;
        long tmpTemperatureData = 0L;
        TELIDSensorInfo sensorInfo;

        byte[] mCmd;

        switch (_type) {
            case  (byte)0x00://automatic sensor type select
            try {
                // Type 0 calls this method again with the stored type. A null result or an
                // exception moves the stored type on (1, 2, 3, 4, then back to 1), so the next
                // type-0 call tries the next sensor type. The result or exception of this try is
                // still passed back to the caller.
                TELIDSensorInfo info = readTemperature(_comm, currentAntenna, _selectedEPC);
                if(info==null){
                    //no result with this type, try the next type next time
                    if((++currentAntenna)>4)
                        currentAntenna=1;
                }
                return info;
            } catch (MssException e) {
                if((++currentAntenna)>4)
                    currentAntenna=1;
                throw e;
            }
            case  (byte)0x01://Sonic
                temporaryBuffer = new byte[2];
                temporaryBuffer[0] = (byte)0x01;//Data length
                temporaryBuffer[1] = _type;
                break;
            case  (byte)0x02://TELID Ext
                temporaryBuffer = new byte[3];
                temporaryBuffer[0] = (byte)0x01;//Data length
                temporaryBuffer[1] = _type;
                temporaryBuffer[2] = 0; // calibration
                break;
            case (byte)0x03://TELID STD
                temporaryBuffer = new byte[2];
                temporaryBuffer[0] = (byte)0x01;//Data length
                temporaryBuffer[1] = _type;
                break;
            case   (byte)0x04://TELID Ext
                temporaryBuffer = new byte[3];
                temporaryBuffer[0] = (byte)0x01;//Data length
                temporaryBuffer[1] = _type;
                temporaryBuffer[2] = 0; // calibration
                break;

            // Any type other than 0 to 4 returns null without contacting the reader.
            default: return null; // unknown
        }

        // The type byte, followed by a zero byte for types 2 and 4, is sent with _selectedEPC as
        // the command's extra data.
        mCmd = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x30,CMDList_v4.UHF_ReadTemperature, temporaryBuffer, _selectedEPC);
        if((resBuffer = _comm.sendAndReceive(mCmd, _comm.isBtInterface(), false)) != null){
            if(RFIDFunctions_v4.mProtocol_v4.getResultByte(resBuffer) == 0x00) {
                // The label of the result is built from _selectedEPC read as 6-bit ASCII from
                // offset 0.
                sensorInfo = new TELIDSensorInfo(HelperFunctions.from6bitASCII_ToASCII(_selectedEPC, 0));
                temporaryBuffer = RFIDFunctions_v4.mProtocol_v4.getDataBytes(resBuffer);
                // The first two data bytes form a 16-bit big-endian raw value, so the reply must
                // carry at least two data bytes.
                tmpTemperatureData = tmpTemperatureData + ((temporaryBuffer[0] & 0xFF) << 8);
                tmpTemperatureData = tmpTemperatureData + (temporaryBuffer[1] & 0xFF);
                switch (_type) {
                    case  (byte)0x01://Sonic

                        // Raw 256 (only bit 8 set) and any value with bit 15 set are reported as
                        // sensor errors instead of being decoded.
                        if (tmpTemperatureData == 256) {
                            throw new WrongParameterException("Measurement error from sensor");
                        } else if ((tmpTemperatureData & 0x00008000) != 0) {
                            throw new WrongParameterException( "Measurement error from sensor");
                        }
                        int sign = 1;
                        // Bit 8 is the sign. For a negative reading the value is sign-extended
                        // from bit 8 and then negated to get its magnitude. For example, raw
                        // 0x01FC becomes -4, then 4, which gives -1.0.
                        if ((tmpTemperatureData & 0x00000100) > 0) {
                            sign = -1;
                            tmpTemperatureData = tmpTemperatureData | 0xFFFFFFFFFFFFFF00L;
                            //convert 2's complement to binary
                            tmpTemperatureData =~tmpTemperatureData;
                            tmpTemperatureData+=1;
                        }
                        tmpTemperatureData = tmpTemperatureData & 0xFF;
                        // The Sonic value counts quarter degrees: the low two bits are the
                        // fraction and the rest is the whole part. For example, raw 0x0065 (101)
                        // gives 25 + 1 * 0.25 = 25.25.
                        tmpValue = sign * ((tmpTemperatureData & 0x3) * 0.25 + (tmpTemperatureData >> 2));
                        // Multiplying by 10, casting to int and dividing by 10 cuts the value to
                        // one decimal toward zero. So 25.25 becomes 25.2 and -1.25 becomes -1.2.
                        tmpValue = (int) (tmpValue * 10);
                        tmpValue = (double) tmpValue / 10;
                        break;

                    case  (byte)0x02://TELID Ext
                        // temperature
                        tmpValue = ((tmpTemperatureData & 0x3ff) * 0.18 - 89.300);
                        tmpValue = (int) (tmpValue * 10);
                        tmpValue = (double) tmpValue / 10;
                        break;

                    case (byte)0x03://TELID STD
                        // Bit 0 tells the two TELID formats apart. It must be 0 for type 3 and 1
                        // for type 4; otherwise the reading is rejected with a
                        // WrongParameterException.
                        if((tmpTemperatureData & 1) != 0){
                            throw new WrongParameterException("Requested STANDARD. Received EXTENDED");
                        }
                        //get sign bit - 2's complement
                        if((tmpTemperatureData & 0x8000)!= 0)
                            tmpValue = (int)( 0.0625 * 10*((((tmpTemperatureData>>4)&0x7FF)-2048)));
                        else
                            tmpValue = (int)( 0.0625 * 10*(((tmpTemperatureData>>4)&0x7FF)));
                        // For type 3 the 11 bits at positions 4 to 14 count 1/16 degree, and a set
                        // bit 15 subtracts 2048. The tenth-degree value was already cut to int
                        // above. Raw 0x0190 gives 25 * 0.0625 = 1.5625, stored as 15 and divided
                        // to 1.5. Raw 0xFF00 gives 2032 - 2048 = -16, which is -1.0.
                        tmpValue/=10;
                        break;

                    case   (byte)0x04://TELID Ext
                        if((tmpTemperatureData & 1) != 1){
                            throw new WrongParameterException("Requested EXTENDED. Received STANDARD");
                        }
                        //get sign bit - 2's complement
                        if((tmpTemperatureData & 0x8000)!= 0)
                            tmpValue = (int)( 0.0625 * 10*((((tmpTemperatureData>>3)&0xFFF)-4096)));
                        else
                            tmpValue = (int)( 0.0625 * 10*(((tmpTemperatureData>>3)&0xFFF)));
                        // For type 4 the 12 bits at positions 3 to 14 count 1/16 degree, and a set
                        // bit 15 subtracts 4096. Raw 0x00C9 (201) gives 25 * 0.0625 = 1.5625,
                        // which is cut to 1.5.
                        tmpValue/=10;
                        break;

                    default: throw new WrongParameterException("Sensor not supported");
                }
                sensorInfo.addSensorValue("T = ", tmpValue, "Â°C");

            }
            else{
                if(RFIDFunctions_v4.mProtocol_v4.getResultByte(resBuffer) == 0x24)
                    return null;//No tag of right type found
                else
                    throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(resBuffer));
            }
        }
        else{
            throw new CommunicationException();
        }
        return sensorInfo;
    }

    /**
     * Reads word memory content from usercode / ISO memory
     * @param _comm Comm
     * @param _EPC EPC of the transponder to read from
     * @param _page Memory page to use
     * @param _from Absolute address of first byte
     * @param _length Number of bytes to read
     * @return Read bytes
     * @throws MssException Exception
     */
    public static byte[] readBytes(CommunicationInterface _comm, byte[] _EPC, int _page, int _from, int _length) throws MssException {

        final byte TAG_MAXIMUM_READSIZE_WORDS = 32;//Tag maximum reading interval

        byte addressCorrection=0;
        int bytesToRead;
        byte[] buffer;
        byte[] data=new byte[_length];

        int dataBytesRead=0;

        //check if EPC of transponder available - address is not checked
        List<byte[]> epcCodes=readEPCCodes(_comm);
        boolean isTagPresent=false;
        for(byte[] bytes:epcCodes){
            if(bytes.length==_EPC.length){
                isTagPresent=true;
                for (int i = 0; i < bytes.length; i++) {
                    if(bytes[i]!=_EPC[i]){
                        isTagPresent=false;
                        break;
                    }
                }
                if(isTagPresent)
                    break;
            }
        }
        if(!isTagPresent)
            throw new WrongParameterException("Wrong EPC");

        //Adjust Size
        if ((_from % 2) != 0) {
            // addressCorrection is 1 for an odd start address. Reading then starts at the word
            // that holds byte _from-1, and that first byte is dropped.
            addressCorrection = (byte) (_from % 2);
        }

        // Up to 64 bytes need only one word read. The size is the byte count, plus the dropped
        // leading byte, rounded up to whole words. For example, _from=5 with _length=4 needs 5
        // bytes, so 3 words starting at word 2.
        if(_length<=64){
            bytesToRead=_length;
            if(addressCorrection!=0)
                bytesToRead++;
            //Calculate WORD requiements to read
            int wordsToRead=bytesToRead/2;
            if((bytesToRead%2)!=0)
                wordsToRead++;
            buffer=readWords(_comm,_page,_from/2,wordsToRead,_EPC);
            // A null from readWords (result 0x24) makes the whole read return null, even if
            // earlier parts succeeded.
            if(buffer==null)
                return null;
            // Bytes beyond _length, left over from rounding up to whole words, are counted but not
            // stored. A shorter reply leaves the rest of data as zeros.
            for(byte b:buffer){
                if(addressCorrection>0){
                    addressCorrection--;
                }
                else{
                    if(dataBytesRead<_length)
                        data[dataBytesRead]=b;
                    dataBytesRead++;
                }
            }
            return data;
        }
        else{
            bytesToRead=_length;
            if(addressCorrection!=0)
                bytesToRead++;
            // For example, _from=1 with _length=128 gives 129 bytes in three parts: 32 words at
            // word 0, 32 words at word 32, and one word at word 64.
            int partsToRead=bytesToRead/64;
            if((bytesToRead%64)!=0)
                partsToRead++;

            int readAddress=_from/2;
            //MAXIMUM_READSIZE intervals
            for(int i=0;i<partsToRead-1;i++){
                buffer=readWords(_comm,_page,readAddress,TAG_MAXIMUM_READSIZE_WORDS,_EPC);
                if(buffer==null)
                    return null;
                for(byte b:buffer){
                    // addressCorrection drops a byte only once, in the first part. dataBytesRead
                    // carries on across the parts.
                    if(addressCorrection>0){
                        addressCorrection--;
                    }
                    else{
                        if(dataBytesRead<_length)
                            data[dataBytesRead]=b;
                        dataBytesRead++;
                    }
                }
                readAddress+=TAG_MAXIMUM_READSIZE_WORDS;
            }
            //Calculate rest
            bytesToRead-=(partsToRead-1)*64;//Bytes to read-MAXIMUM bytes per interval
            int wordsToRead=bytesToRead/2;
            if((bytesToRead%2)!=0)
                wordsToRead++;
            //Read
            buffer=readWords(_comm,_page,readAddress,wordsToRead,_EPC);
            if(buffer==null)
                return null;
            for(byte b:buffer){
                if(addressCorrection>0){
                    addressCorrection--;
                }
                else{
                    if(dataBytesRead<_length)
                        data[dataBytesRead]=b;
                    dataBytesRead++;
                }
            }
            return data;
        }

    }

    /**
     * Reads word memory content from usercode / ISO memory secure with initial set & release
     * @param _comm Comm
     * @param _EPC EPC of the transponder to read from
     * @param _page Memory page to use
     * @param _from Absolute address of first byte
     * @param _length Number of bytes to read
     * @param _password Read password
     * @return Read bytes
     * @throws MssException Exception
     */
    public static byte[] readBytes_secure(CommunicationInterface _comm, byte[] _EPC, int _page, int _from, int _length, byte[] _password) throws MssException {

        final byte TAG_MAXIMUM_READSIZE_WORDS = 32;//Tag maximum reading interval

        byte addressCorrection = 0;
        int bytesToRead;
        byte[] buffer;
        byte[] data = new byte[_length];

        try {
            // Every secure operation starts with the 0x00 direct command carrying the EPC. A null
            // reply is reported as "Wrong EPC". Every path out, including failures, sends the 0x01
            // direct command first. An error from that 0x01 call is only logged, so the original
            // result or exception still reaches the caller.
            buffer=executeDirectCommand(_comm, (byte)0x00, _EPC);
        } catch (Exception e) {
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e1) {
                InternalDev.devLog(e1);
            }
            throw e;
        }

        if(buffer==null){
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
            throw new WrongParameterException("Wrong EPC");
        }

        if(_password!=null){
            try {
                // The password must have at least four bytes, and only the first four are sent,
                // behind the first two bytes of the previous reply. The 0xA3 reply replaces
                // buffer, so the commands that follow take their two leading bytes from it.
                // Without a password, the 0x00 reply is used.
                buffer=executeDirectCommand(_comm, (byte)0xA3, new byte[]{buffer[0],buffer[1],_password[0],_password[1],_password[2],_password[3]});
            } catch (Exception e) {
                try {
                    executeDirectCommand(_comm, (byte)0x01, null);
                } catch (Exception e1) {
                    InternalDev.devLog(e1);
                }
                throw e;
            }
        }

        if(buffer!=null){
            try {
                //Adjust Size
                if ((_from % 2) != 0) {
                    addressCorrection = (byte) (_from % 2);
                }

                if(_length<=64){
                    bytesToRead=_length;
                    if(addressCorrection!=0)
                        bytesToRead++;
                    //Calculate WORD requiements to read
                    int wordsToRead=bytesToRead/2;
                    if((bytesToRead%2)!=0)
                        wordsToRead++;
                    // The read payload is the two leading bytes, the page, a 32-bit big-endian
                    // word address and a 16-bit big-endian word count.
                    byte[] readData=new byte[9];
                    readData[0]=buffer[0];
                    readData[1]=buffer[1];
                    readData[2]=(byte) _page;
                    readData[3]=(byte)((_from/2)>>24);
                    readData[4]=(byte)((_from/2)>>16);
                    readData[5]=(byte)((_from/2)>>8);
                    readData[6]=(byte)(_from/2);
                    readData[7]=(byte)(wordsToRead>>8);
                    readData[8]=(byte)wordsToRead;
                    try{
                        buffer=executeDirectCommand(_comm, (byte)0xA1, readData);
                    } catch (Exception e) {
                        try {
                            executeDirectCommand(_comm, (byte)0x01, null);
                        } catch (Exception e1) {
                            InternalDev.devLog(e1);
                        }
                        throw e;
                    }
                    if(buffer==null) {
                        try {
                            executeDirectCommand(_comm, (byte)0x01, null);
                        } catch (Exception e1) {
                            InternalDev.devLog(e1);
                        }
                        return null;
                    }
                    // Each reply starts with two bytes that are skipped, plus one more when the
                    // start address is odd. For example, _from=5 with _length=4 reads 3 words from
                    // word 2 and copies reply bytes 3 to 6.
                    System.arraycopy(buffer, 2+addressCorrection, data, 0, _length);
                }
                else{
                    bytesToRead=_length;
                    if(addressCorrection!=0)
                        bytesToRead++;
                    // Lengths over 64 bytes are split into 64-byte (32-word) parts, with the
                    // remainder in the last part. For example, _length=100 at an even address is
                    // one 32-word read followed by an 18-word read at word 32.
                    int partsToRead=bytesToRead/64;
                    if((bytesToRead%64)!=0)
                        partsToRead++;

                    int readAddress=_from/2;
                    int numberOfWordsRead=0;
                    byte[] readData=new byte[9];
                    readData[0]=buffer[0];
                    readData[1]=buffer[1];
                    readData[2]=(byte) _page;
                    //MAXIMUM_READSIZE intervals
                    for(int i=0;i<partsToRead-1;i++){
                        readData[3]=(byte)(readAddress>>24);
                        readData[4]=(byte)(readAddress>>16);
                        readData[5]=(byte)(readAddress>>8);
                        readData[6]=(byte)readAddress;
                        readData[7]=0;
                        readData[8]=TAG_MAXIMUM_READSIZE_WORDS;
                        try {
                            buffer=executeDirectCommand(_comm, (byte)0xA1, readData);
                        } catch (Exception e) {
                            try {
                                executeDirectCommand(_comm, (byte)0x01, null);
                            } catch (Exception e1) {
                                InternalDev.devLog(e1);
                            }
                            throw e;
                        }
                        if(buffer==null){
                            try {
                                executeDirectCommand(_comm, (byte)0x01, null);
                            } catch (Exception e1) {
                                InternalDev.devLog(e1);
                            }
                            return null;
                        }
                        System.arraycopy(buffer, 2+addressCorrection, data, numberOfWordsRead, 64-addressCorrection);
                        // numberOfWordsRead counts bytes copied into data, not words, and is the
                        // destination offset for the next part.
                        numberOfWordsRead+=64-addressCorrection;
                        readAddress+=TAG_MAXIMUM_READSIZE_WORDS;
                         if(addressCorrection>0)//correction is only needed the first time
                            addressCorrection=0;
                    }

                    //Calculate rest
                    bytesToRead-=(partsToRead-1)*64;//Bytes to read-MAXIMUM bytes per interval
                    int wordsToRead=bytesToRead/2;
                    if((bytesToRead%2)!=0)
                        wordsToRead++;
                    //Read rest
                    readData[3]=(byte)(readAddress>>24);
                    readData[4]=(byte)(readAddress>>16);
                    readData[5]=(byte)(readAddress>>8);
                    readData[6]=(byte)readAddress;
                    readData[7]=(byte)(wordsToRead>>8);
                    readData[8]=(byte)wordsToRead;
                    try {
                        // A failure on the last part is logged and turned into a null return after
                        // 0x01. A failure in an earlier part is rethrown instead.
                        buffer=executeDirectCommand(_comm, (byte)0xA1, readData);
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                        buffer=null;
                    }
                    if(buffer==null){
                        try {
                            executeDirectCommand(_comm, (byte)0x01, null);
                        } catch (Exception e) {
                            InternalDev.devLog(e);
                        }
                        return null;
                    }
                    System.arraycopy(buffer, 2+addressCorrection, data, numberOfWordsRead, _length-numberOfWordsRead);
                }
            } catch (Exception e) {
                try {
                    executeDirectCommand(_comm, (byte)0x01, null);
                } catch (Exception e1) {
                    InternalDev.devLog(e1);
                }
                throw e;
            }
            //Release
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
            return data;
        }
        // This is reached only when the 0xA3 step returned null, because a null 0x00 reply was
        // already handled above.
        try {
            executeDirectCommand(_comm, (byte)0x01, null);
        } catch (Exception e) {
            InternalDev.devLog(e);
        }
        throw new CommunicationException();
    }

    /***
     * Writes word memory content to usercode / ISO memory
     * @param _comm Comm
     * @param _EPC EPC of the transponder to write to
     * @param _page Memory page to use
     * @param _from Absolute address of first byte
     * @param _data Bytes to write
     * @param _lock Locking is not supported, must be false
     * @return Returns true if data were written successfully
     * @throws MssException
     */
    public static boolean writeBytes(CommunicationInterface _comm, byte[] _EPC, int _page, int _from, byte[] _data, boolean _lock) throws MssException {

        // Locking is rejected before any reader access.
        if(_lock)
            throw new WrongParameterException("Lock not supported.");

        int i;
        int dataLength=_data.length;
        byte[] enlargedData=_data;
        byte[] buffer,word=new byte[2];

        //check if EPC of transponder available - address is not checked
        List<byte[]> epcCodes=readEPCCodes(_comm);
        boolean isTagPresent=false;
        for(byte[] bytes:epcCodes){
            if(bytes.length==_EPC.length){
                isTagPresent=true;
                for (i = 0; i < bytes.length; i++) {
                    if(bytes[i]!=_EPC[i]){
                        isTagPresent=false;
                        break;
                    }
                }
                if(isTagPresent)
                    break;
            }
        }
        if(!isTagPresent)
            throw new WrongParameterException("Wrong EPC");

        //Initial cleanup - if odd start address, read first byte - shift
        if(_from%2!=0){
            // For an odd _from, the byte just before it is read back (_from minus _from rounded
            // down to even, which is 1) and placed in front, so writing starts on a word boundary.
            // For example, _from=5 with 3 bytes becomes bytes 4 to 7, written from word 2.
            buffer=readBytes(_comm, _EPC, _page, (_from/2)<<1, _from-((_from/2)<<1));//Read uneven byte before
            // A null from the read-back returns false before anything is written.
            if(buffer==null)
                return false;
            enlargedData=new byte[buffer.length+_data.length];
            System.arraycopy(buffer, 0, enlargedData, 0, buffer.length);//Before uneven
            System.arraycopy(_data, 0, enlargedData, buffer.length, _data.length);//Data
            dataLength=enlargedData.length;
            _from=(_from/2)<<1;
        }
        if(dataLength%2!=0){
            // An odd total length is completed with the next byte read back from the tag. For
            // example, _from=4 with 3 bytes reads byte 7 and writes 4 bytes as words 2 and 3.
            buffer=readBytes(_comm, _EPC, _page, _from+dataLength, ((dataLength/2+1)<<1)-dataLength);
            if(buffer==null)
                return false;
            byte[] enlargedData2=new byte[((dataLength/2+1)<<1)];//needed length
            System.arraycopy(enlargedData, 0, enlargedData2, 0, enlargedData.length);//Data
            System.arraycopy(buffer, 0, enlargedData2,enlargedData.length,buffer.length);//after uneven
            enlargedData=enlargedData2;
            dataLength=enlargedData.length;
        }

        int processDataPointer=0;
        int writeAddress=_from/2;
        // Each word goes out in its own writeWord call, starting at word _from/2, and the word
        // array is reused for every call. The first false (result 0x24) returns false and leaves
        // the earlier words written.
        do{
            for(i=0;i<2;i++){
                if(processDataPointer<enlargedData.length)
                    word[i]=enlargedData[processDataPointer];
                else
                    word[i]=0;
                processDataPointer++;
            }
            if(!writeWord(_comm, _page, writeAddress, word, _EPC)){
                return false;
            }
            writeAddress++;
        }while(processDataPointer<dataLength);

        return true;
    }

    /**
     * Writes word memory content to usercode / ISO memory with password
     * @param _comm Comm
     * @param _EPC EPC of the transponder to write to
     * @param _page Memory page to use
     * @param _from Absolute address of first byte
     * @param _data Bytes to write
     * @param _password Access password
     * @return Returns true if data were written successfully
     * @throws MssException
     */
    public static boolean writeBytes_secure(CommunicationInterface _comm, byte[] _EPC, int _page, int _from, byte[] _data, byte[] _password) throws MssException {

        int dataLength=_data.length;
        byte[] enlargedData=_data;
        byte[] buffer;

        try {
            // The opening matches readBytes_secure: 0x00 with the EPC, then 0xA3 when a password
            // is given, and 0x01 sent on every exit.
            buffer=executeDirectCommand(_comm, (byte)0x00, _EPC);
        } catch (Exception e) {
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e1) {
                InternalDev.devLog(e1);
            }
            throw e;
        }
        if(buffer==null){
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
            throw new WrongParameterException("Wrong EPC");
        }

        if(_password!=null){
            try {
                buffer=executeDirectCommand(_comm, (byte)0xA3, new byte[]{buffer[0],buffer[1],_password[0],_password[1],_password[2],_password[3]});
            } catch (Exception e) {
                try {
                    executeDirectCommand(_comm, (byte)0x01, null);
                } catch (Exception e1) {
                    InternalDev.devLog(e1);
                }
                throw e;
            }
        }

        if(buffer!=null){
            try {
                // readData is reused for one-word reads. Bytes 7 and 8 form the 16-bit count: byte
                // 7 stays 0 and byte 8 is 1.
                byte[] readData=new byte[9];
                readData[0]=buffer[0];
                readData[1]=buffer[1];
                readData[2]=(byte) _page;
                //Read one word
                readData[8]=0x01;

                //Initial cleanup - if odd start address, read first byte - shift
                if(_from%2!=0){
                    readData[3]=(byte)((_from/2)>>24);
                    readData[4]=(byte)((_from/2)>>16);
                    readData[5]=(byte)((_from/2)>>8);
                    readData[6]=(byte)(_from/2);
                    try {
                        buffer=executeDirectCommand(_comm, (byte)0xA1, readData);//Reading one word
                    } catch (Exception e) {
                        try {
                            executeDirectCommand(_comm, (byte)0x01, null);
                        } catch (Exception e1) {
                            InternalDev.devLog(e1);
                        }
                        throw e;
                    }
                    if(buffer==null) {
                        try {
                            executeDirectCommand(_comm, (byte)0x01, null);
                        } catch (Exception e2) {
                            InternalDev.devLog(e2);
                        }
                        return false;
                    }
                    enlargedData=new byte[1+_data.length];
                    // The reply's first two bytes are skipped, so byte 2 is the even byte of the
                    // word that holds _from. It is kept in front of the data.
                    System.arraycopy(buffer, 2, enlargedData, 0,1);//Before uneven
                    System.arraycopy(_data, 0, enlargedData, 1, _data.length);//Data
                    _from=(_from/2)<<1;
                    dataLength=enlargedData.length;
                }

                if(dataLength%2!=0){
                    // _from is already rounded down to even here. For an odd length, the word at
                    // (_from+dataLength)/2 is read, and its second byte (reply byte 3) completes
                    // the last word. For example, _from=4 with 3 bytes reads word 3 and keeps byte
                    // 7.
                    readData[3]=(byte)((_from+dataLength)/2>>24);
                    readData[4]=(byte)((_from+dataLength)/2>>16);
                    readData[5]=(byte)((_from+dataLength)/2>>8);
                    readData[6]=(byte)((_from+dataLength)/2);
                    try {
                        buffer=executeDirectCommand(_comm, (byte)0xA1, readData);
                    } catch (Exception e) {
                        try {
                            executeDirectCommand(_comm, (byte)0x01, null);
                        } catch (Exception e1) {
                            InternalDev.devLog(e1);
                        }
                        throw e;
                    }
                    if(buffer==null) {
                        try {
                            executeDirectCommand(_comm, (byte)0x01, null);
                        } catch (Exception e2) {
                            InternalDev.devLog(e2);
                        }
                        return false;
                    }
                    enlargedData=Arrays.copyOf(enlargedData, ((dataLength/2+1)<<1));
                    System.arraycopy(buffer, 3, enlargedData,dataLength,1);//after uneven
                    dataLength=enlargedData.length;
                }

                // The write payload is the two leading bytes, the page, a 32-bit big-endian word
                // address, the word's two bytes, then 0x01.
                byte[] writeData=new byte[10];
                writeData[0]=buffer[0];
                writeData[1]=buffer[1];
                writeData[2]=(byte) _page;
                writeData[9]=0x01;

                int processDataPointer=0;
                int writeAddress=_from/2;

                do{
                    writeData[3]=(byte)(writeAddress>>24);
                    writeData[4]=(byte)(writeAddress>>16);
                    writeData[5]=(byte)(writeAddress>>8);
                    writeData[6]=(byte)writeAddress;
                    if(processDataPointer<enlargedData.length)
                        writeData[7]=enlargedData[processDataPointer];
                    else
                        writeData[7]=0;
                    processDataPointer++;
                    if(processDataPointer<enlargedData.length)
                        writeData[8]=enlargedData[processDataPointer];
                    else
                        writeData[8]=0;
                    processDataPointer++;
                    // A failed write is logged and handled like a null reply: 0x01 is sent and
                    // false is returned, leaving earlier words written.
                    try {
                        buffer=executeDirectCommand(_comm, (byte)0xA2, writeData);
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                        buffer=null;
                    }
                    if(buffer==null) {
                        try {
                            executeDirectCommand(_comm, (byte)0x01, null);
                        } catch (Exception e) {
                            InternalDev.devLog(e);
                        }
                        return false;
                    }
                    writeAddress++;
                }while(processDataPointer<dataLength);
            } catch (Exception e) {
                try {
                    executeDirectCommand(_comm, (byte)0x01, null);
                } catch (Exception e1) {
                    InternalDev.devLog(e1);
                }
                throw e;
            }
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
            return true;
        }
        try {
            executeDirectCommand(_comm, (byte)0x01, null);
        } catch (Exception e) {
            InternalDev.devLog(e);
        }
        throw new CommunicationException();
    }

    /**
     * Lock memory content within transponder with password protection
     *
     * Use bit-wise arithmetic to compose mask and action parts
     *
     * Usage example
     * <code><pre>
     * //Set permissions
     * byte maskKill,actionKill,maskAccess,actionAccess,maskEPC,actionEPC,maskTID,actionTID,maskUser,actionUser;
     * maskKill= 0x01;
     * actionKill= 0x00;
     * maskAccess=0x02;
     * actionAccess=0x01;
     * maskEPC=0x01;
     * actionEPC=0x02;
     * maskTID=0x00;
     * actionTID=0x00;
     * maskUser=0x00;
     * actionUser=0x00;
     * //Access password
     * byte[] accessPassword=new byte[]{0x00,0x00,0x00,0x00};
     * //lock tid
     * boolean isLocked=lock_secure(mCom, epc,
     *      maskKill, actionKill,
     *      maskAccess, actionAccess,
     *      maskEPC, actionEPC,
     *      maskTID,  actionTID,
     *      maskUser, actionUser,
     *      accessPassword);
     * </pre></code>
     * @param _comm Comm
     * @param _EPC Current EPC for address
     * @param _maskKill mask
     * @param _actionKill action
     * @param _maskAccess mask
     * @param _actionAccess action
     * @param _maskEpc mask
     * @param _actionEpc action
     * @param _maskTid mask
     * @param _actionTid action
     * @param _maskUser mask
     * @param _actionUser action
     * @param _password Secure user access password
     * @return Returns true if lock bits were set properly
     * @throws MssException
     */
    public static boolean lock_secure(CommunicationInterface _comm, byte[] _EPC,
                                      int _maskKill, int _actionKill,
                                      int _maskAccess, int _actionAccess,
                                      int _maskEpc, int _actionEpc,
                                      int _maskTid, int _actionTid,
                                      int _maskUser, int _actionUser,
                                      byte[] _password) throws MssException {
        //Mask KILL (2bit)-Mask ACCESS (2bit)-Mask EPC (2bit)-Mask TID (2bit)
        byte maskPass=(byte)(((_maskKill&0x03)<<6)+((_maskAccess&0x03)<<4)+((_maskEpc&0x03)<<2)+(_maskTid&0x03));
        //Mask USER (2bit)-Action KILL (2bit)-Action ACCESS (2bit)-Action EPC (2bit)
        byte maskUser=(byte)(((_maskUser&0x03)<<6)+((_actionKill&0x03)<<4)+((_actionAccess&0x03)<<2)+(_actionEpc&0x03));
        //Action TID (2bit)-Action USER (2bit)
        byte actPass=(byte)(((_actionTid&0x03)<<6)+((_actionUser&0x03)<<4));

        // Each mask and action keeps only its low two bits. With the Javadoc example the three
        // bytes are 0x64 (1<<6 | 2<<4 | 1<<2 | 0), 0x06 (0<<6 | 0<<4 | 1<<2 | 2) and 0x00.
        return lock_secure(_comm, _EPC, new byte[]{ maskPass, maskUser, actPass}, _password);
    }

    /**
     * Lock memory content within transponder with password protection
     *
     * 3byte lock payload
     * byte 1 =mkk*64+mpa*16+mpe*4+mpt
     * byte 2 =mmu*64+akk*16+apa*4+ape
     * byte 3 =atp*64+amu*16
     * m-mask, a-action
     *
     * k-Kill, p-access, e-epc, t-tid, u-user
     *
     * @param _comm Comm
     * @param _EPC Current EPC for address
     * @param _lockPayload 3Byte payload
     * @param _password Secure user access password
     * @return Returns true if lock bits were set properly
     * @throws MssException
     */
    public static boolean lock_secure(CommunicationInterface _comm, byte[] _EPC, byte[] _lockPayload, byte[] _password) throws MssException {

        // _lockPayload needs at least three bytes, and only the first three are sent. The opening
        // steps are the same as for the other secure operations.
        byte[] buffer;

        try {
            buffer=executeDirectCommand(_comm, (byte)0x00, _EPC);
        } catch (Exception e) {
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e1) {
                InternalDev.devLog(e1);
            }
            throw e;
        }
        if(buffer==null){
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
            throw new WrongParameterException("Wrong EPC");
        }

        if(_password!=null){
            try {
                buffer=executeDirectCommand(_comm, (byte)0xA3, new byte[]{buffer[0],buffer[1],_password[0],_password[1],_password[2],_password[3]});
            } catch (Exception e) {
                try {
                    executeDirectCommand(_comm, (byte)0x01, null);
                } catch (Exception e1) {
                    InternalDev.devLog(e1);
                }
                throw e;
            }
        }

        if(buffer!=null){
            // The lock payload is the two leading bytes of the latest reply followed by the three
            // payload bytes.
            byte[] lockCommand=new byte[]{buffer[0],buffer[1],_lockPayload[0],_lockPayload[1],_lockPayload[2]};
            try{
                buffer=executeDirectCommand(_comm, (byte)0xA4, lockCommand);
            } catch (Exception e) {
                try {
                    executeDirectCommand(_comm, (byte) 0x01, null);
                } catch (Exception e1) {
                    InternalDev.devLog(e1);
                }
                throw e;
            }
            finally{
                // The finally sends 0x01 whatever the 0xA4 outcome, and a failure there is only
                // logged.
                try {
                    executeDirectCommand(_comm, (byte)0x01, null);
                } catch (Exception e) {
                    InternalDev.devLog(e);
                }
            }
            // A null reply to the lock (result 0x24) returns false.
            if(buffer==null)
                return false;
            return true;
        }
        // This is reached only when the 0xA3 reply was null.
        try {
            executeDirectCommand(_comm, (byte)0x01, null);
        } catch (Exception e) {
            InternalDev.devLog(e);
        }
        throw new CommunicationException();
    }

    public static boolean kill(CommunicationInterface _comm, byte[] _EPC, byte[] _killPassword) throws MssException {
        byte[] buffer;

        // The kill password must be exactly four bytes. This is checked before anything is sent to
        // the reader.
        if(_killPassword==null)
            throw new WrongParameterException("_killPassword");
        if(_killPassword.length!=4)
            throw new WrongParameterException("_killPassword");

        try {
            buffer=executeDirectCommand(_comm, (byte)0x00, _EPC);
        } catch (Exception e) {
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e1) {
                InternalDev.devLog(e1);
            }
            throw e;
        }
        if(buffer==null){
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
            throw new WrongParameterException("Wrong EPC");
        }
        // The kill payload is the two leading bytes of the 0x00 reply, the four password bytes and
        // a trailing 0x00. No 0xA3 step comes before it.
        byte[] killCommand=new byte[]{buffer[0],buffer[1],_killPassword[0],_killPassword[1],_killPassword[2],_killPassword[3],0x00};
        try{
            buffer=executeDirectCommand(_comm, (byte)0xA5, killCommand);
        } catch (Exception e) {
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e1) {
                InternalDev.devLog(e1);
            }
            throw e;
        }
        finally{
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
        }
        // true only when 0xA5 got a non-null reply.
        if(buffer==null)
            return false;
        return true;
    }

    /**
     * Writes new PC and EPC
     * @param _comm Comm
     * @param _currentEpc Current EPC for address
     * @param _newPc New PC for EPC length matching
     * @param _newEpc New EPC
     * @param _password Secure user access password to unlock PC/EPC
     * @return Returns true if write was successful
     * @throws MssException
     */
    public static boolean writeEpc(CommunicationInterface _comm, byte[] _currentEpc, byte[] _newPc, byte[] _newEpc, byte[] _password) throws MssException {
        // _newPc needs two bytes and _newEpc an even length. The method returns true only when the
        // PC word and every EPC word were written.
        byte[] buffer;
        byte[] pcCommand;
        long address;

        try {
            buffer=executeDirectCommand(_comm, (byte)0x00, _currentEpc);//Identify transponder
        } catch (Exception e) {
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e1) {
                InternalDev.devLog(e1);
            }
            throw e;
        }

        if(buffer==null){
            try {
                executeDirectCommand(_comm, (byte)0x01, null);
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
            throw new WrongParameterException("Wrong EPC");
        }

        if(_password!=null){
            try {
                buffer=executeDirectCommand(_comm, (byte)0xA3, new byte[]{buffer[0],buffer[1],_password[0],_password[1],_password[2],_password[3]});
            } catch (Exception e) {
                try {
                    executeDirectCommand(_comm, (byte)0x01, null);
                } catch (Exception e1) {
                    InternalDev.devLog(e1);
                }
                throw e;
            }
        }

        if(buffer!=null){
            //Write PC (page 1, word address 1)
            pcCommand=new byte[10];
            // This uses the same 10-byte write layout as writeBytes_secure. Bytes 3 to 5 stay 0,
            // so the PC goes to word address 1 on page 1. The array is then reused for the EPC
            // words, with only the address and data bytes changing.
            pcCommand[0]=buffer[0];
            pcCommand[1]=buffer[1];
            pcCommand[2]=0x01;
            pcCommand[6]=0x01;
            pcCommand[7]=_newPc[0];
            pcCommand[8]=_newPc[1];
            pcCommand[9]=0x01;

            //Write
            try{
                buffer=executeDirectCommand(_comm, (byte)0xA2, pcCommand);
            } catch (Exception e) {
                try {
                    executeDirectCommand(_comm, (byte)0x01, null);
                } catch (Exception e1) {
                    InternalDev.devLog(e1);
                }
                throw e;
            }
            if(buffer!=null){
                //Write EPC word by word
                address=2;
                // The EPC words follow from word address 2. Reading _newEpc[i+1] is why the length
                // must be even.
                for(int i=0;i<_newEpc.length;i+=2){
                    pcCommand[3]=(byte)((address&0xFF000000)>>24);
                    pcCommand[4]=(byte)((address&0x00FF0000)>>16);
                    pcCommand[5]=(byte)((address&0x0000FF00)>>8);
                    pcCommand[6]=(byte)(address&0x000000FF);
                    pcCommand[7]=_newEpc[i];
                    pcCommand[8]=_newEpc[i+1];
                    pcCommand[9]=0x01;
                    //Write
                    try{
                        buffer=executeDirectCommand(_comm, (byte)0xA2, pcCommand);
                    } catch (Exception e) {
                        try {
                            executeDirectCommand(_comm, (byte)0x01, null);
                        } catch (Exception e1) {
                            InternalDev.devLog(e1);
                        }
                        throw e;
                    }
                    // A null reply stops the loop with address short of the end, so the check
                    // below fails and false is returned after 0x01.
                    if(buffer==null)
                        break;
                    address++;
                }
                // Success needs address to have reached 2 plus the word count. For example, a
                // 12-byte EPC writes words 2 to 7 and ends at 8.
                if(address==2+(_newEpc.length/2)){
                    try {
                        executeDirectCommand(_comm, (byte)0x01, null);
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }
                    return true;
                }
            }
        }
        // This is reached when the 0xA3 reply, the PC write or an EPC word write returned null.
        try {
            executeDirectCommand(_comm, (byte)0x01, null);
        } catch (Exception e) {
            InternalDev.devLog(e);
        }
        return false;
    }

}
