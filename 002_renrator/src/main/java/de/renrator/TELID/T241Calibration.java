/*
 * Holds six unsigned 16-bit calibration coefficients for a T241 sensor, zeroed by default or
 * decoded from a byte block headed by bytes 4 and 0.
 */
package de.renrator.TELID;

/** T241 sensor calibration data
 *
 */
public  class T241Calibration
{
	public int C1;
	public int C2;
	public int C3;
	public int C4;
	public int C5;
	public int C6;
	
	public T241Calibration()
	{
		C1 = 0; C2 = 0; C3 = 0;
		C4 = 0; C5 = 0; C6 = 0;
	}
	public T241Calibration(byte[] _inData) throws Exception
	{
		if ((_inData.length < 14))
		{
			throw new Exception("Not enough calibration bytes");
		}
		if(_inData[0] != 4) throw new Exception("Error in calibration bytes");
		if(_inData[1] != 0) throw new Exception("Error in calibration bytes");
		
		// Big-endian: bytes 0x12 and 0x34 give 4660; the 0xFF mask keeps negative bytes from
		// sign-extending.
		C1 = ((_inData[2] & 0xFF) << 8) + (_inData[3] & 0xFF);
		C2 = ((_inData[4] & 0xFF) << 8) + (_inData[5] & 0xFF);
		C3 = ((_inData[6] & 0xFF) << 8) + (_inData[7] & 0xFF);
		C4 = ((_inData[8] & 0xFF) << 8) + (_inData[9] & 0xFF);
		C5 = ((_inData[10] & 0xFF) << 8) + (_inData[11] & 0xFF);
		C6 = ((_inData[12] & 0xFF) << 8) + (_inData[13] & 0xFF);
	}
}
