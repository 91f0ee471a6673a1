package de.renrator.TELID;

/** Enumeration of the Units which can be returned by a TELID
 *
 */
public enum Units
{
	// Temperature
	Temp_GradCelsius,
	Temp_GradFahrenheit,
	Temp_Kelvin,
	Temp_GradRankine,
	// Relative Humidity
	RH_Percentage,
	// Water content
	WC_VWC, // Volumetric Water Content
	// Air Pressure
	AP_bar,
	AP_mbar,
	AP_psi,
	AP_MPa,
	AP_kPa,
	AP_hPa,
	AP_Pa,
	AP_atm,
	AP_mmHg,
	//Electric Voltage
	EV_Volts,
	EV_mVolts,
	EV_microVolts,
	EV_nV,
	//Electric Current
	EC_Amp,
	EC_mA,
	EC_microA,
	//Electric Charge
	ECh_Q,
	//Electric Resistance
	ER_Ohm,
	ER_kOhm,
	ER_MOhm,
	//Acceleration / Vibrations
	Acc_g,
	Acc_mg,
	Acc_microg,
	//Inclination
	Inc_Grad,
	Inc_Min,
	Inc_Sec,
	//Light intensity
	LI_lux,
	LI_klux,
	//UV
	UV_UVI,
	//Force
	F_Newton,
	F_kNewton,
	//Torque
	To_Nm,
	To_kNm,
	//Weight
	We_Grams,
	
	/**
	 * Has no case in UnitStrings.GetUnitString, which throws for it. Any constant added to this
	 * enum needs a case there too.
	 */
	UNKNOWN
}
