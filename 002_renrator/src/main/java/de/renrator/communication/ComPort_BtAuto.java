/*
 * Finds a paired Bluetooth device whose name contains the given text and connects through a
 * concrete port chosen from the device name's pattern. Before searching, connect checks the
 * argument, the adapter, whether Bluetooth is enabled and, on Android 12 and later, the
 * BLUETOOTH_CONNECT permission. Every other call is forwarded to the chosen delegate, and a fixed
 * default is returned while none exists. A baud rate set before any delegate exists is kept in the
 * shared GlobalCommParameters value.
 */
package de.renrator.communication;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.util.Set;

public class ComPort_BtAuto implements ComPortInterface {
    private final Context context;
    private final ComPortCallback callback;
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Null until connect finds a matching paired device; a later successful connect replaces it
     * without disconnecting the earlier one.
     */
    private ComPortInterface delegate;

    public ComPort_BtAuto(Context _appContext, ComPortCallback _callback){
        context = _appContext;
        this.callback = _callback;

        // Null on a device without Bluetooth, which connect turns into an MssException.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void connect(String deviceTypeOrMac) throws MssException {
        if (deviceTypeOrMac == null)
            throw new IllegalArgumentException("Device Type or MAC is null");

        if (deviceTypeOrMac.isEmpty())
            throw new IllegalArgumentException("Device Type or MAC is empty");

        if (bluetoothAdapter != null) {

            if (!bluetoothAdapter.isEnabled()) {
                throw new MssException("Bluetooth is not enabled. Please enable it before trying to connect");
            }

            // The runtime permission check only applies from API level S onward; older versions
            // skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                InternalDev.devLog("ComPort_BT: Permission BLUETOOTH_CONNECT missing");
                throw new MssException("BLUETOOTH_CONNECT permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_CONNECT\"");
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            // With no bonded devices, connect returns without a delegate and without an error.
            if (!pairedDevices.isEmpty()) {

                for (BluetoothDevice device : pairedDevices) {
                    String msg = "PairedDevice:";
                    if (device.getAddress() != null) {
                        msg += " " + device.getAddress();
                    }
                    if (device.getName() != null) {
                        msg += " " + device.getName();
                    }

                    InternalDev.devLog(msg);

                    // A colon marks the argument as a MAC address and is rejected on the first
                    // loop pass, so this is only reached when at least one device is paired.
                    if(deviceTypeOrMac.contains(":"))
                        throw new MssException("MAC-Address not supported with \"PortTypeEnum.Bluetooth\". Use either \"PortTypeEnum.BluetoothLE\" or \"PortTypeEnum.BluetoothClassic\"");

                    // Case-insensitive substring match: the argument "wearable" matches a device
                    // named "iID Wearable 1234567".
                    if (device.getName() != null && device.getName().toLowerCase().contains(deviceTypeOrMac.toLowerCase())){

                        //iID wearable: extra case "iID [wW]earable [0-9]{7}"
                        if(device.getName().matches("iID .+ PRO [0-9]{4}") | device.getName().matches("iID [wW]earable [0-9]{7}")){
                            delegate = new ComPortBtPro(context, callback);
                        }
                        else {
                            delegate = new ComPortBtGeneric(context, callback);
                        }

                        // Prefers connecting by address and falls back to the device name when the
                        // address is null.
                        if (device.getAddress() != null){
                            delegate.connect(device.getAddress());
                        }
                        else {
                            delegate.connect(device.getName());
                        }
                        // The first matching paired device wins; the remaining devices are not
                        // examined.
                        return;
                    }
                }
            }
        } else{
            throw new MssException("Bluetooth Adapter is missing or disabled");
        }
    }

    @Override
    public void disconnect() {
        if(delegate != null)
            delegate.disconnect();
    }

    @Override
    public boolean isConnecting() {
        if(delegate != null)
            return delegate.isConnecting();
        return false;
    }

    @Override
    public boolean isDTR() {
        if(delegate != null)
            return delegate.isDTR();
        return false;
    }

    @Override
    public void setDTR() {
        if(delegate != null)
            delegate.setDTR();
    }

    @Override
    public void clearDTR() {
        if(delegate != null)
            delegate.clearDTR();
    }

    @Override
    public boolean isRTS() {
        if(delegate != null)
            return delegate.isRTS();
        return false;
    }

    @Override
    public void setRTS() {
        if(delegate != null)
            delegate.setRTS();
    }

    @Override
    public void clearRTS() {
        if(delegate != null)
            delegate.clearRTS();
    }

    @Override
    public int getBaudrate() {
        if(delegate != null)
            return delegate.getBaudrate();
        // Before a delegate exists, this reports the shared default of 57600 unless setBaudrate
        // has changed it.
        return GlobalCommParameters.mBaudrate;
    }

    @Override
    public void setBaudrate(int _baudRate) {
        if(delegate != null)
            delegate.setBaudrate(_baudRate);
        else
            GlobalCommParameters.mBaudrate = _baudRate;
    }

    @Override
    public boolean isBtInterface() {
        // True even before a delegate exists, since every delegate this class creates is a
        // Bluetooth port.
        return true;
    }

    @Override
    public int getAvailable() {
        if(delegate != null)
            return delegate.getAvailable();
        return 0;
    }

    @Override
    public void clearInBuffer() {
        if(delegate != null)
            delegate.clearInBuffer();
    }

    @Override
    public byte[] readInBuffer(int _bytesToRead, int _readTimeout) {
        if(delegate != null)
            return delegate.readInBuffer(_bytesToRead, _readTimeout);
        // Returns an empty array rather than null when no delegate exists.
        return new byte[0];
    }

    @Override
    public boolean writeOutBuffer(byte[] _bufferToWrite) {
        if(delegate != null)
            return delegate.writeOutBuffer(_bufferToWrite);
        return false;
    }
}
