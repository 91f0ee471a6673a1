package de.renrator.TELID;

/** Enumeration of the Physical sizes and Values a sensor may measure. 
 * Used for interpreting values and describing the sensor*/
public enum SensorPhysicalSizes 
{
	IO,
	Temperature,
	RelativeHumidity,
	WaterContent,
	AirPressure,
	ElecVoltage,
	ElecCurrent,
	ElecCharge,
	ElecResistance,
	Acceleration,
	Inclination,
	LightIntensity,
	UVindex,
	Force,
	Torque,
	Weight,
	RMS, // Root mean square
	/**
	 * Returned by ParseFromTypeIdentifier for any identifier it cannot map to a size.
	 */
	UNKNOWN
}
