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

public class BluetoothDeviceScan {

	/**
	 * Static state allows one scan at a time; all three fields are reset after the result
	 * callback returns, or when the scan fails to start.
	 */
	private static ScanCallback scanCallback;
	private static BluetoothAdapter.LeScanCallback leScanCallback;

	private static List<BluetoothDevice> scannedDevices;

	// ----------------------------------------------------------------------------------------------
	/** Gets the list of paired devices, that have the iID prefix.
	 * @param _btAdapter
	 * @return	List of BluetoothDevice elements */
	public static List<BluetoothDevice> getPairedDevices(BluetoothAdapter _btAdapter) {

		// Only bonded devices whose name starts with "iID". Any exception, e.g. from a null
		// adapter, yields the devices collected so far.
		List<BluetoothDevice> result = new ArrayList<>();

		try
		{
			Set<BluetoothDevice> pairedDevices = _btAdapter.getBondedDevices();

			if (!pairedDevices.isEmpty()) {

				for (BluetoothDevice device : pairedDevices)
				{
					//valid module found? Add to list
					if (device.getName() != null && device.getName().startsWith("iID"))
						result.add(device);
				}
			}

		}
		catch (Exception e) {
			//Recherche der Bluetooth-Geräte wirft Exception
		}

		return result;
	}

	// ----------------------------------------------------------------------------------------------
	/** Starts Bluetooth LE scan for the specified scan duration. Documentation can be found on the
	 * Android documentation of BLE scanning topic. Callback is called on the scanning thread
	 * @param _btAdapter The BluetoothAdapter running the scan
	 * @param _callback Callback to receive the list of scanned devices
	 * @param _scanDurationMs The duration to scan in millisecond
	 */
	public static void startBleScan(BluetoothAdapter _btAdapter, BluetoothLeScanCallback _callback, long _scanDurationMs) throws MssException {

		startBleScan(_btAdapter, _callback, _scanDurationMs, null);
	}

	// ----------------------------------------------------------------------------------------------
	/** Starts Bluetooth LE scan for the specified scan duration. Documentation can be found on the
	 * Android documentation of BLE scanning topic.
	 * @param _btAdapter The BluetoothAdapter running the scan
	 * @param _callback Callback to receive the list of scanned devices
	 * @param _scanDurationMs The duration to scan in millisecond
	 * @param _uiThreadHandler A handler to get callback on UI thread */
	public static void startBleScan(BluetoothAdapter _btAdapter,
									BluetoothLeScanCallback _callback,
									long _scanDurationMs,
									Handler _uiThreadHandler) throws MssException {

		// Rejects a new start until the previous scan's thread has delivered its results and reset
		// these fields.
		if (scanCallback != null || leScanCallback != null || scannedDevices != null)
			throw new MssException("BLE Scan already running! Please wait for results");

		if (_scanDurationMs <= 0)
			throw new IllegalArgumentException("Scan duration must be > 0");

		//clear old results
		scannedDevices = new ArrayList<>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// android 5.0 and higher scanning

			//create scan callback
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					try { synchronized (BluetoothDeviceScan.class) {

						// Keeps only "iID" devices; devices reporting no name are dropped.
						if (result != null && result.getDevice() != null && result.getDevice().getName() != null && result.getDevice().getName().startsWith("iID") && scannedDevices != null)
						{
							//add to list if not already present
							for (BluetoothDevice d : scannedDevices) {

								//already in list, exit
								if (d.getAddress().compareToIgnoreCase(result.getDevice().getAddress()) == 0) {
									// Duplicates are matched by address, ignoring case, so
									// repeated results add a device only once.
									return;
								}
							}

							//add to list
							scannedDevices.add(result.getDevice());
						}

					} } catch (Exception e) {}
				}
			};

			//start scan
			try {
				_btAdapter.getBluetoothLeScanner().startScan(scanCallback);
			} catch (RuntimeException e) {
				scanCallback = null;
				scannedDevices = null;
				throw e;
			}
		}
		else
		{

			// android < 5.0 simple scanning

			//simple scan callback, only for Android API < 21
			leScanCallback = (btDevice, rssi, scanRecord) -> {

				try { synchronized (BluetoothDeviceScan.class) {
					if (btDevice != null && btDevice.getName() != null && btDevice.getName().startsWith("iID") && scannedDevices != null) {

						//check if already in list
						for (BluetoothDevice d: scannedDevices) {

							//already in list, exit
							if (d.getAddress().compareToIgnoreCase(btDevice.getAddress()) == 0)
								return;
						}

						//add to list
						scannedDevices.add(btDevice);
					}					
				} } catch (Exception e) {}
			};

			//start simple scan
			_btAdapter.startLeScan(leScanCallback);
		}

		// Scan for specified time and then cancel
		new Thread(()-> {

			//sleep until done with scan
			Date start = new Date();
			// Checked every 100 ms, so results arrive up to about 100 ms after the requested
			// duration. An interrupt is logged and does not end the wait early.
			while(new Date().getTime() - start.getTime() < _scanDurationMs) {

				try{
					Thread.sleep(100);
				}
				catch (InterruptedException e){

					InternalDev.devLog(e);
				}
			}

			//stop scan
			try {
				// ScanCallback exists only from API 21, hence the version check before stopping.
				if (scanCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					_btAdapter.getBluetoothLeScanner().stopScan(scanCallback);
				}

				if (leScanCallback != null) {
					_btAdapter.stopLeScan(leScanCallback);
				}
			}
			catch (Exception e) {}


			//done
			synchronized (BluetoothDeviceScan.class) {
			if (_uiThreadHandler != null) {
				try
				{
					// The copy is needed because the posted runnable runs after this thread has
					// cleared and nulled scannedDevices below.
					final List<BluetoothDevice> result = List.copyOf(scannedDevices);

					try
					{
						//try foundDevices on UI Thread
						_uiThreadHandler.post(() -> _callback.foundDevices(result));
					}
					catch (Exception e)
					{
						//ok, call in current thread
						_callback.foundDevices(result);
					}
				}
				catch (Exception e){}
			}
			else
				_callback.foundDevices(scannedDevices);

			//reset vars
			scanCallback = null;
			leScanCallback = null;
			// Without a handler, the callback received this same list, so it is emptied once the
			// callback returns. Callers must copy it to keep it.
			scannedDevices.clear();
			scannedDevices = null;
			}
		}).start();
	}

	// ----------------------------------------------------------------------------------------------
	/** Simple interface to communicate scanned devices to other classes */
	public interface BluetoothLeScanCallback {

		void foundDevices(List<BluetoothDevice> _list);
	}

	// ----------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------
}
