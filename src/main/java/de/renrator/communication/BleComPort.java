/*
 * Implements a byte-stream com port over a BLE GATT connection. connect checks the hardware,
 * location and permissions, then starts a ConnectThread. That thread looks for the target among
 * bonded devices by name substring or MAC, or else scans for it. It then opens GATT and waits for
 * service discovery to find the data characteristic with write and indicate support. The gatt
 * callback enables indications and appends every changed characteristic value to a locked FIFO,
 * which readBytes drains. writeBytes sends to the same characteristic. gatt, dataCharacteristic,
 * notificationDescriptor, device and connecting are shared between the caller, ConnectThread and
 * the Bluetooth callback threads. Reads and writes are meant to follow the connectCompleted
 * callback, which is the point where receiveBuffer and the characteristic exist.
 */
package de.renrator.communication;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * DTR, RTS and baud rate have no BLE counterpart here, so those members only satisfy the
 * interface.
 */
class BleComPort implements ComPortInterface {
	/**
	 * setupCharacteristics accepts a characteristic only when its UUID matches the second value
	 * and it sits in a service whose UUID matches this one.
	 */
	private static final UUID SERVICE_UUID = UUID.fromString("5fac82cd-1930-4ea7-b231-9eec25346491");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("74eec393-34f5-4443-a9cf-9dd4606e380a");

    private final Context context;
	/**
	 * Invoked from ConnectThread's background thread once a connection is usable, not from the
	 * thread that called connect.
	 */
	private final ComPortInterface.ComPortConnectedCallback callback;
    private final BluetoothAdapter bluetoothAdapter;
	/**
	 * Volatile because the caller, ConnectThread and the gatt callbacks all read or write it from
	 * different threads.
	 */
	private volatile boolean connecting = false;
	/**
	 * ConnectThread checks this after its wait, so a disconnect made during connection setup
	 * suppresses the success callback.
	 */
	private volatile boolean disconnectRequested = false;
	/**
	 * Shared by the constructor's bonded-device search, the scan callbacks and the disconnect
	 * state; run connects to whatever it holds after the scan wait.
	 */
	private BluetoothDevice device;

	private ConnectThread connectThread;
	/**
	 * Holds a copy of the last service list passed to setupCharacteristics.
	 */
	private List<BluetoothGattService> services = null;
	private BluetoothGatt gatt = null;
	private BluetoothGattCharacteristic dataCharacteristic = null;
	private BluetoothGattDescriptor notificationDescriptor = null;
	/**
	 * Stays null until a connection succeeds, so getAvailableBytes, readBytes and clearBuffers
	 * throw NullPointerException if called earlier.
	 */
	private ReceiveBuffer receiveBuffer;
	/**
	 * Counts failed discoveries per connection; reset on every STATE_CONNECTED.
	 */
	private int discoverRetries;


	public BleComPort(Context context, ComPortConnectedCallback connectedCallback) {
		this.context = context;
		this.callback = connectedCallback;
		// getDefaultAdapter returns null on a device without Bluetooth, which connect reports as
		// an MssException.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	// ComPortInterface
	@Override
	public void connect(String deviceNameOrMac) throws MssException {
		// Prüfen, ob BLE mit der Hardware unterstützt wird
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new MssException("BLE not supported");
		}
		// Alten Connect-Thread verwerfen
		if (this.connectThread != null) {
			this.connectThread.cancel();
			this.connectThread = null;
		}
		// Reset here so that a disconnect issued before this call does not block the new attempt's
		// success callback.
		this.disconnectRequested = false;

		// The BLE feature check runs before argument validation, so even a null or empty name is
		// rejected only after that check passes.
		if (deviceNameOrMac == null)
		{
            throw new IllegalArgumentException("Device Type or MAC is null");
		}
		if (deviceNameOrMac.isEmpty())
		{
            throw new IllegalArgumentException("Device Type or MAC is empty");
		}

		// Bluetooth-Adapter muss existieren
		if (this.bluetoothAdapter != null) {
			// Prüfen, ob Bluetooth eingeschaltet ist
			if (!this.bluetoothAdapter.isEnabled()) { // Ansonsten die Verbindung abbrechen (Benutzer muss manuell einschalten)
				throw new MssException("Bluetooth is not enabled. Please enable it before trying to connect");
			}

			// From API 23 the LE scan needs fine location permission, so its absence fails fast
			// instead of letting the scan find nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (this.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					InternalDev.devLog("ComPort_BLE: Permission ACCESS_FINE_LOCATION missing");
					throw new MssException("Location permission is needed for BLE scan.\nUse \"requestPermissions\" with \"Manifest.permission.ACCESS_FINE_LOCATION\"");
				}
				try {
					LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
					// Fails only when both the GPS and network providers are off; any other error
					// here, such as a missing LocationManager, is logged and the connect
					// continues.
					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
							&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						InternalDev.devLog("ComPort_BLE: Location disabled");
						throw new MssException("Location service is disabled");
					}
				} catch (MssException ex) {
					// Rethrown so the broad catch below does not swallow the deliberate
					// location-disabled error.
					throw ex;
				} catch (Exception ex) {
					InternalDev.devLog(ex);
				}

