/*
 * Finds bonded or nearby Bluetooth devices whose name starts with "iID". A BLE scan is tracked in
 * three static fields: the result list and whichever scanner callback the SDK level picked. While
 * any of them is set, a new scan is refused. The scanner callback adds matching devices to the
 * list under the class lock, and a background thread waits out the duration, stops the scanner,
 * hands the list to the caller's callback and then clears all three fields so the next scan can
 * start.
 */
package de.renrator.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class offers simple Bluetooth scan function
 * to get all available iID Bluetooth devices in the area
 * of the smart device.
 */
public class BluetoothDeviceScan
{
    /**
     * Devices found by the current scan, unique by address; set at scan start and nulled after
     * delivery, guarded by the class lock.
     */
    private static List<BluetoothDevice> scanResults;
    /**
     * Callback used on API level 21 (LOLLIPOP) and above; kept so the timer thread can stop that
     * scan.
     */
    private static ScanCallback scanCallback;
    /**
     * Callback for the older adapter scan API below LOLLIPOP; kept so the timer thread can pass it
     * to stopLeScan.
     */
    private static BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Returns the paired devices whose name starts with "iID".
     *
     * @return List of paired iID devices.
     */
    public static List<BluetoothDevice> getPairedDevices(BluetoothAdapter _btAdapter)
    {
        // Only bonded devices whose name starts with "iID" are returned. Devices without a name
        // are skipped. Any other exception ends the search and returns the devices collected so
        // far.
        List<BluetoothDevice> finalDeviceList = new ArrayList<>();
        try
        {
            Set<BluetoothDevice> pairedDevices = _btAdapter.getBondedDevices();
            // An empty bonded set gives an empty list; a null adapter or bonded set ends in the
            // catch below, also giving an empty list.
            if (pairedDevices.size() > 0)
            {
                for (BluetoothDevice device : pairedDevices)
                {
                    BluetoothDevice dev = device;
                    if (dev.getName() != null && dev.getName().startsWith("iID"))
                    {
                        finalDeviceList.add(dev);
                    }
                }
            }
        }
        catch (Exception ignored)
        {
        }
        return finalDeviceList;
    }

    /**
     * Function to scan BLE devices
     *
     * @param _btAdapter      The Bluetooth adapter to be used for scanning
     * @param _callback       Callback with the scan results
     * @param _scanDurationMs Time in mSec that should be used for the BLE scan
     */
    public static void startBleScan(final BluetoothAdapter _btAdapter, final BluetoothLeScanCallback _callback, final long _scanDurationMs) throws MssException
    {
        startBleScan(_btAdapter, _callback, _scanDurationMs, null);
    }

