/*
 * Locates a tag in the reader's field and reads bytes from, writes bytes to, or builds a badge ID
 * string from one of its LEGIC segments through LEGIC_DIRECT_OS50. findTag scans the standards
 * enabled in GlobalParameters.mSystemMask, always in the order ISO 15693, ISO 14443 A, ISO 14443
 * B, LEGIC. It yields a type code (1, 2, 3, 0 respectively) and the tag's position within that
 * type's UID list. The public methods pack that pair into a Tlv for select, then run searchSegment
 * and read or write, each only after the previous step returned result 0. Once a tag has been
 * seen, each exit sets the reader's application state to 2, and command failures are logged and
 * returned as null or false.
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.Tlv;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LEGIC_FS_LEGIC50
{
    /**
     * Result of findTag: type code 0 LEGIC, 1 ISO 15693, 2 ISO 14443 A, 3 ISO 14443 B, or -1 for a
     * mismatch.
     */
    final static class TagMatch
    {
        private byte[] uid;
        final byte tagType;
        /**
         * Position of the tag within the UID list of its own type. -1 marks tags seen but none
         * with the requested UID, and callers test only this field for that case.
         */
        final byte index;

        TagMatch(byte[] uid, byte tagType, byte index)
        {
            this.uid = uid;
            this.tagType = tagType;
            this.index = index;
        }

    }


    
    /**
     * Scans enabled types in fixed order and returns at the first UID match, so a UID present
     * under two types resolves to the type scanned first. Returns null if no scan produced any
     * UID, also when no mask bit enables a scan. Exceptions from readUIDs are not caught here and
     * reach the caller.
     */
    private static TagMatch findTag( CommunicationInterface _comm, byte[] _UID) throws MssException
    {

            // Only its emptiness is read at the end, to tell "no tags" (null) from "tags, but no
            // match" (-1/-1).
            ArrayList<byte[]> uids = new ArrayList<byte[]>();
            // Records that an ISO scan has run, so the LEGIC scan first sets the application
            // state.
            boolean triedOtherTypes = false;


                // ISO-15693
            if (    ((GlobalParameters.mSystemMask & 1L) != 0)
                    | ((GlobalParameters.mSystemMask & 0x10000000L) != 0))
            {
                    triedOtherTypes = true;
                    // Runs when mask bit 0x1 or bit 0x10000000 is set; the two tests are combined
                    // with a non-short-circuit OR.
                    List<byte[]> found = ISO15693_LEGIC50.readUIDs(_comm);
                    uids.addAll( found );
                    // uids gathers the UIDs of every type searched; the index is counted within
                    // this type's own list, as select takes it.
                    byte counter = 0;
                    if ( !found.isEmpty())
                    {
                        // The first equal entry wins, so a UID listed twice under one type
                        // resolves to the lower index.
                        while ( counter < found.size() )
                        {
                            if ( HelperFunctions.compareBytes( _UID, found.get(counter)))
                            {
                                return new TagMatch(_UID, (byte)1, counter);
                            }
                            counter ++;
                        }
                    }
                }

                // ISO-14443-A
                if ( ( GlobalParameters.mSystemMask &  0x100L) != 0 )
                {
                    triedOtherTypes = true;
                    // Enabled by mask bit 0x100; a match is reported as type 2.
                    List<byte[]> found = ISO14443A_LEGIC50.readUIDs(_comm);
                    uids.addAll( found );

                    byte counter = 0;
                    if ( !found.isEmpty() )
                    {
                        while ( counter < found.size() )
                        {
                            if ( HelperFunctions.compareBytes( _UID, found.get(counter)))
                            {
                                return new TagMatch(_UID, (byte)2, counter);
                            }
                            counter ++;
                        }
                    }
                }

                // ISO-14443-B
                if ( ( GlobalParameters.mSystemMask &  0x800L) != 0 )
                {
                    triedOtherTypes = true;

                    // Enabled by mask bit 0x800; a match is reported as type 3.
                    List<byte[]> found = ISO14443B_LEGIC50.readUIDs(_comm);
                    uids.addAll( found );
                    byte counter = 0;
                    if ( !found.isEmpty() )
                    {
                        while ( counter < found.size() )
                        {
                            if ( HelperFunctions.compareBytes( _UID, found.get(counter)))
                            {
                                return new TagMatch(_UID, (byte)3, counter);
                            }
                            counter ++;
                        }
                    }
                }


                // LEGIC
                if ( ( GlobalParameters.mSystemMask &  0x40L) != 0 )
                {
                    // The state is set only if an ISO scan ran earlier in this call. A failure is
                    // logged and the LEGIC scan proceeds anyway.
                    if ( triedOtherTypes )
                    {

                    try
                    {
                        Reader_LEGIC.setApplState(_comm, (byte)2);
                    }
                    catch ( Exception e)
                    {
                        InternalDev.devLog(e);
                    }

                    }
                    // Enabled by mask bit 0x40; a match is reported as type 0.
                    List<byte[]> found = LEGIC_RF_LEGIC50.readUIDs(_comm);
                    uids.addAll( found );
                    byte counter = 0;
                    if ( !found.isEmpty() )
                    {
                        while ( counter < found.size() )
                        {
                            if ( HelperFunctions.compareBytes( _UID, found.get(counter)))
                            {
                                return new TagMatch(_UID, (byte)0, counter);
                            }
                            counter ++;
                        }
                    }
                }



            if ( uids.isEmpty()) return null;
            // tags were found, but none with the requested UID
            return new TagMatch(_UID, (byte)-1, (byte)-1);
    }

    /**
     * Read method for non-transponder OS based LEGIC-LEGIC tags.
     *
     * @param  _comm Interface to use
     * @param _UID specific Tag UID
     * @param  _from Position to start Reading from
     * @param _length Number of bytes to read- maximum is 127
     * @return Array of bytes read
     */

    public static byte[] readBytes( CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
    {

        // The length is narrowed to a byte for the read command. 127 is the largest value that
        // survives that cast unchanged, since 128 would turn into -128.
        if ( _length > 127 )
            throw new WrongParameterException("Length is too big");

        TagMatch match = null;

        try
        {
            // An exception during the scan is logged and leaves match null, so the caller gets
            // null just as when no tag is present.
            match = findTag(_comm, _UID);
        }
        catch (Exception e)
        {
            InternalDev.devLog(e);
        }

        // No tag at all: null without any change to the application state.
        if ( match == null ) return null;
        // Tags present, none with this UID: the state is set, then a parameter error is thrown
        // rather than returning null.
        if ( match.index == -1 )
        {
            try
            {
                Reader_LEGIC.setApplState(_comm, (byte)2);
            }
            catch ( Exception e)
            {
                InternalDev.devLog(e);
            }
            throw new WrongParameterException( "Wrong UID");
        }

        // Packs type code, per-type index and two zero bytes into a Tlv with first argument 0.
        // select takes its byte-array form, and the later commands act on the tag it selects.
        Tlv params = new Tlv((byte)0, new byte[]{match.tagType, match.index, (byte)0, (byte)0});
        CommandAnswerInfo answers;

        try
        {
            answers = LEGIC_DIRECT_OS50.select(_comm, params.getTlvByteArray());
            if ( (answers.getResult() ==  0))
            {

                // The segment number is the shared GlobalParameters.mPage, cast to a byte; no
                // stamp is given.
                answers = LEGIC_DIRECT_OS50.searchSegment(_comm, (byte) GlobalParameters.mPage, (byte) 0, null);
                if ((answers.getResult() == 0))
                {
                    // _from is passed as an int, while _length goes in as a byte kept in range by
                    // the check above.
                    answers = LEGIC_DIRECT_OS50.read(_comm, _from, (byte) _length);
                    // Set before the result is inspected, so the reset happens after both a
                    // successful and a failed read.
                    try
                    {
                        Reader_LEGIC.setApplState(_comm, (byte) 2);
                    } catch (Exception e)
                    {
                        InternalDev.devLog(e);
                    }
                    if (answers.getResult() == 0)
                    {
                        // Returns the answer data without its first byte. For example, 8 answer
                        // bytes give a 7-byte result holding data[1] to data[7].
                        byte[] result = new byte[answers.getData().length - 1];
                        System.arraycopy(answers.getData(), 1, result, 0, result.length);
                        return result;
                    }

                }
            }
        }
        catch ( Exception e)
        {
            // An exception from select, search or read is logged, then handled by the reset and
            // null return below.
            InternalDev.devLog(e);
        }
        try
        {
            // Reached when select or search failed or threw. After a failed read the state was
            // already set above and is set again here.
            Reader_LEGIC.setApplState(_comm, (byte)2);
        }
        catch ( Exception e)
        {
            InternalDev.devLog(e);
        }

        // Null stands for no tag, an exception or any nonzero result code alike.
        return null;
    }


    /**
     * Write method for non-transponder OS based LEGIC-LEGIC tags.
     *
     * @param  _comm Interface to use
     * @param _UID specific Tag UID
     * @param _from Position to start Writing from
     * @param _data data to write.
     */
    public static boolean writeBytes( CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data) throws MssException
    {

        // _data must not be null, since its length is read first; up to 255 bytes are accepted.
        if ( _data.length > 255)
            throw new WrongParameterException( "Too many bytes");

        TagMatch match = null;

        try
        {
            // Same locate step as readBytes; an exception is logged and ends in false.
            match = findTag(_comm, _UID);
        }
        catch (Exception e)
        {
            InternalDev.devLog(e);
        }

        // No tag at all: false, with no state change.
        if ( match == null ) return false;

        // Tags present but this UID absent: the state is set and Wrong UID is thrown.
        if ( match.index == -1 )
        {

            try
            {
                Reader_LEGIC.setApplState(_comm, (byte)2);
            }
            catch ( Exception e)
            {
                InternalDev.devLog(e);
            }
            throw new WrongParameterException( "Wrong UID");
        }

        // The same four-byte Tlv selection as in readBytes: type code, per-type index, two zeros.
        Tlv params = new Tlv((byte)0, new byte[]{match.tagType, match.index, (byte)0, (byte)0});
        CommandAnswerInfo answers;

        try
        {
            answers = LEGIC_DIRECT_OS50.select(_comm, params.getTlvByteArray());
            if ( (answers.getResult() ==  0))
            {

                // The segment search uses GlobalParameters.mPage, so reads and writes both act on
                // the segment named there.
                answers = LEGIC_DIRECT_OS50.searchSegment(_comm, (byte) GlobalParameters.mPage, (byte)0, null);
                if ( (answers.getResult() == 0) )
                {
                    // Writes all of _data at _from. Success depends only on the result code.
                    answers = LEGIC_DIRECT_OS50.write(_comm, _from, _data);
                    try
                    {
                        // Runs before the result check, so it happens after a failed write too.
                        Reader_LEGIC.setApplState(_comm, (byte)2);
                    }
                    catch ( Exception e)
                    {
                        InternalDev.devLog(e);
                    }
                    if ( answers.getResult() == 0)
                    {
                        return true;
                    }
                }
            }
        }
        catch ( Exception e)
        {
            InternalDev.devLog(e);
        }
        try
        {
            // Covers select or search failures, thrown exceptions and a write with a nonzero
            // result.
            Reader_LEGIC.setApplState(_comm, (byte)2);
        }
        catch ( Exception e)
        {
            InternalDev.devLog(e);
        }

        return false;
    }




    /**
     * Read method for non-transponder OS based LEGIC-LEGIC tags.
     *
     * This function reads the UID Stamp entry and creates a card UID by prepending it with four leading 0s.
     *
     * @param  _comm Interface to use.
     *
     */
    public static java.lang.String readPersonalBadgeID( CommunicationInterface _comm) throws MssException
    {
        // Uses the first tag found, starts the segment search at 0 and passes no stamp.
        return readPersonalBadgeID(_comm, null, (byte)0, null);
    }

    /**
     * Read method for non-transponder OS based LEGIC-LEGIC tags.
     *
     * This function reads the UID Stamp entry and creates a card UID by prepending it with four leading 0s.
     *
     *
     * @param  _comm Interface to use
     *
     */
    public static java.lang.String readPersonalBadgeID( CommunicationInterface _comm, byte[] _UID) throws MssException
    {
        // Targets the tag with this UID, starting the segment search at 0 with no stamp.
        return readPersonalBadgeID(_comm, _UID, (byte)0, null);

    }

    /**
     * Read method for non-transponder OS based LEGIC-LEGIC tags.
     *
     * This function reads the UID Stamp entry and creates a card UID by prepending it with four leading 0s.
     *
     *
     * @param  _comm Interface to use
     * @param _firstSegmentSearch First segment to search for (usually 0)
     *
     */
    public static java.lang.String readPersonalBadgeID( CommunicationInterface _comm, byte[] _UID, byte _firstSegmentSearch) throws MssException
    {
        // Delegates with a null segment stamp.
        return readPersonalBadgeID(_comm, _UID, _firstSegmentSearch, null);
    }



    /**
     * Read method for non-transponder OS based LEGIC-LEGIC tags.
     *
     * This function reads the UID Stamp entry and creates a card UID by prepending it with four leading 0s.
     *
     *
     *
     * @param  _comm Interface to use
     * @param _firstSegmentSearch First segment to search for (usually 0)
     * @param _segmentStampBytes Optional Segment Stamp
     *
     */
    public static java.lang.String readPersonalBadgeID( CommunicationInterface _comm, byte[] _UID, byte _firstSegmentSearch, byte[] _segmentStampBytes) throws MssException
    {


        // Stays -1 until findTag matches or a scan yields a tag; -1 at the check below means no
        // tag was chosen.
        byte index = -1;
        // Only used once index has been set; it becomes the first byte of the selection Tlv.
        byte tagType = 0;
        CommandAnswerInfo answers;
        TagMatch match = null;
        // With a UID, a null findTag result (no tags, or an exception) leaves index -1. That case
        // then throws Wrong UID instead of returning null as readBytes does.
        if ( _UID != null )
        {
            try
            {
                match = findTag(_comm, _UID);
            }
            catch (Exception e)
            {
                InternalDev.devLog(e);
            }

            if ( match != null )
            {
                // A mismatch result also carries index -1 and so leads to the same Wrong UID
                // exception.
                index = match.index;
                tagType = match.tagType;
            }
        }
        else
        {

            // Without a UID, the first tag of the first enabled type that yields any UID is taken,
            // at index 0.
            ArrayList<byte[]> listUIDs = new ArrayList();
            boolean triedOtherTypes = false;

            // ISO-15693
            if (    ((GlobalParameters.mSystemMask & 1L) != 0)
                    | ((GlobalParameters.mSystemMask & 0x10000000L) != 0))
            {

                triedOtherTypes = true;
                // tagType is set before the scan and overwritten by the next enabled type if this
                // scan finds nothing.
                tagType = 1;

                try
                {
                    // Unlike findTag, scan errors here are logged and counted as no tags, so the
                    // following types are still tried.
                    listUIDs.addAll(ISO15693_LEGIC50.readUIDs(_comm));
                }
                catch (Exception e)
                {

                    InternalDev.devLog(e);

                }

                // The list is only non-empty after the scan that just found tags, so index 0 is
                // that type's first tag.
                if ( !listUIDs.isEmpty() )
                    index = 0;

            }

            // ISO-14443-A
            if ( (index == -1) & ( ( GlobalParameters.mSystemMask &  0x100L) != 0 ))
            {
                // Tried only when ISO 15693 produced no tag.
                triedOtherTypes = true;
                tagType = 2;

                try
                {
                    listUIDs.addAll(ISO14443A_LEGIC50.readUIDs(_comm));
                } catch (Exception e)
                {
                    InternalDev.devLog(e);

                }

                if ( !listUIDs.isEmpty() )
                {
                    index = 0;
                }

            }

            // ISO-14443-B
            if ( (index == -1) & ( ( GlobalParameters.mSystemMask &  0x800L) != 0 ))
            {

                // Tried only when no earlier type produced a tag.
                triedOtherTypes = true;
                tagType = 3;

                try
                {
                    listUIDs.addAll(ISO14443B_LEGIC50.readUIDs(_comm));
                } catch (Exception e)
                {
                    InternalDev.devLog(e);

                }

                if ( !listUIDs.isEmpty() )
                {
                    index = 0;
                }

            }

            // LEGIC
            if ( (index == -1) && (( GlobalParameters.mSystemMask & 0x40L) != 0 ))
            {

                // As in findTag, the state is set only when an ISO scan ran before the LEGIC scan.
                if ( triedOtherTypes )
                {
                    try
                    {
                        Reader_LEGIC.setApplState(_comm, (byte)2);
                    }
                    catch ( Exception e)
                    {
                        InternalDev.devLog(e);
                    }

                }

                tagType = 0;
                try
                {
                    listUIDs.addAll(LEGIC_RF_LEGIC50.readUIDs(_comm));
                } catch (Exception e)
                {
                    InternalDev.devLog(e);
                }
                if ( !listUIDs.isEmpty() )
                {
                    index = 0;
                }
            }
        }

        // No tag chosen: the state is set, then a given UID is reported as Wrong UID and a missing
        // one as null.
        if ( index == -1 )
        {
            try
            {
                Reader_LEGIC.setApplState(_comm, (byte)2);
            }
            catch ( Exception e)
            {
                InternalDev.devLog(e);
            }

            if ( _UID != null ) throw new WrongParameterException( "Wrong UID");
            return null;
        }

        // Selection Tlv built from the chosen type code and index, followed by two zero bytes.
        Tlv params = new Tlv((byte)0, new byte[]{tagType, index, (byte)0, (byte)0});
        try
        {

            answers = LEGIC_DIRECT_OS50.select(_comm, params.getTlvByteArray());
            if ( (answers.getResult() ==  0))
            {
                // The search starts at _firstSegmentSearch and passes the optional stamp, which
                // may be null.
                answers = LEGIC_DIRECT_OS50.searchSegment(_comm, _firstSegmentSearch, (byte)0, _segmentStampBytes);
                if ( (answers.getResult() == 0) )
                {

                    // Seven bytes from offset 0. At least four must remain after the first answer
                    // byte is dropped for the string below.
                    answers = LEGIC_DIRECT_OS50.read(_comm, 0, (byte)7);
                    try
                    {
                        Reader_LEGIC.setApplState(_comm, (byte)2);
                    }
                    catch ( Exception e)
                    {
                        InternalDev.devLog(e);
                    }
                    if ( answers.getResult() == 0)
                    {
                        // Removes the first byte of the answer data, as readBytes does.
                        byte[] data = new byte[answers.getData().length -1];
                        System.arraycopy(answers.getData(), 1, data, 0, data.length);

                        // The four leading zeros make getLong return data[0] to data[3] as an
                        // unsigned big-endian 32-bit value. With fewer than four data bytes,
                        // getLong throws BufferUnderflowException, the catch below logs it, and
                        // null is returned.
                        ByteBuffer bb = ByteBuffer.allocate(0x04 + data.length).put(new byte[]{0x00,0x00,0x00,0x00}).put(data);
                        ((Buffer) bb).position(0);

                        StringBuilder idStringBuilder = new StringBuilder();
                        // Example: data 00 00 30 39 A1 B2 C3 gives 0x00003039, which is appended
                        // as 12345.
                        idStringBuilder.append( bb.getLong() );
                        idStringBuilder.append( " | " );
                        // The remaining bytes from index 4 are appended as hex, so the example
                        // ends as "12345 | A1B2C3".
                        for ( int i = 4 ; i < data.length;i++)
                        {
                            // (b & 0xff) + 0x100 always has three hex digits, and substring(1)
                            // keeps the last two: 0x05 gives 261, then "105", then "05".
                            String s = Integer.toString( (( (int)(data[i]))& 0xff) + 0x100, 16).substring(1);
                            idStringBuilder.append( s.toUpperCase() );
                        }

                        return idStringBuilder.toString();
                    }
                }
            }
        }
        catch ( Exception e)
        {
            // Exceptions from the commands or from formatting are logged, followed by the state
            // reset and a null return.
            InternalDev.devLog(e);
        }
        try
        {
            Reader_LEGIC.setApplState(_comm, (byte)2);
        }
        catch ( Exception e)
        {
            InternalDev.devLog(e);
        }

        return null;
    }







}
