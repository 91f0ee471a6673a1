/*
 * Holds the tags parsed from a UHF scan reply and offers lookups by index and by antenna. The
 * constructor is private, so instances come only from the two factories. Both read the same
 * layout: a total count byte, then per antenna group an antenna byte, a count byte and
 * length-prefixed records. They differ only in whether records carry leading RSSI bytes. Parse
 * errors are logged, and the tags read so far are kept.
 */
package de.renrator.utils;

import de.renrator.InternalDev;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UHF_ScanResults {

	private final List<UHF_TagScanInfo> tags = new ArrayList<>();

	private UHF_ScanResults() {}

	public int getFoundTagsCount() {
		return this.tags.size();
	}

	public UHF_TagScanInfo getFoundTag(int _position) {
		return this.tags.get(_position);
	}

	/**
	 * Returns the internal list itself, so changes by the caller alter these results, whereas
	 * getFoundTagsOnAntenna returns clones.
	 */
	public List<UHF_TagScanInfo> getFoundTags() {
		return this.tags;
	}

	public List<UHF_TagScanInfo> getFoundTagsOnAntenna(int _antennaNumber) {
		// fill list
		List<UHF_TagScanInfo> onAntennaList = new ArrayList<UHF_TagScanInfo>();
		for (UHF_TagScanInfo ti : this.tags) {
			if (ti.getAntennaNumber() == _antennaNumber) {
				try {
					// A failed clone is logged and that tag is left out of the returned list.
					onAntennaList.add(ti.clone());
				} catch (Exception e) {
					InternalDev.devLog(e);
				}
			}
		}
		return onAntennaList;
	}

	public static UHF_ScanResults newInstance_PcEpcAntenna(byte[] _readEpcDataBytes)
	{
		if (_readEpcDataBytes == null)
		{
			return null;
		}
		else
		{
			UHF_ScanResults results = new UHF_ScanResults();
			int pos = 1;
			byte tagCount = _readEpcDataBytes[0];
			try {
				// The count is checked only between antenna groups, and tagCount is a signed byte;
				// if the list never equals it, the loop runs until pos passes the last byte. E.g.
				// {1, 1, 1, 2, 0x30, 0x00} gives one tag on antenna 1 and ends with pos 6.
				while (results.tags.size() != tagCount && pos <= _readEpcDataBytes.length - 1) {
					int antennaNumber = _readEpcDataBytes[pos++];
					int tagCountOnAntenna = _readEpcDataBytes[pos++] & 0xFF;
					for (int i = 0; i < tagCountOnAntenna; i++) {
						// pcepc length
						int pcepcLen = _readEpcDataBytes[pos];
						byte[] pcepcData = new byte[pcepcLen];
						// pcepc data
						for (int c = 0; c < pcepcData.length; c++) {
							pcepcData[c] = _readEpcDataBytes[pos + 1 + c];
						}
						results.tags.add(UHF_TagScanInfo.initializeNew_PcEpcAntenna(pcepcData, antennaNumber));
						// Skips the length byte plus the record data.
						pos += pcepcData.length + 1;
					}
				}
			} catch (Exception e) {
				// Truncated data raises an index exception here; the tags parsed before it are
				// still returned.
				InternalDev.devLog(e);
			}
			
			return results;
		}
	}

	public static UHF_ScanResults newInstance_PcEpcAntennaRssi(byte[] _readEpcDataBytes) {
		if (_readEpcDataBytes == null) {
			return null;
		} else {
			UHF_ScanResults results = new UHF_ScanResults();
			int pos = 1;
			byte tagCount = _readEpcDataBytes[0];
			try {
				while (results.tags.size() != tagCount && pos <= _readEpcDataBytes.length - 1) {
					int antennaNumber = _readEpcDataBytes[pos++];
					int tagCountOnAntenna = _readEpcDataBytes[pos++] & 0xFF;
					for (int i = 0; i < tagCountOnAntenna; i++) {
						// pcepc length
						int pcepcLen = _readEpcDataBytes[pos];
						byte[] pcepcData = new byte[pcepcLen];
						// pcepc data
						for (int c = 0; c < pcepcData.length; c++) {
							pcepcData[c] = _readEpcDataBytes[pos + 1 + c];
						}
						results.tags.add(UHF_TagScanInfo.initializeNew_PcEpcAntennaRssi(pcepcData, antennaNumber));
						pos += pcepcData.length + 1;
					}
				}
			} catch (Exception ex) {
				InternalDev.devLog(ex);
			}
			if (GlobalParameters.mAutoSortUhfScanUsingRSSI == true) {
				try {
					if (results.tags.size() > 0) {
						// compareTo sorts ascending, so the weakest RSSI comes first.
						Collections.sort(results.tags, (UHF_TagScanInfo t1, UHF_TagScanInfo t2) -> {
							Double rssi1 = t1.getRSSI();
							Double rssi2 = t2.getRSSI();
							return rssi1.compareTo(rssi2);
						});
					}
				} catch (Exception sortEx) {
					InternalDev.devLog(sortEx);
				}
			}
			return results;
		}
	}

}
