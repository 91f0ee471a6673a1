/*
 * Stand-in for FTDI's D2xx driver for Android (com.ftdi.j2xx), which no package registry serves.
 * It holds only the members that de.renrator.communication.UsbComPort calls and does their work
 * over Android's USB host API: it recognises the VID/PID pairs it was given, keeps the devices it
 * was handed and opens them as FT_Device. It never asks for USB permission itself and registers no
 * broadcast receiver: the library does both.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class D2xxManager
{
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final short FT_FLOW_NONE = 0;

    /** Thrown when the driver cannot be had. */
    public static class D2xxException extends IOException
    {
        public D2xxException(String message)
        {
            super(message);
        }
    }

    /** What the driver tells of one device. */
    public static class FtDeviceInfoListNode
    {
        public String description;
    }

    private final UsbManager usbManager;
    private final List<int[]> vidPids = new ArrayList<int[]>();
    private final List<UsbDevice> ftDevices = new ArrayList<UsbDevice>();
    private final List<UsbDevice> addedDevices = new ArrayList<UsbDevice>();

    private D2xxManager(UsbManager usbManager)
    {
        this.usbManager = usbManager;
    }

    /** A new driver instance on the context's USB service; without one it throws. */
    public static D2xxManager getInstance(Context context) throws D2xxException
    {
        UsbManager usbManager = context == null ? null : (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
        {
            throw new D2xxException("No USB service");
        }
        return new D2xxManager(usbManager);
    }

    /** Makes devices with this vendor and product ID count as FTDI devices. */
    public boolean setVIDPID(int vendorId, int productId)
    {
        this.vidPids.add(new int[] { vendorId, productId });
        return true;
    }

    /** This stand-in never asks for permission itself. */
    public void setRequestPermission(boolean requestPermission)
    {
    }

    /** This stand-in registers no broadcast receiver. */
    public void setUsbRegisterBroadcast(boolean register)
    {
    }

    /** Lists the attached FTDI devices and returns their count. */
    public int createDeviceInfoList(Context context)
    {
        this.ftDevices.clear();
        for (UsbDevice device : this.usbManager.getDeviceList().values())
        {
            if (this.isFtDevice(device))
            {
                this.ftDevices.add(device);
            }
        }
        return this.ftDevices.size();
    }

    public boolean isFtDevice(UsbDevice device)
    {
        for (int[] vidPid : this.vidPids)
        {
            if (device.getVendorId() == vidPid[0] && device.getProductId() == vidPid[1])
            {
                return true;
            }
        }
        return false;
    }

    /** Hands a permitted device to the driver; openByIndex counts in the order they were added. */
    public int addUsbDevice(UsbDevice device)
    {
        if (this.isFtDevice(device) != true || this.addedDevices.contains(device))
        {
            return 0;
        }
        this.addedDevices.add(device);
        return 1;
    }

    /** Opens interface 0 of the added device at this index; null when there is none. */
    public FT_Device openByIndex(Context context, int index)
    {
        if (index < 0 || index >= this.addedDevices.size())
        {
            return null;
        }
        UsbDevice device = this.addedDevices.get(index);
        FT_Device ftDevice = new FT_Device(context, this.usbManager, device, device.getInterface(0));
        ftDevice.open();
        return ftDevice;
    }
}
