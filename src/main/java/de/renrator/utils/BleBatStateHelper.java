package de.renrator.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import de.renrator.InternalDev;

import java.util.Calendar;

/** Class to check the remaining battery power of the module over BLE **/
public class BleBatStateHelper
{	
	//needed BluetoothLE handles
	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic batStatusCharacteristic;
	
	//simple members	
	private volatile boolean available = false;
	/**
	 * Null until the first successful read; used only to expire batPercentage.
	 */
	private Calendar lastUpdated;
	/**
	 * Stays -1 whenever the characteristic is null, since only the initialized path changes it.
	 */
	private int batPercentage = -1;
	
	// ----------------------------------------------------------------------------------------------
	
	/** Create a new class instance
	 * @param _gatt The Bluetooth GATT connection
	 * @param _charBatStatus The battery status characteristic */
	public BleBatStateHelper(BluetoothGatt _gatt, BluetoothGattCharacteristic _charBatStatus) {
		
		gatt = _gatt;
		batStatusCharacteristic = _charBatStatus;
		
		InternalDev.devLog("BleBatStateHelper " + "constructor " + (batStatusCharacteristic != null));
	}
	
	// ----------------------------------------------------------------------------------------------
	
	/** Reports whether the helper class is initialized and ready to use, i.e. the BATT data characteristic was found and set **/
	public boolean isInitialized() {
		
		return batStatusCharacteristic != null;
	}
	
	// ----------------------------------------------------------------------------------------------
	
	/** Gets the last reported BATT level in percent
	 * @return The BATT level as integer 0-100%. -1 if not available or unknown */
	public int getBatPercentage()
	{		
		if(!isInitialized()) {
			
			//not initialized, not supported
			return batPercentage;
		}
		
		//otherwise trigger read
		InternalDev.devLog("BleBatStateHelper, trigger READ ");
		// available only becomes true through setAvailable(), so without that call every read
		// waits the full 250 ms.
		gatt.readCharacteristic(batStatusCharacteristic);
		long timeout = Calendar.getInstance().getTimeInMillis();
				
		// Blocks the caller for up to about 250 ms, polling every 10 ms.
		while((Calendar.getInstance().getTimeInMillis() - timeout) < 250) {

			if (available)
				break;

			//sleep and recheck.
			try{Thread.sleep(10);}catch (InterruptedException e){}
		}

		if(available ) {

			//data is available now
			try{
				
				//check if we got data
				byte[] data = batStatusCharacteristic.getValue();
				if (data != null)
					InternalDev.devLog("BleBatStateHelper, value: " + HelperFunctions.bytesToHexStr(data));
				else 
					InternalDev.devLog("BleBatStateHelper, value: " + "NULL");
				
				//read as integer percentage
				batPercentage = batStatusCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				lastUpdated = Calendar.getInstance();				
			}
			catch (Exception e) {
				
				InternalDev.devLog(e);
			}
			finally {

				// Cleared even on failure, so the next call waits for a fresh read.
				available = false;
			}
		}
		else {
			
			InternalDev.devLog("BleBatStateHelper, not available");
			
			//too long for receiving, invalidate
			final long maxTimeUntilInvalidateMS = 18000000000L;
			// 18,000,000,000 ms is 5,000 hours. Until then, a timed-out read returns the last
			// known value.
			if(lastUpdated != null && (Calendar.getInstance().getTimeInMillis() - lastUpdated.getTimeInMillis()) > maxTimeUntilInvalidateMS) {

				batPercentage = -1;
			}
		}

		return batPercentage;
	}
	
	// ----------------------------------------------------------------------------------------------
		
	/** Sets the flag that signals a completed characteristic read, so the reading can be done synchronously **/
	public void setAvailable() {
		
		available = true;
	}
}
