/*
 * Tests RFIDFunctions and the protocol 3000 helper classes against a reader simulated over USB.
 * Each test installs a Responder that maps every command frame to a reply, connects, then drives
 * the API and checks both the returned values and the frames that this.reader recorded. Reader3000
 * keeps tag memory and an EEPROM as fields, so a write shows up in a later read and a test can
 * inspect the bytes directly. connect must run before any use of this.rfid. A later
 * this.reader.respond call swaps the responder on the same connection without reconnecting.
 */
package de.renrator;

import static de.renrator.ReaderStandIn.bytes;
import static de.renrator.ReaderStandIn.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.subfunctions.ISO14443A_3000;
import de.renrator.functions.subfunctions.ISO15693_3000;
import de.renrator.functions.subfunctions.ReaderPowerStates;
import de.renrator.functions.subfunctions.iID_L_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.DIN15459_UID;
import de.renrator.utils.DIN15459_UID_QC;
import de.renrator.utils.PowerStateEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModesEnum;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Protocol 3000 through RFIDFunctions and its static classes, over USB. */
@RunWith(RobolectricTestRunner.class)
public class Protocol3000Test extends UsbReaderTestBase
{
    /**
     * The describe test expects a UID-based type string for this UID, and Reader3000 returns it by
     * default from the 0x20 command.
     */
    static final byte[] SLI_UID = UsbReaderTest.ISO15693_UID;
    /**
     * A second ISO15693 UID that is written into Reader3000.uid to send the library down its
     * non-transparent block commands.
     */
    static final byte[] TAG_IT_UID = bytes(0x11, 0x22, 0x33, 0x44, 0x00, 0x01, 0x07, 0xE0);

    /** A 3000 reader with an EEPROM and an ISO15693 tag (4-byte blocks) in its field. */
    static final class Reader3000 implements ReaderStandIn.Responder
    {
        /**
         * Holds 8192 bytes, addressed by one byte through 0xF9/0xFA or by 24 bits through
         * 0xE2/0xE3, so both EEPROM access styles land in the same array.
         */
        final byte[] eeprom = new byte[8192];
        /**
         * The 112 bytes form 28 four-byte blocks, and block n starts at n * 4; the describe test
         * expects 112 as the tag's maximum length.
         */
        final byte[] tag = new byte[112];
        /**
         * This field is not final, so a test can switch the UID that the 0x20 inventory reports.
         */
        byte[] uid = SLI_UID;

        /**
         * Picks the reply from the command byte and reads the addresses and lengths out of fixed
         * frame offsets, which change from one command to another.
         */
        @Override
        public byte[] answer(byte[] c)
        {
            // Frames that start with 2 use another layout, with the command byte at c[5] instead
            // of c[1].
            if (c[0] == 2)
            {
                // v4: the script stops, the SPC trigger gets no answer, the hardware record has one ASIC
                switch (c[5])
                {
                case 0x38:
                    return reply(0);
                case 0x44:
                    return null;
                default:
                    // The last two bytes 0x81, 0x02 are what the reader-ID test expects as the
                    // ASIC's chip version.
                    return reply(0, 0x00, 0x01, 0x02, 0x10, 0x03, 0x21, 0x05, 0x02, 1, 5, 0, 0x02, 3, 0x81, 0x02);
                }
            }
            // Points at the first of the two trailing frame bytes, so payload lengths below leave
            // those bytes out.
            int end = c.length - 2;
            switch (c[1] & 0xFF)
            {
            case 0x20:
                return reply(0, this.uid);
            // For block c[3], reads bytes c[3] * 4 to c[3] * 4 + 3; block 2, for example, returns
            // tag[8..11].
            case 0x41:
                return reply(0, Arrays.copyOfRange(this.tag, c[3] * 4, c[3] * 4 + 4));
            // Copies the four data bytes that follow the block number into that block.
            case 0x61:
                System.arraycopy(c, 4, this.tag, c[3] * 4, 4);
                return reply(0);
            case 0x64:
                // Takes the start offset as the product of c[6] and c[5]; with 4 and 2 it is
                // offset 8.
                int start = c[6] * c[5];
                // A zero in c[3] means read, and the length comes from the last payload byte c[end
                // - 1]; any other value writes c[16] bytes taken from c[17] on.
                if (c[3] == 0)
                {
                    return reply(0, Arrays.copyOfRange(this.tag, start, start + c[end - 1]));
                }
                System.arraycopy(c, 17, this.tag, start, c[16]);
                return reply(0);
            case 0x7D:
                // In the transparent exchange, c[21] carries the block number and c[12] picks the
                // direction.
                int address = c[21] * 4;
                if (c[12] == 0x20)
                {
                    // Leaves a zero byte in front of the four data bytes, so the reply carries
                    // five bytes.
                    byte[] block = new byte[5];
                    System.arraycopy(this.tag, address, block, 1, 4);
                    return reply(0, block);
                }
                System.arraycopy(c, 22, this.tag, address, 4);
                return reply(0, 0);
            // Answers the reader-ID query, which the test reads as ID 0x1234, so the two ID bytes
            // come low byte first.
            case 0xF6:
                return reply(0, 0x34, 0x12, 0x00, 0x02, 0x10, 0x03, 0x21, 0x00);
            case 0xF9:
                // Masks with 0xFF so that addresses 128 to 255 index the array and do not go
                // negative.
                this.eeprom[c[3] & 0xFF] = c[4];
                return reply(0);
            case 0xFA:
                return reply(0, this.eeprom[c[3] & 0xFF]);
            case 0xE2:
                // Writes every payload byte after the three address bytes, so the write length is
                // end - 6.
                System.arraycopy(c, 6, this.eeprom, eepromAddress(c), end - 6);
                return reply(0);
            case 0xE3:
                // c[6] holds the read length as an unsigned count.
                return reply(0, Arrays.copyOfRange(this.eeprom, eepromAddress(c), eepromAddress(c) + (c[6] & 0xFF)));
            case 0x21: // option
            case 0x62: // lock
            case 0xF4: // LED
            case 0xF5: // auto-off
                return reply(0);
            // Any command not modelled returns result 0x24, so an unexpected command makes the
            // library fail instead of quietly succeeding.
            default:
                return reply(0x24);
            }
        }

