package de.renrator.utils;

public enum ReaderModesEnum
{
	/**
	 * Device Operating Console
	 */
	DOC,
	/**
	 * Any nonzero mode byte maps here in ReaderModeInfo.
	 */
	SPC;
}
