package de.renrator.utils;

import de.renrator.InternalDev;
import de.renrator.functions.subfunctions.ISO14443A_3000;
import de.renrator.functions.subfunctions.NTAG_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Transparent_3000;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Holds the UID and SAK of an ISO 14443-A tag and maps them to int tag type codes.
 */
public class ISO14443A_UidSak
{
	private final byte[] uid;
	private final byte sak;

	public ISO14443A_UidSak(final byte[] _uid, final byte _sak)
	{
		this.uid = _uid;
		this.sak = _sak;
	}
	
	/**
	 * returns the UID
	 * @return the UID
	 */
	public byte[] getUid()
	{
		return this.uid;
	}
	
	/**
	 * returns the SAK
	 * @return the SAK
	 */
	public byte getSak()
	{
		return this.sak;
	}
	
	/**
	 * checks if further information is needed to differ between some tag types.
	 * In detail it checks if the SAK has 0 for bit1, bit3, bit4 and bit5
	 * @return true: further communication needed
	 */
	public boolean getIsFurtherCommunicationNeededToGetTagType()
	{
		// True only when none of 0x02, 0x08, 0x10, 0x20 is set, e.g. SAK 0x00 or 0x04.
		boolean zerothCondition = ((this.sak & 0x02) == 0);
		boolean firstCondition = ((this.sak & 0x08) == 0);
		boolean secondCondition = ((this.sak & 0x10) == 0);
		boolean thirdCondition = ((this.sak & 0x20) == 0);
		
		if(zerothCondition && firstCondition && secondCondition && thirdCondition)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * gets the tag type depending on the SAK byte.
	 * no additional communication is done (you might get more tag types by using getIsFurtherCommunicationNeededToGetTagType
	 * to decide if you need further communication)
	 * @return the tag type
	 */
	public int getTagType()
	{
		return this.getTagType(null);
	}
	
	/**
	 * gets the tag type depending on the SAK byte.
	 * If further communication is needed an additional communication is started to evaluate the tags more precisely
	 * @return the tag type
	 */
	public int getTagType(final CommunicationInterface _comm)
	{
		// Probes in order: GetVersion, then the 0xAF answer check, then a block 0x10 read,
		// otherwise 192. Failing probes are logged and the next one runs. A null _comm always
		// gives 192 here.
		int tagTypeFromSak = getTagTypeFromSak();
		
		if(getIsFurtherCommunicationNeededToGetTagType())
		{
			try
			{
				// Any GetVersion answer, even an unmatched one, returns here; later probes run
				// only if it throws.
				return getTagTypeByNTAG_GetVersion(_comm);
			} catch (Exception e)
			{
				InternalDev.devLog(e);
			}

			// NTAG_GetVersion failed: check whether the tag answers a HLTA with 0xAF
			try
			{
				byte[] uidByDirtyHack = ISO14443A_3000.readUID(_comm);
				if(uidByDirtyHack != null)
				{
					//bring Tag in HLTA state
					final byte[] bytes = {0x1A, 0x00};

					// An answer of exactly 9 bytes starting with 0xAF gives 193.
					uidByDirtyHack = Transparent_3000.execute(_comm, (byte) 0x02, (byte) 0x02, (byte) 0x02, (byte) 0x02, (byte) 0x00, (byte) 10, null, bytes);

					if(uidByDirtyHack != null && uidByDirtyHack.length == 9)
					{
						if(uidByDirtyHack[0] == (byte)0xAF)
						{
							try
							{
								/* Read ReaderID to reset the reader to idle state,
								 * then free the tag from "Halt"-state by issuing a Select */
								Reader_3000.readReaderID(_comm);
								Thread.sleep(50);
								ISO14443A_3000.readUID(_comm);
							} catch (Exception e)
							{
								InternalDev.devLog(e);
							}
							
							return 193;
						}
					}
				}
			} catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			
			// try to read block 0x10
			if (getReadBlock16Result(_comm) == 0)
			{
				// A non-null block 0x10 answer gives 176; null or an exception falls through.
				return 176;
			}

			// select the tag again
			try
			{
				// Selects the tag again after the failed probes; the result is 192 either way.
				ISO14443A_3000.readUID(_comm);
				return 192;
			} catch (Exception e)
			{
				InternalDev.devLog(e);
				return 192;
			}
		} else
		{
			return tagTypeFromSak;
		}
	}
	
	/**
	 * Order matters: 0x02 wins over everything, then 0x08 (refined by 0x10 and 0x01), then 0x10,
	 * then 0x20.
	 */
	private int getTagTypeFromSak()
	{
		// bit1 (0x02) set?
		if ((this.sak & 0x02) != 0)
			return 247;
		
		// bit3 (0x08) set?
		if ((this.sak & 0x08) != 0)
		{
			if ((this.sak & 0x10) != 0)
				return 197;
			if ((this.sak & 0x01) != 0)
				return 198;
			return 196;
		}
		
		// bit4 (0x10) set?
		if ((this.sak & 0x10) != 0)
		{
			if ((this.sak & 0x01) != 0)
				return 200;
			return 199;
		}
	
		// bit5 set?
		if ((this.sak & 0x20) != 0x00)
		{
		    return 201;
		}
		
		return 192;
	}
	
	/**
	 * Returns 0 for data, 1 for null, 2 for an exception; callers only test for 0.
	 */
	private int getReadBlock16Result(final CommunicationInterface _comm)
	{
		try
		{
			byte[] cryptoRandom = ISO14443A_3000.readBlock(_comm, (byte) 0x10);
			if (cryptoRandom != null)
				return 0;
			return 1;
		}
		catch (Exception e)
		{
			InternalDev.devLog(e);
			return 2;
		}
	}

	private int getTagTypeByNTAG_GetVersion(final CommunicationInterface _comm) throws Exception
	{
		if (_comm == null)
		{
			return 192;
		}
		NTAG_VersionInfo vInfo = null;
		vInfo = NTAG_3000.NTAG_GetVersion(_comm);
		if (vInfo != null)
		{
			// Product subtype and storage size pick the code; any other combination gives 192.
			switch (vInfo.getProductSubType())
			{
			case 0x01:
				switch (vInfo.getStorageSize())
				{
				case 0x0B:
					return 182;
				case 0x0E:
					return 183;
				default:
					return 192;
				}
			case 0x02:
				switch (vInfo.getStorageSize())
				{
				case 0x0F:
					return 177;
				case 0x11:
					return 178;
				case 0x13:
					return 179;
				default:
					return 192;
				}
			case 0x04:
				switch (vInfo.getStorageSize())
				{
				case 0x0F:
					return 184;
				case 0x13:
					return 185;
				default:
					return 192;
				}
			case 0x05:
				switch (vInfo.getStorageSize())
				{
				case 0x13:
					return 180;
				case 0x15:
					return 181;
				default:
					return 192;
				}
			}
		}
		return 192;
	}
}
