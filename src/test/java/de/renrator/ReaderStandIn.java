package de.renrator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import de.renrator.functions.RFIDFunctions;
import de.renrator.utils.BtSocketTypesEnum;
import de.renrator.utils.GlobalParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Plays the reader on a port for the tests. It cuts the library's bytes into command frames (3000,
 * v4 or LEGIC, by their first byte), keeps them, and answers each with the next reply of the test's
 * script, or with what the test's responder computes from the command. A reply is the result byte
 * followed by the data; it is framed as the reader frames it, with its CRC, so the library's own
 * framing, checks and parsing do the work.
 */
public final class ReaderStandIn implements AutoCloseable
{
    /** Computes the reply (result byte, then data) to one command frame; null sends nothing. */
    public interface Responder
    {
        byte[] answer(byte[] command);
    }

    /** The reader's end of a link: read what the library sent, write to the library. */
    public interface Link
    {
        /** What has arrived from the library, possibly empty; never blocks long. */
        byte[] read() throws Exception;

        void write(byte[] bytes) throws Exception;

        /** Whether 3000 frames carry the Bluetooth sequence byte. */
        boolean isBluetooth();
    }

    /** Lets the tests reach the connection that the library opens on the USB device. */
    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager
    {
        static volatile UsbDeviceConnection lastConnection;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device)
        {
            UsbDeviceConnection connection = super.openDevice(device);
            lastConnection = connection;
            return connection;
        }
    }

    private final Link link;
    private final Deque<byte[]> script = new ArrayDeque<byte[]>();
    private final List<byte[]> commands = new ArrayList<byte[]>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private volatile Responder responder;
    /** When set, the next answer goes out with a broken CRC. */
    public volatile boolean corruptNextAnswer;
    private volatile boolean running = true;
    private volatile byte[] later;
    private volatile long laterAt;
    private final Thread thread;

    public ReaderStandIn(Link link)
    {
        this.link = link;
        this.thread = new Thread(this::serve, "reader stand-in");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /** A USB reader (VID 1027, PID 45248, product "USB RFID Reader") attached with permission. */
    public static ReaderStandIn usb()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice(), true);
        UsbManagerShadow.lastConnection = null;
        return new ReaderStandIn(new Link()
        {
            @Override
            public byte[] read() throws Exception
            {
                UsbDeviceConnection connection = UsbManagerShadow.lastConnection;
                // The stream exists once the library has claimed the interface.
                InputStream fromLibrary = connection == null ? null : shadowOf(connection).getOutgoingDataStream();
                int available = fromLibrary == null ? 0 : fromLibrary.available();
                byte[] bytes = new byte[available];
                int read = available > 0 ? fromLibrary.read(bytes) : 0;
                return Arrays.copyOf(bytes, Math.max(read, 0));
            }

            @Override
            public void write(byte[] bytes) throws Exception
            {
                // The connection the library opened last, also before this thread's first read sees it
                ShadowUsbDeviceConnection shadow = shadowOf(UsbManagerShadow.lastConnection);
                shadow.writeIncomingData(bytes);
                // The request's pipe wakes its reader only on a 1 s tick unless it is flushed.
                Object listener = field(shadow, "dataListener");
                Method getRequest = listener.getClass().getMethod("getUsbRequest");
                getRequest.setAccessible(true);
                Object request = getRequest.invoke(listener);
                ((OutputStream) field(Shadow.extract(request), "incomingDataPipedOutputStream")).flush();
            }

            @Override
            public boolean isBluetooth()
            {
                return false;
            }
        });
    }

    /** A reader bonded under this name and MAC address, with Bluetooth on and its permissions granted. */
    static BluetoothDevice bondedDevice(String name, String mac, String... permissions)
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device)));
        return device;
    }

    /** A reader on Bluetooth classic (port type 2), on the socket type Robolectric serves. */
    public static ReaderStandIn bluetooth(String name, String mac)
    {
        BluetoothDevice device = bondedDevice(name, mac, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        GlobalParameters.mBtSocketType = BtSocketTypesEnum.APIsec;
        return new ReaderStandIn(new Link()
        {
            private BluetoothSocket socket()
            {
                try
                {
                    // Robolectric hands every caller the same socket.
                    return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
                }
                catch (IOException e)
                {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public byte[] read() throws Exception
            {
                // The library never flushes, so the sink is polled rather than read blocking.
                InputStream fromLibrary = shadowOf(this.socket()).getOutputStreamSink();
                byte[] bytes = new byte[fromLibrary.available()];
                int read = bytes.length > 0 ? fromLibrary.read(bytes) : 0;
                return Arrays.copyOf(bytes, read);
            }

            @Override
            public void write(byte[] bytes) throws Exception
            {
                OutputStream toLibrary = shadowOf(this.socket()).getInputStreamFeeder();
                toLibrary.write(bytes);
                toLibrary.flush();
            }

            @Override
            public boolean isBluetooth()
            {
                return true;
            }
        });
    }

    /**
     * A reader on BLE (port type 5): once the library opens its GATT connection, the reader offers
     * its data service and connects; frames go out as characteristic writes and come back as
     * indications.
     */
    public static ReaderStandIn ble(String name, String mac)
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice device = bondedDevice(name, mac, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("5fac82cd-1930-4ea7-b231-9eec25346491"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("74eec393-34f5-4443-a9cf-9dd4606e380a"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return new ReaderStandIn(new Link()
        {
            private BluetoothGatt gatt;
            private byte[] lastWrite;

            @Override
            public byte[] read()
            {
                List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
                if (gatts.isEmpty())
                {
                    return new byte[0];
                }
                if (this.gatt != gatts.get(gatts.size() - 1))
                {
                    this.gatt = gatts.get(gatts.size() - 1);
                    shadowOf(this.gatt).addDiscoverableService(service);
                    shadowOf(this.gatt).notifyConnection(mac);
                }
                // Only the last write is kept; a frame is the value the characteristic was written with.
                byte[] written = shadowOf(this.gatt).getLatestWrittenBytes();
                if (written == null || written == this.lastWrite || written != characteristic.getValue())
                {
                    return new byte[0];
                }
                this.lastWrite = written;
                return written.clone();
            }

            @Override
            public void write(byte[] bytes)
            {
                characteristic.setValue(bytes);
                shadowOf(this.gatt).getGattCallback().onCharacteristicChanged(this.gatt, characteristic);
            }

            @Override
            public boolean isBluetooth()
            {
                return true;
            }
        });
    }

    static UsbDevice usbDevice()
    {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 255, 255, 255);
        usbInterface.setEndpoints(new UsbEndpoint[] { in, out });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[] { usbInterface });
        IUsbSerialReader serial = new IUsbSerialReader.Stub()
        {
            @Override
            public String getSerial(String packageName)
            {
                return "RR000001";
            }
        };
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 45248, 0, 0, 0, "renrator", "USB RFID Reader", "1.0",
                new UsbConfiguration[] { configuration }, "RR000001", false, false, false, false, false).build(serial);
    }

    private static Object field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sets the library's shared settings back to their defaults. */
    public static void resetSettings()
    {
        GlobalParameters.mPortName = "PEN";
        GlobalParameters.mSystemMask = 3567L;
        GlobalParameters.mInterfaceType = 1356;
        GlobalParameters.mPage = 3;
        GlobalParameters.mFunctionsTimeout = 500;
        GlobalParameters.mProtocolType = 3;
        GlobalParameters.mBaudrate = 57600;
        GlobalParameters.mBtSocketType = BtSocketTypesEnum.AUTO;
        GlobalParameters.mAutoSortUhfScanUsingRSSI = false;
        GlobalParameters.mMyD_CustomMode = false;
    }

    /** Starts the connection as an app does and waits until the reader is connected. */
    public static RFIDFunctions connect(int portType, int protocolType) throws Exception
    {
        RFIDFunctions rfid = new RFIDFunctions(RuntimeEnvironment.getApplication(), portType);
        rfid.setProtocolType(protocolType);
        rfid.initialize();
        awaitConnected(rfid, true);
        return rfid;
    }

    /** Waits up to 5 s for isConnected to read the given state. */
    public static void awaitConnected(RFIDFunctions rfid, boolean connected) throws InterruptedException
    {
        for (int i = 0; i < 500 && rfid.isConnected() != connected; i++)
        {
            Thread.sleep(10);
        }
    }

    /** An ISO15693 tag with 4-byte blocks in the field of a 3000 reader: UID, option and block reads. */
    public static Responder iso15693Tag(byte[] uid, byte[] memory)
    {
        return command -> {
            switch (command[1])
            {
            case 0x20:
                return reply(0, uid);
            case 0x41:
                return reply(0, Arrays.copyOfRange(memory, command[3] * 4, command[3] * 4 + 4));
            default:
                return reply(0);
            }
        };
    }

    /** Queues replies (result byte, then data), one for each command to come. */
    public ReaderStandIn script(byte[]... replies)
    {
        synchronized (this.script)
        {
            this.script.addAll(Arrays.asList(replies));
        }
        return this;
    }

    /** Answers commands once the script is used up. */
    public ReaderStandIn respond(Responder responder)
    {
        this.responder = responder;
        return this;
    }

    /** The command frames the library has sent so far. */
    public List<byte[]> commands()
    {
        synchronized (this.commands)
        {
            return new ArrayList<byte[]>(this.commands);
        }
    }

    /** Waits up to 2 s until the library has sent at least count frames, and returns them. */
    public List<byte[]> awaitCommands(int count) throws InterruptedException
    {
        for (int i = 0; i < 200 && this.commands().size() < count; i++)
        {
            Thread.sleep(10);
        }
        return this.commands();
    }

    /** Every byte the library has sent so far, framed or not. */
    public byte[] sent()
    {
        synchronized (this.sent)
        {
            return this.sent.toByteArray();
        }
    }

    /** Sends bytes as they are, e.g. an unsolicited frame. */
    public void sendRaw(byte[] bytes) throws Exception
    {
        this.link.write(bytes);
    }

    /** Sends bytes as they are from the stand-in's own thread once the delay has passed, e.g. to a call that waits for them. */
    public void sendLater(byte[] bytes, long delayMillis)
    {
        this.laterAt = System.currentTimeMillis() + delayMillis;
        this.later = bytes;
    }

    /** A reply: the result byte followed by the data. */
    public static byte[] reply(int result, int... data)
    {
        return reply(result, bytes(data));
    }

    /** A reply: the result byte followed by the data. */
    public static byte[] reply(int result, byte[] data)
    {
        byte[] reply = new byte[data.length + 1];
        reply[0] = (byte) result;
        System.arraycopy(data, 0, reply, 1, data.length);
        return reply;
    }

    public static byte[] bytes(int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** CRC-16, reflected polynomial 0x8408, start 0xFFFF, no final XOR. */
    public static int crc16(byte[] bytes, int length)
    {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++)
        {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return crc;
    }

    /** Frames a reply to a command as the reader does. */
    public byte[] frame(byte[] command, byte[] reply)
    {
        int result = reply[0];
        byte[] data = Arrays.copyOfRange(reply, 1, reply.length);
        byte[] answer;
        switch (command[0])
        {
        case 1:
            answer = new byte[data.length + 5];
            answer[0] = 1;
            answer[1] = (byte) result;
            answer[2] = (byte) data.length;
            System.arraycopy(data, 0, answer, 3, data.length);
            setCrc(answer, true);
            if (this.link.isBluetooth())
            {
                byte[] withSeq = new byte[answer.length + 1];
                withSeq[0] = command[command.length - 1];
                System.arraycopy(answer, 0, withSeq, 1, answer.length);
                answer = withSeq;
            }
            return answer;
        case 2:
            answer = new byte[data.length + 7];
            answer[0] = 2;
            answer[1] = command[1];
            answer[2] = (byte) ((answer.length - 4) >> 8);
            answer[3] = (byte) (answer.length - 4);
            answer[4] = (byte) result;
            System.arraycopy(data, 0, answer, 5, data.length);
            setCrc(answer, true);
            return answer;
        default:
            answer = new byte[data.length + 5];
            answer[0] = (byte) (answer.length - 1);
            answer[1] = command[1];
            answer[2] = (byte) result;
            System.arraycopy(data, 0, answer, 3, data.length);
            setCrc(answer, false);
            return answer;
        }
    }

    private static void setCrc(byte[] frame, boolean lowFirst)
    {
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - (lowFirst ? 2 : 1)] = (byte) crc;
        frame[frame.length - (lowFirst ? 1 : 2)] = (byte) (crc >> 8);
    }

    /** The length of the command frame at the start of bytes, or 0 while its header is incomplete. */
    private int commandLength(byte[] bytes)
    {
        if (bytes.length < 4)
        {
            return 0;
        }
        switch (bytes[0])
        {
        case 1:
            return (bytes[2] & 0xFF) + 5 + (this.link.isBluetooth() ? 1 : 0);
        case 2:
            return ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF) + 4;
        default:
            return (bytes[0] & 0xFF) + 1;
        }
    }

    private void serve()
    {
        while (this.running)
        {
            try
            {
                byte[] later = this.later;
                if (later != null && System.currentTimeMillis() >= this.laterAt)
                {
                    this.later = null;
                    this.link.write(later);
                }
                byte[] arrived = this.link.read();
                synchronized (this.sent)
                {
                    this.sent.write(arrived);
                }
                this.pending.write(arrived);
                byte[] bytes = this.pending.toByteArray();
                int length = this.commandLength(bytes);
                if (length > 0 && bytes.length >= length)
                {
                    byte[] command = Arrays.copyOf(bytes, length);
                    this.pending.reset();
                    this.pending.write(bytes, length, bytes.length - length);
                    synchronized (this.commands)
                    {
                        this.commands.add(command);
                    }
                    byte[] reply;
                    synchronized (this.script)
                    {
                        reply = this.script.poll();
                    }
                    if (reply == null && this.responder != null)
                    {
                        reply = this.responder.answer(command);
                    }
                    if (reply != null)
                    {
                        byte[] answer = this.frame(command, reply);
                        if (this.corruptNextAnswer)
                        {
                            this.corruptNextAnswer = false;
                            answer[answer.length - 1] ^= 0x01;
                        }
                        this.link.write(answer);
                    }
                    continue;
                }
                if (arrived.length == 0)
                {
                    Thread.sleep(2);
                }
            }
            catch (Exception e)
            {
                try
                {
                    Thread.sleep(2);
                }
                catch (InterruptedException interrupted)
                {
                    return;
                }
            }
        }
    }

    @Override
    public void close()
    {
        this.running = false;
    }
}
