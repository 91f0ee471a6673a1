package de.renrator.TELID;

/**
 * Pairs a serial number string with a calibration object of any class. Nothing checks the object's
 * type, so callers must cast it to the class they expect, such as T241Calibration or
 * T243Calibration.
 */
public class TELIDCalibration
{
	private String serialNumber;
	private Object calibration;
	
	/** A handle to sensor specific calibration Data. It references it to the accompanying sensor via it's serial number
	 * String. The Sensor is not necessarily identified via it's serialNumber. Only an accompanying Sensor has the same serial
	 * number can use it's calibration. Sensors with fixed calibration have matching serial number and calibration.
	 * @param _serNum matching serial number string for this calibration Object
	 * @param _calibration sensor specific calibration data. Class should be some sensor specific calibration data type
	 */
	public TELIDCalibration(String _serNum, Object _calibration)
	{
		// Neither argument is checked, and null is stored as given.
		serialNumber = _serNum;
		calibration = _calibration;
	}
	
	public String getSerialNumberString(){return serialNumber;}
	public void setSerialNumber(String _serNum){serialNumber = _serNum;}
	public Object getCalibration(){return calibration;}
	public void setCalibration(Object _calib){calibration = _calib;}
}
