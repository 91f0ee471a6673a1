package de.renrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import de.renrator.functions.RFIDFunctions;
import de.renrator.utils.BtSocketTypesEnum;
import de.renrator.utils.GlobalParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadow.api.Shadow;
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
    private volatile Responder responder;
    private volatile boolean running = true;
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
            private UsbDeviceConnection connection;

            @Override
            public byte[] read() throws Exception
            {
                this.connection = UsbManagerShadow.lastConnection;
                // The stream exists once the library has claimed the interface.
                InputStream fromLibrary = this.connection == null ? null : shadowOf(this.connection).getOutgoingDataStream();
                int available = fromLibrary == null ? 0 : fromLibrary.available();
                byte[] bytes = new byte[available];
                int read = available > 0 ? fromLibrary.read(bytes) : 0;
                return Arrays.copyOf(bytes, Math.max(read, 0));
            }

            @Override
            public void write(byte[] bytes) throws Exception
            {
                ShadowUsbDeviceConnection shadow = shadowOf(this.connection);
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

    /** Sends bytes as they are, e.g. an unsolicited frame. */
    public void sendRaw(byte[] bytes) throws Exception
    {
        this.link.write(bytes);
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
                byte[] arrived = this.link.read();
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
                        this.link.write(this.frame(command, reply));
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
