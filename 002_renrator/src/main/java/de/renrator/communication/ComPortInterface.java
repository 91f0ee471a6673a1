/*
 * Contract for a serial-style port: connect and disconnect, DTR and RTS line control, baud rate,
 * and buffered reads and writes, plus a callback a port invokes once a connect completes.
 */
package de.renrator.communication;

import de.renrator.exceptions.MssException;

interface ComPortInterface {
    void connect(String _comPort) throws MssException;
    void disconnect();
    boolean isConnecting();
    boolean isDTR();
    void setDTR();
    void clearDTR();
    boolean isRTS();
    void setRTS();
    void clearRTS();
    int getBaudrate();
    void setBaudrate(int _baudRate);
    boolean isBtInterface();
    int getAvailable();

    void clearInBuffer();
    byte[] readInBuffer(int _bytesToRead, int _readTimeout);
    boolean writeOutBuffer(byte[] _bufferToWrite);

    interface ComPortCallback {
        void connectCompleted();
    }
}
