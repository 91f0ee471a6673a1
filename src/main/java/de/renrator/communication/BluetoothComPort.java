/*
 * Provides a byte channel over a classic Bluetooth RFCOMM link to an already paired device, chosen
 * by MAC address or by part of its name. connect() checks the input, the adapter state and (on API
 * 31 and later) runtime permissions on the caller's thread, then hands the blocking socket
 * connection to a background ConnectThread and returns at once. When that thread succeeds, it
 * stores the socket's input and output streams in the outer object and calls the callback.
 * readBytes, writeBytes, getAvailableBytes and clearBuffers then work on those shared streams.
 * disconnect() raises a flag that the thread checks, and closes the streams. The volatile
 * connecting flag tells callers whether an attempt is still running, and the baud rate lives in
 * shared global parameters.
 */
package de.renrator.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import de.renrator.exceptions.MssException;
import de.renrator.utils.GlobalParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import static de.renrator.InternalDev.devLog;

class BluetoothComPort implements ComPortInterface {

    /**
     * Used by both service-record socket variants; the reflection variants ignore it and open
     * RFCOMM channel 1 directly.
     */
    private static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//Serial Port Standard UUID

    //region field
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Static, so it holds the device last chosen by connect() on any instance; here it is only
     * written and handed to the new ConnectThread.
     */
    private static BluetoothDevice connectedDevice;

    /**
     * Set only by ConnectThread after a successful connect and set to null by disconnect(); other
     * methods treat a null outStream as no link.
     */
    private InputStream inStream;
    private OutputStream outStream;

    private final Context context;
    private final ComPortConnectedCallback connectedCallback;
    /**
     * Volatile because ConnectThread reads it (isCurrent and the check after its retry loop) while
     * the caller's thread may replace it.
     */
    private volatile ConnectThread connectThread;

    /**
     * Covers the connection attempt only: the current thread clears it at the end of run() whether
     * or not it connected.
     */
    private volatile boolean connecting = false;
    /**
     * Set by disconnect() and reset by connect(); ConnectThread reads it before connecting and
     * again after its retry loop, and if it is set the socket is discarded.
     */
    private volatile boolean disconnectRequested = false;

    /**
     * Constructor
     *
     * @param theContext for checking BT permissions
     */
    public BluetoothComPort(final Context theContext, final ComPortConnectedCallback callback) {
        context = theContext;
        connectedCallback = callback;
        // Null on hardware without Bluetooth; connect() checks for this before any use.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    //endregion

    @Override
    public final void connect(final String deviceName) throws MssException {
        //region ****************** Check and clean some stuff from previous usage
        //region ------ Check and cancel connect thread
        if (connectThread != null) {
            // The old attempt is only flagged, not interrupted. Because the field is then
            // replaced, the old thread fails its connectThread == this check and closes its socket
            // instead of publishing streams.
            connectThread.cancel();
            connectThread = null;
        }
        //endregion

        disconnectRequested = false;
        //endregion

        //region ****************** Check input parameter
        if (deviceName == null) {
            // Input errors are thrown as unchecked IllegalArgumentException, while adapter and
            // permission problems below use MssException.
            throw new IllegalArgumentException("Device Type or MAC is null");
        }
        if (deviceName.isEmpty()) {
            throw new IllegalArgumentException("Device Type or MAC is empty");
        }
        //endregion

        //region ****************** Check permissions
        if (bluetoothAdapter == null) {
            connecting = false;
            throw new MssException("Bluetooth Adapter missing or disabled");
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new MssException("Bluetooth is not enabled. Please enable it before trying to connect");
        }

        // From API 31 both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted at runtime; below
        // that, no runtime check is made here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {//S == 31 == Android 12
            if (context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                devLog("ComPort_BT: Permission BLUETOOTH_CONNECT missing");
                throw new MssException("BLUETOOTH_CONNECT permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_CONNECT\"");
            }
            if (context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                devLog("ComPort_BT: Permission BLUETOOTH_SCAN missing");
                throw new MssException("BLUETOOTH_SCAN permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_SCAN\"");
            }
        }
        //endregion

        //region ****************** Create connect-Thread
        connecting = true;
        // Only bonded devices are searched, so a device that was never paired can't be found by
        // name or MAC.
        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // With no paired devices or no match, the method falls through, clears connecting and
        // returns without any error, so callers can only see the failure through isConnecting().
        if (pairedDevices.size() > 0) {
            for (final BluetoothDevice pairedDevice : pairedDevices) {
                devLog("PairedDevice: " + pairedDevice.getAddress() + " " + pairedDevice.getName());
                // A colon selects matching by MAC: the whole address must match, ignoring case, so
                // "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF". Otherwise the name is matched
                // by case-insensitive substring. The first match in the set's iteration order
                // wins.
                if (deviceName.contains(":")) {//Check by MAC
                    if (pairedDevice.getAddress().compareToIgnoreCase(deviceName) == 0) {//Compare the entered MAC with the found one case insensitive
                        connectedDevice = pairedDevice;//Store connected Device
                        connectThread = new ConnectThread(connectedDevice);//Start the connect thread
                        // Returning here leaves connecting true; the thread clears it when its
                        // attempt ends.
                        connectThread.start();
                        return;
                    }

                } else {
                    // Devices that report no name are skipped. For example, "hc" matches a device
                    // named "HC-05".
                    if (pairedDevice.getName() != null && pairedDevice.getName().toLowerCase().contains(deviceName.toLowerCase())) {
                        connectedDevice = pairedDevice;//Store connected Device
                        connectThread = new ConnectThread(connectedDevice);//Start the connect thread
                        connectThread.start();
                        return;
                    }
                }
            }
        }
        //endregion finished
        connecting = false;

    }

