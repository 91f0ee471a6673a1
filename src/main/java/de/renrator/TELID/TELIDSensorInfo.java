/*
 * Decodes transponder answers into an identity and a list of measured readings. A constructor
 * takes either an identification answer or a uid string. For the answer, the second byte chooses
 * between a uid object and legacy identity fields read at fixed offsets. setSensorValueBytes then
 * decodes a measurement answer by its first byte (quantity) and second byte (sensor variant),
 * using fixed-point, calibration-based or table-driven conversions. Each result goes through
 * addSensorValue into three parallel lists of symbol, value and unit. Pressure variants need
 * setCalibration to be called first, and the getters and toString read the lists plus either the
 * uid or the legacy fields.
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

/**
 * TELID sensor informations
 */
public class TELIDSensorInfo {

	/**
	 * Set when the identification answer carries a uid; null makes every getter and
	 * getTELIDDescription fall back to the legacy fields below.
	 */
	private final DIN15459_UID_QCMICS uid;

	/**
	 * 24-bit serial number, filled only when uid is null; e.g. bytes 0x01 0x02 0x03 give 66051.
	 */
	private int serialNumber;

	/**
	 * Legacy identity bytes from offsets 10..13 of the identification answer. They stay 0 for
	 * uid-based objects, which sends pressure variant 0 to its default case and the shunt decoding
	 * to the single-shunt layout with no matching measurement type.
	 */
	private byte productCode, versionCode, measurementType, subVersion;

	/**
	 * Raw last byte of the identification answer, 0..255, counted in steps of 10 ms; see
	 * getCalculationTime_ms.
	 */
	private final int calculationTime;

	/**
	 * sensorValues, sensorUnits and sensorSymbols are parallel, and index i across all three
	 * describes one reading. Nothing in the class clears them, so decoding twice appends a second
	 * set of entries.
	 */
	private final List<Double> sensorValues;

	private final List<String> sensorUnits;
	
	private final List<String> sensorSymbols;
    
    /**
     * Held as Object, but the pressure decoding casts it to TELIDCalibration, whose
     * getCalibration() must return a T241Calibration or a T243Calibration depending on the sensor
     * variant.
     */
    private Object calibration;
	

	/**
	 * Requires at least 15 bytes, otherwise IllegalArgumentException; byte 1 selects the identity
	 * format.
	 */
	public TELIDSensorInfo(byte[] _fcAnswer) {
		//check valid answer length
		if (_fcAnswer.length < 15) {
			throw new IllegalArgumentException("Not enough bytes received!");
		}
		// Byte 1 equal to 0xA0: a uid string built from bytes 2..17.
		if (_fcAnswer[1] == (byte)'\u00A0') {
			//QCMICS uid
			uid = new DIN15459_UID_QCMICS(new String(Arrays.copyOfRange(_fcAnswer, 2, 18)));
		} else if ((_fcAnswer[1] & 0xff) >= '\u0080' && (_fcAnswer[1] & 0xff) < '\u00A0') {
			// Byte 1 in 0x80..0x9F, compared unsigned through the 0xff mask: a binary uid from
			// bytes 2..12.
			uid = new DIN15459_UID_QCMICS(Arrays.copyOfRange(_fcAnswer, 2, 13));
		} else {
			// Any other byte 1: legacy layout, with the serial number big-endian in bytes 2..4 and
			// the four identity bytes at offsets 10..13.
			uid = null;
			serialNumber = 0;
			serialNumber += (_fcAnswer[2] & 0xff) << 16;
			serialNumber += (_fcAnswer[3] & 0xff) << 8;
			serialNumber += (_fcAnswer[4] & 0xff);
			productCode = _fcAnswer[10];
			versionCode = _fcAnswer[11];
			measurementType = _fcAnswer[12];
			subVersion = _fcAnswer[13];
		}
		// The mask gives 0..255, so a last byte of 0x64 stores 100 and getCalculationTime_ms
		// returns 1000.
		calculationTime = _fcAnswer[(_fcAnswer.length - 1)] & 0xff;
		sensorValues = new ArrayList<Double>();
		sensorUnits = new ArrayList<String>();
		sensorSymbols = new ArrayList<String>();
	}
	
	/**
	 * Uid-only construction: the legacy fields stay 0 and the calculation time defaults to 10,
	 * i.e. 100 ms.
	 */
	public TELIDSensorInfo(String _din15459UidString) {
		uid = new DIN15459_UID_QCMICS(_din15459UidString);
		calculationTime = 10;
		sensorValues = new ArrayList<Double>();
		sensorUnits = new ArrayList<String>();
		sensorSymbols = new ArrayList<String>();
	}

    /**
     * @return calculation time of the TELID in milli seconds
     */
	public long getCalculationTime_ms() {
		// At most 255 * 10 = 2550, so the int product fits before it widens to long.
		return (calculationTime * 10);
	}
	
	/**
	 * Must run before a pressure answer is decoded, or those variants throw
	 * WrongParameterException.
	 */
	public void setCalibration(Object _calib) {
	    calibration = _calib;
	}

