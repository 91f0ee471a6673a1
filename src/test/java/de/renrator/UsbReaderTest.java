/*
 * Tests drive RFIDFunctions as an app would, against a USB reader that ReaderStandIn plays, and
 * check what the library reports. Each test first gives the reader a respond function that maps
 * each command it receives to a reply. It then connects, sets a system mask and asserts on
 * identify, readBytes, getTagParameters or the port lines. The base class resets the settings
 * before each test and afterwards terminates any rfid still held, then closes the reader.
 */
package de.renrator;

import static de.renrator.ReaderStandIn.bytes;
import static de.renrator.ReaderStandIn.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import de.renrator.interfaces.CommunicationInterface;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library over USB, through RFIDFunctions as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest extends UsbReaderTestBase
{
    static final byte[] ISO15693_UID = bytes(0x11, 0x22, 0x33, 0x44, 0x00, 0x01, 0x04, 0xE0);

    @Test
    public void connectsIdentifiesReadsAndTerminates() throws Exception
    {
        byte[] memory = bytes(1, 2, 3, 4, 5, 6, 7, 8);
        this.reader.respond(ReaderStandIn.iso15693Tag(ISO15693_UID, memory));
        this.rfid = ReaderStandIn.connect(4, 3);
        assertTrue(this.rfid.isConnected());
        this.rfid.setSystemMask(1);

        assertArrayEquals(ISO15693_UID, this.rfid.identify());
        assertArrayEquals(memory, this.rfid.readBytes(ISO15693_UID, 0, 8));

        this.rfid.terminate();
        ReaderStandIn.awaitConnected(this.rfid, false);
        assertFalse(this.rfid.isConnected());
        // Clearing rfid stops tearDown from terminating a second time after this test already has.
        this.rfid = null;
    }

    @Test
    public void identifiesAnIidNTagByItsRoc() throws Exception
    {
        byte[] roc = bytes(0xA1, 0xB2, 0xC3, 0xD4);
        // Only commands whose second byte is 0x8C get the ROC back, and every other command gets
        // reply(0x24), so identify succeeds only by way of that command.
        this.reader.respond(command -> command[1] == (byte) 0x8C ? reply(0, roc) : reply(0x24));
        this.rfid = ReaderStandIn.connect(4, 3);
        this.rfid.setSystemMask(0x10);

        assertArrayEquals(roc, this.rfid.identify());
        assertTrue(this.rfid.getTagParameters().contains("iID"));
    }

    @Test
    public void identifiesAnIso15693TagWithProtocolV4() throws Exception
    {
        // Only a command with bytes 4 and 5 equal to 0x50 and 0x20 gets the UID back.
        this.reader.respond(command -> command[4] == 0x50 && command[5] == 0x20 ? reply(0, ISO15693_UID) : reply(0x24));
        this.rfid = ReaderStandIn.connect(4, 4);
        this.rfid.setSystemMask(1);

        assertArrayEquals(ISO15693_UID, this.rfid.identify());
        assertTrue(this.rfid.getTagParameters().contains("SLI"));
    }

    @Test
    public void describesAnIso14443aTagThroughNtagGetVersion() throws Exception
    {
        this.reader.respond(command -> {
            if (command[1] != 0x7D)
            {
                return reply(0x24);
            }
            // For commands whose second byte is 0x7D, byte 11 picks the reply.
            switch (command[11])
            {
            case 0x26:
                return reply(0, 0x44, 0x00);
            case (byte) 0x93:
                // The final byte is the XOR of the four before it: 0x04^0x51 = 0x55, ^0x62 = 0x37,
                // ^0x73 = 0x44.
                return command[12] == 0x20 ? reply(0, 0x04, 0x51, 0x62, 0x73, 0x04 ^ 0x51 ^ 0x62 ^ 0x73) : reply(0, 0x00);
            case 0x60:
                return reply(0, bytes(0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03));
            default:
                return reply(0x24);
            }
        });
        this.rfid = ReaderStandIn.connect(4, 3);
        this.rfid.setSystemMask(0x100);

        String description = this.rfid.getTagParameters();

        // The description is passed as the message, so a failure prints what was actually
        // returned.
        assertTrue(description, description.contains("NTAG\u00AE 215"));
        // Expects 126 pages of 4 bytes, that is 504.
        assertEquals(126 * 4, this.rfid.getTagMaxLength());
    }

    @Test
    public void setsRtsAndDtrOnTheUsbPort() throws Exception
    {
        this.rfid = ReaderStandIn.connect(4, 3);
        CommunicationInterface port = this.rfid.getCommunicationHandle();

        // Each pin is set or cleared and then read back through the same handle.
        port.setRTS();
        port.clearDTR();
        assertTrue(port.isRTS());
        assertFalse(port.isDTR());
        port.clearRTS();
        assertFalse(port.isRTS());
    }

    @Test
    public void aDetachedReaderReadsDisconnectedAndConnectsAgain() throws Exception
    {
        this.reader.respond(ReaderStandIn.iso15693Tag(ISO15693_UID, new byte[8]));
        this.rfid = ReaderStandIn.connect(4, 3);
        this.rfid.setSystemMask(1);

        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, ReaderStandIn.usbDevice());
        RuntimeEnvironment.getApplication().sendBroadcast(detached);
        // Running the main looper until it is idle delivers the detach broadcast before the test
        // waits on the connection state.
        shadowOf(Looper.getMainLooper()).idle();
        ReaderStandIn.awaitConnected(this.rfid, false);
        assertFalse(this.rfid.isConnected());

        // Calling initialize again has to reconnect, and identify is only tried once
        // awaitConnected has seen the connection come back.
        this.rfid.initialize();
        ReaderStandIn.awaitConnected(this.rfid, true);
        assertArrayEquals(ISO15693_UID, this.rfid.identify());
    }
}