    @Override
    public final void disconnect() {
        devLog("Disconnect");

        // Set before anything else so that a ConnectThread which has not yet connected will skip
        // connecting or discard its socket.
        disconnectRequested = true;
        //region ****************** Cancel connectThread
        if (connectThread != null) {
            devLog("ConnectThread != null");
            // cancel() only sets a flag, and the field is kept, so the thread still counts as
            // current and clears connecting itself when it finishes.
            connectThread.cancel();
        }
        //endregion

        //region ****************** close streams
        if (inStream != null) {
            try {
                // Close errors are logged and ignored; the field is set to null in either case, so
                // later calls see no link.
                inStream.close();
                devLog("ComPort_BT. InStream closed without Exception");
            } catch (final Exception e) {
                devLog(e);
            }
            inStream = null;
        }
        if (outStream != null) {
            try {
                outStream.close();
                devLog("ConnectedThread. OutStream closed without Exception");
            } catch (final Exception e) {
                devLog(e);
            }
            outStream = null;
        }
        //endregion
    }

    @Override
    public final boolean isConnecting() {
        return connecting;
    }

    /**
     * DTR and RTS are not driven on this port: the getters report false and the setters below do
     * nothing.
     */
    @Override
    public final boolean isDTR() {
        return false;
    }

    @Override
    public final void setDTR() {
    }

    @Override
    public final void clearDTR() {
    }

    @Override
    public final boolean isRTS() {
        return false;
    }

    @Override
    public final void setRTS() {
    }

    @Override
    public final void clearRTS() {
    }

    @Override
    public final int getBaudrate() {
        // The value is only stored in the global parameters; nothing in this class applies it to
        // the Bluetooth link.
        return GlobalParameters.mBaudrate;
    }

    @Override
    public final void setBaudrate(final int baudrate) {
        GlobalParameters.mBaudrate = baudrate;
    }

    @Override
    public final boolean isBtInterface() {
        // Lets callers tell this port apart from other ComPortInterface implementations.
        return true;
    }

    @Override
    public final int getAvailableBytes() {
        try {
            // A null outStream counts as not connected; 0 is returned in that case and on any I/O
            // error.
            if (outStream == null) {
                return 0;
            }
            return inStream.available();
        } catch (final IOException e) {
            devLog(e);
            return 0;
        }
    }

    @Override
    public final void clearBuffers() {
        try {
            if (outStream != null) {
                // Reads single bytes until available() reports 0, so bytes that arrive during the
                // loop are dropped as well.
                while (inStream.available() > 0) {
                    inStream.read();
                }
            }
        } catch (final IOException e) {
            devLog(e);
        }
    }

