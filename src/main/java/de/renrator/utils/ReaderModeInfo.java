/*
 * Holds a reader mode and a script name built from a mode byte and optional name bytes; zero
 * selects DOC and every other value selects SPC.
 */
package de.renrator.utils;

import de.renrator.InternalDev;

public class ReaderModeInfo
{
	private final ReaderModesEnum mode;
	
	private String scriptName;

	public ReaderModeInfo(byte _modeByte, byte[] _scrName)
	{
		// Device Operating Console = 0 -> DOC
		if(_modeByte == 0)
		{
			this.mode = ReaderModesEnum.DOC;
		}
		else
		{
			this.mode = ReaderModesEnum.SPC;
		}
		
		// A null name leaves scriptName null, which toString prints as "null"; a failed conversion
		// is logged and gives an empty name.
		if(_scrName != null)
		{
			try
			{
				this.scriptName = new String(_scrName);
			}
			catch(Exception _ex)
			{
				InternalDev.devLog(_ex);
				this.scriptName = "";
			}
		}
	}
	
	public ReaderModesEnum getMode()
	{
		return this.mode;
	}
	
	public String getScriptName()
	{
		return this.scriptName;
	}
	
	@Override
	public String toString()
	{
		String retval = "";
		retval += "Mode: " + this.mode.toString() + "\n";
		retval += "ScriptName: " + this.scriptName + "\n";
		return retval;
	}
}
