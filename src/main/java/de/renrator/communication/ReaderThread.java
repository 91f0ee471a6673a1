/*
 * Runs one worker thread that owns all traffic on a ComPortInterface and turns each caller request
 * into one write-then-read cycle. Callers of sendAndReceive, send and receive store a CommandFrame
 * in pendingRequest under requestLock, release requestSemaphore and then wait on
 * responseSemaphore. The run loop takes the frame, writes its bytes and, if asked, gathers a reply
 * whose length comes from ProtocolFunctions. It then publishes that reply in answer under
 * answerLock and releases responseSemaphore. While a pass is in progress the volatile busy flag is
 * set, and callers that find it set throw CommunicationPortBusyException instead of queuing.
 * cancel closes the port and releases both semaphores so neither side stays blocked.
 */
package de.renrator.communication;

import de.renrator.InternalDev;
import de.renrator.exceptions.AnswerCrcError;
import de.renrator.exceptions.AnswerSeqNumError;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.protocols.ProtocolFunctions;
import de.renrator.utils.HelperFunctions;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

//==============================================================================================
final class ReaderThread extends Thread
{
    /**
     * Every read and write goes through this port; with a null port run returns at once and the
     * reader is never marked connected.
     */
    private final ComPortInterface comPort;
    /**
     * Supplies the disconnecting flag that ends the loop, the switch that turns off protocol
     * checking, DTR control and the connected flag that the caller methods test.
     */
    private final ReaderConnectionState commHandler;
    /**
     * Starts with no permits, so the loop blocks until a caller posts a request or cancel releases
     * one.
     */
    private final Semaphore requestSemaphore = new Semaphore(0, true);
    /**
     * Released once at the end of each loop pass; callers drain it before posting, so a permit
     * left over from an earlier timed-out request cannot satisfy the new wait.
     */
    private final Semaphore responseSemaphore = new Semaphore(0, true);
    private final Object requestLock = new Object();
    private final Object answerLock = new Object();
    /**
     * Single-slot hand-over: a caller writes it, and the loop reads and clears it, both under
     * requestLock.
     */
    private CommandFrame pendingRequest;
    /**
     * Reset to null at the start of each pass, so a caller woken after a failed write or an
     * unparsable reply reads null.
     */
    private byte[] answer;
    /**
     * Caller threads read this without a lock, hence volatile; it is true from the moment a
     * request is taken until the pass releases responseSemaphore.
     */
    private volatile boolean busy;
    private int defaultTimeout = 50;      //50ms
    /**
     * Collects one reply; the first four bytes are the header from which the expected length is
     * computed.
     */
    private byte[] readBuffer = new byte[4096];
    /**
     * Only its length is used: it caps each single read at 16 bytes.
     */
    private byte[] tempBuffer = new byte[16];

// ReaderThread(ComPortInterface, AND_CommHandler)
//-----------------------------------------------------------------------------------------------
    ReaderThread(ComPortInterface comPort, AND_CommHandler commHandler)
    {
        this.comPort = comPort;
        this.commHandler = commHandler;
       
        this.busy = false;

        InternalDev.devLog("ConnectedThread. Constructor completed");
    }

// run()
//-----------------------------------------------------------------------------------------------
    @Override
    public final void run()
    {
        if (this.comPort == null)
        {
            return;
        }

        // Set before DTR is raised and the loop starts; it is cleared again at the end of run,
        // however the loop ends.
        this.commHandler.setReaderConnected(true);

        try
        {
            InternalDev.devLog("ConnectedThread. Thread running");
            // After DTR is raised the thread waits 100 ms before serving requests; an interrupt
            // during that wait is only logged.
            this.commHandler.setDTR();
           
           try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                InternalDev.devLog(e);
            }
           
            // Main loop
            while (this.commHandler.getIsDisconnecting() != true)
            {
                try
                {
                    // Blocks until a request is posted; a permit released by cancel with no
                    // pending frame gives an empty pass that still releases responseSemaphore and
                    // rechecks the disconnecting flag.
                    this.requestSemaphore.acquire();

                    synchronized (this.answerLock)
                    {
                        this.answer = null;
                    }

                    // A caller that enters while this is set, for example after the previous
                    // caller timed out, gets CommunicationPortBusyException.
                    this.busy = true;
                    CommandFrame cmdRequest = null;

                    synchronized (this.requestLock)
                    {
                        // Taking the frame and clearing the slot in one locked step means each
                        // posted request is served at most once.
                        if (this.pendingRequest != null)
                        {
                            cmdRequest = CommandFrame.copy(this.pendingRequest);
                        }
                        this.pendingRequest = null;
                    }

                    // Write bytes to port
                    if (cmdRequest != null)
                    {
                        if (this.commHandler.getIsDisconnecting() == true)
                        {
                            // Leaving here skips the end-of-pass release, so the waiting caller
                            // wakes only through its timeout or through cancel.
                            break;
                        }

                        if (cmdRequest.isLegicProtocol() == true)
                        {
                            // Frames flagged by isLegicProtocol flush the port's input first, so
                            // bytes left from earlier traffic are not read as part of this reply.
                            this.comPort.clearBuffers();
                        }

                        boolean sendError = false;

                        // A frame without command bytes skips the write and goes straight to the
                        // read phase.
                        if (cmdRequest.getCommandBytes() != null && cmdRequest.getCommandBytes().length > 0)
                        {
                            if (this.comPort.writeBytes(cmdRequest.getCommandBytes()) == true)
                            {
                                InternalDev.devLogSentBytes(cmdRequest.getCommandBytes());
                            }
                            else
                            {
                                InternalDev.devLogSentBytes(new byte[0]);
                                // A failed or partial write skips the read phase and leaves answer
                                // null for the caller.
                                sendError = true;
                            }
                        }

                        if (sendError != true)
                        {
                            // Without isCheckProtocol nothing is read back at all and answer stays
                            // null.
                            if (cmdRequest.isCheckProtocol() == true)
                            {
                               int nextPtr = 0;

                               this.readBuffer[0] = (byte)0xFF;  //Defaultbyte für Buffer setzen
                               this.readBuffer[1] = (byte)0xFF;  //Defaultbyte für Buffer setzen
                               this.readBuffer[2] = (byte)0xFF;  //Defaultbyte für Buffer setzen
                               this.readBuffer[3] = (byte)0xFF;  //Defaultbyte für Buffer setzen

                               // Marks the start of the reply window: the do-while below runs
                               // until getWaitTimeMs milliseconds have passed since here, and the
                               // log calls receive the same time.
                               long startMillis = System.currentTimeMillis();

                               // Each pass either tops up the four-byte header or reads toward the
                               // expected length and tries to parse. Besides the time limit, the
                               // loop ends on a parsed answer, an invalid length, a CRC or
                               // sequence error, or a disconnect. While fewer than four bytes are
                               // in and none are queued, passes repeat without pausing.
                               do
                               {
                                   if (this.commHandler.getIsDisconnecting() == true)
                                   {
                                       break;
                                   }
                               
                                   // With protocol checking disabled, the bytes queued at this
                                   // moment are read in chunks of at most 16 and published raw
                                   // after one pass, without waiting for more to arrive.
                                   if (this.commHandler.getDisableProtocolCheck() == true)
                                   {
                                       while (
                                              (this.comPort.getAvailableBytes() > 0)
                                              )
                                       {
                                           int bytesAvailable = this.comPort.getAvailableBytes();

                                           if (bytesAvailable > this.tempBuffer.length)
                                           {
                                               bytesAvailable = this.tempBuffer.length;
                                           }

                                           if (bytesAvailable > 0)
                                           {
                                               byte[] receivedBytes = this.comPort.readBytes(bytesAvailable);
                                              
                                               for (byte readByte : receivedBytes)
                                               {
                                                   this.readBuffer[nextPtr] = readByte;
                                                   nextPtr++;
                                               }
                                           }
                                           else
                                           {
                                               break;
                                           }
                                       }

                                       InternalDev.devLogReceivedBytes(this.readBuffer, nextPtr, startMillis);

                                       synchronized (this.answerLock)
                                       {
                                           // The raw answer is whatever was gathered so far,
                                           // nextPtr bytes.
                                           this.answer = HelperFunctions.getSubArray(this.readBuffer, nextPtr);
                                       }

                                       break;
                                   }

                                   // Once four bytes are in, getAnswerLength works out the full
                                   // reply length from the header, so the reads below stop at the
                                   // end of this frame.
                                   if (nextPtr >= 4)
                                   {
                                       int responseLen = ProtocolFunctions.getAnswerLength(this.readBuffer, nextPtr, cmdRequest.isBtDevice());

                                       InternalDev.devLog("<<-- [Expected length " + responseLen + "]");

                                       while (
                                               ((responseLen - nextPtr) > 0)
                                               && (this.comPort.getAvailableBytes() > 0)
                                               )
                                       {
                                           // Example: responseLen 20, nextPtr 4 and 30 bytes
                                           // queued give 16 to receive, and the tempBuffer cap
                                           // leaves that at 16. The next round has 20 - 20 = 0
                                           // left and stops, leaving the other 14 bytes queued.
                                           int bytesToReceive = (responseLen - nextPtr);

                                           int bytesAvailable = this.comPort.getAvailableBytes();
                                           if (bytesToReceive > bytesAvailable)
                                           {
                                               bytesToReceive = bytesAvailable;
                                           }

                                           if (bytesToReceive > this.tempBuffer.length)
                                           {
                                               bytesToReceive = this.tempBuffer.length;
                                           }

                                           if (bytesToReceive > 0)
                                           {
                                               byte[] receivedBytes = this.comPort.readBytes(bytesToReceive);
                                              
                                               for (byte readByte : receivedBytes)
                                               {
                                                   this.readBuffer[nextPtr] = readByte;
                                                   nextPtr++;
                                               }
                                           }
                                           else
                                           {
                                               break;
                                           }
                                       }

                                       InternalDev.devLogReceivedBytes(this.readBuffer, nextPtr, startMillis);

                                       // A length of -1 ends the wait with no answer, so the
                                       // caller gets null.
                                       if (responseLen == -1)
                                       {   //Ungültiges Kommando
                                           break;
                                       }
                                       else
                                       {
                                           try
                                           {
                                               byte[] tempRbytes = null;

                                               // getAnswerBytes returns null while the frame is
                                               // incomplete; the 10 ms sleep and continue then go
                                               // straight to the time check, skipping the log at
                                               // the end of the pass.
                                               tempRbytes = ProtocolFunctions.getAnswerBytes(this.readBuffer, nextPtr, cmdRequest.isBtDevice(), cmdRequest.isClearInBuffer());

                                               if (tempRbytes != null)
                                               {
                                                   synchronized (this.answerLock)
                                                   {
                                                       this.answer = tempRbytes;
                                                   }
                                                   break;
                                               }
                                               else
                                               {
                                                   Thread.sleep(10);
                                                   continue;
                                               }
                                           }
                                           catch (AnswerCrcError | AnswerSeqNumError e)
                                           {
                                               // A CRC or sequence-number error ends the wait with
                                               // answer null; the caller sees null, not the
                                               // exception.
                                               InternalDev.devLog(e);
                                               break;
                                           }
                                       }
                                   }
                                   else
                                   {
                                       // With fewer than four bytes in, only enough is read to
                                       // complete the header; for example, nextPtr 1 with 10 bytes
                                       // queued reads 3 and leaves the rest for the length-driven
                                       // reads.
                                       while (this.comPort.getAvailableBytes() > 0 && ((4 - nextPtr) > 0)  )
                                       {
                                           int bytesToReceive = (4 - nextPtr);

                                           int bytesAvailable = this.comPort.getAvailableBytes();
                                           if (bytesToReceive > bytesAvailable)
                                           {
                                               bytesToReceive = bytesAvailable;
                                           }

                                           if (bytesToReceive > 0)
                                           {
                                               byte[] receivedBytes = this.comPort.readBytes(bytesToReceive);

                                               for (byte readByte : receivedBytes)
                                               {
                                                   this.readBuffer[nextPtr] = readByte;
                                                   nextPtr++;
                                               }
                                           }
                                       }
                                   }

                                   InternalDev.devLogReceivedBytes(this.readBuffer, nextPtr, startMillis);
                               }
                               while ((System.currentTimeMillis() - startMillis) < cmdRequest.getWaitTimeMs());
                            }
                            else
                            {
                                InternalDev.devLog("<<-- [NO RECEIVE]");
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // An exception in a pass still clears busy and wakes the waiting caller, then
                    // ends the loop, so the thread finishes and clears the connected flag.
                    InternalDev.devLog("ConnectedThread. Exception in run");
                    InternalDev.devLog(e);
                    this.busy = false;
                    this.responseSemaphore.release();
                    break;
                }

                // busy is cleared before the release, so a caller woken by the permit finds the
                // thread idle.
                this.busy = false;
                this.responseSemaphore.release();
            }
        }
        catch (Exception e)
        {
            // Exceptions outside a pass, such as from setDTR, end the thread the same way.
            InternalDev.devLog("ConnectedThread. Exception in run");
            InternalDev.devLog(e);
        }

       InternalDev.devLog("ConnectedThread. Disconnecting: " + this.commHandler.getIsDisconnecting());

        this.commHandler.setReaderConnected(false);

        // The disconnecting flag is reset only after the thread has finished serving and the
        // connected flag was cleared.
        this.commHandler.setDisconnecting(false);
        InternalDev.devLog("ConnectedThread. COMPLETED");
    }

// sendAndReceive (byte[], boolean, boolean, int)
//-----------------------------------------------------------------------------------------------
    final synchronized byte[] sendAndReceive(byte[] sendBuffer, boolean checkProtocol, boolean clearInBuffer, int waitTimeMs) throws CommunicationPortBusyException
    {
        // Synchronized with send and receive, so only one caller posts at a time. Returns null
        // when the reader is not connected, when no reply arrives within waitTimeMs + 50 ms, or
        // when the loop published none. Example: waitTimeMs 200 lets the caller wait up to 250 ms,
        // 50 ms longer than the loop's own reply window.
        byte[] receivedBytes = null;
       
        InternalDev.devLog("sendAndReceive START: " + HelperFunctions.bytesToHexStr(sendBuffer));
        if (this.commHandler.getIsReaderConnected() == true)
        {
            if (this.busy == false)
            {
                synchronized (this.requestLock)
                {
                    // Save request for the reader thread
                    this.responseSemaphore.drainPermits();
                    // Draining and storing under requestLock keeps the hand-over consistent with
                    // the loop, which takes the frame under the same lock.
                    this.pendingRequest = CommandFrame.create(sendBuffer, checkProtocol, clearInBuffer, waitTimeMs);
                }
                this.requestSemaphore.release();

                try
                {
                    // After a timeout the loop may still be working; busy then stays set, and the
                    // next call throws CommunicationPortBusyException until the pass ends.
                    if (this.responseSemaphore.tryAcquire((waitTimeMs + 50), TimeUnit.MILLISECONDS) == true)
                    {
                        synchronized (this.answerLock)
                        {
                            receivedBytes = this.answer;
                        }
                    }
                }
                catch (Exception e)
                {
                    InternalDev.devLog(e);
                }
            }
            else
            {
                // A busy reader is not queued: the caller waits 10 ms and then gets
                // CommunicationPortBusyException to retry.
                try { Thread.sleep(10); } catch (InterruptedException e) { InternalDev.devLog(e); }
                throw new CommunicationPortBusyException();
            }
        }
       
        InternalDev.devLog("sendAndReceive END: " + HelperFunctions.bytesToHexStr(sendBuffer));
        return receivedBytes;
    }

// send (byte[], boolean)
//-----------------------------------------------------------------------------------------------
    final synchronized void send(byte[] sendBuffer, boolean checkProtocol) throws CommunicationPortBusyException
    {
        // Waits for the pass with no time limit and returns when the loop or cancel releases
        // responseSemaphore; any reply the loop reads stays in answer and is not returned.
        if (this.commHandler.getIsReaderConnected() == true)
        {
            if (this.busy != true)
            {
                synchronized (this.requestLock)
                {
                    this.responseSemaphore.drainPermits();
                    this.pendingRequest = CommandFrame.create(sendBuffer, checkProtocol);
                }
                this.requestSemaphore.release();

                try
                {
                    this.responseSemaphore.acquire();
                }
                catch (Exception e)
                {
                    InternalDev.devLog(e);
                }
            }
            else
            {
                try { Thread.sleep(10); } catch (InterruptedException e) { InternalDev.devLog(e); }
                throw new CommunicationPortBusyException();
            }
        }
    }

// receive (int, boolean)
//-----------------------------------------------------------------------------------------------
    final synchronized byte[] receive(int waitTimeMs, boolean checkProtocol) throws CommunicationPortBusyException
    {
        byte[] receivedBytes = null;
       
        if (this.commHandler.getIsReaderConnected() == true)
        {
            if (this.busy != true)
            {
                synchronized (this.requestLock)
                {
                    // Create empty request
                    this.responseSemaphore.drainPermits();
                    // The frame carries only a wait time and the protocol flag; the caller then
                    // waits up to waitTimeMs + 50 ms, as in sendAndReceive.
                    this.pendingRequest = CommandFrame.create(waitTimeMs, checkProtocol);
                }
                this.requestSemaphore.release();

                try
                {
                    if (this.responseSemaphore.tryAcquire((waitTimeMs + 50), TimeUnit.MILLISECONDS) == true)
                    {
                        synchronized (this.answerLock)
                        {
                            receivedBytes = this.answer;
                        }
                    }
                }
                catch (Exception e)
                {
                    InternalDev.devLog(e);
                }
            }
            else
            {
                try { Thread.sleep(10); } catch (InterruptedException e) { InternalDev.devLog(e); }
                throw new CommunicationPortBusyException();
            }
        }
       
        return receivedBytes;
    }

// cancel()
//-----------------------------------------------------------------------------------------------
    final void cancel()
    {
        try
        {
            // Port shutdown comes first, and each step has its own try, so a failure in one does
            // not skip releasing the semaphores.
            this.commHandler.clearDTR();
            this.comPort.disconnect();

            InternalDev.devLog("ConnectedThread. Cancel completed without Exception");
        }
        catch (Exception e) { InternalDev.devLog(e); }

        try
        {
            synchronized (this.requestLock)
            {
                // Clearing the slot makes the pass woken by the release below an empty one that
                // writes nothing.
                this.pendingRequest = null;
            }
            // Unblocks the loop if it is waiting for a request, so it can recheck the
            // disconnecting flag.
            this.requestSemaphore.release();
        }
        catch (Exception e) { InternalDev.devLog(e); }
        
        try
        {
            // Wakes a caller blocked in send, which waits on this permit with no time limit.
            this.responseSemaphore.release();
        }
        catch (Exception e) { InternalDev.devLog(e); }
    }
}