    @Override
    public final byte[] readBytes(int numberOfBytes) {
        final int availableBytes = getAvailableBytes();
        // The request is reduced to what is already buffered, so the reads below don't wait for
        // data. For example, asking for 10 bytes with 4 available returns 4 bytes.
        if (numberOfBytes > availableBytes) {
            numberOfBytes = availableBytes;
        }

        if (numberOfBytes > 0) {
            try {
                final byte[] data = new byte[numberOfBytes];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) inStream.read();
                }
                return data;
            } catch (final Exception e) {
                devLog(e);
            }
        }
        // An empty array covers the cases of nothing available, not connected, a request of zero
        // or less, and a read error.
        return new byte[0];
    }

    @Override
    public final boolean writeBytes(final byte[] bytesToWrite) {
        // Returns false for null or empty data or when not connected; true only means write()
        // returned without an exception.
        if (bytesToWrite == null || bytesToWrite.length <= 0 || outStream == null) {
            return false;
        }

        try {
            outStream.write(bytesToWrite, 0, bytesToWrite.length);
            return true;
        } catch (final Exception e) {
            devLog(e);
        }
        return false;
    }


    /**
     * This thread builds a bluetooth socket and tries to establish a connection to a bluetooth device
     */
    private final class ConnectThread extends Thread {

        private final BluetoothDevice device;
        /**
         * Set by cancel() and checked only at the top of each retry round, so a connect() that is
         * already blocking finishes first.
         */
        private volatile boolean cancelled = false;

        ConnectThread(final BluetoothDevice device) {
            super();
            this.device = device;

            devLog("ConnectThread. constructor complete");
        }

        @Override
        public final void run() {
            //Check permissions - Android 12
            boolean neededPermissionsEnable = true;
            // Permissions are checked again because they can change between connect() and the
            // thread's start. If any is missing, every step below is skipped and only connecting
            // is cleared.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {//S == 31 == Android 12
                if (context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    neededPermissionsEnable = false;
                }
                if (context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                    neededPermissionsEnable = false;
                }
            }
            devLog("ConnectThread. Needed permissions: " + neededPermissionsEnable);

            if (neededPermissionsEnable) {
                //Stop BluetoothDiscovery
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();//Stop BluetoothDiscovery
                    devLog("ConnectThread. cancelled BT discovery");
                }

                if (disconnectRequested) {
                    devLog("ConnectThread. Disconnecting: before Socket connect");
                    // Only the current thread may clear connecting, so that an outdated thread
                    // doesn't hide a newer attempt in progress.
                    if (isCurrent()) {
                        connecting = false;
                    }
                    return;//Do not start connection, if disconnect was requested
                }

                boolean connectOK = false;
                BluetoothSocket socket = null;
                // Counts failed connect() calls. The loop stops once the count exceeds
                // mBtConnectRetries, giving up to mBtConnectRetries + 1 attempts; with 3 retries,
                // attempts run at counts 0 to 3 and the loop breaks when the count reaches 4.
                int connectTryCounter = 0;

                //Try few times to connect
                try {
                    devLog("ConnectThread. SocketType: " + GlobalParameters.mBtSocketType.toString());
                    while (!cancelled) {
                        // A fresh socket is created on every round because a failed one is closed
                        // below.
                        switch (GlobalParameters.mBtSocketType) {
                            case APIsec:
                                try {
                                    socket = device.createRfcommSocketToServiceRecord(serialPortUuid);
                                    devLog("ConnectThread. Socket obtained using \"createRfcommSocketToServiceRecord\"");
                                } catch (final Exception e) {
                                    devLog(e);
                                }
                                break;

                            case APIinsec:
                                try {
                                    socket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
                                    devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocketToServiceRecord\"");
                                } catch (final Exception e) {
                                    devLog(e);
                                }
                                break;

                            case ReflSec: //using reflection
                                try {
                                    // Looks up createRfcommSocket(int) by reflection and opens
                                    // channel 1 directly rather than finding the service by UUID.
                                    final Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                                    socket = (BluetoothSocket) m.invoke(device, 1);
                                    devLog("ConnectThread. Socket obtained using \"createRfcommSocket\" (Reflection)");
                                } catch (final Exception e) {
                                    devLog(e);
                                }
                                break;

                            case ReflInsec: //using reflection
                                try {
                                    final Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                                    socket = (BluetoothSocket) m.invoke(device, 1);
                                    devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocket\" (Reflection)");
                                } catch (final Exception e) {
                                    devLog(e);
                                }
                                break;

                            // Worked example with mBtConnectRetries = 4: counts 0 to 2 satisfy <=
                            // 2 and use the service record; count 3 is odd and uses reflection;
                            // count 4 is even and uses the service record; after that the count is
                            // 5 and the loop ends.
                            default://Mixed: first half of the tries insecure via service record, then alternating with insecure via reflection
                                if (connectTryCounter <= GlobalParameters.mBtConnectRetries / 2) {
                                    try {
                                        socket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
                                        devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocketToServiceRecord\"");
                                    } catch (final Exception e) {
                                        devLog(e);
                                    }
                                } else {
                                    if (connectTryCounter % 2 == 0) {
                                        try {
                                            socket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
                                            devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocketToServiceRecord\"");
                                        } catch (final Exception e) {
                                            devLog(e);
                                        }
                                    } else {
                                        try {
                                            final Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                                            socket = (BluetoothSocket) m.invoke(device, 1);
                                            devLog("ConnectThread. Socket obtained using \"createInsecureRfcommSocket\" (Reflection)");
                                        } catch (final Exception e) {
                                            devLog(e);
                                        }
                                    }
                                }
                                break;

                        }

                        try {
                            // The socket is null only if every creation step above threw; the
                            // attempt then ends at once without retrying.
                            if (socket == null) {
                                devLog("ConnectThread. Disconnecting: Socket is null");
                                if (isCurrent()) {
                                    connecting = false;
                                }
                                return;
                            }
                            // Blocks this thread until it connects or fails; cancel() and
                            // disconnect() don't interrupt it.
                            socket.connect();//Blocking call
                            connectOK = true;
                            devLog("ConnectThread. Connect OK");

                        } catch (final IOException e) {
                            // The counter grows only on failure; a success leaves through
                            // connectOK.
                            connectTryCounter++;
                            devLog("ConnectThread. Exception in BluetoothSocket.connect()");
                            devLog(e);
                            try {
                                // The failed socket is closed so that the next round starts with a
                                // new one.
                                socket.close();
                            } catch (final IOException closeException) {
                                devLog(closeException);
                            }
                        }

                        if (connectTryCounter > GlobalParameters.mBtConnectRetries || connectOK) {
                            break;
                        }
                    }

                    // The loop can also end through cancel(). Streams are published only if no
                    // disconnect arrived and no newer connect() replaced this thread; otherwise
                    // the socket is just closed.
                    if (!disconnectRequested && connectThread == this) {
                        if (connectOK) {
                            //region Socket connected, so prepare streams
                            InputStream tmpIn = null;
                            OutputStream tmpOut = null;
                            try {
                                tmpIn = socket.getInputStream();
                                tmpOut = socket.getOutputStream();
                            } catch (final Exception e) {
                                devLog(e);
                            }
                            if (tmpIn != null && tmpOut != null) {
                                // After this the socket is reachable only through these streams,
                                // which outlive the thread.
                                inStream = tmpIn;
                                outStream = tmpOut;//ConnectThread will be finished, but the streams are objects of this class (ComPort)

                                // The callback runs on this background thread, not on the thread
                                // that called connect().
                                if (connectedCallback != null) {
                                    connectedCallback.connectCompleted();
                                }
                                devLog("ConnectThread. Callback called");
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            } else {//Could not open the streams
                                inStream = null;
                                outStream = null;
                            }
                            //endregion

                        } else {//!connectOK
                            // No isCurrent() check is needed here because connectThread == this
                            // was just confirmed.
                            connecting = false;

                            devLog("ConnectThread. Not connected");
                            //region Not connected and close Socket

                            try {
                                if (socket != null) {
                                    socket.close();
                                }
                                devLog("ConnectThread. Socket closed");
                            } catch (final Exception e) {
                                devLog(e);
                            }
                            //endregion
                        }
                    } else {//disconnectRequested or replaced by a newer connect
                        //region Disconnect requested or replaced, and so Close Socket only
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                            devLog("ConnectThread. Disconnect: Socket closed in run");
                        } catch (final Exception e) {
                            devLog(e);
                        }
                        //endregion
                    }
                } catch (final Exception e) {
                    devLog(e);
                }
            }

            // Reached on every path except the early returns above, which clear the flag
            // themselves.
            if (isCurrent()) {
                connecting = false;
            }
            devLog("ConnectThread. COMPLETED");
        }

        /**
         * True while no later connect() has started another ConnectThread.
         */
        private boolean isCurrent() {
            // The volatile field is read once so that both comparisons see the same value. null
            // counts as current, which happens after connect() cleared the field and found no
            // device.
            final ConnectThread current = connectThread;
            return current == this || current == null;
        }

        final void cancel() {
            // Only sets the flag. A socket.connect() already in progress is not interrupted, and
            // no socket is closed here.
            cancelled = true;
            devLog("ConnectThread. Cancel -> DONE NOTHING");
            devLog("Cancel in ConnectThread without Exception");
        }
    }
}
