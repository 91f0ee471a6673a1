/*
 * Turns a unit into its display symbol, either from a Units value or directly from a sensor type
 * identifier such as "21Y". Both lookups use a switch and throw Exception("Unit not implemented")
 * for anything they do not list, so callers must handle a checked exception. The identifier lookup
 * covers fewer units than the enum one, and the same symbol can come from several entries.
 * Non-ASCII symbols are written as Unicode escapes.
 */
package de.renrator.TELID;

public class UnitStrings
    {

        /**
         * Returns the unit of the sensor specified via the according symbol string.
         *
         * @param _unit
         *          The Unit of the sensor.
         * @return String
         *          The Unit as string.
         */
        protected static String GetUnitString(Units _unit) throws Exception
          {
            // The returned symbol is not unique: RH_Percentage and WC_VWC both give "%", and Acc_g
            // and We_Grams both give "g", so a symbol cannot be mapped back to one unit. A null
            // _unit throws NullPointerException at the switch.
            String retString = "";
            switch (_unit)
            {
              case Temp_GradCelsius:
                // U+00B0 is the degree sign; the same escape alone is used for inclination
                // degrees.
                retString = "\u00B0C";
                break;
              case Temp_GradFahrenheit:
                retString = "\u00B0F";
                break;
              case Temp_GradRankine:
                retString = "\u00B0R";
                break;
              case Temp_Kelvin:
                retString = "K";
                break;
              case RH_Percentage:
                retString = "%";
                break;
              case WC_VWC:
                retString = "%";
                break;
              case AP_bar:
                retString = "bar";
                break;
              case AP_mbar:
                retString = "mbar";
                break;
              case AP_psi:
                retString = "psi";
                break;
              case AP_MPa:
                retString = "MPa";
                break;
              case AP_kPa:
                retString = "kPa";
                break;
              case AP_hPa:
                retString = "hPa";
                break;
              case AP_Pa:
                retString = "Pa";
                break;
              case AP_atm:
                retString = "atm";
                break;
              case AP_mmHg:
                retString = "mmHg";
                break;
              case EV_Volts:
                retString = "V";
                break;
              case EV_mVolts:
                retString = "mV";
                break;
              case EV_microVolts:
                // U+00B5 is the micro sign, also used here for microamperes and micrograms.
                retString = "\u00B5V";
                break;
              case EV_nV:
                retString = "nV";
                break;
              case EC_Amp:
                retString = "A";
                break;
              case EC_mA:
                retString = "mA";
                break;
              case EC_microA:
                retString = "\u00B5A";
                break;
              case ECh_Q:
                retString = "Q";
                break;
              case ER_Ohm:
                retString = "\u2126";  //Ohm
                break;
              case ER_kOhm:
                // The kilo and mega variants put k and M in front of the same U+2126 ohm sign.
                retString = "k\u2126";
                break;
              case ER_MOhm:
                retString = "M\u2126";
                break;
              case Acc_g:
                retString = "g";
                break;
              case Acc_mg:
                retString = "mg";
                break;
              case Acc_microg:
                retString = "\u00B5g";
                break;
              case Inc_Grad:
                retString = "\u00B0";
                break;
              case Inc_Min:
                // Minutes and seconds of angle use U+2032 (prime) and U+2033 (double prime).
                retString = "\u2032";
                break;
              case Inc_Sec:
                retString = "\u2033";
                break;
              case LI_lux:
                retString = "lux";
                break;
              case LI_klux:
                retString = "klux";
                break;
              case UV_UVI:
                // The UV index has no unit, so an empty string is returned; this is a normal
                // result, unlike the exception thrown for unlisted units.
                retString = "";
                break;
              case F_Newton:
                retString = "N";
                break;
              case F_kNewton:
                retString = "kN";
                break;
              case To_Nm:
                retString = "Nm";
                break;
              case To_kNm:
                retString = "kNm";
                break;
              case We_Grams:
                retString = "g";
                break;
              // Any enum constant not listed above lands here, so a constant added to Units
              // without a matching case makes this method throw for it.
              default:
                throw new Exception("Unit not implemented");
            }
            return retString;
          }

        protected static String GetUnitString(String _typeIdent) throws Exception
          {
            // Identifiers must match exactly and case-sensitively: "21Y" gives "mbar", but "021Y"
            // or "21y" throws. Unlike ParseFromTypeIdentifier, which accepts any number in a band,
            // only the listed identifiers are known here; for example, "27Y" is AirPressure there
            // but throws here. A null identifier throws NullPointerException.
            String retString = "";
            switch (_typeIdent)
            {
              case "1Y":
                retString = "\u00B0C";
                break;
              case "2Y":
                retString = "\u00B0F";
                break;
              // 10Y and 11Y both map to "%", matching the RH_Percentage and WC_VWC entries of the
              // enum lookup.
              case "10Y":
                retString = "%";
                break;
              case "11Y":
                retString = "%";
                break;
              case "20Y":
                retString = "bar";
                break;
              case "21Y":
                retString = "mbar";
                break;
              case "22Y":
                retString = "psi";
                break;
              case "23Y":
                retString = "MPa";
                break;
              case "24Y":
                retString = "kPa";
                break;
              case "25Y":
                retString = "hPa";
                break;
              case "26Y":
                retString = "Pa";
                break;
              case "30Y":
                retString = "V";
                break;
              case "31Y":
                retString = "mV";
                break;
              case "32Y":
                retString = "\u00B5V";
                break;
              case "33Y":
                retString = "nV";
                break;
              case "40Y":
                retString = "A";
                break;
              case "41Y":
                retString = "mA";
                break;
              case "42Y":
                retString = "\u00B5A";
                break;
              case "50Y":
                retString = "Q";
                break;
              case "60Y":
                retString = "\u2126";
                break;
              case "61Y":
                retString = "k\u2126";
                break;
              case "62Y":
                retString = "M\u2126";
                break;
              case "70Y":
                retString = "g";
                break;
              case "71Y":
                retString = "mg";
                break;
              case "72Y":
                retString = "\u00B5g";
                break;
              case "80Y":
                retString = "\u00B0";
                break;
              case "81Y":
                retString = "\u2032";
                break;
              case "82Y":
                retString = "\u2033";
                break;
              case "90Y":
                retString = "lux";
                break;
              case "91Y":
                retString = "klux";
                break;
              // 100Y falls in the UV index band of ParseFromTypeIdentifier and returns an empty
              // string rather than throwing.
              case "100Y":
                retString = "";
                break;
              case "110Y":
                retString = "N";
                break;
              case "111Y":
                retString = "kN";
                break;
              case "120Y":
                retString = "Nm";
                break;
              case "121Y":
                retString = "kNm";
                break;
              // Temp_GradRankine, Temp_Kelvin, AP_atm, AP_mmHg and We_Grams have no identifier
              // here and are reachable only through the enum lookup.
              default:
                throw new Exception("Unit not implemented");
            }
            return retString;
          }

    } // END OF CLASS UnitStrings
