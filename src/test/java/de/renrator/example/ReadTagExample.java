package de.renrator.example;

import de.renrator.ReaderStandIn;
import de.renrator.functions.RFIDFunctions;
import de.renrator.utils.HelperFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How an app reads a tag: connect to a USB reader, identify an ISO15693 tag and read its first
 * 8 bytes. Robolectric is the Android host here, and ReaderStandIn plays the USB reader.
 * Run it with: mvn -q test -Dtest=ReadTagExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadTagExample
{
    @Test
    public void readTag() throws Exception
    {
        // The host's part: a USB reader with an ISO15693 tag in its field.
        byte[] uid = ReaderStandIn.bytes(0x11, 0x22, 0x33, 0x44, 0x00, 0x01, 0x04, 0xE0);
        byte[] tagMemory = "renrator".getBytes("US-ASCII");
        ReaderStandIn reader = ReaderStandIn.usb().respond(ReaderStandIn.iso15693Tag(uid, tagMemory));

        // What an app does.
        RFIDFunctions rfid = new RFIDFunctions(RuntimeEnvironment.getApplication(), 4);
        rfid.setProtocolType(3);
        rfid.setSystemMask(1);
        rfid.initialize();
        for (int i = 0; i < 500 && rfid.isConnected() != true; i++)
        {
            Thread.sleep(10);
        }

        byte[] foundUid = rfid.identify();
        System.out.println("UID:   " + HelperFunctions.bytesToHexStr(foundUid));
        byte[] data = rfid.readBytes(foundUid, 0, 8);
        System.out.println("Bytes: " + HelperFunctions.bytesToHexStr(data) + " (\"" + new String(data, "US-ASCII") + "\")");

        rfid.terminate();
        reader.close();
    }
}
