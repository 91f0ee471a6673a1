/*
 * Decodes a sensor transponder's identity and its measurement answers into labelled readings. A
 * constructor takes either the raw identification answer or a UID string. When the answer's second
 * byte marks a UID, identity comes from a DIN15459_UID_QCMICS object; otherwise it comes from
 * serial, product, version, subtype and revision bytes kept in fields. setSensorValueBytes then
 * picks a conversion formula from the quantity byte and the sensor byte, and appends symbol, value
 * and unit triples through addSensorValue into three parallel lists. Pressure decoding needs
 * setCalibration called first, and the getters and getTELIDDescription branch on whether uid is
 * null.
 */
package de.renrator.TELID;

import de.renrator.InternalDev;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.utils.DIN15459_UID_QCMICS;
import de.renrator.utils.HelperFunctions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TELIDSensorInfo 
{
	/**
	 * Non-null only when the answer carried a UID; null means identity lives in the byte fields
	 * below, and every identity getter branches on this.
	 */
	private final DIN15459_UID_QCMICS uid;
	/**
	 * Assembled big-endian from answer bytes 2 to 4, so it ranges from 0 to 16777215; it is not
	 * set from the answer when a UID is present.
	 */
	private int serialNumber;
	/**
	 * Raw bytes 10 to 13 of the identification answer when no UID is present. productCode and
	 * versionCode select the pressure formula and the description; subType and revision select the
	 * voltage or resistance path.
	 */
	private byte productCode;
	private byte versionCode;
	private byte subType;
	private byte revision;
	
	/**
	 * Last byte of the identification answer, read unsigned as 0 to 255.
	 */
	private final int calcTimeFactor;
	/**
	 * The three lists are parallel: index i in each belongs to the same reading, and they stay
	 * equal in length because addSensorValue is the only method that appends.
	 */
	private final List<Double> sensorValues;
	private final List<String> sensorUnits;
	private final List<String> sensorSymbols;
	/**
	 * Stored as Object, but decoding casts it to TELIDCalibration and casts the inner calibration
	 * to T241Calibration or T243Calibration depending on the sensor byte; any other type ends in a
	 * ClassCastException.
	 */
	private Object calibrationData;
	
	/**
	 * Byte 1 of the answer selects the identity format; fields not set in the chosen branch keep
	 * their Java defaults.
	 */
	public TELIDSensorInfo(final byte[] _fcAnswer)
	{
		// Answers shorter than 15 bytes are rejected before any index is read.
		if(_fcAnswer.length < 15)
			throw new IllegalArgumentException("Not enough bytes received!");
		
		if(_fcAnswer[1] == (byte) 0xA0)
			this.uid = new DIN15459_UID_QCMICS(new String(Arrays.copyOfRange(_fcAnswer, 2, 18)));
		else if( (_fcAnswer[1] >= (byte) 0x80) 
				&& (_fcAnswer[1] < (byte) 0xA0))
			this.uid = new DIN15459_UID_QCMICS(Arrays.copyOfRange(_fcAnswer, 2, 13));
		else
		{
			uid = null;
			serialNumber = 0;
			// Example: bytes 0x01 0x02 0x03 give 0x010203, which is 66051.
			serialNumber+= (_fcAnswer[2] & (int) 0xFF) << 16;
			serialNumber+= (_fcAnswer[3] & (int) 0xFF) << 8;
			serialNumber+= (_fcAnswer[4] & (int) 0xFF);
			productCode = _fcAnswer[10];
			versionCode = _fcAnswer[11];
			subType = _fcAnswer[12];
			revision = _fcAnswer[13];
		}
		// Example: a last byte of 0xFF gives 255, so getCalculationTime_ms returns 2550.
		this.calcTimeFactor = _fcAnswer[_fcAnswer.length - 1] & 0xFF;
		this.sensorValues = new ArrayList<Double>();
		this.sensorUnits = new ArrayList<String>();
		this.sensorSymbols = new ArrayList<String>();
	}
	
	/**
	 * A UID string gives no timing byte, so the factor defaults to 10, which means 100 ms; the
	 * byte identity fields stay 0.
	 */
	public TELIDSensorInfo(final String _din15459UidString)
	{
		this.uid = new DIN15459_UID_QCMICS(_din15459UidString);
		this.calcTimeFactor = 10;
		this.sensorValues = new ArrayList<Double>();
		this.sensorUnits = new ArrayList<String>();
		this.sensorSymbols = new ArrayList<String>();
	}
	
	/**
	 * Multiplies in int and then widens to long; the factor is at most 255, so the result is at
	 * most 2550.
	 */
	public long getCalculationTime_ms()
	{
		return 10 * this.calcTimeFactor;
	}
	
	/**
	 * Must be called before decoding a pressure answer, or setSensorValueBytes throws
	 * WrongParameterException.
	 */
	public void setCalibration(final Object _calib)
	{
		this.calibrationData = _calib;
	}
	
	/**
	 * Byte 0 selects the physical quantity and byte 1 selects the sensor variant. Readings are
	 * appended rather than replaced, so repeated calls accumulate entries in the lists.
	 */
	public void setSensorValueBytes(final byte[] _ffAnswerData) throws WrongParameterException
	{
		switch(_ffAnswerData[0])
		{
			case 0x00: // I/O Control
				if(_ffAnswerData[1] != 0x00)
				{
					throw new WrongParameterException("Wrong Phy. GrÃ¶ÃŸe. Should be 0");
				}
				
				// Byte 2 is reported unsigned, giving 0 to 255.
				this.addSensorValue("I/O: ", (_ffAnswerData[2] & 0xFF), "");
				break;
				
			case 0x01: // Temperature
				switch(_ffAnswerData[1])
				{
					case (byte) 0x80:
					case 0x00:
					case 0x01:
						int temp= 0;
						int tmp = 0;
						// The raw reading is a 16-bit big-endian value from bytes 2 and 3.
						temp = (_ffAnswerData[2] & 0xFF) << 8;
						temp += _ffAnswerData[3] & 0xFF;
						
						if((_ffAnswerData[1] == (byte) 0x80) || (_ffAnswerData[1] == 0x00))
						{
							// The 12-bit reading sits in the upper bits, and each count is 0.0625
							// °C. Example: 0x19 0x00 gives 0x1900 >> 4 = 400, and 400 × 0.0625 =
							// 25.0 °C.
							temp >>= 4;
							if((_ffAnswerData[2] & 0x80) != 0)
							{
								// negative temperature
								temp &= 0x7FF;
								// Sign extension on 12 bits. Example: 0xFF 0x00 gives 0xFF0,
								// masked to 0x7F0 = 2032, minus 2048 = -16, which is -1.0 °C.
								temp -= 2048;
								tmp = (int) (temp * 0.0625 * 10);
							}
							else
								tmp = (int) ((temp * 0.0625) * 10);
						}
						else if(_ffAnswerData[1] == 0x01)
						{
							// This variant uses 0.125 °C per count. Example: 0x19 0x00 gives
							// (0x1900 & 0x7FFF) >> 4 = 400, which is 50.0 °C.
							if((_ffAnswerData[2] & 0x80) != 0)
							{
								/*Negative temperature value*/
								tmp = (int) (- ((((~ (temp - 1)) % 0xFFF) >> 4) * 0.125) * 10);
							}
							else
								tmp = (int) ((((temp & 0x7FFF) >> 4) * 0.125) * 10);
						}
						
						// tmp holds tenths of a degree truncated toward zero, so dividing by 10.0
						// keeps one decimal.
						this.addSensorValue("T = ", tmp / 10.0,"Â°C");
						break;
						
					default:
						throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
				}
				break;
			
			case 0x02:
				throw new WrongParameterException("Wrong Phy. GrÃ¶ÃŸe. Not supported");

			case 0x03: // Humidity
				switch(_ffAnswerData[1])
				{
					case (byte) 0x80:
					case 0x00:
						int tmp = 0;
						switch (_ffAnswerData[1]) 
						{
							case (byte) 0x80:
								// Bytes 4 and 5 carry humidity and bytes 2 and 3 carry
								// temperature, each scaled over 2^16. Example: raw 0x8000 gives
								// 100 × 0.5 = 50.0 % for humidity, or -45 + 87.5 = 42.5 °C for
								// temperature.
								tmp = (int) ((100 * ((((_ffAnswerData[4] & 0xFF) << 8) + (_ffAnswerData[5] & 0xFF)) / Math.pow(2, 16))) * 10);
								this.addSensorValue("RH = ", tmp / 10.0, "%");
								
								tmp = (int) ((-45 + 175 * ((((_ffAnswerData[2] & 0xFF) << 8) + (_ffAnswerData[3] & 0xFF)) / Math.pow(2, 16))) * 10);
								this.addSensorValue("T = ", tmp / 10.0, "Â°C");
								break;
							
							case 0x00:
								// Addition binds tighter than &, so 0xFFFC clears the two low bits
								// of the summed 16-bit value. Example: raw 0x8000 gives -6 + 62.5
								// = 56.5 %.
								tmp = (int) ((-6 + 125 * ((((_ffAnswerData[4] & 0xFF) << 8) + (_ffAnswerData[5] & 0xFF) & 0xFFFC) / Math.pow(2, 16))) * 10);
								this.addSensorValue("RH = ", tmp / 10.0, "%");
								
								// Example: raw 0x8000 gives -46.85 + 87.86 = 41.01, stored as 410
								// and reported as 41.0.
								tmp = (int) ((-46.85 + 175.72 * ((((_ffAnswerData[2] & 0xFF) << 8) + (_ffAnswerData[3] & 0xFF) & 0xFFFC) / Math.pow(2, 16))) * 10);
								this.addSensorValue("T = ", tmp / 10.0, "Â°C");
								break;
						}
						break;
						
					default:
						throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
				}
				
				break;

			case 0x04: // Pressure
				switch(_ffAnswerData[1])
				{
					case (byte) 0x80:
					case 0x00:
					case 0x01:
					case 0x02:
						
						int tmp = 0;
						switch(_ffAnswerData[1])
						{
							case (byte) 0x80:
								if(	(this.calibrationData != null) &&
									(((TELIDCalibration)this.calibrationData).getCalibration() != null))
								{
									T241Calibration conversionPars = (T241Calibration)((TELIDCalibration)this.calibrationData).getCalibration();
									// B2 and B3 are 24-bit big-endian raw readings from bytes 2 to
									// 4 and bytes 5 to 7.
									long B2 = (_ffAnswerData[2] & 0xFF) << 16;
									B2 += (_ffAnswerData[3] & 0xFF) << 8;
									B2 += _ffAnswerData[4] & 0xFF;
									
									long B3 = (_ffAnswerData[5] & 0xFF) << 16;
									B3 += (_ffAnswerData[6] & 0xFF) << 8;
									B3 += _ffAnswerData[7] & 0xFF;
									
									// TEMP is in hundredths of a degree: 2000 means 20.00, shifted
									// by dT × C6 / 2^23.
									long dT = B3 - (((long) conversionPars.C5) << 8);
									int TEMP = (int) (2000 + dT * (conversionPars.C6 / Math.pow(2, 23)));
									
									// The formula set is chosen by the UID's product version
									// character, so this branch reads uid. Any other version
									// character adds no reading.
									switch(uid.getProductVersion())
									{
										case '0':
											long OFF2 = ((long) conversionPars.C2) * ((long) Math.pow(2, 16)) + ((long) conversionPars.C4) * dT / ((long) Math.pow(2, 7));
											long SENS2 = ((long) conversionPars.C1) * ((long) Math.pow(2, 15)) + ((long) conversionPars.C3) * dT / ((long) Math.pow(2, 8));
											
											// TEMP / 100 is integer division that truncates toward
											// zero. So TEMP 1999 counts as 19, which selects the
											// low branch, and TEMP -1599 counts as -15, which is
											// not below -15.
											if( (TEMP / 100) < 20)
											{
												/*Low Temperature*/
												tmp = (int) (3 * Math.pow(dT, 2) / Math.pow(2, 33));
												// The second-order corrections are subtracted from
												// OFF2 and SENS2 below, and tmp holds the correction
												// later subtracted from TEMP.
												long OFFi = (long) (3 * (Math.pow(TEMP - 2000, 2) / Math.pow(2, 1)));
												long SENSi = (long) (5 * Math.pow(TEMP - 2000, 2) / Math.pow(2, 3));
												
												if ((TEMP / 100) < -15)
												{
													/*Very Low Temperature*/
													OFFi = OFFi + ((long) (7 * Math.pow(TEMP + 1500, 2)));
													SENSi = SENSi + ((long) (4 * Math.pow(TEMP + 1500, 2)));
												}
												OFF2 = OFF2 - OFFi;
												SENS2 = SENS2 - SENSi;
											}
											else
											{
												tmp = (int) (2 * (Math.pow(dT, 2) / Math.pow(2, 37)));
												long OFFi = (long) (1 * (Math.pow(TEMP - 2000, 2) / Math.pow(2, 4)));
												OFF2 = OFF2 - OFFi;
											}
											// The temperature correction is applied after the
											// pressure terms are finished, so it does not affect
											// OFF2 or SENS2.
											TEMP = TEMP - tmp;
											
											// The int cast truncates, and dividing by 10 gives one
											// decimal before the value is labelled mbar.
											this.addSensorValue("p = ", 
												(int) ((B2 * SENS2 / Math.pow(2, 21) - OFF2) / Math.pow(2, 13)) / 10., 
												"mbar");
											this.addSensorValue("T = ", TEMP / 100., "Â°C");
											break;
											
										case '1':
											OFF2 = ((long) conversionPars.C2) * ((long) Math.pow(2, 17)) + ((long) conversionPars.C4) * dT / ((long) Math.pow(2, 6));
											SENS2 = ((long) conversionPars.C1) * ((long) Math.pow(2, 16)) + ((long) conversionPars.C3) * dT / ((long) Math.pow(2, 7));
											
											if( (TEMP / 100) < 20)
											{
												/*Low Temperature*/
												tmp = (int) (11 * Math.pow(dT, 2) / Math.pow(2, 35));
												long OFFi = (long) (31 * (Math.pow(TEMP - 2000, 2) / Math.pow(2, 3)));
												long SENSi = (long) (63 * Math.pow(TEMP - 2000, 2) / Math.pow(2, 5));
												
												OFF2 = OFF2 - OFFi;
												SENS2 = SENS2 - SENSi;
											}
											TEMP = TEMP - tmp;
											
											// The first / 10 is integer division and the second is
											// floating point. Example: 123456 becomes 12345, which
											// becomes 1234.5.
											this.addSensorValue("p = ", (int) ((B2 * SENS2 / Math.pow(2, 21) - OFF2) / Math.pow(2, 15)) / 10 / 10., "mbar");
											this.addSensorValue("T = ", TEMP / 100., "Â°C");
											break;
											
										default:
											break;
									}
								}
								else
									throw new WrongParameterException("Calibration not initialized!");
								break;	
								
							case 0x00:
								if(	(this.calibrationData != null) &&
									(((TELIDCalibration)this.calibrationData).getCalibration() != null))
								{
									T241Calibration conversionPars = (T241Calibration)((TELIDCalibration)this.calibrationData).getCalibration();
									long B2 = (_ffAnswerData[2] & 0xFF) << 16;
									B2 += (_ffAnswerData[3] & 0xFF) << 8;
									B2 += _ffAnswerData[4] & 0xFF;
									
									long B3 = (_ffAnswerData[5] & 0xFF) << 16;
									B3 += (_ffAnswerData[6] & 0xFF) << 8;
									B3 += _ffAnswerData[7] & 0xFF;
									
									long dT = B3 - (((long) conversionPars.C5) << 8);
									int TEMP = (int) (2000 + dT * (conversionPars.C6 / Math.pow(2, 23)));
									
									// This variant selects its formula from the productCode and
									// versionCode fields instead of the UID; unmatched
									// combinations add no reading.
									switch(this.productCode)
									{
										case 0x24:
											switch(this.versionCode)
											{
												case 0x11:
													long OFF2 = ((long) conversionPars.C2) * ((long) Math.pow(2, 17)) + ((long) conversionPars.C4) * dT / ((long) Math.pow(2, 6));
													long SENS2 = ((long) conversionPars.C1) * ((long) Math.pow(2, 16)) + ((long) conversionPars.C3) * dT / ((long) Math.pow(2, 7));
													
													if( (TEMP / 100) < 20)
													{
														/*Low Temperature*/
														tmp = (int) (Math.pow(dT, 2) / Math.pow(2, 31));
														long OFFi = (long) (61 * (Math.pow(TEMP - 2000, 2) / Math.pow(2, 4)));
														long SENSi = (long) (2 * Math.pow(TEMP - 2000, 2));
														
														if ((TEMP / 100) < -15)
														{
															/*Very Low Temperature*/
															OFFi = OFFi + ((long) (15 * Math.pow(TEMP + 1500, 2)));
															SENSi = SENSi + ((long) (8 * Math.pow(TEMP + 1500, 2)));
														}
														OFF2 = OFF2 - OFFi;
														SENS2 = SENS2 - SENSi;
													}
													TEMP = TEMP - tmp;
													
													this.addSensorValue("p = ", 
														(int) ((B2 * SENS2 / Math.pow(2, 21) - OFF2) / Math.pow(2, 15)) / 10 / 10., 
														"mbar");
													this.addSensorValue("T = ", TEMP / 100., "Â°C");
													break;
													
												case 0x15:
													OFF2 = ((long) conversionPars.C2) * ((long) Math.pow(2, 16)) + ((long) conversionPars.C4) * dT / ((long) Math.pow(2, 7));
													SENS2 = ((long) conversionPars.C1) * ((long) Math.pow(2, 15)) + ((long) conversionPars.C3) * dT / ((long) Math.pow(2, 8));
													
													if( (TEMP / 100) < 20)
													{
														/*Low Temperature*/
														tmp = (int) (Math.pow(dT, 2) / Math.pow(2, 31));
														long OFFi = (long) (3 * Math.pow(TEMP - 2000, 2));
														long SENSi = (long) (2 * Math.pow(TEMP - 2000, 2) / Math.pow(2, 3));
														
														if ((TEMP / 100) < -15)
														{
															/*Very Low Temperature*/
															SENSi = SENSi + ((long) (2 * Math.pow(TEMP + 1500, 2)));
														}
														
														OFF2 = OFF2 - OFFi;
														SENS2 = SENS2 - SENSi;
													}
													else if( (TEMP / 100) > 45)
													{
														/*High Temperature*/
														long SENSi = 0L - (long) (Math.pow(TEMP - 4500, 2) / Math.pow(2,3));
														// SENSi is zero or negative here, so subtracting it
														// raises SENS2 above 45 °C.
														SENS2 = SENS2 - SENSi;
													}
													TEMP = TEMP - tmp;
													
													this.addSensorValue("p = ", (int) ((B2 * SENS2 / Math.pow(2, 21) - OFF2) / Math.pow(2, 15)) / 10 / 10., "mbar");
													this.addSensorValue("T = ", TEMP / 100., "Â°C");
													break;
													
												case 0x22:
													OFF2 = ((long) conversionPars.C2) * ((long) Math.pow(2, 16)) + ((long) conversionPars.C4) * dT / ((long) Math.pow(2, 7));
													SENS2 = ((long) conversionPars.C1) * ((long) Math.pow(2, 15)) + ((long) conversionPars.C3) * dT / ((long) Math.pow(2, 8));
													
													if( (TEMP / 100) < 20)
													{
														/*Low Temperature*/
														tmp = (int) (3 * Math.pow(dT, 2) / Math.pow(2, 33));
														long OFFi = (long) (3 * (Math.pow(TEMP - 2000, 2) / Math.pow(2, 1)));
														long SENSi = (long) (5 * Math.pow(TEMP - 2000, 2) / Math.pow(2, 3));
														
														if ((TEMP / 100) < -15)
														{
															/*Very Low Temperature*/
															OFFi = OFFi + ((long) (7 * Math.pow(TEMP + 1500, 2)));
															SENSi = SENSi + ((long) (4 * Math.pow(TEMP + 1500, 2)));
														}
														OFF2 = OFF2 - OFFi;
														SENS2 = SENS2 - SENSi;
													}
													else
													{
														/*High Temperature*/
														tmp = (int) (7 * (Math.pow(dT, 2) / Math.pow(2, 37)));
														long OFFi = (long) (1 * (Math.pow(TEMP - 2000, 2) / Math.pow(2, 4)));
														OFF2 = OFF2 - OFFi;
													}
													TEMP = TEMP - tmp;
													
													// This variant divides only once by 10.0, so its
													// result keeps one more digit of the integer than
													// variants 0x11 and 0x15.
													this.addSensorValue("p = ", (int) ((B2 * SENS2 / Math.pow(2, 21) - OFF2) / Math.pow(2, 15)) / 10.0, "mbar");
													this.addSensorValue("T = ", TEMP / 100., "Â°C");
													break;
													
												default:
													break;
											}
											break;
											
										default:
											break;
									}
								}
								else
									throw new WrongParameterException("Calibration not initialized!");
								break;	
								
							case (byte) 0x01:
							case (byte) 0x02:
								if(	(this.calibrationData != null) &&
									(((TELIDCalibration)this.calibrationData).getCalibration() != null))
								{
									// Sensor bytes 0x01 and 0x02 share this range-based
									// calibration, which has no temperature compensation of the
									// pressure.
									T243Calibration conversionPars = (T243Calibration)((TELIDCalibration)this.calibrationData).getCalibration();
									
									// The raw count is offset by 16384 and spans the Pmin to Pmax
									// range over 32768 counts, then is multiplied by 1000.
									// Example: raw 16384 gives Pmin × 1000, and raw 49152 gives
									// Pmax × 1000.
									tmp = (int) ((((((_ffAnswerData[2] & 0xFF) << 8) + (_ffAnswerData[3] & 0xFF)) - 16384L) * (conversionPars.Pmax - conversionPars.Pmin) / 32768f + conversionPars.Pmin) * 1000f);
									this.addSensorValue("p = ", tmp, "mbar");
									
									// The upper 12 bits of bytes 4 and 5 count in 0.05 steps from
									// 24 upward. Example: 0x02 0x00 gives 32, minus 24 = 8, which
									// is 0.4 added to Tmin.
									tmp = (int) (((((((_ffAnswerData[4] & 0xFF) << 8) + (_ffAnswerData[5] & 0xFF)) >> 4) - 24L) * 0.05 + conversionPars.Tmin) * 10);
									this.addSensorValue("T = ", tmp / 10.0, "Â°C");
								}
								else
									throw new WrongParameterException("Calibration not initialized!");
								break;
							
							default:
								throw new WrongParameterException("Wrong Sensor. Sensor bigger than 1 not implemented");
						}
						break;
						
					default:
						throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
				}
				break;
				
			case 0x05: // Voltage / resistance
				if(_ffAnswerData[1] != 0x00)
				{
					throw new WrongParameterException("Wrong Sensor. Sensor bigger than 0 not implemented");
				}
				
				// With revision 0 the subType chooses voltage or resistance, and unlisted subtypes
				// add nothing. Any other revision decodes three floats into a temperature.
				if(this.revision == 0x00)
				{
					switch(this.subType)
					{
						case 0x01: // voltage
						case 0x04: // voltage
						case 0x05: // voltage
							// The int sum becomes negative when bit 31 is set. Subtracting
							// -2147483648L adds 2^31. Example: bytes 80 00 00 01 sum to
							// -2147483647, which then becomes 1.
							long analog = ((_ffAnswerData[2] & 0xFF) << 24) + ((_ffAnswerData[3] & 0xFF) << 16) 
										  + ((_ffAnswerData[4] & 0xFF) << 8) + (_ffAnswerData[5] & 0xFF);
							
							if((_ffAnswerData[2] & 0x80) != 0)
							{
								analog -= -2147483648L;
							}
							// Divides by 10^6 and truncates to two decimals. Example: 1234567
							// gives 1.234567, then 123, then 1.23 V.
							this.addSensorValue("V = ", (int) ((analog / (1. * Math.pow(10, 6))) * 100) / 100.,"V");
							break;
							
						case 0x02: //resistance
						case 0x03: //resistance
							// ByteBuffer reads big-endian by default, so f1 comes from bytes 2 to
							// 5 and f2 from bytes 6 to 9.
							byte[] tempArray = new byte[8]; // two floats
							System.arraycopy(_ffAnswerData, 2, tempArray, 0, tempArray.length);
							ByteBuffer floatBuff = ByteBuffer.wrap(tempArray);
							float f1 = floatBuff.getFloat();
							float f2 = floatBuff.getFloat();
							
							analog = ((_ffAnswerData[2] & 0xFF) << 24) + ((_ffAnswerData[3] & 0xFF) << 16) 
										  + ((_ffAnswerData[4] & 0xFF) << 8) + (_ffAnswerData[5] & 0xFF);
							
							if ((_ffAnswerData[2] & 0x80) != 0)
							{
								analog -= -2147483648L;
							}
								
							// Decimal places depend on magnitude: three below 10, two below 100,
							// one above that. Example: 5.12345 is reported as 5.123.
							double result = (analog * f2) / ((f1 * 1000.f) - analog);
							if(result < 10)
									this.addSensorValue("R = ", (int) (result * 1000) / 1000., "Ohm");
							else if(result < 100)
									this.addSensorValue("R = ", (int) (result * 100) / 100., "Ohm");
							else
								this.addSensorValue("R = ", (int) (result * 10) / 10., "Ohm");
							break;
					}
				}
				else
				{
					// Bytes 2 to 13 are read as three big-endian floats in order: reference,
					// maximum and minimum.
					byte[] tempArray = new byte[12]; // three floats
					System.arraycopy(_ffAnswerData, 2, tempArray, 0, tempArray.length);
					
					ByteBuffer floatBuff = ByteBuffer.wrap(tempArray);
					float fVref = floatBuff.getFloat();
					float fTSmax = floatBuff.getFloat();
					float fTSmin = floatBuff.getFloat();
					
					long analog = ((_ffAnswerData[2] & 0xFF) << 24) + ((_ffAnswerData[3] & 0xFF) << 16) 
								  + ((_ffAnswerData[4] & 0xFF) << 8) + (_ffAnswerData[5] & 0xFF);
					
					if((_ffAnswerData[2] & 0x80) != 0)
					{
						analog -= -2147483648L;
					}
					
					// The divider output minus fTSmin is divided by 38.5 and truncated to one
					// decimal. Example: 770 after the subtraction gives 20.0.
					float Vout = (analog * fTSmax) / ((fVref * 1000.f) - analog);
					Vout -= fTSmin;
					double TESys = Vout / 38.5;
					
					this.addSensorValue("T = ", ((int) (TESys * 10)) / 10.,"Â°C");
				}
				break;

			case 0x08: // Axis Accelerations
				if(_ffAnswerData[1] != 0x00)
				{
					throw new WrongParameterException("Wrong Sensor. Sensor bigger than 0 not implemented");
				}
				for(int i = 0; i < 3; i++)
				{
					// Each axis is little-endian, with the low byte at index 2i and the high byte
					// at 2i+1. Bits 12 and 13 mark a negative value, and the low 11 bits hold the
					// count. Example: 0xE8 0x03 gives 1000, which is 1.0 g; 0xFF 0x3F gives 0x7FF
					// - 0x800 = -1, which is -0.001 g.
					long value = (((_ffAnswerData[(2 * i) + 1] & 0xFF) << 8) + (_ffAnswerData[2 * i] & 0xFF));
					
					if((value & 0x3000) == 0)
						value &= 0x0000007FF;
					else
						value = (value & 0x00007FF) - 0x800;
					
					switch(i)
					{
						case 0:
							this.addSensorValue("x = ", value / 1000., "g");
							break;
							
						case 1:
							this.addSensorValue("y = ", value / 1000., "g");
							break;
							
						case 2:
							this.addSensorValue("z = ", value / 1000., "g");
							break;
							
						default:
							break;
					}
				}
				break;
				
			case (byte) 0xA0: // 'Q' and 'Y' ascii-coded
				// The payload after the two selector bytes is laid out as 'Q', the sensor count,
				// 'Y' or 'y', then the value count, followed by the value data.
				byte[] bQYData = Arrays.copyOfRange(_ffAnswerData, 2, _ffAnswerData.length);
				if(bQYData.length < 4)
					throw new IllegalArgumentException("Not enough bytes!");
				if((char) bQYData[0] != 'Q')
					throw new IllegalArgumentException("Q not found");
				
				if( ((char) bQYData[2] == 'Y') || ((char) bQYData[2] == 'y'))
				{
					byte nSensors = bQYData[1];
					byte nValues = bQYData[3];
					byte[] bSensorDatas = Arrays.copyOfRange(bQYData, 4, bQYData.length);
					
					// Multiplication binds before <<, so nSensors × nValues × 4 bytes are
					// required. Example: 2 sensors and 3 values need 24 bytes.
					if(bSensorDatas.length >= nSensors * nValues << 2)
					{
						int offset = 0;
						String bSymbol;
						// each value: 4 bytes type identifier followed by 4 bytes float (inverted byte order)
						while((nValues > 0) && (offset < bSensorDatas.length))
						{	
							for(int m = 0; m < nValues; m++, offset+= 8)
							{
								try
								{
									bSymbol = new String(Arrays.copyOfRange(bSensorDatas, offset, offset + 4)).trim();
									// The four float bytes go through HelperFunctions.getInverted
									// before ByteBuffer reads them big-endian.
									ByteBuffer byteBuf = ByteBuffer.wrap(HelperFunctions.getInverted(Arrays.copyOfRange(bSensorDatas, offset+ 4, offset+ 4 + 4)));
									this.addSensorValue(PhysicalSizesFunctions.getSymbol(PhysicalSizesFunctions.ParseFromTypeIdentifier(bSymbol)), byteBuf.getFloat(), UnitStrings.GetUnitString(bSymbol));
								}
								catch(Exception e)
								{
									// A failing entry is logged and skipped, so the remaining
									// entries are still decoded.
									InternalDev.devLog(e);
								}
							}
						}
					}
					else
						throw new IllegalArgumentException("Not enough bytes!");
				}
				else
					throw new IllegalArgumentException("Y/y not found");
				break;
			
			default:
				throw new WrongParameterException("Wrong Phy. GrÃ¶ÃŸe. Not supported");
		}
	}
	
	/**
	 * Each string is the symbol, the value, a space and the unit, for example "RH = 50.0 %"; this
	 * relies on the three lists staying index-aligned.
	 */
	public String[] getSensorValueStrings()
	{
		String[] retVal = new String[this.sensorValues.size()];
		for(int i = 0; i < retVal.length; i++)
		{			
			retVal[i] = new StringBuilder(String.valueOf(this.sensorSymbols.get(i))).append(this.sensorValues.get(i)).append(" ").append(this.sensorUnits.get(i)).toString();
		}
		
		return retVal;
	}
	
	/**
	 * Unboxes the readings in insertion order, which matches the symbol and unit arrays index by
	 * index.
	 */
	public double[] getSensorValues()
	{
		double[] retVal = new double[this.sensorValues.size()];
		for(int i = 0; i < retVal.length; i++)
		{			
			retVal[i] = this.sensorValues.get(i).doubleValue();
		}
		
		return retVal;
	}
	
	public String[] getSensorUnits()
	{
		String[] retVal = new String[this.sensorUnits.size()];
		for(int i = 0; i < retVal.length; i++)
		{			
			retVal[i] = this.sensorUnits.get(i);
		}
		
		return retVal;
	}
	
	public String[] getSensorSymbols()
	{
		String[] retVal = new String[this.sensorSymbols.size()];
		for(int i = 0; i < retVal.length; i++)
		{			
			retVal[i] = this.sensorSymbols.get(i);
		}
		
		return retVal;
	}
	
	/**
	 * With a UID the serial comes from the UID; otherwise it is the 24-bit field in decimal.
	 */
	public String getSerialNumber()
	{
		if(this.uid == null)
			return Integer.toString(serialNumber);
		else
			return this.uid.getSerialNumber();
	}
	
	/**
	 * Returns -1 when there is no UID, because the byte-coded identity has no product group;
	 * otherwise the UID character is narrowed to a byte.
	 */
	public byte getProductGroup()
	{
		if(uid == null)
			return -1;
		else
			return (byte) this.uid.getProductGroup();
	}
	
	public byte getProductCode()
	{
		if(uid == null)
			return productCode;
		else
			return (byte) this.uid.getProductCode();
	}
	
	public byte getVersionCode()
	{
		if(uid == null)
			return versionCode;
		else
			return (byte) this.uid.getProductVersion();
	}
	
	/**
	 * Adds to all three lists together, keeping a reading's symbol, value and unit at the same
	 * index.
	 */
	public void addSensorValue(final String _symbol, final double _value, final String _unit)
	{
		this.sensorSymbols.add(_symbol);
		this.sensorValues.add(_value);
		this.sensorUnits.add(_unit);
	}
	
	/**
	 * Without a UID the description is chosen from productCode, then from versionCode, subType or
	 * revision; with a UID it is chosen from the group, code and version characters. Unmatched
	 * codes produce a text built from the raw codes, such as "PC 0x2A, VC 0x05".
	 */
	public String getTELIDDescription()
	{
		if(this.uid == null)
		{
			switch(this.productCode)
			{
				case 0x00:
					return "";
					
				case 0x20:
					if(this.versionCode == 0x03)
						return "TELIDÂ® 203 - I/O transponder";
					else if(this.versionCode < 0x10)
						return "TELIDÂ® 211 - Temperature transponder";
					else
						return "TELIDÂ® 211.01 - Temperature transponder";
					
				case 0x23:
					return "TELIDÂ® 231 - Humidity transponder";
					
				case 0x24:
					if(this.versionCode == 0x31)
						return "TELIDÂ® 243 - Pressure transponder";
					else
						return "TELIDÂ® 241 - Pressure transponder";
					
				case 0x25:
					// Revision 0x10 is checked before subType, so it overrides any subtype match.
					if(this.revision == 0x10)
						return "TELIDÂ® 251 - Version not supported";
					switch(this.subType)
					{
						case 0x01:
						case 0x04:
						case 0x05:
							return "TELIDÂ® 251 - Voltage transponder";
							
						case 0x02:
						case 0x03:
							return "TELIDÂ® 251 - Resistance transponder";
					}
					return "TELIDÂ® 251 - Version not supported";
				
				case 0x27:
					return "TELIDÂ® 271 - Magnetic field transponder";
					
				case 0x28:
					switch(this.versionCode)
					{
						case 0x10:
							return "TELIDÂ® 281.3Da - Not supported";
							
						case 0x11:
						case 0x12:
						case 0x13:
							return "TELIDÂ® 281.i - Inclination transponder";
					}
					return "TELIDÂ® 281 - Version not supported";
					
				case 0x50:
				case 0x51:
					return "TELIDÂ® 343.02 - Pressure transponder";
				
				default:
					return new StringBuilder("TELIDÂ® unknown - ").append(String.format("PC 0x%02X, VC 0x%02X", this.productCode, this.versionCode)).toString();
			}
		}
		else
		{
			// The UID getters return characters, so these cases compare letters and digit
			// characters rather than numeric codes.
			switch(this.uid.getProductGroup())
			{
				case 'M':
					switch(this.uid.getProductCode())
					{
						case 'A':
							return "TELIDÂ® 402 - I/O transponder";
							
						case 'B':
							return "TELIDÂ® 403 - I/O transponder";
							
						case 'C':
							return "TELIDÂ® 412 - Temperature transponder";
							
						case 'D':
							return "TELIDÂ® 412.HT - Temperature transponder";
							
						case 'E':
							return "TELIDÂ® 472.R1 - Proximity transponder";
							
						case 'F':
							return "TELIDÂ® 473.R1 - Proximity transponder";
							
						case 'G':
							return "TELIDÂ® 412.02r - I/O transponder";

						case 'H':
							return "TELIDÂ® 451 - Voltage transponder";
							
						default:
							return new StringBuilder("TELIDÂ®.nfc not supported - ").append(String.format("PG: %c, PC: %c, PV: %c", this.uid.getProductGroup(), this.uid.getProductCode(), this.uid.getProductVersion())).toString();
					}
				
				case 'L':
					switch(this.uid.getProductCode())
					{								
						case 'A':
							return "TELIDÂ® 211.03 - Temperature transponder";
							
						case 'B':
							switch(this.uid.getProductVersion())
							{
								case '0':
									return "TELIDÂ® 251.03 - Voltage transponder";
									
								default:
									return new StringBuilder("TELIDÂ®.nfc not supported - ").append(String.format("PG: %c, PC: %c, PV: %c", this.uid.getProductGroup(), this.uid.getProductCode(), this.uid.getProductVersion())).toString();
							}							
						case 'C':
							return "TELIDÂ® 235 - Humidity transponder";
						
						case 'D':
							return "TELIDÂ® 241.02 - Pressure transponder";
							
						case 'F':
							return "TELIDÂ® 231.02 - Humidity transponder";

						default:
							return new StringBuilder("TELIDÂ®.nfc not supported - ").append(String.format("PG: %c, PC: %c, PV: %c", this.uid.getProductGroup(), this.uid.getProductCode(), this.uid.getProductVersion())).toString();
					}
					
				case 'O':
					switch(this.uid.getProductCode())
					{
						case 'B':
							switch(this.uid.getProductVersion())
							{
								case '0':
									return "TELIDÂ® 210.m-D14 - Temperature transponder";
									
								case '1':
									return "TELIDÂ® 210.m-D14sp - Temperature transponder";
									
								case '2':
									return "TELIDÂ® 210.m-D24 - Temperature transponder";
									
								case '3':
									return "TELIDÂ® 210.m-Q43 - Temperature transponder";
									
								case '4':
									return "TELIDÂ® 211.m-D14 - Temperature transponder";
									
								default:
									return new StringBuilder("TELIDÂ® 200 not supported - ").append(String.format("PG: %c, PC: %c, PV: %c", this.uid.getProductGroup(), this.uid.getProductCode(), this.uid.getProductVersion())).toString();
							}
							
						case 'F':
							switch(this.uid.getProductVersion())
							{
								case '0':
									return "TELIDÂ® 250.c - Force transponder";
									
								default:
									return new StringBuilder("TELIDÂ® 200 not supported - ").append(String.format("PG: %c, PC: %c, PV: %c", this.uid.getProductGroup(), this.uid.getProductCode(), this.uid.getProductVersion())).toString();
							}
							
						case 'J':
							switch(this.uid.getProductVersion())
							{
								case '0':
									return "TELIDÂ® 290.m-D14 - Humidity and Pressure transponder";
									
								case '1':
									return "TELIDÂ® 290.m-D14sp - Humidity and Pressure transponder";
									
								case '2':
									return "TELIDÂ® 290.m-D24 - Humidity and Pressure transponder";
									
								case '3':
									return "TELIDÂ® 290.m-Q43 - Humidity and Pressure transponder";
									
								default:
									return new StringBuilder("TELIDÂ® 200 not supported - ").append(String.format("PG: %c, PC: %c, PV: %c", this.uid.getProductGroup(), this.uid.getProductCode(), this.uid.getProductVersion())).toString();
							}
							
						default:
							return new StringBuilder("TELIDÂ® 200 not supported - ").append(String.format("PG: %c, PC: %c, PV: %c", this.uid.getProductGroup(), this.uid.getProductCode(), this.uid.getProductVersion())).toString();
					}
					
				case 'N':
					return new StringBuilder("TELIDÂ® not supported - ").append(String.format("PG: %c, PC: %c, PV: %c", this.uid.getProductGroup(), this.uid.getProductCode(), this.uid.getProductVersion())).toString();

				default:
					return new StringBuilder("TELIDÂ® not supported - ").append(String.format("PG: %c, PC: %c, PV: %c", this.uid.getProductGroup(), this.uid.getProductCode(), this.uid.getProductVersion())).toString();
			}
		}
	}
	
	@Override
	public String toString()
	{
		// The header joins the description, the serialNumber field and a separator line.
		String retStr = new StringBuilder(String.valueOf("")).append(this.getTELIDDescription()).append("\n").toString();
		retStr = new StringBuilder(String.valueOf(retStr)).append("Serial Number: ").append(this.serialNumber).append(".").toString();
		retStr = new StringBuilder(String.valueOf(retStr)).append("\n").append(" - Sensor values - ").append("\n").toString();
		StringBuilder sBuilder = new StringBuilder(retStr);
		for(int i = 0; i < this.sensorValues.size(); i++)
		{
			// Unlike getSensorValueStrings, no space is placed between the value and the unit
			// here.
			sBuilder.append("\t")
					.append(this.sensorSymbols.get(i))
					.append(this.sensorValues.get(i))
					.append(this.sensorUnits.get(i))
					.append("\n");
		}
		
		return sBuilder.toString();
	}
}
