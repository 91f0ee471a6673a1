/*
 * Provides the serial port interface over an FTDI USB adapter through the D2xx library. connect
 * registers the accepted vendor and product ID pairs and a detach receiver, then starts a
 * ConnectThread. That thread finds FTDI devices, requests USB permission for each and opens one.
 * It configures the device with the shared baud rate, 8 data bits, 1 stop bit, no parity and no
 * flow control, publishes it in ftDevice and calls the connected callback. The line-control and
 * data methods act on ftDevice and do nothing, or return false, -1 or an empty array, while it is
 * null. disconnect cancels the attempt, closes the device, unregisters the receiver and drops the
 * manager.
 */
package de.renrator.communication;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

//==============================================================================================
class UsbComPort implements ComPortInterface
{
    /**
     * Its application context is used for receiver registration and for the USB system service.
     */
    private final Context context;
    /**
     * Receives the disconnect request when a USB device is detached, and is handed on to
     * ConnectThread.
     */
    private final de.renrator.interfaces.CommunicationInterface commHandler;
    /**
     * Called once a device has been opened and configured; it may be null.
     */
    private final ComPortConnectedCallback connectedCallback;

    /**
     * At most one is referenced; connect cancels a previous attempt before starting the next.
     */
    private ConnectThread connectThread;
    /**
     * True from connect until the attempt ends or fails; isConnecting returns it.
     */
    private volatile boolean connected = false;
    /**
     * Set by disconnect and checked by ConnectThread before it starts and after opening, so a
     * device opened during a disconnect is closed instead of published.
     */
    private volatile boolean disconnecting = false;

    private D2xxManager d2xxManager;
    /**
     * Null until ConnectThread publishes a configured device; each port operation checks it first.
     */
    private FT_Device ftDevice;

    /**
     * Cached logical line states: the library is only written to, so these record the last
     * successful set or clear.
     */
    private boolean dtrState = false;
    private boolean rtsState = false;
    /**
     * Guards disconnect against unregistering a receiver that was never registered.
     */
    private boolean receiverRegistered = false;

    // Disconnects when a USB device is detached
    private final BroadcastReceiver usbDetachReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any device detach triggers it, without checking which device went away.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
            {
                UsbComPort.this.commHandler.disconnect();
            }
        }
    };

// UsbComPort(Context, AND_CommHandler, ComPortConnectedCallback)
//-----------------------------------------------------------------------------------------------
    public UsbComPort(Context context, AND_CommHandler commHandler, ComPortConnectedCallback connectedCallback)
    {
        this.context = context;
        this.commHandler = commHandler;
        this.connectedCallback = connectedCallback;
    }

// connect(String)
//-----------------------------------------------------------------------------------------------
    @Override
    public final void connect(String hardwareId) throws MssException
    {
        // Devices without USB host support fail before the library is touched.
        if (this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST) != true)
        {
            throw new MssException("USB not supported");
        }

        try
        {
            // If getInstance throws, the detach receiver is not registered, and connect ends
            // further down with "USB Manager is null".
            this.d2xxManager = D2xxManager.getInstance(this.context);
           
            // FTDI vendor ID (0x0403) with the reader product IDs
            this.d2xxManager.setVIDPID(1027, 45248);
            this.d2xxManager.setVIDPID(1027, 45249);
            this.d2xxManager.setVIDPID(1027, 45250);
            this.d2xxManager.setVIDPID(1027, 45251);
            this.d2xxManager.setVIDPID(1027, 45252);
            this.d2xxManager.setVIDPID(1027, 45253);
           
            // Permission requests and their broadcasts are handled by ConnectThread itself rather
            // than by the library.
            this.d2xxManager.setRequestPermission(false);
            this.d2xxManager.setUsbRegisterBroadcast(false);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            this.context.getApplicationContext().registerReceiver(this.usbDetachReceiver, intentFilter);
            this.receiverRegistered = true;
        }
        catch (D2xxManager.D2xxException e)
        {
            InternalDev.devLog(e);
            this.d2xxManager = null;
        }

        // Set before the thread starts, so isConnecting reports true for the whole asynchronous
        // attempt.
        this.connected = true;

        //Wenn ConnectThread bereits laeuft, dann Cancel ausfuehren
        if (this.connectThread != null)
        {
            // cancel only sets a flag on the old thread, which keeps running; being cancelled, it
            // will not publish its device or reset connected at its end.
            this.connectThread.cancel();
            this.connectThread = null;
        }
        // Cleared so the new thread does not quit at once after an earlier disconnect.
        this.disconnecting = false;
       
        if (this.d2xxManager != null) {
            // Its constructor registers the permission receiver and turns the library's USB
            // broadcast on.
            this.connectThread = new ConnectThread(commHandler);
            this.connectThread.start();
        }
        else
        {
            this.connected = false;
            throw new MssException("USB Manager is null");
        }
    }

