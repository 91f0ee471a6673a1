package de.renrator.spc_control;

/**
 * Decoded reader heartbeat: a 24-bit reader id and a battery status derived from two 16-bit values
 * in the message.
 */
public class ReaderHeartbeat
{
	public enum BatStatus {UNKNOWN, PERFECT, GOOD, MEDIUM, LOW}
	
	private int readerId;
	private final BatStatus batStatus;
	
	ReaderHeartbeat(final byte[] _heartbeatBytes)
	{
		readerId = 0;
		if(_heartbeatBytes == null)
		{
			throw new IllegalArgumentException();
		}
		if(_heartbeatBytes.length >= 3)
		{
			// Bytes 0..2 hold the id with the least significant byte first, so 0x01 0x02 0x03
			// gives 0x030201. Shorter input leaves the id at 0.
			readerId += (_heartbeatBytes[0] & 0xFF);
			readerId += (_heartbeatBytes[1] & 0xFF) << 8;
			readerId += (_heartbeatBytes[2] & 0xFF) << 16;
		}
		if(_heartbeatBytes.length >= 12)
		{
			// All four battery bytes set to 0xFF means the reader sent no battery data, and the
			// status is UNKNOWN.
			if(!((_heartbeatBytes[8] == (byte) 0xFF) && (_heartbeatBytes[9] == (byte) 0xFF) && 
					(_heartbeatBytes[10] == (byte) 0xFF) && (_heartbeatBytes[11] == (byte) 0xFF)))
			{
				double batLevel = 0.0;
				int batVoltage, batFullThr;
				// Voltage (bytes 8..9) and full threshold (bytes 10..11) are big-endian, unlike
				// the reader id.
				batVoltage = (_heartbeatBytes[9] & 0xFF) + ((_heartbeatBytes[8] & 0xFF) << 8);
				batFullThr = (_heartbeatBytes[11] & 0xFF) + ((_heartbeatBytes[10] & 0xFF) << 8);
				// Level is the voltage as a percent of 1.15 times the full threshold. For example,
				// voltage 1150 with threshold 1000 gives 100.
				batLevel = ((1.0 * batVoltage) / (1.15 * batFullThr) * 100);
				if(batLevel > 100.0)
				{
					batLevel = 100.0;
				}
				if(batLevel > 95.0)
				{
					batStatus = BatStatus.PERFECT;
				}
				else
				{
					if(batLevel > 90.0)
					{
						batStatus = BatStatus.GOOD;
					}
					else
					{
						if(batLevel > 86.0)
						{
							batStatus = BatStatus.MEDIUM;
						}
						else
						{
							batStatus = BatStatus.LOW;
						}
					}
				}
			}
			else
			{
				batStatus = BatStatus.UNKNOWN;
			}
		}
		else
		{
			batStatus = BatStatus.UNKNOWN;
		}
		return;
	}

	/**
	 * Returns the 24-bit reader id read from the first three bytes of the reader message.
	 * The function will return 0 if the message is shorter than three bytes.
	 */
	public int getReaderID()
	{
		return readerId;
	}

	/**
	 * Returns the battery status contained inside the reader message. The function
	 * will return BatStatus.UNKNOWN if the message contains no battery information.
	 */
	public BatStatus getBatStatus()
	{
		return batStatus;
	}
}
