/*
 * Developer diagnostics: two switches that both return false, and a set of devLog overloads that
 * turn exceptions, stack traces and byte buffers into text. Every resulting line ends up in
 * devLog(String). Byte dumps are written as space-separated two-digit uppercase hex. Sent data is
 * prefixed "-->> ", and received data is prefixed "<<-- " and followed by the elapsed
 * milliseconds. The exception, stack-trace and sent-bytes overloads ignore null input.
 */
package de.renrator;

import java.util.Arrays;

public class InternalDev
    {
        public static boolean isDevDebugEnabled()
          {
            return false;
          }

        public static boolean isDevDebugNoDataReceivedEnabled()
          {
            return false;
          }

        public static void devLog(String _newLine)
          {
            // Development logging is disabled
          }

        public static void devLog(Exception _exception)
          {
            if (_exception != null)
              {
                // Getting the class name is guarded so that a failure there still lets the message
                // and stack trace be logged; entries go out in the order class name, message,
                // stack trace.
                try
                  {
                    devLog(_exception.getClass().getName());
                  }
                catch (Exception e)
                  {
                  }

                devLog(_exception.getMessage());
                devLog(_exception.getStackTrace());
              }
          }

        public static void devLog(StackTraceElement[] _stackTrace)
          {
            if (_stackTrace != null)
              {
                devLog(Arrays.toString(_stackTrace));
              }
          }

        public static void devLogStacktrace()
          {
            try
              {
                devLog(Thread.currentThread().getStackTrace());
              }
            catch (Exception e)
              {
              }
          }

        public static void devLogSentBytes(byte[] _cmdBytes)
          {
            if (_cmdBytes != null)
              {
                final String PREFIX_SENT = "-->> ";
                final StringBuilder FULL_STR_BUILDER = new StringBuilder();
                final StringBuilder TMP_STR_BUILDER = new StringBuilder();

                for (byte b : _cmdBytes)
                  {
                    // Adding 0x100 forces three hex digits so that substring(1) yields a
                    // zero-padded pair: byte 0x0A gives 266, then "10a", then "0A"; byte -1 masks
                    // to 255, gives 511, then "1ff", then "FF".
                    TMP_STR_BUILDER.append(' ').append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1).toUpperCase());
                  }
                FULL_STR_BUILDER.append(PREFIX_SENT).append(TMP_STR_BUILDER);
                devLog(FULL_STR_BUILDER.toString());
              }
          }

        public static void devLogReceivedBytes(byte[] _buffer,int _bytesRead,long _startReceiveMillis)
          {
            if (_bytesRead>0)
              {
                final String PREFIX_RCVD = "<<-- ";
                final StringBuilder FULL_RCVD_BUILDER = new StringBuilder();
                final StringBuilder TMP_RCVD_BUILDER = new StringBuilder();

                // Only the first _bytesRead entries are dumped, so _buffer must hold at least that
                // many, and it must not be null when _bytesRead is positive.
                for (int i=0;i<_bytesRead;i++)
                  {
                    TMP_RCVD_BUILDER.append(' ').append(Integer.toString((_buffer[i] & 0xFF) + 0x100, 16).substring(1).toUpperCase());
                  }
                FULL_RCVD_BUILDER.append(PREFIX_RCVD).append(TMP_RCVD_BUILDER).append(" (").append(System.currentTimeMillis()-_startReceiveMillis).append("ms)");
                devLog(FULL_RCVD_BUILDER.toString());
              }
            else
              {
                // With zero or negative _bytesRead only the elapsed time is logged, and only when
                // the no-data switch returns true.
                if (isDevDebugNoDataReceivedEnabled())
                  {
                    devLog(new StringBuilder().append("<<-- ").append("(").append(System.currentTimeMillis()-_startReceiveMillis).append("ms)").toString());
                  }
              }
          }

    } // END OF CLASS InternalDev
