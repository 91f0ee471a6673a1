/*
 * Receives state and progress reports from a firmware update, on worker threads.
 */
package de.renrator.service_control;

public interface FwUpdateCallback 
{
	// Update reporting
	void processUpdate(FwUpdateProcessInfo ProgInfo);
}
