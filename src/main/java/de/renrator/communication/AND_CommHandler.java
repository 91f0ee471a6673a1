/*
 * Adapts one communication port to CommunicationInterface and ReaderConnectionState. The
 * constructor picks a Bluetooth, USB or BLE port by type code and hands it a callback. When the
 * port reports a completed connection, a ReaderThread is started on it, and all sends and receives
 * go through that thread. Requests run only while the connected flag, set via setReaderConnected,
 * is true and a thread exists; otherwise they return null or do nothing. disconnect raises the
 * disconnecting flag and cancels the thread, and connect waits until setDisconnecting clears that
 * flag. Line control and baud rate calls pass straight through to the port.
 */
package de.renrator.communication;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;

/**
 * AND_CommHandler implements the <code>CommunicationInterface</code> to
 * communicate with the reader.
 *
 */
public class AND_CommHandler implements ReaderConnectionState, CommunicationInterface
    {
        /** Communication port to the reader */
        private final ComPortInterface port;

        /** Thread handling the communication once the port is connected */
        private ReaderThread connectedThread;

        /**
         * Set to <code>true</code> if the connection to the reader
         * is established.
         */
        private volatile boolean connected = false;

        /**
         * Set to <code>true</code> as long the reader is
         * disconnecting.
         */
        private volatile boolean disconnecting = false;

        /**
         * Only stored and returned through the protocol-check accessors; nothing else in this
         * class reads it.
         */
        private boolean disableProtocolCheck = false;

        /** Timeout used when waiting for the answers of commands. */
        private int timeout = 1000; // standard timeout == 1 sec.

        /**
         * Field initializers run before the constructor body, so this bound method reference is
         * already set when it is passed to the port constructors.
         */
        private ComPortInterface.ComPortConnectedCallback connectCallback = this::startConnectedThread;

        /**
         * Runs when the port reports a completed connection. Each call creates and starts a fresh
         * ReaderThread and replaces the reference to any previous one, which is not cancelled
         * here.
         */
        private void startConnectedThread() 
          {
            connectedThread = new ReaderThread(port,this);
            connectedThread.start();              
          }

        /**
         * Instantiates a communication handler for a specific communication port type (BT, USB or BLE).
         *
         * @param _appContext
         *          Context of the caller.
         * @param _portType
         *          Communication port type that shall be used.
         */
        public AND_CommHandler(Context _appContext,int _portType)
          {
              // Type code 2 selects Bluetooth, 4 USB and 5 BLE, the same codes getPortType
              // returns. Any other code throws, so the final port field is always assigned once
              // construction succeeds. Only the USB port also receives this handler.
              switch (_portType)
            {
              case 2:
                port = new BluetoothComPort(_appContext,connectCallback);
                break;
    
              case 4:
                port = new UsbComPort(_appContext,this,connectCallback);
                break;
    
              case 5:
                port = new BleComPort(_appContext,connectCallback);
                break;
    
              default:
                throw new IllegalArgumentException("Port Type not supported");
            }       
          }

        /**
         *
         * @throws MssException
         */
        @Override
        public void connect(String deviceType) throws MssException
          {
            // Wait until disconnecting is finished
            while (this.disconnecting)
              {
                // Polling continues every 10 ms until disconnecting is cleared through
                // setDisconnecting; an interrupt is preserved and connect returns without connecting.
                try
                  {
                    Thread.sleep(10);
                  }
                catch (InterruptedException e)
                  {
                    Thread.currentThread().interrupt();
                    return;
                  }
              }

            // The call returns quietly when the reader is already connected or the port is
            // mid-connect, so the caller cannot tell from this method whether a connection attempt
            // was started.
            if (this.connected) {return;}
            if (port.isConnecting()) {return;}

            port.connect(deviceType);
              
          }

        @Override
        public void disconnect()
          {
            // With a running thread, the disconnecting flag is raised before cancelling it so that
            // a concurrent connect waits. The port is not touched here, and the flag stays set
            // until setDisconnecting(false) is called. Without a thread, for example while the
            // port is still connecting, the port is disconnected directly.
            if (this.connectedThread != null)
              {
                InternalDev.devLog("ConnectedThread != null");
                this.disconnecting = true;
                this.connectedThread.cancel(); // Stop the thread
                this.connectedThread = null;
              }
            else
              {
                port.disconnect();
              }
          }

        @Override
        public boolean isConnected()
          {
            return this.connected;
          }

        /**
         * Unlike isConnected, which reads this handler's flag, this asks the port.
         */
        @Override
        public boolean isConnecting()
          {
            return this.port.isConnecting();
          }

        @Override
        public int getTimeout()
          {
            return this.timeout;
          }

        /**
         * Any int is accepted. The value is the wait for the three-argument sendAndReceive and for
         * receiveOnly, and the lower bound for the variant with a maximum wait.
         */
        @Override
        public void setTimeout(int timeout)
          {
            this.timeout = timeout;
          }

        @Override
        public boolean isDTR()
          {
            return port.isDTR();
          }

        @Override
        public void setReaderConnected(boolean _readerConnected)
          {
            this.connected = _readerConnected;
          }

        @Override
        public void setDTR()
          {
            port.setDTR();
          }

        @Override
        public boolean getIsDisconnecting()
          {
            return this.disconnecting;
          }

        @Override
        public void clearDTR()
          {
            port.clearDTR();
          }

        @Override
        public boolean getIsReaderConnected()
          {
            return this.connected;
          }

        @Override
        public void setDisconnecting(boolean _disconnecting)
          {
            this.disconnecting = _disconnecting;
          }

        @Override
        public boolean isRTS()
          {
            return port.isRTS();
          }

        @Override
        public void setRTS()
          {
            port.setRTS();
          }

        @Override
        public void clearRTS()
          {
            port.clearRTS();
          }

        @Override
        public int getBaudrate()
          {
            return port.getBaudrate();
          }

        @Override
        public void setBaudrate(int _baudRate)
          {
            port.setBaudrate(_baudRate);
          }

        @Override
        public boolean getDisableProtocolCheck()
          {
            return this.disableProtocolCheck;
          }

        @Override
        public void setDisableProtocolCheck(boolean _disableCheck)
          {
            this.disableProtocolCheck = _disableCheck;
          }

        @Override
        public byte[] sendAndReceive(byte[] _cmdToSend,boolean _isBtDevice,boolean _isLegicProt,int _maxWaitTimeMs) throws CommunicationPortBusyException
          {
            int timeout2Use;
            byte[] data = null;

            if (this.connected)
              {
                // The thread field is read once into a local, so a concurrent disconnect setting
                // it to null cannot cause a NullPointerException between the check and the call.
                ReaderThread thread = this.connectedThread;
                if (thread != null)
                  {
                    // The larger of the caller's limit and the handler timeout is used, so the
                    // limit can only lengthen the wait. With a 1000 ms timeout, a 300 ms limit
                    // waits 1000 ms and a 2500 ms limit waits 2500 ms.
                    timeout2Use = Math.max(_maxWaitTimeMs,this.timeout);
                    data = thread.sendAndReceive(_cmdToSend, _isBtDevice, _isLegicProt, timeout2Use);
                  }
              }

            // Null is returned when not connected or when no thread exists; otherwise whatever the
            // thread returns is passed on.
            return data;
          }

        @Override
        public byte[] sendAndReceive(byte[] _cmdToSend,boolean _isBtDevice,boolean _isLegicProt) throws CommunicationPortBusyException
          {
            byte[] data = null;

            if (this.connected)
              {
                ReaderThread thread = this.connectedThread;
                if (thread != null)
                  {
                    data = thread.sendAndReceive(_cmdToSend, _isBtDevice, _isLegicProt, this.timeout);
                  }
              }

            return data;
          }

        @Override
        public void sendOnly(byte[] _cmdToSend,boolean _isBtDevice) throws CommunicationPortBusyException
          {
            if (this.connected)
              {
                ReaderThread thread = this.connectedThread;
                if (thread != null)
                  {
                    // When not connected, or when no thread exists, the command is dropped without
                    // any error.
                    thread.send(_cmdToSend, _isBtDevice);
                  }
              }
          }

        @Override
        public byte[] receiveOnly(boolean _clearInBuffer) throws CommunicationPortBusyException
          {
            byte[] data = null;

            if (this.connected)
              {
                ReaderThread thread = this.connectedThread;
                if (thread != null)
                  {
                    // Reads with the handler timeout; _clearInBuffer is passed on to the thread
                    // unchanged.
                    data = thread.receive(this.timeout, _clearInBuffer);
                  }
              }

            return data;
          }

        @Override
        public boolean isBtInterface()
          {
            return port.isBtInterface();
         }

      /**
       * Returns the type of the com-port (BT_SPP, USB or BLE)
       *
       * @return int
       *          the communication port type the AND_CommHandler
       *          uses, or -1 if it is unknown.
       */
        @Override
        public int getPortType()
          {
            // The comparison is by exact class, so a subclass of one of these ports would not
            // match and would yield -1.
            Class portClass = port.getClass();
            if (portClass == UsbComPort.class)
              {
                return 4;
              }
            else if (portClass == BleComPort.class)
              {
                return 5;
              }
            else if (portClass == BluetoothComPort.class)
              {
                return 2;
              }

            return -1;
          }

    } // end of class AND_CommHandler