// disconnect()
//-----------------------------------------------------------------------------------------------
    @Override
    public final void disconnect()
    {
        InternalDev.devLog("ComPortUSB -> Disconnect");
        // Set first, so a ConnectThread still running closes any device it opens instead of
        // publishing it.
        this.disconnecting = true;

        if (this.connectThread != null)
        {
            InternalDev.devLog("ConnectThread != null");
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.ftDevice != null)
        {
            try
            {
                // A close failure is only logged; the reference is dropped either way.
                this.ftDevice.close();
                InternalDev.devLog("ComPort_USB. FtdiDevice closed");
            }
            catch (Exception e)
            {
                InternalDev.devLog(e);
            }

            this.ftDevice = null;
        }

        if (this.receiverRegistered == true)
        {
            try
            {
                // Any exception here is ignored and the flag is cleared anyway.
                this.context.getApplicationContext().unregisterReceiver(usbDetachReceiver);
            }
            catch (Exception e) { }
            this.receiverRegistered = false;
        }

        // The next connect fetches the manager again.
        this.d2xxManager = null;
    }

// isConnecting()
//-----------------------------------------------------------------------------------------------
    @Override
    public final boolean isConnecting()
    {
        return this.connected;
    }

// isDTR()
//-----------------------------------------------------------------------------------------------
    @Override
    public final boolean isDTR()
    {
        // Reports the cached state, or false while no device is open.
        if (this.ftDevice != null)
        {
            return this.dtrState;
        }
        return false;
    }

// setDTR()
//-----------------------------------------------------------------------------------------------
    @Override
    public final void setDTR()
    {
        if (this.ftDevice != null)
        {
            try
            {
                // dtrState records the logical on state, so isDTR returns true after this call
                // even though the library call clears the line.
                this.ftDevice.clrDtr();   //Löschen fuer einschalten
                this.dtrState = true;
            }
            catch (Exception e)
            {
                InternalDev.devLog("Exception setting DTR ");
                InternalDev.devLog(e);
            }
        }
    }

// clearDTR()
//-----------------------------------------------------------------------------------------------
    @Override
    public final void clearDTR()
    {
        if (this.ftDevice != null)
        {
            try
            {
                // Likewise inverted: isDTR returns false after the library sets the line.
                this.ftDevice.setDtr();  //Setzen fuer ausschalten
                this.dtrState = false;
            }
            catch (Exception e)
            {
                InternalDev.devLog("Exception clearing DTR ");
                InternalDev.devLog(e);
            }
        }
    }

// isRTS()
//-----------------------------------------------------------------------------------------------
    @Override
    public final boolean isRTS()
    {
        if (this.ftDevice != null)
        {
            return this.rtsState;
        }
        return false;
    }

