/*
 * Both the constructor and start have empty bodies, so creating and starting this has no effect.
 */
package de.renrator.communication;

import android.content.Context;

import de.renrator.interfaces.CommunicationInterface;

public class CheckForDisableHotspotThread {
    public CheckForDisableHotspotThread(Context _appContext, CommunicationInterface _commHandler) {}

    public void start(){}
}
