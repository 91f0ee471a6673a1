package de.renrator.communication;

import com.fazecast.jSerialComm.SerialPort;

import de.renrator.InternalDev;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Serial-port link built on jSerialComm. ConnectThread opens the port. ConnectedThread owns the
 * streams and handles one request per sendSignal permit, handing replies back through response and
 * responseSignal.
 */
public class WINSER implements CommunicationInterface
{
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	
	private int timeout = 1000;
	private volatile boolean connected = false;
	private volatile boolean connecting = false;
	private volatile boolean disconnectRequested = false;
	private boolean protocolCheckDisabled = false;
	
	private final int portType;

	public WINSER(int _portType)
	{
		this.portType = _portType;
	}

	@Override
	public void connect(String _portId)
	{
		// Reset first; otherwise the new ConnectThread would see the old request and return
		// without opening.
		disconnectRequested = false;

		// Indicate connecting state
		connecting = true;

		// Cancel any thread attempting to make a connection
		if( connectThread != null ) connectThread = null;

		// Cancel any thread currently running a connection
		if( connectedThread != null )
		{
			// The previous port is closed before a new one is opened.
			connectedThread.closeStreams();
			connectedThread = null;
		}

		// Start the thread to connect with the given device
		connectThread = new ConnectThread(_portId);
		connectThread.start();
	}

	@Override
	public void disconnect()
	{
		// Set before closing, so the worker loop and a ConnectThread still running see it and
		// stop.
		disconnectRequested = true;

		// Cancel any thread currently running a connection
		if( connectedThread != null )
		{
			connectedThread.closeStreams();
			connectedThread = null;
		}

		// Cancel the thread that connects
		if( connectThread != null ) connectThread = null;

		connected = false;
	}

	@Override
	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public boolean isConnecting()
	{
		return connecting;
	}

	@Override
	public int getTimeout()
	{
		return timeout;
	}

	@Override
	public void setTimeout(int _timeout)
	{
		timeout = _timeout;
	}

	@Override
	public boolean isDTR()
	{
		return false;
	}

	@Override
	public void setDTR()
	{}

	@Override
	public void clearDTR()
	{}

	@Override
	public boolean isRTS()
	{
		return false;
	}

	@Override
	public void setRTS()
	{}

	@Override
	public void clearRTS()
	{}

	@Override
	public void setBaudrate(int _baudrate)
	{
		if (connectedThread != null)
		{
			connectedThread.setPortBaudrate(_baudrate);
		}

		// Also stored globally, because ConnectThread opens new ports at
		// GlobalParameters.mBaudrate.
		GlobalParameters.mBaudrate = _baudrate;
	}

	@Override
	public byte[] sendAndReceive(byte[] _cmdToSend, boolean _isBtDevice, boolean _isLegicProt, int _maxWaitTimeMs)
	{
		if( connected )
		{
			if( connectedThread != null )
				return connectedThread.sendCommand(_cmdToSend, _isBtDevice, _isLegicProt, _maxWaitTimeMs);
			else
				return null;
		}
		return null;
	}
	
	@Override
	public byte[] sendAndReceive(byte[] _cmdToSend, boolean _isBtDevice, boolean _isLegicProt)
	{
		if( connected )
		{
			if (connectedThread != null)
				return connectedThread.sendCommand(_cmdToSend, _isBtDevice, _isLegicProt, timeout);
			else
				return null;
		}
		return null;
	}
	
	@Override
	public void sendOnly(byte[] _cmdToSend, boolean _isBtDevice)
	{
		if (connected && connectedThread != null)
		{
			connectedThread.sendWithoutReply(_cmdToSend, _isBtDevice);
		}
	}
	
	@Override
	public byte[] receiveOnly(boolean _clearInBuffer)
	{
		if( connected )
		{
			if( connectedThread != null )
				return connectedThread.receiveData(timeout, _clearInBuffer);
			else
				return null;
		}
		return null;
	}
	
	@Override
	public void setDisableProtocolCheck(boolean _disableCheck)
	{
		protocolCheckDisabled = _disableCheck;
	}
	
	@Override
	public boolean isBtInterface()
	{
		// Port types 2 and 5 count as Bluetooth.
		return (portType == 2 || portType == 5) ?
			true : false;
	}




	// Aufbau Verbindung


	// ------

	private final class ConnectThread extends Thread
	{    	
		private String portName;

		ConnectThread(String _portName)
		{
			portName = _portName;
		}

