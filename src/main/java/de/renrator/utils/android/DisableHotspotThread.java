/*
 * Takes an Android context and offers start(), but both bodies are empty, so neither stores nor
 * runs anything.
 */
package de.renrator.utils.android;

import android.content.Context;

public class DisableHotspotThread
{
	public DisableHotspotThread(Context _appContext) { }
	public void start() {}
	
}
