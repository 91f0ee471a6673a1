package de.renrator.utils;

import de.renrator.InternalDev;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts like a return type for inventory functions.
 */
public class UHF_ScanResults
{
	/** List of fully scanned tags */
	private final List<UHF_TagScanInfo> foundTags = new ArrayList<UHF_TagScanInfo>();
	
	
	// ###############
	// ## C-Tor/D-Tor ##
	// ###############
	/**
	 * Initialize only possible from inside
	 */
	private UHF_ScanResults()
	{
	}
	// -> C-Tor / D-Tor
	// ##
	
	
	// ###############
	// ## Properties ##
	// ###############
	public int getFoundTagsCount()
	{
		return foundTags.size();
	}
	
	/**
	 * @param _position	Index in the list of found tags
	 * @return	The found tag at the given position
	 */
	public UHF_TagScanInfo getFoundTag(int _position)
	{
		return this.foundTags.get(_position);
	}
	
	/**
	 * @return	List of all found tags
	 */
	public List<UHF_TagScanInfo> getFoundTags()
	{
		// This returns the live internal list, so changes to it alter this result.
		return this.foundTags;
	}
	
	/**
	 * Returns copies of the tags that have been found on the given antenna.
	 * @param _antennaNumber	Antenna to filter for
	 * @return	List of cloned tag infos found on that antenna
	 */
	public List<UHF_TagScanInfo> getFoundTagsOnAntenna(int _antennaNumber)
	{
		List<UHF_TagScanInfo> singleAntennaTags = new ArrayList<UHF_TagScanInfo>();
		
		UHF_TagScanInfo nextTagScans;
			
		for (UHF_TagScanInfo nextTag : foundTags)
			if((nextTagScans = nextTag).getAntennaNumber() == _antennaNumber)
			{
				try
				{
					// Copies are returned; a tag whose clone throws is logged and left out.
					singleAntennaTags.add(nextTagScans.clone());
				}
				catch (Exception ex)
				{
					InternalDev.devLog(ex);
				}
			}
		
		return singleAntennaTags;
	}
	// -> Properties
	// ##
	
	
	// ##################
	// ## Static helper ##
	// ##################
	public static UHF_ScanResults newInstance_PcEpcAntenna(byte[] _readEpcDataBytes)
	{
		UHF_ScanResults newScanResults = null;

		if (_readEpcDataBytes != null)
		{
			newScanResults = new UHF_ScanResults();
			int pointer = 0;
			
			// Layout: the total tag count, then groups of antenna number and tag count, each tag
			// being a length byte followed by that many bytes. For example, {02 01 01 03 a b c 02
			// 01 02 x y} holds one 3-byte tag on antenna 1 and one 2-byte tag on antenna 2.
			final int tagCount = _readEpcDataBytes[pointer++];
			
			try
			{
				byte[] nextTag;
				byte nextAntennaNumber, nextTagsOnAntennaCount;
				
				// The loop ends when the count matches exactly, when the data runs out, or when a
				// read throws.
				while (newScanResults.foundTags.size() != tagCount)
				{
					if (pointer > _readEpcDataBytes.length - 1) // stops on malformed data at the end
						break;
					nextAntennaNumber = _readEpcDataBytes[pointer++];
					nextTagsOnAntennaCount = _readEpcDataBytes[pointer++];
					
					for (int ii = 0; ii < nextTagsOnAntennaCount; ii++)
					{
						// A length byte of 0x80 or more is negative as a Java byte, so the
						// allocation throws and parsing ends in the catch.
						nextTag = new byte[_readEpcDataBytes[pointer]];
						
						for (int iii = 0; iii < nextTag.length; iii++)
						{
							nextTag[iii] = _readEpcDataBytes[pointer + iii + 1];
						}
						
						newScanResults.foundTags.add(UHF_TagScanInfo.initializeNew_PcEpcAntenna(nextTag, nextAntennaNumber));
						
						// This skips the length byte plus its payload: a length of 3 moves the
						// pointer by 4.
						pointer += 1 + _readEpcDataBytes[pointer];
					}
				}
			}
			catch (Exception ex)
			{
				// Tags parsed before the failure stay in the result; null is returned only for
				// null input.
				InternalDev.devLog(ex);
			}
		}
		
		return newScanResults;
	}
	
	/**
	 * This uses the same layout as newInstance_PcEpcAntenna; only the per-tag parser differs.
	 */
	public static UHF_ScanResults newInstance_PcEpcAntennaRssi(byte[] _readEpcDataRssiBytes)
	{
		UHF_ScanResults newScanResults = null;

		if (_readEpcDataRssiBytes != null)
		{
			newScanResults = new UHF_ScanResults();
			int pointer = 0;
			
			final int tagCount = _readEpcDataRssiBytes[pointer++];
			byte[] nextTagEpcRSSI;
			byte nextAntennaNumber;
			byte nextTagsOnAntennaCount;
			try
			{
				while (newScanResults.foundTags.size() != tagCount)
				{
					if (pointer > _readEpcDataRssiBytes.length - 1)						// stops on malformed data at the end
						break;
					
					nextAntennaNumber = _readEpcDataRssiBytes[pointer++];
					nextTagsOnAntennaCount = _readEpcDataRssiBytes[pointer++];
					
					for (int ii = 0; ii < nextTagsOnAntennaCount; ii++)
					{
						nextTagEpcRSSI = new byte[_readEpcDataRssiBytes[pointer]];
						
						for (int iii = 0; iii < nextTagEpcRSSI.length; iii++)
						{
							nextTagEpcRSSI[iii] = _readEpcDataRssiBytes[pointer + iii + 1];
						}
						
						newScanResults.foundTags.add(UHF_TagScanInfo.initializeNew_PcEpcAntennaRssi(nextTagEpcRSSI, nextAntennaNumber));
						
						pointer += 1 + _readEpcDataRssiBytes[pointer];
					}
				}
			}
			catch (Exception ex)
			{
				InternalDev.devLog(ex);
			}
		}
		return newScanResults;
	}
	// -> Static helper
	// ##
}