		@Override
		public final void run()
		{
			if( disconnectRequested )
			{
				InternalDev.devLog("ConnectThread. Disconnecting: before Socket connect");
				return;
			}

			try
			{
				if( portName != null && portName.length() > 0 )
				{
					SerialPort mSerialPort = SerialPort.getCommPort(portName);
					// 8 data bits, 1 stop bit, no parity.
					mSerialPort.setComPortParameters(GlobalParameters.mBaudrate, 8, 1, 0);
					
					// open the port
					if( mSerialPort.openPort() )
					{	
						// Checked again after openPort, because disconnect may have been requested
						// while the port was opening. In that case the port is closed so it is not
						// left open with no owner.
						if( !disconnectRequested )
						{
							// Start the thread to manage the connection and perform transmissions
							connectedThread = new ConnectedThread(mSerialPort);
							connectedThread.start();
						}
						else
						{
							mSerialPort.closePort();
						}
					}
				}
			}
			catch(Exception e)
			{
				InternalDev.devLog(e);
			}

			// Cleared on every path, including failure. Connected is only set later by
			// ConnectedThread.run, so both flags can briefly read false after a successful open.
			connecting = false;
		}
	}

	// Nach Verbindung


	// ------

	private final class ConnectedThread extends Thread
	{
		private SerialPort commPort;
		private final InputStream inStream;
		private final OutputStream outStream;

		// Puffer
		private byte[] receiveBuffer = new byte[4096];

		// Datenaustausch
		private boolean clearInBuffer = true;
		private byte[] commandToSend;
		private boolean legicProtocol = false;
		private int maxWaitTimeMs;
		private boolean receiveOnlyMode = false;
		private boolean commandPending = false;
		private byte[] response;
		// Set by closeStreams, so this worker ends even when a new connect has already cleared
		// disconnectRequested.
		private volatile boolean closed = false;

		// Semaphoren
		private final Semaphore sendSignal = new Semaphore(0, true);
		private final Semaphore responseSignal = new Semaphore(0, true);

		ConnectedThread(SerialPort _socket)
		{
			// serial port
			commPort = null;

			// Get the input and output streams, using temp objects
			// because member streams are final
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try
			{
				tmpIn = _socket.getInputStream();
				tmpOut = _socket.getOutputStream();
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}

			// On failure commPort stays null and run returns at once, so connected is never set.
			if( tmpIn == null || tmpOut == null )
			{
				inStream = null;
				outStream = null;

				try
				{
					_socket.closePort();
				}
				catch(Exception e)
				{
					InternalDev.devLog(e);
				}
			}
			else
			{
				inStream = tmpIn;
				outStream = tmpOut;

				commPort = _socket;
			}
		}

		public final void setPortBaudrate(int _baudrate)
		{
			if (commPort != null)
			{
				try
				{
					commPort.setComPortParameters(_baudrate, 8, 1, SerialPort.NO_PARITY);
				}
				catch(Exception e)
				{
					InternalDev.devLog(e);
				}
			}
		}

