/*
 * Maps sensor type identifiers of the form <number>Y to a SensorPhysicalSizes value and gives the
 * formula prefix for a few of those sizes. The number before the Y is compared against ascending
 * thresholds in steps of ten: below 10 is Temperature, 20–29 is AirPressure, and so on up to
 * 120–129 for Torque. The 10–19 band maps only 10 and 11. Identifiers not ending in Y, and numbers
 * outside the listed cases, stay UNKNOWN. getSymbol turns only temperature, relative humidity and
 * air pressure into a prefix such as "T = ".
 */
package de.renrator.TELID;

public class PhysicalSizesFunctions
    {

        /**
         * Parses the sensor type identifier and returns the according sensors physical size.
         *
         * @param _typeIdent
         *            The Identifier of the sensor.
         *
         * @return The physical size of the sensor.
         */
        protected static SensorPhysicalSizes ParseFromTypeIdentifier(String _typeIdent)
          {
            // UNKNOWN is the result for identifiers not ending in Y, for 12–19, and for 130 or
            // more.
            SensorPhysicalSizes retVal = SensorPhysicalSizes.UNKNOWN;

            if (_typeIdent.endsWith("Y"))
              {
                // The number is taken up to the first Y, so with the trailing-Y check "21Y" gives
                // "21". A bare "Y" or a non-digit prefix such as "AY" makes parseInt throw
                // NumberFormatException, and a null identifier throws NullPointerException at
                // endsWith.
                int posY = _typeIdent.indexOf('Y');
                String typeNumStr = _typeIdent.substring(0, posY);
                int typeNum = Integer.parseInt(typeNumStr);

                // Each else level checks the next threshold, so the first bound the number falls
                // below decides the result. For example, 25 fails <10 and <20 and matches <30 as
                // AirPressure, while 75 matches <80 as Acceleration. Any number below 10,
                // negatives included, is Temperature.
                if (typeNum < 10)
                  {
                    retVal = SensorPhysicalSizes.Temperature;
                  }
                else
                  {
                    if (typeNum < 20)
                      {
                        // Within 10–19 only 10 and 11 are known; the switch has no default, so
                        // 12–19 keep UNKNOWN.
                        switch(typeNum)
                        {
                          case 10:
                            retVal = SensorPhysicalSizes.RelativeHumidity;
                            break;
                          case 11:
                            retVal = SensorPhysicalSizes.WaterContent;
                            break;
                        }
                      }
                    else
                      {
                        if (typeNum < 30)
                          {
                            retVal = SensorPhysicalSizes.AirPressure;
                          }
                        else
                          {
                            if (typeNum < 40)
                              {
                                retVal = SensorPhysicalSizes.ElecVoltage;
                              }
                            else
                              {
                                if (typeNum < 50)
                                  {
                                    retVal = SensorPhysicalSizes.ElecCurrent;
                                  }
                                else
                                  {
                                    if (typeNum < 60)
                                      {
                                        retVal = SensorPhysicalSizes.ElecCharge;
                                      }
                                    else
                                      {
                                        if (typeNum < 70)
                                          {
                                            retVal = SensorPhysicalSizes.ElecResistance;
                                          }
                                        else
                                          {
                                            if (typeNum < 80)
                                              {
                                                retVal = SensorPhysicalSizes.Acceleration;
                                              }
                                            else
                                              {
                                                if (typeNum < 90)
                                                  {
                                                    retVal = SensorPhysicalSizes.Inclination;
                                                  }
                                                else
                                                {
                                                  if (typeNum < 100)
                                                  {
                                                    retVal = SensorPhysicalSizes.LightIntensity;
                                                  }
                                                  else
                                                  {
                                                    if (typeNum < 110)
                                                    {
                                                      retVal = SensorPhysicalSizes.UVindex;
                                                    }
                                                    else
                                                    {
                                                      if (typeNum < 120)
                                                      {
                                                        retVal = SensorPhysicalSizes.Force;
                                                      }
                                                      else
                                                      {
                                                        // Numbers of 130 and above pass every check and
                                                        // return UNKNOWN.
                                                        if (typeNum < 130)
                                                        {
                                                          retVal = SensorPhysicalSizes.Torque;
                                                        }
                                                      }
                                                    }
                                                  }
                                                }
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
            return retVal;
          }


        protected static String getSymbol(SensorPhysicalSizes _phSize)
          {
            // Sizes not listed in the switch get an empty prefix rather than an error, so the
            // result can always be prepended; a null argument throws NullPointerException at the
            // switch.
            String retString = "";
            switch (_phSize)
            {
              case Temperature:
                retString = "T = ";
                break;
              case RelativeHumidity:
                retString = "RH = ";
                break;
              case AirPressure:
                retString = "p = ";
                break;
            }
            return retString;
          }

    } // END OF CLASS PhysicalSizesFunctions
