package de.renrator.communication;

import android.content.Context;

import de.renrator.interfaces.CommunicationInterface;

/**
 * Thread subclass whose constructor keeps neither argument; run is inherited from Thread.
 */
public class CheckForDisableHotspotThread extends Thread
    {
      public CheckForDisableHotspotThread(Context _appContext,CommunicationInterface _commHandler)
        {
        }
    }
