/*
 * Wraps one port implementation, chosen by a numeric port type, behind the app-facing
 * communication interface. A connect is handed to the port. When the port reports completion
 * through the callback, a ConnectedThread is started over that port. Send and receive calls go
 * through that thread and only run while readerConnected is true. The readerConnected and
 * disconnecting flags are changed from outside through their setters, while line control and baud
 * rate calls are forwarded straight to the port.
 */
package de.renrator.communication;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;

/*******************************************************************************
 * Communication handler that forwards calls to the port selected by port type.
 *******************************************************************************/
public class AND_CommHandler implements CommHandlerBase, CommunicationInterface {

    /**
     * Fixed at construction; every line-control, baud rate and connect-state call is forwarded to
     * this port.
     */
    private final ComPortInterface port;

    /**
     * Null until the port reports a completed connect, and set back to null by disconnect; data
     * calls return null or do nothing while it is null.
     */
    private ConnectedThread connectedThread;
    /**
     * Gates all send and receive calls and is changed only through setReaderConnected; volatile so
     * a write from another thread is seen by the next call here.
     */
    private volatile boolean readerConnected = false;
    /**
     * Set true by disconnect when a ConnectedThread exists and cleared only through
     * setDisconnecting; connect waits while it is true.
     */
    private volatile boolean disconnecting = false;
    private boolean disableProtocolCheck = false;
    /**
     * Default wait in milliseconds for receiveOnly and the three-argument sendAndReceive, and the
     * lower bound for the four-argument sendAndReceive.
     */
    private int timeout = 1000;

    private void startConnectedThread(){
        connectedThread = new ConnectedThread(port, this);
        connectedThread.start();
    }

    /**
     * Field initializers run before the constructor body, so this callback is already non-null
     * when it is passed to the port below.
     */
    private ComPortInterface.ComPortCallback callback = new ComPortInterface.ComPortCallback() {
        @Override
        public void connectCompleted() {
            startConnectedThread();
        }
    };

    public AND_CommHandler(Context _appContext, int _portType) {

        // Types 2, 4, 5 and 6 select a port; getPortType maps the chosen class back to the same
        // number, and any other value throws.
        switch (_portType) {
            case 2:
                port = new ComPort_BtAuto(_appContext, callback);
                break;
            case 4:
                port = new ComPortBleHandler(_appContext, this, callback);
                break;
            case 5:
                port = new ComPortBtPro(_appContext, callback);
                break;
            case 6:
                port = new ComPortBtGeneric(_appContext, callback);
                break;
            default:
                throw new IllegalArgumentException("Port Type not supported");
        }
    }

    /**
     * Connect the reader.
     * Waits for a running disconnect to finish first (at most MAX_WAIT_DISCONNECTING ms).
     * @param deviceType - the Device Type name or address passed to the port
     */
    @Override
    public void connect(String deviceType) throws MssException {
        // Polls every 10 ms while a disconnect is running, ignoring interrupts, and throws once
        // MAX_WAIT_DISCONNECTING ms (10000) have passed without disconnecting being cleared.
        long startConnTime = System.currentTimeMillis();
        while (disconnecting) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ignored) {
            }
            if ((System.currentTimeMillis() - startConnTime) > GlobalCommParameters.MAX_WAIT_DISCONNECTING)
                throw new MssException("Something went wrong on disconnect");
        }

        // An existing connection or a connect already in progress makes this call a no-op, so
        // repeated connects do not restart the port.
        if (readerConnected)
            return;

        if(port.isConnecting())
            return;
        port.connect(deviceType);
    }

    /**
     * Disconnect the reader
     * stops the connected thread if running, otherwise disconnects the port directly
     */
    @Override
    public void disconnect() {
        // With a running ConnectedThread, the thread is cancelled and the port is not disconnected
        // here; without one, the port is disconnected directly.
        boolean isDisconnecting = false;
        if (connectedThread != null) {
            InternalDev.devLog("ConnectedThread != null");
            // Set before cancelling so a connect arriving meanwhile waits in its polling loop.
            disconnecting = true;
            connectedThread.cancel();
            connectedThread = null;
            isDisconnecting = true;
        }
        if (!isDisconnecting) {
            port.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return readerConnected;
    }

    @Override
    public boolean isConnecting() {
        return port.isConnecting();
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public boolean isDTR() {
        return port.isDTR();
    }

    @Override
    public void setReaderConnected(boolean _readerConnected) {
        this.readerConnected = _readerConnected;
    }

    @Override
    public void setDTR() {
        port.setDTR();
    }

    @Override
    public boolean getIsDisconnecting() {
        return disconnecting;
    }

    @Override
    public void clearDTR() {
        port.clearDTR();
    }

    @Override
    public boolean getIsReaderConnected() {
        return readerConnected;
    }

    @Override
    public void setDisconnecting(boolean _disconnecting) {
        this.disconnecting = _disconnecting;
    }

    @Override
    public boolean getDisableProtocolCheck() {
        return disableProtocolCheck;
    }

    @Override
    public boolean isRTS() {
        return port.isRTS();
    }

    @Override
    public void setRTS() {
        port.setRTS();
    }

    @Override
    public void clearRTS() {
        port.clearRTS();
    }

    @Override
    public int getBaudrate() {
        return port.getBaudrate();
    }

    @Override
    public void setBaudrate(int _baudRate) {
        port.setBaudrate(_baudRate);
    }

    @Override
    public void setDisableProtocolCheck(boolean _disableCheck) {
        disableProtocolCheck = _disableCheck;
    }

    @Override
    public byte[] sendAndReceive(byte[] _cmdToSend, boolean _isBtDevice, boolean _isLegicProt, int _maxWaitTimeMs) throws CommunicationPortBusyException {
        // Waits at least the handler timeout: with a timeout of 1000 and _maxWaitTimeMs of 300,
        // the thread gets 1000; with 2500 it gets 2500.
        if (readerConnected)
            return connectedThread != null ? connectedThread.sendAndReceive(_cmdToSend, _isBtDevice, _isLegicProt, Math.max(_maxWaitTimeMs, timeout)) : null;
        else
            return null;
    }

    @Override
    public byte[] sendAndReceive(byte[] _cmdToSend, boolean _isBtDevice, boolean _isLegicProt) throws CommunicationPortBusyException {
        if (readerConnected)
            return connectedThread != null ? connectedThread.sendAndReceive(_cmdToSend, _isBtDevice, _isLegicProt, timeout) : null;
        else
            return null;
    }

    @Override
    public void sendOnly(byte[] _cmdToSend, boolean _isBtDevice) throws CommunicationPortBusyException {
        // When not connected the command is dropped without an error.
        if (readerConnected && connectedThread != null) {
            connectedThread.sendOnly(_cmdToSend, _isBtDevice);
        }
    }

    @Override
    public byte[] receiveOnly(boolean _clearInBuffer) throws CommunicationPortBusyException {
        if (readerConnected) {
            return connectedThread != null ? connectedThread.receiveOnly(timeout, _clearInBuffer) : null;
        } else
            return null;
    }

    @Override
    public boolean isBtInterface() {
        return port.isBtInterface();
    }

    @Override
    public int getPortType() {
        // Compares the exact runtime class, so a subclass of any of these ports yields -1.
        Class<?> type = port.getClass();

        if(type == ComPortBleHandler.class)
            return 4;
        if(type == ComPortBtPro.class)
            return 5;
        if(type == ComPortBtGeneric.class)
            return 6;
        if(type == ComPort_BtAuto.class)
            return 2;

        return -1;
    }
}