				// From API 31 both connect and scan permissions are checked; either one missing
				// throws before any thread starts.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					if (this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						InternalDev.devLog("ComPort_BLE: Permission BLUETOOTH_CONNECT missing");
						throw new MssException("BLUETOOTH_CONNECT permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_CONNECT\"");
					}
					if (this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
						InternalDev.devLog("ComPort_BLE: Permission BLUETOOTH_SCAN missing");
						throw new MssException("BLUETOOTH_SCAN permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_SCAN\"");
					}
				}
			}

			// Set once the checks have passed, so a failed check leaves no attempt running.
			// ConnectThread.run clears it when it finishes, and the gatt callbacks close any
			// connection that arrives while it is false.
			this.connecting = true;
			// Neuer Thread zum Verbindungsaufbau
			this.connectThread = new ConnectThread(deviceNameOrMac, this.bluetoothAdapter);
			// The ConnectThread constructor has already searched bonded devices and started any
			// scan on this calling thread; run only does the waiting and connecting.
			this.connectThread.start();
		} else {
			this.connecting = false;
			throw new MssException("Bluetooth Adapter is missing or disabled");
		}
	}

	@Override
	public void disconnect() {
		InternalDev.devLog("Disconnect");
		// Set first so that a ConnectThread still waiting sees it when it resumes and skips the
		// success callback.
		this.disconnectRequested = true;

		// Connect-Thread notfalls cancelen
		if (this.connectThread != null) {
			InternalDev.devLog("ConnectThread != null");
			this.connectThread.cancel();
		}

		// Without BLUETOOTH_CONNECT on API 31+ the method returns here, leaving gatt and the
		// descriptor as they are.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			return;
		}

		// Gatt schließen, ausgeschaltete Notification ist schon drinnen
		if (this.gatt != null) {
			// The stored descriptor already carries the disable value set in setupCharacteristics,
			// so writing it asks the device to stop indications before the close.
			if (this.notificationDescriptor != null) {
				try {
					this.gatt.writeDescriptor(this.notificationDescriptor);
					InternalDev.devLog("ComPort_BLE. Disable descriptor written");
				} catch (Exception ex) { InternalDev.devLog(ex); }
				this.notificationDescriptor = null;
			}

			try {
				this.gatt.close();
				InternalDev.devLog("ComPort_BLE. ConnectedGatt closed");
			} catch (Exception ignored) {}
			// With gatt null, later writeBytes calls throw NullPointerException until a new
			// connection sets it again.
			this.gatt = null;
		}
	}

	@Override
	public boolean isConnecting() {
		return this.connecting;
	}

	/**
	 * isDTR and isRTS always report false, and the set and clear methods do nothing.
	 */
	@Override
	public boolean isDTR() {
		return false;
	}

	@Override
	public void setDTR() {
	}

	@Override
	public void clearDTR() {
	}

	@Override
	public boolean isRTS() {
		return false;
	}

	@Override
	public void setRTS() {
	}

	@Override
	public void clearRTS() {

	}

	@Override
	public int getBaudrate() {
		// The baud rate is a static global shared by every port instance; this class never sends
		// it to the device.
		return GlobalParameters.mBaudrate;
	}

	@Override
	public void setBaudrate(int baudrate) {
        GlobalParameters.mBaudrate  = baudrate;
	}

	@Override
	public boolean isBtInterface() { return true; }

	@Override
	public int getAvailableBytes() {
		return this.receiveBuffer.size();
	}

	@Override
	public void clearBuffers() {
		// Empties the queue one byte at a time, re-reading the size after each removal, since the
		// gatt callback may append concurrently; any exception is logged and the drain stops.
		try {
			int bAvailable = this.receiveBuffer.size();
			while (bAvailable > 0) {
				this.receiveBuffer.readByte();
				bAvailable = this.receiveBuffer.size();
			}
		} catch (Exception ex) {
			InternalDev.devLog(ex);
		}
	}

	@Override
	public byte[] readBytes(int bytesToRead) {
		// Reads at most what is queued: a request for 10 bytes with 4 available returns 4 bytes,
		// and a request of 0 or less returns an empty array.
		int bytesAvailable = this.getAvailableBytes();
		int bytesRead = bytesToRead;
		if (bytesRead > bytesAvailable)
			bytesRead = bytesAvailable;
		byte[] bytes = new byte[0];
		if (bytesRead > 0) {
			try {
				bytes = new byte[bytesRead];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = this.receiveBuffer.readByte();
				}
			} catch (Exception ex) { InternalDev.devLog(ex); bytes = new byte[0]; }
		}
		return bytes;
	}

	@Override
	public boolean writeBytes(byte[] bytes) {
		// Gibt es überhaupt eine Verbindung?
		if (this.dataCharacteristic == null)
			throw new NullPointerException();
		if (this.gatt == null)
			throw new NullPointerException();
		if ((bytes == null) || (bytes.length <= 0))
			return false;

		try {
            // setValue copies the bytes into the shared characteristic, which is then queued for
            // sending by writeCharacteristic.
            if (!this.dataCharacteristic.setValue(bytes))
				return false;

			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				return false;
			}
            // The result only tells whether the write was started; the completion status in
            // onCharacteristicWrite is not checked.
            return this.gatt.writeCharacteristic(this.dataCharacteristic);

		} catch (Exception ex) {
			InternalDev.devLog(ex);
			return false;
		}
	}

	 /**
	  * FIFO of received bytes: the gatt callback thread appends, and the caller's thread reads.
	  * Every access takes the same lock.
	  */
	 private static final class ReceiveBuffer {
		private final List<Byte> buffer;
		private final Object lock = new Object();

		ReceiveBuffer() {
			this.buffer = new ArrayList<>();
		}

		/**
		 * Null or empty arrays are ignored; otherwise every byte is appended in order under one
		 * lock hold, so a reader never sees part of a packet.
		 */
		final void append2(byte[] bytes) {
			if ((bytes == null) || (bytes.length <= 0))
				return;
			synchronized (this.lock) {
				for (byte aByte : bytes) {
					this.buffer.add(aByte);
				}
			}
		}

		final int size() {
			synchronized (this.lock) {
				return this.buffer.size();
			}
		}

		/**
		 * Removes and returns the oldest byte. Removing index 0 from an ArrayList shifts all the
		 * remaining elements.
		 */
		final byte readByte() {
			byte data;
			synchronized (this.lock) {
				if ((this.buffer.size() > 0)) {
					Byte bySend = this.buffer.get(0);
					this.buffer.remove(0);
					// Elements come from primitive bytes in append2, so this is non-null in
					// practice; an empty queue leads to the IllegalStateException below.
					if (bySend != null) {
						data = bySend;
						return data;
					}
				}
			}
			// Reached when the queue is empty; readBytes and clearBuffers check the size first and
			// catch this.
			throw new IllegalStateException();
		}
	}

	 /**
	  * Uses two semaphores as one-shot signals. foundSignal is released by a scan match or by a
	  * delayed handler when a bonded device matched. connectSignal is released after usable
	  * discovery or on disconnect.
	  */
	 private class ConnectThread extends Thread {
		private String deviceName = null;
		private String deviceAddress = null;
		private final Semaphore foundSignal = new Semaphore(0, true);
		private BluetoothAdapter.LeScanCallback leScanCallback;
		private ScanCallback scanCallback;
		private final Semaphore connectSignal = new Semaphore(0, true);
		private BluetoothAdapter adapter;

		 /**
		  * Runs on the thread that called connect, so the bonded lookup and the scan start happen
		  * before connect returns.
		  */
		 ConnectThread(String deviceNameOrMac, BluetoothAdapter adapter) {
			// Erkennen, ob Gerätename oder Mac als String übergeben wurde
			if (deviceNameOrMac.contains(":"))
				this.deviceAddress = deviceNameOrMac;
			else
				this.deviceName = deviceNameOrMac;

			this.adapter = adapter;
			if (this.adapter == null) throw new NullPointerException();
			// Clears the shared field so a device from a previous attempt cannot be reused.
			device = null;

			// 1. Gekoppelte Geräte durchsuchen
			boolean allowed = true;
			// Without BLUETOOTH_CONNECT on API 31+ the bonded list is skipped and a scan is always
			// started.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				allowed = false;
			}
			if (allowed) {
				final Set<BluetoothDevice> pairedDevices = this.adapter.getBondedDevices();
				if (pairedDevices != null) {
					if (pairedDevices.size() > 0) {
						for (final BluetoothDevice pairedDevice : pairedDevices) {
							InternalDev.devLog("ConnectThread. PairedDevice: " + pairedDevice.getAddress() + " " + pairedDevice.getName());
							if (this.deviceName != null) {
								final String name = pairedDevice.getName();
								if ((name != null) && (!name.isEmpty())) {
									// Case-insensitive substring match, so "abc" matches
									// "MyABC-01"; the first match in the set's iteration order
									// wins.
									if (name.toLowerCase().contains(this.deviceName.toLowerCase())) {
										device = pairedDevice;
										break;
									}
								}
							}
							if (this.deviceAddress != null) {
								final String address = pairedDevice.getAddress();
								if ((address != null) && (!address.isEmpty())) {
									// MAC addresses must match completely, ignoring case.
									if (address.compareToIgnoreCase(this.deviceAddress) == 0) {
										device = pairedDevice;
										break;
									}
								}
							}
						}
					}
				}
			}

			// 2. LE-Scan durchführen, falls ein Gerät nicht gefunden wurde
			if (device == null) {
				// From API 21 the BluetoothLeScanner API is used; older versions fall back to
				// startLeScan below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // LE-Scan von Android 5.0 und neuer
					this.leScanCallback = null; // Definieren, dass vorheriger LeScanCallback nicht existiert

					// Neuen Callback-Scan erzeugen und starten (Gerät wird in Objectvariable "device" gespeichert)
					this.scanCallback = new ScanCallback() {
						@Override
						public void onScanResult(int callbackType, ScanResult result) {
							if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
									(context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
								return;
							}
							if (result != null)
								if (result.getDevice() != null) {
									if (deviceName != null) {
										if (result.getDevice().getName() != null) {
											InternalDev.devLog("ConnectThread. Dev found: " + result.getDevice().getName());
											// Name match is a case-insensitive substring. Every
											// matching result overwrites device and releases
											// again, but run takes only one permit.
											if (result.getDevice().getName().toLowerCase().contains(deviceName.toLowerCase())) {
												device = result.getDevice();
												foundSignal.release();
											}
										}
									}
									if (deviceAddress != null) {
										if (result.getDevice().getAddress() != null) {
											InternalDev.devLog("ConnectThread. Dev found: " + result.getDevice().getAddress());
											if (result.getDevice().getAddress().compareToIgnoreCase(deviceAddress) == 0) {
												device = result.getDevice();
												foundSignal.release();
											}
										}
									}
								}
						}
					};

					final BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
					// Results arrive on a Bluetooth thread until run stops this scan after its
					// wait.
					scanner.startScan(scanCallback);
					InternalDev.devLog("ConnectThread. LE-Scanner, scan started");

				} // Android < 5
				else {
					this.scanCallback = null; // Definieren, dass es keinen neuen Callback gibt

					// Alten LE-Scan durchführen (Gerät wird in Objectvariable "device" gespeichert)
					this.leScanCallback = (scanDevice, rssi, scanRecord) -> {
						if (scanDevice != null) {
							if (deviceName != null) {
								if (scanDevice.getName() != null) {
									InternalDev.devLog("ConnectThread. Dev found: " + scanDevice.getName());
									// Unlike the newer path, this name comparison is
									// case-sensitive.
									if (scanDevice.getName().contains(deviceName)) {
										device = scanDevice;
										foundSignal.release();
									}
								}
							}
							if (deviceAddress != null) {
								if (scanDevice.getAddress() != null) {
									InternalDev.devLog("ConnectThread. Dev found: " + scanDevice.getAddress());
									if (scanDevice.getAddress().compareToIgnoreCase(deviceAddress) == 0) {
										device = scanDevice;
										foundSignal.release();
									}
								}
							}
						}
					};

					this.adapter.startLeScan(this.leScanCallback);
					InternalDev.devLog("ConnectThread. LE-Scan started");
				}
			} else {
				// A bonded device was found, so foundSignal is released 50 ms later from the main
				// looper and run does not wait the full 5 s; this needs the main looper to be
				// running.
				final Handler mainThreadHandler = new Handler(context.getMainLooper());
				mainThreadHandler.postDelayed(this.foundSignal::release, 50L); // devFound aktivieren
			}
			InternalDev.devLog("ConnectThread. constructor complete");
		}

		/**
		 * Called from the gatt callback threads to end run's connect wait early.
		 */
		final void notifyConnected() {
			this.connectSignal.release();
		}

		@Override
		public final void run() {
			// Einige Zeit warten, um ein Gerät zu finden (entweder durch Paired-Devices oder BLE-Scan). FoundSignal wird entweder durch den Scanner oder durch den verzögerten Handler freigegeben
			try {
				// Waits up to 5 s for a match; the tryAcquire result is ignored, and whether to
				// connect depends only on device.
				this.foundSignal.tryAcquire(5, TimeUnit.SECONDS);
			} catch (Exception ex) { InternalDev.devLog(ex); }
			InternalDev.devLog("ConnectThread. Scan timeout elapsed");

			try {
				// LE-Scan stoppen, falls gestartet
				if (this.scanCallback != null) {
					try {
						// The newer scan is stopped only when permitted: below API 31, or with
						// BLUETOOTH_CONNECT granted.
						if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
								|| (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))) {
							final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
							scanner.stopScan(this.scanCallback);
						}
						InternalDev.devLog("ConnectThread. Scan stopped");
					} catch (Exception ex) { InternalDev.devLog(ex); }
				}
				if (this.leScanCallback != null) {
					try {
						this.adapter.stopLeScan(this.leScanCallback);
						InternalDev.devLog("ConnectThread. Scan stopped");
					} catch (Exception ex) { InternalDev.devLog(ex); }
				}

				// Gerät gefunden?
				if (device != null) {
					// Verbindungsaufbau erzeugen
					gatt = device.connectGatt(context, false, gattCallback);

					// Einige Zeit warten, um auf den Verbindungsabschluss zu warten. ConnectSignal wird durch den GattCallback nach der Service-Discovery aktiviert
					try {
						// connectGatt is called without autoConnect, and the callbacks also set
						// gatt. This waits up to 5 s for discovery, and success is judged only by
						// the fields below.
						this.connectSignal.tryAcquire(5, TimeUnit.SECONDS);
					} catch (Exception ex) { InternalDev.devLog(ex); }
					InternalDev.devLog("ConnectThread. Connect timeout elapsed");

					if (gatt != null) {
						// Characteristic und Descriptor müssen jetzt vorhanden sein
						if ((dataCharacteristic != null) && (notificationDescriptor != null) && (!disconnectRequested)) {
							// A fresh buffer per connection; indications arriving before this
							// point find receiveBuffer null and are dropped.
							receiveBuffer = new ReceiveBuffer();
							// CallBack aufrufen
							if (callback != null) { callback.connectCompleted(); }
							InternalDev.devLog("ConnectThread. Callback called");
							// Einige Millisekunden warten
							try {
								// An interrupt here becomes a RuntimeException, which the outer
								// catch logs before connecting is cleared at the end.
								Thread.sleep(10);
							} catch (InterruptedException ex) {
								throw new RuntimeException(ex);
							}
							// Verbindung steht, Thread beendet
							connecting = false;
							InternalDev.devLog("ConnectThread. RETURN");
							return;
						}
						// Characteristic nicht vorhanden, dann schließen
						try {
							// Discovery did not yield a usable characteristic in time, so the
							// connection is closed.
							gatt.close();
						} catch (Exception ex) { InternalDev.devLog(ex); }
						gatt = null;
					}
				}
			} catch (Exception ex) { InternalDev.devLog(ex); }

			// Status wieder zurücksetzen
			connecting = false;
			// Reached on every failure path: no device, timeout, incomplete setup or an exception.
			InternalDev.devLog("ConnectThread. COMPLETED");
		}

		static void cancel() {
			InternalDev.devLog("ConnectThread. Cancel -> DONE NOTHING");
			InternalDev.devLog("Cancel in ConnectThread without Exception");
		}
	}

	/**
	 * Runs on Bluetooth binder threads and uses connecting to close connections that arrive after
	 * ConnectThread has given up.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					&& (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				return;
			}
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED -> {
					// Stores the gatt from the callback, since the connection can report before
					// connectGatt returns in run.
					BleComPort.this.gatt = gatt;
                    // connecting is false once run has finished, so a late connection is closed
                    // rather than left open.
                    if (!connecting) {
                        try {
                            BleComPort.this.gatt.close();
                        } catch (Exception ex) {
							InternalDev.devLog(ex);
						}
                        BleComPort.this.gatt = null;
                        return;
                    }
                    // Allows up to three discovery attempts for this connection.
                    discoverRetries = 0;
                    try {
                        gatt.discoverServices();
                    } catch (Exception ex) { InternalDev.devLog(ex); }
				}
				case BluetoothProfile.STATE_CONNECTING -> {
				}
				case BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTING -> {
					// Releasing connectSignal lets run stop waiting instead of running out its 5 s
					// timeout.
					device = null;
					if (connectThread != null)
						connectThread.notifyConnected();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					&& (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
				return;
			}
            // Discovery finishing after the attempt ended closes the connection, matching the
            // late-connect handling above.
            if (!BleComPort.this.connecting) {
                try {
                    BleComPort.this.gatt.close();
                } catch (Exception ex) { InternalDev.devLog(ex); }
                BleComPort.this.gatt = null;
                return;
            }
            boolean complete = false;
            // Services prüfen
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // Uses the field gatt, which the STATE_CONNECTED branch set to this same
                    // connection.
                    List<BluetoothGattService> services = BleComPort.this.gatt.getServices();
                    complete = setupCharacteristics(services);
                } catch (Exception ex) { InternalDev.devLog(ex); }
            } else {
                InternalDev.devLog("ServiceDiscovered - Status: " + status);
            }

            // Prüfen ob Ergebnis brauchbar
            if (complete) {
                if (connectThread != null)
                    connectThread.notifyConnected();
            } else { // Dann nochmal suchen
                // Retry count: the first failure sets 1 and retries, the second sets 2 and
                // retries, the third sets 3 and stops, leaving run to time out.
                discoverRetries++;
                if (discoverRetries < 3) {
                    try {
                        gatt.discoverServices();
                    } catch (Exception ex) { InternalDev.devLog(ex); }
                }
            }
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Nichts tun
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] bytes;
            // A null receiveBuffer means no successful connect yet, so such data is discarded.
            if ((bytes = characteristic.getValue()) != null) {
                if ((receiveBuffer != null) && (bytes != null)) {
                    receiveBuffer.append2(bytes);
                }
            }
		}
	};

	/**
	 * Returns true only when the target characteristic supports write or write-without-response
	 * and has the indication descriptor.
	 */
	private boolean setupCharacteristics(List<BluetoothGattService> serviceList) {
		if (serviceList == null)
			return false;
		
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
			return false;
		}

		// Sichern als Klassenvariable
		try {
			// Failure to copy is only logged; the loop below uses serviceList directly.
			services = new ArrayList<>();
			services.addAll(serviceList);
		} catch (Exception ex) { InternalDev.devLog(ex); }

		// Services prüfen
		for (BluetoothGattService service : serviceList) {
			try {
				// Services with other UUIDs are skipped. An exception in one service is logged and
				// the loop goes on to the next.
				if (service.getUuid().compareTo(SERVICE_UUID) == 0) {
					// Jede Characteristic prüfen
					List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
					for (BluetoothGattCharacteristic characteristic : characteristics) {
						if (characteristic.getUuid().compareTo(CHARACTERISTIC_UUID) == 0) {
							// Set before checking properties; it is cleared again below if the
							// characteristic is unusable.
							dataCharacteristic = characteristic;

							// Write (mit oder ohne Antwort) und Indication werden benötigt
							boolean write = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
							write |= (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
							boolean indication = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
							boolean indicationEnabled = false;
							if (indication) {
								// Local notification routing is enabled first, then the descriptor
								// write asks the device to send indications.
								gatt.setCharacteristicNotification(characteristic, true);
								BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

								if (descriptor != null) {
									descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
									gatt.writeDescriptor(descriptor);

									// The descriptor is looked up again and given the disable
									// value, so disconnect can later write it to turn indications
									// off.
									notificationDescriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
									notificationDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
									indicationEnabled = true;
								}
							}

							if (write && indicationEnabled) {
								return true; // Brauchbares Ergebnis gefunden
							}

							// The first matching characteristic decides the result; later services
							// are not examined.
							dataCharacteristic = null;
							notificationDescriptor = null;
							return false;
						}
					}
				}
			} catch (Exception ex) { InternalDev.devLog(ex); }
		}
		// No service contained the target characteristic, so onServicesDiscovered will retry
		// discovery.
		return false;
	}
}