		@Override
		public final void run()
		{
			int receivedBytes;
			int length;
			long startTime;
			String logString;

			if( inStream == null ) return;
			if( outStream == null ) return;

			connected = true;
			InternalDev.devLog("ConnectedThread. Thread running");

			// Keep listening to the InputStream while connected
			while( !disconnectRequested )
			{
				try
				{
					// Wait for the signal to get a command, sent by method sendCommand
					sendSignal.acquire();
					if( closed ) return;

					receivedBytes = 0;

					// Clear input buffer if neccesary
					if( clearInBuffer )
					{
						try
						{
							// Drains bytes left over from earlier traffic so they are not parsed
							// as this reply.
							while( inStream.available() > 0 )
							{
								inStream.read();
							}
						}
						catch(Exception e)
						{
							InternalDev.devLog(e);
						}
					}

					// Send command if there is one to send
					if( commandToSend != null && commandToSend.length > 0 )
					{
						if( InternalDev.isDevDebugEnabled())
						{
							logString = "";
							for( int i = 0; i< commandToSend.length; i++ )
							{
								// 256 plus the unsigned byte always gives three hex digits, and
								// the leading 1 is dropped, e.g. 0x0A becomes 266, "10a", then
								// "0A".
								logString += " " + Integer.toString(256 +(0x00ff & commandToSend[i] ), 16).substring(1).toUpperCase();
							}
							InternalDev.devLog("-->> " + logString);
						}

						outStream.write(commandToSend, 0, commandToSend.length);
					}

					if(commandPending)
					{
						// Initialize receiveBuffer with -1
						receiveBuffer[0] = (byte)-1;
						receiveBuffer[1] = (byte)-1;
						receiveBuffer[2] = (byte)-1;
						receiveBuffer[3] = (byte)-1;

						// Begin main loop
						startTime = System.currentTimeMillis();
						// The do-while runs at least once even when maxWaitTimeMs is 0. On timeout
						// it leaves without releasing responseSignal, so the caller's tryAcquire,
						// which waits the same time, returns with response still null.
						do
						{
							// Protokoll check deaktiviert
							if( protocolCheckDisabled )
							{
								while( inStream.available() > 0 && receivedBytes < receiveBuffer.length )
								{
									receiveBuffer[receivedBytes++] = (byte)inStream.read();
								}

								if( InternalDev.isDevDebugEnabled() && receivedBytes > 0 )
								{
									logString = "";
									for( int i = 0; i< receivedBytes; i++ )
									{
										logString += " " + Integer.toString(256 +(0x00ff & receiveBuffer[i] ), 16).substring(1).toUpperCase();
									}

									logString += " (" + (System.currentTimeMillis() - startTime) + "ms)";
									InternalDev.devLog("<<-- " + logString);
								}

								// With the protocol check off, parseFrame returns whatever has
								// arrived so far without checking it, once a command's reply has
								// begun.
								response = parseFrame(receiveBuffer, receivedBytes, legicProtocol, receiveOnlyMode);
								if( response != null )
								{
									// A decoded response has been received, release semaphore
									responseSignal.release();
									// Command complete, jump out of main loop
									break;
								}

								// Decoding unsuccessful, wait a tick for incoming data to arrive
								Thread.sleep(10);
							}
							else
							{
								// incomming port length info
								// Mindestlaenge
								if( receivedBytes < 4 )
								{
									// Wait for at least 4 bytes to arrive
									while( inStream.available() > 0 && receivedBytes <= 3 )
									{
										receiveBuffer[receivedBytes++] = (byte)inStream.read();
									}

									if( InternalDev.isDevDebugEnabled() && receivedBytes > 0)
									{
										logString = "";
										for( int i = 0; i< receivedBytes; i++ )
										{
											logString += " " + Integer.toString(256 +(0x00ff & receiveBuffer[i] ), 16).substring(1).toUpperCase();
										}

										logString += " (" + (System.currentTimeMillis() - startTime) + "ms)";
										InternalDev.devLog("<<-- " + logString);
									}

									// 4 bytes not received yet, only start over
									continue;
								}

								// Determine the length of the expected reply
								length = getRespExpLength(receiveBuffer,receivedBytes,legicProtocol);
								InternalDev.devLog("<<-- [Expected length " + length + "]");

								// Lengthinfo jetzt ermittelt
								// Keep receiving bytes until the expected length has been reached
								while( inStream.available() > 0 && receivedBytes != length && receivedBytes < receiveBuffer.length )
								{
									receiveBuffer[receivedBytes++] = (byte)inStream.read();
								}

								if( InternalDev.isDevDebugEnabled() && receivedBytes > 0)
								{
									logString = "";
									for( int i = 0; i< receivedBytes; i++ )
									{
										logString += " " + Integer.toString(256 +(0x00ff & receiveBuffer[i] ), 16).substring(1).toUpperCase();
									}

									logString += " (" + (System.currentTimeMillis() - startTime) + "ms)";
									InternalDev.devLog("<<-- " + logString);
								}

								// if we couldn't determine a length, stop this command
								if( length == -1 ) 
								{
									// Command complete, jump out of main loop
									break;
								}

								response = parseFrame(receiveBuffer, receivedBytes, legicProtocol, receiveOnlyMode);
								if( response != null )
								{
									// A decoded response has been received, release semaphore
									responseSignal.release();
									// Command complete, jump out of main loop
									break;
								}

								// Decoding unsuccessful, wait a tick for incoming data to arrive
								Thread.sleep(10);
							}
						}
						while( System.currentTimeMillis() - startTime < maxWaitTimeMs );
					}
					else
					{
						// sendWithoutReply waits for this, so its command is written before the
						// next request replaces it.
						responseSignal.release();
					}
				}
				catch( Exception e )
				{
					InternalDev.devLog(e);
				}
			}
			connected = false;

			InternalDev.devLog("ConnectedThread. COMPLETED");
		}