	/**
	 * Decodes one measurement answer and appends its readings. Byte 0 selects the physical
	 * quantity and, except for 0xA0, byte 1 selects the sensor variant. Unsupported quantities or
	 * variants throw WrongParameterException, malformed 0xA0 blocks throw
	 * IllegalArgumentException, and some unmatched versions return without adding anything.
	 */
	public void setSensorValueBytes(byte[] _ffAnswerData) throws WrongParameterException {
		switch (_ffAnswerData[0]) {
			case (byte) 0xA0: //QCMICS sensor values
			{
				// The 0xA0 block starts at byte 2 with 'Q', the group count, 'Y' or 'y', and the
				// values per group, followed by 8-byte entries.
				byte[] qcmicsData = Arrays.copyOfRange(_ffAnswerData, 2, _ffAnswerData.length);
				if (qcmicsData.length < 4) {
					throw new IllegalArgumentException("Not enough bytes!");
				}
				if ((char) qcmicsData[0] != 'Q') {
					throw new IllegalArgumentException("Q not found");
				}
				// Only 'Y' or 'y' in the third position is accepted, and both decode the same way.
				switch ((char) qcmicsData[2]) {
					case 'Y':
					case 'y':
					{
						byte groupCount = qcmicsData[1];
						byte valuesPerGroup = qcmicsData[3];
						byte[] valueData = Arrays.copyOfRange(qcmicsData, 4, qcmicsData.length);
						// Shift binds looser than multiply, so this demands groupCount *
						// valuesPerGroup * 8 bytes; e.g. 2 groups of 3 values need 48 bytes.
						if (valueData.length < groupCount * valuesPerGroup << 3) {
							throw new IllegalArgumentException("Not enough bytes!");
						}
						// each value: 4 bytes type identifier, 4 bytes float (inverted byte order)
						int pos = 0;
						// Reads blocks of valuesPerGroup entries until pos reaches the end of the
						// data, so the number of passes follows the data length rather than
						// groupCount.
						while (pos < valueData.length) {
							for (int valueIndex = 0; valueIndex < valuesPerGroup; valueIndex++) {
								try {
									// The trimmed 4-byte text picks the symbol through
									// PhysicalSizesFunctions and the unit through UnitStrings.
									String typeIdentifier = new String(Arrays.copyOfRange(valueData, pos, pos + 4)).trim();
									// The four float bytes go through getInverted before
									// ByteBuffer reads them in its default big-endian order.
									ByteBuffer bb = ByteBuffer.wrap(HelperFunctions.getInverted(Arrays.copyOfRange(valueData, pos + 4, pos + 8)));
									addSensorValue(PhysicalSizesFunctions.getSymbol(PhysicalSizesFunctions.ParseFromTypeIdentifier(typeIdentifier)), bb.getFloat(), UnitStrings.GetUnitString(typeIdentifier));
								} catch (Exception e) {
									// A failing entry is only logged; pos still advances by 8, so
									// later entries keep their alignment.
									InternalDev.devLog(e);
								}
								pos += 8;
							}
						}
					}
					break;
					default:
						throw new IllegalArgumentException("Y/y not found");
				}
			}
			break;
			case 0: //dig. IO
				// Digital I/O: the variant must be 0, and byte 2 is stored unsigned as the
				// reading, so 0xFF gives 255.0 with an empty unit.
				if (_ffAnswerData[1] != 0) {
					throw new WrongParameterException("Wrong Phy. Gr\u00F6\u00DFe. Should be 0");
				}
				addSensorValue("I/O: ", _ffAnswerData[2] & 0xff, "");
				break;
			case 1: //temperature sensor
				// Variants 0 and 0x80 share one formula, variant 1 uses another, and any other
				// variant throws.
				switch (_ffAnswerData[1]) {
					case (byte) 0x80:
					case 0:
						// Representation Q11.4 two's complement
						long val = ((_ffAnswerData[2] & 0xff) << 8) + (_ffAnswerData[3] & 0xff);
						// The 16-bit word is cut to 12 bits, each step worth 0.0625 °C. E.g.
						// 0x1990 gives 409, and 409 * 0.0625 = 25.5625, stored as 25.5 after the
						// int cast truncates to tenths.
						val = val >> 4;
						int deg = 0;
						if ((_ffAnswerData[2] & 0x80) != 0) {
							// 12 bit negative two's complement
							val &= 0x07FF;
							// Negative word: the low 11 bits minus 2048. E.g. 0xFF50 gives 0xFF5,
							// masked to 2037, so -11 * 0.0625 = -0.6875, truncated toward zero to
							// -0.6.
							deg = (int) (((double) val - 2048) * 0.0625 * 10.0);
						} else {
							// 12 bit positive value
							deg = (int) ((double) val * 0.0625 * 10.0);
						}
						// deg holds tenths as an int, so dividing by 10.0 restores one decimal.
						addSensorValue("T = ", (deg / 10.0), "\u00B0C");
						break;
					case 1:
						// Variant 1 uses a 0.125 °C step on the upper 12 bits of bytes 2..3.
						long val2 = ((_ffAnswerData[2] & 0xff) << 8) + (_ffAnswerData[3] & 0xff);
						int deg2 = 0;
						// A negative word is negated with ~(v - 1) before the shift. E.g. 0xFF80
						// gives a magnitude of 0x0080, 128 >> 4 = 8, so -1.0 °C.
						if ((_ffAnswerData[2] & 0x80) != 0) {
							// negative two's complement
							deg2 = (int) (-((double) ((~(val2 - 1) & 0xFFFF) >> 4) * 0.125) * 10.0);
						} else {
							// positive value
							val2 &= 0x7fff;
							// E.g. 0x0C80 gives 3200 >> 4 = 200, and 200 * 0.125 = 25.0 °C.
							val2 = val2 >> 4;
							deg2 = (int) ((double) (val2) * 0.125 * 10.0);
						}
						addSensorValue("T = ", (deg2 / 10.0), "\u00B0C");
						break;
					default:
						throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
				}
				break;
			case 2: //reserved
				throw new WrongParameterException("Wrong Phy. Gr\u00F6\u00DFe. Not supported");
			case 3: //Humidity+temp sensor
				// The two humidity variants differ in their coefficients and in whether the low
				// two bits of each word are cleared; any other variant throws.
				switch (_ffAnswerData[1]) {
					case (byte) 0x80:
						//RH = 100*(_ffAnswerData[4]<<8+_ffAnswerData[5])/pow(2,16)
						//T = -45+175*(_ffAnswerData[2]<<8+_ffAnswerData[3])/pow(2,16)
						double humidity = 100.0 * (((long) (((_ffAnswerData[4] & 0xff) << 8) + (_ffAnswerData[5] & 0xff))) / Math.pow(2, 16));
						// The int cast truncates toward zero to one decimal.
						addSensorValue("RH = ", ((int) (humidity * 10.0) / 10.0), "%");
						// E.g. word 0x6666 (26214) gives -45 + 175 * 0.39999 = 24.998, stored as
						// 24.9.
						double temperature = (-45.0 + 175.0 * (((long) (((_ffAnswerData[2] & 0xff) << 8) + (_ffAnswerData[3] & 0xff))) / Math.pow(2, 16)));
						addSensorValue("T = ", ((int) (temperature * 10.0) / 10.0), "\u00B0C");
						break;
					case 0:
						//RH = -6+125*(_ffAnswerData[4]<<8+[_ffAnswerData[5]&0xFC])/pow(2,16)
						//T = -46.85+175.72*(_ffAnswerData[2]<<8+[_ffAnswerData[3]&0xFC])/pow(2,16)
						double humidity2 = (-6.0 + 125.0 * ((((((_ffAnswerData[4] & 0xff) << 8) + (_ffAnswerData[5] & 0xff)) & 0xFFFFFFFC)) / Math.pow(2, 16)));
						addSensorValue("RH = ", ((int) (humidity2 * 10.0) / 10.0), "%");
						double temperature2 = (-46.85 + 175.72 * ((((((_ffAnswerData[2] & 0xff) << 8) + (_ffAnswerData[3] & 0xff)) & 0xFFFFFFFC)) / Math.pow(2, 16)));
						addSensorValue("T = ", ((int) (temperature2 * 10.0) / 10.0), "\u00B0C");
						break;
					default:
						throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
				}
				break;
			case 4: // pressure sensor
			{
				switch (_ffAnswerData[1]) {
					case (byte) 0x80:
						// Variants 0x80 and 0 both need a calibration whose inner object is a
						// T241Calibration; a null at either level throws WrongParameterException.
						if(calibration != null){
	                        T241Calibration uc;
	                        if((uc = (T241Calibration) ((TELIDCalibration) calibration).getCalibration()) != null){
	                            // D1 is the unsigned 24-bit pressure count from bytes 2..4; the
	                            // count from bytes 5..7 minus C5 * 256 gives dT.
	                            long D1 = ((_ffAnswerData[2] & 0xff) << 16) + ((_ffAnswerData[3] & 0xff) << 8) + (_ffAnswerData[4] & 0xff);
	                            int dT = (int) ((long) (((_ffAnswerData[5] & 0xff) << 16) + ((_ffAnswerData[6] & 0xff) << 8) + (_ffAnswerData[7] & 0xff)) - (uc.C5 << 8));
	                            // Temperature is kept in hundredths of a degree as 2000 + dT * C6
	                            // / 2^23, so dT = 0 means 20.00 °C.
	                            int temperature = (int) (2000.0 + (dT * ((double)uc.C6 / Math.pow(2, 23))));

	                            // Variant 0x80 reads the product version from uid, so it expects a
	                            // uid-based object. Versions '0' and '1' select coefficient sets;
	                            // any other version adds no readings.
	                            char productVersion = uid.getProductVersion(); 
	                            switch (productVersion) {
                                    case '0':
                                    {
                                        // The first-order offset and sensitivity are computed in
                                        // long arithmetic, because the C values are cast before
                                        // they are multiplied by the powers of two or by dT.
                                        long off = (long) uc.C2 * (long) Math.pow(2, 16) + ((long) uc.C4 * dT) / (long) Math.pow(2, 7);
                                        long sens = (long) uc.C1 * (long) Math.pow(2, 15) + ((long) uc.C3 * dT) / (long) Math.pow(2, 8);
                                        long TI = 0;
                                        long OffI = 0;
                                        long SensI = 0;
                                        // Integer division truncates, so this branch covers
                                        // temperatures below 2000 (20.00 °C). The inner test needs
                                        // -1600 or less, because -1599 / 100 is -15; the other
                                        // variants use the same thresholds.
                                        if (temperature / 100 < 20) {
                                            TI = (int) (3 * Math.pow(dT, 2) / Math.pow(2, 33));
                                            OffI = (long) (3 * (Math.pow((temperature - 2000), 2) / Math.pow(2, 1)));
                                            SensI = (long) (5 * Math.pow((temperature - 2000), 2) / Math.pow(2, 3));
                                            if (temperature / 100 < -15) {
                                                OffI += (long) (7 * (Math.pow((temperature + 1500), 2)));
                                                SensI += (long) (4 * (Math.pow((temperature + 1500), 2)));
                                            }
                                        } else {
                                            TI = (int) (2 * (Math.pow(dT, 2) / Math.pow(2, 37)));
                                            OffI = (long) (1 * (Math.pow((temperature - 2000), 2) / Math.pow(2, 4)));
                                            SensI = 0;
                                        }

                                        // The second-order terms are subtracted from temperature,
                                        // offset and sensitivity before the pressure formula uses
                                        // them.
                                        temperature = temperature - (int) TI;

                                        off = off - OffI;
                                        sens = sens - SensI;

                                        // With the 2^13 divisor, P is in tenths of a millibar;
                                        // e.g. 10132 is stored as 1013.2.
                                        int P = (int) (((D1 * sens / Math.pow(2, 21)) - off) / Math.pow(2, 13));

                                        addSensorValue("p = ", P / 10.0, "mbar");
                                        addSensorValue("T = ", (temperature / 100.0), "\u00B0C");
                                    }
                                    break;
                                    case '1':
                                    {
                                        // Version '1' doubles both first-order scales and halves
                                        // the dT divisors relative to version '0', and applies
                                        // second-order terms only below 20.00 °C.
                                        long off = (long) uc.C2 * (long) Math.pow(2, 17) + ((long) uc.C4 * dT) / (long) Math.pow(2, 6);
                                        long sens = (long) uc.C1 * (long) Math.pow(2, 16) + ((long) uc.C3 * dT) / (long) Math.pow(2, 7);
                                        long TI = 0;
                                        long OffI = 0;
                                        long SensI = 0;
                                        if (temperature / 100 < 20) {
                                            TI = (int) (11 * Math.pow(dT, 2) / Math.pow(2, 35));
                                            OffI = (long) (31 * (Math.pow((temperature - 2000), 2) / Math.pow(2, 3)));
                                            SensI = (long) (63 * Math.pow((temperature - 2000), 2) / Math.pow(2, 5));
                                        } else {
                                            TI = 0;
                                            OffI = 0;
                                            SensI = 0;
                                        }

                                        temperature = temperature - (int) TI;

                                        off = off - OffI;
                                        sens = sens - SensI;

                                        // The 2^15 divisor gives P in hundredths of a millibar.
                                        int P = (int) (((D1 * sens / Math.pow(2, 21)) - off) / Math.pow(2, 15));

                                        // Integer division by 10 drops the last digit before
                                        // scaling, so P = 101325 shows as 1013.2 mbar.
                                        addSensorValue("p = ", (P / 10) / 10.0, "mbar");
                                        addSensorValue("T = ", (temperature / 100.0), "\u00B0C");
                                    }
                                    break;
                                    default:
                                        break;
                                }


							} else {
                                throw new WrongParameterException("Calibration not initialized!");
                            }
						}else{
                            throw new WrongParameterException("Calibration not initialized!");
                        }
						break;
					case 0: //std. pressure sensor
						if(calibration != null){
                            T241Calibration uc;
                            if((uc = (T241Calibration) ((TELIDCalibration) calibration).getCalibration()) != null){
                                long D1 = ((_ffAnswerData[2] & 0xff) << 16) + ((_ffAnswerData[3] & 0xff) << 8) + (_ffAnswerData[4] & 0xff);
                                int dT = (int) ((long) (((_ffAnswerData[5] & 0xff) << 16) + ((_ffAnswerData[6] & 0xff) << 8) + (_ffAnswerData[7] & 0xff)) - (uc.C5 << 8));
                                int temperature = (int) (2000.0 + (dT * ((double)uc.C6 / Math.pow(2, 23))));
                                long TI = 0;
                                
                                // Variant 0 chooses coefficients from the legacy productCode and
                                // versionCode, so readings are added only for product 0x24 with
                                // version 0x11, 0x22 or 0x15.
                                switch (productCode) {
                                    case 0x24: 
                                    {
                                        switch (versionCode) {
                                            case 0x11:
                                            {
                                                // Version 0x11 uses the same first-order scales as
                                                // uid version '1', but its own second-order terms.
                                                long off = (long) uc.C2 * (long) Math.pow(2, 17) + ((long) uc.C4 * dT) / (long) Math.pow(2, 6);
                                                long sens = (long) uc.C1 * (long) Math.pow(2, 16) + ((long) uc.C3 * dT) / (long) Math.pow(2, 7);
                                                long OffI = 0;
                                                long SensI = 0;
                                                if (temperature / 100 < 20) {
                                                    TI = (int) (Math.pow(dT, 2) / Math.pow(2, 31));
                                                    OffI = (long) (61 * (Math.pow((temperature - 2000), 2) / Math.pow(2, 4))); 
                                                    SensI = (long) (2 * Math.pow((temperature - 2000), 2));
                                                    if (temperature / 100 < -15) {
                                                        OffI += (long) (15 * Math.pow((temperature + 1500), 2));
                                                        SensI += (long) (8 * Math.pow((temperature + 1500), 2));
                                                    }
                                                } else {
                                                    TI = 0;
                                                    OffI = 0;
                                                    SensI = 0;
                                                }
                                                temperature = temperature - (int) TI;
                                                off = off - OffI;
                                                sens = sens - SensI;
        
                                                // P is in hundredths of a millibar, and the display
                                                // drops the last digit.
                                                int P = (int) (((D1 * sens / Math.pow(2, 21)) - off) / Math.pow(2, 15));
        
                                                addSensorValue("p = ", ((P / 10) / 10.0), "mbar");
                                                addSensorValue("T = ", (temperature / 100.0), "\u00B0C");
                                            } break;
                                            case 0x22:
                                            {
                                                // Version 0x22 matches uid version '0', except for a
                                                // factor 7 instead of 2 in the high-temperature TI
                                                // and a final divisor of 2^15 instead of 2^13.
                                                long off = (long) uc.C2 * (long) Math.pow(2, 16) + ((long) uc.C4 * dT) / (long) Math.pow(2, 7);
                                                long sens = (long) uc.C1 * (long) Math.pow(2, 15) + ((long) uc.C3 * dT) / (long) Math.pow(2, 8);
                                                long OffI = 0;
                                                long SensI = 0;
                                                if (temperature / 100 < 20) {
                                                    TI = (int) (3 * Math.pow(dT, 2) / Math.pow(2, 33));
                                                    OffI = (long) (3 * (Math.pow((temperature - 2000), 2) / Math.pow(2, 1)));
                                                    SensI = (long) (5 * Math.pow((temperature - 2000), 2) / Math.pow(2, 3));
                                                    if (temperature / 100 < -15) {
                                                        OffI += (long) (7 * (Math.pow((temperature + 1500), 2)));
                                                        SensI += (long) (4 * (Math.pow((temperature + 1500), 2)));
                                                    }
                                                } else {
                                                    TI = (int) (7 * (Math.pow(dT, 2) / Math.pow(2, 37)));
                                                    OffI = (long) (1 * (Math.pow((temperature - 2000), 2) / Math.pow(2, 4)));
                                                    SensI = 0;
                                                }
        
                                                temperature = temperature - (int) TI;
        
                                                off = off - OffI;
                                                sens = sens - SensI;
        
                                                int P = (int) (((D1 * sens / Math.pow(2, 21)) - off) / Math.pow(2, 15));
                                                
                                                // Unlike 0x11 and 0x15, this divides P directly by
                                                // 10.0 with no truncating step.
                                                addSensorValue("p = ", (P / 10.0), "mbar");
                                                addSensorValue("T = ", (temperature / 100.0), "\u00B0C");
                                            } break;
                                            case 0x15:
                                            {
                                                // Version 0x15 has no extra offset term below -16.00
                                                // °C, only extra sensitivity.
                                                long off = (long) uc.C2 * (long) Math.pow(2, 16) + ((long) uc.C4 * dT) / (long) Math.pow(2, 7);
                                                long sens = (long) uc.C1 * (long) Math.pow(2, 15) + ((long) uc.C3 * dT) / (long) Math.pow(2, 8);
                                                long OffI = 0;
                                                long SensI = 0;
                                                if (temperature / 100 < 20) {
                                                    TI = (int) (Math.pow(dT, 2) / Math.pow(2, 31));
                                                    OffI = (long) (3 * Math.pow((temperature - 2000), 2));
                                                    SensI = (long) (2 * Math.pow((temperature - 2000), 2) / Math.pow(2, 3));
                                                    if (temperature / 100 < -15) {
                                                        SensI += (long) (2 * (Math.pow((temperature + 1500), 2)));
                                                    }
                                                } else {
                                                    TI = 0;
                                                    OffI = 0;
                                                    SensI = 0;
                                                    // Taken only from 4600 up, because 4599 / 100 is 45;
                                                    // SensI turns negative here and so raises sens in
                                                    // the subtraction below.
                                                    if(temperature/100 > 45){
                                                        SensI -= (long)(Math.pow(((temperature - 4500)), 2.0) / Math.pow(2, 3));
                                                    }
                                                }
        
                                                temperature = temperature - (int) TI;
        
                                                off = off - OffI;
                                                sens = sens - SensI;
        
                                                int P = (int) (((D1 * sens / Math.pow(2, 21)) - off) / Math.pow(2, 15));
        
                                                addSensorValue("p = ", ((P / 10) / 10.0), "mbar");
                                                addSensorValue("T = ", (temperature / 100.0), "\u00B0C");
                                            } break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                    default:
                                    
                                }

                            } else {
                                throw new WrongParameterException("Calibration not initialized!");
                            }
                        }else{
                            throw new WrongParameterException("Calibration not initialized!");
                        }
						break;
					case 1: //absolute pressure sensor
					case 2: //relative pressure sensor
						// Variants 1 and 2 share one formula and need a T243Calibration instead.
						if(calibration != null){
                            T243Calibration t243_calib;
                            if((t243_calib = (T243Calibration) ((TELIDCalibration) calibration).getCalibration()) != null){
                            	// The 16-bit word minus 16384 spans 32768 counts from Pmin to
                            	// Pmax, and the result is scaled by 1000 and truncated for
                            	// display. E.g. word 16384 gives Pmin * 1000, and 49152 gives Pmax
                            	// * 1000.
                            	float Udig = (((((_ffAnswerData[2] & 0xff) << 8) + (_ffAnswerData[3] & 0xff)) - 16384L) * (t243_calib.Pmax - t243_calib.Pmin) / 32768.0f + t243_calib.Pmin) * 1000.0f;
                            	// The upper 12 bits of bytes 4..5 give 0.05 °C per count, counted
                            	// from an offset of 24 above Tmin; e.g. 424 counts give Tmin +
                            	// 20.0.
                            	long Temp12c = ((((_ffAnswerData[4] & 0xff) << 8) + (_ffAnswerData[5] & 0xff)) >> 4);
                            	double Temperatur = (Temp12c - 24) * 0.05 + t243_calib.Tmin;
                            	addSensorValue("p = ", ((int)Udig), "mbar");
                                addSensorValue("T = ", ((int)(Temperatur * 10.0))/10.0, "\u00B0C");
                            } else {
                                throw new WrongParameterException("Calibration not initialized!");
                            }
                        }else{
                            throw new WrongParameterException("Calibration not initialized!");
                        }
						break;
					default:
						throw new WrongParameterException("Wrong Sensor. Sensor bigger than 1 not implemented");
				}
			}// end brackets to keep D1 and dT from beeing over written by other Phy limbs
			break;
			case 5: //shunt active transponder
				{
					// The variant must be 0; the legacy subVersion then selects the layout, and 0
					// means single shunt.
					if (_ffAnswerData[1] != 0) {
						throw new WrongParameterException("Wrong Sensor. Sensor bigger than 0 not implemented");
					}
					if (subVersion == 0) {
						//single shunt version:
						switch (measurementType) {
							case 1: //voltage measurement
							case 4:
							case 5:
								{
									// Bytes 2..5 form a big-endian 32-bit count. The masks and the
									// long cast keep it unsigned, so a set top bit is turned
									// negative by subtracting 2^32.
									long val = ((long) (_ffAnswerData[2] & 0xff) << 24) + ((_ffAnswerData[3] & 0xff) << 16) + ((_ffAnswerData[4] & 0xff) << 8) + (_ffAnswerData[5] & 0xff);
									if ((_ffAnswerData[2] & 0x80) != 0) {
										val -= 0x100000000L;
									}
									// Counts are microvolts; e.g. 12345678 gives 12.345678 V,
									// times 100 and truncated to 12.34 V.
									double volt = (double) val / (1 * Math.pow(10, 6)) * 100.0;
									addSensorValue("V = ", (int) (volt) / 100.0, "V");
								}
								break;
							case 2: //resistance measurement
							case 3:
								{
									byte[] refReformated = new byte[8];
									// The raw count in bytes 2..5 is followed by two big-endian
									// floats in bytes 6..13.
									System.arraycopy(_ffAnswerData, 6, refReformated, 0, refReformated.length);
									ByteBuffer bb = ByteBuffer.wrap(refReformated);
									float R1k = bb.getFloat();
									float V5 = bb.getFloat();
									// Same signed 32-bit count as in the voltage path.
									long val = ((long) (_ffAnswerData[2] & 0xff) << 24) + ((_ffAnswerData[3] & 0xff) << 16) + ((_ffAnswerData[4] & 0xff) << 8) + (_ffAnswerData[5] & 0xff);
									if ((_ffAnswerData[2] & 0x80) != 0) {
										val -= 0x100000000L;
									}
									// Resistance is val * V5 / (R1k * 1000 - val); e.g. val 1000,
									// V5 100 and R1k 2 give 100000 / 1000 = 100.0.
									double res = ((val * V5) / (R1k * 1000 - val));
									// Fewer decimals as the value grows: three below 10, two below
									// 100, one otherwise.
									if (res < 10) {
										addSensorValue("R = ", (int) (res * 1000) / 1000.0, "Ohm");
									} else if (res < 100) {
										addSensorValue("R = ", (int) (res * 100) / 100.0, "Ohm");
									} else {
										addSensorValue("R = ", (int) (res * 10) / 10.0, "Ohm");
									}
								}
								break;
							default: 
								break;
						}
					} else {
						//old shunt version
						byte[] refReformated = new byte[12];
						// The raw count in bytes 2..5 is followed by three big-endian floats in
						// bytes 6..17, R10, V5 and OffV, in that order.
						System.arraycopy(_ffAnswerData, 6, refReformated, 0, refReformated.length);
						ByteBuffer bb = ByteBuffer.wrap(refReformated);
						float R10 = bb.getFloat();
						float V5 = bb.getFloat();
						float OffV = bb.getFloat();
						// Same signed 32-bit count from bytes 2..5 as the single-shunt layout.
						long val = ((long) (_ffAnswerData[2] & 0xff) << 24) + ((_ffAnswerData[3] & 0xff) << 16) + ((_ffAnswerData[4] & 0xff) << 8) + (_ffAnswerData[5] & 0xff);
						if ((_ffAnswerData[2] & 0x80) != 0) {
							val -= 0x100000000L;
						}
						// The same ratio, now with R10, has OffV subtracted, is divided by 38.5,
						// and is stored as °C truncated to tenths.
						double res = ((val * V5) / (R10 * 1000 - val) - OffV) / 38.5;
						addSensorValue("T = ", (int) (res * 10) / 10.0, "\u00B0C");
					}
				}
				break;
			case 8: //acceleration sensor
				// The variant must be 0; the three axes then come from bytes 2..7.
				if (_ffAnswerData[1] != 0) {
					throw new WrongParameterException("Wrong Sensor. Sensor bigger than 0 not implemented");
				}
				// Axes x, y and z in order, each two bytes starting at byte 2.
				for (int loopZ = 0; loopZ < 3; loopZ++) {
					// Each axis is a little-endian 16-bit word from byte 2 on, high byte second.
					long unsignedLowerTwoBitsLH = (((_ffAnswerData[(2 * loopZ) + 3] & 0xff) << 8) + (_ffAnswerData[(2 * loopZ) + 2] & 0xff));
					long signedUpperSixBitsLH = 0;
					// Either of bits 12..13 set marks a negative reading, computed as the low 11
					// bits minus 2048. E.g. 0x03E8 gives 1.000 g, and 0x3C18 gives 1048 - 2048 =
					// -1.000 g.
					if ((unsignedLowerTwoBitsLH & 0x3000) == 0) {
						unsignedLowerTwoBitsLH &= 0x07FFL;
						signedUpperSixBitsLH = (unsignedLowerTwoBitsLH);
					} else {
						//add negative values
						signedUpperSixBitsLH = (unsignedLowerTwoBitsLH & 0x07FFL) - 0x0800L;
					}
					switch (loopZ) {
						case 0: //x
							addSensorValue("x = ", (signedUpperSixBitsLH) / 1000.0, "g");
							break;
						case 1: //y
							addSensorValue("y = ", (signedUpperSixBitsLH) / 1000.0, "g");
							break;
						case 2: //z
							addSensorValue("z = ", (signedUpperSixBitsLH) / 1000.0, "g");
							break;
						default: 
							break;
					}
				}
				break;
			default:
				// Quantity 2 and any quantity not handled above throw.
				throw new WrongParameterException("Wrong Phy. Gr\u00F6\u00DFe. Not supported");
		}
	}

	/**
	 * @return the sensor values as strings. each entry like "T = 22.8 °C" 
	 */
	public String[] getSensorValueStrings() {
		// Puts a space before the unit, e.g. "T = 22.8 °C"; the indices match getSensorValues,
		// getSensorUnits and getSensorSymbols.
		String[] s = new String[sensorValues.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = sensorSymbols.get(i) + sensorValues.get(i) + " " + sensorUnits.get(i);
		}
		return s;
	}
	
	/**
	 * @return the sensor values as doubles. each entry like 22.8 
	 */
	public double[] getSensorValues() {
		double[] d = new double[sensorValues.size()];
		for (int i = 0; i < d.length; i++) {
			d[i] = sensorValues.get(i).doubleValue();
		}

		return d;
	}

	public String[] getSensorUnits() {
		// Returns a new array, so callers can change it without touching the stored list.
		String[] result = new String[sensorUnits.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = sensorUnits.get(i);
		}
		return result;
	}
	
	public String[] getSensorSymbols() {
		String[] result = new String[sensorSymbols.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = sensorSymbols.get(i);
		}
		return result;
	}
	
	/**
	 * Legacy objects return the 24-bit number in decimal; uid objects return whatever the uid
	 * reports.
	 */
	public String getSerialNumber() {
		if (uid == null) {
			return Integer.toString(serialNumber);
		}
		return uid.getSerialNumber();
	}

	/**
	 * -1 marks a legacy object; otherwise the uid's product group character is narrowed to a byte.
	 */
	public byte getProductGroup() {
		if (uid == null) {
			return -1;
		}
		return (byte) uid.getProductGroup();
	}
	
	public byte getProductCode() {
		if (uid == null) {
			return productCode;
		}
		return (byte) uid.getProductCode();
	}

	/**
	 * With a uid this returns the product version character as a byte, e.g. '0' becomes 48, not
	 * the legacy version code.
	 */
	public byte getVersionCode() {
		if (uid == null) {
			return versionCode;
		}
		return (byte) uid.getProductVersion();
	}
	
	/**
	 * Appends to all three lists together, which keeps their indices aligned; duplicates are
	 * simply appended.
	 */
	public void addSensorValue(String _symbol, double _value, String _unit) {
		sensorSymbols.add(_symbol);
		sensorValues.add(_value);
		sensorUnits.add(_unit);
	}
	
	/**
	 * 
	 * @return name of the TELID sensor
	 */
	public String getTELIDDescription() {
		
		if(uid == null){
			// Legacy names come from productCode, refined by versionCode, subVersion or
			// measurementType. Product code 0 yields an empty string, and unknown codes are shown
			// in hex.
			switch(productCode){
				case 0x00:
					return "";
				case 0x20:
				{
					if(versionCode == 0x03){
						return "TELID\u00AE 203 - I/O transponder";
					}
					// versionCode is a signed byte, so 0x80..0xFF also count as below 0x10 here.
					if(versionCode < 0x10){
						return "TELID\u00AE 211 - Temperature transponder";
					}
					return "TELID\u00AE 211.01 - Temperature transponder";
				}
				case 0x23:
					return "TELID\u00AE 231 - Humidity transponder";
				case 0x24:
				{
					if(versionCode == 0x31){
						return "TELID\u00AE 243 - Pressure transponder";
					}
					return "TELID\u00AE 241 - Pressure transponder";
				}
				case 0x25:
				{
					if(subVersion == 0x10){
						return "TELID\u00AE 251 - Version not supported";
					}
					// Same grouping as the shunt decoding: 1, 4 and 5 are voltage, 2 and 3 are
					// resistance.
					switch(measurementType) {
						case 1:
						case 4:
						case 5:
							return "TELID\u00AE 251 - Voltage transponder";
						case 2:
						case 3:
							return "TELID\u00AE 251 - Resistance transponder";
						default:
							return "TELID\u00AE 251 - Version not supported";
					}
				}
				case 0x27:
					return "TELID\u00AE 271 - Magnetic field transponder";
				case 0x28:
					switch(versionCode){
						case 0x10: return "TELID\u00AE 281.3Da - Not supported";
						case 0x11:
						case 0x12:
						case 0x13: return "TELID\u00AE 281.i - Inclination transponder";
						default : return "TELID\u00AE 281 - Version not supported";
					}		
				case 0x50:
				case 0x51:
					return "TELID\u00AE 343.02 - Pressure transponder";
				default:
					return "TELID\u00AE unknown - " + String.format("PC 0x%02X, VC 0x%02X", productCode, versionCode);
			}
		} 
        // Uid names come from the product group letter, then the product code letter, and for some
        // codes the product version; unmatched combinations return a text showing all three
        // characters.
        switch (uid.getProductGroup()) {
            case 'L':
                switch (uid.getProductCode()) {
                    case 'A':
                        return "TELID\u00AE 211.03 - Temperature transponder";
                    case 'B':
                        switch (uid.getProductVersion()) {
                            case '0':
                                return "TELID\u00AE 251.03 - Voltage transponder";
                            default:
                                return "TELID\u00AE.nfc not supported - " + String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
                        }
                    case 'C':
                        return "TELID\u00AE 235 - Humidity transponder";
                    case 'D':
                        return "TELID\u00AE 241.02 - Pressure transponder";
                    case 'F':
                        return "TELID\u00AE 231.02 - Humidity transponder";
                    default:
                        return "TELID\u00AE.nfc not supported - " + String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
                }
            case 'M':
                switch (uid.getProductCode()) {
                    case 'A':
                        return "TELID\u00AE 402 - I/O transponder";
                    case 'B':
                        return "TELID\u00AE 403 - I/O transponder";
                    case 'C':
                        return "TELID\u00AE 412 - Temperature transponder";
                    case 'D':
                        return "TELID\u00AE 412.HT - Temperature transponder";
                    case 'E':
                        return "TELID\u00AE 472.R1 - Proximity transponder";
                    case 'F':
                        return "TELID\u00AE 473.R1 - Proximity transponder";
                    case 'G':
                        return "TELID\u00AE 412.02r - I/O transponder";
                    case 'H':
                        return "TELID\u00AE 451 - Voltage transponder";
                    default:
                        return "TELID\u00AE.nfc not supported - " + String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
                }
            case 'O':
                switch (uid.getProductCode()) {
                    case 'B':
                        switch (uid.getProductVersion()) {
                            case '0':
                                return "TELID\u00AE 210.m-D14 - Temperature transponder";
                            case '1':
                                return "TELID\u00AE 210.m-D14sp - Temperature transponder";
                            case '2':
                                return "TELID\u00AE 210.m-D24 - Temperature transponder";
                            case '3':
                                return "TELID\u00AE 210.m-Q43 - Temperature transponder";
                            case '4':
                                return "TELID\u00AE 211.m-D14 - Temperature transponder";
                            default:
                                return "TELID\u00AE 200 not supported - " + String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
                        }
                    case 'F':
                        switch (uid.getProductVersion()) {
                            case '0':
                                return "TELID\u00AE 250.c - Force transponder";
                            default:
                                return "TELID\u00AE 200 not supported - " + String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
                        }
                    case 'J':
                        switch (uid.getProductVersion()) {
                            case '0':
                                return "TELID\u00AE 290.m-D14 - Humidity and Pressure transponder";
                            case '1':
                                return "TELID\u00AE 290.m-D14sp - Humidity and Pressure transponder";
                            case '2':
                                return "TELID\u00AE 290.m-D24 - Humidity and Pressure transponder";
                            case '3':
                                return "TELID\u00AE 290.m-Q43 - Humidity and Pressure transponder";
                            default:
                                return "TELID\u00AE 200 not supported - " + String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
                        }
                    default:
                        return "TELID\u00AE 200 not supported - " + String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
                }
            default:
                return "TELID\u00AE not supported - " + String.format("PG: %c, PC: %c, PV: %c", uid.getProductGroup(), uid.getProductCode(), uid.getProductVersion());
        }
    }

	@Override
	public String toString() {
		// Unlike getSensorValueStrings, no space separates value and unit here, so each line reads
		// like "T = 22.8°C".
		String str = "";
		
		str += this.getTELIDDescription() + "\n";
		str += "Serial Number: " + getSerialNumber() +".";
		
		str += "\n - Sensor values - \n";
		
		StringBuilder sb = new StringBuilder(str); 
		for(int i=0; i< sensorValues.size(); i++){
			sb.append("\t" + sensorSymbols.get(i) + sensorValues.get(i) + sensorUnits.get(i) +"\n");
		}
		
		return sb.toString();
	}

}
