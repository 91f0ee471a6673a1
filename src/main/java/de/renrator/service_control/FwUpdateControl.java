package de.renrator.service_control;

import android.content.Context;

import de.renrator.communication.AND_CommHandler;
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

/** Main class used to control the firmware update. */
public class FwUpdateControl
{
	/* local vars. */
	private final FwUpdateInfo updateInfo;
	private final FwUpdateCallback callback;
	private final CommunicationInterface communication;
	private final String portName;
	private ReaderDetector detector = null;
	private ReaderIDInfo readerInfo;
	private FirmwareUpdater updater = null;
	
	/** This class is used to run the update process.<br> */
	public FwUpdateControl(Context _appContext, FwUpdateInfo _fwUpdateInfo,
			FwUpdateCallback _callback, int portType, String portName)
	{
		// Kept per instance, so initialize() connects to this port even when another instance was
		// made for another one.
		GlobalParameters.mPortName = portName;
		this.portName = portName;
		this.updateInfo = _fwUpdateInfo;
		this.callback = _callback;
		this.communication = new AND_CommHandler(_appContext, portType);
	}
	
	/** Indicates whether communication port is open. */
	public boolean isConnected()
	{
		return this.communication.isConnected();
	}
	
	/** Indicates whether communication port is being opened. */
	public boolean isConnecting()
	{
		return this.communication.isConnecting();
	}
	
	/** Opens the communication port and starts the reader detection.<br>
	 * @throws MssException if the communication port cannot be opened */
	public void initialize() throws MssException
	{
		this.communication.connect(this.portName);
		// Calling initialize() again stops the previous detector first, so only one detector
		// drives the update at a time.
		if(this.detector != null) { this.detector.stopDetection(); this.detector = null; }
		this.detector = new ReaderDetector(this.communication);
		this.detector.start();
	}
	
	/** Terminates and cleans up the update process.<br>
	 * After execution the FwUpdateControl cannot be used anymore and a new instance must be created.<br>*/
	public synchronized void terminate()
	{
		// Order matters: stop detection and cancel the updater before disconnecting, so neither
		// thread starts a new step on a port that is closing. Both only stop at their next check,
		// not immediately.
		if(this.detector != null) { this.detector.stopDetection(); }
		if(this.updater != null) { this.updater.cancel(); }
		this.updater = null;
		this.communication.disconnect();
	}

	/** Returns the reader's communication handle. */
	public CommunicationInterface getCommunicationHandle()
	{
		return this.communication;
	}
	
	/** Returns information about the reader. */
	public ReaderIDInfo getReaderInfo()
	{
		return this.readerInfo;
	}
	
	/** Starts the firmware update with the detected reader. */
	private synchronized void startUpdate()
	{
		// Preconditions: the port is open, a reader was identified, and no update has started yet.
		// Each instance runs at most one update.
		if(!this.communication.isConnected())
			throw new IllegalStateException("Communication port is closed");
		if(this.readerInfo == null)
			throw new IllegalStateException("Reader must be found first");
		if(this.updater == null)
		{
			this.updater = new FirmwareUpdater(this.communication,this.updateInfo,this.readerInfo,this.callback);
			this.updater.start();
		}
		else
			throw new IllegalStateException("Process already started!");
	}
	
	/** This class is used to detect the reader and start the update afterwards.<br> */
	private final class ReaderDetector extends Thread
	{
		/** local vars. */
		private volatile boolean running = true;
		private final CommunicationInterface comm;
		
		/** Constructor. */
		ReaderDetector(CommunicationInterface commInterface)
		{
			this.comm = commInterface;
		}
		
		/** Waits for the port to be opened, detects the reader and starts the firmware update.<br> */
		@Override public final void run()
		{
			/** Wait until port is open. */
			while(this.running)
			{
				// Polls every 200 ms until the port is no longer in the connecting state, whether
				// it opened or failed.
				if(this.comm.isConnecting()) 
				{
					try { Thread.sleep(200); } catch (InterruptedException ignored) { }
				}
				else
				{
					try{if(FwUpdateControl.this.callback != null && this.comm.isConnected()) FwUpdateControl.this.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.PortOpened, 1.0));}
					catch(Exception ignored){}
					break;
				}
			}
			
