package de.renrator.spc_control;

public class ReaderHeartbeat {
	
	public enum BatStatus{
		UNKNOWN,
		PERFECT,
		GOOD,
		MEDIUM,
		LOW
	}
	
	private int readerID = 0;
	private final BatStatus batStatus;
	
	/**
	 * Bytes 0-2 hold the reader ID, least significant byte first. Bytes 8-11 hold the battery
	 * values. Arrays of up to 11 bytes give UNKNOWN battery, and arrays under 3 bytes also leave
	 * the ID at 0.
	 */
	ReaderHeartbeat(byte[] _heartbeatBytes) {
		if(_heartbeatBytes == null) throw new IllegalArgumentException();
		// Example: bytes 0x34 0x12 0x00 give reader ID 0x1234 = 4660.
		if(_heartbeatBytes.length >= 3) {
			readerID += (int) (_heartbeatBytes[0] & 0xFF);
			readerID += ((int) (_heartbeatBytes[1] & 0xFF)) << 8;
			readerID += ((int) (_heartbeatBytes[2] & 0xFF)) << 16;
		}
		if(_heartbeatBytes.length > 11) {
			// Both battery values are 16 bits with the high byte first (bytes 8 and 10) and the
			// low byte second (bytes 9 and 11).
			int battCalibration = ((int) (_heartbeatBytes[9] & 0xFF)) + (((int) (_heartbeatBytes[8] & 0xFF)) << 8);
			int battVoltage = ((int) (_heartbeatBytes[11] & 0xFF)) + ((int) (((int) (_heartbeatBytes[10] & 0xFF)) << 8));
			// Example: calibration 1100 and voltage 1000 give 1100 / 1150 * 100 ≈ 95.65, so
			// PERFECT. A voltage of 0 gives infinity, which is capped to 100. Both values zero
			// give NaN, which fails every comparison and ends as LOW.
			double battPercentage = ((double)battCalibration / (battVoltage * 1.15)) * 100D;
			if(battPercentage > 100D) battPercentage = 100D;
			if(battPercentage > 95D) batStatus = BatStatus.PERFECT;
			else if(battPercentage > 90D) batStatus = BatStatus.GOOD;
			else if(battPercentage > 86D) batStatus = BatStatus.MEDIUM;
			else batStatus = BatStatus.LOW;
		}
		else batStatus = BatStatus.UNKNOWN;
	}

	public int getReaderID() {
		return readerID;
	}

	public BatStatus getBatStatus() {
		return batStatus;
	}
}
