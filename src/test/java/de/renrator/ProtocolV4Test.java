/*
 * Runs the library's protocol v4 code end to end against a simulated reader. Each test calls
 * RFIDFunctions or the static ISO18000_6_v4, Reader_v4 and Service_v4 helpers. ReaderStandIn
 * frames the answers that the nested ReaderV4 computes. The test then checks both the decoded
 * results and the command frames the library sent. ReaderV4 keeps its state across the commands of
 * one test, so a write to its EEPROM, antenna mask or user bank is seen by later reads.
 * connectV4Reader builds a fresh ReaderV4 and connection before each test, and a test may change
 * the simulated tags or install its own responder partway through.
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
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.functions.subfunctions.Service_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.EpcMaskHelper;
import de.renrator.utils.GS1EpcFunctions;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagUII;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Protocol v4 through RFIDFunctions and its static classes, over USB. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolV4Test extends UsbReaderTestBase
{
    /**
     * decodesAndEncodesGs1Epcs asserts that these twelve bytes decode to the GIAI-96 tag URI and
     * encode back unchanged; ReaderV4 reports this tag first.
     */
    static final byte[] GIAI_96 = bytes(0x34, 0x34, 0x25, 0x7B, 0xF4, 0x00, 0x00, 0x00, 0x00, 0x00, 0x30, 0x39);
    /**
     * ReaderV4 answers memory commands from one user bank whichever tag is addressed, so the
     * memory tests only address GIAI_96.
     */
    static final byte[] EPC_2 = bytes(0x30, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA);
    /**
     * Sent before each EPC in inventory layouts 1 to 3, and returned as the reply to every direct
     * command.
     */
    static final byte[] PC = bytes(0x30, 0x00);

    /** A v4 reader with an EEPROM, two UHF tags (the first with a user bank) and HF tags in its fields. */
    static final class ReaderV4 implements ReaderStandIn.Responder
    {
        /**
         * Addressed by the 24-bit address of command 0x1024; an address or length past its 8192
         * bytes makes arraycopy throw, and the serve loop then sends no reply.
         */
        final byte[] eeprom = new byte[8192];
        /**
         * Read and written in 16-bit words, where word n covers bytes 2n and 2n+1; connectV4Reader
         * fills it so each byte equals its offset.
         */
        final byte[] user = new byte[256];
        /**
         * The list order is the inventory order, and in layouts 2 and 3 the tag at index i is
         * reported on antenna i+1.
         */
        final List<byte[]> epcs = new ArrayList<byte[]>(Arrays.asList(GIAI_96, EPC_2));
        /**
         * The asserted hardware info "02.10" and firmware "05.06.07" match the bytes 0x02, 0x10
         * and 0x05, 0x06, 0x07 here; a record cut to 8 bytes must be rejected.
         */
        byte[] hardwareRecord = bytes(0x00, 0x01, 0x02, 0x10, 0x05, 0x06, 0x07, 0x04, 0x00);
        /**
         * Replaced between identify calls so that both 4-byte and 7-byte UIDs are exercised.
         */
        byte[] iso14443aUid = bytes(0x04, 0x51, 0x62, 0x73);
        /**
         * Mask stored by a 0x1022 write and returned by a 0x1022 read.
         */
        int antennas = 1;

        @Override
        public byte[] answer(byte[] c)
        {
            // Offset of the first CRC byte; the payload ends just before it.
            int end = c.length - 2;
            // The command code is bytes 4 and 5 of the v4 frame, high byte first, so 0x10 followed
            // by 0x24 selects the EEPROM case.
            switch (((c[4] & 0xFF) << 8) + (c[5] & 0xFF))
            {
            case 0x1010:
                // readReaderID asserts ID 0x1234, which matches the first two data bytes taken low
                // byte first.
                return reply(0, 0x34, 0x12, 0x00, 0x01, 0x02, 0x03, 0x04, 0x00);
            case 0x1028:
                return reply(0, this.hardwareRecord);
            case 0x1022:
                // A zero in byte 7 marks a write, which takes byte 8 as the new mask; any other
                // value is a read, answered with 4 and the mask.
                if (c[7] == 0)
                {
                    this.antennas = c[8];
                    return reply(0);
                }
                return reply(0, 4, this.antennas);
            case 0x1024:
                // Bytes 9 to 11 hold the address, high byte first.
                int address = ((c[9] & 0xFF) << 16) + ((c[10] & 0xFF) << 8) + (c[11] & 0xFF);
                if (c[7] == 0)
                {
                    // A write stores every payload byte from offset 12 up to the CRC, so the data
                    // length comes from the frame length.
                    System.arraycopy(c, 12, this.eeprom, address, end - 12);
                    return reply(0);
                }
                // A read takes its count from byte 12, so address 60 with count 8 returns
                // eeprom[60..68).
                return reply(0, Arrays.copyOfRange(this.eeprom, address, address + (c[12] & 0xFF)));
            case 0x102C: // MPC data memory
            case 0x1030: // buzzer
            case 0x1036: // date and time
            case 0x1038: // stop script
                return reply(0);
            case 0x1044: // SPC trigger: no answer
                // No frame is written back, so keepsReaderSettings waits for this command with
                // awaitCommands rather than for a reply.
                return null;
            case 0x3010:
                // A byte 7 of 9 asks for per-antenna results, with RSSI when byte 9 is 5.
                // Otherwise a frame with payload after byte 7, such as a filtered scan, gets PC
                // plus EPC, and a bare frame gets EPCs only.
                return reply(0, this.inventory(c[7] == 9 ? (c[9] == 5 ? 3 : 2) : end > 8 ? 1 : 0));
            case 0x3012:
                // Bytes 10 and 11 give the word address, high byte first, and byte 12 the word
                // count, so word 5 with count 2 returns bytes 10 to 13.
                int word = (c[11] & 0xFF) + ((c[10] & 0xFF) << 8);
                return reply(0, Arrays.copyOfRange(this.user, word * 2, word * 2 + (c[12] & 0xFF) * 2));
            case 0x3014:
                // Stores exactly one word from bytes 12 and 13. readsAndWritesUhfMemory writes
                // 0xAA, 0xBB at byte 3 and expects 2, 0xAA, 0xBB, 5. That holds only if the
                // library sends words 1 and 2 with the untouched bytes 2 and 5 carried along.
                System.arraycopy(c, 12, this.user, ((c[11] & 0xFF) + ((c[10] & 0xFF) << 8)) * 2, 2);
                return reply(0);
            case 0x30D4:
                // Byte 8 selects the direct command type.
                return this.direct(c[8] & 0xFF, c);
            case 0x30B0:
                return reply(0, 0x00, 0x64);
            case 0x5020:
                return reply(0, UsbReaderTest.ISO15693_UID);
            case 0x5024:
                return reply(0, this.iso14443aUid);
            case 0xF010:
                return reply(0, 0x01, 0x0B);
            default:
                // Result 0x24 goes to every unlisted command; aFieldWithoutTagsGivesNull answers
                // all commands this way and expects identify to return null.
                return reply(0x24);
            }
        }

        /** The tags in the field: 0 EPCs, 1 PC and EPC, 2 per antenna, 3 per antenna with RSSI. */
        private byte[] inventory(int layout)
        {
            // The output opens with the tag count. In layouts 2 and 3 each tag then forms its own
            // group: antenna number, a group count of 1, then the entry. Each entry is a length
            // byte followed by RSSI, PC and EPC, each only where present.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(this.epcs.size());
            for (int i = 0; i < this.epcs.size(); i++)
            {
                byte[] epc = this.epcs.get(i);
                if (layout > 1)
                {
                    out.write(i + 1); // antenna
                    out.write(1);
                }
                // RSSI is 0x00 and then a 16-bit value. Read as signed, 0xFE70 and 0xFDDA are -400
                // and -550, which the test reads back as -40.0 and -55.0.
                byte[] rssi = layout == 3 ? bytes(0x00, i == 0 ? 0xFE : 0xFD, i == 0 ? 0x70 : 0xDA) : new byte[0];
                byte[] pc = layout == 0 ? new byte[0] : PC;
                // In layout 3 the length is 3 + 2 + 12 = 17.
                out.write(rssi.length + pc.length + epc.length);
                out.write(rssi, 0, rssi.length);
                out.write(pc, 0, pc.length);
                out.write(epc, 0, epc.length);
            }
            return out.toByteArray();
        }

        /** Direct commands: select, access, read and write words of the user bank, release. */
        private byte[] direct(int type, byte[] c)
        {
            // Bytes 14 and 15 hold the word address, high byte first; frames of 16 bytes or fewer
            // default to word 0.
            int word = c.length > 16 ? ((c[14] & 0xFF) << 8) + (c[15] & 0xFF) : 0;
            switch (type)
            {
            case 0xA1:
                // Bytes 16 and 17 hold the word count; the reply is the PC followed by that many
                // words.
                int count = ((c[16] & 0xFF) << 8) + (c[17] & 0xFF);
                byte[] words = new byte[2 + count * 2];
                System.arraycopy(PC, 0, words, 0, 2);
                System.arraycopy(this.user, word * 2, words, 2, count * 2);
                return reply(0, words);
            case 0xA2:
                // Stores one word from bytes 16 and 17, then answers with the PC like the other
                // direct commands.
                System.arraycopy(c, 16, this.user, word * 2, 2);
                return reply(0, PC);
            default: // select, access, release
                // Every other type gets only the PC, including type 0x01, which the secure write
                // test finds in its last frame.
                return reply(0, PC);
            }
        }
    }

    /**
     * The tests read and change this reader's fields directly.
     */
    private ReaderV4 simulated;

    @Before
    public void connectV4Reader() throws Exception
    {
        this.simulated = new ReaderV4();
        // Each byte equals its own offset (byte 10 holds 10), so a read result shows which bytes
        // were fetched.
        for (int i = 0; i < this.simulated.user.length; i++)
        {
            this.simulated.user[i] = (byte) i;
        }
        // As the responder, ReaderV4 answers every command that no queued script reply covers.
        this.reader.respond(this.simulated);
        // Connects with port type 4 and protocol type 4, and waits until the library reports the
        // link as connected.
        this.rfid = ReaderStandIn.connect(4, 4);
    }

    private CommunicationInterface comm()
    {
        return this.rfid.getCommunicationHandle();
    }

    @Test
    public void identifiesHfTagsAndHandsOutUhfEpcsOnePerCall() throws Exception
    {
        // With system mask 0x100, identify returns the UID from the 0x5024 case, and the tag
        // parameters name ISO14443A.
        this.rfid.setSystemMask(0x100);
        assertArrayEquals(this.simulated.iso14443aUid, this.rfid.identify());
        assertTrue(this.rfid.getTagParameters().contains("Tag Type: ISO14443A"));
        this.simulated.iso14443aUid = bytes(0x04, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06);
        assertArrayEquals(this.simulated.iso14443aUid, this.rfid.identify());
        assertTrue(this.rfid.getTagParameters().contains("Tag Type: ISO14443A"));

        // The first identify after switching runs an inventory and returns the first EPC.
        this.rfid.setInterfaceType(868);
        assertArrayEquals(GIAI_96, this.rfid.identify());
        int sent = this.reader.commands().size();
        assertArrayEquals(EPC_2, this.rfid.identify());
        // No new frame is sent, so the second EPC comes from the earlier inventory.
        assertEquals(sent, this.reader.commands().size());
    }

    @Test
    public void scansUhfTagsByAntennaWithRssiAndFilterMasks() throws Exception
    {
        // Layout 2 gives two single-tag groups, so EPC_2 is the only tag on antenna 2.
        UHF_ScanResults byAntenna = ISO18000_6_v4.readUIIs_Antenna(comm());
        assertEquals(2, byAntenna.getFoundTagsCount());
        assertArrayEquals(EPC_2, byAntenna.getFoundTagsOnAntenna(2).get(0).getUII().getUiiBytes());

        // Sets a static library setting that no line here clears. With it set, the results come
        // back as -55.0 before -40.0, so found tag 1 is GIAI_96 on antenna 1.
        GlobalParameters.mAutoSortUhfScanUsingRSSI = true;
        UHF_ScanResults byRssi = ISO18000_6_v4.readUIIs_AntennaRssi(comm());
        assertEquals(-55.0, byRssi.getFoundTag(0).getRSSI(), 0.001);
        assertEquals(-40.0, byRssi.getFoundTag(1).getRSSI(), 0.001);
        assertEquals(1, byRssi.getFoundTag(1).getAntennaNumber());

        // A filter over the whole 128-bit EPC bank area.
        byte[] mask = new byte[16];
        // The last frame's payload, between its 9 leading bytes and 2 CRC bytes, must equal
        // EpcMaskHelper's filter bytes: 16 mask bytes plus 5.
        List<UHF_TagUII> uiis = ISO18000_6_v4.readUIIs(comm(), (byte) 1, 0x20, (byte) 128, mask);
        assertEquals(2, uiis.size());
        byte[] filterCommand = this.reader.commands().get(this.reader.commands().size() - 1);
        assertArrayEquals(EpcMaskHelper.getEpcFilterBytes((byte) 1, 0x20, (byte) 128, mask), Arrays.copyOfRange(filterCommand, 9, filterCommand.length - 2));
        assertEquals(16 + 5, filterCommand.length - 11);

        // After PC 0x3200, the word 0x8001 is taken as XPC; its top bit is set, and the test
        // expects two XPC words before the UII.
        UHF_TagUII withXpc = new UHF_TagUII(bytes(0x32, 0x00, 0x80, 0x01, 0x00, 0x02, 0xE2, 0x80));
        assertArrayEquals(bytes(0x32, 0x00), withXpc.getPcBytes());
        assertArrayEquals(bytes(0x80, 0x01, 0x00, 0x02), withXpc.getXpcBytes());
        assertArrayEquals(bytes(0xE2, 0x80), withXpc.getUiiBytes());
        // A single XPC word without its top bit set is still returned as 4 bytes, padded with
        // zeros, and PC 0x3000 yields no XPC at all.
        assertArrayEquals(bytes(0x04, 0x00, 0x00, 0x00), new UHF_TagUII(bytes(0x32, 0x00, 0x04, 0x00, 0xE2, 0x80)).getXpcBytes());
        assertNull(new UHF_TagUII(bytes(0x30, 0x00, 0xE2, 0x80)).getXpcBytes());

        // More than 127 tags on one antenna.
        ByteArrayOutputStream crowd = new ByteArrayOutputStream();
        // One group for antenna 1 holds 128 tags. As a signed byte, 128 is negative, so the count
        // must be read unsigned. Each entry is a length of 4, PC 0x0800 and a two-byte EPC.
        crowd.write(bytes(128, 1, 128), 0, 3);
        for (int i = 0; i < 128; i++)
        {
            crowd.write(bytes(4, 0x08, 0x00, 0xE2, i), 0, 5);
        }
        // Replaces ReaderV4 for the rest of this test.
        this.reader.respond(c -> reply(0, crowd.toByteArray()));
        assertEquals(128, ISO18000_6_v4.readUIIs_Antenna(comm()).getFoundTagsOnAntenna(1).size());
    }

    @Test
    public void readsAndWritesUhfMemory() throws Exception
    {
        this.rfid.setInterfaceType(868);
        this.rfid.setPage(3);
        assertArrayEquals(bytes(10, 11, 12, 13), this.rfid.readBytes(GIAI_96, 10, 4));
        assertTrue(this.rfid.writeBytes(GIAI_96, 3, bytes(0xAA, 0xBB), false));
        assertArrayEquals(bytes(2, 0xAA, 0xBB, 5), Arrays.copyOfRange(this.simulated.user, 2, 6));

        // Served by 0xA1 direct reads; the result must be exactly bytes 1 to 100, so the library
        // trims the whole words it fetches.
        byte[] secure = ISO18000_6_v4.readBytes_secure(comm(), GIAI_96, 3, 1, 100, null);
        assertArrayEquals(Arrays.copyOfRange(this.simulated.user, 1, 101), secure);
        assertTrue(ISO18000_6_v4.writeBytes_secure(comm(), GIAI_96, 3, 8, bytes(0xC1, 0xC2, 0xC3, 0xC4), bytes(0, 0, 0, 0)));
        assertArrayEquals(bytes(0xC1, 0xC2, 0xC3, 0xC4), Arrays.copyOfRange(this.simulated.user, 8, 12));
        byte[] release = this.reader.commands().get(this.reader.commands().size() - 1);
        // Byte 8 of the final frame is the direct command type, 0x01, which ReaderV4 answers like
        // select and access.
        assertEquals(0x01, release[8]);
    }

    @Test
    public void readsSensorTemperatureAndReaderInformation() throws Exception
    {
        byte[] sensorEpc = HelperFunctions.fromASCII_To6bitASCII("25SQCMICSLA0123456").getArray();
        this.simulated.epcs.clear();
        // The sensor EPC replaces both tags, so the inventory finds only this tag.
        this.simulated.epcs.add(sensorEpc);
        this.rfid.setInterfaceType(868);
        assertArrayEquals(new double[] { 25.0 }, this.rfid.getSensorData(1).getSensorValues(), 0.001);

        ReaderIDInfo info = this.rfid.readReaderID();
        assertEquals(0x1234, info.getReaderID());
        assertEquals("05.06.07", info.getFwInfo());
        assertEquals("02.10", info.getHwInformation().getHwInfo());

        // Drops the last byte of the 9-byte record.
        this.simulated.hardwareRecord = Arrays.copyOf(this.simulated.hardwareRecord, 8);
        try
        {
            Reader_v4.getHardwareInformation(comm());
            fail("an 8-byte hardware record is too short");
        }
        catch (CommunicationException expected)
        {
        }
    }

    @Test
    public void keepsReaderSettings() throws Exception
    {
        assertTrue(Reader_v4.setActiveAntenna(comm(), 0x05));
        assertEquals(0x05, Reader_v4.getAntennaInformation(comm()).getSelectedAntennaMask());
        assertTrue(Reader_v4.getAntennaInformation(comm()).getIsAntennaSelected(2));

        byte[] data = bytes(1, 2, 3, 4, 5, 6, 7, 8);
        int sent = this.reader.commands().size();
        // Eight bytes at address 60 go out as two frames, as the change in the command count
        // shows.
        assertTrue(Reader_v4.writeBytesEEPROM(comm(), 60, data));
        assertEquals(sent + 2, this.reader.commands().size());
        assertArrayEquals(data, Reader_v4.readBytesEEPROM(comm(), 60, 8));

        assertTrue(Reader_v4.setBuzzer(comm(), (byte) 1, (byte) 10));
        // The last byte of the MPC data memory can be written, and the date carries the day of the month.
        assertTrue(Reader_v4.writeMPCMemory(comm(), 0x7F, bytes(0x55)));
        assertTrue(Reader_v4.setDateTime(comm(), new GregorianCalendar(2026, Calendar.DECEMBER, 18, 9, 30, 0)));
        // Byte 10 of the date frame carries the day of the month, 18.
        assertEquals(18, this.reader.commands().get(this.reader.commands().size() - 1)[10]);
        assertEquals(26.7, Service_v4.getInternalTemperature(comm()), 0.001);

        assertTrue(this.rfid.setReaderMode(ReaderModesEnum.SPC));
        assertEquals(ReaderModesEnum.SPC, this.rfid.getReaderMode().getMode());
        assertTrue(this.rfid.setReaderMode(ReaderModesEnum.DOC));
        assertEquals(ReaderModesEnum.DOC, this.rfid.getReaderMode().getMode());

        // Bytes 0x800 to 0x83F set to 0xFF make readCustomUserMemory throw "Custom memory not
        // initialized".
        Arrays.fill(this.simulated.eeprom, 0x800, 0x840, (byte) 0xFF);
        try
        {
            this.rfid.readCustomUserMemory();
            fail("erased custom memory");
        }
        catch (MssException e)
        {
            assertEquals("Custom memory not initialized", e.toString());
        }
        // Programming and reading back both go through the same EEPROM image.
        assertTrue(this.rfid.programCustomUserMemory(bytes(0x52, 0x52)));
        assertArrayEquals(bytes(0x52, 0x52), this.rfid.readCustomUserMemory());

        sent = this.reader.commands().size();
        assertTrue(this.rfid.sendScriptData(bytes(0x31), true));
        // The 0x1044 case sends no reply, so the test waits for the frame itself; byte 5 is the
        // low byte of 0x1044, and byte 8 carries the script byte.
        byte[] trigger = this.reader.awaitCommands(sent + 1).get(sent);
        assertEquals(0x44, trigger[5]);
        assertEquals(0x31, trigger[8]);
    }

    @Test
    public void decodesAndEncodesGs1Epcs() throws Exception
    {
        URI giai96 = GS1EpcFunctions.getEpcTagURI(GIAI_96);
        assertEquals("urn:epc:tag:giai-96:1.0614141.12345", giai96.toString());
        assertArrayEquals(GIAI_96, GS1EpcFunctions.getEpcBytes(giai96));

        // A GIAI-202 image padded with zeros to 26 bytes, the size that the 202-bit encoding
        // takes.
        byte[] giai202 = Arrays.copyOf(bytes(0x38, 0x34, 0x25, 0x7B, 0xF6, 0x0C, 0x28, 0x60), 26);
        assertEquals("urn:epc:tag:giai-202:1.0614141.ABC", GS1EpcFunctions.getEpcTagURI(giai202).toString());
        // A 24-character asset reference still fits into 26 bytes and decodes back to the same
        // URI.
        URI longest = new URI("urn:epc:tag:giai-202:1.123456.ABCDEFGHIJKLMNOPQRSTUVWX");
        byte[] encoded = GS1EpcFunctions.getEpcBytes(longest);
        assertEquals(26, encoded.length);
        assertEquals(longest, GS1EpcFunctions.getEpcTagURI(encoded));
        // Leading zeros of an asset are kept, a percent sign is escaped, and an asset of zero is encoded.
        URI escaped = new URI("urn:epc:tag:giai-202:1.0614141.007%25A");
        assertEquals(escaped, GS1EpcFunctions.getEpcTagURI(GS1EpcFunctions.getEpcBytes(escaped)));
        URI zero = new URI("urn:epc:tag:giai-96:1.0614141.0");
        assertEquals(zero, GS1EpcFunctions.getEpcTagURI(GS1EpcFunctions.getEpcBytes(zero)));
    }

    @Test
    public void aFieldWithoutTagsGivesNull() throws Exception
    {
        // Every command gets result 0x24, so identify must return null for HF (system mask 1) and
        // again for UHF.
        this.reader.respond(c -> reply(0x24));
        this.rfid.setTimeout(100);
        this.rfid.setSystemMask(1);
        assertNull(this.rfid.identify());
        this.rfid.setInterfaceType(868);
        assertNull(this.rfid.identify());
    }
}
