package de.renrator.TELID;

/** contains functions dealing with physical sizes and related types 
 * basically an extension of the SensorPhysicalSizes Enumeration.
 */
public class PhysicalSizesFunctions
{
	/** parses the type identifiers to the corresponding physical size type.<br>
	 * The type identifier contains the number of the corresponding physical size (as in a sensor type identifier)<br>
	 * For example a type identifier of "2Y" would give the Physical size Temperature.
	 */
	protected static SensorPhysicalSizes ParseFromTypeIdentifier(String _typeIdent)
	{
		//	Discards all type identifiers that DONT end with a 'Y'
		if(_typeIdent.endsWith("Y")) // it's a value from a sensor , otherwise it is anything else
		{
			// Everything before the first 'Y' must be an integer. A null identifier, or one like
			// "xY", throws instead of returning UNKNOWN.
			int numbers = Integer.parseInt(_typeIdent.substring(0, _typeIdent.indexOf('Y')));
			
			// Codes are grouped in tens per physical size. For example "25Y" gives 25, which is
			// below 30, so the result is AirPressure. Every code from 0 to 9 is Temperature.
			if(numbers < 10)
			{
				return SensorPhysicalSizes.Temperature;
			}
			else if((numbers < 20))
			{
				// Only 10 and 11 are mapped in this group. Codes 12 to 19 fall through to UNKNOWN.
				if(numbers == 10)
				{
					return SensorPhysicalSizes.RelativeHumidity;
				}
				else if(numbers == 11)
				{
					return SensorPhysicalSizes.WaterContent;
				}
			}
			else if((numbers < 30))
			{
				return SensorPhysicalSizes.AirPressure;
			}
			else if((numbers < 40))
			{
				return SensorPhysicalSizes.ElecVoltage;
			}
			else if((numbers < 50))
			{
				return SensorPhysicalSizes.ElecCurrent;
			}
			else if((numbers < 60))
			{
				return SensorPhysicalSizes.ElecCharge;
			}
			else if((numbers < 70))
			{
				return SensorPhysicalSizes.ElecResistance;
			}
			else if ((numbers < 80))
			{
				return SensorPhysicalSizes.Acceleration;
			}
			else if((numbers < 90))
			{
				return SensorPhysicalSizes.Inclination;
			}
			else if((numbers < 100))
			{
				return SensorPhysicalSizes.LightIntensity;
			}
			else if((numbers < 110))
			{
				return SensorPhysicalSizes.UVindex;
			}
			else if((numbers < 120))
			{
				return SensorPhysicalSizes.Force;
			}
			else if((numbers < 130))
			{
				return SensorPhysicalSizes.Torque;
			}
		}
		// Also reached for codes of 130 or more. IO, Weight and RMS are never returned here.
		return SensorPhysicalSizes.UNKNOWN;
	}
	
	/** Returns the default symbol of the physical size. Example: {@link SensorPhysicalSizes#Temperature} would return "T = " */
	protected static String getSymbol(SensorPhysicalSizes _phSize)
	{
		// Sizes without a symbol give an empty string, so callers can always prepend the result.
		String symb = "";
		switch(_phSize)
		{
			case Temperature:
				symb += "T = ";	break;
			case RelativeHumidity:
				symb += "RH = "; break;
			case AirPressure:
				symb += "p = "; break;
			default: // NO Symbol
		}
		return symb;
	}
}
