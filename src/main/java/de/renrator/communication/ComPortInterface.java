/*
 * Package-private contract for the Bluetooth, USB and BLE ports: connect and disconnect, DTR and
 * RTS line control, baud rate, and raw byte I/O. ComPortConnectedCallback reports a completed
 * connection.
 */
package de.renrator.communication;

import de.renrator.exceptions.MssException;

interface ComPortInterface {

    interface ComPortConnectedCallback {
        void connectCompleted();
    }

    void connect(String pairedDeviceName) throws MssException;
    void disconnect();

    // connection info
    boolean isConnecting();
    boolean isDTR();
    void setDTR();
    void clearDTR();
    boolean isRTS();
    void setRTS();
    void clearRTS();
    boolean isBtInterface();

    // configuration
    int getBaudrate();
    void setBaudrate(int _baudRate);

    // communication
    int getAvailableBytes();
    void clearBuffers();
    byte[] readBytes(int count);
    boolean writeBytes(byte[] buffer);
}
