/*
 * Turns raw firmware bytes into a page-aligned image. paginate cuts the bytes into 128-byte pages
 * addressed from 0x100, fills a short last page with 0xFF, and appends 0xFF pages until the page
 * count is a multiple of 8. The constructor then concatenates the pages into one array whose base
 * address is the first page's address. FirmwareUpdater writes and verifies that array page by
 * page.
 */
package de.renrator.service_control;

import java.util.ArrayList;
import java.util.Arrays;

//##################################################################################
final class FirmwareImage 
{
	private final long baseAddress;
	private final byte[] data;

	// ==================================================================
	/**
	 * FirmwareImage constructor
	 */ 
	public FirmwareImage(byte[] pdata,FwUpdateCallback callback)
	{
		// The input must hold at least one byte. An empty array yields no pages, so pages.get(0)
		// throws, and a null array makes paginate throw when it reaches result.size().
		final ArrayList<Page> pages = FirmwareImage.paginate(pdata,callback);
		this.baseAddress = pages.get(0).address;
		// Shifting by 7 multiplies the page count by 128. For example, 1000 input bytes make 8
		// pages (7 full plus one padded), giving a 1024-byte array.
		this.data = new byte[pages.size() << 7];
		
		int index = 0;

		for(Page page: pages) 
		{			
			System.arraycopy(page.data, 0, data, index, page.data.length);
			index += page.data.length;
		}
	}
	// ------------------------------------------------------------------
	public final long getBaseAddress(){ return this.baseAddress;}
	public final byte[] getData(){ return this.data;}
	// ---------------------------------------------------------------
	/**
	 * Creates list of pages from given firmware file.
	 */
	private static ArrayList<Page> paginate(byte[] firmware, FwUpdateCallback callback) 
	{		
		final ArrayList<Page> result = firmware != null ? new ArrayList<Page>() : null;
		if(firmware != null){
			long address = 0x100;
			// Read data as page
			for(int i = 0; i < firmware.length; i += 0x80, address += 0x80) 
			{
				if(firmware.length - i >= 0x80) 
				{
					result.add(new Page(address, Arrays.copyOfRange(firmware, i, i + 0x80)));
				}
				else
				{
					// If needed append last page with 0xFF		
					final byte[] preparationData = new byte[0x80];
					Arrays.fill(preparationData, (byte)0xFF);
			
					System.arraycopy(firmware, i, preparationData, 0, firmware.length - i);
					result.add(new Page(address, preparationData));
				}
			}
		}

		if(callback != null)
		{
			callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations,FwUpdateProcessInfo.PercPreparationsGetDataFromRff));
		}		

		final byte[] preparationData = new byte[0x80];
		Arrays.fill(preparationData, (byte)0xFF);
	
		// Pad with 0xFF pages up to a multiple of 8 pages (1024 byte)
		while((result.size() % 8) != 0)
		{
			// Padding pages continue the addresses in 0x80 steps and all share one 0xFF array
			// instance.
			result.add(new Page(result.get(result.size() - 1).address + 0x80, preparationData));
		}

		if(callback != null)
		{
			callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations,FwUpdateProcessInfo.PercPreparationsOrganizeData));
		}		
			
		// ---- Multiple of 8 pages reached, return---------------------
		return result;
	}

	// ---------------------------------------------------------------
	private static final class Page 
	{
		final long address;
		final byte[] data; 
	
		public Page(long address, byte[] data) 
		{
			this.address = address;
			this.data = data;
		}
	}
}
