/*
 * Tests LEGIC readers of both the OS40 and OS50 kinds through RFIDFunctions and the LEGIC
 * sub-function classes, over USB. LegicReader answers each command according to its byte 1. It
 * keeps an ISO 15693 tag memory and a LEGIC segment, which writes change and reads return, and it
 * offers an ISO 15693, an ISO 14443A and a LEGIC tag. Most tests run once for each kind. connect
 * installs the responder and connects, and after terminate the protocol type is set back to 4098
 * before the next pass.
 */
package de.renrator;

import static de.renrator.ReaderStandIn.bytes;
import static de.renrator.ReaderStandIn.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.subfunctions.LEGIC_DIRECT_OS40;
import de.renrator.functions.subfunctions.LEGIC_DIRECT_OS50;
import de.renrator.functions.subfunctions.Reader_LEGIC;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LEGIC readers (OS40 and OS50) through RFIDFunctions and the LEGIC classes, over USB. */
@RunWith(RobolectricTestRunner.class)
public class LegicTest extends UsbReaderTestBase
{
    static final byte[] ISO15693_UID = UsbReaderTest.ISO15693_UID;
    static final byte[] OTHER_ISO15693_UID = bytes(0x99, 0x88, 0x77, 0x66, 0x00, 0x01, 0x04, 0xE0);
    static final byte[] ISO14443A_UID = bytes(0x04, 0x51, 0x62, 0x73);
    static final byte[] LEGIC_UID = bytes(0x5A, 0x6B, 0x7C, 0x8D);
    /**
     * Eight reader ID bytes. readReaderID shows 0x34, 0x12 as ID 0x1234 and 0x05, 0x01 as hardware
     * "05.01".
     */
    static final byte[] READER_ID = bytes(0x34, 0x12, 0x00, 0x05, 0x01, 0x02, 0x07, 0x00);

    /** A LEGIC reader with an ISO15693, an ISO14443A and a LEGIC tag in its field. */
    static final class LegicReader implements ReaderStandIn.Responder
    {
        final boolean os50;
        final byte[] iso15693Memory = new byte[64];
        final byte[] segment = new byte[64];
        /**
         * Not final, so a test can put other ISO 15693 UIDs in the field.
         */
        byte[][] iso15693Uids = { ISO15693_UID };
        int selectedStandard = -1;

        LegicReader(boolean os50)
        {
            this.os50 = os50;
        }

        @Override
        public byte[] answer(byte[] c)
        {
            switch (c[1] & 0xFF)
            {
            case 0x0A: // IDB: 0 the OS, 2 the reader ID
                // Byte 2 selects the block. A value of 0 returns OS data that differs between the
                // two kinds. Any other value returns the reader ID placed after two leading zero
                // bytes.
                if (c[2] == 0)
                {
                    return this.os50 ? reply(0, 0, 0, 4, 4, 0, 0, 0, 0, 0, 0) : reply(0, 0, 0, 1, 1);
                }
                byte[] idb = new byte[READER_ID.length + 2];
                System.arraycopy(READER_ID, 0, idb, 2, READER_ID.length);
                return reply(0, idb);
            case 0x01: // OS40 search
                // Each kind refuses the other kind's search with result 0x0E.
                return this.os50 ? reply(0x0E) : reply(0, this.uidList40(c[2]));
            case 0x3D: // OS50 search, a TLV naming the standard
                return this.os50 ? reply(0, this.uidTlvs(c[4])) : reply(0x0E);
            case 0x02: // OS40 select: standard, index
                return this.select(c[2], c[3]);
            case 0x3E: // OS50 select: a TLV holding standard and index
                return this.select(c[4], c[5]);
            case 0x08: // OS40 envelope: length, ISO15693 frame
                return this.iso15693(Arrays.copyOfRange(c, 3, c.length - 2));
            case 0x21: // OS50 envelope: a TLV holding the ISO15693 frame
                return this.iso15693(Arrays.copyOfRange(c, 4, c.length - 2));
            case 0x05: // read the selected segment
                // Bytes 2 and 3 give a big-endian offset and byte 4 a length. The answer keeps a
                // zero byte in front of the data.
                int from = ((c[2] & 0xFF) << 8) + (c[3] & 0xFF);
                byte[] data = new byte[(c[4] & 0xFF) + 1];
                System.arraycopy(this.segment, from, data, 1, c[4] & 0xFF);
                return reply(0, data);
            case 0x04: // write the selected segment
                // Copies the number of bytes given in byte 4, starting from index 5, to the offset
                // in bytes 2 and 3. A later read returns them.
                System.arraycopy(c, 5, this.segment, ((c[2] & 0xFF) << 8) + (c[3] & 0xFF), c[4] & 0xFF);
                return reply(0);
            case 0x59: // OS50 wake-up reason
                return this.os50 ? reply(0, 0x02) : reply(0x0E);
            case 0x00: // application state
            case 0x03: // OS40 segment search
            case 0x19: // OS50 segment search
            case 0x0D: // OS40 buzzer
            case 0x45: // OS50 VCP accept tag
                return reply(0);
            default:
                return reply(0x0E);
            }
        }

