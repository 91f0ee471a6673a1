/*
 * Tests update-file parsing, a full firmware update and SPC sessions against a ReaderStandIn over
 * USB. firmware() and updateFile() build an XML update file, and FwUpdateInfo checks its MD5 and
 * hardware fields. UpdatingReader answers the update's commands and records what the flash and the
 * EEPROM receive, while runUpdate drives FwUpdateControl and collects its progress reports.
 * SpcEvents gathers the heartbeats and raw data that SpcInterfaceControl delivers. The tests feed
 * it either as raw ':'…'@' text or inside protocol frames.
 */
package de.renrator;

import static de.renrator.ReaderStandIn.bytes;
import static de.renrator.ReaderStandIn.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import de.renrator.exceptions.MssException;
import de.renrator.service_control.FwUpdateControl;
import de.renrator.service_control.FwUpdateProcessInfo;
import de.renrator.service_control.FwUpdateProcessState;
import de.renrator.spc_control.RawDataReceived;
import de.renrator.spc_control.ReaderHeartbeat;
import de.renrator.spc_control.SpcInterfaceCallback;
import de.renrator.spc_control.SpcInterfaceControl;
import de.renrator.utils.FwUpdateInfo;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Update files, the firmware update and SPC sessions, over USB. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareAndSpcTest extends UsbReaderTestBase
{
    /** Firmware for hardware A9.01: compatibility marks at 88000, as such readers carry them. */
    private static byte[] firmware()
    {
        // Fills 88040 bytes with i * 7, wrapping within a byte. It then zeroes the last 40 bytes
        // from 88000 onward and sets byte 88001 to 1, as the marks described above.
        byte[] firmware = new byte[88040];
        for (int i = 0; i < firmware.length; i++)
        {
            firmware[i] = (byte) (i * 7);
        }
        Arrays.fill(firmware, 88000, 88040, (byte) 0);
        firmware[88001] = 0x01;
        return firmware;
    }

    private static byte[] updateFile(byte[] firmware, String md5) throws Exception
    {
        if (md5 == null)
        {
            // Without a given MD5, the real digest is used, written as hex with its spaces
            // removed. Passing a wrong value instead lets a test expect the file to be rejected.
            md5 = HelperFunctions.bytesToHexStr(MessageDigest.getInstance("MD5").digest(firmware)).replace(" ", "");
        }
        // HW_CONFIG 169 is 0xA9 and, with HW_INDEX 1, gives the hardware "A9.01". FW_CONFIG 3,
        // FW_INDEX 33 (0x21) and FW_BUILD 5 give "03.21.05", as loadsAndChecksAnUpdateFile
        // asserts.
        String xml = "<?xml version=\"1.0\"?><RFF><MD5>" + md5 + "</MD5><HW_CONFIG>169</HW_CONFIG><HW_INDEX>1</HW_INDEX>"
                + "<FW_CONFIG>3</FW_CONFIG><FW_INDEX>33</FW_INDEX><FW_BUILD>5</FW_BUILD><Description>Test firmware</Description>"
                + "<FWData>" + Base64.encodeToString(firmware, Base64.NO_WRAP) + "</FWData></RFF>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void loadsAndChecksAnUpdateFile() throws Exception
    {
        byte[] firmware = firmware();
        FwUpdateInfo info = new FwUpdateInfo(updateFile(firmware, null));
        assertEquals("A9.01", info.getHwInfo());
        assertEquals("03.21.05", info.getFwInfo());
        assertEquals("Test firmware", info.getDescription());
        // Only the first 79872 bytes, which is 624 pages of 128, come back as the image. The marks
        // at 88000 are therefore not part of what gets flashed.
        assertArrayEquals(Arrays.copyOf(firmware, 79872), info.getFwBytes());
        // Bytes 3 and 4 of the reader ID carry the hardware: 0xA9, 0x01 matches the file, and
        // 0xAA, 0x01 does not.
        assertTrue(info.checkCompatibilityWith(new ReaderIDInfo(bytes(0x34, 0x12, 0x00, 0xA9, 0x01, 0x03, 0x20, 0x00))));
        assertFalse(info.checkCompatibilityWith(new ReaderIDInfo(bytes(0x34, 0x12, 0x00, 0xAA, 0x01, 0x03, 0x20, 0x00))));
        try
        {
            new FwUpdateInfo(updateFile(firmware, "00112233445566778899AABBCCDDEEFF"));
            fail("the MD5 does not match");
        }
        catch (MssException expected)
        {
        }
    }

    /** A reader in service mode: its flash, the EEPROM writes it got, and one flash write it misses. */
    static final class UpdatingReader implements ReaderStandIn.Responder
    {
        /**
         * Holds the pages written, keyed by their 24-bit start address. A TreeMap keeps them in
         * address order.
         */
        final Map<Integer, byte[]> flash = new TreeMap<Integer, byte[]>();
        final byte[] hardware;
        volatile byte[] dateWritten;
        volatile boolean updated;
        /**
         * Set after the first write to page 0x200 has been ignored. Only that one attempt goes
         * unanswered, and the retry is stored.
         */
        boolean missedOne;

        UpdatingReader(int hardwareConfig)
        {
            this.hardware = bytes(hardwareConfig, 0x01);
        }

        @Override
        public byte[] answer(byte[] c)
        {
            // Frames starting with byte 2 carry their command in byte 5. All other frames carry it
            // in byte 1.
            if (c[0] == 2)
            {
                switch (c[5])
                {
                case 0x10: // reader information
                    // The firmware byte is 0x20 before the sleep command and 0x21 after it, so the
                    // update can see the new version once the reader restarts.
                    return reply(0, 0x34, 0x12, 0x00, this.hardware[0], this.hardware[1], 0x03, this.updated ? 0x21 : 0x20, 0x00);
                case 0x28: // hardware information
                    return reply(0, 0x00, 0x01, this.hardware[0], this.hardware[1], 0x03, this.updated ? 0x21 : 0x20, 0x05, 0x02, 0x00);
                default: // EEPROM: no script enabled
                    return reply(0, 0x00);
                }
            }
            switch (c[1] & 0xFF)
            {
            case 0xEC: // flash: 3 erase, 0 write a page, 1 read a page
                // Bytes 4 to 6 form a big-endian address: 0x00, 0x02, 0x00 make 0x200, which is
                // the third page counting from 0x100.
                int address = ((c[4] & 0xFF) << 16) + ((c[5] & 0xFF) << 8) + (c[6] & 0xFF);
                if (c[3] == 0)
                {
                    // Returning null for the first write to 0x200 leaves that frame unanswered.
                    // The update must recover by sending it again.
                    if (address == 0x200 && !this.missedOne)
                    {
                        this.missedOne = true;
                        return null;
                    }
                    // The page data runs from byte 7 up to, but not including, the last two bytes.
                    this.flash.put(address, Arrays.copyOfRange(c, 7, c.length - 2));
                }
                return c[3] == 1 ? reply(0, this.flash.get(address)) : reply(0);
            case 0xE2: // EEPROM write: the date goes to 0x3A
                // Stores the bytes from index 6 up to the last two. The test compares them with
                // the getBCD values of the current date.
                this.dateWritten = Arrays.copyOfRange(c, 6, c.length - 2);
                return reply(0);
            case 0xF3: // sleep: the reader restarts with the new firmware
                this.updated = true;
                return reply(0);
            case 0xF6:
                return reply(0, 0x34, 0x12, 0x00, this.hardware[0], this.hardware[1], 0x03, 0x21, 0x00);
            default: // service mode on and off, short EEPROM writes
                return reply(0);
            }
        }
    }

    /**
     * The list is a CopyOnWriteArrayList so the polling loop can read it while the update appends
     * reports. The loop waits up to 6000 times 10 ms, about a minute, for a report at 100 percent.
     * terminate runs even if no such report arrives.
     */
    private static List<FwUpdateProcessInfo> runUpdate(FwUpdateInfo info) throws Exception
    {
        List<FwUpdateProcessInfo> reports = new CopyOnWriteArrayList<FwUpdateProcessInfo>();
        FwUpdateControl control = new FwUpdateControl(RuntimeEnvironment.getApplication(), info, reports::add, 4, "USB");
        control.initialize();
        for (int i = 0; i < 6000 && (reports.isEmpty() || reports.get(reports.size() - 1).getProgressPercentage() < 100); i++)
        {
            Thread.sleep(10);
        }
        control.terminate();
        return reports;
    }

    @Test
    public void updatesTheFirmwareAndRetriesALostFrame() throws Exception
    {
        FwUpdateInfo info = new FwUpdateInfo(updateFile(firmware(), null));
        UpdatingReader simulated = new UpdatingReader(0xA9);
        this.reader.respond(simulated);

        List<FwUpdateProcessInfo> reports = runUpdate(info);

        // The last report must be COMPLETED and carry the reader information read after the
        // restart, which now shows firmware 03.21.05.
        FwUpdateProcessInfo last = reports.get(reports.size() - 1);
        assertEquals(FwUpdateProcessState.COMPLETED, last.getState());
        assertEquals("03.21.05", ((ReaderIDInfo) last.getExtraObject()).getFwInfo());
        List<FwUpdateProcessState> states = new ArrayList<FwUpdateProcessState>();
        for (int i = 0; i < reports.size(); i++)
        {
            states.add(reports.get(i).getState());
            // Progress may stay the same between reports but must never go back.
            assertTrue(i == 0 || reports.get(i).getProgressPercentage() >= reports.get(i - 1).getProgressPercentage());
        }
        assertTrue(states.toString(), states.containsAll(Arrays.asList(FwUpdateProcessState.ReaderFound, FwUpdateProcessState.Preparations,
                FwUpdateProcessState.PreparingMemory, FwUpdateProcessState.WritingData, FwUpdateProcessState.CheckingWrittenData)));

        byte[] image = info.getFwBytes();
        // Each 128-byte page of the image must be in flash at 0x100 plus its offset, so page 0
        // sits at 0x100 and page 623 at 0x13880. The page at 0x200 proves the lost frame was sent
        // again.
        for (int page = 0; page < image.length / 128; page++)
        {
            assertArrayEquals(Arrays.copyOfRange(image, page * 128, page * 128 + 128), simulated.flash.get(0x100 + page * 128));
        }
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, hence the + 1. The year is reduced to its last two digits.
        assertArrayEquals(bytes(HelperFunctions.getBCD(now.get(Calendar.YEAR) % 100), HelperFunctions.getBCD(now.get(Calendar.MONTH) + 1),
                HelperFunctions.getBCD(now.get(Calendar.DAY_OF_MONTH))), simulated.dateWritten);
    }

    @Test
    public void refusesAnIncompatibleReader() throws Exception
    {
        // Hardware 0xAA does not match the file's 0xA9, so the last report must be
        // ERROR_ReaderNotCompatible.
        this.reader.respond(new UpdatingReader(0xAA));
        List<FwUpdateProcessInfo> reports = runUpdate(new FwUpdateInfo(updateFile(firmware(), null)));
        assertEquals(FwUpdateProcessState.ERROR_ReaderNotCompatible, reports.get(reports.size() - 1).getState());
    }

    /** Collects what an SPC session hands to its callback. */
    static final class SpcEvents implements SpcInterfaceCallback
    {
        final List<ReaderHeartbeat> heartbeats = new CopyOnWriteArrayList<ReaderHeartbeat>();
        final List<RawDataReceived> rawData = new CopyOnWriteArrayList<RawDataReceived>();

        @Override
        public void spcRawDataReceived(RawDataReceived _rawData)
        {
            this.rawData.add(_rawData);
        }

        @Override
        public void spcReaderHeartbeatReceived(ReaderHeartbeat _readerData)
        {
            this.heartbeats.add(_readerData);
        }

        /**
         * Polls up to 300 times at 10 ms until both lists reach the given sizes. It also returns
         * on timeout and leaves any shortfall to the asserts.
         */
        void await(int heartbeats, int rawData) throws InterruptedException
        {
            for (int i = 0; i < 300 && (this.heartbeats.size() < heartbeats || this.rawData.size() < rawData); i++)
            {
                Thread.sleep(10);
            }
        }
    }

    /**
     * Heartbeat payload that the tests expect to yield reader ID 0x030201 and battery status
     * PERFECT.
     */
    private static final String HEARTBEAT = "0102030000000000047E03E8";

    private static SpcInterfaceControl open(SpcInterfaceControl spc) throws Exception
    {
        // Opening may finish later, so the port state is polled up to 500 times at 10 ms before
        // the control is returned.
        spc.openCommunicationPort();
        for (int i = 0; i < 500 && !spc.getIsCommunicationPortOpen(); i++)
        {
            Thread.sleep(10);
        }
        return spc;
    }

    @Test
    public void runsAnSpcSessionOnRawData() throws Exception
    {
        SpcEvents events = new SpcEvents();
        SpcInterfaceControl spc = open(new SpcInterfaceControl(RuntimeEnvironment.getApplication(), events, 4, "USB"));

        // Raw pieces start with ':' and end with '@', and a leading H marks a heartbeat.
        this.reader.sendRaw(":H".concat(HEARTBEAT).concat("@").getBytes(StandardCharsets.US_ASCII));
        events.await(1, 0);
        this.reader.sendRaw(":DATA-1@".getBytes(StandardCharsets.US_ASCII));
        events.await(1, 1);
        // A piece whose suffix was lost is dropped; the piece after it is handed out once.
        this.reader.sendRaw(":LOST-1".getBytes(StandardCharsets.US_ASCII));
        this.reader.sendRaw(":SCAN-1@".getBytes(StandardCharsets.US_ASCII));
        events.await(1, 2);
        this.reader.sendRaw(":SCAN-2@".getBytes(StandardCharsets.US_ASCII));
        // A heartbeat without battery bytes is still a heartbeat.
        this.reader.sendRaw(":H01020300000000000000@".getBytes(StandardCharsets.US_ASCII));
        events.await(2, 3);
        // A piece followed only by the next prefix is handed out once.
        this.reader.sendRaw("SCAN-3@:".getBytes(StandardCharsets.US_ASCII));
        events.await(2, 4);
        this.reader.sendRaw("SCAN-4@".getBytes(StandardCharsets.US_ASCII));
        events.await(2, 5);
        // The request "31" must reach the reader as 0x7E followed by its ASCII bytes 0x33, 0x31,
        // as checked at the end. The loop waits until three bytes have been sent.
        spc.sendSpcRequest("31");
        byte[] sent = new byte[0];
        for (int i = 0; i < 100 && sent.length < 3; i++)
        {
            Thread.sleep(10);
            sent = this.reader.sent();
        }
        spc.closeCommunicationPort();

        assertEquals(0x030201, events.heartbeats.get(0).getReaderID());
        assertEquals(ReaderHeartbeat.BatStatus.PERFECT, events.heartbeats.get(0).getBatStatus());
        assertEquals(Arrays.asList("DATA-1", "SCAN-1", "SCAN-2", "SCAN-3", "SCAN-4"), events.rawData.stream().map(RawDataReceived::getDataReceived).toList());
        // Raw data is tagged with the reader ID from the heartbeat received before it.
        assertEquals(0x030201, events.rawData.get(0).getReaderID());
        assertEquals(ReaderHeartbeat.BatStatus.UNKNOWN, events.heartbeats.get(1).getBatStatus());
        assertArrayEquals(bytes(0x7E, 0x33, 0x31), sent);
    }

    @Test
    public void opensThePortGivenToEachControl() throws Exception
    {
        ReaderStandIn bluetoothReader = ReaderStandIn.bluetooth("iID PENsolid", "00:11:22:AA:BB:CC");
        try
        {
            // A control made later for another port does not change the port of the first.
            SpcInterfaceControl spc = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), new SpcEvents(), 2, "PENsolid");
            new SpcInterfaceControl(RuntimeEnvironment.getApplication(), new SpcEvents(), 2, "no such reader");
            assertTrue(open(spc).getIsCommunicationPortOpen());
            spc.closeCommunicationPort();

            FwUpdateInfo info = new FwUpdateInfo(updateFile(firmware(), null));
            FwUpdateControl control = new FwUpdateControl(RuntimeEnvironment.getApplication(), info, report -> {}, 2, "PENsolid");
            // As with the SPC control, a later FwUpdateControl made for an unknown name must not
            // redirect the first one.
            new FwUpdateControl(RuntimeEnvironment.getApplication(), info, report -> {}, 2, "no such reader");
            control.initialize();
            for (int i = 0; i < 500 && !control.isConnected(); i++)
            {
                Thread.sleep(10);
            }
            assertTrue(control.isConnected());
            control.terminate();
        }
        finally
        {
            bluetoothReader.close();
            ShadowBluetoothDevice.reset();
        }
    }

    @Test
    public void runsAnSpcSessionOnProtocolFrames() throws Exception
    {
        SpcEvents events = new SpcEvents();
        // The extra true argument selects the protocol-frame session. Heartbeats and data then
        // arrive wrapped in frames, and requests go out as commands.
        SpcInterfaceControl spc = open(new SpcInterfaceControl(RuntimeEnvironment.getApplication(), events, 4, "USB", true));
        // Header of the unsolicited frames the ReaderStandIn pushes, with command byte 0x33. Each
        // frame carries result 0 and the ASCII text as its data.
        byte[] unsolicited = bytes(2, 0x33, 0, 0, 0, 0);

        this.reader.sendRaw(this.reader.frame(unsolicited, reply(0, ("H" + HEARTBEAT).getBytes(StandardCharsets.US_ASCII))));
        events.await(1, 0);
        this.reader.sendRaw(this.reader.frame(unsolicited, reply(0, "DATA-2".getBytes(StandardCharsets.US_ASCII))));
        events.await(1, 1);
        // In this mode the request goes out as command 0x44, with the request byte 0x31 at index 8
        // of the frame.
        spc.sendSpcRequest(bytes(0x31));
        byte[] trigger = this.reader.awaitCommands(1).get(0);
        spc.closeCommunicationPort();

        assertEquals(0x030201, events.heartbeats.get(0).getReaderID());
        assertEquals("DATA-2", events.rawData.get(0).getDataReceived());
        assertEquals(0x44, trigger[5]);
        assertEquals(0x31, trigger[8]);
    }
}