    /**
     * Function to scan BLE devices
     *
     * @param _btAdapter      The Bluetooth adapter to be used for scanning
     * @param _callback       Callback with the scan results
     * @param _scanDurationMs Time in mSec that should be used for the BLE scan
     * @param _handler        Callback handler
     */
    public static void startBleScan(final BluetoothAdapter _btAdapter, final BluetoothLeScanCallback _callback, final long _scanDurationMs, final Handler _handler) throws MssException
    {
        // Any of the three fields still set means an earlier scan has not finished delivering, so
        // a second call fails instead of sharing the static state.
        if ((scanCallback != null) || (leScanCallback != null) || (scanResults != null))
        {
            throw new MssException("BLE Scan already running! Please wait for results");
        } else
        {
            // A zero or negative duration is rejected before any static state is set.
            if (_scanDurationMs <= 0)
            {
                throw new IllegalArgumentException("Scan duration must be > 0");
            } else
            {
                // The list must exist before the scanner starts, because the callbacks skip adding
                // while it is null.
                scanResults = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    scanCallback = new ScanCallback()
                    {
                        @Override
                        public final void onScanResult(int callbackType, ScanResult result)
                        {
                            try
                            {
                                if (result != null)
                                {
                                    if (result.getDevice() != null)
                                    {
                                        if (result.getDevice().getName() != null)
                                        {
                                            if (result.getDevice().getName().startsWith("iID"))
                                            {
                                                // The timer thread holds the same class lock while
                                                // copying, delivering and clearing the list, so adds
                                                // never interleave with those steps.
                                                synchronized (BluetoothDeviceScan.class)
                                                {
                                                    // A late result arriving after the timer thread
                                                    // cleared the state finds null here and is dropped.
                                                    if (scanResults != null)
                                                    {
                                                        for (BluetoothDevice saveResultDevice : scanResults)
                                                        {
                                                            // Duplicates are detected by address, ignoring case;
                                                            // a repeated advertisement of a known device returns
                                                            // without adding.
                                                            if (saveResultDevice.getAddress().compareToIgnoreCase(result.getDevice().getAddress()) == 0)
                                                                return;
                                                        }
                                                        scanResults.add(result.getDevice());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored)
                            {
                            }
                        }
                    };
                    try
                    {
                        _btAdapter.getBluetoothLeScanner().startScan(scanCallback);
                    } catch (RuntimeException e)
                    {
                        // Starting failed (Bluetooth off, a permission missing): no scan runs.
                        scanCallback = null;
                        scanResults = null;
                        throw e;
                    }
                } else
                {
                    // Below LOLLIPOP the adapter's own LE scan is used; its filtering and
                    // de-duplication mirror the newer callback.
                    leScanCallback = new BluetoothAdapter.LeScanCallback()
                    {
                        @Override
                        public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                        {
                            try
                            {
                                if (device != null)
                                {
                                    if (device.getName() != null)
                                    {
                                        if (device.getName().startsWith("iID"))
                                        {
                                            synchronized (BluetoothDeviceScan.class)
                                            {
                                                if (scanResults != null)
                                                {
                                                    for (BluetoothDevice saveResultDevice : scanResults)
                                                    {
                                                        if (saveResultDevice.getAddress().compareToIgnoreCase(device.getAddress()) == 0)
                                                            return;
                                                    }
                                                    scanResults.add(device);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored)
                            {
                            }
                        }
                    };
                    try
                    {
                        //noinspection deprecation
                        _btAdapter.startLeScan(leScanCallback);
                    } catch (RuntimeException e)
                    {
                        // A failed start resets the state so a later scan is not refused.
                        leScanCallback = null;
                        scanResults = null;
                        throw e;
                    }
                }
                // Timer thread: waits for the duration, stops the scan, delivers results and
                // resets the static fields, while startBleScan returns at once.
                new Thread(() ->
                {
                    Date beginScan = new Date();
                    // Polls the clock every 100 ms until the duration has passed; for 1000 ms that
                    // is about ten sleeps. An interrupt is only logged, so the wait continues.
                    while (((new Date()).getTime() - beginScan.getTime()) < _scanDurationMs)
                    {
                        try
                        {
                            Thread.sleep(100);
                        } catch (InterruptedException e)
                        {
                            InternalDev.devLog(e);
                        }
                    }
                    // Errors while stopping are ignored so that results are still delivered.
                    try
                    {
                        if (scanCallback != null)
                        {
                            // scanCallback is only set on LOLLIPOP and above, so this check
                            // matches how the scan was started.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                _btAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                            }
                        }
                        if (leScanCallback != null)
                        {
                            //noinspection deprecation
                            _btAdapter.stopLeScan(leScanCallback);
                        }
                    } catch (Exception ignored)
                    {
                    }
                    // With a handler, a copy of the list is posted so the callback can run on the
                    // handler's thread after the live list is cleared.
                    if (_handler != null)
                    {
                        try
                        {
                            final List<BluetoothDevice> endResult;
                            synchronized (BluetoothDeviceScan.class)
                            {
                                // Copied under the lock so no late result is added while cloning.
                                endResult = (List<BluetoothDevice>) ((ArrayList<BluetoothDevice>) scanResults).clone();
                            }
                            try
                            {
                                _handler.post(() -> _callback.foundDevices(endResult));
                            } catch (Exception ex)
                            {
                                // If posting throws, the callback runs on the timer thread
                                // instead, with the same copy.
                                _callback.foundDevices(endResult);
                            }
                        } catch (Exception ignored)
                        {
                        }
                    } else
                    {
                        // Without a handler the callback runs on the timer thread, holding the
                        // class lock, and gets the live list, which is cleared right after it
                        // returns; a callback that keeps the list must copy it.
                        synchronized (BluetoothDeviceScan.class)
                        {
                            _callback.foundDevices(scanResults);
                        }
                    }
                    // Clearing all three fields lets startBleScan accept the next scan.
                    synchronized (BluetoothDeviceScan.class)
                    {
                        scanCallback = null;
                        leScanCallback = null;
                        scanResults.clear();
                        scanResults = null;
                    }
                }).start();
                return;
            }
        }
    }

    /**
     * Interface to be implemented in order to use the scan functions
     */
    public interface BluetoothLeScanCallback
    {
        /**
         * Receives the iID devices collected during the scan; the list is empty if none were seen.
         */
        void foundDevices(final List<BluetoothDevice> _scanResults);
    }
}