// setRTS()
//-----------------------------------------------------------------------------------------------
    @Override
    public final void setRTS()
    {
        if (this.ftDevice != null)
        {
            try
            {
                // RTS follows the same inverted pattern as DTR.
                this.ftDevice.clrRts();  //Loeschen fuer einschalten
                this.rtsState = true;
            }
            catch (Exception e)
            {
                InternalDev.devLog("Exception setting RTS ");
                InternalDev.devLog(e);
            }
        }
    }

// clearRTS()
//-----------------------------------------------------------------------------------------------
    @Override
    public final void clearRTS()
    {
        if (this.ftDevice != null)
        {
            try
            {
                this.ftDevice.setRts(); //Setzen fuer ausschalten
                this.rtsState = false;
            }
            catch (Exception e)
            {
                InternalDev.devLog("Exception setting RTS ");
                InternalDev.devLog(e);
            }
        }
    }

// getBaudrate()
//-----------------------------------------------------------------------------------------------
    @Override
    public final int getBaudrate()
    {
        // The rate lives in the shared GlobalParameters.mBaudrate, which ConnectThread also reads
        // when it configures a newly opened device.
        return GlobalParameters.mBaudrate;
    }

// setBaudrate(int)
//-----------------------------------------------------------------------------------------------
    @Override
    public final void setBaudrate(int baudrate)
    {
        if (this.ftDevice != null)
        {
            try
            {
                this.ftDevice.setBaudRate(baudrate);
            } catch (Exception e)
            {
                InternalDev.devLog("Exception setting Baudrate");
                InternalDev.devLog(e);
            }
        }

        // Stored even without a device or after a failed library call, so a rate set before
        // connecting is applied when the next device is opened.
        GlobalParameters.mBaudrate = baudrate;
    }

// isBtInterface()
//-----------------------------------------------------------------------------------------------
    @Override
    public final boolean isBtInterface()
    {
        return false;
    }

// getAvailableBytes()
//-----------------------------------------------------------------------------------------------
    @Override 
    public final int getAvailableBytes() 
    {
        if (this.ftDevice != null)
        {
            // Gives the number of bytes in the receive queue, or -1 without a device; the reader
            // loop's "> 0" checks treat -1 as nothing available.
            return this.ftDevice.getQueueStatus();
        }
        else
        {
            return -1;
        }
    }
 
// clearBuffers()
//-----------------------------------------------------------------------------------------------
    @Override
    public final void clearBuffers()
    {
        try
        {
            if (this.ftDevice != null)
            {
                // Reads and discards everything queued, repeating while new bytes keep arriving;
                // each read may wait up to 250 ms.
                int chars = this.ftDevice.getQueueStatus();
                while (chars > 0) //array wegschreiben bis leer
                {
                    byte[] tempBytes = new byte[chars]; //buffer für readWrite -> soviele Bytes wie im Eingangsbuffer sind
                    this.ftDevice.read(tempBytes, tempBytes.length, 250); //Wegschreiben mit Timeout 250ms
                    InternalDev.devLog("ConnectedThread. Cleared " + chars);
                    chars = this.ftDevice.getQueueStatus();
                }
            }
        }
        catch (Exception e)
        {
            InternalDev.devLog(e);
        }
    }

//readBytes(int)
//-----------------------------------------------------------------------------------------------
    @Override
    public final byte[] readBytes(int length) // reads at most the currently available bytes
    { 
        byte[] emptyBytes = new byte[0];

        if (this.ftDevice != null)
        {
            // Clamping to the queued count means the read does not wait for bytes that have not
            // arrived. Example: length 16 with 5 queued returns 5 bytes; with no device or nothing
            // queued the result is an empty array.
            int currBufferLength = this.getAvailableBytes();
            if (length > currBufferLength)
            {
                length = currBufferLength;
            }

            if (length > 0)
            {
                try
                {
                    int bytesRead = 0;
                    byte[] readBuffer = new byte[length];

                    // If fewer bytes arrive within 100 ms, the array is trimmed to the count
                    // actually read.
                    bytesRead = this.ftDevice.read(readBuffer, readBuffer.length, 100);

                    if (bytesRead == readBuffer.length)
                    {
                        return readBuffer;
                    }
                    else
                    {
                        return HelperFunctions.getSubArray(readBuffer, bytesRead);
                    }
                }
                catch (Exception e)
                {
                    InternalDev.devLog(e);
                    return emptyBytes;
                }
            }
        }

        return emptyBytes;
    }

