/*
 * Drives a firmware update of a connected reader through a CommunicationInterface, using two
 * background threads. initialize opens the port and starts ReaderDetector. The detector waits
 * while the port is connecting, reads the reader's identity and hardware info in up to ten
 * attempts, stores it in readerInfo and calls startUpdater. startUpdater creates a single
 * FirmwareUpdater, which checks compatibility, stops a running script, enables update mode,
 * erases, writes and verifies flash page by page, writes the page at address 0, then finishes the
 * update and re-identifies the reader. Both threads report through the shared FwUpdateCallback,
 * and terminate cancels both threads by flag and disconnects the port.
 */
package de.renrator.service_control;

import de.renrator.InternalDev;
import de.renrator.communication.WINSER;
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.functions.subfunctions.Service_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.FwUpdateInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;

import java.util.Arrays;
import java.util.Calendar;

//##############################################################################
public class FwUpdateControl 
{ 
	/**
	 * Shared by the controller, the detector and the updater thread. Built in the constructor,
	 * connected by initialize, and disconnected by terminate and on some of the updater's exit
	 * paths.
	 */
	private final CommunicationInterface communication;
	/**
	 * Passed to connect on every initialize call, so the controller can be re-initialized on the
	 * same port.
	 */
	private final String portName;
	// ------------------------------------------------------------------------
	private final FwUpdateInfo updateInfo;
	/**
	 * May be null, and every call site checks for that first. It is invoked on the detector and
	 * updater threads, not the caller's. Exceptions it throws are logged in the detector and
	 * ignored in FirmwareUpdater.report.
	 */
	private final FwUpdateCallback callback;
	// ------------------------------------------------------------------------
	private ReaderDetector detector = null;
	/**
	 * Non-null once an update has been started. startUpdater refuses to build a second one until
	 * terminate resets it to null.
	 */
	private FirmwareUpdater updater = null;
	// ------------------------------------------------------------------------
	private ReaderIDInfo readerInfo;
	
	//==========================================================================
	/**
	 * FwUpdateControl constructor
	 */ 
	public FwUpdateControl(FwUpdateInfo _fwUpdateInfo, FwUpdateCallback _callback, int _portType, String _portName) 
	{
		// The name is also written into a static global, so the most recently constructed
		// controller's port name is the one held there.
		GlobalParameters.mPortName = _portName;				
		portName = _portName;
		updateInfo = _fwUpdateInfo;
		callback = _callback;	
		
		// No connection is made here; initialize calls connect.
		communication =  new WINSER(_portType);
	}
		
	//==========================================================================
	public boolean isConnected()
	{
		return communication.isConnected();
	}
	
	//==========================================================================
	public boolean isConnecting()
	{
		return communication.isConnecting();
	}
	
	// ***********************************************************************
	//==========================================================================
	public void initialize() throws MssException
	{
		// Setup and start the port
        communication.connect(portName);
        
        // Create a thread that waits for the port and identifies the connected reader
        final FwUpdateControl that = this;
        {
        	// stop the old instance of the detector (if any)
            if (that.detector != null) 
            {
            	// cancel only clears the old thread's running flag and does not wait for it, so
            	// that thread stops at its next loop check.
            	that.detector.cancel();
            	that.detector = null;
            }
            // create a new detector
            that.detector = new ReaderDetector(communication);
            // The detector runs asynchronously. Its outcome reaches the caller only through the
            // callback and through readerInfo.
            that.detector.start();
		}
	}
	
	// #######################################################################
	//==========================================================================
	/**
	 * FwUpdateControl destructor
	 */ 
	public void terminate()
	{
		// Stop detector thread
		if(detector != null)
		{
			// The detector reference is kept after cancelling; the next initialize cancels and
			// replaces it.
			detector.cancel();
		}
		
		if(updater != null)
		{
			updater.cancel();			
		}	
		
		// Clearing the reference lets a later startUpdater build a fresh updater. The cancelled
		// thread itself ends at its next cancellation check.
		updater = null;
		
        // close the port
        communication.disconnect();
	}
	