        /**
         * Builds a big-endian 24-bit address from c[3..5]; 0x00, 0x12, 0x70 gives 4720, where the
         * reader-mode test stores its script name.
         */
        private static int eepromAddress(byte[] c)
        {
            return ((c[3] & 0xFF) << 16) + ((c[4] & 0xFF) << 8) + (c[5] & 0xFF);
        }
    }

    private RFIDFunctions connect(ReaderStandIn.Responder responder) throws Exception
    {
        this.reader.respond(responder);
        this.rfid = ReaderStandIn.connect(4, 3);
        return this.rfid;
    }

    @Test
    public void identifiesTagsBySystemMask() throws Exception
    {
        byte[] iso14443aUid = bytes(0x04, 0x51, 0x62, 0x73);
        connect(c -> {
            switch (c[1] & 0xFF)
            {
            case 0xA1:
                return reply(0, 0xA1, 0xB2, 0xC3, 0xD4);
            case 0xC8:
                return reply(0, iso14443aUid);
            case 0xB1:
                return reply(0, 1, 2, 3, 4, 5, 6, 7, 8);
            case 0xB7:
                return reply(0, 0, 0, 0, 0, 0, 0x20, 0, 0);
            case 0xCB:
                return reply(0, 0x50, 0x01, 0x02, 0x03, 0x04);
            case 0x9C:
                return reply(0, 0x30, 0x00, 0xE2, 0x80, 0x11, 0x22);
            default:
                return reply(0x24);
            }
        });
        // Pairs each decimal system mask with the tag-type text that getTagParameters must contain
        // once identify succeeds under that mask.
        String[][] masks = { { "2", "iID\u00AE-L" }, { "256", "ISO14443A" }, { "512", "PicoTag" }, { "2048", "ISO14443B" } };
        for (String[] mask : masks)
        {
            this.rfid.setSystemMask(Long.parseLong(mask[0]));
            assertTrue(mask[0], this.rfid.identify() != null);
            String description = this.rfid.getTagParameters();
            assertTrue(description, description.contains("Tag Type: " + mask[1]));
        }
        // This mask makes identify return the raw reply bytes of command 0x9C rather than a UID
        // alone.
        this.rfid.setSystemMask(0x80000000L);
        assertArrayEquals(bytes(0x30, 0x00, 0xE2, 0x80, 0x11, 0x22), this.rfid.identify());

        // Under mask 1 the responder has no 0x20 case and returns 0x24, so identify must give
        // null.
        this.rfid.setTimeout(100);
        this.rfid.setSystemMask(1);
        assertNull(this.rfid.identify());
    }

