package de.renrator.service_control;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The FwImage class represents the firmware image with which the firmware should be updated
 */
final class FwImage
{
	/** Returns the base address where the image should be written. */
	public final long getBaseAddress()
	{
		return this.baseAddress;
	}	
	
	/** Returns the data of the firmware image. */
	public final byte[] getData()
	{
		return this.data;
	}

	/* local vars. */
	private final long baseAddress;
	private final byte[] data;
	
	/** Constructor */
	FwImage(byte[] fwBytes, FwUpdateCallback callback)
	{
		/* Prepare the firmware image: */
		ArrayList<Page> pages;

		/* Align the image to 128 Bytes: */
		if(fwBytes == null) pages = null;
		else
		{
			// Pages are numbered from 0x100, so the base address is always 0x100. The updater
			// writes its header page at 0 on its own.
			long currentAddress = 0x100;

			/* Split the image into pages, each of a size of 128 bytes. */
			pages = new ArrayList<Page>();
			int iData = 0;
			while(iData < fwBytes.length)
			{
				if((fwBytes.length - iData) >= 128)
				{
					/* Extract 128 bytes: */
					pages.add(new Page(currentAddress, Arrays.copyOfRange(fwBytes, iData, iData + 128)));
				}
				else
				{
					/* Extract the remaining bytes: */
					byte[] emptyPageData = new byte[128];
					Arrays.fill(emptyPageData, (byte)0xFF);
					System.arraycopy(fwBytes, iData, emptyPageData, 0, fwBytes.length - iData);
					pages.add(new Page(currentAddress, emptyPageData));
				}

				iData += 128;
				currentAddress += 128;
			}
		}

		/* Align the firmware image to a multiple of 8 pages (1 KB): */
		if(callback != null) callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 4.0));
		byte[] EmptyData = new byte[128];
		Arrays.fill(EmptyData, (byte)-1);
		// Pads with 0xFF pages up to a multiple of 8 pages. For example, 300 bytes make 3 pages,
		// padded to 8 pages or 1024 bytes. A null or empty input leaves no page here, so this step
		// throws.
		while(pages.size() % 8 != 0)
			pages.add(new Page(pages.get(pages.size() - 1).address + 128, EmptyData));

		/* Now copy over the page data: */
		if(callback != null) callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 5.0));
		this.baseAddress = pages.get(0).address;
		// Page count shifted left by 7 is the page count times 128.
		this.data = new byte[pages.size() << 7];
		int currentPosition = 0;
		for(Page p : pages)
		{
			System.arraycopy(p.data, 0, this.data, currentPosition, p.data.length);
			currentPosition += p.data.length;
		}
	}

	/** private class used to prepare and manipulate the image. */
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
