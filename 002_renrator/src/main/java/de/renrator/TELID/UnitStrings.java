package de.renrator.TELID;

/** Class that implements the string constants of the Units of measurements 
 * which could be read from a TractiTelid</br></br>
 * This class shall make anyone sure that all TractiTelids have the same string Constants for their return values
 *
 */
public class UnitStrings
{
	/** returns the string for a specific Unit enumeration */
	protected static String GetUnitString(Units _unit) throws Exception
	{
		// Several units share a string: RH_Percentage and WC_VWC both give "%", and Acc_g and
		// We_Grams both give "g". The result therefore cannot be mapped back to a unit. A null
		// unit throws.
		switch(_unit)
		{
			// Temperature
			case Temp_GradCelsius: return "\u00c2\u00b0C";
			case Temp_GradFahrenheit: return "\u00c2\u00b0F";
			case Temp_Kelvin: return "K";
			case Temp_GradRankine: return "\u00c2\u00b0R";
			// Relative Humidity
			case RH_Percentage: return "%";
			// Water content
			case WC_VWC: return "%";
			// Air Pressure
			case AP_bar: return "bar";
			case AP_mbar: return "mbar";
			case AP_psi: return "psi";
			case AP_MPa: return "MPa";
			case AP_kPa: return "kPa";
			case AP_hPa: return "hPa";
			case AP_Pa: return "Pa";
			case AP_atm: return "atm";
			case AP_mmHg: return "mmHg";
			//Electric Voltage
			case EV_Volts: return "V";
			case EV_mVolts: return "mV";
			case EV_microVolts: return "\u00c2\u00b5" + "V";
			case EV_nV: return "nV";
			//Electric Current
			case EC_Amp: return "A";
			case EC_mA: return "mA";
			case EC_microA: return "\u00c2\u00b5" + "A";
			//Electric Charge
			case ECh_Q: return "Q";
			//Electric Resistance
			case ER_Ohm: return "\u00e2\u201e\u00a6";
			case ER_kOhm: return "k" + "\u00e2\u201e\u00a6";
			case ER_MOhm: return "M" + "\u00e2\u201e\u00a6";
			//Acceleration / Vibrations
			case Acc_g: return "g";
			case Acc_mg: return "mg";
			case Acc_microg: return "\u00c2\u00b5" + "g";
			//Inclination
			case Inc_Grad: return "\u00c2\u00b0";
			case Inc_Min: return "\u00e2\u20ac\u00b2";
			case Inc_Sec: return "\u00e2\u20ac\u00b3";
			//Light intensity
			case LI_lux: return "lux";
			case LI_klux: return "klux";
			//UV
			case UV_UVI: return "";
			//Force
			case F_Newton: return "N";
			case F_kNewton: return "kN";
			//Torque
			case To_Nm: return "Nm";
			case To_kNm: return "kNm";
			//Weight
			case We_Grams: return "g";
			// Only UNKNOWN reaches this point today. Any constant added to Units also lands here
			// until it gets its own case.
			default: 
				throw new Exception("Unit not implemented"); 
		}
	}
	/**
	 * Covers fewer units than the enum overload: there are no keys for Kelvin, Rankine, atm, mmHg
	 * or weight. Keys must match exactly, so "01Y" or "1y" throws. Codes such as "3Y" map to
	 * Temperature in ParseFromTypeIdentifier but still throw here.
	 */
	protected  static String GetUnitString(String _typeIdent) throws Exception
	{
		// The match is case-sensitive and exact, and a null identifier throws.
		switch(_typeIdent)
		{
			// Temperature
			case "1Y": return "\u00c2\u00b0C";
			case "2Y": return "\u00c2\u00b0F";
			// Relative Humidity
			case "10Y": return "%";
			// Water content
			case "11Y": return "%";
			// Air Pressure
			case "20Y": return "bar";
			case "21Y": return "mbar";
			case "22Y": return "psi";
			case "23Y": return "MPa";
			case "24Y": return "kPa";
			case "25Y": return "hPa";
			case "26Y": return "Pa";
			//Electric Voltage
			case "30Y": return "V";
			case "31Y": return "mV";
			case "32Y": return "\u00c2\u00b5" + "V";
			case "33Y": return "nV";
			//Electric Current
			case "40Y": return "A";
			case "41Y": return "mA";
			case "42Y": return "\u00c2\u00b5" + "A";
			//Electric Charge
			case "50Y": return "Q";
			//Electric Resistance
			case "60Y": return "\u00e2\u201e\u00a6";
			case "61Y": return "k" + "\u00e2\u201e\u00a6";
			case "62Y": return "M" + "\u00e2\u201e\u00a6";
			//Acceleration / Vibrations
			case "70Y": return "g";
			case "71Y": return "mg";
			case "72Y": return "\u00c2\u00b5" + "g";
			//Inclination
			case "80Y": return "\u00c2\u00b0";
			case "81Y": return "\u00e2\u20ac\u00b2";
			case "82Y": return "\u00e2\u20ac\u00b3";
			//Light intensity
			case "90Y": return "lux";
			case "91Y": return "klux";
			//UV
			case "100Y": return "";
			//Force
			case "110Y": return "N";
			case "111Y": return "kN";
			//Torque
			case "120Y": return "Nm";
			case "121Y": return "kNm";
			default: 
				throw new Exception("Unit not implemented"); 
		}
	}
}
