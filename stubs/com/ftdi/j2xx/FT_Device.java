/*
 * Stand-in for the device class of FTDI's D2xx driver for Android (com.ftdi.j2xx), which no
 * package registry serves. It holds only the members that de.renrator.communication.UsbComPort
 * calls. It opens the device through UsbManager, claims the interface, sends with bulkTransfer on
 * the OUT endpoint, and keeps a thread that takes what UsbRequests on the IN endpoint receive into
 * the queue that read and getQueueStatus serve. Line settings go out as the chip's vendor requests.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class FT_Device
{
    private static final int REQUEST_TYPE_OUT = 0x40;
    private static final int SIO_MODEM_CTRL = 1;
    private static final int SIO_SET_FLOW_CTRL = 2;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;
    private static final int TIMEOUT_MS = 1000;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private final UsbInterface usbInterface;
    private final D2xxManager.FtDeviceInfoListNode deviceInfo = new D2xxManager.FtDeviceInfoListNode();

    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest inRequest;
    private volatile boolean open = false;

    /** Bytes received and not read yet, in a ring. */
    private final byte[] queue = new byte[65536];
    private int queueStart = 0;
    private int queueCount = 0;

    public FT_Device(Context context, UsbManager usbManager, UsbDevice usbDevice, UsbInterface usbInterface)
    {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.usbInterface = usbInterface;
        this.deviceInfo.description = usbDevice.getProductName() == null ? "" : usbDevice.getProductName();
    }

    /** Opens the device, claims its interface and starts taking in what it sends. */
    boolean open()
    {
        for (int i = 0; i < this.usbInterface.getEndpointCount(); i++)
        {
            UsbEndpoint endpoint = this.usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                {
                    this.inEndpoint = endpoint;
                }
                else
                {
                    this.outEndpoint = endpoint;
                }
            }
        }
        if (this.inEndpoint == null || this.outEndpoint == null)
        {
            return false;
        }
        this.connection = this.usbManager.openDevice(this.usbDevice);
        if (this.connection == null)
        {
            return false;
        }
        this.inRequest = new UsbRequest();
        if (this.connection.claimInterface(this.usbInterface, true) != true || this.inRequest.initialize(this.connection, this.inEndpoint) != true)
        {
            this.connection.close();
            this.connection = null;
            return false;
        }
        this.open = true;
        Thread receiver = new Thread(this::receive, "FT_Device receiver");
        receiver.setDaemon(true);
        receiver.start();
        return true;
    }

    /**
     * Queues one request at a time on the IN endpoint, each for one byte, so that every byte the
     * device sends is handed on as soon as it arrives, and adds what it got to the queue.
     */
    private void receive()
    {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        while (this.open)
        {
            buffer.clear();
            if (this.inRequest.queue(buffer) != true || this.connection.requestWait() != this.inRequest)
            {
                break;
            }
            synchronized (this.queue)
            {
                for (int i = 0; i < buffer.position() && this.queueCount < this.queue.length; i++)
                {
                    this.queue[(this.queueStart + this.queueCount++) % this.queue.length] = buffer.get(i);
                }
                this.queue.notifyAll();
            }
        }
    }

    public D2xxManager.FtDeviceInfoListNode getDeviceInfo()
    {
        return this.deviceInfo;
    }

    public boolean isOpen()
    {
        return this.open;
    }

    public void close()
    {
        if (this.connection != null)
        {
            this.open = false;
            this.inRequest.close();
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
            this.connection = null;
        }
    }

    /** Sets the baud rate from the chip's 3 MHz clock, in eighths of its divisor. */
    public boolean setBaudRate(int baudRate)
    {
        if (baudRate <= 0)
        {
            return false;
        }
        int[] fractionCodes = { 0, 3, 2, 4, 1, 5, 6, 7 };
        int eighths = (3000000 * 8 + baudRate / 2) / baudRate;
        int encoded;
        if (eighths <= 8)
        {
            encoded = 0;
        }
        else if (eighths <= 12)
        {
            encoded = 1;
        }
        else
        {
            encoded = Math.min(eighths >> 3, 0x3FFF) | (fractionCodes[eighths & 7] << 14);
        }
        return this.vendorRequest(SIO_SET_BAUD_RATE, encoded & 0xFFFF, encoded >> 16);
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity)
    {
        return this.vendorRequest(SIO_SET_DATA, dataBits | (parity << 8) | (stopBits << 11), 0);
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff)
    {
        return this.vendorRequest(SIO_SET_FLOW_CTRL, (xon & 0xFF) | ((xoff & 0xFF) << 8), flowControl);
    }

    public boolean setDtr()
    {
        return this.vendorRequest(SIO_MODEM_CTRL, 0x0101, 0);
    }

    public boolean clrDtr()
    {
        return this.vendorRequest(SIO_MODEM_CTRL, 0x0100, 0);
    }

    public boolean setRts()
    {
        return this.vendorRequest(SIO_MODEM_CTRL, 0x0202, 0);
    }

    public boolean clrRts()
    {
        return this.vendorRequest(SIO_MODEM_CTRL, 0x0200, 0);
    }

    private boolean vendorRequest(int request, int value, int index)
    {
        UsbDeviceConnection current = this.connection;
        return current != null && current.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0, TIMEOUT_MS) >= 0;
    }

    /** The count of received bytes waiting to be read. */
    public int getQueueStatus()
    {
        synchronized (this.queue)
        {
            return this.queueCount;
        }
    }

    /** Waits up to waitMs for length bytes and returns how many it copied into data. */
    public int read(byte[] data, int length, long waitMs)
    {
        long end = System.currentTimeMillis() + waitMs;
        synchronized (this.queue)
        {
            long left = waitMs;
            while (this.queueCount < length && this.open && left > 0)
            {
                try
                {
                    this.queue.wait(left);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            int count = Math.min(length, this.queueCount);
            for (int i = 0; i < count; i++)
            {
                data[i] = this.queue[this.queueStart];
                this.queueStart = (this.queueStart + 1) % this.queue.length;
            }
            this.queueCount -= count;
            return count;
        }
    }

    /** Sends data on the OUT endpoint; returns the count sent, or -1. */
    public int write(byte[] data)
    {
        UsbDeviceConnection current = this.connection;
        if (current == null)
        {
            return -1;
        }
        return current.bulkTransfer(this.outEndpoint, data, data.length, TIMEOUT_MS);
    }
}
