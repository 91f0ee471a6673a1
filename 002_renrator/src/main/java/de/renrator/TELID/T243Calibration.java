/*
 * Holds a T243 sensor's unsigned 16-bit Time and four float fields, zeroed by default or decoded
 * from at least 20 bytes whose first two are 4 and 1.
 */
package de.renrator.TELID;

import java.nio.ByteBuffer;

/** T243 sensor calibration data
 *
 */
public  class T243Calibration
{
	public int Time;
	public float Pmax;
	public float Pmin;
	public float Tmax;
	public float Tmin;
	
	public T243Calibration()
	{
		Time = 0; Pmax = 0; Pmin = 0;
		Tmax = 0; Tmin = 0;
	}
	public T243Calibration(byte[] _inData) throws Exception
	{
		if ((_inData.length < 20))
		{
			throw new Exception("Not enough calibration bytes");
		}
		if(_inData[0] != 4) throw new Exception("Error in calibration bytes");
		if(_inData[1] != 1) throw new Exception("Error in calibration bytes");
		
		Time = ((_inData[2] & 0xFF) << 8) + (_inData[3] & 0xFF);
		byte[] reOrdered = new byte[16];
		// Bytes 4 to 19 hold four 4-byte floats, read in the order Pmin, Pmax, Tmin, Tmax.
		System.arraycopy(_inData, 4, reOrdered, 0, 16);
		
		// floats are read in big-endian order
		ByteBuffer byteBuffer = ByteBuffer.wrap(reOrdered);
		Pmin = byteBuffer.getFloat();
		Pmax = byteBuffer.getFloat();
		Tmin = byteBuffer.getFloat();
		Tmax = byteBuffer.getFloat();
	}
}
