/*
 * Decodes a calibration block of at least 14 bytes whose header is 0x04 0x00 into six
 * coefficients; shorter input or a different header throws.
 */
package de.renrator.TELID;

public class T241Calibration
    {
        public int C1;
        public int C2;
        public int C3;
        public int C4;
        public int C5;
        public int C6;


        public T241Calibration(byte[] _inData) throws Exception
          {
            if (_inData.length<14) { throw new Exception("Not enough calibration bytes"); }

            if (_inData[0]!=0x04) { throw new Exception("Error in calibration bytes"); }
            if (_inData[1]!=0x00) { throw new Exception("Error in calibration bytes"); }

            // Each coefficient is a big-endian unsigned 16-bit value built from a byte pair, in
            // the range 0–65535: bytes 0x12 0x34 give 0x1234 = 4660. Bytes past index 13 are
            // ignored.
            C1 = ( ((_inData[ 2]) & 0xFF) << 8) + (_inData[ 3] & 0xFF);
            C2 = ( ((_inData[ 4]) & 0xFF) << 8) + (_inData[ 5] & 0xFF);
            C3 = ( ((_inData[ 6]) & 0xFF) << 8) + (_inData[ 7] & 0xFF);
            C4 = ( ((_inData[ 8]) & 0xFF) << 8) + (_inData[ 9] & 0xFF);
            C5 = ( ((_inData[10]) & 0xFF) << 8) + (_inData[11] & 0xFF);
            C6 = ( ((_inData[12]) & 0xFF) << 8) + (_inData[13] & 0xFF);
          }

    } // END OF CLASS T241Calibration