//writeBytes(byte[])
//-----------------------------------------------------------------------------------------------
    @Override
    public final boolean writeBytes(byte[] toSend)
    {
        boolean result = false;
        // Null or empty input, or no device, returns false without writing.
        if (toSend != null && toSend.length > 0 && this.ftDevice != null)
        {
            try
            {

                int bytesWritten = this.ftDevice.write(toSend);
                // A partial write counts as failure.
                if (bytesWritten == toSend.length)
                {
                   result = true;
                }
            }
            catch (Exception e)
            {
                InternalDev.devLog(e);
                result = false;
            }
        }

        return result;
    }

// ConnectThread
//###############################################################################################
    private final class ConnectThread extends Thread
    {
        /**
         * Action of the permission reply broadcast; the PendingIntent and the receiver filter both
         * use it, so the receiver matches only replies to this thread's own requests.
         */
        private final String permissionAction = "de.renrator.usbpermissionrequest";
        /**
         * Starts empty; the receiver releases a permit per permission reply, and
         * requestUsbPermission waits on it.
         */
        private final Semaphore permissionSemaphore = new Semaphore(0, true);
        private UsbComPort port;
        private final CommunicationInterface commHandler;
        /**
         * Captured at construction, so the end-of-run setUsbRegisterBroadcast(false) still reaches
         * the manager after disconnect has cleared the outer field.
         */
        private final D2xxManager d2xxManager;
        /**
         * Set by cancel and checked between open attempts and before the device is published.
         */
        private volatile boolean cancelled = false;
       
    // ConnectThread(CommunicationInterface)
    //-------------------------------------------------------------------------------------------
        @SuppressLint("UnspecifiedImmutableFlag")
        ConnectThread(CommunicationInterface commHandler)
        {
            this.port = UsbComPort.this;
            IntentFilter intentFilter = new IntentFilter(this.permissionAction);
           
            // Registered for the lifetime of one attempt; run unregisters it on every path.
            UsbComPort.this.context.getApplicationContext().registerReceiver(this.permissionReceiver, intentFilter);
            InternalDev.devLog("ConnectThread. Receiver registered");
            this.d2xxManager = port.d2xxManager;
            // Switched off again at the end of run, unless a newer connect has taken over.
            port.d2xxManager.setUsbRegisterBroadcast(true);
           
            this.commHandler = commHandler;
           
            InternalDev.devLog("ConnectThread. constructor complete");
        }

    // BroadcastReceiver
    //-------------------------------------------------------------------------------------------
        private final BroadcastReceiver permissionReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String receiverAction = intent.getAction();
                String deviceName = "";
                boolean isGranted = false;
                UsbDevice usbDevice = null;

                InternalDev.devLog("ConnectThread. BroadcastReceiver OnReceive");

                try
                {
                    // The device and grant extras are only logged; the decision is made afterwards
                    // from hasPermission.
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null)
                    {
                        deviceName = usbDevice.getDeviceName();
                        InternalDev.devLog("Device: " + deviceName);
                    }
                }
                catch (Exception e) { InternalDev.devLog(e); }

                try
                {
                    InternalDev.devLog("Has Extra: " + intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED));
                    isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    InternalDev.devLog("Permission granted: " + isGranted);
                }
                catch (Exception e) { InternalDev.devLog(e); }

                // Any reply with this action, granted or denied, wakes the thread waiting in
                // requestUsbPermission.
                if(permissionAction.equals(receiverAction) == true)
                {
                    permissionSemaphore.release();
                }
            }
        };

    // run()
    //-------------------------------------------------------------------------------------------
        @Override
        public void run()
        {
            // A disconnect already under way skips the device search; the receiver is still
            // unregistered below.
            if (this.port.disconnecting == true) {
                InternalDev.devLog("ConnectThread. Disconnecting: before Socket connect");
            }
            else
            {
                FT_Device localDevice = null;

                try
                {
                    UsbManager usbManager = (UsbManager) this.port.context.getApplicationContext().getSystemService(Context.USB_SERVICE);
                    if (usbManager != null)
                    {
                        List<UsbDeviceEntry> permissionRequestedDevices = new ArrayList<UsbDeviceEntry>();
                        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();

                        try
                        {
                            // Failures building the library's device list are ignored, and the
                            // search continues with the system list.
                            this.port.d2xxManager.createDeviceInfoList(this.port.context);
                        }
                        catch(Exception e) {}
                       
                        if (deviceMap != null)
                        {
                            Collection<UsbDevice> devices = deviceMap.values();
                            if (devices.size() > 0)
                            {
                                InternalDev.devLog("ConnectThread. Total USB devices: " + devices.size());

                                // List all USB devices
                                Iterator<UsbDevice> iDevices = devices.iterator();
                                while (iDevices.hasNext())
                                {
                                    UsbDevice usbDevice = iDevices.next();
                                    try {
                                        InternalDev.devLog("ConnectThread. Device found: " + usbDevice.getDeviceName());
                                    } catch (Exception e) {}

                                    // Only devices the manager recognises as FTDI are kept as
                                    // candidates.
                                    if (this.port.d2xxManager.isFtDevice(usbDevice) == true)
                                    {
                                        permissionRequestedDevices.add(new UsbDeviceEntry(usbDevice));
                                    }
                                }
                   
                                if (permissionRequestedDevices.size() > 0)
                                {
                                    List<UsbDeviceEntry> permissionOkDevices = new ArrayList<UsbDeviceEntry>();
                                    Iterator<UsbDeviceEntry> iUsbDevices = permissionRequestedDevices.iterator();
                                    while (iUsbDevices.hasNext())
                                    {
                                        UsbDeviceEntry usbDeviceEntry = iUsbDevices.next();

                                        // Request the permission on each found device
                                        try {
                                            InternalDev.devLog("ConnectThread. Device " + usbDeviceEntry.getUsbDevice().getDeviceName() + " - request Permission");
                                        } catch (Exception e) {}

                                        // Permissions are requested one device at a time, and each
                                        // call blocks until its reply arrives.
                                        if (this.requestUsbPermission(usbManager, usbDeviceEntry.getUsbDevice()) == true)
                                        {
                                            permissionOkDevices.add(usbDeviceEntry);

                                            // Registering each permitted device with the manager
                                            // makes it reachable through openByIndex.
                                            this.port.d2xxManager.addUsbDevice(usbDeviceEntry.getUsbDevice());
                                        }
                                    }

                                    InternalDev.devLog("ConnectThread. Permissions request completed");

                                    if (permissionOkDevices.size() > 0)
                                    {
                                        // Permissions request completed
                                   
                                        if (permissionOkDevices.size() == 1)
                                        {   // Only one device connected
                                            InternalDev.devLog("ConnectThread. Only one device!");
                                            // With a single permitted device, index 0 is opened; a
                                            // device that comes back not open is closed and
                                            // dropped.
                                            localDevice = this.port.d2xxManager.openByIndex(this.port.context, 0);
                                            if (localDevice != null)
                                            {
                                                if (localDevice.isOpen() != true)
                                                {
                                                    InternalDev.devLog("ConnectThread. Open failed!");
                                                    try
                                                    {
                                                        localDevice.close();
                                                    }
                                                    catch (Exception e) { InternalDev.devLog(e); }
                                                   localDevice = null;
                                                }
                                            }
                                        }
                                        else // more than 1 device
                                        {
                                            InternalDev.devLog("ConnectThread. More than 1 device!");
                                            List<D2xxManager.FtDeviceInfoListNode> deviceInfoList = new ArrayList<D2xxManager.FtDeviceInfoListNode>();

                                            Iterator<UsbDeviceEntry> iOkUsbDevices = permissionOkDevices.iterator();

                                            while (iOkUsbDevices.hasNext())
                                            {
                                                UsbDeviceEntry usbDeviceEntry = iOkUsbDevices.next();

                                                InternalDev.devLog("Int-Count: " + usbDeviceEntry.getUsbDevice().getInterfaceCount());

                                                // Each device is briefly opened on interface 0 to
                                                // read its info and then closed; its position in
                                                // deviceInfoList is the index later passed to
                                                // openByIndex.
                                                FT_Device tempDevice = new FT_Device(this.port.context,
                                                        usbManager,
                                                        usbDeviceEntry.getUsbDevice(),
                                                        usbDeviceEntry.getUsbDevice().getInterface(0));

                                                deviceInfoList.add(tempDevice.getDeviceInfo());
                                                try
                                                {
                                                    tempDevice.close();
                                                }
                                                catch (Exception e) { InternalDev.devLog(e); }
                                            }
                   
                                            D2xxManager.FtDeviceInfoListNode[] deviceInfoArray = deviceInfoList.toArray(new D2xxManager.FtDeviceInfoListNode[]{});
                   
                                            for (int iDev = 0; iDev < deviceInfoArray.length; iDev++)
                                            {
                                                if(this.cancelled == true)
                                                {
                                                    break;
                                                }

                                                // Only devices whose description starts with "USB
                                                // RFID " are tried, in list order, and the first
                                                // that opens is kept. Example: if the second of
                                                // three devices matches but fails to open and the
                                                // third matches and opens, the third is used. A null
                                                // from openByIndex also ends the search, with no
                                                // device.
                                                if (deviceInfoArray[iDev].description.startsWith("USB RFID ") == true)
                                                {
                                                    localDevice = this.port.d2xxManager.openByIndex(this.port.context, iDev);
                                                    if (localDevice != null && localDevice.isOpen() != true)
                                                    {
                                                        InternalDev.devLog("ConnectThread. Open failed!");
                                                        try
                                                        {
                                                            localDevice.close();
                                                        }
                                                        catch (Exception e) { InternalDev.devLog(e); }
                                                        localDevice = null;
                                                    }
                                                    else
                                                    {
                                                        break;
                                                    }
                                                }
                                            }                                   
                                        }
                                    }
                                }
                            }
                        }
                    }
                   
                    if (localDevice != null)
                    {
                        // A device opened while a disconnect is under way, or after cancel, is
                        // closed; only otherwise is it configured and published.
                        if (this.port.disconnecting != true)
                        {
                            if(this.cancelled == true)
                            {
                                try
                                {
                                    localDevice.close();
                                    InternalDev.devLog("ConnectThread. Disconnect: FTDI port Closed in run");
                                }
                                catch (Exception e) { InternalDev.devLog(e); }
                            }
                            else
                            {
                                // Konfiguration des USB Device
                                //  STOP-Time ist auf 1 (1 Stop-Bit), Parity auf 0 (no parity), DataBit auf 8 (8bits)
                                localDevice.setBaudRate(GlobalParameters.mBaudrate);
                                localDevice.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8,
                                                                   D2xxManager.FT_STOP_BITS_1,
                                                                   D2xxManager.FT_PARITY_NONE);
                                localDevice.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte)0, (byte)0);

                                // Published before the callback, so code run from connectCompleted
                                // can already use the port.
                                this.port.ftDevice = localDevice;

                                if (this.port.connectedCallback != null)
                                {
                                    this.port.connectedCallback.connectCompleted();
                                }

                                InternalDev.devLog("ConnectThread. Callback called");

                                try
                                {
                                    Thread.sleep(10);
                                }
                                catch (InterruptedException e)
                                {
                                    // The RuntimeException is caught by the outer handler and only
                                    // logged, so an interrupt here skips starting
                                    // CheckForDisableHotspotThread.
                                    throw new RuntimeException(e);
                                }
                               
                                CheckForDisableHotspotThread checkHotSpot = new CheckForDisableHotspotThread(this.port.context, this.commHandler);
                                checkHotSpot.start();
                            }
                        }
                        else
                        {
                            try
                            {
                                localDevice.close();
                                InternalDev.devLog("ConnectThread. Disconnect: FTDI port Closed in run");
                            }
                            catch (Exception e) { InternalDev.devLog(e); }
                        }
                    }
                    else
                    {
                        InternalDev.devLog("ConnectThread. Not connected (no FTDI device found)");
                    }
                }
                catch (Exception e) { InternalDev.devLog(e); }
            }

            try
            {
                // Runs on every path, including the early exit when a disconnect was already under
                // way.
                this.port.context.getApplicationContext().unregisterReceiver(this.permissionReceiver);
                InternalDev.devLog("ConnectThread. Receiver UNregistered");
            }
            catch (Exception e) { InternalDev.devLog(e); }

            // Trace: a thread that was not cancelled, or one cancelled by disconnect
            // (disconnecting true), resets the state. One cancelled by a newer connect
            // (disconnecting false) leaves it to the newer thread.
            if (this.cancelled != true || this.port.disconnecting == true)
            {
                try
                {
                    this.d2xxManager.setUsbRegisterBroadcast(false);
                }
                catch (Exception e) { InternalDev.devLog(e); }

                // Ends the attempt unless a newer connect() has taken over. isConnecting() reads
                // false from here, whether or not ftDevice was set.
                this.port.connected = false;
            }
            InternalDev.devLog("ConnectThread. COMPLETED");
        }

    // requestUsbPermission(UsbManager, UsbDevice)
    //-------------------------------------------------------------------------------------------
        @SuppressLint("UnspecifiedImmutableFlag")
        private boolean requestUsbPermission(UsbManager usbManager, UsbDevice device)
        {
           // A device that already has permission returns true at once, without any broadcast.
           if (usbManager.hasPermission(device) != true)
            {
                InternalDev.devLog("ConnectThread. Requesting USB permission");

                // PendingIntent.FLAG_IMMUTABLE exists from API level 23 on; older versions pass no
                // flags.
                if(Build.VERSION.SDK_INT >= 23)
                {
                    usbManager.requestPermission(device,
                        PendingIntent.getBroadcast(this.port.context.getApplicationContext(), 0, new Intent(this.permissionAction), PendingIntent.FLAG_IMMUTABLE));
                }
                else
                {
                    usbManager.requestPermission(device,
                        PendingIntent.getBroadcast(this.port.context.getApplicationContext(), 0, new Intent(this.permissionAction), 0));
                }

                // Wait until the permission broadcast was received
                try
                {
                    // Waits without a time limit until the receiver sees a reply; an interrupt is
                    // only logged, and the result is still read from hasPermission.
                    permissionSemaphore.acquire();
                    InternalDev.devLog("ConnectThread. Request USB permission completed");
                }
                catch (InterruptedException e)
                {
                    InternalDev.devLog(e);
                }
            }

            return usbManager.hasPermission(device);
        }
    
    // cancel()
    //-------------------------------------------------------------------------------------------
        final void cancel()
        {
            // Only sets the flag; the thread is not interrupted, so one blocked waiting for a
            // permission reply keeps waiting until it arrives.
            this.cancelled = true;
            InternalDev.devLog("ConnectThread. Cancel -> DONE NOTHING");
           InternalDev.devLog("Cancel in ConnectThread without Exception");
        }
    }
}