	// #######################################################################
	//==========================================================================
	/**
	 * Starts the firmware updater once the reader has been found.
	 */ 
	private void startUpdater()
	{
		// We are connected and ready to update
		if(!communication.isConnected()) 		
			throw new IllegalStateException("Communication port is closed");    	
		if(readerInfo == null)		
			throw new IllegalStateException("Reader must be found first");   	

		// create a new firmware updater
		if(updater == null)
		{
			updater = new FirmwareUpdater(communication, updateInfo, readerInfo, callback);
			updater.start();
		}
		else
		{
			// One update per controller until terminate clears updater. Called from the detector,
			// this exception is caught there and logged.
			throw new IllegalStateException("Process already started!");
		}
	}
		
	// #######################################################################
	//==========================================================================
	/**
	 * Connection recognition thread.
	 */ 
	@SuppressWarnings("synthetic-access")
	private final class ReaderDetector extends Thread 
    {
		/**
		 * Written by cancel from another thread; volatile so the loops in run see the change.
		 */
		private volatile boolean running = true;
        private final CommunicationInterface communication;
        //----------------------------------------------------------------------
        private FwUpdateControl control;
       
		/**
		 * Keeps the enclosing controller so run can reach its callback, set readerInfo and call
		 * startUpdater.
		 */
		ReaderDetector( CommunicationInterface port ) 
        {
           control = FwUpdateControl.this;
           communication = port;
        }
        
        // ==================================================================
        /** 
         * Finds a reader and starts the updater thread.
         */         
        public final void run() 
        {
        	int timeout;
        	
        	// ---- Wait for an open port --------------------------------------         			
        	while(running)
        	{
        		// Polls every 200 ms while the port reports it is still connecting. There is no
        		// time limit, so only a finished connect attempt or cancel ends this wait.
        		if(communication.isConnecting())
    			{    				
        			try 
        			{
    					Thread.sleep(200);
    				} 
        			catch (Exception e) 
    				{
    					InternalDev.devLog(e);
    				}
    				continue;    				
    			}
        		else
        		{
        			try 
        			{
        				// PortOpened is sent only if the attempt ended connected. A failed attempt
        				// still breaks out here and is reported as ERROR below.
        				if(control.callback != null && communication.isConnected())
        				{
        					control.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.PortOpened, 1.0));
        				}       				        				
        			} 
        			catch (Exception e) 
        			{
        				InternalDev.devLog(e);
        			}
        			break;
        		}
        	}

        	// Allow cancellation without causing an error
        	if(!running)
        	{
    			try 
    			{
    				if(control.callback != null)
    				{
    					control.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
    				}       				        				
    			} 
    			catch (Exception e) 
    			{
    				InternalDev.devLog(e);
    			}
    			return;
        	}
        	// ---- Port not connected -----------------------------------------
    		if(!communication.isConnected())
        	{
    			try 
    			{
    				if(control.callback != null)
    				{
    					control.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
    				}       				        				
    			} 
    			catch (Exception e) 
    			{
    				InternalDev.devLog(e);
    			}
    			return;
        	}

    		// ---- Identify the reader ---------------------------------------- 
    		timeout = 1;
    		