		// Byte auf Protokoll ueberpruefen und Datenteil extrahieren
		private byte[] parseFrame(byte[] _bytes, int _length, boolean _isLegicProt, boolean _isReceiveOnlyMode)
		{
			int totalLength;
			boolean checkSeqNr;
			byte[] data = null;

			// Wenn Protokollcheck deaktiviert, komplette Antwort zurückgeben
			if( protocolCheckDisabled )
			{
				// Nothing of a command's reply yet: keep waiting. A receive-only poll returns at once.
				if( _length == 0 && !_isReceiveOnlyMode ) return null;
				data = new byte[_length];
				System.arraycopy(_bytes, 0, data, 0, data.length);

				return data;
			}

			// Sequence number is only checked for frames with a leading sequence number
			checkSeqNr = false;

			// Mindestlaenge
			if( _length < 4 )
			{
				// Frame has to be at least 4 bytes long
				return null;
			}

			totalLength = 0;

			// The first byte selects the frame layout and must match the cases in
			// getRespExpLength.
			switch( _bytes[0] )
			{
			case 1:

				// 3000 protocol
				totalLength = (_bytes[2] & 0xff)+3+2;
				break;

			case 2:

				// v4 protocol
				totalLength =((_bytes[2] & 0xff) << 8 )+(_bytes[3] & 0xff)+4;
				break;

			default:
				if( _isLegicProt )
				{
					// Lesen ohne Protokollrahmen, z.B. Legic Leser
					totalLength =(_bytes[0] & 0xff)+1;
				}
				else
				{
					// Frame preceded by a sequence number
					totalLength =(_bytes[3] & 0xff)+4+2;
					checkSeqNr = true;
				}
				break;
			}

			if( totalLength == 0 )
			{
				// Frame length couldn't be determined, the frame format is probably not supported
				return null;
			}

			// Determine whether enough bytes have been received
			if( _length < totalLength )
			{
				return null;
			}

			// This expression goes through whenever the previous checks couldn't find anything wrong with the frame
			// Frame has already been verified, copy data to array
			if( checkSeqNr )
			{
				// Überprüfung ob Sequenznummer passt
				if( _isReceiveOnlyMode || _bytes[0] == RFIDFunctions_v4.mProtocol_v4.getSeqNum() )
				{
					// Sequence numbers match, create buffer for the frame without the sequence number
					data = new byte[totalLength-1];

					// Copy frame without the leading sequence number
					System.arraycopy(_bytes, 1, data, 0, data.length);
				}
			}
			else
			{
				// ohne Sequenznummerpruefen
				data = new byte[totalLength];
				System.arraycopy(_bytes, 0, data, 0, data.length);
			}

			// Protokoll check
			if( data != null )
			{
				// Ueberpruefe die Pruefsumme
				switch( data[0] )
				{
				case 1:

					// 3000 protocol
					if( !RFIDFunctions_3000.mProtocol_3000.checkCRC(data) )
					{
						return null;
					}
					break;

				case 2:

					// v4 protocol
					if( !RFIDFunctions_v4.mProtocol_v4.checkCRC(data) )
					{
						return null;
					}

					// Ueberpruefe die Sequenznummer
					if( !_isReceiveOnlyMode && data[1] != RFIDFunctions_v4.mProtocol_v4.getSeqNum() )
					{
						return null;
					}
					break;

				default:

					// No frame, probably a LEGIC frame
					if( !_isLegicProt )
					{
						return null;
					}
					break;
				}
			}

			return data;
		}

