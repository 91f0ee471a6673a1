/*
 * Holds a UsbDevice found during connection so ConnectThread can keep lists of candidate and
 * permitted devices; vendor and product IDs are read once at construction, but only the device
 * itself is exposed.
 */
package de.renrator.communication;

import android.hardware.usb.UsbDevice;

//#######################################################################################
final class UsbDeviceEntry
{
    private final UsbDevice usbDevice;
    private final int vendorId;
    private final int productId;

// UsbDeviceEntry(UsbDevice)
//---------------------------------------------------------------------------------------
    public UsbDeviceEntry(UsbDevice usbDevice)
    {
        // A null device fails here with a NullPointerException when the IDs are read.
        this.usbDevice = usbDevice;
        this.vendorId = this.usbDevice.getVendorId();
        this.productId = this.usbDevice.getProductId();
    }

// getUsbDevice()
//---------------------------------------------------------------------------------------
    public final UsbDevice getUsbDevice()
    {
        return this.usbDevice;
    }
}