    		while(running)
        	{
    			// timeout counts identification attempts starting at 1, so the eleventh pass
    			// reports ERROR. At most ten reads are tried, and each failed one is followed by a
    			// 500 ms pause and a CheckingReader report.
    			if(timeout > 10)
    			{
					try 
					{
						if(control.callback != null)
	        			{
	        				control.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
	        			}       				        				
					} 
					catch (Exception e) 
					{
						InternalDev.devLog(e);
					}
				    return;	 
    			}
    			
    			try 
    			{
    				ReaderIDInfo info = null;
    				// readReaderInfo turns any failure into null, so a null here counts as one
    				// failed attempt.
    				info = readReaderInfo();
    				if(info != null)
    				{
    					control.readerInfo = info;
    					try 
    					{
    						if(control.callback != null)
    						{
    							// Detector reports go straight to the callback, without the
    							// percentage filter that FirmwareUpdater.report applies.
    							control.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ReaderFound,2.0,control.readerInfo, control.readerInfo.getReaderID() + " - HW: " + control.readerInfo.getHwInfo() + " - FW: " + control.readerInfo.getFwInfo() ));
    						}       				        				
    					} 
    					catch (Exception e) 
    					{
    						InternalDev.devLog(e);
    					} 
    					
    					// ---- Proceed --------------------------------------------
    					control.startUpdater();
    					return;
    				}
    				Thread.sleep(500);        			
    			} 
    			catch (Exception e) 
    			{
    				InternalDev.devLog(e);
    			}
        		
        		// Retry to read the reader info
    			try 
    			{
    				if(control.callback != null)
    				{
    					// Sent after every failed attempt, including the last one before ERROR.
    					control.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingReader, 1.0));
    				}       				        				
    			} 
    			catch (Exception e) 
    			{
    				InternalDev.devLog(e);
    			}
    			
    			++timeout;
        	}        		
        	
        	// Allow cancellation without causing an error
			try 
			{
				if(control.callback != null)
				{
					// Reached only when running was cleared during identification, because every
					// other exit from the loop returns.
					control.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
				}       				        				
			} 
			catch (Exception e) 
			{
				InternalDev.devLog(e);
			}
        }
        
		// ------------------------------------------------------------------
        /**
         * Stops the detector.
         */ 
        final void cancel() { this.running = false; }
                
		// ------------------------------------------------------------------
        /**
         * Tries to read the reader information including hardware information.
         * 
         * @return reader information or null
         */ 
        private ReaderIDInfo readReaderInfo() 
        {
            // Both the identity and the hardware read must succeed. Any exception from either is
            // logged and yields null.
            try 
            {
                ReaderIDInfo readerInformation = Reader_v4.getReaderInformation(communication);
                readerInformation.setHwInfo(Reader_v4.getHardwareInformation(communication));
                return readerInformation;
            } 
            catch (Exception e) 
            {
            	InternalDev.devLog(e);
            	return null;
            }
        }
    }
	
	// #######################################################################
    /**
     * Internal class update process
     */ 
	private static final class FirmwareUpdater extends Thread 
	{
		private final CommunicationInterface communication;		
		private final FwUpdateInfo updateInfo;
		private final ReaderIDInfo readerInfo;
		private final FwUpdateCallback callback;
		// ------------------------------------------------------------------
		private volatile boolean cancelRequested = false;

		// ==================================================================
		/**
		 * Firmware update thread constructor
		 */
		@SuppressWarnings("synthetic-access")
		public FirmwareUpdater(CommunicationInterface communication, FwUpdateInfo _fwUpdateInfo, ReaderIDInfo _readerInfo, FwUpdateCallback _callback)
		{
			this.communication = communication;
			this.updateInfo = _fwUpdateInfo;
			this.readerInfo = _readerInfo;
			this.callback = _callback;
			
		}

		// ***********************************************************************

        // ==================================================================
        /** 
         * Tries to enable flashing, pages, and writes firmware.
         */         
		public final void run() 
		{
			// Reused by each retry loop below and reset to its budget before each one.
			int cRetries;
			// ---- Check compatibility ----------------------------------------
			if(!updateInfo.checkCompatibilityWith(readerInfo))
			{
				// Incompatible
				this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR_ReaderNotCompatible, 100.0,null,"Reader not compatible"));
				return;  		
			}			

			// Building FirmwareImage next calls the callback itself with 4 and 5, bypassing
			// report's filter. That call is outside the try block, so an exception from it ends
			// the thread without a further report.
			this.report(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 3.0));

			// ---- Pre-process firmware ---------------------------------------
			final FirmwareImage firmware = new FirmwareImage(updateInfo.getFwBytes(),callback);
			
			// Any exception in this block skips to the shared cancel-or-error tail after it.
			// Several steps also fall through to that tail when a check returns false.
			try
			{
				// ---- Check script -----------------------------------------------
				if((Reader_v4.readEEPROM(this.communication, (byte)0, 30) & 1) != 0) // If script is running, stop it
				{
					// Stop script
					cRetries = 5;
					// Up to five stopScript attempts, with an exception counting as a failure.
					// Success on attempt k leaves cRetries at 6 - k, so the check after the loop
					// sees 0 only when all five failed.
					while(true)
					{
						if(cRetries <= 0)
						{
							break;
						}
						
						// Cancellation requested
						if(this.cancelRequested)
						{
							this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
							return;
						}
						
						try 
						{
							if(Reader_v4.stopScript(this.communication))
							{
								break;
							}												
						}
						catch(Exception e) 
						{
							InternalDev.devLog(e);
						}
						
						// Iterate
						--cRetries;
					}
					
					if(cRetries <= 0)
					{
						// Error
						this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
						return;
					}

					this.report(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 6.0));
				}			

				// ---- Enable update mode -----------------------------------------
				cRetries = 5;
				// Same pattern as the script stop: five attempts, with an exception counting as a
				// failure.
				while (true) 
				{
					if (cRetries <= 0) 
					{
						break;
					}
					
					// Cancellation requested
					if(this.cancelRequested)
					{
						this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}

					try 
					{
						if (Service_3000.enable(this.communication)) 
						{
							break;
						}
					} 
					catch (Exception e) 
					{
						InternalDev.devLog(e);
					}

					// Iterate
					--cRetries;
				}

				if (cRetries <= 0) 
				{
					// Error
					this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
					return;
				}

				this.report(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 10.0));

				this.report(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory, 15.0));

				// ---- Delete memory ----------------------------------------------
				int offset = 0x0000 + 0x30000; // Erase at least the first three 64 kByte banks
				// Get the total amount of bytes to delete
				while (offset < firmware.getData().length) 
				{
					// Adds 64 KiB banks to the three-bank minimum until the total covers the image
					// length. For example, 0x8000 bytes erase 0x30000 (three banks), while 0x34000
					// bytes erase 0x40000 (four banks).
					offset = offset + 0x10000;
				}
				int toDelete = offset;
				final int totalToDelete = toDelete;
				offset = 0x0000; // Reset offset to be used later

				while (toDelete > 0) 
				{
					// Cancellation requested
					if(this.cancelRequested)
					{
						this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}
					
					// One bank per call at offsets 0, 0x10000, 0x20000 and so on. A single failed
					// erase is not retried and reports ERROR.
					if (!Service_3000.flashErase(this.communication,offset)) 
					{
						// Error
						this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
						return;
					}

					offset += 0x10000;
					toDelete -= 0x10000;
					// Maps erased bytes onto 15..20. For example, with 0x30000 to erase, the first
					// bank gives 15 + 5 * 0x10000 / 0x30000 = 16.67, reported as 16.
					this.report(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory,interpolateProgress(15, 20, 0, totalToDelete, offset)));
				}

				this.report(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory, 20.0));

			    // ---- Write firmware ---------------------------------------------
			    cRetries = 5;
			    offset = 0;
			    final int pageSize = 128;
			    
				while (offset < firmware.getData().length) 
				{
					// Cancellation requested
					if(this.cancelRequested)
					{
						this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}
					
					// The image length is a multiple of 1024 and offset steps by 128, so every
					// slice is a full page. The page is written at getBaseAddress() + offset.
					final byte[] pageData = Arrays.copyOfRange(firmware.getData(), offset, offset + pageSize);
					if (!Service_3000.flashUpdate(this.communication,(int) firmware.getBaseAddress() + offset, pageData)) 
					{
						// Stepping offset back one page cancels the increment below, so the same
						// page is sent again. cRetries starts at 5, so the sixth failure in a row
						// drives it to -1 and reports ERROR.
						--cRetries;
						if (cRetries < 0) 
						{
							// Error
							this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
							return;
						}

						// Try again
						offset -= pageSize;
					} 
					else 
					{
						// Resetting on success makes cRetries count only consecutive failures.
						// Progress then maps offset onto 20..50; for example, offset 1024 of a
						// 2048-byte image gives 35.
						cRetries = 5;
					}
					// Call progress update
					this.report(new FwUpdateProcessInfo(FwUpdateProcessState.WritingData,interpolateProgress(20, 50, 0, firmware.getData().length,offset)));
					// Iterate
					offset += pageSize;
				}
				this.report(new FwUpdateProcessInfo(FwUpdateProcessState.WritingData, 50.0));

				// ---- Read firmware ----------------------------------------------
				cRetries = 5;
				offset = 0;
				// Reads each page back from the address it was written to and compares it with the
				// image. A null read is retried like a failed write, but a mismatching page
				// reports ERROR at once with no retry.
				while (offset < firmware.getData().length) 
				{
					// Cancellation requested
					if(this.cancelRequested)
					{
						this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}
					
					final byte[] pageData = Arrays.copyOfRange(firmware.getData(), offset, offset + pageSize);

					final byte[] flashPage = Service_3000.flashReadPage(this.communication,(int) firmware.getBaseAddress() + offset);
					if (flashPage == null) 
					{
						--cRetries;
						if (cRetries < 0) 
						{
							// Error
							this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
							return;
						}

						// Try again
						offset -= pageSize;
					} 
					else 
					{
						cRetries = 5;
						if (!HelperFunctions.compareBytes(flashPage, pageData)) 
						{
							// Error
							this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
							return;
						}
					}
					// Call progress update
					this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingWrittenData,interpolateProgress(50, 80, 0, firmware.getData().length,offset)));
					// Iterate
					offset += pageSize;
				}
				
				this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingWrittenData, 80.0));
							
				// ---- Address 0h -------------------------------------------------
				// Prepare the page at address 0h: marker bytes 0x01 0xDE, then FF pattern
				final byte[] bootData = new byte[pageSize];
				Arrays.fill(bootData,(byte) 0xFF);

				bootData[0] = 0x01;
				bootData[1] = (byte) 0xDE;
			
				cRetries = 5;
				// Overwrite first memory address
				while(cRetries > 0)
				{
					// Cancellation requested
					if(this.cancelRequested)
					{
						this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}
					
					// At most five attempts: the fifth failure brings cRetries to 0 and reports
					// ERROR, and a success breaks out.
					if(!Service_3000.flashUpdate(this.communication,0,bootData)) 
					{
						--cRetries;
						if (cRetries <= 0) 
						{
							// Error
							this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
							return;
						}
					}
					else
					{
						break;
					}
				}
				
				cRetries = 5;
			    // Read first memory address
				while(cRetries > 0)
				{
					// Cancellation requested
					if(this.cancelRequested)
					{
						this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}
					
					// Only null reads are retried here. A page that differs from bootData ends the
					// update with ERROR.
					final byte[] flashPage = Service_3000.flashReadPage(this.communication,0x00000000);
					if(flashPage == null)
					{
						--cRetries;
						if (cRetries <= 0) 
						{
							// Error
							this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
							return;
						}
					}
					else
					{
						if (!HelperFunctions.compareBytes(flashPage, bootData)) 
						{
							// Error
							this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
							return;
						}
						else
						{
							// We are done
							break;
						}
					}	
				}
				
				this.report(new FwUpdateProcessInfo(FwUpdateProcessState.TriggeringInternalReaderProcess, 80.0));

				// ---- Finish the update on the reader ----------------------------
				// Disable update mode and set address 255 to 0xFF
				if(Service_3000.disable(this.communication) && Reader_3000.writeEEPROM(this.communication,255,(byte)0xff))
				{
					// Reached only when disabling update mode and writing 0xFF to EEPROM address
					// 255 both succeed. Otherwise control falls to the error tail after the try
					// block.
					final byte[] dateBCD = HelperFunctions.getDateBCD(Calendar.getInstance());
					// Address 58 = current date, then Sleep(1)
					if(Reader_3000.writeEEPROM(this.communication,58,dateBCD) && Service_3000.setSleep(this.communication,(byte)1))
					{
						// If the date write or setSleep returns false, this block is skipped and
						// the ERROR tail is reached. The Bluetooth branch does not re-identify the
						// reader.
						if(this.communication.isBtInterface())
						{
							// Over Bluetooth, report completion and close the port
							this.report(new FwUpdateProcessInfo(FwUpdateProcessState.COMPLETED, 100.0));
							this.communication.disconnect();
							return;	
						}
								
						// Set the timeout to 1000ms 
						this.communication.setTimeout(1000);   
						// Up to 30 identification attempts 500 ms apart, which is about 15 s plus
						// the time spent in the reads themselves.
						cRetries = 30;
						// Identify the reader until ok / retries run out
						while (cRetries > 0) 
						{
							// Cancellation requested
							if(this.cancelRequested)
							{
								this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
								return;
							}
							
						    try
						    {
							    // The first read in which both the ID and the hardware info
							    // succeed reports COMPLETED with the new info and disconnects.
							    final ReaderIDInfo info = Reader_3000.readReaderID(communication);
							    info.setHwInfo(Reader_v4.getHardwareInformation(communication));
							    this.report(new FwUpdateProcessInfo(FwUpdateProcessState.COMPLETED, 100.0,info,info.getReaderID() + " - HW: " + info.getHwInfo() + " - FW: " + info.getFwInfo()));
								this.communication.disconnect();
								return;	        
						    }
						    catch(Exception e)
						    {
						    	InternalDev.devLog(e);				    
						    } 
						    
							// Progress rises as cRetries falls, following 100 - 20 * cRetries /
							// 30; for example, 80 at 30 retries left and 90 at 15.
							this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingCompletion,interpolateProgress(80, 100, 30, 0,cRetries)));
							
							try 
							{
								Thread.sleep(500);
							} 
							catch (Exception e) 
							{
								InternalDev.devLog(e);						
							}
							
							// When all 30 attempts fail, the loop ends and control reaches the
							// ERROR tail below.
							--cRetries;		
						}
					}
				}
			}
			catch(Exception e)
			{
				InternalDev.devLog(e);				
			}
			
			// Cancellation requested
			if(this.cancelRequested)
			{
				// Shared exit for exceptions and fall-throughs. A pending cancel reports CANCELLED
				// and returns without disconnecting; every other case reports ERROR and
				// disconnects.
				this.report(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
				return;
			}

			// Error
			this.report(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
			
			// Error occurred
			try 
			{
				this.communication.disconnect();	
			} 
			catch (Exception e) 
			{
				InternalDev.devLog(e);
			}
		}

		// ==================================================================
		/**
		 * Cancels the process.
		 */
		public final void cancel() 
		{
			// Only sets the flag. run sees it at the checks inside its loops and reports CANCELLED
			// there.
			this.cancelRequested = true;
		}
		
		// ==================================================================
		private int lastPercentage = -1;
		private void report(FwUpdateProcessInfo info) 
		{
			// Passes a report on only when its whole-number percentage differs from the last one
			// sent. The state is not compared, so a report sharing the previous percentage is
			// dropped. lastPercentage starts at -1, so the first report passes.
			if(info.getProgressPercentage() == lastPercentage) 
				return;
			lastPercentage = info.getProgressPercentage();
			
			
			try 
			{
				if(this.callback != null)
				{
					this.callback.processUpdate(info);
				}				
			}
			catch(Exception e) 
			{
				// Ignore callback exceptions.
			}
		}
		
		// ==================================================================
		private static double interpolateProgress(int pStart, int pEnd, int posStart, int posEnd, int actualPos) 
		{
			// Linear map of actualPos from posStart..posEnd onto pStart..pEnd. posEnd may lie
			// below posStart, which run uses to count down retries. Equal positions would make
			// alpha infinite or NaN rather than throw.
			final double alpha = (double)(pEnd - pStart) / (double)(posEnd - posStart);
			return alpha * actualPos + (pStart - alpha * posStart);
		}	
	}

	// #######################################################################
	/**
	 * Returns the communication interface.
	 * @return The communication interface.
	 * @category GetMethods
	 */ 
	public CommunicationInterface getCommunicationHandle() 
	{
	    return communication;
	}
	
	// #######################################################################
	/**
	 * Returns ReaderIDInfo object
	 * @category GetMethods
	 */ 
	public ReaderIDInfo getReaderInfo()
	{
		// Null until the detector identifies a reader; the field is written on the detector
		// thread.
		return readerInfo;
	}	
}