        /**
         * Standard 0 is LEGIC, 1 is ISO 15693 and 2 is ISO 14443A. Any other standard gives no
         * tags.
         */
        private byte[][] uids(int standard)
        {
            switch (standard)
            {
            case 0:
                return new byte[][] { LEGIC_UID };
            case 1:
                return this.iso15693Uids;
            case 2:
                return new byte[][] { ISO14443A_UID };
            default:
                return new byte[0][];
            }
        }

        /** OS40: a count, then each UID with its length; ISO15693 UIDs go most significant byte first. */
        private byte[] uidList40(int standard)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[][] uids = this.uids(standard);
            out.write(uids.length);
            for (byte[] uid : uids)
            {
                // Only ISO 15693 UIDs are byte-reversed here, so the reader code must reverse them
                // back for identify to return ISO15693_UID.
                byte[] sent = standard == 1 ? HelperFunctions.getInverted(uid) : uid;
                out.write(sent.length);
                out.write(sent, 0, sent.length);
            }
            return out.toByteArray();
        }

        /** OS50: one tag TLV (type 0) a tag, each holding its UID TLV (type 1). */
        private byte[] uidTlvs(int standard)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] uid : this.uids(standard))
            {
                // For LEGIC_UID this writes 0x00, 0x06, 0x01, 0x04, followed by 0x5A, 0x6B, 0x7C,
                // 0x8D.
                out.write(0);
                out.write(uid.length + 2);
                out.write(1);
                out.write(uid.length);
                out.write(uid, 0, uid.length);
            }
            return out.toByteArray();
        }

        private byte[] select(int standard, int index)
        {
            // An index at or past the tag count is refused with 0x0E. Otherwise the standard is
            // noted and result 0 is returned.
            if (index >= this.uids(standard).length)
            {
                return reply(0x0E);
            }
            this.selectedStandard = standard;
            return reply(0);
        }

        /** ISO15693 block commands sent through the envelope: flags, command, block, data, CRC. */
        private byte[] iso15693(byte[] frame)
        {
            // The block number in byte 2 times 4 gives the byte address, since each block here is
            // four bytes long.
            int address = frame[2] * 4;
            // Command 0x21 writes the four bytes after the block number. Every other command reads
            // one block, answered with 7, a zero byte, the four data bytes and then two zero
            // bytes.
            if (frame[1] == 0x21)
            {
                System.arraycopy(frame, 3, this.iso15693Memory, address, 4);
                return reply(0, 3, 0);
            }
            byte[] answer = new byte[8];
            answer[0] = 7;
            System.arraycopy(this.iso15693Memory, address, answer, 2, 4);
            return reply(0, answer);
        }
    }

    private LegicReader connect(boolean os50) throws Exception
    {
        LegicReader simulated = new LegicReader(os50);
        this.reader.respond(simulated);
        this.rfid = ReaderStandIn.connect(4, 4098);
        return simulated;
    }

    private CommunicationInterface comm()
    {
        return this.rfid.getCommunicationHandle();
    }

    @Test
    public void identifiesTagsPerRfStandardOnOs40AndOs50Readers() throws Exception
    {
        for (boolean os50 : new boolean[] { false, true })
        {
            connect(os50);
            // Both kinds must run at 115200 baud.
            assertEquals(115200, comm().getBaudrate());
            // Each case pairs a system mask with the UID that identify must return and the tag
            // type that getTagParameters must name.
            Object[][] cases = { { 1L, ISO15693_UID, "I-Code\u2122 SLI" }, { 0x100L, ISO14443A_UID, "ISO14443A" },
                    { 0x40L, LEGIC_UID, "LEGIC\u00AE Prime" } };
            for (Object[] tagCase : cases)
            {
                this.rfid.setSystemMask((Long) tagCase[0]);
                assertArrayEquals((byte[]) tagCase[1], this.rfid.identify());
                assertTrue(this.rfid.getTagParameters().contains("Tag Type: " + tagCase[2]));
            }
            assertEquals(4098, this.rfid.getProtocolType());
            this.rfid.terminate();
            // Sets protocol type 4098 again before the next pass connects.
            this.rfid.getSubFunctions_LEGIC().setProtocolType(4098);
        }
    }

    @Test
    public void readsAndWritesIso15693BlocksThroughTheReader() throws Exception
    {
        for (boolean os50 : new boolean[] { false, true })
        {
            LegicReader simulated = connect(os50);
            this.rfid.setSystemMask(1);
            assertArrayEquals(ISO15693_UID, this.rfid.identify());
            // Writing three bytes at offset 2 spans blocks 0 and 1. Bytes 2 and 3 of block 0 take
            // 7 and 8, byte 0 of block 1 takes 9, and the rest stay 0, as the next line checks.
            assertTrue(this.rfid.writeBytes(ISO15693_UID, 2, bytes(7, 8, 9), false));
            assertArrayEquals(bytes(0, 0, 7, 8, 9, 0), Arrays.copyOf(simulated.iso15693Memory, 6));
            assertArrayEquals(bytes(7, 8, 9), this.rfid.readBytes(ISO15693_UID, 2, 3));
            this.rfid.terminate();
            this.rfid.getSubFunctions_LEGIC().setProtocolType(4098);
        }
    }

    @Test
    public void readsAndWritesTheLegicFileSystemAndTheBadgeId() throws Exception
    {
        for (boolean os50 : new boolean[] { false, true })
        {
            LegicReader simulated = connect(os50);
            // The mask below includes bits 1 and 0x100, which are used above for ISO 15693 and ISO
            // 14443A. The ISO 15693 tag now answers with a different UID.
            simulated.iso15693Uids = new byte[][] { OTHER_ISO15693_UID };
            this.rfid.setSystemMask(0x40000101L);
            this.rfid.setPage(1);
            // The ISO14443A tag is the first of its standard, whatever other tags answer.
            assertTrue(this.rfid.writeBytes(ISO14443A_UID, 0, bytes(0x00, 0x01, 0xE2, 0x40, 0xAB, 0xCD, 0xEF), false));
            // The seven bytes written at offset 0 put 0xE2, 0x40, 0xAB at offsets 2 to 4, which
            // this read returns.
            assertArrayEquals(bytes(0xE2, 0x40, 0xAB), this.rfid.readBytes(ISO14443A_UID, 2, 3));

            // The badge ID is read from the segment written above, both without a UID and with the
            // ISO 14443A tag's UID.
            assertEquals("123456 | ABCDEF", this.rfid.getSubFunctions_LEGIC().readPersonalBadgeID());
            assertEquals("123456 | ABCDEF", this.rfid.getSubFunctions_LEGIC().readPersonalBadgeID(ISO14443A_UID));
            this.rfid.terminate();
            this.rfid.getSubFunctions_LEGIC().setProtocolType(4098);
        }
    }

    @Test
    public void readsTheReaderIdAndAnswersDirectCommands() throws Exception
    {
        connect(false);
        ReaderIDInfo info = this.rfid.readReaderID();
        assertEquals(0x1234, info.getReaderID());
        assertEquals("05.01", info.getHwInfo());
        CommandAnswerInfo buzzer = LEGIC_DIRECT_OS40.setBuzzer(comm(), 2000, 100);
        assertEquals(0, buzzer.getResult());
        // A successful buzzer command carries no data.
        assertArrayEquals(new byte[0], buzzer.getData());
        this.rfid.terminate();

        this.rfid.getSubFunctions_LEGIC().setProtocolType(4098);
        connect(true);
        CommandAnswerInfo idb = LEGIC_DIRECT_OS50.getIDB(comm(), (byte) 2);
        assertEquals(0, idb.getResult());
        // The reader ID occupies offsets 2 to 9 of block 2.
        assertArrayEquals(READER_ID, Arrays.copyOfRange(idb.getData(), 2, 10));
        CommandAnswerInfo wakeup = LEGIC_DIRECT_OS50.getWakeupReason(comm());
        assertEquals(0, wakeup.getResult());
        assertArrayEquals(bytes(0x02), wakeup.getData());
        assertEquals(0, LEGIC_DIRECT_OS50.vcpAcceptTag(comm(), 1, bytes(0x10)).getResult());
    }

    @Test
    public void reportsBrokenAndRefusedLegicAnswers() throws Exception
    {
        connect(false);
        // The next answer's CRC is broken, which must raise a CommunicationException.
        this.reader.corruptNextAnswer = true;
        try
        {
            LEGIC_DIRECT_OS40.getIDB(comm(), (byte) 0);
            fail("the answer's CRC is broken");
        }
        catch (CommunicationException expected)
        {
        }
        // From here on every command is refused with 0x0E. getIDB then throws a
        // ReaderErrorException, while readReaderID returns null instead of throwing.
        this.reader.respond(c -> reply(0x0E));
        try
        {
            Reader_LEGIC.getIDB(comm(), (byte) 2);
            fail("the reader refused");
        }
        catch (ReaderErrorException expected)
        {
        }
        assertNull(this.rfid.readReaderID());
    }
}
