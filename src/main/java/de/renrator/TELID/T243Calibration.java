/*
 * Decodes a calibration block of at least 20 bytes with header 0x04 0x01 into a 16-bit Time
 * followed by four floats stored as Pmin, Pmax, Tmin and Tmax.
 */
package de.renrator.TELID;

import java.nio.ByteBuffer;

public class T243Calibration
    {

        public float Pmin;
        public float Pmax;
        public float Tmin;
        public float Tmax;
        public int Time;


        public T243Calibration(byte[] _inData) throws Exception
          {
            if (_inData.length<20) { throw new Exception("Not enough calibration bytes"); }

            if (_inData[0]!=0x04) { throw new Exception("Error in calibration bytes"); }
            if (_inData[1]!=0x01) { throw new Exception("Error in calibration bytes"); }

            // Time is big-endian unsigned from bytes 2–3. Bytes 4–19 are read as four big-endian
            // IEEE 754 floats, which is ByteBuffer's default order. Bytes past 19 are ignored.
            Time = ( ((_inData[2]) & 0xFF) << 8) + (_inData[3] & 0xFF);
            byte[] floatBytes = new byte[16];
            System.arraycopy(_inData,4,floatBytes,0,floatBytes.length);
            ByteBuffer fBB = ByteBuffer.wrap(floatBytes);
            Pmin = fBB.getFloat();
            Pmax = fBB.getFloat();
            Tmin = fBB.getFloat();
            Tmax = fBB.getFloat();
          }

    } // END OF CLASS T243Calibration
