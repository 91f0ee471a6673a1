/*
 * Tests connecting an RFIDFunctions to readers over Bluetooth classic and BLE under Robolectric
 * shadows, along with device discovery, permission checks and the BLE battery helper. Each
 * connection test first builds a ReaderStandIn device. It then connects through start(), which
 * keeps one RFIDFunctions across attempts. It waits with ReaderStandIn.awaitConnected before any
 * command is sent. tearDown terminates the functions, closes the ReaderStandIn and resets the
 * shadowed Bluetooth devices, so nothing is carried into the next test.
 */
package de.renrator;

import static de.renrator.ReaderStandIn.bytes;
import static de.renrator.ReaderStandIn.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.utils.BleBatStateHelper;
import de.renrator.utils.BluetoothDeviceScan;
import de.renrator.utils.PermissionFunctions;
import de.renrator.utils.ReaderIDInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Bluetooth classic, BLE and finding readers. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest
{
    /**
     * Used by both the bonded device and the scan results. connectsOverBluetoothByNameAndByMac
     * also connects with the lower-case form of this address and still finds the device.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";

    private ReaderStandIn reader;
    private RFIDFunctions rfid;

    @Before
    public void setUp()
    {
        // Called before every test, so each one starts from ReaderStandIn's reset settings rather
        // than from those a previous test left behind.
        ReaderStandIn.resetSettings();
    }

    @After
    public void tearDown()
    {
        if (this.rfid != null)
        {
            this.rfid.terminate();
        }
        if (this.reader != null)
        {
            this.reader.close();
        }
        ShadowBluetoothDevice.reset();
    }

    /** Connects with the same RFIDFunctions each time, as an app that tries again does. */
    private void start(int portType, String portName) throws MssException
    {
        // The instance is made only once, so a call that follows a failed initialize runs on the
        // same object. A test that needs a fresh instance sets rfid to null first.
        if (this.rfid == null)
        {
            this.rfid = new RFIDFunctions(RuntimeEnvironment.getApplication(), portType);
        }
        this.rfid.setPortName(portName);
        this.rfid.initialize();
    }

    @Test
    public void connectsOverBluetoothByNameAndByMac() throws Exception
    {
        byte[] memory = bytes(9, 8, 7, 6, 5, 4, 3, 2);
        // The device is named "iID PENsolid", while the port name passed next is "pensolid". The
        // lookup by name must therefore succeed despite the different case and the missing prefix.
        this.reader = ReaderStandIn.bluetooth("iID PENsolid", MAC).respond(ReaderStandIn.iso15693Tag(UsbReaderTest.ISO15693_UID, memory));

        start(2, "pensolid");
        ReaderStandIn.awaitConnected(this.rfid, true);
        this.rfid.setSystemMask(1);
        assertArrayEquals(UsbReaderTest.ISO15693_UID, this.rfid.identify());
        assertArrayEquals(memory, this.rfid.readBytes(UsbReaderTest.ISO15693_UID, 0, 8));
        // Over Bluetooth a sequence byte follows the command's CRC.
        byte[] command = this.reader.commands().get(0);
        // Checks the frame length against its length byte at index 2: the whole frame must be
        // exactly six bytes longer than that value.
        assertEquals(command[2] + 6, command.length);
        this.rfid.terminate();
        ReaderStandIn.awaitConnected(this.rfid, false);
        assertFalse(this.rfid.isConnected());

        // Resetting the shadows and dropping rfid makes the second half start from a new
        // RFIDFunctions. Connecting by the lower-case MAC therefore cannot reuse the earlier
        // connection.
        ShadowBluetoothDevice.reset();
        this.rfid = null;
        start(2, MAC.toLowerCase());
        ReaderStandIn.awaitConnected(this.rfid, true);
        assertArrayEquals(UsbReaderTest.ISO15693_UID, this.rfid.identify());
    }

    @Test
    public void connectsOverBluetoothAfterAFailedAttempt() throws Exception
    {
        this.reader = ReaderStandIn.bluetooth("iID PENsolid", MAC).respond(ReaderStandIn.iso15693Tag(UsbReaderTest.ISO15693_UID, new byte[8]));
        // With the adapter disabled, initialize must throw an MssException instead of starting to
        // connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        try
        {
            start(2, "PENsolid");
            fail("Bluetooth is off");
        }
        catch (MssException expected)
        {
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // An unknown name raises no exception here, but the functions must not be left in the
        // connecting state.
        start(2, "no such reader");
        assertFalse(this.rfid.isConnecting());

        start(2, "PENsolid");
        ReaderStandIn.awaitConnected(this.rfid, true);
        assertTrue(this.rfid.isConnected());
    }

    @Test
    public void exchangesV4FramesOverBleAfterAFailedAttempt() throws Exception
    {
        // Only a command whose byte 5 is 0x10 gets a full answer. Its data begins 0x34, 0x12,
        // which readReaderID turns into ID 0x1234, followed by 0x01, 0x02, which is shown as
        // hardware "01.02". Every other command gets result 0x24.
        this.reader = ReaderStandIn.ble("iID ble", MAC).respond(command -> command[5] == 0x10
                ? reply(0, 0x34, 0x12, 0x00, 0x01, 0x02, 0x03, 0x04, 0x00)
                : reply(0x24));
        // Without BLUETOOTH_SCAN the start must fail with an MssException. Granting the permission
        // afterwards lets the same instance connect.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        try
        {
            start(5, "ble");
            fail("BLUETOOTH_SCAN is missing");
        }
        catch (MssException expected)
        {
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);

        start(5, "ble");
        // The protocol type is set before the connection is awaited. The main looper is then run
        // for 50 ms so that callbacks posted to it while connecting get delivered.
        this.rfid.setProtocolType(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ReaderStandIn.awaitConnected(this.rfid, true);

        ReaderIDInfo info = this.rfid.readReaderID();
        assertEquals(0x1234, info.getReaderID());
        assertEquals("01.02", info.getHwInfo());
        this.rfid.terminate();
        ReaderStandIn.awaitConnected(this.rfid, false);
        assertFalse(this.rfid.isConnected());
    }

    @Test
    public void aBleLinkDroppedWhileConnectingLeavesTheReaderDisconnected() throws Exception
    {
        // The device is bonded with three permissions granted, and the BLE system feature is
        // switched on, so the connect attempt gets as far as opening a GATT.
        BluetoothDevice device = ReaderStandIn.bondedDevice("iID ble", MAC, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        start(5, MAC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Polls up to 200 times at 10 ms for the GATT that the connect attempt opens. The get(0)
        // below fails if none appeared.
        for (int i = 0; i < 200 && shadowOf(device).getBluetoothGatts().isEmpty(); i++)
        {
            Thread.sleep(10);
        }
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
        // A connection immediately followed by a disconnection must end the connecting state and
        // must not leave the reader connected.
        gatt.notifyConnection(MAC);
        gatt.notifyDisconnection(MAC);

        for (int i = 0; i < 200 && this.rfid.isConnecting(); i++)
        {
            Thread.sleep(10);
        }
        assertFalse(this.rfid.isConnecting());
        assertFalse(this.rfid.isConnected());
    }

    @Test
    public void findsPairedAndScannedReaders() throws Exception
    {
        BluetoothDevice paired = ReaderStandIn.bondedDevice("iID PENsolid", MAC);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        CountDownLatch delivered = new CountDownLatch(1);
        // The callback collects the delivered list and counts down the latch, so the test can wait
        // for the delivery to arrive from another thread.
        BluetoothDeviceScan.BluetoothLeScanCallback callback = devices -> {
            found.addAll(devices);
            delivered.countDown();
        };

        assertEquals(1, BluetoothDeviceScan.getPairedDevices(adapter).size());
        try
        {
            // A null adapter must make startBleScan throw a RuntimeException.
            BluetoothDeviceScan.startBleScan(null, callback, 200);
            fail("There is no Bluetooth adapter");
        }
        catch (RuntimeException expected)
        {
        }

        shadowOf(adapter).setEnabled(true);
        BluetoothDeviceScan.startBleScan(adapter, callback, 200);
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:DD");
        shadowOf(other).setName("Headset");
        // Each registered scan callback gets the paired reader twice, with different signal
        // strengths, and an unrelated device named "Headset" in between.
        for (ScanCallback scanCallback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
        {
            scanCallback.onScanResult(0, new ScanResult(paired, null, -40, 0));
            scanCallback.onScanResult(0, new ScanResult(other, null, -40, 0));
            scanCallback.onScanResult(0, new ScanResult(paired, null, -42, 0));
        }

        assertTrue(delivered.await(2, TimeUnit.SECONDS));
        // Exactly one device must arrive: the duplicate report of the reader is merged and the
        // headset is left out. Afterwards no scan callback may remain registered, which shows the
        // scan was stopped.
        assertEquals(1, found.size());
        assertEquals(MAC, found.get(0).getAddress());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void namesThePermissionsAPortTypeStillNeeds()
    {
        // With nothing granted, port type 2 needs three permissions and port type 4 needs none.
        // Once two permissions are granted, port type 5 needs only BLUETOOTH_SCAN.
        assertEquals(3, PermissionFunctions.getNeededPermissions(RuntimeEnvironment.getApplication(), 2).length);
        assertEquals(0, PermissionFunctions.getNeededPermissions(RuntimeEnvironment.getApplication(), 4).length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_SCAN },
                PermissionFunctions.getNeededPermissions(RuntimeEnvironment.getApplication(), 5));
    }

    @Test
    public void readsTheBleModulesBatteryLevel()
    {
        BluetoothDevice device = ReaderStandIn.bondedDevice("iID ble", MAC, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        // The service and characteristic use the standard Bluetooth Battery Service and Battery
        // Level UUIDs, and the level holds 87.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(level);
        level.setValue(new byte[] { 87 });
        BleBatStateHelper helper = new BleBatStateHelper(gatt, level);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                helper.setAvailable();
            }
        });

        assertEquals(87, helper.getBatPercentage());
        // With no characteristic, the helper must report -1.
        assertEquals(-1, new BleBatStateHelper(gatt, null).getBatPercentage());
    }
}