    /**
     * Plain ISO15693 commands run first, then each transparent mode. The mode is proven by the
     * command code it sends, not by the data alone.
     */
    @Test
    public void readsAndWritesIso15693TagsInEveryMode() throws Exception
    {
        Reader3000 simulated = new Reader3000();
        connect(simulated);
        byte[] data = bytes(1, 2, 3, 4, 5, 6, 7, 8);

        this.rfid.setSystemMask(1);
        assertTrue(this.rfid.writeBytes(SLI_UID, 0, data, false));
        assertArrayEquals(data, this.rfid.readBytes(SLI_UID, 0, 8));
        // Unaligned: the edge blocks are read back and written whole.
        assertTrue(this.rfid.writeBytes(SLI_UID, 5, bytes(0xA, 0xB), false));
        // Offset 5 with two bytes falls inside block 1 (bytes 4 to 7), so only that block is read,
        // patched to 5, A, B, 8, and written back.
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 0xA, 0xB, 8), Arrays.copyOf(simulated.tag, 8));

        long[] masks = { 0x10000000L, 0x20000000L };
        int[] commands = { 0x7D, 0x64 };
        for (int i = 0; i < masks.length; i++)
        {
            this.rfid.setSystemMask(masks[i]);
            // Records how many frames were sent before this mode, so the subList check below sees
            // only the frames this mode sent.
            int sent = this.reader.commands().size();
            assertTrue(this.rfid.writeBytes(SLI_UID, 8, data, false));
            assertArrayEquals(data, this.rfid.readBytes(SLI_UID, 8, 8));
            final int command = commands[i];
            assertTrue(this.reader.commands().subList(sent, this.reader.commands().size()).stream().anyMatch(c -> (c[1] & 0xFF) == command));
        }

        // A Tag-it tag is outside the transparent commands: the plain ones serve it.
        simulated.uid = TAG_IT_UID;
        // Combines a transparent mode bit with the plain ISO15693 bit, which gives the library a
        // path for a UID that it does not serve transparently.
        this.rfid.setSystemMask(0x10000001L);
        assertTrue(this.rfid.writeBytes(TAG_IT_UID, 16, data, false));
        assertArrayEquals(data, this.rfid.readBytes(TAG_IT_UID, 16, 8));
    }

    /**
     * The responder models pages of four bytes, where a read returns four pages at once and a
     * write stores one page. Both the plain commands and the transparent ones act on the same
     * array.
     */
    @Test
    public void readsAndWritesIso14443aTags() throws Exception
    {
        byte[] uid = bytes(0x04, 0x51, 0x62, 0x73);
        byte[] pages = new byte[64];
        connect(c -> {
            switch (c[1] & 0xFF)
            {
            case 0xC8:
                return reply(0, uid);
            case 0xC9:
                return reply(0, Arrays.copyOfRange(pages, c[3] * 4, c[3] * 4 + 16));
            case 0xCA:
                System.arraycopy(c, 4, pages, c[3] * 4, 4);
                return reply(0);
            case 0x7D: // transparent: MIFARE read (0x30) or write (0xA2)
                // c[11] holds the tag command byte and c[12] the page number inside the
                // transparent frame.
                if (c[11] == 0x30)
                {
                    return reply(0, Arrays.copyOfRange(pages, c[12] * 4, c[12] * 4 + 16));
                }
                System.arraycopy(c, 13, pages, c[12] * 4, 4);
                return reply(0, 0x0A);
            default:
                return reply(0x24);
            }
        });
        this.rfid.setSystemMask(0x100);

        // API offset 0 maps to pages[16], that is page 4, so offset 2 lands at pages[18]. The
        // check on pages 18 to 22 below shows this mapping.
        assertTrue(this.rfid.writeBytes(uid, 2, bytes(7, 8, 9, 10, 11), false));
        assertArrayEquals(bytes(0, 0, 7, 8, 9, 10, 11, 0), this.rfid.readBytes(uid, 0, 8));
        assertArrayEquals(bytes(7, 8, 9, 10, 11), Arrays.copyOfRange(pages, 18, 23));
        // The transparent write keeps the bytes around the data in its first and last block.
        assertTrue(ISO14443A_3000.writeBytes_transparent(this.rfid.getCommunicationHandle(), uid, 1, bytes(0xA, 0xB), false));
        // Before this write pages[16..23] were 0, 0, 7, 8, 9, 10, 11, 0. The write at offset 1
        // puts A and B into pages[17..18] and keeps byte 8 at pages[19].
        assertArrayEquals(bytes(0, 0xA, 0xB, 8, 9, 10, 11, 0), Arrays.copyOfRange(pages, 16, 24));
    }

    @Test
    public void readsAndWritesIidTagsBeyondTheirFirstBlocks() throws Exception
    {
        // This 4-byte ID addresses the iID-L tag, which uses 64-byte blocks that all read back as
        // 0x6C.
        byte[] roc = bytes(0xA1, 0xB2, 0xC3, 0xD4);
        byte[] block = new byte[64];
        Arrays.fill(block, (byte) 0x6C);
        // Each 16-byte block starts with its own number, so a read shows which block the library
        // fetched.
        byte[] memory = new byte[256 * 16];
        for (int number = 0; number < 256; number++)
        {
            memory[number * 16] = (byte) number;
        }
        // One-element arrays let the lambda change counters it captures. locked keeps -1 until a
        // lock command arrives.
        int[] writes = new int[1];
        int[] locked = { -1 };
        connect(c -> {
            switch (c[1] & 0xFF)
            {
            case 0xA1:
                return reply(0, roc);
            case 0xDF: // iID-L block read, 16-bit block number
                // Only block 128 is answered, with c[3] as its high byte; the (byte) cast turns
                // 128 into the signed -128 that the frame holds.
                return c[3] == 0 && c[4] == (byte) 128 ? reply(0, block) : reply(0x24);
            case 0xDE:
                return c[3] == 0 && c[4] == (byte) 128 ? reply(0) : reply(0x24);
            case 0xB1:
                return reply(0, 1, 2, 3, 4, 5, 6, 7, 8);
            case 0xB7: // its type: iID-G with 4000 bytes
                return reply(0, 0, 0, 0, 0, 0, 0x20, 0, 0);
            case 0x93: // iID-G block read: blocks above 124 carry bit 0x40 and count from 125
                // With bit 0x40 set, block c[4] + 124 is meant, so c[3] = 0x40 and c[4] = 1 select
                // block 125.
                int number = (c[4] & 0xFF) + ((c[3] & 0x40) != 0 ? 124 : 0);
                // A block above 124 that is sent without bit 0x40 is rejected, so the library must
                // switch encodings at 125.
                return (c[3] & 0x40) != 0 || number <= 124 ? reply(0, Arrays.copyOfRange(memory, number * 16, number * 16 + 16)) : reply(0x24);
            case 0x92: // iID-G block write: the second one fails once
                // Only the second write fails, which forces exactly one retry.
                if (++writes[0] == 2)
                {
                    return reply(0x24);
                }
                System.arraycopy(c, 5, memory, (c[4] & 0xFF) * 16, 16);
                return reply(0);
            case 0x94: // iID-G lock: one address byte
                locked[0] = c[3] & 0xFF;
                return reply(0);
            default:
                return reply(0x24);
            }
        });
        this.rfid.setSystemMask(2);
        // Offset 128 * 64 starts block 128 of the 64-byte blocks, which is the only iID-L block
        // the responder answers.
        assertArrayEquals(bytes(0x6C, 0x6C), this.rfid.readBytes(roc, 128 * 64, 2));
        assertTrue(iID_L_3000.writeBytes(this.rfid.getCommunicationHandle(), roc, 128 * 64, block, false));

        this.rfid.setSystemMask(8);
        // Offset 2000 with 17 bytes spans blocks 125 and 126, so the result holds 125, then 15
        // zeros, then 126.
        assertArrayEquals(bytes(125, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 126), this.rfid.readBytes(bytes(1, 2, 3, 4, 5, 6, 7, 8), 125 * 16, 17));

        // A failed block write is retried with that block's data.
        byte[] data = new byte[48];
        // Fills block i / 16 with 0xC0 + 0x10 times that index, so offset 160 (block 10) receives
        // 0xC0, 0xD0 and 0xE0 blocks.
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) (0xC0 + i / 16 * 0x10);
        }
        // The second block write (block 11) fails, and the readback only matches if the retry
        // resent 0xD0 data.
        assertTrue(this.rfid.writeBytes(bytes(1, 2, 3, 4, 5, 6, 7, 8), 160, data, false));
        assertArrayEquals(data, this.rfid.readBytes(bytes(1, 2, 3, 4, 5, 6, 7, 8), 160, 48));
        // No data writes no block.
        assertTrue(this.rfid.writeBytes(bytes(1, 2, 3, 4, 5, 6, 7, 8), 160, new byte[0], false));
        // The readback still matches, which shows the empty write changed no block.
        assertArrayEquals(data, this.rfid.readBytes(bytes(1, 2, 3, 4, 5, 6, 7, 8), 160, 48));
        // A locked write above block 124 locks that block, not one of the first.
        assertTrue(this.rfid.writeBytes(bytes(1, 2, 3, 4, 5, 6, 7, 8), 126 * 16, new byte[16], true));
        // The 0x94 handler stores its address byte as it is, so 126 shows that the library did not
        // send 126 minus 124.
        assertEquals(126, locked[0]);
    }

    /**
     * Answers the ISO14443A request, anticollision and select commands through the 0x7D exchange,
     * and the description is derived from the select reply. The ISO15693 part uses the plain 0x20
     * inventory.
     */
    @Test
    public void describesIso14443aTagsBySakAndIso15693TagsByUid() throws Exception
    {
        connect(c -> {
            if (c[1] == 0x20)
            {
                return reply(0, SLI_UID);
            }
            if (c[1] != 0x7D)
            {
                return reply(0x24);
            }
            switch (c[11])
            {
            case 0x26:
                return reply(0, 0x04, 0x00);
            case (byte) 0x93:
                // NVB 0x20 asks for the UID plus its check byte, the XOR of the four UID bytes.
                // Any other 0x93 frame is a select and returns the single SAK byte 0x08.
                return c[12] == 0x20 ? reply(0, 0x04, 0x51, 0x62, 0x73, 0x04 ^ 0x51 ^ 0x62 ^ 0x73) : reply(0, 0x08);
            default:
                return reply(0x24);
            }
        });
        this.rfid.setSystemMask(0x100);
        assertTrue(this.rfid.getTagParameters().contains("UID: 04 51 62 73\n\nTag Parameters:\n   Manufacturer: NXP\n   Tag Type: MIFARE\u00AE Classic 1K"));
        // 1024 follows from the tag type that SAK 0x08 selects.
        assertEquals(1024, this.rfid.getTagMaxLength());

        this.rfid.setSystemMask(1);
        assertTrue(this.rfid.getTagParameters().contains("Tag Type: I-Code\u2122 SLI"));
        // 112 matches Reader3000.tag, although this responder holds no tag memory.
        assertEquals(112, this.rfid.getTagMaxLength());
    }

    @Test
    public void readsTheReaderIdAndSetsItsModeAndAutoOff() throws Exception
    {
        Reader3000 simulated = new Reader3000();
        // Places the script name at EEPROM 4720, which only the 24-bit 0xE3 read can reach.
        System.arraycopy("SCRIPT-1".getBytes("US-ASCII"), 0, simulated.eeprom, 4720, 8);
        connect(simulated);

        ReaderIDInfo info = this.rfid.readReaderID();
        // Comes from bytes 0x34, 0x12 of the 0xF6 reply, read low byte first.
        assertEquals(0x1234, info.getReaderID());
        assertEquals("02.10", info.getHwInfo());
        assertEquals("03.21.05", info.getFwInfo());
        // The ASIC's chip version starts with a byte that has bit 7 set: it is no flag byte.
        assertTrue(info.getHwInformation().toString().contains("Freq: 13.56MHz\nASIC: HF\nChipVersion: 81 02"));

        assertTrue(this.rfid.setReaderMode(ReaderModesEnum.SPC));
        assertEquals(ReaderModesEnum.SPC, this.rfid.getReaderMode().getMode());
        assertTrue(this.rfid.getReaderMode().getScriptName().startsWith("SCRIPT-1"));
        assertTrue(this.rfid.setReaderMode(ReaderModesEnum.DOC));
        assertEquals(ReaderModesEnum.DOC, this.rfid.getReaderMode().getMode());

        assertTrue(this.rfid.setAutoOff(30));
        // The last recorded frame must be the auto-off command, and c[3] carries the value 30.
        byte[] autoOff = this.reader.commands().get(this.reader.commands().size() - 1);
        assertEquals((byte) 0xF5, autoOff[1]);
        assertEquals(30, autoOff[3]);
    }

    /** A TELID sensor answering the 0xBD exchange: its description, calibration and values. */
    private static ReaderStandIn.Responder sensor(byte[] description, byte[] calibration, byte[] values)
    {
        // For command 0xBD, c[2] == 3 asks for calibration. In both kinds of request c[3] == 0xFF
        // picks the second answer, and any other c[3] gets the description or an empty reply.
        return c -> {
            switch (c[1] & 0xFF)
            {
            case 0xBD:
                if (c[2] == 3)
                {
                    return c[3] == (byte) 0xFF ? reply(0, calibration) : reply(0);
                }
                return c[3] == (byte) 0xFF ? reply(0, values) : reply(0, description);
            case 0xF6:
                return reply(0, 0x34, 0x12, 0x00, 0x02, 0x10, 0x03, 0x21, 0x00);
            default:
                return reply(0x24);
            }
        };
    }

    /** A sensor description in the layout without a DIN 15459 UID. */
    private static byte[] legacySensor(int serial, int productCode, int versionCode, int calculationTime)
    {
        // The serial goes big-endian into bytes 2 to 4 (1001 gives 0x00, 0x03, 0xE9), product code
        // into byte 10, version into byte 11, and calculation time into byte 14.
        return bytes(0x01, 0x00, serial >> 16, serial >> 8, serial, 0, 0, 0, 0, 0, productCode, versionCode, 0, 0, calculationTime);
    }

    /**
     * This pair makes a two-value pressure reading that is checked as 1000.0 and 20.07.
     */
    private static final byte[] T241_CALIBRATION = bytes(0x04, 0x00, 0x9C, 0xBF, 0x90, 0x3C, 0x5B, 0x15, 0x5A, 0xF2, 0x82, 0xB8, 0x6E, 0x98);
    private static final byte[] T241_VALUES = bytes(0x04, 0x00, 0x8A, 0xA2, 0x1A, 0x82, 0xC1, 0x3E);

    @Test
    public void readsTelidSensorData() throws Exception
    {
        // The value byte 0x19 is 25, which is read back as 25.0.
        connect(sensor(legacySensor(1001, 0x20, 0x01, 1), null, bytes(0x01, 0x00, 0x19, 0x00)));
        TELIDSensorInfo temperature = this.rfid.getSensorData(1);
        assertArrayEquals(new double[] { 25.0 }, temperature.getSensorValues(), 0.001);
        assertEquals("TELID\u00AE 211 - Temperature transponder", temperature.getTELIDDescription());
        // Swaps only the responder and keeps the same connection and sensor ID.
        this.reader.respond(sensor(legacySensor(1001, 0x20, 0x01, 1), null, bytes(0x01, 0x01, 0xFF, 0x00)));
        assertArrayEquals(new double[] { -2.0 }, this.rfid.getSensorData(1).getSensorValues(), 0.001);
        // A shunt transponder measuring a negative voltage.
        TELIDSensorInfo shunt = new TELIDSensorInfo(bytes(0x01, 0x00, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1));
        // The four bytes after the header, 0xFFF0BDC0, form the signed count -1,000,000, which is
        // expected to read as -1.0.
        shunt.setSensorValueBytes(bytes(0x05, 0x00, 0xFF, 0xF0, 0xBD, 0xC0));
        assertArrayEquals(new double[] { -1.0 }, shunt.getSensorValues(), 0.001);
        // Its reference floats follow the raw count: a resistance, and an old shunt's temperature
        // from a negative count.
        TELIDSensorInfo resistance = new TELIDSensorInfo(bytes(0x01, 0x00, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1));
        // The count is 0x1F4 = 500, followed by the IEEE 754 floats 1.0 (0x3F800000) and 5.0
        // (0x40A00000).
        resistance.setSensorValueBytes(bytes(0x05, 0x00, 0, 0, 0x01, 0xF4, 0x3F, 0x80, 0, 0, 0x40, 0xA0, 0, 0));
        assertArrayEquals(new double[] { 5.0 }, resistance.getSensorValues(), 0.001);
        TELIDSensorInfo oldShunt = new TELIDSensorInfo(bytes(0x01, 0x00, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1));
        // The count 0xFFFFFC18 is -1000, and the floats are 1.0, 2.0 and -39.5 (0xC21E0000).
        oldShunt.setSensorValueBytes(bytes(0x05, 0x00, 0xFF, 0xFF, 0xFC, 0x18, 0x3F, 0x80, 0, 0, 0x40, 0, 0, 0, 0xC2, 0x1E, 0, 0));
        assertArrayEquals(new double[] { 1.0 }, oldShunt.getSensorValues(), 0.001);

        this.reader.respond(sensor(legacySensor(1002, 0x24, 0x15, 1), T241_CALIBRATION, T241_VALUES));
        TELIDSensorInfo pressure = this.rfid.getSensorData(4);
        // The first value is in mbar and the second is the second quantity this sensor reports.
        assertArrayEquals(new double[] { 1000.0, 20.07 }, pressure.getSensorValues(), 0.001);
        assertEquals("mbar", pressure.getSensorUnits()[0]);
    }

    @Test
    public void handlesUnsupportedQcmicsAndAccelerationSensors() throws Exception
    {
        // This description sets calculation time 0xFF, which makes getSensorData throw instead of
        // reading values.
        connect(sensor(legacySensor(1003, 0x20, 0x01, 0xFF), null, bytes(0x01, 0x00, 0x19, 0x00)));
        long started = System.currentTimeMillis();
        try
        {
            this.rfid.getSensorData(1);
            fail("a calculation time of 0xFF marks an unsupported sensor");
        }
        catch (MssException e)
        {
            assertEquals("TELID not supported", e.toString());
        }
        // The exception must arrive within two seconds, so the rejection cannot wait out a full
        // measurement.
        assertTrue(System.currentTimeMillis() - started < 2000);

        byte[] qcmics = new byte[19];
        // Starts the DIN 15459 description layout, with byte 1 set to 0xA0 and the UID text in
        // bytes 2 to 17.
        qcmics[1] = (byte) 0xA0;
        System.arraycopy("25SQCMICSLD1A123".getBytes("US-ASCII"), 0, qcmics, 2, 16);
        qcmics[18] = 1;
        // The value header 0x04, 0x80 differs from the legacy 0x04, 0x00, and the calibration is
        // reused, so the second value again reads 20.07.
        this.reader.respond(sensor(qcmics, T241_CALIBRATION, bytes(0x04, 0x80, 0x8A, 0xA2, 0x1A, 0x82, 0xC1, 0x3E)));
        TELIDSensorInfo pressure = this.rfid.getSensorData(4);
        assertEquals("TELID\u00AE 241.02 - Pressure transponder", pressure.getTELIDDescription());
        assertEquals(20.07, pressure.getSensorValues()[1], 0.001);
        // The QC and QCMICS forms keep the 6-bit bytes of the UID they are made from.
        byte[] uidBytes = new DIN15459_UID("25SQCMICSLD1A123").getUidBytes();
        // Builds the QC form from the 6-bit bytes of the UID. Both this form and the MSS form must
        // give the same bytes back.
        DIN15459_UID_QC qcUid = new DIN15459_UID(uidBytes).getQcUid();
        assertArrayEquals(uidBytes, qcUid.getUidBytes());
        assertArrayEquals(uidBytes, qcUid.getMssUid().getUidBytes());

        // 0xE8, 0x03 read low byte first is 1000, which gives the first of the three axis values,
        // 1.0.
        this.reader.respond(sensor(legacySensor(1004, 0x28, 0x11, 1), null, bytes(0x08, 0x00, 0xE8, 0x03, 0x18, 0x3C, 0x00, 0x00)));
        assertArrayEquals(new double[] { 1.0, -1.0, 0.0 }, this.rfid.getSensorData(8).getSensorValues(), 0.001);
    }

    @Test
    public void keepsCustomMemoryEepromPagesAndPowerStates() throws Exception
    {
        Reader3000 simulated = new Reader3000();
        connect(simulated);
        CommunicationInterface comm = this.rfid.getCommunicationHandle();

        // The eight-byte text goes into the custom user memory, and its length is stored in EEPROM
        // byte 2048.
        assertTrue(this.rfid.programCustomUserMemory("renrator".getBytes("US-ASCII")));
        assertEquals("renrator", new String(this.rfid.readCustomUserMemory(), "US-ASCII"));
        assertEquals(8, simulated.eeprom[2048]);

        byte[] data = new byte[10];
        Arrays.fill(data, (byte) 0x5A);
        int sent = this.reader.commands().size();
        assertTrue(Reader_3000.writeBytesEEPROM(comm, 60, data));
        // Ten bytes at address 60 must take exactly two frames.
        assertEquals(sent + 2, this.reader.commands().size());
        assertArrayEquals(data, Reader_3000.readBytesEEPROM(comm, 60, 10));
        assertTrue(Reader_3000.ledControl(comm, (byte) 1));

        assertEquals(PowerStateEnum.IDLE, ReaderPowerStates.getPowerState(comm));
        assertTrue(ReaderPowerStates.setSuspendState(comm));
        assertEquals(PowerStateEnum.SUSPEND, ReaderPowerStates.getPowerState(comm));
        // A second suspend while already suspended must return false.
        assertFalse(ReaderPowerStates.setSuspendState(comm));
        assertTrue(ReaderPowerStates.setIdleState(comm));
    }

    @Test
    public void sendsScriptDataAndReceivesUnsolicitedOutput() throws Exception
    {
        connect(new Reader3000());

        // Counting the frames first lets awaitCommands block until the trigger frame has arrived.
        int count = this.reader.commands().size();
        assertTrue(this.rfid.sendScriptData(bytes(0x31, 0x32), true));
        // The trigger is a frame starting with 2 and command 0x44, which Reader3000 leaves
        // unanswered, yet sendScriptData still returns true.
        byte[] trigger = this.reader.awaitCommands(count + 1).get(count);
        assertEquals(2, trigger[0]);
        assertEquals(0x44, trigger[5]);
        assertArrayEquals(bytes(0x31, 0x32), Arrays.copyOfRange(trigger, 8, 10));

        // The frame is sent 200 ms later, so receiveOutputData has to wait for data the reader
        // pushes on its own.
        byte[] output = this.reader.frame(bytes(1, 0, 0, 0, 0), reply(0, 0x4F, 0x4B));
        this.reader.sendLater(output, 200);
        assertArrayEquals(bytes(0x4F, 0x4B), this.rfid.receiveOutputData());
        // Flips one bit in the final byte, so the frame fails its check and receiveOutputData
        // gives null.
        output[output.length - 1] ^= 0x01;
        this.reader.sendLater(output, 200);
        assertNull(this.rfid.receiveOutputData());

        int before = this.reader.sent().length;
        assertTrue(this.rfid.sendScriptData(bytes(0x31, 0x32), false));
        byte[] sent = this.reader.sent();
        // Polls for up to 100 times 10 ms until three more raw bytes appear: 0x7E followed by the
        // script data.
        for (int i = 0; i < 100 && sent.length < before + 3; i++)
        {
            Thread.sleep(10);
            sent = this.reader.sent();
        }
        assertArrayEquals(bytes(0x7E, 0x31, 0x32), Arrays.copyOfRange(sent, before, sent.length));
    }

    /**
     * One ISO15693 responder answers an inventory without a mask, rounds with 4- and 8-bit masks,
     * and a deeper round. Command 0xC0 returns two ISO14443A UIDs of different lengths.
     */
    @Test
    public void findsEveryTagThroughThreeCollisionLevels() throws Exception
    {
        byte[] uid1 = bytes(1, 1, 1, 1, 1, 1, 4, 0xE0);
        byte[] uid2 = bytes(2, 2, 2, 2, 2, 2, 4, 0xE0);
        byte[] uid3 = bytes(3, 3, 3, 3, 3, 3, 4, 0xE0);
        connect(c -> {
            if ((c[1] & 0xFF) == 0xC0)
            {
                // The reply is a count of 2, then a length byte before each UID: 4 bytes, then 7
                // bytes.
                return reply(0, 2, 4, 0x04, 0x51, 0x62, 0x73, 7, 0x04, 1, 2, 3, 4, 5, 6);
            }
            // An 8-byte frame is the unmasked inventory. Longer frames carry their mask length in
            // c[11].
            int maskBits = c[2] == 8 ? 0 : c[11];
            switch (maskBits)
            {
            case 0:
                // Reports one UID (uid1) along with further data, so the library has to keep
                // searching deeper.
                byte[] first = new byte[12];
                first[0] = 2;
                first[1] = 0x08;
                System.arraycopy(uid1, 0, first, 2, 8);
                first[11] = 0x03;
                return reply(0, first);
            case 4:
                return reply(0, 1, 0, 0x05);
            case 8:
                return reply(0, 1, 0, 0x07);
            default:
                // The deepest round returns the remaining two UIDs, each with the 0x08 length byte
                // in front.
                byte[] last = new byte[19];
                last[0] = 2;
                last[1] = 0x08;
                System.arraycopy(uid2, 0, last, 2, 8);
                last[10] = 0x08;
                System.arraycopy(uid3, 0, last, 11, 8);
                return reply(0, last);
            }
        });
        CommunicationInterface comm = this.rfid.getCommunicationHandle();

        List<byte[]> uids = ISO15693_3000.inventoryAnticollision(comm);
        assertEquals(3, uids.size());
        assertArrayEquals(uid3, uids.get(2));
        byte[] deepest = this.reader.commands().get(this.reader.commands().size() - 1);
        // The last inventory must carry a 12-bit mask followed by the mask bytes 0x07, 0x53.
        assertArrayEquals(bytes(12, 0x07, 0x53), Arrays.copyOfRange(deepest, 11, 14));

        List<byte[]> iso14443a = ISO14443A_3000.readUIDs(comm);
        assertEquals(2, iso14443a.size());
        // The second UID is the 7-byte one, taken exactly from its length byte.
        assertArrayEquals(bytes(0x04, 1, 2, 3, 4, 5, 6), iso14443a.get(1));
    }

    /**
     * Every command returns result 5. The RFIDFunctions wrapper reports it as null, while
     * Reader_3000 throws ReaderErrorException, so the empty catch is the passing path.
     */
    @Test
    public void reportsReaderErrors() throws Exception
    {
        connect(c -> reply(0x05));
        assertNull(this.rfid.readReaderID());
        try
        {
            Reader_3000.readReaderID(this.rfid.getCommunicationHandle());
            fail("result 5 is a reader error");
        }
        catch (ReaderErrorException expected)
        {
        }
    }
}