			/** Is the reader detection cancelled? */
			if(!this.running)
			{
				try{if(FwUpdateControl.this.callback != null) FwUpdateControl.this.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));}
				catch(Exception ignored){}
				return;
			}
			/** Is communication still active? */
			else if(!this.comm.isConnected())
			{
				try{if(FwUpdateControl.this.callback != null) FwUpdateControl.this.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));}
				catch(Exception ignored){}
				return;
			}
			
			ReaderIDInfo readInfo = null;
			/** 
			Find the reader, but wait no longer than 5s.
			*/
			int iCounter = 1;
			// At most 10 detection attempts (iCounter 1..10). Each miss sleeps 500 ms, so the wait
			// is about 5 s plus the time the reads take.
			while(this.running)
			{
				/* Check if the connected reader is detected within 5s, else return with proper error. */
				if(iCounter > 10)
				{
					try{if(FwUpdateControl.this.callback != null) FwUpdateControl.this.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));}
					catch(Exception ignored){}
					return;
				}				
				
				try
				{
					/* try reading general reader information and start the update, if available. */
					if((readInfo = ReaderDetector.this.readReaderInfo())!=null)
					{
						FwUpdateControl.this.readerInfo = readInfo;
						try{if(FwUpdateControl.this.callback != null) FwUpdateControl.this.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ReaderFound, 2.0, FwUpdateControl.this.readerInfo, FwUpdateControl.this.readerInfo.getReaderID() + " - HW: " + FwUpdateControl.this.readerInfo.getHwInfo() + " - FW: " + FwUpdateControl.this.readerInfo.getFwInfo()));}catch(Exception ignored){}
						try { FwUpdateControl.this.startUpdate(); }
						catch(IllegalStateException e)
						{
							/* The update could not be started: report it, unless an update already runs. */
							if(!this.comm.isConnected())
							{
								try{if(FwUpdateControl.this.callback != null) FwUpdateControl.this.callback.processUpdate(new FwUpdateProcessInfo(this.running ? FwUpdateProcessState.ERROR : FwUpdateProcessState.CANCELLED, 100.0));}
								catch(Exception ignored){}
							}
						}
						return;
					}
					// The sleep runs only when no reader answered. A found reader hands over to
					// the updater at once.
					Thread.sleep(500);
				}
				catch(Exception e){}
				try{if(FwUpdateControl.this.callback != null) FwUpdateControl.this.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingReader, 1.0));}
				catch(Exception ignored){}
				iCounter++;
			}
			
			/** The reader detection was cancelled. */
			try{if(FwUpdateControl.this.callback != null) FwUpdateControl.this.callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));}
			catch(Exception ignored){}
		}
		
		/** Stops the reader detection. */
		final void stopDetection()
		{
			this.running = false;
		}
		
		/** This method is used to read the reader info. */
		private ReaderIDInfo readReaderInfo()
		{
			try
			{
				/* try reading general reader information and stop here, if available. */
				ReaderIDInfo readInfo = Reader_v4.getReaderInformation(this.comm);
				// Hardware info is part of detection. If either read throws MssException, the
				// attempt counts as no reader found.
				readInfo.setHwInfo(Reader_v4.getHardwareInformation(this.comm));
				return readInfo;
			}
			catch(MssException e) { }
			return null;
		}
		
	}
	
	/**
	 * Runs the update in this order: stop any EEPROM script, enter service mode, erase flash,
	 * write the image, verify it, write and verify the header page at address 0, leave service
	 * mode and wait for the reader to return.
	 */
	private static final class FirmwareUpdater extends Thread
	{
		private final CommunicationInterface comm;
		private final FwUpdateInfo updateInfo;
		private final ReaderIDInfo readerInfo;
		private final FwUpdateCallback callback;
		
		public FirmwareUpdater(CommunicationInterface comm, FwUpdateInfo updateInfo, ReaderIDInfo readerInfo, FwUpdateCallback callback)
		{
			this.comm = comm;
			this.updateInfo = updateInfo;
			this.readerInfo = readerInfo;
			this.callback = callback;
		}
		
		@Override
		public final void run()
		{
			int ii;
			/* Check compatibility. */
			if(!this.updateInfo.checkCompatibilityWith(this.readerInfo))
			{
				this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR_ReaderNotCompatible, 100.0, null, "Reader not compatible"));
				return;
			}

			this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 3.0));
			
			/* Create the firmware image: */
			FwImage image = new FwImage(this.updateInfo.getFwBytes(), this.callback);

			try
			{
				/* determine whether a script is enabled in the EEPROM. */
				boolean scriptEnabled = (Reader_v4.readEEPROM(this.comm, (byte)0, 0x1E)&1)!=0;
				
				if(scriptEnabled)
				{
					/* try to stop the running script (up to 5 times). */
					for(ii=5; ii>0; --ii)
					{
						if(this.cancelled)
						{
							this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
							return;
						}
						
						try{if(Reader_v4.stopScript(this.comm)) break;}
						catch(Exception ignored) { }
					}
					if(ii<=0) 
					{
						this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
						return;
					}
					this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 6.0));
				}

				/* enable the service mode.. */
				for(ii=5; ii>0; --ii)
				{
					if(this.cancelled)
					{
						this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}
					
					try{if(Service_3000.enable(this.comm)) break;}
					catch(Exception ignored){ }
				}
				
				if(ii<=0) 
				{
					this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
					return;
				}
				
				/* enabled service mode here... */
				this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 10.0));
				
				this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory, 15.0));
				
				/* declare some temporally variables */
				int iAddress; byte[] writeData; byte[] readData;
				int eraseSize;
				
				/* Erase the used memory: */
				for(eraseSize = 0x030000; eraseSize < image.getData().length; eraseSize += 0x010000) { }
				int toBeErased = eraseSize;
				for(iAddress=0; eraseSize>0;)
				{
					if(this.cancelled)
					{
						this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}

					if(!Service_3000.flashErase(this.comm, iAddress)) 
					{
						this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
						return;
					}
					iAddress+=0x010000;
					eraseSize-=0x010000;
					this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory, scaleProgress(15,20,0,toBeErased,iAddress)));
				}
				
				this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory, 20.0));
				
				/* write the whole fw image to the reader: */
				for(iAddress=0, ii=5; iAddress < image.getData().length;)
				{
					if(this.cancelled)
					{
						this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}

					// The image length is always a multiple of 1024, so every slice is a full 128
					// bytes.
					writeData = Arrays.copyOfRange(image.getData(), iAddress, iAddress + 0x80);
					
					// Data goes to the image base address, not to 0. Address 0 is written only by
					// the header step below.
					if(!this.tryFlashUpdate((int)image.getBaseAddress() + iAddress, writeData))
					{
						/* if write failed, set back the write pointer to restart the last transfer. try it (up to 5 times) */
						if(--ii<0)
						{
							this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
							return;
						}
						iAddress-=0x80;
					}
					else
						ii = 5; /* reset the value for next iteration. */

					/* progress update */
					this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.WritingData, scaleProgress(20,50,0,image.getData().length,iAddress)));
					iAddress+=0x80;
				}
				
				this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.WritingData, 50.0));
				
				/* do some data transfer validation. read every block from the target and compare it against the already written. */
				for(iAddress=0, ii=5; iAddress < image.getData().length;)
				{
					if(this.cancelled)
					{
						this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}

					writeData = Arrays.copyOfRange(image.getData(), iAddress, iAddress + 0x80);
					/* fetch a block from the reader. */
					if((readData = this.tryFlashReadPage((int)image.getBaseAddress() + iAddress))==null)
					{
						/* in case of an error, try it up to 5 times. */
						if(--ii<0)
						{
							this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
							return;
						}
						iAddress-=0x80;
					}
					else
					{
						ii = 5;
						/* compare the received data with the written ones. */
						if(!HelperFunctions.compareBytes(readData, writeData)) 
						{
							this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
							return;
						}
					}

					/* progress update */
					this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingWrittenData, scaleProgress(50,80,0,image.getData().length,iAddress)));
					iAddress+=0x80;
				}
				this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingWrittenData, 80.0));
				
				/* all data is written. now write the header page at address 0: */
				writeData = new byte[0x80]; Arrays.fill(writeData, (byte)0xFF);
				writeData[0]=0x01; writeData[1]=(byte)0xDE;
				for(ii = 5; ii > 0; ii--)
				{
					if(this.cancelled)
					{
						this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}

					if(this.tryFlashUpdate(0, writeData)) 
						break;
				}
				if(ii<=0)
				{
					this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
					return;
				}
				
				/* check the written header page: */
				for(ii = 5; ii > 0; ii--)
				{
					if(this.cancelled)
					{
						this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
						return;
					}

					// A null read uses up one of the five attempts. A page that reads back
					// different ends the update.
					if((readData = this.tryFlashReadPage(0)) == null) continue;
					if(!HelperFunctions.compareBytes(readData, writeData))
					{
						this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
						return;
					}
					break;
				}
				if(ii<=0)
				{
					this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
					return;
				}
				this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.TriggeringInternalReaderProcess, 80.0));
				
				/* disable the service mode and write 0xFF to EEPROM address 0xFF. */
				if(Service_3000.disable(this.comm) && Reader_3000.writeEEPROM(this.comm, 0xFF, (byte)0xFF))
				{
					/* and also write current date to the reader. */
					byte[] newSystemDate = HelperFunctions.getDateBCD(Calendar.getInstance());
					/* write back to reader and put the reader to sleep. */
					if(Reader_3000.writeEEPROM(this.comm, 0x3A, newSystemDate) && Service_3000.setSleep(this.comm, (byte) 1))
					{
						/* if using bluetooth, we are already ready here and don't have to wait for the reader to answer. */
						if(this.comm.isBtInterface()){ this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.COMPLETED, 100.0)); this.comm.disconnect(); return; }  
						
						/* check that the reader responds again within a certain time. */
						int waitTime = 30;
						this.comm.setTimeout(1000);
						while(waitTime>0)
						{
							if(this.cancelled)
							{
								this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
								return;
							}

							try
							{
								 /* try to read the reader information again. */
								 ReaderIDInfo readInfo = Reader_3000.readReaderID(this.comm);
								 readInfo.setHwInfo(Reader_v4.getHardwareInformation(this.comm));
								 this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.COMPLETED, 100.0, readInfo, readInfo.getReaderID() + " - HW: " + readInfo.getHwInfo() + " - FW: " + readInfo.getFwInfo()));
								 this.comm.disconnect();
								 return;
							}
							catch(Exception e){}
							
							// Progress rises as waitTime counts down. It is 100 - 2/3 * waitTime,
							// so 30 gives 80, 15 gives 90 and 1 gives about 99.3.
							this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingCompletion, scaleProgress(80,100,30,0,waitTime)));
							
							/* reader is not yet available. sleep some more time and try it again. */
							try { Thread.sleep(500); } catch (InterruptedException ignored) { }
							waitTime--;
						}
					}
				}
			}
			catch(MssException e)
			{

			}
			
			/* the update did not complete. */
			if(this.cancelled)
			{
				this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100.0));
				return;
			}
			// Reached when a step returned false, an MssException was thrown, or the reader never
			// answered the polls.
			this.reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100.0));
			try { this.comm.disconnect(); } catch(Exception ignored) { }
		}
		
		/**
		 * A missed answer or a reader error throws; here it counts as a failed try, so the
		 * callers' retries run.
		 */
		private boolean tryFlashUpdate(int address, byte[] data)
		{
			try { return Service_3000.flashUpdate(this.comm, address, data); }
			catch(MssException e) { return false; }
		}
		
		private byte[] tryFlashReadPage(int address)
		{
			try { return Service_3000.flashReadPage(this.comm, address); }
			catch(MssException e) { return null; }
		}
		
		/**
		 * Only sets a flag. A blocking call already in progress finishes first, and the flag is
		 * checked before the next step.
		 */
		final void cancel()
		{
			/* Cancel it at the next possible entry to the logic. */
			this.cancelled = true;
		}
		
		/** local vars. */
		private volatile boolean cancelled = false;
		
		/**
		 * Starting at -1 lets the first report through. After that, any report whose integer
		 * percentage equals the previous one is dropped, whatever its state.
		 */
		private int lastProgress = -1;
		private void reportProgress(FwUpdateProcessInfo info)
		{
			if(info.getProgressPercentage()==this.lastProgress) return;
			this.lastProgress = info.getProgressPercentage();
			try{if(this.callback != null) this.callback.processUpdate(info);}
			catch(Exception ignored){}
		}
		
		/**
		 * Maps originalValue linearly from [originalMin, originalMax] onto [startProgress,
		 * endProgress]. For example, (20, 50, 0, 0x8000, 0x4000) gives 35.
		 */
		private static double scaleProgress(int startProgress, int endProgress, int originalMin, int originalMax, int originalValue)
		{
			final double factor = ((double)(endProgress-startProgress)/(double)(originalMax-originalMin));
			return startProgress - (factor*originalMin) + (factor*originalValue);
		}
	}
}