		// Methode um die Befehle Thread sicher senden zu können
		public final synchronized byte[] sendCommand(byte[] _cmdToSend, boolean _isBtDevice, boolean _isLegicProt, int _maxWaitTimeMs)
		{
			if( connected )
			{
				// Prepare the command to be sent
				commandToSend = _cmdToSend;

				if( _isBtDevice )
				{
					if( _cmdToSend[0] == 0x01 )
					{
						byte[] btCommand = new byte[_cmdToSend.length+1];

						// Erhoehe sowohl die Sequenznummer am lokalen Protokoll
						RFIDFunctions_v4.mProtocol_v4.incSeqNum() ;

						for( int i = 0; i<_cmdToSend.length; i++ )
						{
							btCommand[i] = _cmdToSend[i];
						}
						btCommand[_cmdToSend.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();

						commandToSend = btCommand;
					}
				}

				legicProtocol = _isLegicProt;
				maxWaitTimeMs = _maxWaitTimeMs;
				clearInBuffer = true;
				receiveOnlyMode = false;
				response = null;

				commandPending = true;

				// A permit left by a reply that came after an earlier caller stopped waiting would
				// end this wait at once.
				responseSignal.drainPermits();

				// Acknowledge pending command
				sendSignal.release();

				// Wait for response semaphore
				try
				{
					// Will return to the main loop once the response is discovered or waiting has timed out
					responseSignal.tryAcquire(_maxWaitTimeMs, TimeUnit.MILLISECONDS);
				}
				catch( Exception e )
				{
					InternalDev.devLog(e);
				}

				return response;
			}
			else
				return null;
		}

		// Senden eines Befehls ohne Warten auf Antwort Frame
		public final synchronized void sendWithoutReply(byte[] _cmdToSend, boolean _isBtDevice)
		{
			if( connected )
			{
				// Prepare the command to be sent
				commandToSend = _cmdToSend;
				if( _isBtDevice )
				{
					if( _cmdToSend[0] == 0x01 )
					{
						byte[] btCommand = new byte[_cmdToSend.length+1];

						// Erhoehe sowohl die Sequenznummer am lokalen Protokoll
						RFIDFunctions_v4.mProtocol_v4.incSeqNum() ;

						for( int i = 0; i<_cmdToSend.length; i++ )
						{
							btCommand[i] = _cmdToSend[i];
						}
						btCommand[_cmdToSend.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();

						commandToSend = btCommand;
					}
				}

				maxWaitTimeMs = 0;
				response = null;

				// With no pending command the worker only writes, then releases responseSignal.
				commandPending = false;

				responseSignal.drainPermits();

				// Signalisiere dem Thread Befehl abgesetzt
				sendSignal.release();

				// Wait until the command is written, so a following send cannot replace it
				try
				{
					responseSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS);
				}
				catch( Exception e )
				{
					InternalDev.devLog(e);
				}
			}
		}

		// Empfangen ohne Senden eines Befehls
		public final synchronized byte[] receiveData(int _maxWaitTimeMs, boolean _clearInputBuffer)
		{
			if( connected )
			{
				// Prepare the command to be sent
				commandToSend = null;
				maxWaitTimeMs = _maxWaitTimeMs;
				// Unlike sendCommand, the caller decides whether bytes already received are kept.
				clearInBuffer = _clearInputBuffer;
				receiveOnlyMode = true;
				response = null;

				commandPending = true;

				responseSignal.drainPermits();

				// Signalisiere dem Thread Befehl abgesetzt
				sendSignal.release();

				// Wait for response semaphore
				try
				{
					// Will return to the main loop once the response is discovered or waiting has timed out
					responseSignal.tryAcquire(_maxWaitTimeMs, TimeUnit.MILLISECONDS);
				}
				catch (Exception e)
				{
					InternalDev.devLog(e);
				}
			}
			else
			{
				return null;
			}

			return response;
		}

		public final void closeStreams()
		{
			// Each close has its own try so a failure cannot skip the port close. Null streams
			// from a failed constructor just log the exception.
			try
			{
				inStream.close();
				InternalDev.devLog("ConnectedThread. InStream closed without Exception");
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}

			try
			{
				outStream.close();
				InternalDev.devLog("ConnectedThread. OutStream closed without Exception");
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}

			try
			{
				commPort.closePort();
				InternalDev.devLog("ConnectedThread. StreamConnection closed without Exception");
			}
			catch(Exception e)
			{
				InternalDev.devLog(e);
			}

			// Wakes a worker that waits for the next command, so it sees closed and ends.
			closed = true;
			sendSignal.release();
		}

		// Ermittelt die erwartete Feldlänge je nachdem welche Protokoll verwendet wird
		private int getRespExpLength(byte[] _bytes, int _length, boolean _isLegicProt)
		{
			int totalLength;


			// Mindestlaenge
			// ------------------

			// No length without protocol check or below the minimum length
			if( protocolCheckDisabled || _length < 4 ) return -1;

			totalLength = -1;
			switch( _bytes[0] )
			{
			case 1:
				// 3000 protocol
				totalLength =(_bytes[2] & 0xff)+3+2;
				break;

			case 2:
				// v4 protocol
				totalLength =((_bytes[2] & 0xff) << 8 )+(_bytes[3] & 0xff)+4;
				break;

			default:
				if( _isLegicProt )
				{
					// Lesen ohne Protokollrahmen, z.B. Legic Leser
					totalLength =(_bytes[0] & 0xff)+1;
				}
				else
				{
					// Frame preceded by a sequence number
					if( _bytes[1] == 0x01 )
					{
						totalLength =(_bytes[3] & 0xff)+4+2;
					}
				}
				break;
			}

			return totalLength;
		}
	}

}
